/*
 * Formation choices with their display labels. byOrdinal maps an index back to a constant and
 * returns NONE for anything outside 0..8, such as -1 or 9.
 */
package com.nortavex.entity;

public enum RecruitFormation {
    NONE("None"),
    LINE("Line"),
    SHIELD_WALL("Square"),
    LOOSE("Loose"),
    WEDGE("Skein"),
    CIRCLE("Circle"),
    TIGHT("Tight"),
    COLUMN("Column"),
    SCATTER("Scatter");

    private final String displayName;

    RecruitFormation(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public static RecruitFormation byOrdinal(int ordinal) {
        RecruitFormation[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }
}
