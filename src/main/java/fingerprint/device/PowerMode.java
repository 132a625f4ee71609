/*
 * Wraps a power mode code, accepting 1, 2 or 4, named standby, sleep and deep sleep by toString.
 */
package fingerprint.device;

public class PowerMode extends IddkEnum {
    public int[] allowedValues = { 1, 2, 4, };

    public PowerMode(final int value) {
        // A code such as 3 is rejected here; the stack trace is printed and value stays 0, which
        // prints as "Invalid value".
        try {
            validate(allowedValues, value, "IddkEyeSubtype invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 1:
                return "IDDK_PM_STANDBY";
            case 2:
                return "IDDK_PM_SLEEP";
            case 4:
                return "IDDK_PM_DEEPSLEEP";
            default:
                return "Invalid value";
        }
    }
}
