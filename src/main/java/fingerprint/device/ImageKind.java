/*
 * Wraps an image kind code. The accepted codes are 0 to 3, 7, and 0x1007 to 0x100D, which is 4103
 * to 4109 in decimal. The constructor and setValue validate against this list, and toString names
 * each accepted code.
 */
package fingerprint.device;

public class ImageKind extends IddkEnum {
    /**
     * Order does not matter because validate scans the whole array; a code such as 4 or 0x1006 is
     * rejected.
     */
    public int[] allowedValues = {
            0,
            1,
            2,
            3,
            7,
            0x00001007,
            0x00001008,
            0x00001009,
            0x0000100A,
            0x0000100B,
            0x0000100C,
            0x0000100D,
    };

    public ImageKind(final int value) {
        // 0 is both the default and an accepted code, so a rejected value leaves a kind that
        // toString reports as IDDK_IKIND_UNKNOWN.
        try {
            validate(allowedValues, value, "IddkImageKind invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    /**
     * A rejected code keeps the previous kind, so setValue(5) after setValue(7) still holds 7.
     */
    public void setValue(final int value) {
        try {
            validate(allowedValues, value, "IddkImageKind invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "IDDK_IKIND_UNKNOWN";
            case 1:
                return "IDDK_IKIND_K1";
            case 2:
                return "IDDK_IKIND_K2";
            case 3:
                return "IDDK_IKIND_K3";
            case 7:
                return "IDDK_IKIND_K7";
            // The 0x1007 and higher cases extend the 7 entry: 0x100A, which is 4106, returns
            // "IDDK_IKIND_K7_5_0".
            case 0x00001007:
                return "IDDK_IKIND_K7_1_5";
            case 0x00001008:
                return "IDDK_IKIND_K7_2_5";
            case 0x00001009:
                return "IDDK_IKIND_K7_3_5";
            case 0x0000100A:
                return "IDDK_IKIND_K7_5_0";
            case 0x0000100B:
                return "IDDK_IKIND_K7_2_0";
            case 0x0000100C:
                return "IDDK_IKIND_K7_7_0";
            case 0x0000100D:
                return "IDDK_IKIND_K7_10_0";
            default:
                return "Invalid value";
        }
    }
}
