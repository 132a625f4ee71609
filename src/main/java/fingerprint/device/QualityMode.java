/*
 * Wraps a quality mode code, 1 to 3, named normal, high and very high by toString.
 */
package fingerprint.device;

public class QualityMode extends IddkEnum {
    public int[] allowedValues = { 1, 2, 3, };

    public QualityMode(final int value) {
        // A rejected code prints its stack trace and leaves value 0, outside the accepted range,
        // so toString gives "Invalid value".
        try {
            validate(allowedValues, value, "IddkQualityMode invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 1:
                return "IDDK_QUALITY_NORMAL";
            case 2:
                return "IDDK_QUALITY_HIGH";
            case 3:
                return "IDDK_QUALITY_VERY_HIGH";
            default:
                return "Invalid value";
        }
    }
}
