// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeModifier, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Minecraft treats two modifiers with the same id as equal and hashes them by id, but this stub
 * keeps Object identity for equals and hashCode.
 */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    /** getId */
    public UUID m_22209_() {
        return this.id;
    }

    /** getName */
    public String m_22214_() {
        return this.name;
    }

    /** getOperation */
    public Operation m_22217_() {
        return this.operation;
    }

    /** getAmount */
    public double m_22218_() {
        return this.amount;
    }

    public enum Operation {
        ADDITION,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL
    }
}
