// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.Attribute, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

/** An attribute with its default and its allowed range (vanilla's RangedAttribute folded in). */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** getDefaultValue */
    public double m_22082_() {
        return this.defaultValue;
    }

    /** sanitizeValue: clamps into the allowed range. */
    public double m_6740_(double value) {
        if (Double.isNaN(value)) {
            return this.minValue;
        }
        return Math.max(this.minValue, Math.min(this.maxValue, value));
    }

    /** getDescriptionId */
    public String m_22087_() {
        return this.descriptionId;
    }

    @Override
    public String toString() {
        return this.descriptionId;
    }
}
