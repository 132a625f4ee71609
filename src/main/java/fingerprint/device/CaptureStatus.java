/*
 * Wraps a capture status code. The no-arg constructor starts at 0, and the other constructor and
 * setValue accept only codes in allowedValues. toString maps each code to its status name.
 */
package fingerprint.device;

public class CaptureStatus extends IddkEnum {
    /**
     * Code 4 is absent, so CaptureStatus(4) is rejected and its value stays 0, which prints as
     * IDDK_IDLE.
     */
    public int[] allowedValues = { 0, 1, 2, 3, 5, };

    public CaptureStatus() {
        // Assigned directly without validate; 0 is also an allowed code.
        value = 0;
    }

    public CaptureStatus(final int value) {
        // On rejection the stack trace is printed and value keeps its default 0, which is itself
        // valid here.
        try {
            validate(allowedValues, value, "IddkCaptureStatus invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    /**
     * A rejected code keeps whatever status was stored before, for example setValue(4) after
     * setValue(2) still reads 2.
     */
    public void setValue(final int value) {
        try {
            validate(allowedValues, value, "IddkCaptureStatus invalid value !");
            this.value = value;
        } catch (final InvalidValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "IDDK_IDLE";
            case 1:
                return "IDDK_READY";
            case 2:
                return "IDDK_CAPTURING";
            case 3:
                return "IDDK_COMPLETE";
            case 5:
                return "IDDK_ABORT";
            default:
                return "Invalid value";
        }
    }

}
