/*
 * Declares the mod's key mappings, all sharing one category and each given a raw integer default
 * key code, and converts between formation keys and RecruitFormation values in both directions.
 * formationForKey turns a pressed key into a formation and keyForFormation picks the key that
 * stands for a formation. Several formations share one key, so the two methods are not exact
 * inverses.
 */
package com.nortavex.client.key;

import com.mojang.blaze3d.platform.InputConstants;
import com.nortavex.entity.RecruitFormation;

import net.minecraft.client.KeyMapping;

public final class ModKeyMappings {
    /**
     * Category translation key shared by every mapping below.
     */
    private static final String CATEGORY = "key.categories.nortavex";

    private ModKeyMappings() {
    }

    /**
     * The third constructor argument is the default key code, used exactly as written.
     */
    public static final KeyMapping GROUP_MANAGEMENT = new KeyMapping(
            "key.nortavex.group_management", InputConstants.Type.KEYSYM,
            82, CATEGORY);

    public static final KeyMapping FACTION_MENU = new KeyMapping(
            "key.nortavex.faction_menu", InputConstants.Type.KEYSYM,
            46, CATEGORY);

    public static final KeyMapping SUPERUSER_PANEL = new KeyMapping(
            "key.nortavex.superuser_panel", InputConstants.Type.KEYSYM,
            90, CATEGORY);

    public static final KeyMapping FORMATION_LINE = new KeyMapping(
            "key.nortavex.formation_line", InputConstants.Type.KEYSYM,
            295, CATEGORY);

    public static final KeyMapping FORMATION_SHIELD_WALL = new KeyMapping(
            "key.nortavex.formation_shield_wall", InputConstants.Type.KEYSYM,
            296, CATEGORY);

    public static final KeyMapping FORMATION_LOOSE = new KeyMapping(
            "key.nortavex.formation_loose", InputConstants.Type.KEYSYM,
            297, CATEGORY);

    public static final KeyMapping FORMATION_WEDGE = new KeyMapping(
            "key.nortavex.formation_wedge", InputConstants.Type.KEYSYM,
            298, CATEGORY);

    public static final KeyMapping FORMATION_CIRCLE = new KeyMapping(
            "key.nortavex.formation_circle", InputConstants.Type.KEYSYM,
            299, CATEGORY);

    public static final KeyMapping FORMATION_BREAK = new KeyMapping(
            "key.nortavex.formation_break", InputConstants.Type.KEYSYM,
            301, CATEGORY);

    public static final KeyMapping CATAPULT_NEXT_PROJECTILE = new KeyMapping(
            "key.nortavex.catapult_next_projectile", InputConstants.Type.KEYSYM,
            88, CATEGORY);

    public static final KeyMapping CATAPULT_CAMERA_DEBUG = new KeyMapping(
            "key.nortavex.catapult_camera_debug", InputConstants.Type.KEYSYM,
            86, CATEGORY);

    public static final KeyMapping SIEGE_ELEVATION_DOWN = new KeyMapping(
            "key.nortavex.siege_elevation_down", InputConstants.Type.KEYSYM,
            91, CATEGORY);

    public static final KeyMapping SIEGE_ELEVATION_UP = new KeyMapping(
            "key.nortavex.siege_elevation_up", InputConstants.Type.KEYSYM,
            93, CATEGORY);

    /**
     * Tests the mappings in this fixed order and returns the formation of the first whose m_90832_
     * accepts keyCode and scanCode, so if two formation keys were bound alike the earlier one
     * wins. FORMATION_BREAK gives NONE, and a key matching no formation mapping gives null, which
     * callers must handle.
     */
    public static RecruitFormation formationForKey(int keyCode, int scanCode) {
        if (FORMATION_LINE.m_90832_(keyCode, scanCode)) return RecruitFormation.LINE;
        if (FORMATION_SHIELD_WALL.m_90832_(keyCode, scanCode)) return RecruitFormation.SHIELD_WALL;
        if (FORMATION_LOOSE.m_90832_(keyCode, scanCode)) return RecruitFormation.LOOSE;
        if (FORMATION_WEDGE.m_90832_(keyCode, scanCode)) return RecruitFormation.WEDGE;
        if (FORMATION_CIRCLE.m_90832_(keyCode, scanCode)) return RecruitFormation.CIRCLE;
        if (FORMATION_BREAK.m_90832_(keyCode, scanCode)) return RecruitFormation.NONE;
        return null;
    }

    /**
     * null is handled like NONE and yields FORMATION_BREAK. The switch has no default, so adding a
     * RecruitFormation constant will not compile until it is placed in a case here.
     */
    public static KeyMapping keyForFormation(RecruitFormation formation) {
        if (formation == null) {
            return FORMATION_BREAK;
        }
        return switch (formation) {
            case LINE -> FORMATION_LINE;
            case SHIELD_WALL -> FORMATION_SHIELD_WALL;
            // TIGHT shares the loose key and COLUMN and SCATTER share the break key, so TIGHT
            // looked up here and fed back through formationForKey returns LOOSE, and COLUMN
            // returns NONE.
            case LOOSE, TIGHT -> FORMATION_LOOSE;
            case WEDGE -> FORMATION_WEDGE;
            case CIRCLE -> FORMATION_CIRCLE;
            case NONE, COLUMN, SCATTER -> FORMATION_BREAK;
        };
    }
}
