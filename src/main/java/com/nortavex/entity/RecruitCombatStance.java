/*
 * Combat stances with display text and a chat Component built from it; byOrdinal falls back to
 * NEUTRAL for any index outside 0..3.
 */
package com.nortavex.entity;

import net.minecraft.network.chat.Component;

public enum RecruitCombatStance {
    PEACEFUL("Peaceful"),
    NEUTRAL("Neutral"),
    AGGRESSIVE("Aggressive"),
    WAR("War");

    private final String displayName;

    RecruitCombatStance(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public Component displayComponent() {
        return Component.m_237113_(displayName);
    }

    /**
     * The mapping follows declaration order, so reordering constants changes which stance a given
     * ordinal returns.
     */
    public static RecruitCombatStance byOrdinal(int ordinal) {
        RecruitCombatStance[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NEUTRAL;
    }
}
