/*
 * Recruit orders with display text and a chat Component built from it; byOrdinal returns FOLLOW
 * for any index outside 0..4.
 */
package com.nortavex.entity;

import net.minecraft.network.chat.Component;

public enum RecruitOrder {
    FOLLOW("Follow"),
    STAY("Stay"),
    WORK("Work"),
    WANDER("Wander"),
    HOLD_POSITION("Hold My Position");

    public static final int VFH_PROTECTED_PATCH_REVISION = 68;

    private final String displayName;

    RecruitOrder(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public Component displayComponent() {
        return Component.m_237113_(displayName);
    }

    /**
     * The result follows declaration order, so inserting a constant shifts every later ordinal.
     */
    public static RecruitOrder byOrdinal(int ordinal) {
        RecruitOrder[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FOLLOW;
    }
}
