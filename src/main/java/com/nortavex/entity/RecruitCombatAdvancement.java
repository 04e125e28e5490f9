/*
 * Defines, for each recruit combat class, which advancement skills it can learn and the highest
 * level of each, and derives point totals and spendable budgets from those tables. entriesFor is
 * the single table: maxLevelFor, contains and totalPointsFor read it, and budgetFor turns a total
 * into a budget. The history-mask methods add budgets across every class whose bit is set. bit
 * gives one bit per RecruitCombatClass ordinal, and inferHistoryMask rebuilds a mask from the
 * current class alone by walking its promotion chain. The legacy methods trim the total before
 * applying the same 65 percent rounding.
 */
package com.nortavex.entity;

import java.util.List;

public final class RecruitCombatAdvancement {

    /**
     * Pairs a skill with its level cap for one class. The compact constructor clamps the cap into
     * 1..4, so 0 becomes 1 and 7 becomes 4, and every listed skill therefore has a positive cap.
     */
    public record Entry(RecruitAdvancementSkill skill, int maxLevel) {
        public Entry {
            maxLevel = Math.max(1, Math.min(4, maxLevel));
        }
    }

    private RecruitCombatAdvancement() {
    }

    public static final int CANVAS_WIDTH = 1220;
    public static final int VERSION = 7;
    public static final int BALANCE_V1_VERSION = 5;

    /**
     * Builds a fresh immutable list on each call, in the order written. Null is checked first
     * because switching on a null enum throws NullPointerException. The switch has no default, so
     * it must name every RecruitCombatClass constant to compile, and each new class needs its own
     * case.
     */
    public static List<Entry> entriesFor(RecruitCombatClass combatClass) {
        if (combatClass == null) return List.of();
        return switch (combatClass) {
            case RECRUIT -> List.of(
                    entry(RecruitAdvancementSkill.HP, 2),
                    entry(RecruitAdvancementSkill.ATTACK, 1),
                    entry(RecruitAdvancementSkill.MOVE_SPEED, 1),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 1));
            case FOOTMAN -> List.of(
                    entry(RecruitAdvancementSkill.HP, 2),
                    entry(RecruitAdvancementSkill.ARMOR, 2),
                    entry(RecruitAdvancementSkill.KNOCKBACK_RESISTANCE, 1),
                    entry(RecruitAdvancementSkill.FORMATION_STABILITY, 1),
                    entry(RecruitAdvancementSkill.ANTI_CAVALRY, 1));
            case CROSSBOWMAN -> List.of(
                    entry(RecruitAdvancementSkill.CROSSBOW_MASTER, 4),
                    entry(RecruitAdvancementSkill.QUICK_CHARGE, 2),
                    entry(RecruitAdvancementSkill.ATTACK, 2),
                    entry(RecruitAdvancementSkill.ARMOR_PENETRATION, 2),
                    entry(RecruitAdvancementSkill.ARMOR, 1),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 1));
            case BOWMAN -> List.of(
                    entry(RecruitAdvancementSkill.QUICK_DRAW, 2),
                    entry(RecruitAdvancementSkill.ATTACK, 2),
                    entry(RecruitAdvancementSkill.EFFECTIVE_RANGE, 2),
                    entry(RecruitAdvancementSkill.PROJECTILE_SPEED, 1),
                    entry(RecruitAdvancementSkill.MOVE_SPEED, 1));
            case KNIGHT -> List.of(
                    entry(RecruitAdvancementSkill.CAVALRY_CHARGE, 4),
                    entry(RecruitAdvancementSkill.HP, 2),
                    entry(RecruitAdvancementSkill.ARMOR, 2),
                    entry(RecruitAdvancementSkill.ATTACK, 2),
                    entry(RecruitAdvancementSkill.KNOCKBACK_RESISTANCE, 2));
            case VANGUARD -> List.of(
                    entry(RecruitAdvancementSkill.HP, 4),
                    entry(RecruitAdvancementSkill.ARMOR, 4),
                    entry(RecruitAdvancementSkill.SHIELD_EFFICIENCY, 4),
                    entry(RecruitAdvancementSkill.KNOCKBACK_RESISTANCE, 4),
                    entry(RecruitAdvancementSkill.ANTI_CAVALRY, 4),
                    entry(RecruitAdvancementSkill.FORMATION_STABILITY, 4));
            case LINE_BREAKER_BERSERKER -> List.of(
                    entry(RecruitAdvancementSkill.ATTACK, 4),
                    entry(RecruitAdvancementSkill.ARMOR_PENETRATION, 4),
                    entry(RecruitAdvancementSkill.ATTACK_SPEED, 3),
                    entry(RecruitAdvancementSkill.HP, 3),
                    entry(RecruitAdvancementSkill.MOVE_SPEED, 2),
                    entry(RecruitAdvancementSkill.KNOCKBACK_RESISTANCE, 2));
            case ENGINEER -> List.of(
                    entry(RecruitAdvancementSkill.SIEGE_ACCURACY, 3),
                    entry(RecruitAdvancementSkill.SIEGE_RELOAD, 3),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 2),
                    entry(RecruitAdvancementSkill.ARMOR, 1),
                    entry(RecruitAdvancementSkill.HP, 1));
            case CAPTAIN -> List.of(
                    entry(RecruitAdvancementSkill.COMMAND_AURA, 3),
                    entry(RecruitAdvancementSkill.LEADERSHIP, 1),
                    entry(RecruitAdvancementSkill.WARLORD, 1),
                    entry(RecruitAdvancementSkill.ATTACK, 3),
                    entry(RecruitAdvancementSkill.ATTACK_SPEED, 2),
                    entry(RecruitAdvancementSkill.MOVE_SPEED, 1),
                    entry(RecruitAdvancementSkill.HP, 2),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 1));
            case COMMANDER -> List.of(
                    entry(RecruitAdvancementSkill.COMMAND_AURA, 3),
                    entry(RecruitAdvancementSkill.LEADERSHIP, 1),
                    entry(RecruitAdvancementSkill.WARLORD, 1),
                    entry(RecruitAdvancementSkill.ARMOR, 3),
                    entry(RecruitAdvancementSkill.SHIELD_EFFICIENCY, 3),
                    entry(RecruitAdvancementSkill.FORMATION_STABILITY, 3),
                    entry(RecruitAdvancementSkill.HP, 2),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 1));
            case GENERAL -> List.of(
                    entry(RecruitAdvancementSkill.COMMAND_AURA, 4),
                    entry(RecruitAdvancementSkill.LEADERSHIP, 1),
                    entry(RecruitAdvancementSkill.WARLORD, 1),
                    entry(RecruitAdvancementSkill.HP, 2),
                    entry(RecruitAdvancementSkill.ARMOR, 2),
                    entry(RecruitAdvancementSkill.ATTACK, 2),
                    entry(RecruitAdvancementSkill.MOVE_SPEED, 1),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 1));
            case LONGBOWMAN -> List.of(
                    entry(RecruitAdvancementSkill.LONGBOW_MASTERY, 4),
                    entry(RecruitAdvancementSkill.EFFECTIVE_RANGE, 4),
                    entry(RecruitAdvancementSkill.PROJECTILE_SPEED, 3),
                    entry(RecruitAdvancementSkill.ATTACK, 3),
                    entry(RecruitAdvancementSkill.QUICK_DRAW, 2),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 2),
                    entry(RecruitAdvancementSkill.MOVE_SPEED, 1));
            case HORSE_ARCHER -> List.of(
                    entry(RecruitAdvancementSkill.QUICK_DRAW, 2),
                    entry(RecruitAdvancementSkill.MOVE_SPEED, 2),
                    entry(RecruitAdvancementSkill.EFFECTIVE_RANGE, 2),
                    entry(RecruitAdvancementSkill.PROJECTILE_SPEED, 2),
                    entry(RecruitAdvancementSkill.HP, 1),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 2));
            case ADMIRAL -> List.of(
                    entry(RecruitAdvancementSkill.COMMAND_AURA, 4),
                    entry(RecruitAdvancementSkill.LEADERSHIP, 1),
                    entry(RecruitAdvancementSkill.WARLORD, 1),
                    entry(RecruitAdvancementSkill.SIEGE_RELOAD, 3),
                    entry(RecruitAdvancementSkill.SIEGE_ACCURACY, 3),
                    entry(RecruitAdvancementSkill.TARGET_ACQUISITION, 2),
                    entry(RecruitAdvancementSkill.PROJECTILE_SPEED, 2));
        };
    }

    /**
     * Scans the class's entries in order and returns the cap of the first one for that skill. It
     * returns 0 when either argument is null or the skill is absent, e.g. KNIGHT with
     * CAVALRY_CHARGE gives 4 and KNIGHT with QUICK_DRAW gives 0.
     */
    public static int maxLevelFor(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        if (combatClass == null || skill == null) return 0;
        for (Entry entry : entriesFor(combatClass)) {
            if (entry.skill() == skill) return entry.maxLevel();
        }
        return 0;
    }

    /**
     * True exactly when the skill is listed for the class, because every Entry cap is at least 1.
     */
    public static boolean contains(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        return maxLevelFor(combatClass, skill) > 0;
    }

    /**
     * Sums the caps of the class's entries, e.g. RECRUIT gives 2+1+1+1 = 5 and VANGUARD gives six
     * caps of 4 = 24.
     */
    public static int totalPointsFor(RecruitCombatClass combatClass) {
        if (combatClass == null) return 0;
        return entriesFor(combatClass).stream().mapToInt(Entry::maxLevel).sum();
    }

    public static int budgetFor(RecruitCombatClass combatClass) {
        int total = totalPointsFor(combatClass);
        if (total <= 0) return 0;
        // Takes 65 percent of the total, rounded down, with a floor of 1: RECRUIT 5 → 3.25 → 3,
        // CROSSBOWMAN 12 → 7.8 → 7, VANGUARD 24 → 15.6 → 15. A total of 1 would round to 0 and is
        // raised to 1.
        return Math.max(1, (int) Math.floor(total * 0.65D));
    }

    /**
     * Adds budgetFor for each class whose bit is set in the mask, and ignores bits that match no
     * class. For example, bit(RECRUIT) | bit(BOWMAN) gives 3 + floor(8 × 0.65) = 3 + 5 = 8.
     */
    public static int budgetForHistoryMask(int historyMask) {
        int budget = 0;
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
            if ((historyMask & bit(combatClass)) != 0) budget += budgetFor(combatClass);
        }
        return budget;
    }


    /**
     * Before the budgetFor rounding, the class total is cut by 2 for advancement tier 4 or 5 and
     * by 4 for CROSSBOWMAN or LONGBOWMAN. Each cut is clamped at 0.
     */
    public static int legacyV5BudgetFor(RecruitCombatClass combatClass) {
        if (combatClass == null) return 0;
        int total = totalPointsFor(combatClass);
        if (combatClass.advancementTier() == 4 || combatClass.advancementTier() == 5) total = Math.max(0, total - 2);
        if (combatClass == RecruitCombatClass.CROSSBOWMAN || combatClass == RecruitCombatClass.LONGBOWMAN) total = Math.max(0, total - 4);
        return budgetFromTotal(total);
    }

    /**
     * Sums over set bits as budgetForHistoryMask does, using the V5 per-class budget.
     */
    public static int legacyV5BudgetForHistoryMask(int historyMask) {
        int budget = 0;
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
            if ((historyMask & bit(combatClass)) != 0) budget += legacyV5BudgetFor(combatClass);
        }
        return budget;
    }

    /**
     * Keeps only the bow cut: CROSSBOWMAN goes 12 → 8 → 5 instead of 7, and LONGBOWMAN goes 19 →
     * 15 → 9 instead of 12.
     */
    public static int legacyV6BudgetFor(RecruitCombatClass combatClass) {
        if (combatClass == null) return 0;
        int total = totalPointsFor(combatClass);
        if (combatClass == RecruitCombatClass.CROSSBOWMAN || combatClass == RecruitCombatClass.LONGBOWMAN) total = Math.max(0, total - 4);
        return budgetFromTotal(total);
    }

    /**
     * Sums over set bits, using the V6 per-class budget.
     */
    public static int legacyV6BudgetForHistoryMask(int historyMask) {
        int budget = 0;
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
            if ((historyMask & bit(combatClass)) != 0) budget += legacyV6BudgetFor(combatClass);
        }
        return budget;
    }

    /**
     * Uses the same 65 percent, floor-of-1 rule as budgetFor on an already adjusted total. For
     * classes with no cut, the legacy budgets equal budgetFor only while the two formulas stay
     * identical.
     */
    private static int budgetFromTotal(int total) {
        if (total <= 0) return 0;
        return Math.max(1, (int) Math.floor(total * 0.65D));
    }

    /**
     * Rebuilds the set of classes a recruit passed through to reach its current class, always
     * including RECRUIT. Null or RECRUIT returns only the RECRUIT bit, and ADMIRAL sets RECRUIT,
     * CROSSBOWMAN, ENGINEER, CAPTAIN and ADMIRAL.
     */
    public static int inferHistoryMask(RecruitCombatClass current) {
        int mask = bit(RecruitCombatClass.RECRUIT);
        if (current == null || current == RecruitCombatClass.RECRUIT) return mask;

        return switch (current) {
            // Never reached after the early return, but required because the switch expression
            // must cover every constant.
            case RECRUIT -> mask;
            case CROSSBOWMAN -> mask | bit(RecruitCombatClass.CROSSBOWMAN);
            case BOWMAN -> mask | bit(RecruitCombatClass.BOWMAN);
            case FOOTMAN -> mask | bit(RecruitCombatClass.FOOTMAN);
            case ENGINEER -> mask | bit(RecruitCombatClass.CROSSBOWMAN) | bit(RecruitCombatClass.ENGINEER);
            case LONGBOWMAN -> mask | bit(RecruitCombatClass.BOWMAN) | bit(RecruitCombatClass.LONGBOWMAN);
            case HORSE_ARCHER -> mask | bit(RecruitCombatClass.BOWMAN) | bit(RecruitCombatClass.HORSE_ARCHER);
            case KNIGHT -> mask | bit(RecruitCombatClass.FOOTMAN) | bit(RecruitCombatClass.KNIGHT);
            case VANGUARD -> mask | bit(RecruitCombatClass.FOOTMAN) | bit(RecruitCombatClass.VANGUARD);
            case LINE_BREAKER_BERSERKER -> mask | bit(RecruitCombatClass.FOOTMAN) | bit(RecruitCombatClass.LINE_BREAKER_BERSERKER);
            case CAPTAIN -> mask | bit(RecruitCombatClass.CROSSBOWMAN) | bit(RecruitCombatClass.ENGINEER) | bit(RecruitCombatClass.CAPTAIN);
            case COMMANDER -> mask | bit(RecruitCombatClass.FOOTMAN) | bit(RecruitCombatClass.KNIGHT) | bit(RecruitCombatClass.COMMANDER);
            case ADMIRAL -> mask | bit(RecruitCombatClass.CROSSBOWMAN) | bit(RecruitCombatClass.ENGINEER) | bit(RecruitCombatClass.CAPTAIN) | bit(RecruitCombatClass.ADMIRAL);
            case GENERAL -> mask | bit(RecruitCombatClass.FOOTMAN) | bit(RecruitCombatClass.KNIGHT) | bit(RecruitCombatClass.COMMANDER) | bit(RecruitCombatClass.GENERAL);
        };
    }

    /**
     * Returns 0 for null. Each bit's meaning follows RecruitCombatClass declaration order, and an
     * ordinal of 32 or more would reuse a low bit, since int shifts use only five bits of the
     * distance.
     */
    public static int bit(RecruitCombatClass combatClass) {
        return combatClass == null ? 0 : (1 << combatClass.ordinal());
    }

    /**
     * Shorthand so the tables read as entry(skill, cap); clamping happens in Entry.
     */
    private static Entry entry(RecruitAdvancementSkill skill, int maxLevel) {
        return new Entry(skill, maxLevel);
    }
}
