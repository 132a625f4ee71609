/*
 * Wraps a device product code from a fixed list of seven hex values. It defaults to the first
 * entry, and setValue checks new codes. toString maps each accepted code to a model name string.
 */
package fingerprint.device;

public class ProductId extends IddkEnum {
    /**
     * The list is not in numeric order; validate scans it fully, so the order has no effect.
     */
    public int[] allowedValues = {
            0xF001,
            0xF005,
            0xF002,
            0xB010,
            0xB018,
            0xB401,
            0xB402
    };

    public ProductId() {
        // Set directly without validate; 0xF001 is in allowedValues.
        value = 0xF001;
    }

    /**
     * A rejected code keeps the previous product: setValue(0x1234) on a default instance leaves
     * 0xF001.
     */
    public void setValue(final int value) {
        try {
            validate(allowedValues, value, "IddkProductId invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 0xF001:
                return "IRISHIELD_M2120";
            case 0xF005:
                return "IRISHIELD_B2121";
            case 0xF002:
                return "IRISHIELD_M2121";

            case 0xB010:
                return "IRICAMMES_MA1500";
            case 0xB018:
                return "IRICAMMES_BA1500";

            case 0xB401:
                return "IRICOURIER_MO1000";
            case 0xB402:
                return "IRICOURIER_MK1000";

            default:
                return "Invalid value";
        }
    }
}
