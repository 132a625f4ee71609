/*
 * Base for the integer-coded enums in this package. It stores one public int, and exposes it
 * through Number's conversions, equality, hashing and ordering. Subclasses call validate against
 * their own allowedValues before storing a value.
 */
package fingerprint.device;

public class IddkEnum extends Number implements Comparable {
    public int value;

    public IddkEnum() {
    }

    public IddkEnum(final int value) {
        this.value = value;
    }

    /**
     * Scans allowedValues linearly and throws when nothing matches. For example, 4 against {1, 2}
     * throws, and an empty array rejects every value. This method does not change value; callers
     * store it after it returns.
     */
    public void validate(final int[] allowedValues, final int value, final String errorMessage) throws InvalidValueException {
        boolean isValid = false;
        for (int i = 0; i < allowedValues.length; i++) {
            if (value == allowedValues[i]) {
                isValid = true;
                break;
            }
        }

        if (isValid == false)
            throw new InvalidValueException(errorMessage);
    }

    @Override
    public int compareTo(final Object another)
    {
        // Any argument that is not an IddkEnum fails this cast with ClassCastException.
        final IddkEnum value = (IddkEnum) another;
        // A null argument compares as 0. Otherwise the result is the difference: 5 against 3 gives
        // 2, and 3 against 5 gives -2.
        return (value == null) ? 0 : this.value - value.value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal when of the same class with the same value, matching hashCode.
        return (obj != null && obj.getClass() == getClass()) ? (value == ((IddkEnum) obj).intValue()) : false;
    }

    @Override
    public float floatValue() {
        return value;
    }

    /**
     * Returning value keeps hashing consistent with equals, since equal objects hold the same int.
     */
    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public String toString() {
        // Gives the plain decimal text; subclasses override this to return named constants.
        return Integer.valueOf(value).toString();
    }

}
