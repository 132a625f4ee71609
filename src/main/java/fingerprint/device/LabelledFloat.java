/*
 * Pairs a text label with a float weight, defaulting to an empty label and weight 0.
 */
package fingerprint.device;

public class LabelledFloat {
    public String label;
    public float weight;

    public LabelledFloat() {
        label = "";
        weight = 0;
    }

    public LabelledFloat(final String label, final float weight) {
        this.label = label;
        this.weight = weight;
    }
}
