/*
 * Lists the actions a farm management request can carry, decoded from a number by byOrdinal.
 */
package com.nortavex.workarea;

public enum FarmManagementAction {
    MOVE_FORWARD,
    MOVE_BACKWARD,
    MOVE_LEFT,
    MOVE_RIGHT,
    ROTATE_COUNTER_CLOCKWISE,
    ROTATE_CLOCKWISE,
    SET_SEED,
    TOGGLE_ALL_FARMERS,
    TOGGLE_FARMER,
    TOGGLE_HIDE_FRAME,
    DESTROY,
    DELETE,
    REFRESH;

    /**
     * An invalid ordinal gives MOVE_FORWARD. Decoding depends on the order of the constants.
     */
    public static FarmManagementAction byOrdinal(int ordinal) {
        FarmManagementAction[] actions = values();
        return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : MOVE_FORWARD;
    }
}
