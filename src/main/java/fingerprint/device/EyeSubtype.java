/*
 * Wraps an eye subtype code, 0 to 3, validated once in the constructor and named by toString.
 */
package fingerprint.device;

public class EyeSubtype extends IddkEnum {
    public int[] allowedValues = { 0, 1, 2, 3, };

    public EyeSubtype(final int value) {
        // There is no setter. Because value is public, assigning it directly skips this check; a
        // rejected code leaves 0, which is an allowed code.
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
            case 0:
                return "IDDK_UNKNOWN_EYE";
            case 1:
                return "IDDK_RIGHT_EYE";
            case 2:
                return "IDDK_LEFT_EYE";
            case 3:
                return "IDDK_BOTH_EYE";
            default:
                return "Invalid value";
        }
    }
}
