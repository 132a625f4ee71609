/*
 * Wraps an image format code from a fixed set of six. The constructor and setValue both check it
 * against allowedValues. toString names each accepted code. ImageFrame uses code 2 as its default
 * format.
 */
package fingerprint.device;

public class ImageFormat extends IddkEnum {
    public int[] allowedValues = { 2, 6, 10, 14, 130, 138, };

    public ImageFormat(final int value) {
        // On rejection the stack trace is printed and value stays 0, which is not among the
        // accepted codes, so toString gives "Invalid value".
        try {
            validate(allowedValues, value, "IddkImageFormat invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    /**
     * A rejected code leaves the previous format, for example setValue(3) on format 14 keeps 14.
     */
    public void setValue(final int value) {
        try {
            validate(allowedValues, value, "IddkImageFormat invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // The accepted codes are 2, 6, 10, 14, 130 and 138.
        switch (value) {
            case 2:
                return "IDDK_IFORMAT_MONO_RAW";
            case 6:
                return "IDDK_IFORMAT_MONO_JPEG";
            case 10:
                return "IDDK_IFORMAT_MONO_JPEG2000";
            case 14:
                return "IDDK_IFORMAT_MONO_PNG";
            case 130:
                return "IDDK_IFORMAT_IRITECH_RAW";
            case 138:
                return "IDDK_IFORMAT_IRITECH_JPEG2000";
            default:
                return "Invalid value";
        }
    }
}
