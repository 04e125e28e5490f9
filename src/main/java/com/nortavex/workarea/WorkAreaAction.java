/*
 * Names the move, resize, rotate, delete and frame-visibility edits for a work area, with lookup
 * by ordinal.
 */
package com.nortavex.workarea;

public enum WorkAreaAction {
    MOVE_FORWARD,
    MOVE_BACKWARD,
    MOVE_LEFT,
    MOVE_RIGHT,
    EXPAND_X,
    SHRINK_X,
    EXPAND_Z,
    SHRINK_Z,
    DELETE,
    ROTATE_COUNTER_CLOCKWISE,
    ROTATE_CLOCKWISE,
    TOGGLE_HIDE_FRAME;

    /**
     * Out-of-range ordinals such as -1 or 12 fall back to MOVE_FORWARD.
     */
    public static WorkAreaAction byOrdinal(int ordinal) {
        WorkAreaAction[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MOVE_FORWARD;
    }
}
