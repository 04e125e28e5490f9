/*
 * Three diplomatic relations between factions, each with a display label; byOrdinal maps any
 * out-of-range ordinal to NEUTRAL.
 */
package com.nortavex.faction;

public enum FactionRelation {
    FRIENDLY("Friendly"),
    NEUTRAL("Neutral"),
    WAR("War");

    private final String displayName;

    FactionRelation(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public static FactionRelation byOrdinal(int ordinal) {
        FactionRelation[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NEUTRAL;
    }
}
