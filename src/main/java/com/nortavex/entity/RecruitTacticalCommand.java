/*
 * Lists the tactical directives a recruit can receive, each with a label; labels repeat (both fire
 * toggles, both Auto entries), so a label does not identify a constant.
 */
package com.nortavex.entity;

/**
 * Tactical directives issued to recruits.
 */
public enum RecruitTacticalCommand {
    NONE("None"),
    ENGAGE("Engage"),
    CHARGE("Charge"),
    FOCUS_TARGET("Focus Target"),
    TOGGLE_FIRE("Fire at Will / Hold Fire"),
    HOLD_GROUND("Hold Ground"),
    GUARD_OWNER("Guard Owner"),
    FALL_BACK("Fallback"),
    SHIELD_WALL("Shield Wall"),
    STRATEGIC_FIRE("Fire at Will / Hold Fire"),
    MELEE_ONLY("Melee Only"),
    ARROWS_ONLY("Range Only"),
    RETREAT("Retreat"),
    FACE_DIRECTION("Face Direction"),
    FOLLOW_ME("Follow Me"),
    AUTO_WEAPON("Auto"),
    COMMAND_AUTO("Auto");

    private final String displayName;

    RecruitTacticalCommand(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Seven constants return false: both fire toggles, shield wall, face direction, follow-me and
     * both auto modes.
     */
    public boolean isStoredDirective() {
        return this != TOGGLE_FIRE && this != STRATEGIC_FIRE
                && this != SHIELD_WALL && this != FACE_DIRECTION
                && this != FOLLOW_ME && this != AUTO_WEAPON && this != COMMAND_AUTO;
    }

    /**
     * Falls back to NONE out of range; ordinals follow declaration order, so reordering constants
     * changes what stored numbers decode to.
     */
    public static RecruitTacticalCommand byOrdinal(int ordinal) {
        RecruitTacticalCommand[] values = values();
        return ordinal < 0 || ordinal >= values.length ? NONE : values[ordinal];
    }
}
