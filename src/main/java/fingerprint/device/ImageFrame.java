/*
 * Holds one image: its kind and format wrappers, its width and height, and its pixel bytes. A new
 * frame starts with kind 0, format 2, size 0 by 0 and no pixel array.
 */
package fingerprint.device;

public class ImageFrame {

    public ImageKind imageKind;
    public ImageFormat imageFormat;
    public int width;
    public int height;
    public byte[] pixels;

    public ImageFrame() {
        imageKind = new ImageKind(0);
        imageFormat = new ImageFormat(2);
        width = 0;
        height = 0;
        pixels = null;
    }
}
