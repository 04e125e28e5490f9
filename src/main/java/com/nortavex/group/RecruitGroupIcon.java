/*
 * Recruit-group icon choices, each carrying a label; saved data stores them by ordinal, so
 * declaration order matters.
 */
package com.nortavex.group;

public enum RecruitGroupIcon {
    SWORD("Sword"),
    SHIELD("Shield"),
    BOW("Bow"),
    CROSSBOW("Crossbow"),
    BANNER("Banner"),
    PICKAXE("Pickaxe"),
    AXE("Axe"),
    GENERIC("Generic");

    private final String displayName;

    RecruitGroupIcon(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Out-of-range ordinals, including negatives, fall back to GENERIC instead of throwing.
     */
    public static RecruitGroupIcon byOrdinal(int ordinal) {
        RecruitGroupIcon[] values = values();
        return ordinal < 0 || ordinal >= values.length ? GENERIC : values[ordinal];
    }
}
