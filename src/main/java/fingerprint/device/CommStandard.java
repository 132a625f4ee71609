/*
 * Wraps the communication standard code, 1 for USB or 2 for UART. The no-arg constructor defaults
 * to 1. The other constructor and setValue check allowedValues first.
 */
package fingerprint.device;

public class CommStandard extends IddkEnum {
    public int[] allowedValues = { 1, 2, };

    public CommStandard() {
        // Set without validate; 1 is in allowedValues.
        value = 1;
    }

    public CommStandard(final int value) {
        // A rejected code prints its stack trace and leaves value 0, so toString then gives
        // "Invalid value".
        try {
            validate(allowedValues, value, "IddkCommStd invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    /**
     * A rejected code leaves the previous standard in place: setValue(5) on a USB instance keeps
     * 1.
     */
    public void setValue(final int value) {
        try {
            validate(allowedValues, value, "IddkCommStd invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 1:
                return "IDDK_COMM_USB";
            case 2:
                return "IDDK_COMM_UART";
            default:
                return "Invalid value";
        }
    }
}
