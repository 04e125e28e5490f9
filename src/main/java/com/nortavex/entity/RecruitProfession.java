/*
 * Recruit professions, each with a display label and a fixed emerald cost, plus classification
 * helpers and ordinal decoding that falls back to FARMER.
 */
package com.nortavex.entity;

import net.minecraft.network.chat.Component;

public enum RecruitProfession {
    FARMER("Farmer", 10),
    ANIMAL_FARMER("Animal Farmer", 10),
    LUMBERJACK("Lumberjack", 10),
    MINER("Miner", 10),
    FISHERMAN("Fisherman", 10),
    GUARD("Recruit", 4),
    ARCHER("Archer", 36),
    CROSSBOWMAN("Xbow Man", 40),
    COOK("Cook", 10),
    COURIER("Courier", 10),
    VANGUARD("Vanguard", 40);

    private final String displayName;
    private final int emeraldCost;

    RecruitProfession(String displayName, int emeraldCost) {
        this.displayName = displayName;
        this.emeraldCost = emeraldCost;
    }

    public String displayName() { return displayName; }
    public Component displayComponent() { return Component.m_237113_(displayName); }
    public int emeraldCost() { return emeraldCost; }
    /**
     * Exactly GUARD, VANGUARD, ARCHER and CROSSBOWMAN count as combat; all the others are
     * non-combat.
     */
    public boolean isCombat() { return this == GUARD || this == VANGUARD || this == ARCHER || this == CROSSBOWMAN; }
    public boolean isNonCombat() { return !isCombat(); }
    /**
     * Every non-combat profession is hireable, but GUARD is the only combat one that is, so
     * ARCHER, CROSSBOWMAN and VANGUARD return false.
     */
    public boolean isHireable() { return !isCombat() || this == GUARD; }

    public static RecruitProfession byOrdinal(int ordinal) {
        RecruitProfession[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FARMER;
    }
}
