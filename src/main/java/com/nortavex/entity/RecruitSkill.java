/*
 * Defines the fixed catalogue of recruit skills. There are five common skills open to every
 * profession, then five per profession, each tagged with its profession and a slot from 0 to 4.
 * Each skill scales linearly with rank: bonusAtRank clamps the rank to MAX_RANK and multiplies it
 * by BONUS_PER_RANK. commonSkills and professionSkills return each group as an immutable list in
 * slot order, so list index equals slot. RecruitSkillTree relies on that order to place a
 * profession's five skills into tiers three to five.
 */
package com.nortavex.entity;

import java.util.List;

/**
 * Constants are grouped: common entries carry a null profession, and every other entry names
 * exactly one profession. Within each group, slots run 0 to 4 in declaration order. Display names
 * need not be unique; both the lumberjack and the miner have a skill shown as "Tool Care".
 */
public enum RecruitSkill {
    /**
     * Common entries pass common=true and a null profession, so appliesTo accepts them for any
     * profession, including null.
     */
    ARMOR_TRAINING("Armor Training", "Damage taken after armor -2.5%/rank", true, null, 0),
    VITALITY("Vitality", "Max HP +2.5%/rank", true, null, 1),
    PATHFINDER("Pathfinder", "Movement speed +2.5%/rank", true, null, 2),
    LESSER_FOOD("Lesser Food", "Safe food heals 2.5% Max HP/rank", true, null, 3),
    REGENERATION("Recovery", "Food/sleep recovery +2.5%/rank", true, null, 4),

    /**
     * Profession entries start here. Each profession's five entries are declared in slot order, so
     * declaration order, slot and professionSkills index all agree.
     */
    FARMER_BOUNTIFUL_HARVEST("Bountiful Harvest", "Chance for an extra crop drop", false, RecruitProfession.FARMER, 0),
    FARMER_GREEN_THUMB("Green Thumb", "Chance to replant without consuming seed", false, RecruitProfession.FARMER, 1),
    FARMER_SWIFT_HARVEST("Swift Harvest", "Farming actions 2.5% faster/rank", false, RecruitProfession.FARMER, 2),
    FARMER_SEED_COLLECTOR("Seed Collector", "Chance for one additional seed", false, RecruitProfession.FARMER, 3),
    FARMER_FIELD_ENDURANCE("Field Endurance", "2.5% less work hunger/rank", false, RecruitProfession.FARMER, 4),

    ANIMAL_BUTCHERS_YIELD("Butcher's Yield", "Chance for one extra meat drop", false, RecruitProfession.ANIMAL_FARMER, 0),
    ANIMAL_FEED_SAVER("Feed Saver", "Chance not to consume breeding feed", false, RecruitProfession.ANIMAL_FARMER, 1),
    ANIMAL_SHEPHERDS_HAND("Shepherd's Hand", "Chance for one extra wool", false, RecruitProfession.ANIMAL_FARMER, 2),
    ANIMAL_BREEDERS_RHYTHM("Breeder's Rhythm", "Animal work 2.5% faster/rank", false, RecruitProfession.ANIMAL_FARMER, 3),
    ANIMAL_RANCH_ENDURANCE("Ranch Endurance", "2.5% less work hunger/rank", false, RecruitProfession.ANIMAL_FARMER, 4),

    LUMBER_TIMBER_YIELD("Timber Yield", "Chance for one extra log drop", false, RecruitProfession.LUMBERJACK, 0),
    LUMBER_SWIFT_CHOP("Swift Chop", "Lumber work 2.5% faster/rank", false, RecruitProfession.LUMBERJACK, 1),
    LUMBER_SAPLING_SAVER("Sapling Saver", "Chance to plant without consuming sapling", false, RecruitProfession.LUMBERJACK, 2),
    LUMBER_LEAF_FORAGER("Leaf Forager", "Chance for one extra leaf resource", false, RecruitProfession.LUMBERJACK, 3),
    LUMBER_TOOL_CARE("Tool Care", "Chance to avoid axe durability loss", false, RecruitProfession.LUMBERJACK, 4),

    MINER_ORE_FORTUNE("Ore Fortune", "Chance for one extra mined resource", false, RecruitProfession.MINER, 0),
    MINER_DEEP_DELVER("Deep Delver", "Mining actions 2.5% faster/rank", false, RecruitProfession.MINER, 1),
    MINER_TOOL_CARE("Tool Care", "Chance to avoid pickaxe durability loss", false, RecruitProfession.MINER, 2),
    MINER_VEIN_SENSE("Vein Sense", "Ore access scan depth +2.5%/rank", false, RecruitProfession.MINER, 3),
    MINER_STONE_EFFICIENCY("Stone Efficiency", "2.5% less work hunger/rank", false, RecruitProfession.MINER, 4),

    FISH_DOUBLE_CATCH("Double Catch", "Chance to duplicate a normal fish", false, RecruitProfession.FISHERMAN, 0),
    FISH_TREASURE_SENSE("Treasure Sense", "Fishing loot luck +2.5%/rank", false, RecruitProfession.FISHERMAN, 1),
    FISH_QUICK_REEL("Quick Reel", "Fishing actions 2.5% faster/rank", false, RecruitProfession.FISHERMAN, 2),
    FISH_STEADY_CAST("Steady Cast", "Shorter failed-cast/search retry", false, RecruitProfession.FISHERMAN, 3),
    FISH_ANGLERS_ENDURANCE("Angler's Endurance", "2.5% less work hunger/rank", false, RecruitProfession.FISHERMAN, 4),

    COOK_MEAL_YIELD("Meal Yield", "Chance for one extra cooked output", false, RecruitProfession.COOK, 0),
    COOK_FUEL_SAVER("Fuel Saver", "Chance to preserve loaded fuel", false, RecruitProfession.COOK, 1),
    COOK_FAST_KITCHEN("Fast Kitchen", "Kitchen actions 2.5% faster/rank", false, RecruitProfession.COOK, 2),
    COOK_BATCH_COOKING("Batch Cooking", "Chance to load one additional raw food", false, RecruitProfession.COOK, 3),
    COOK_KITCHEN_ENDURANCE("Kitchen Endurance", "2.5% less work hunger/rank", false, RecruitProfession.COOK, 4),

    GUARD_SWORD_MASTERY("Sword Mastery", "Melee damage +2.5%/rank", false, RecruitProfession.GUARD, 0),
    GUARD_SENTINEL("Sentinel", "Detection/engagement range +2.5%/rank", false, RecruitProfession.GUARD, 1),
    GUARD_PROTECTOR("Protector", "Damage taken near owner -2.5%/rank", false, RecruitProfession.GUARD, 2),
    GUARD_FORMATION_DISCIPLINE("Formation Discipline", "Formation movement +2.5%/rank", false, RecruitProfession.GUARD, 3),
    GUARD_RIPOSTE("Riposte", "Chance to halve next melee cooldown", false, RecruitProfession.GUARD, 4),

    VANGUARD_SHIELD_MASTERY("Shield Mastery", "Damage while blocking -2.5%/rank", false, RecruitProfession.VANGUARD, 0),
    VANGUARD_BULWARK("Bulwark", "Knockback resistance +2.5%/rank", false, RecruitProfession.VANGUARD, 1),
    VANGUARD_SHIELD_BASH("Shield Bash", "Chance for stronger melee knockback", false, RecruitProfession.VANGUARD, 2),
    VANGUARD_FRONTLINE_DISCIPLINE("Frontline Discipline", "Formation movement +2.5%/rank", false, RecruitProfession.VANGUARD, 3),
    VANGUARD_GUARDIAN("Guardian", "Damage in front-line formation -2.5%/rank", false, RecruitProfession.VANGUARD, 4),

    ARCHER_BOW_MASTERY("Bow Mastery", "Arrow damage +2.5%/rank", false, RecruitProfession.ARCHER, 0),
    ARCHER_EAGLE_EYE("Eagle Eye", "Effective firing range +2.5%/rank", false, RecruitProfession.ARCHER, 1),
    ARCHER_QUICK_DRAW("Quick Draw", "Shot cooldown -2.5%/rank", false, RecruitProfession.ARCHER, 2),
    ARCHER_PIERCING_SHOT("Piercing Shot", "Chance for armor-piercing bonus damage", false, RecruitProfession.ARCHER, 3),
    ARCHER_SKIRMISHER("Skirmisher", "Ranged reposition speed +2.5%/rank", false, RecruitProfession.ARCHER, 4),

    XBOW_CROSSBOW_MASTERY("Crossbow Mastery", "Projectile damage +2.5%/rank", false, RecruitProfession.CROSSBOWMAN, 0),
    XBOW_HEAVY_BOLT("Heavy Bolt", "Projectile knockback +2.5%/rank", false, RecruitProfession.CROSSBOWMAN, 1),
    XBOW_QUICK_RELOAD("Quick Reload", "Shot cooldown -2.5%/rank", false, RecruitProfession.CROSSBOWMAN, 2),
    XBOW_ARMOR_PIERCER("Armor Piercer", "Chance for armor-piercing bonus damage", false, RecruitProfession.CROSSBOWMAN, 3),
    XBOW_CLOSE_QUARTER_SHOVE("Close-Quarter Shove", "Crossbow shove strength +2.5%/rank", false, RecruitProfession.CROSSBOWMAN, 4),

    COURIER_FLEET_FOOT("Fleet Foot", "Delivery movement speed +2.5%/rank", false, RecruitProfession.COURIER, 0),
    COURIER_LIGHT_PACK("Light Pack", "2.5% less work hunger/rank", false, RecruitProfession.COURIER, 1),
    COURIER_ROUTE_MEMORY("Route Memory", "Path retry/recovery +2.5%/rank", false, RecruitProfession.COURIER, 2),
    COURIER_CAREFUL_HANDLING("Careful Handling", "Damage while carrying items -2.5%/rank", false, RecruitProfession.COURIER, 3),
    COURIER_LONG_HAUL("Long Haul", "Work-area travel speed +2.5%/rank", false, RecruitProfession.COURIER, 4);

    /**
     * Upper bound for a skill's rank. bonusAtRank clamps to it, and RecruitSkillTree refuses
     * upgrades once a skill reaches it.
     */
    public static final int MAX_RANK = 4;
    /**
     * Fraction added per rank, so a fully ranked skill yields 4 × 0.025 = 0.10. The percentages in
     * the description strings are literal text and do not follow this constant if it changes.
     */
    public static final double BONUS_PER_RANK = 0.025D;

    private final String displayName;
    private final String description;
    /**
     * True only for the five skills every recruit can take regardless of profession.
     */
    private final boolean common;
    /**
     * Null for common skills; otherwise the single profession whose professionSkills list contains
     * this entry.
     */
    private final RecruitProfession profession;
    /**
     * Position 0 to 4 within the skill's group, matching its index in commonSkills or
     * professionSkills.
     */
    private final int slot;

    RecruitSkill(String displayName, String description, boolean common, RecruitProfession profession, int slot) {
        this.displayName = displayName;
        this.description = description;
        this.common = common;
        this.profession = profession;
        this.slot = slot;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public boolean isCommon() {
        return common;
    }

    public RecruitProfession profession() {
        return profession;
    }

    public int slot() {
        return slot;
    }

    /**
     * Common skills match any argument, even null. A profession skill matches only its own
     * profession by identity, so a null currentProfession returns false for it.
     */
    public boolean appliesTo(RecruitProfession currentProfession) {
        return common || profession == currentProfession;
    }

    /**
     * Out-of-range ranks are clamped to 0..MAX_RANK before scaling. Rank 3 gives 3 × 0.025 =
     * 0.075, rank 7 is treated as 4 and gives 0.10, and rank -1 gives 0.
     */
    public double bonusAtRank(int rank) {
        return Math.max(0, Math.min(MAX_RANK, rank)) * BONUS_PER_RANK;
    }

    /**
     * Returns an immutable list in slot order, so callers cannot add to or reorder it.
     */
    public static List<RecruitSkill> commonSkills() {
        return List.of(ARMOR_TRAINING, VITALITY, PATHFINDER, LESSER_FOOD, REGENERATION);
    }

    /**
     * Returns the profession's five skills as an immutable list in slot order 0 to 4. The switch
     * is an expression over the enum with no default, so a new RecruitProfession constant without
     * a case will not compile. A null profession throws NullPointerException.
     */
    public static List<RecruitSkill> professionSkills(RecruitProfession profession) {
        return switch (profession) {
            case FARMER -> List.of(FARMER_BOUNTIFUL_HARVEST, FARMER_GREEN_THUMB, FARMER_SWIFT_HARVEST, FARMER_SEED_COLLECTOR, FARMER_FIELD_ENDURANCE);
            case ANIMAL_FARMER -> List.of(ANIMAL_BUTCHERS_YIELD, ANIMAL_FEED_SAVER, ANIMAL_SHEPHERDS_HAND, ANIMAL_BREEDERS_RHYTHM, ANIMAL_RANCH_ENDURANCE);
            case LUMBERJACK -> List.of(LUMBER_TIMBER_YIELD, LUMBER_SWIFT_CHOP, LUMBER_SAPLING_SAVER, LUMBER_LEAF_FORAGER, LUMBER_TOOL_CARE);
            case MINER -> List.of(MINER_ORE_FORTUNE, MINER_DEEP_DELVER, MINER_TOOL_CARE, MINER_VEIN_SENSE, MINER_STONE_EFFICIENCY);
            case FISHERMAN -> List.of(FISH_DOUBLE_CATCH, FISH_TREASURE_SENSE, FISH_QUICK_REEL, FISH_STEADY_CAST, FISH_ANGLERS_ENDURANCE);
            case COOK -> List.of(COOK_MEAL_YIELD, COOK_FUEL_SAVER, COOK_FAST_KITCHEN, COOK_BATCH_COOKING, COOK_KITCHEN_ENDURANCE);
            case GUARD -> List.of(GUARD_SWORD_MASTERY, GUARD_SENTINEL, GUARD_PROTECTOR, GUARD_FORMATION_DISCIPLINE, GUARD_RIPOSTE);
            case VANGUARD -> List.of(VANGUARD_SHIELD_MASTERY, VANGUARD_BULWARK, VANGUARD_SHIELD_BASH, VANGUARD_FRONTLINE_DISCIPLINE, VANGUARD_GUARDIAN);
            case ARCHER -> List.of(ARCHER_BOW_MASTERY, ARCHER_EAGLE_EYE, ARCHER_QUICK_DRAW, ARCHER_PIERCING_SHOT, ARCHER_SKIRMISHER);
            case CROSSBOWMAN -> List.of(XBOW_CROSSBOW_MASTERY, XBOW_HEAVY_BOLT, XBOW_QUICK_RELOAD, XBOW_ARMOR_PIERCER, XBOW_CLOSE_QUARTER_SHOVE);
            case COURIER -> List.of(COURIER_FLEET_FOOT, COURIER_LIGHT_PACK, COURIER_ROUTE_MEMORY, COURIER_CAREFUL_HANDLING, COURIER_LONG_HAUL);
        };
    }
}
