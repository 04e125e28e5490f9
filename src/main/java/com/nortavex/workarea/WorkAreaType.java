/*
 * Lists the kinds of work area, each with a display name used for default area names and an
 * expandable flag. WorkAreaSavedData stores types by ordinal, and byOrdinal decodes them, mapping
 * any out-of-range value to FARM.
 */
package com.nortavex.workarea;

public enum WorkAreaType {
    FARM("Farm Area", false),
    ANIMAL_PEN("Animal Pen Area", true),
    FISHING("Fishing Area", false),
    LUMBER("Plantation", true),
    STORAGE("Storage Area", false),
    KITCHEN("Kitchen Area", false),
    HOME("Home", false),
    MINING("Mining Area", true),
    UPKEEP("Upkeep Area", false);
    public static final int DEFAULT_SIZE_X = 9;
    public static final int DEFAULT_SIZE_Z = 9;
    public static final int DEFAULT_HEIGHT = 3;


    private final String displayName;
    private final boolean expandable;

    WorkAreaType(String displayName, boolean expandable) {
        this.displayName = displayName;
        this.expandable = expandable;
    }

    public String displayName() {
        return displayName;
    }

    public boolean expandable() {
        return expandable;
    }

    /**
     * Indexes by declaration order, so inserting or reordering constants changes which type a
     * saved ordinal decodes to.
     */
    public static WorkAreaType byOrdinal(int ordinal) {
        WorkAreaType[] values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            return FARM;
        }
        return values[ordinal];
    }
}
