/*
 * Lists the actions a fishing area management request can carry, decoded from a number by
 * byOrdinal.
 */
package com.nortavex.workarea;

public enum FishingAreaManagementAction {
    MOVE_FORWARD,
    MOVE_BACKWARD,
    MOVE_LEFT,
    MOVE_RIGHT,
    DESTROY,
    TOGGLE_HIDE_FRAME,
    TOGGLE_ALL_FISHERMEN,
    TOGGLE_FISHERMAN,
    ROTATE_COUNTER_CLOCKWISE,
    ROTATE_CLOCKWISE,
    REFRESH;

    /**
     * An invalid ordinal gives MOVE_FORWARD. Decoding depends on the order of the constants.
     */
    public static FishingAreaManagementAction byOrdinal(int ordinal) {
        FishingAreaManagementAction[] actions = values();
        return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : MOVE_FORWARD;
    }
}
