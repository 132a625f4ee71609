/*
 * Wraps an LED identifier checked in the constructor against a fixed hex list, with names for
 * green, red and orange.
 */
package fingerprint.device;

public class LedId extends IddkEnum {
    public int[] allowedValues = { 0x03, 0x04, 0x06, 0x0A, };

    public LedId(final int value) {
        // On rejection the stack trace is printed and value stays 0, so toString then returns
        // "Invalid value".
        try {
            validate(allowedValues, value, "IddkLedId invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 0x03:
                return "IDDK_LED_GREEN";
            case 0x04:
                return "IDDK_LED_RED";
            case 0x06:
                return "IDDK_LED_ORANGE";
            default:
                return "Invalid value";
        }
    }
}
