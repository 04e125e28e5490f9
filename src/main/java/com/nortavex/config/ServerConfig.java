/*
 * Builds the server-side Forge configuration spec for NortaVex in one static initializer. A single
 * ForgeConfigSpec.Builder pushes seven named sections in turn (combat_stats, combat_power,
 * combat_range, vanguard, factions, performance, performance_debug) and pops each one. Inside each
 * section it defines every value with a TOML key, a default, an allowed range where one applies,
 * and help text. SPEC is built only after the last pop. The public static handles are assigned
 * exactly once in that block and are read through their get() methods once Forge has loaded a file
 * into SPEC.
 */
package com.nortavex.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side NortaVex configuration: combat progression, ranges,
 * Faction rules, AI throttling and performance diagnostics.
 */
public final class ServerConfig {
    /** Patch revision marker. */
    public static final int VFH_PROTECTED_PATCH_REVISION = 117;

    /**
     * Assigned last in the static block, after every define and its matching pop, so the built
     * spec holds all seven sections. This is the object Forge registration needs.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Handle for the flat per-level HP value, stored under combat_stats.hpPerLevel. Its help text
     * says the percent-based values below take its place, which is why its default of 1.0 sits
     * beside percent fields.
     */
    public static final ForgeConfigSpec.DoubleValue HP_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue EXTRA_ARMOR_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue EXTRA_ATTACK_PER_LEVEL;
    /**
     * Percent-per-level handles read from keys named healthPercentPerLevel, attackPercentPerLevel
     * and armorPercentPerLevel. The Java names do not match the TOML keys, so search for the key
     * string when tracing a setting from a server file.
     */
    public static final ForgeConfigSpec.DoubleValue COMBAT_LEVEL_HEALTH_PERCENT;
    public static final ForgeConfigSpec.DoubleValue COMBAT_LEVEL_ATTACK_PERCENT;
    public static final ForgeConfigSpec.DoubleValue COMBAT_LEVEL_ARMOR_PERCENT;
    public static final ForgeConfigSpec.DoubleValue GENERAL_ADMIRAL_POWER_PERCENT;
    /**
     * Ceiling handle read from combat_power.powerRatioVsCeiling. Its allowed range starts at 10
     * rather than 0, so the ceiling can never be configured to zero.
     */
    public static final ForgeConfigSpec.DoubleValue POWER_RATIO_VS_CEILING_PERCENT;
    /**
     * Read from combat_range.meleeApproachRadius, a key that does not follow the field's RANGE
     * naming.
     */
    public static final ForgeConfigSpec.DoubleValue MELEE_APPROACH_RANGE;
    public static final ForgeConfigSpec.DoubleValue MELEE_RETALIATION_RANGE;
    public static final ForgeConfigSpec.DoubleValue MOUNTED_HORSE_NAVIGATION_SPEED;
    public static final ForgeConfigSpec.DoubleValue RANGED_ATTACK_RANGE;
    public static final ForgeConfigSpec.DoubleValue LONGBOW_ATTACK_RANGE;
    /**
     * The minimum and maximum hire rolls are bounded separately to 4..120. Nothing in this class
     * orders them against each other, so any code that reads both gets whatever the file holds.
     */
    public static final ForgeConfigSpec.IntValue BOW_BASE_EFFECTIVE_RANGE_MIN;
    public static final ForgeConfigSpec.IntValue BOW_BASE_EFFECTIVE_RANGE_MAX;
    public static final ForgeConfigSpec.IntValue BOW_MAX_EFFECTIVE_RANGE;
    /**
     * Rank bonuses share the 0..120 range, so a single bonus can be as large as the absolute
     * ceiling. BOW_MAX_EFFECTIVE_RANGE is the value that caps the sum.
     */
    public static final ForgeConfigSpec.IntValue BOW_RANK_BONUS_ARCHER;
    public static final ForgeConfigSpec.IntValue BOW_RANK_BONUS_MOUNTED_ARCHER;
    public static final ForgeConfigSpec.IntValue BOW_RANK_BONUS_COMMAND;
    public static final ForgeConfigSpec.IntValue BOW_RANK_BONUS_FINAL;
    public static final ForgeConfigSpec.IntValue BOW_RANK_BONUS_LONGBOW;
    public static final ForgeConfigSpec.DoubleValue VANGUARD_BLOCK_CHANCE;
    public static final ForgeConfigSpec.DoubleValue VANGUARD_BLOCK_DAMAGE_REDUCTION;

    /**
     * Faction economy handles. Every Emerald cost is an int capped at 4096, and member counts are
     * capped at 5000 at most.
     */
    public static final ForgeConfigSpec.IntValue FACTION_CREATE_EMERALD_COST;
    public static final ForgeConfigSpec.IntValue FACTION_MEMBER_UPGRADE_EMERALD_COST;
    public static final ForgeConfigSpec.IntValue FACTION_MEMBER_UPGRADE_EMERALD_INCREMENT;
    public static final ForgeConfigSpec.IntValue FACTION_MEMBER_UPGRADE_SIZE;
    public static final ForgeConfigSpec.IntValue FACTION_MAX_MEMBER_LIMIT;
    public static final ForgeConfigSpec.IntValue FACTION_TERRITORY_CLAIM_EMERALD_COST;
    public static final ForgeConfigSpec.IntValue FACTION_TERRITORY_REQUIRED_NPCS;
    public static final ForgeConfigSpec.IntValue FACTION_TERRITORY_EXPANSION_BASE_COST;
    public static final ForgeConfigSpec.IntValue FACTION_TERRITORY_MAX_EXPANSIONS;
    public static final ForgeConfigSpec.IntValue FACTION_MAP_DISCOVERY_RADIUS_CHUNKS;
    /** Per-player cap on remembered Conquer-map discovery cells across dimensions.
     *  Oldest cells are forgotten first once the cap is exceeded. */
    public static final ForgeConfigSpec.IntValue FACTION_MAP_MAX_REMEMBERED_CHUNKS;
    public static final ForgeConfigSpec.BooleanValue DISABLE_FRIENDLY_FIRE;

    /**
     * Performance handles are the only ones here that mix booleans, block radii, tick intervals
     * and millisecond thresholds in one section, all stored under the performance key path.
     */
    public static final ForgeConfigSpec.BooleanValue DISTANT_UNIT_OPTIMIZATION_ENABLED;
    public static final ForgeConfigSpec.IntValue FULL_AI_RADIUS;
    public static final ForgeConfigSpec.IntValue REDUCED_AI_RADIUS;
    public static final ForgeConfigSpec.IntValue DORMANT_AI_RADIUS;
    public static final ForgeConfigSpec.IntValue REDUCED_AI_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue DISTANT_AI_INTERVAL_TICKS;
    public static final ForgeConfigSpec.BooleanValue LOADED_CHUNKS_ONLY_AI;
    public static final ForgeConfigSpec.BooleanValue DISTANT_COMBAT_EMERGENCY_OVERRIDE;
    /**
     * Read from performance.keepUnitsActiveWithoutPlayers. The two handles below are read under
     * keepWorkersActiveWithoutPlayers and keepCombatantsActiveWithoutPlayers, and their help text
     * makes them sub-switches of this one.
     */
    public static final ForgeConfigSpec.BooleanValue PERSISTENT_UNIT_ACTIVITY_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PERSISTENT_WORKERS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PERSISTENT_COMBATANTS_ENABLED;
    public static final ForgeConfigSpec.IntValue PERSISTENT_WORKER_CHUNK_RADIUS;
    public static final ForgeConfigSpec.IntValue PERSISTENT_COMBATANT_CHUNK_RADIUS;

    /**
     * As with the distance radii, each threshold and interval here is range-checked on its own. A
     * file may therefore set the medium threshold above the heavy one without either value being
     * rejected.
     */
    public static final ForgeConfigSpec.BooleanValue ADAPTIVE_ARMY_THROTTLING_ENABLED;
    public static final ForgeConfigSpec.IntValue ADAPTIVE_ARMY_MEDIUM_THRESHOLD;
    public static final ForgeConfigSpec.IntValue ADAPTIVE_ARMY_HEAVY_THRESHOLD;
    public static final ForgeConfigSpec.IntValue ADAPTIVE_ARMY_MEDIUM_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue ADAPTIVE_ARMY_HEAVY_INTERVAL_TICKS;
    public static final ForgeConfigSpec.BooleanValue SERVER_LOAD_THROTTLING_ENABLED;
    public static final ForgeConfigSpec.DoubleValue SERVER_LOAD_LIGHT_THRESHOLD_MS;
    public static final ForgeConfigSpec.DoubleValue SERVER_LOAD_HEAVY_THRESHOLD_MS;
    public static final ForgeConfigSpec.DoubleValue SERVER_LOAD_CRITICAL_THRESHOLD_MS;

    /**
     * Both animal-pen handles live in the performance section, not in a section of their own.
     */
    public static final ForgeConfigSpec.BooleanValue ANIMAL_PEN_LIMIT_SYNC_WITH_OPTIMIZER;
    public static final ForgeConfigSpec.IntValue ANIMAL_PEN_OPTIMIZER_MAX_ANIMALS;

    /**
     * Read from the short key performance_debug.enabled. Its default is true, so periodic log
     * output is on unless a server file turns it off.
     */
    public static final ForgeConfigSpec.BooleanValue PERFORMANCE_DEBUG_ENABLED;
    public static final ForgeConfigSpec.IntValue PERFORMANCE_DEBUG_INTERVAL_TICKS;

    static {
        // Every define below is relative to the sections pushed on this one builder. The key path
        // of each value depends on its place between push and pop calls.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // The text passed to comment() becomes the section's TOML comment. push() then nests the
        // following keys, such as combat_stats.hpPerLevel.
        builder.comment("Combat Recruit stat growth applied once per current Recruit level.")
                .push("combat_stats");
        HP_PER_LEVEL = builder.comment(
                        "Legacy compatibility value from the pre-Balance-v1 flat-stat model. Balance v1 uses healthPercentPerLevel instead.")
                .defineInRange("hpPerLevel", 1.0D, 0.0D, 100.0D);
        EXTRA_ARMOR_PER_LEVEL = builder.comment(
                        "Legacy compatibility value from the pre-Balance-v1 flat-stat model. Balance v1 uses armorPercentPerLevel instead.")
                .defineInRange("extraArmorPerLevel", 0.0D, 0.0D, 100.0D);
        EXTRA_ATTACK_PER_LEVEL = builder.comment(
                        "Legacy compatibility value from the pre-Balance-v1 flat-stat model. Balance v1 does not use this value.")
                .defineInRange("extraAttackPerLevel", 0.0D, 0.0D, 100.0D);
        // Worked default: the text counts levels after level 1, so level 40 gives 39 × 0.65% =
        // 25.35%, which the text rounds to about +25% of the Rank base HP. The 0..5 range limits
        // the gain to 5% per level.
        COMBAT_LEVEL_HEALTH_PERCENT = builder.comment(
                        "Balance v1: percent of the current Rank base HP gained for each level after level 1. Default 0.65% per level (about +25% at level 40).")
                .defineInRange("healthPercentPerLevel", 0.65D, 0.0D, 5.0D);
        // Worked default: 39 × 0.40% = 15.6% extra Attack at level 40, the figure quoted in the
        // text.
        COMBAT_LEVEL_ATTACK_PERCENT = builder.comment(
                        "Balance v1: percent of the current Rank base Attack gained for each level after level 1. Default 0.40% per level (about +15.6% at level 40).")
                .defineInRange("attackPercentPerLevel", 0.40D, 0.0D, 5.0D);
        // Worked default: 39 × 0.15% = 5.85% extra Armor at level 40, well below the health and
        // attack growth.
        COMBAT_LEVEL_ARMOR_PERCENT = builder.comment(
                        "Balance v1: percent of the current Rank base Armor gained for each level after level 1. Armor level scaling is intentionally small. Default 0.15% per level.")
                .defineInRange("armorPercentPerLevel", 0.15D, 0.0D, 5.0D);
        // Closes combat_stats. Without this pop, combat_power would nest inside it and every later
        // key path would change.
        builder.pop();

        builder.comment(
                        "Legacy combat-power compatibility settings retained so existing server configs remain loadable.")
                .push("combat_power");
        GENERAL_ADMIRAL_POWER_PERCENT = builder.comment(
                        "Legacy pre-Balance-v1 setting. Balance v1 rank/Advancement combat stats use fixed caps and do not scale from this value.")
                .defineInRange("generalAdmiralPowerPercent", 100.00D, 0.0D, 500.0D);
        // Worked numbers from the text: at 120%, the quoted ceilings of 24 HP, 24 Armor, 20.4
        // Attack and 0.48 Knockback Resistance are each 1.2 times a reference of 20, 20, 17 and
        // 0.4.
        POWER_RATIO_VS_CEILING_PERCENT = builder.comment(
                        "Balance v1.2: final Recruit combat-stat ceiling as a percentage of the vanilla-player reference. Default 120% allows progression/Advancements to reach 24 HP, 24 Armor, 20.4 raw Attack and 0.48 Knockback Resistance. Set 100 for the vanilla ceiling.")
                .defineInRange("powerRatioVsCeiling", 120.0D, 10.0D, 500.0D);
        builder.pop();

        builder.comment("Combat acquisition and firing ranges, in blocks.")
                .push("combat_range");
        // Default 5 blocks for proactive approach against a retaliation range of 64. A recruit
        // that is hit can therefore chase much farther than it would start a fight.
        MELEE_APPROACH_RANGE = builder.comment(
                        "Maximum distance at which a melee Recruit will proactively approach an enemy. Attackers that hurt the Recruit use meleeRetaliationRange instead.")
                .defineInRange("meleeApproachRadius", 5.0D, 2.0D, 128.0D);
        MELEE_RETALIATION_RANGE = builder.comment(
                        "Maximum pursuit range for the entity that most recently hurt a melee Recruit.")
                .defineInRange("meleeRetaliationRange", 64.0D, 4.0D, 256.0D);
        // The 0.60..2.50 range still applies, so any file value outside it is corrected by Forge's
        // range check.
        MOUNTED_HORSE_NAVIGATION_SPEED = builder.comment(
                        "Legacy compatibility setting. Mounted combat Recruits now use vanilla Horse navigation modifier 1.0; the Horse's own movement-speed attribute determines its natural running speed.")
                .defineInRange("mountedHorseNavigationSpeed", 1.0D, 0.60D, 2.50D);
        // The text limits this value to Crossbow users. Bow users take their range from the roll
        // and bonus settings that follow.
        RANGED_ATTACK_RANGE = builder.comment(
                        "Maximum detection/attack range for Crossbow combatants. Bow users use their individual effective Bow range instead.")
                .defineInRange("rangedAttackRange", 60.0D, 4.0D, 256.0D);
        LONGBOW_ATTACK_RANGE = builder.comment(
                        "Legacy compatibility value. Dynamic Bow effective range replaces this fixed Longbow cap in v0.11.37.")
                .defineInRange("longbowAttackRange", 100.0D, 4.0D, 256.0D);
        BOW_BASE_EFFECTIVE_RANGE_MIN = builder.comment(
                        "Minimum Bow effective-range roll when a combat Recruit is first hired.")
                .defineInRange("bowBaseEffectiveRangeMin", 45, 4, 120);
        BOW_BASE_EFFECTIVE_RANGE_MAX = builder.comment(
                        "Maximum Bow effective-range roll when a combat Recruit is first hired.")
                .defineInRange("bowBaseEffectiveRangeMax", 60, 4, 120);
        // The lower bound of 45 matches the default minimum roll, so the ceiling can never be set
        // below a freshly hired default recruit's lowest roll.
        BOW_MAX_EFFECTIVE_RANGE = builder.comment(
                        "Absolute ceiling for dynamic Bow effective range after rank and Advancement bonuses.")
                .defineInRange("bowMaxEffectiveRange", 120, 45, 120);
        BOW_RANK_BONUS_ARCHER = builder.comment("Bow-range bonus after advancing to Archer.")
                .defineInRange("bowRankBonusArcher", 10, 0, 120);
        // The text says this bonus replaces the Archer bonus rather than adding to it. A Horse
        // Archer with a 50-block roll gets 50 + 20 = 70 blocks, not 80.
        BOW_RANK_BONUS_MOUNTED_ARCHER = builder.comment(
                        "Bow-range bonus while Horse Archer. This replaces, rather than stacks with, the Archer rank bonus.")
                .defineInRange("bowRankBonusMountedArcher", 20, 0, 120);
        BOW_RANK_BONUS_COMMAND = builder.comment(
                        "Bow-range bonus while Commander/Captain when a Bow is equipped.")
                .defineInRange("bowRankBonusCommand", 30, 0, 120);
        BOW_RANK_BONUS_FINAL = builder.comment(
                        "Bow-range bonus while General/Admiral when a Bow is equipped.")
                .defineInRange("bowRankBonusFinal", 40, 0, 120);
        // Worked numbers: a 45-block roll plus the 45 Longbow bonus gives 90. The text's claim of
        // reaching 120 leaves 30 blocks for the six Advancement points.
        BOW_RANK_BONUS_LONGBOW = builder.comment(
                        "Specialized Bow-range bonus for Longbowman. With six Effective Range Advancement points, even a 45-block recruit can reach 120 blocks.")
                .defineInRange("bowRankBonusLongbow", 45, 0, 120);
        builder.pop();

        builder.comment("Vanguard defensive mastery.")
                .push("vanguard");
        // Both vanguard values keep their 0..1 fraction ranges, so the keys stay valid in files
        // that still set them.
        VANGUARD_BLOCK_CHANCE = builder.comment(
                        "Legacy Vanguard shield-mastery proc setting retained for config compatibility. Shield blocks are now fixed at 100% and this value no longer changes the blocked amount.")
                .defineInRange("masteryBlockChance", 0.45D, 0.0D, 1.0D);
        VANGUARD_BLOCK_DAMAGE_REDUCTION = builder.comment(
                        "Legacy Vanguard block-reduction setting retained for config compatibility. Shield Mastery now improves shield durability efficiency instead of block percentage.")
                .defineInRange("masteryBlockDamageReduction", 0.50D, 0.0D, 1.0D);
        builder.pop();

        builder.comment("Faction creation, diplomacy, territory and allied-combat rules.")
                .push("factions");
        // The minimum equals the default of 20, so a file can raise the creation cost but never
        // lower it below 20.
        FACTION_CREATE_EMERALD_COST = builder.comment(
                        "Emeralds consumed when a player creates a Faction. Default: 20. A Banner is still required as the Faction pattern, but is not shown as part of the currency cost.")
                .defineInRange("creationEmeraldCost", 20, 20, 4096);
        // The allowed range starts at 0, while the text says a base of 10 is enforced. The range
        // check here does not apply that 10-Emerald floor.
        FACTION_MEMBER_UPGRADE_EMERALD_COST = builder.comment(
                        "Base Emerald cost for the first population-limit upgrade. NortaVex enforces a minimum base of 10 Emeralds for the progressive population-cost rule.")
                .defineInRange("memberUpgradeEmeraldCost", 10, 0, 4096);
        // Using the described rule with defaults, upgrades cost 10, 15, 20 and so on. Growing from
        // 50 to 500 slots in steps of 10 takes 45 upgrades, for a total of 450 + 5 × 990 = 5400
        // Emeralds.
        FACTION_MEMBER_UPGRADE_EMERALD_INCREMENT = builder.comment(
                        "Additional Emeralds added to the next population-limit upgrade after every successful increase. Default: +5 each increase.")
                .defineInRange("memberUpgradeEmeraldIncrement", 5, 0, 4096);
        FACTION_MEMBER_UPGRADE_SIZE = builder.comment(
                        "How many member slots one Emerald upgrade step adds. Factions start at 50 slots.")
                .defineInRange("memberUpgradeSize", 10, 1, 500);
        // The minimum of 50 matches the starting slot count given for memberUpgradeSize, so the
        // limit can never fall below a new Faction's size.
        FACTION_MAX_MEMBER_LIMIT = builder.comment(
                        "Maximum Faction member limit reachable through Emerald upgrades.")
                .defineInRange("maxMemberLimit", 500, 50, 5000);
        FACTION_TERRITORY_CLAIM_EMERALD_COST = builder.comment(
                        "Emeralds consumed when a Faction Leader establishes the initial 5x5-chunk territory.")
                .defineInRange("territoryClaimEmeraldCost", 64, 0, 4096);
        FACTION_TERRITORY_REQUIRED_NPCS = builder.comment(
                        "Minimum registered NPC/Recruits required to establish the initial territory. NPCs are a requirement and are not consumed.")
                .defineInRange("territoryRequiredNpcs", 10, 0, 5000);
        // Worked example of the described formula with defaults: the 50th expansion costs 500, and
        // all 50 together cost 10 × (50 × 51 / 2) = 12750 Emeralds.
        FACTION_TERRITORY_EXPANSION_BASE_COST = builder.comment(
                        "Base Emerald cost for territory expansion. Cost is base * (expansion number), e.g. 10, 20, 30...")
                .defineInRange("territoryExpansionBaseCost", 10, 0, 4096);
        FACTION_TERRITORY_MAX_EXPANSIONS = builder.comment(
                        "Maximum number of one-chunk territory expansions after the initial 5x5 claim.")
                .defineInRange("territoryMaxExpansions", 50, 1, 500);
        // A value of 0 is allowed by the range. Per the text, that reveals only the chunk the
        // player enters.
        FACTION_MAP_DISCOVERY_RADIUS_CHUNKS = builder.comment(
                        "Chunk radius revealed on the Conquer map as a player explores. A value of 4 reveals chunks within 4 chunks of the player each time they enter a new chunk.")
                .defineInRange("mapDiscoveryRadiusChunks", 4, 0, 16);
        // The default of 16384 equals the per-packet cell limit quoted in the text. The upper
        // bound of 65536 allows keeping four times that many cells.
        FACTION_MAP_MAX_REMEMBERED_CHUNKS = builder.comment(
                        "Memory-safety cap for remembered Conquer-map discovery cells per player across dimensions. Oldest cells are "
                                + "forgotten first once the cap is exceeded. The network packet already exposes at most 16384 discovery cells, "
                                + "so keeping an unbounded history only wastes heap in long-running/explored worlds.")
                .defineInRange("mapMaxRememberedChunksPerPlayer", 16384, 1024, 65536);
        // Uses define rather than defineInRange because a boolean has no range. It still ends up
        // under the factions section because the pop comes after it.
        DISABLE_FRIENDLY_FIRE = builder.comment(
                        "When true, allied players, Recruits, tameables and Faction units cannot damage one another. "
                                + "Friendly hits are rejected before the hurt/retaliation animation is applied. Set false to allow allied damage.")
                .define("disableFriendlyFire", true);
        builder.pop();

        // Opens the largest section. Radii are in blocks, intervals in server ticks and load
        // thresholds in milliseconds per tick.
        builder.comment("Server-side NortaVex AI throttling. These settings never force-unload chunks; they only reduce VFH work when no player is nearby and prevent VFH pathing from targeting unloaded chunks.")
                .push("performance");
        DISTANT_UNIT_OPTIMIZATION_ENABLED = builder.comment(
                        "Enable distance-based Recruit/Worker AI throttling. Full AI remains active near players; farther units scan less often or pause expensive AI entirely.")
                .define("enableDistantUnitOptimization", true);
        // Worked default with the three radii 64, 128 and 256: a unit 100 blocks from a player is
        // in the reduced tier (10-tick scans). At 200 blocks it is in the distant tier (20-tick
        // scans), and past 256 it pauses.
        FULL_AI_RADIUS = builder.comment(
                        "Within this many blocks of an active player, Recruits/Workers run normal AI cadence.")
                .defineInRange("fullAiRadius", 64, 16, 512);
        REDUCED_AI_RADIUS = builder.comment(
                        "Between fullAiRadius and this radius, expensive VFH scans are staggered at reducedAiIntervalTicks.")
                .defineInRange("reducedAiRadius", 128, 32, 1024);
        // The allowed ranges of the three radii overlap, for example full up to 512 and reduced as
        // low as 32. Their ordering comes from the defaults, not from any check here.
        DORMANT_AI_RADIUS = builder.comment(
                        "Between reducedAiRadius and this radius, expensive VFH scans use distantAiIntervalTicks. Beyond this radius they pause until a player approaches, except recent-combat emergency handling.")
                .defineInRange("dormantAiRadius", 256, 64, 2048);
        // At 20 TPS, the 2..200 range means scans run anywhere from every 0.1 s to every 10 s in
        // this tier.
        REDUCED_AI_INTERVAL_TICKS = builder.comment(
                        "Minimum cadence for expensive scans in the reduced-distance tier. 10 ticks = twice per second at 20 TPS.")
                .defineInRange("reducedAiIntervalTicks", 10, 2, 200);
        DISTANT_AI_INTERVAL_TICKS = builder.comment(
                        "Minimum cadence for expensive scans in the distant tier. 20 ticks = once per second at 20 TPS.")
                .defineInRange("distantAiIntervalTicks", 20, 5, 1200);
        LOADED_CHUNKS_ONLY_AI = builder.comment(
                        "When true, VFH smart pathing/work staging refuses destinations whose target chunk is not already loaded. "
                                + "VFH will not intentionally pull a remote work/combat destination into memory.")
                .define("loadedChunksOnlyAi", true);
        DISTANT_COMBAT_EMERGENCY_OVERRIDE = builder.comment(
                        "Keep a distant/dormant Recruit temporarily responsive when it was recently hurt or already has a nearby live target. "
                                + "This avoids freezing a unit in the middle of an active attack.")
                .define("distantCombatEmergencyOverride", true);
        // The text says the tickets are owned by each Recruit UUID, so the number of loaded areas
        // grows with the number of persistent units.
        PERSISTENT_UNIT_ACTIVITY_ENABLED = builder.comment(
                        "Keep NortaVex Workers and combat Units loaded and ticking even when no player is nearby or online. "
                                + "Uses Forge persistent ticking chunk tickets owned by each Recruit UUID.")
                .define("keepUnitsActiveWithoutPlayers", true);
        PERSISTENT_WORKERS_ENABLED = builder.comment(
                        "When persistent unit activity is enabled, keep non-combat Workers active without nearby players. "
                                + "Workers continue their saved WORK order during daytime and normal sleep/upkeep behavior at night.")
                .define("keepWorkersActiveWithoutPlayers", true);
        PERSISTENT_COMBATANTS_ENABLED = builder.comment(
                        "When persistent unit activity is enabled, keep combat Recruits active without nearby players. "
                                + "Their current command/order remains authoritative; Follow cannot move toward an offline owner, but the Unit remains loaded and can run other applicable AI.")
                .define("keepCombatantsActiveWithoutPlayers", true);
        // A radius r keeps a (2r+1) × (2r+1) square of chunks, so 2 gives 25 chunks. The cap of 2
        // stops a Worker from reaching the 9 × 9 (81-chunk) square that radius 4 would give.
        PERSISTENT_WORKER_CHUNK_RADIUS = builder.comment(
                        "Ticking chunk radius kept around each persistent Worker. 0 = its current chunk only, 1 = 3x3 chunks, 2 = 5x5 chunks. "
                                + "Default/max 2 matches the 32-block nearby-Storage envelope and avoids keeping a 9x9 chunk square active per isolated Worker.")
                .defineInRange("persistentWorkerChunkRadius", 2, 0, 2);
        // The cap of 4 lets each combat Unit keep up to 81 chunks ticking, compared with 9 at the
        // default of 1.
        PERSISTENT_COMBATANT_CHUNK_RADIUS = builder.comment(
                        "Ticking chunk radius kept around each persistent combat Unit. Default 1 = 3x3 chunks. "
                                + "Increase carefully because every persistent Unit can add background chunk load when spread far apart.")
                .defineInRange("persistentCombatantChunkRadius", 1, 0, 4);
        ADAPTIVE_ARMY_THROTTLING_ENABLED = builder.comment(
                        "When many Recruits are inside the Full/Reduced player envelope, stagger expensive target/work/storage/command scans. "
                                + "Already-running combat attacks and movement remain responsive.")
                .define("enableAdaptiveArmyThrottling", true);
        // "Exceed" in the text means strictly more than. With defaults, 11 active Recruits trigger
        // medium throttling and 21 trigger heavy.
        ADAPTIVE_ARMY_MEDIUM_THRESHOLD = builder.comment(
                        "Adaptive throttling begins when active nearby Recruits exceed this count.")
                .defineInRange("adaptiveArmyMediumThreshold", 10, 1, 500);
        ADAPTIVE_ARMY_HEAVY_THRESHOLD = builder.comment(
                        "Heavy adaptive throttling begins when active nearby Recruits exceed this count.")
                .defineInRange("adaptiveArmyHeavyThreshold", 20, 2, 1000);
        // Worked default: combat, command and mount scans run every 10 ticks, while work, storage
        // and passive scans run every 20 ticks.
        ADAPTIVE_ARMY_MEDIUM_INTERVAL_TICKS = builder.comment(
                        "Base expensive-scan interval above the medium threshold. Combat/command/mount use this value; work/storage/passive use twice this value.")
                .defineInRange("adaptiveArmyMediumIntervalTicks", 10, 2, 200);
        ADAPTIVE_ARMY_HEAVY_INTERVAL_TICKS = builder.comment(
                        "Base expensive-scan interval above the heavy threshold. Default 15 ticks; work/storage/passive use 30 ticks.")
                .defineInRange("adaptiveArmyHeavyIntervalTicks", 15, 2, 400);
        SERVER_LOAD_THROTTLING_ENABLED = builder.comment(
                        "Dynamically increase only expensive VFH scan/re-evaluation intervals when the server tick time is overloaded. "
                                + "Already-running goals continue moving/working, and recent combat emergencies stay responsive.")
                .define("enableServerLoadThrottling", true);
        // Milliseconds per tick convert to TPS as 1000 / ms. The defaults 55, 75 and 100
        // correspond to about 18.2, 13.3 and 10 TPS.
        SERVER_LOAD_LIGHT_THRESHOLD_MS = builder.comment(
                        "Smoothed server tick time where light VFH load shedding begins. 50 ms/tick is 20 TPS; the default 55 ms provides a small tolerance before throttling.")
                .defineInRange("serverLoadLightThresholdMs", 55.0D, 50.0D, 500.0D);
        SERVER_LOAD_HEAVY_THRESHOLD_MS = builder.comment(
                        "Smoothed server tick time where stronger VFH scan staggering begins.")
                .defineInRange("serverLoadHeavyThresholdMs", 75.0D, 50.0D, 1000.0D);
        // All three thresholds share a floor of 50 ms, the 20 TPS budget, but have separate
        // ceilings of 500, 1000 and 2000 ms.
        SERVER_LOAD_CRITICAL_THRESHOLD_MS = builder.comment(
                        "Smoothed server tick time where critical background scan staggering begins. Direct commands and recent-combat emergency handling are not blocked by this safeguard.")
                .defineInRange("serverLoadCriticalThresholdMs", 100.0D, 50.0D, 2000.0D);
        // Per the text, lowering the cap changes breeding and slaughter thresholds rather than
        // removing animals that already exist.
        ANIMAL_PEN_LIMIT_SYNC_WITH_OPTIMIZER = builder.comment(
                        "When true, every Animal Pen Max Animal value is bounded by animalPenOptimizerMaxAnimals. "
                                + "This keeps Animal Farmer breeding/slaughter thresholds aligned with the server performance optimizer "
                                + "without deleting animals merely because the cap is lowered.")
                .define("syncAnimalPenLimitWithOptimizer", true);
        // The range of 1..64 keeps this cap positive even when a file sets 0.
        ANIMAL_PEN_OPTIMIZER_MAX_ANIMALS = builder.comment(
                        "Performance-safe maximum Animal Pen population target while syncAnimalPenLimitWithOptimizer is enabled. "
                                + "Per-pen Max Animal may be lower, but cannot effectively exceed this value. Existing animals are not deleted unless that pen already has Slaughter enabled.")
                .defineInRange("animalPenOptimizerMaxAnimals", 24, 1, 64);
        // Closes performance. Everything from this point on goes under performance_debug.
        builder.pop();

        builder.comment("Throttled diagnostics intended for multiplayer performance testing.")
                .push("performance_debug");
        PERFORMANCE_DEBUG_ENABLED = builder.comment(
                        "Writes periodic [Perf] server summaries and Faction snapshot timings to the log. Disable after testing if desired.")
                .define("enabled", true);
        // At 20 TPS, the 20..12000 range means a summary every 1 second at most and every 10
        // minutes at least. The default of 200 is about 10 seconds.
        PERFORMANCE_DEBUG_INTERVAL_TICKS = builder.comment(
                        "Server ticks between [Perf][Server] summaries. 200 ticks is roughly 10 seconds at 20 TPS.")
                .defineInRange("intervalTicks", 200, 20, 12_000);
        builder.pop();

        // Builds the spec from everything defined above. It must stay the last step so that no
        // define happens after SPEC is created.
        SPEC = builder.build();
    }

    /**
     * The private constructor means the class only holds static handles and is never instantiated.
     */
    private ServerConfig() {
    }
}
