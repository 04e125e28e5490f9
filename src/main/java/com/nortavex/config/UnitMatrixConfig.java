/*
 * Declares a server-side table of combat ranks as a Forge config spec and returns per-rank values
 * by rank key. A static initializer builds one config section per rank through defineRank. Each
 * call registers 23 bounded values, pops the section and stores their handles in a map under the
 * rank key. The public getters look a key up in that map and read the handle's current value. They
 * return the caller's fallback when the key is null or not registered. Values therefore come from
 * the loaded config file, not from the defaults written below.
 */
package com.nortavex.config;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side Unit Matrix for the combat ranks.
 */
public final class UnitMatrixConfig {
    public static final int VFH_PROTECTED_PATCH_REVISION = 77;
    /**
     * The complete spec, assigned once at the end of the static block after every rank section has
     * been defined, so it carries all fourteen rank sections.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Maps each rank key to its value handles. It is declared before the static block because
     * static initializers run in textual order, and defineRank writes into it during that block;
     * placed after the block it would still be null then. It is written only during class
     * initialization and read afterwards by the getters.
     */
    private static final Map<String, RankValues> RANKS = new HashMap<>();

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment(
                "NortaVex combat Unit Matrix.",
                "Edit while the server is stopped, then restart/reload the world.",
                "All values are server-authoritative.",
                "Aura values are decimal multipliers: 0.08 = 8%, 0.10 = 10%.",
                "Behavioral identity (weapon style, mount requirement, shield permission, class tree and item ids) remains code-defined."
        );

        // Arguments are positional and must follow defineRank's parameter order. After key,
        // section and display name come required level, level cap and emerald cost. Then come the
        // eleven base stats from baseHealth to knockbackResistance, then the aura radius and the
        // ten aura multipliers. Recruit needs level 1, costs no emeralds and has every command
        // field at zero.
        defineRank(b, "RECRUIT", "recruit", "Recruit", 1, 2, 0,
                16.8, 2.0, 4.8, 1.0, 24.0, 8.0, 24.0, 40.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        defineRank(b, "CROSSBOWMAN", "crossbowman", "Crossbowman", 2, 5, 8,
                18.0, 4.0, 6.0, 0.9, 42.0, 15.0, 30.0, 50.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        // The map key is BOWMAN while the config section is archer, so code looks this rank up as
        // "BOWMAN" even though it is edited under the archer section.
        defineRank(b, "BOWMAN", "archer", "Archer", 2, 5, 8,
                16.8, 2.0, 4.8, 1.0, 45.0, 18.0, 35.0, 55.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        // Melee profile: preferred spacing 0 to 3 blocks, effective range 20, and innate knockback
        // resistance 0.08, which is 8%.
        defineRank(b, "FOOTMAN", "footman", "Footman", 2, 5, 8,
                19.2, 6.0, 6.0, 0.95, 28.0, 0.0, 3.0, 20.0, 0.08,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        defineRank(b, "ENGINEER", "siege_engineer", "Siege Engineer", 5, 10, 15,
                18.0, 5.0, 4.8, 0.8, 40.0, 20.0, 30.0, 40.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        // Longbowman has the widest preferred spacing, 30 to 60 blocks, with detection and
        // effective range of 60 and movement scale 0.85.
        defineRank(b, "LONGBOWMAN", "longbowman", "Longbowman", 5, 15, 25,
                16.8, 2.0, 7.2, 0.85, 60.0, 30.0, 60.0, 60.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        defineRank(b, "HORSE_ARCHER", "horse_archer", "Horse Archer", 5, 10, 15,
                18.0, 3.0, 4.8, 1.0, 60.0, 20.0, 40.0, 60.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        defineRank(b, "KNIGHT", "knight", "Knight", 5, 10, 15,
                20.4, 9.0, 8.4, 1.0, 42.0, 0.0, 3.0, 20.0, 0.15,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        // Vanguard has the highest innate knockback resistance, 0.35, and the lowest movement
        // scale, 0.75.
        defineRank(b, "VANGUARD", "vanguard", "Vanguard", 5, 15, 25,
                21.6, 12.0, 6.0, 0.75, 30.0, 0.0, 3.0, 20.0, 0.35,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        defineRank(b, "LINE_BREAKER_BERSERKER", "linebreaker", "LineBreaker", 5, 15, 25,
                20.4, 9.0, 9.6, 0.85, 32.0, 0.0, 3.0, 20.0, 0.15,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        // First rank with a command aura: 16-block radius with damage +8%, attack speed +5% and
        // movement +5%; the other seven auras stay zero.
        defineRank(b, "CAPTAIN", "captain", "Captain", 10, 20, 40,
                21.6, 10.0, 9.6, 0.95, 45.0, 12.0, 30.0, 55.0, 0.12,
                16.0, 0.08, 0.05, 0.05, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        // Commander's auras are defensive: defense +8%, shield +8% and formation +10% within 18
        // blocks.
        defineRank(b, "COMMANDER", "commander", "Commander", 10, 20, 40,
                22.8, 12.0, 8.4, 0.9, 48.0, 12.0, 30.0, 55.0, 0.22,
                18.0, 0.0, 0.0, 0.0, 0.08, 0.08, 0.10, 0.0, 0.0, 0.0, 0.0);

        // Admiral's auras favour ranged units: ranged accuracy +8%, projectile velocity +5%,
        // target acquisition +8% and siege reload +5% within 20 blocks.
        defineRank(b, "ADMIRAL", "admiral", "Admiral", 20, 40, 64,
                21.6, 11.0, 9.6, 0.95, 60.0, 15.0, 35.0, 65.0, 0.12,
                20.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.08, 0.05, 0.08, 0.05);

        // General spreads smaller bonuses over seven auras within 22 blocks, leaving attack speed,
        // target acquisition and siege reload at zero.
        defineRank(b, "GENERAL", "general", "General", 20, 40, 64,
                22.8, 14.0, 10.8, 0.90, 60.0, 12.0, 32.0, 65.0, 0.25,
                22.0, 0.04, 0.00, 0.04, 0.04, 0.04, 0.05, 0.04, 0.04, 0.0, 0.0);

        // Built after the last defineRank call so the spec contains every rank section.
        SPEC = b.build();
    }

    /**
     * Private so the class is used only through its static members.
     */
    private UnitMatrixConfig() {
    }

    /**
     * Holds the config handles for one rank, not the numbers themselves, so each getter call reads
     * whatever value the config currently holds. Component order matches the constructor call in
     * defineRank.
     */
    private record RankValues(
            ForgeConfigSpec.IntValue requiredLevel,
            ForgeConfigSpec.IntValue levelCap,
            ForgeConfigSpec.IntValue emeraldCost,
            ForgeConfigSpec.DoubleValue baseHealth,
            ForgeConfigSpec.DoubleValue baseArmor,
            ForgeConfigSpec.DoubleValue baseAttack,
            ForgeConfigSpec.DoubleValue movementScale,
            ForgeConfigSpec.DoubleValue detectionRange,
            ForgeConfigSpec.DoubleValue preferredMinRange,
            ForgeConfigSpec.DoubleValue preferredMaxRange,
            ForgeConfigSpec.DoubleValue effectiveRange,
            ForgeConfigSpec.DoubleValue knockbackResistance,
            ForgeConfigSpec.DoubleValue commandAuraRadius,
            ForgeConfigSpec.DoubleValue commandDamageAura,
            ForgeConfigSpec.DoubleValue commandAttackSpeedAura,
            ForgeConfigSpec.DoubleValue commandMoveAura,
            ForgeConfigSpec.DoubleValue commandDefenseAura,
            ForgeConfigSpec.DoubleValue commandShieldAura,
            ForgeConfigSpec.DoubleValue commandFormationAura,
            ForgeConfigSpec.DoubleValue commandRangedAccuracyAura,
            ForgeConfigSpec.DoubleValue commandProjectileVelocityAura,
            ForgeConfigSpec.DoubleValue commandTargetAura,
            ForgeConfigSpec.DoubleValue commandSiegeReloadAura
    ) {
    }

    /**
     * Defines one rank's section and records its handles. Push and pop are paired inside, so each
     * call leaves the builder at the depth it found it. A repeated rankKey would replace the
     * earlier map entry, so lookups would reach only the later section.
     */
    private static void defineRank(
            ForgeConfigSpec.Builder b,
            String rankKey,
            String section,
            String displayName,
            int requiredLevel,
            int levelCap,
            int emeraldCost,
            double baseHealth,
            double baseArmor,
            double baseAttack,
            double movementScale,
            double detectionRange,
            double preferredMinRange,
            double preferredMaxRange,
            double effectiveRange,
            double knockbackResistance,
            double commandAuraRadius,
            double commandDamageAura,
            double commandAttackSpeedAura,
            double commandMoveAura,
            double commandDefenseAura,
            double commandShieldAura,
            double commandFormationAura,
            double commandRangedAccuracyAura,
            double commandProjectileVelocityAura,
            double commandTargetAura,
            double commandSiegeReloadAura
    ) {
        // push nests every following define under this section name, so each rank gets its own
        // table and keys such as baseHealth can repeat across ranks.
        b.comment(displayName + " Unit Matrix values.").push(section);
        // The passed number becomes the default, and the range 1 to 40 bounds what the config
        // accepts, the same bound used for levelCap.
        ForgeConfigSpec.IntValue reqLevel = b.comment("Minimum Recruit level required to promote INTO this rank.").defineInRange("requiredLevel", requiredLevel, 1, 40);
        ForgeConfigSpec.IntValue cap = b.comment("Maximum progression level while this rank is active. Absolute entity cap is 40.").defineInRange("levelCap", levelCap, 1, 40);
        // The range starts at 0 so a rank can be free, as Recruit is.
        ForgeConfigSpec.IntValue cost = b.comment("Emerald cost used by this rank's promotion requirement. Other special item requirements remain code-defined.").defineInRange("emeraldCost", emeraldCost, 0, 4096);
        // Health has a minimum of 1.0, while armor and attack may be 0.
        ForgeConfigSpec.DoubleValue hp = b.comment("Base maximum HP before level growth, equipment and Advancements.").defineInRange("baseHealth", baseHealth, 1.0D, 2048.0D);
        ForgeConfigSpec.DoubleValue armor = b.comment("Base armor before equipment/level/Advancement additions and configured combat ceilings.").defineInRange("baseArmor", baseArmor, 0.0D, 2048.0D);
        ForgeConfigSpec.DoubleValue attack = b.comment("Base attack value used by rank scaling and ranged damage calculations.").defineInRange("baseAttack", baseAttack, 0.0D, 2048.0D);
        // The lower bound of 0.1 keeps the multiplier positive; at 0.85 a unit moves at 85% of
        // normal speed.
        ForgeConfigSpec.DoubleValue move = b.comment("Rank movement-speed multiplier. 1.0 = normal, 0.85 = 85%.").defineInRange("movementScale", movementScale, 0.1D, 5.0D);
        ForgeConfigSpec.DoubleValue detection = b.comment("Base target detection/awareness range in blocks. Final autonomous detection is still capped by usable attack range.").defineInRange("detectionRange", detectionRange, 0.0D, 512.0D);
        ForgeConfigSpec.DoubleValue minRange = b.comment("Preferred minimum combat spacing in blocks.").defineInRange("preferredMinRange", preferredMinRange, 0.0D, 512.0D);
        ForgeConfigSpec.DoubleValue maxRange = b.comment("Preferred maximum combat spacing in blocks.").defineInRange("preferredMaxRange", preferredMaxRange, 0.0D, 512.0D);
        // Effective range may not drop below 2 blocks, while detection and preferred spacing may
        // be 0.
        ForgeConfigSpec.DoubleValue effective = b.comment("Base effective attack range in blocks. Bow aptitude/Advancement rules can further constrain or modify Bow users.").defineInRange("effectiveRange", effectiveRange, 2.0D, 512.0D);
        // Bounded 0 to 1 because it is a fraction; Vanguard's 0.35 is 35%.
        ForgeConfigSpec.DoubleValue knockback = b.comment("Innate knockback resistance before equipment/Advancement. 0.35 = 35%.").defineInRange("knockbackResistance", knockbackResistance, 0.0D, 1.0D);

        // The radius is defined directly rather than through aura because it is in blocks, 0 to
        // 512, not a 0 to 5 multiplier.
        ForgeConfigSpec.DoubleValue cmdRadius = b.comment("Command aura radius in blocks. Non-command ranks normally use 0.").defineInRange("commandAuraRadius", commandAuraRadius, 0.0D, 512.0D);
        ForgeConfigSpec.DoubleValue cmdDamage = aura(b, "commandDamageAura", commandDamageAura, "Allied damage aura. 0.08 = +8%.");
        ForgeConfigSpec.DoubleValue cmdSpeed = aura(b, "commandAttackSpeedAura", commandAttackSpeedAura, "Allied attack-speed aura. 0.05 = +5%.");
        ForgeConfigSpec.DoubleValue cmdMove = aura(b, "commandMoveAura", commandMoveAura, "Allied movement aura. 0.05 = +5%.");
        ForgeConfigSpec.DoubleValue cmdDefense = aura(b, "commandDefenseAura", commandDefenseAura, "Allied defensive/damage-reduction aura. 0.08 = +8%.");
        ForgeConfigSpec.DoubleValue cmdShield = aura(b, "commandShieldAura", commandShieldAura, "Allied Shield effectiveness aura. 0.08 = +8%.");
        ForgeConfigSpec.DoubleValue cmdFormation = aura(b, "commandFormationAura", commandFormationAura, "Allied formation-stability aura. 0.10 = +10%.");
        ForgeConfigSpec.DoubleValue cmdRanged = aura(b, "commandRangedAccuracyAura", commandRangedAccuracyAura, "Allied ranged-accuracy aura. 0.08 = +8%.");
        ForgeConfigSpec.DoubleValue cmdProjectile = aura(b, "commandProjectileVelocityAura", commandProjectileVelocityAura, "Allied projectile-velocity aura. 0.05 = +5%.");
        ForgeConfigSpec.DoubleValue cmdTarget = aura(b, "commandTargetAura", commandTargetAura, "Allied target-acquisition aura. 0.08 = +8%.");
        ForgeConfigSpec.DoubleValue cmdSiege = aura(b, "commandSiegeReloadAura", commandSiegeReloadAura, "Allied Siege reload aura. 0.05 = +5%.");
        // Returns the builder to the top level so the next rank's section is not nested inside
        // this one.
        b.pop();

        // Handles are passed in record component order. Swapping two of the same type would still
        // compile and silently cross the values.
        RANKS.put(rankKey, new RankValues(
                reqLevel, cap, cost, hp, armor, attack, move, detection,
                minRange, maxRange, effective, knockback, cmdRadius,
                cmdDamage, cmdSpeed, cmdMove, cmdDefense, cmdShield,
                cmdFormation, cmdRanged, cmdProjectile, cmdTarget, cmdSiege));
    }

    /**
     * Shared definer for the ten aura multipliers, all bounded 0 to 5, so the largest accepted
     * aura is +500%.
     */
    private static ForgeConfigSpec.DoubleValue aura(ForgeConfigSpec.Builder b, String key, double value, String comment) {
        return b.comment(comment).defineInRange(key, value, 0.0D, 5.0D);
    }

    /**
     * Null is checked before the map lookup, so a null key yields null, as an unknown key does,
     * and each getter turns that into its fallback.
     */
    private static RankValues rank(String rankKey) {
        return rankKey == null ? null : RANKS.get(rankKey);
    }

    /**
     * Every getter follows this pattern: look up the rank, return the fallback if it is absent,
     * otherwise read the config handle. For example, requiredLevel("CAPTAIN", 1) gives 10 unless
     * the file was edited. requiredLevel("archer", 1) gives 1, because lookups use rank keys, not
     * section names.
     */
    public static int requiredLevel(String rankKey, int fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.requiredLevel().get(); }
    public static int levelCap(String rankKey, int fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.levelCap().get(); }
    public static int emeraldCost(String rankKey, int fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.emeraldCost().get(); }
    public static double baseHealth(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.baseHealth().get(); }
    public static double baseArmor(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.baseArmor().get(); }
    public static double baseAttack(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.baseAttack().get(); }
    public static double movementScale(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.movementScale().get(); }
    public static double detectionRange(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.detectionRange().get(); }
    public static double preferredMinRange(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.preferredMinRange().get(); }
    public static double preferredMaxRange(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.preferredMaxRange().get(); }
    public static double effectiveRange(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.effectiveRange().get(); }
    /**
     * Returns a fraction from 0.0 to 1.0, not a percentage.
     */
    public static double knockbackResistance(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.knockbackResistance().get(); }

    /**
     * Non-command ranks default to a radius of 0, and the aura getters below return 0.0 for them
     * as well.
     */
    public static double commandAuraRadius(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandAuraRadius().get(); }
    public static double commandDamageAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandDamageAura().get(); }
    public static double commandAttackSpeedAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandAttackSpeedAura().get(); }
    public static double commandMoveAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandMoveAura().get(); }
    public static double commandDefenseAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandDefenseAura().get(); }
    public static double commandShieldAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandShieldAura().get(); }
    public static double commandFormationAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandFormationAura().get(); }
    public static double commandRangedAccuracyAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandRangedAccuracyAura().get(); }
    public static double commandProjectileVelocityAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandProjectileVelocityAura().get(); }
    public static double commandTargetAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandTargetAura().get(); }
    /**
     * Like the other aura getters, this returns a multiplier fraction: Admiral's 0.05 means +5%.
     */
    public static double commandSiegeReloadAura(String rankKey, double fallback) { RankValues r = rank(rankKey); return r == null ? fallback : r.commandSiegeReloadAura().get(); }
}
