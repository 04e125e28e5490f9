// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeSupplier, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attribute set of an entity type: attribute -> base value. */
public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    /** Host: fresh instances for one entity. */
    public AttributeMap createMap() {
        Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
        this.baseValues.forEach((attribute, value) -> instances.put(attribute, new AttributeInstance(attribute, value)));
        return new AttributeMap(instances);
    }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        public Builder() {
        }

        /** add(attribute): with its default value */
        public Builder m_22266_(Attribute attribute) {
            this.baseValues.put(attribute, attribute.m_22082_());
            return this;
        }

        /** add(attribute, base value) */
        public Builder m_22268_(Attribute attribute, double value) {
            this.baseValues.put(attribute, value);
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(this.baseValues);
        }
    }
}
