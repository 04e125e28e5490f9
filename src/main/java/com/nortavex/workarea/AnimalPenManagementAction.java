/*
 * Lists the actions a pen management request can carry; byOrdinal turns a received number back
 * into an action.
 */
package com.nortavex.workarea;

public enum AnimalPenManagementAction {
    MOVE_FORWARD,
    MOVE_BACKWARD,
    MOVE_LEFT,
    MOVE_RIGHT,
    DESTROY,
    TOGGLE_HIDE_FRAME,
    SET_ANIMAL,
    INCREASE_MAX_ANIMALS,
    DECREASE_MAX_ANIMALS,
    TOGGLE_BREED,
    TOGGLE_SLAUGHTER,
    TOGGLE_PRODUCT,
    SHRINK_LENGTH,
    EXTEND_LENGTH,
    SHRINK_WIDTH,
    WIDEN_WIDTH,
    TOGGLE_ALL_ANIMAL_FARMERS,
    TOGGLE_ANIMAL_FARMER,
    ROTATE_COUNTER_CLOCKWISE,
    ROTATE_CLOCKWISE,
    REFRESH;

    /**
     * An out-of-range ordinal, negative or too large, gives MOVE_FORWARD instead of throwing.
     * Decoding goes by position, so reordering or inserting constants changes what existing
     * ordinals mean.
     */
    public static AnimalPenManagementAction byOrdinal(int ordinal) {
        AnimalPenManagementAction[] actions = values();
        return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : MOVE_FORWARD;
    }
}
