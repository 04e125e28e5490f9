/*
 * Lists the actions a general work area management request can carry, including the mining,
 * kitchen and upkeep toggles. byOrdinal decodes them from a number.
 */
package com.nortavex.workarea;

public enum GenericWorkAreaManagementAction {
    MOVE_FORWARD,
    MOVE_BACKWARD,
    MOVE_LEFT,
    MOVE_RIGHT,
    ROTATE_COUNTER_CLOCKWISE,
    ROTATE_CLOCKWISE,
    TOGGLE_FRAME,
    DESTROY,
    TOGGLE_ALL_WORKERS,
    TOGGLE_WORKER,
    TOGGLE_STORAGE_PROFESSION,
    TOGGLE_FEED_VILLAGER,
    TOGGLE_WANDER_FOOD,
    REFRESH,
    MINING_LENGTH_MINUS,
    MINING_LENGTH_PLUS,
    MINING_WIDTH_MINUS,
    MINING_WIDTH_PLUS,
    MINING_HEIGHT_MINUS,
    MINING_HEIGHT_PLUS,
    TOGGLE_MINING_FILL_FLOOR,
    SET_MINING_FLOOR_BLOCK,
    TOGGLE_MINING_MINE_ORES,
    TOGGLE_MINING_PRESERVE_AREA,
    TOGGLE_MINING_STAIRS,
    TOGGLE_MINING_STAIRS_DIRECTION,
    TOGGLE_UPKEEP_RANK,
    TOGGLE_UPKEEP_GROUP;

    /**
     * Unlike the pen, farm and fishing enums, an out-of-range ordinal here gives REFRESH rather
     * than a move. A bad value therefore does not move the area. Decoding depends on the order of
     * the constants.
     */
    public static GenericWorkAreaManagementAction byOrdinal(int ordinal) {
        GenericWorkAreaManagementAction[] actions = values();
        return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : REFRESH;
    }
}
