/*
 * Wraps a capture mode code, accepting only 1 or 2 and naming them IDDK_TIMEBASED and
 * IDDK_FRAMEBASED.
 */
package fingerprint.device;

public final class CaptureMode extends IddkEnum {
    public int[] allowedValues = { 1, 2, };

    public CaptureMode(final int value) {
        // allowedValues is already set here because field initializers run before the constructor
        // body; a rejected value prints a stack trace and leaves value at 0, which toString
        // reports as "Invalid value".
        try {
            validate(allowedValues, value, "IddkCaptureMode invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 1:
                return "IDDK_TIMEBASED";
            case 2:
                return "IDDK_FRAMEBASED";
            default:
                return "Invalid value";
        }
    }
}
