/*
 * Lists the lumber area management commands, decoded from an int by position, so the declaration
 * order is part of the encoding.
 */
package com.nortavex.workarea;

public enum LumberAreaManagementAction {
    MOVE_FORWARD,
    MOVE_BACKWARD,
    MOVE_LEFT,
    MOVE_RIGHT,
    DESTROY,
    TOGGLE_HIDE_FRAME,
    SET_SAPLING,
    SHRINK_LENGTH,
    EXTEND_LENGTH,
    SHRINK_WIDTH,
    WIDEN_WIDTH,
    TOGGLE_ALL_LUMBERJACKS,
    TOGGLE_LUMBERJACK,
    TOGGLE_REPLANT,
    TOGGLE_SHEAR_LEAVES,
    TOGGLE_STRIPPED_LOG,
    ROTATE_COUNTER_CLOCKWISE,
    ROTATE_CLOCKWISE,
    REFRESH;

    /**
     * Out-of-range input falls back to MOVE_FORWARD: with nineteen constants, 18 gives REFRESH
     * while 19 or -1 give MOVE_FORWARD.
     */
    public static LumberAreaManagementAction byOrdinal(int ordinal) {
        LumberAreaManagementAction[] values = values();
        return ordinal < 0 || ordinal >= values.length ? MOVE_FORWARD : values[ordinal];
    }
}
