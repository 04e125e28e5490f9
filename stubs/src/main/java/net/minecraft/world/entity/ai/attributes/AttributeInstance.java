// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeInstance, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One attribute of one entity: a base value and modifiers (add, multiply base, multiply total). */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<UUID, Boolean> permanent = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /** getAttribute */
    public Attribute m_22099_() {
        return this.attribute;
    }

    /** getBaseValue */
    public double m_22115_() {
        return this.baseValue;
    }

    /** setBaseValue */
    public void m_22100_(double value) {
        this.baseValue = value;
    }

    /** getValue: base, plus additions, times (1 + sum of multiply-base), times each multiply-total; clamped. */
    public double m_22135_() {
        double base = this.baseValue;
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                base += modifier.m_22218_();
            }
        }
        double value = base;
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) {
                value += base * modifier.m_22218_();
            }
        }
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                value *= 1.0D + modifier.m_22218_();
            }
        }
        return this.attribute.m_6740_(value);
    }

    /** addTransientModifier (not saved) */
    public void m_22118_(AttributeModifier modifier) {
        if (this.modifiers.containsKey(modifier.m_22209_())) {
            throw new IllegalArgumentException("This attribute holds that modifier already");
        }
        this.modifiers.put(modifier.m_22209_(), modifier);
        this.permanent.put(modifier.m_22209_(), false);
    }

    /** addPermanentModifier (saved with the entity) */
    public void m_22125_(AttributeModifier modifier) {
        this.m_22118_(modifier);
        this.permanent.put(modifier.m_22209_(), true);
    }

    /** removeModifier(id) */
    public void m_22120_(UUID id) {
        this.modifiers.remove(id);
        this.permanent.remove(id);
    }

    /** Modifiers that are saved with the entity. */
    Collection<AttributeModifier> permanentModifiers() {
        return this.modifiers.values().stream().filter(m -> Boolean.TRUE.equals(this.permanent.get(m.m_22209_()))).toList();
    }
}
