/*
 * Wraps an ISO revision code, 0, 1 or 2, checked once in the constructor and named by toString.
 */
package fingerprint.device;

public class IsoRevision extends IddkEnum {
    public int[] allowedValues = { 0, 1, 2, };

    public IsoRevision(final int value) {
        // A rejected code prints its stack trace and leaves 0, which is itself accepted and prints
        // as IDDK_IISO_UNKNOWN.
        try {
            validate(allowedValues, value, "IddkIsoRevision invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "IDDK_IISO_UNKNOWN";
            case 1:
                return "IDDK_IISO_2005";
            case 2:
                return "IDDK_IISO_2011";
            default:
                return "Invalid value";
        }
    }
}
