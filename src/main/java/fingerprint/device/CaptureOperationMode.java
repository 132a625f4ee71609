package fingerprint.device;

/**
 * Wraps the capture operation mode code, 1 or 2. The constructor and setValue both check a new
 * value against allowedValues before storing it. toString maps each accepted code to its constant
 * name.
 */
public class CaptureOperationMode extends IddkEnum {
    public int[] allowedValues = { 1, 2, };

    public CaptureOperationMode(final int value) {
        // A rejected code prints the stack trace and leaves value at its default 0, which is
        // outside allowedValues.
        try {
            validate(allowedValues, value, "IddkCaptureOperationMode invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the constructor, a rejected value here keeps the previous one: setValue(3) on a mode
     * of 2 leaves 2.
     */
    public void setValue(final int value) {
        try {
            validate(allowedValues, value, "IddkCaptureOperationMode invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 1:
                return "IDDK_AUTO_CAPTURE";
            case 2:
                return "IDDK_OPERATOR_INITIATED_AUTO_CAPTURE";
            default:
                return "Invalid value";
        }
    }
}
