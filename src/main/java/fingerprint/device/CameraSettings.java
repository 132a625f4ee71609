/*
 * Mutable set of camera capture parameters that callers fill field by field; the constructor
 * zeroes or clears every field except the timeout.
 */
package fingerprint.device;

public class CameraSettings {

    /**
     * Byte fields are signed in Java, so each holds -128 to 127.
     */
    public byte brightness;
    public boolean autoGain;
    public float exposure;
    public float gamma;
    public boolean sharpen;
    public boolean denoise;
    public boolean streamingEnabled;
    public byte mirror;
    public byte rotation;
    public byte threshold;
    public int frameRate;
    public byte priority;
    public boolean invert;
    public float scale;
    public float offset;
    public boolean enhance;
    public byte quality;
    public short timeoutMs;

    public CameraSettings() {
        brightness = 0;
        autoGain = false;
        exposure = 0.0f;
        gamma = 0.0f;
        sharpen = false;
        denoise = false;
        streamingEnabled = false;
        mirror = 0;
        rotation = 0;
        threshold = 0;
        frameRate = 0;
        priority = 0;
        invert = false;
        scale = 0.0f;
        offset = 0.0f;
        enhance = false;
        quality = 0;
        // Ten is the one non-zero default; as a short, this field holds at most 32767.
        timeoutMs = 10;
    }
}
