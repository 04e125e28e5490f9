/*
 * Defines the fixed catalogue of recruit combat classes as enum constants, each carrying tier,
 * level gates, cost, weapon style, family, base stats, engagement ranges and a description. Most
 * numeric getters pass the constant's name() and its built-in value to UnitMatrixConfig, so the
 * constructor values act as fallbacks that config can replace, while display name, tier, style and
 * description are returned unchanged. Advancement is a fixed tree given by nextClasses(), and the
 * four command ranks get aura values plus a rule for which ranks they may lead. Promotion
 * materials and extra requirements depend on whether the hammerlib mod is loaded, and item ids are
 * resolved through the Forge item registry at call time.
 */
package com.nortavex.entity;

import com.nortavex.config.UnitMatrixConfig;
import com.nortavex.util.RecruitWeaponCompat;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public enum RecruitCombatClass {
    /**
     * Arguments run in constructor order: display name, tier, required level, level cap, emerald
     * cost, extra item id and count, combat style, skill profession, mounted, allows shield,
     * family, then health, armor, attack, movement scale, detection range, preferred min and max
     * range, effective range and description. A null extra item id means the class has no extra
     * requirement.
     */
    RECRUIT(
            "Recruit",
            0, 1, 2, 0, null, 0,
            CombatStyle.FLEX, RecruitProfession.GUARD, false, false,
            UnitFamily.LIGHT_INFANTRY,
            16.8D, 2.0D, 4.8D, 1.00D,
            24.0D, 8.0D, 24.0D, 40.0D,
            "Flexible starter combatant. Cheap, adaptable, but has no specialist advantage."
    ),
    CROSSBOWMAN(
            "Crossbowman",
            1, 2, 5, 8, null, 0,
            CombatStyle.CROSSBOW, RecruitProfession.CROSSBOWMAN, false, false,
            UnitFamily.RANGED,
            18.0D, 4.0D, 6.0D, 0.90D,
            42.0D, 15.0D, 30.0D, 50.0D,
            "Armor-piercing ranged specialist. Strong into armored infantry; slow reload and vulnerable to cavalry."
    ),
    BOWMAN(
            "Archer",
            1, 2, 5, 8, null, 0,
            CombatStyle.BOW, RecruitProfession.ARCHER, false, false,
            UnitFamily.RANGED,
            16.8D, 2.0D, 4.8D, 1.00D,
            45.0D, 18.0D, 35.0D, 55.0D,
            "Sustained ranged pressure. Strong into slow infantry; weak once cavalry or melee closes."
    ),
    FOOTMAN(
            "Footman",
            1, 2, 5, 8, null, 0,
            CombatStyle.SHIELD, RecruitProfession.GUARD, false, true,
            UnitFamily.HEAVY_INFANTRY,
            19.2D, 6.0D, 6.0D, 0.95D,
            28.0D, 0.0D, 3.0D, 20.0D,
            "Reliable Sword-and-Shield frontline infantry. Good general defense, but vulnerable to ranged and siege pressure."
    ),

    /**
     * From this tier on the extra requirement is a hammerlib item; hasExtraRequirement() reports
     * false for it whenever hammerlib is not loaded.
     */
    ENGINEER(
            "Siege Engineer",
            2, 5, 10, 15, "hammerlib:gears/gold", 1,
            CombatStyle.CROSSBOW, RecruitProfession.CROSSBOWMAN, false, false,
            UnitFamily.RANGED,
            18.0D, 5.0D, 4.8D, 0.80D,
            40.0D, 20.0D, 30.0D, 40.0D,
            "Slow support ranged unit and master Siege operator. Weak when isolated; strongest behind protected artillery."
    ),
    LONGBOWMAN(
            "Longbowman",
            2, 5, 15, 25, "hammerlib:gears/gold", 1,
            CombatStyle.BOW, RecruitProfession.ARCHER, false, false,
            UnitFamily.RANGED,
            16.8D, 2.0D, 7.2D, 0.85D,
            60.0D, 30.0D, 60.0D, 60.0D,
            "Long-range precision Archer. Base attack/detection range is 60 blocks; Advancement can raise it to an 80-block hard cap."
    ),
    HORSE_ARCHER(
            "Horse Archer",
            2, 5, 10, 15, "hammerlib:gears/gold", 1,
            CombatStyle.BOW, RecruitProfession.ARCHER, true, false,
            UnitFamily.CAVALRY,
            18.0D, 3.0D, 4.8D, 1.00D,
            60.0D, 20.0D, 40.0D, 60.0D,
            "Mobile ranged harassment. Excels at kiting slow infantry; vulnerable to Ballista and concentrated ranged fire."
    ),
    KNIGHT(
            "Knight",
            2, 5, 10, 15, "hammerlib:gears/gold", 1,
            CombatStyle.SHIELD, RecruitProfession.GUARD, true, true,
            UnitFamily.CAVALRY,
            20.4D, 9.0D, 8.4D, 1.00D,
            42.0D, 0.0D, 3.0D, 20.0D,
            "Shock cavalry and ranged-line breaker. Strong versus ranged units; weak into Vanguard and anti-cavalry defense."
    ),
    VANGUARD(
            "Vanguard",
            2, 5, 15, 25, "hammerlib:gears/gold", 1,
            CombatStyle.SHIELD, RecruitProfession.VANGUARD, false, true,
            UnitFamily.HEAVY_INFANTRY,
            21.6D, 12.0D, 6.0D, 0.75D,
            30.0D, 0.0D, 3.0D, 20.0D,
            "Elite defensive heavy infantry. Strong versus cavalry and frontal attacks; vulnerable to LineBreaker, siege and long-range pressure."
    ),
    LINE_BREAKER_BERSERKER(
            "LineBreaker",
            2, 5, 15, 25, "hammerlib:gears/gold", 1,
            CombatStyle.SHIELD, RecruitProfession.GUARD, false, true,
            UnitFamily.HEAVY_INFANTRY,
            20.4D, 9.0D, 9.6D, 0.85D,
            32.0D, 0.0D, 3.0D, 20.0D,
            "Offensive heavy infantry and anti-shield specialist. Breaks defensive lines, but is vulnerable to ranged kiting and siege."
    ),

    /**
     * Command ranks start here; isCommandRank() lists these four by identity, so a new command
     * constant must also be added there or it will count as a troop rank in TROOP_RANKS and the
     * troop mask.
     */
    CAPTAIN(
            "Captain",
            3, 10, 20, 40, "hammerlib:gears/diamond", 2,
            CombatStyle.FLEX, RecruitProfession.CROSSBOWMAN, false, true,
            UnitFamily.COMMAND,
            21.6D, 10.0D, 9.6D, 0.95D,
            45.0D, 12.0D, 30.0D, 55.0D,
            "Offensive command unit. Improves nearby allied damage, attack cadence and pursuit."
    ),
    COMMANDER(
            "Commander",
            3, 10, 20, 40, "hammerlib:gears/diamond", 2,
            CombatStyle.FLEX, RecruitProfession.GUARD, true, true,
            UnitFamily.COMMAND,
            22.8D, 12.0D, 8.4D, 0.90D,
            48.0D, 12.0D, 30.0D, 55.0D,
            "Defensive command unit. Improves nearby allied durability, shields and formation stability."
    ),
    ADMIRAL(
            "Admiral",
            4, 20, 40, 64, "hammerlib:gears/netherite", 2,
            CombatStyle.FLEX, RecruitProfession.CROSSBOWMAN, false, true,
            UnitFamily.COMMAND,
            21.6D, 11.0D, 9.6D, 0.95D,
            60.0D, 15.0D, 35.0D, 65.0D,
            "Ranged and artillery commander. Improves nearby ranged accuracy, projectile speed, acquisition and Siege reload."
    ),
    GENERAL(
            "General",
            4, 20, 40, 64, "hammerlib:gears/netherite", 2,
            CombatStyle.FLEX, RecruitProfession.GUARD, true, true,
            UnitFamily.COMMAND,
            22.8D, 14.0D, 10.8D, 0.90D,
            60.0D, 12.0D, 32.0D, 65.0D,
            "Combined-arms commander. Gives smaller broad bonuses without replacing specialist roles."
    );

    /**
     * Weapon style of a class; BOW, CROSSBOW, SWORD and SHIELD drive isBowClass(),
     * isCrossbowClass() and isForcedMeleeClass(), while FLEX matches none of them.
     */
    public enum CombatStyle {
        FLEX,
        SWORD,
        SHIELD,
        BOW,
        CROSSBOW
    }

    /**
     * Broad grouping of a class, stored per constant and returned by unitFamily() with no config
     * override.
     */
    public enum UnitFamily {
        LIGHT_INFANTRY,
        HEAVY_INFANTRY,
        RANGED,
        CAVALRY,
        COMMAND
    }

    public static final int VFH_PROTECTED_PATCH_REVISION = 77;

    private final String displayName;
    private final int tier;
    private final int requiredLevel;
    private final int levelCap;
    private final int emeraldCost;
    /**
     * Namespaced item id or null when the class has none; only read through hasExtraRequirement()
     * and extraRequirementItem().
     */
    private final String extraRequirementItemId;
    private final int extraRequirementCount;
    private final CombatStyle combatStyle;
    private final RecruitProfession skillProfession;
    private final boolean mounted;
    private final boolean allowsShield;
    private final UnitFamily unitFamily;
    /**
     * Base stats and ranges below are fallbacks: their getters return whatever UnitMatrixConfig
     * gives for this constant's name, with these values as the default.
     */
    private final double baseHealth;
    private final double baseArmor;
    private final double baseAttack;
    private final double movementScale;
    private final double detectionRange;
    private final double preferredMinRange;
    private final double preferredMaxRange;
    private final double effectiveRange;
    private final String description;

    /**
     * Stores every argument as given with no validation, so rules such as preferredMinRange not
     * exceeding preferredMaxRange rest on the constant table above.
     */
    RecruitCombatClass(String displayName, int tier, int requiredLevel, int levelCap,
                       int emeraldCost, String extraRequirementItemId, int extraRequirementCount,
                       CombatStyle combatStyle, RecruitProfession skillProfession, boolean mounted,
                       boolean allowsShield, UnitFamily unitFamily,
                       double baseHealth, double baseArmor, double baseAttack, double movementScale,
                       double detectionRange, double preferredMinRange, double preferredMaxRange,
                       double effectiveRange, String description) {
        this.displayName = displayName;
        this.tier = tier;
        this.requiredLevel = requiredLevel;
        this.levelCap = levelCap;
        this.emeraldCost = emeraldCost;
        this.extraRequirementItemId = extraRequirementItemId;
        this.extraRequirementCount = extraRequirementCount;
        this.combatStyle = combatStyle;
        this.skillProfession = skillProfession;
        this.mounted = mounted;
        this.allowsShield = allowsShield;
        this.unitFamily = unitFamily;
        this.baseHealth = baseHealth;
        this.baseArmor = baseArmor;
        this.baseAttack = baseAttack;
        this.movementScale = movementScale;
        this.detectionRange = detectionRange;
        this.preferredMinRange = preferredMinRange;
        this.preferredMaxRange = preferredMaxRange;
        this.effectiveRange = effectiveRange;
        this.description = description;
    }

    public String displayName() {
        return displayName;
    }

    public int tier() {
        return tier;
    }

    /**
     * Shifts the zero-based tier to a one-based value, so RECRUIT gives 1 and ADMIRAL or GENERAL
     * give 5.
     */
    public int advancementTier() {
        return tier + 1;
    }

    /**
     * Config lookups are keyed by name(), so renaming a constant changes which config entry
     * applies; with no override RECRUIT needs level 0 and tier-two classes need 5.
     */
    public int requiredLevel() {
        return UnitMatrixConfig.requiredLevel(name(), requiredLevel);
    }

    public int levelCap() {
        return UnitMatrixConfig.levelCap(name(), levelCap);
    }

    public int emeraldCost() {
        return UnitMatrixConfig.emeraldCost(name(), emeraldCost);
    }

    /**
     * Returns the Items.f_41852_ sentinel rather than null when there is no usable requirement,
     * including a hammerlib id while hammerlib is absent; otherwise the registry lookup decides,
     * and it can also yield the sentinel.
     */
    public Item extraRequirementItem() {
        if (!hasExtraRequirement()) {
            return Items.f_41852_;
        }
        return resolvePromotionItem(extraRequirementItemId);
    }

    /**
     * The count is returned unchanged whether or not hasExtraRequirement() holds; it is 0 for
     * tier-zero and tier-one classes.
     */
    public int extraRequirementCount() {
        return extraRequirementCount;
    }

    public CombatStyle combatStyle() {
        return combatStyle;
    }

    public RecruitProfession skillProfession() {
        return skillProfession;
    }

    public boolean requiresMount() {
        return mounted;
    }

    public boolean allowsShield() {
        return allowsShield;
    }

    /**
     * Only VANGUARD must carry a shield, a stricter rule than allowsShield(), which is also true
     * for FOOTMAN, KNIGHT, the line breaker and all four command ranks.
     */
    public boolean requiresShield() {
        return this == VANGUARD;
    }

    public UnitFamily unitFamily() {
        return unitFamily;
    }

    public double baseHealth() {
        return UnitMatrixConfig.baseHealth(name(), baseHealth);
    }

    public double baseArmor() {
        return UnitMatrixConfig.baseArmor(name(), baseArmor);
    }

    public double baseAttack() {
        return UnitMatrixConfig.baseAttack(name(), baseAttack);
    }

    public double movementScale() {
        return UnitMatrixConfig.movementScale(name(), movementScale);
    }

    public double detectionRange() {
        return UnitMatrixConfig.detectionRange(name(), detectionRange);
    }

    public double preferredMinRange() {
        return UnitMatrixConfig.preferredMinRange(name(), preferredMinRange);
    }

    public double preferredMaxRange() {
        return UnitMatrixConfig.preferredMaxRange(name(), preferredMaxRange);
    }

    public double effectiveRange() {
        return UnitMatrixConfig.effectiveRange(name(), effectiveRange);
    }

    public String description() {
        return description;
    }

    /**
     * Three cases give false: a null or blank id, a count of zero or less, and a hammerlib id
     * while that mod is not loaded. For example KNIGHT with hammerlib absent has no extra
     * requirement.
     */
    public boolean hasExtraRequirement() {
        if (extraRequirementItemId == null || extraRequirementItemId.isBlank() || extraRequirementCount <= 0) {
            return false;
        }
        if (extraRequirementItemId.startsWith("hammerlib:") && !isHammerLibLoaded()) {
            return false;
        }
        return true;
    }

    /**
     * A class is terminal when its advancement list is empty: LONGBOWMAN, VANGUARD, the line
     * breaker, ADMIRAL and GENERAL.
     */
    public boolean isTerminal() {
        return nextClasses().isEmpty();
    }

    /**
     * The switch only supplies the fallback; unlisted classes such as the ranged units default to
     * 0.0, and the config entry for this name can replace any of them.
     */
    public double baseKnockbackResistance() {
        double fallback = switch (this) {
            case FOOTMAN -> 0.08D;
            case KNIGHT -> 0.15D;
            case VANGUARD -> 0.35D;
            case LINE_BREAKER_BERSERKER -> 0.15D;
            case CAPTAIN -> 0.12D;
            case COMMANDER -> 0.22D;
            case ADMIRAL -> 0.12D;
            case GENERAL -> 0.25D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.knockbackResistance(name(), fallback);
    }

    /**
     * Only the four command ranks have a non-zero default radius, from 16 for CAPTAIN to 22 for
     * GENERAL; the aura strengths below are likewise zero for other classes unless config sets
     * them.
     */
    public double commandAuraRadius() {
        double fallback = switch (this) {
            case CAPTAIN -> 16.0D;
            case COMMANDER -> 18.0D;
            case ADMIRAL -> 20.0D;
            case GENERAL -> 22.0D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandAuraRadius(name(), fallback);
    }

    /**
     * CAPTAIN gets the larger default and GENERAL half of it; COMMANDER and ADMIRAL default to no
     * damage aura.
     */
    public double commandDamageAura() {
        double fallback = switch (this) {
            case CAPTAIN -> 0.08D;
            case GENERAL -> 0.04D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandDamageAura(name(), fallback);
    }

    /**
     * Attack speed aura defaults to non-zero only for CAPTAIN.
     */
    public double commandAttackSpeedAura() {
        double fallback = this == CAPTAIN ? 0.05D : 0.0D;
        return UnitMatrixConfig.commandAttackSpeedAura(name(), fallback);
    }

    public double commandMoveAura() {
        double fallback = switch (this) {
            case CAPTAIN -> 0.05D;
            case GENERAL -> 0.04D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandMoveAura(name(), fallback);
    }

    public double commandDefenseAura() {
        double fallback = switch (this) {
            case COMMANDER -> 0.08D;
            case GENERAL -> 0.04D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandDefenseAura(name(), fallback);
    }

    public double commandShieldAura() {
        double fallback = switch (this) {
            case COMMANDER -> 0.08D;
            case GENERAL -> 0.04D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandShieldAura(name(), fallback);
    }

    public double commandFormationAura() {
        double fallback = switch (this) {
            case COMMANDER -> 0.10D;
            case GENERAL -> 0.05D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandFormationAura(name(), fallback);
    }

    public double commandRangedAccuracyAura() {
        double fallback = switch (this) {
            case ADMIRAL -> 0.08D;
            case GENERAL -> 0.04D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandRangedAccuracyAura(name(), fallback);
    }

    public double commandProjectileVelocityAura() {
        double fallback = switch (this) {
            case ADMIRAL -> 0.05D;
            case GENERAL -> 0.04D;
            default -> 0.0D;
        };
        return UnitMatrixConfig.commandProjectileVelocityAura(name(), fallback);
    }

    /**
     * Target and siege reload auras default to non-zero only for ADMIRAL.
     */
    public double commandTargetAura() {
        double fallback = this == ADMIRAL ? 0.08D : 0.0D;
        return UnitMatrixConfig.commandTargetAura(name(), fallback);
    }

    public double commandSiegeReloadAura() {
        double fallback = this == ADMIRAL ? 0.05D : 0.0D;
        return UnitMatrixConfig.commandSiegeReloadAura(name(), fallback);
    }

    /**
     * Built during class initialization after all constants exist, keeping every non-command class
     * in ordinal order; Stream.toList() yields an unmodifiable list, so callers of
     * commandableRanks() cannot change it.
     */
    private static final List<RecruitCombatClass> TROOP_RANKS = Arrays.stream(values())
            .filter(rank -> !rank.isCommandRank())
            .toList();

    private static final List<RecruitCombatClass> COMMANDER_RANKS = List.of(COMMANDER);

    private static final List<RecruitCombatClass> CAPTAIN_RANKS = List.of(CAPTAIN);

    /**
     * Must stay below TROOP_RANKS, since static fields initialize in textual order and
     * buildTroopRankMask() would otherwise read a null list and fail.
     */
    private static final int TROOP_RANK_MASK = buildTroopRankMask();

    /**
     * Sets one bit per troop ordinal; with the current order that is bits 0 through 9, giving
     * 1023. An int holds only 32 bits, so ordinals of 32 or more would wrap the shift.
     */
    private static int buildTroopRankMask() {
        int mask = 0;
        for (RecruitCombatClass rank : TROOP_RANKS) {
            mask |= 1 << rank.ordinal();
        }
        return mask;
    }

    public boolean isCommandRank() {
        return this == COMMANDER || this == CAPTAIN || this == ADMIRAL || this == GENERAL;
    }

    /**
     * Lists, masks and canCommandRank() encode the same rule three ways: CAPTAIN and COMMANDER
     * lead all troop ranks, ADMIRAL leads CAPTAIN only, GENERAL leads COMMANDER only, and every
     * other class leads nobody. Changing one requires changing the others.
     */
    public List<RecruitCombatClass> commandableRanks() {
        return switch (this) {
            case CAPTAIN, COMMANDER -> TROOP_RANKS;
            case ADMIRAL -> CAPTAIN_RANKS;
            case GENERAL -> COMMANDER_RANKS;
            default -> List.of();
        };
    }

    /**
     * Bit n stands for the class with ordinal n, so ADMIRAL yields 1024 (CAPTAIN has ordinal 10)
     * and GENERAL yields 2048 (COMMANDER has ordinal 11).
     */
    public int commandableRankMask() {
        return switch (this) {
            case CAPTAIN, COMMANDER -> TROOP_RANK_MASK;
            case ADMIRAL -> 1 << CAPTAIN.ordinal();
            case GENERAL -> 1 << COMMANDER.ordinal();
            default -> 0;
        };
    }

    /**
     * Null yields false rather than an exception; otherwise the result matches membership in
     * commandableRanks().
     */
    public boolean canCommandRank(RecruitCombatClass rank) {
        if (rank == null) {
            return false;
        }
        return switch (this) {
            case CAPTAIN, COMMANDER -> !rank.isCommandRank();
            case ADMIRAL -> rank == CAPTAIN;
            case GENERAL -> rank == COMMANDER;
            default -> false;
        };
    }

    /**
     * Pairs a registry id and count with the label used by requirementSummary(); the item is
     * looked up afresh on each item() call.
     */
    public record PromotionMaterial(String itemId, int count, String displayName) {
        public Item item() {
            return resolvePromotionItem(itemId);
        }

        /**
         * Resolved means the lookup produced neither null nor the Items.f_41852_ sentinel, which
         * resolvePromotionItem() returns for blank or unparsable ids and for ids the registry maps
         * to null.
         */
        public boolean isResolved() {
            Item item = item();
            return item != null && item != Items.f_41852_;
        }
    }

    /**
     * The hammerlib check runs on every call, so the list differs with and without that mod: gear
     * entries are dropped while saddle and name tag entries stay. Tier-zero and tier-one classes
     * need no materials.
     */
    public List<PromotionMaterial> promotionMaterials() {
        boolean hammerLib = isHammerLibLoaded();
        return switch (this) {
            case KNIGHT, HORSE_ARCHER -> hammerLib
                    ? List.of(
                    new PromotionMaterial("minecraft:saddle", 1, "Saddle"),
                    new PromotionMaterial("hammerlib:gears/gold", 1, "Golden Gear"))
                    : List.of(
                    new PromotionMaterial("minecraft:saddle", 1, "Saddle"));
            case ENGINEER, LONGBOWMAN, VANGUARD, LINE_BREAKER_BERSERKER -> hammerLib
                    ? List.of(new PromotionMaterial("hammerlib:gears/gold", 1, "Golden Gear"))
                    : List.of();
            case CAPTAIN, COMMANDER -> hammerLib
                    ? List.of(new PromotionMaterial("hammerlib:gears/diamond", 2, "Diamond Gear"))
                    : List.of();
            case ADMIRAL, GENERAL -> hammerLib
                    ? List.of(
                    new PromotionMaterial("hammerlib:gears/netherite", 2, "Netherite Gear"),
                    new PromotionMaterial("minecraft:name_tag", 1, "Name Tag"))
                    : List.of(
                    new PromotionMaterial("minecraft:name_tag", 1, "Name Tag"));
            default -> List.of();
        };
    }

    /**
     * Queries Forge's loaded-mod list on each call; the answer is not cached.
     */
    public static boolean isHammerLibLoaded() {
        return ModList.get().isLoaded("hammerlib");
    }

    /**
     * Falls back to the sentinel at each step: a blank id, an id m_135820_ could not turn into a
     * ResourceLocation, and a null registry result, so callers never receive null.
     */
    private static Item resolvePromotionItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Items.f_41852_;
        }
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) {
            return Items.f_41852_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == null ? Items.f_41852_ : item;
    }

    /**
     * RECRUIT uses a fixed text. Other classes join emeralds, each promotion material and, for the
     * two mounted troop classes, a horse condition; KNIGHT with hammerlib loaded gives "15
     * Emeralds + 1 Saddle + 1 Golden Gear + nearby unoccupied Horse".
     */
    public String requirementSummary() {
        if (this == RECRUIT) {
            return "4 Emeralds";
        }
        StringBuilder summary = new StringBuilder();
        summary.append(emeraldCost).append(" Emeralds");
        for (PromotionMaterial material : promotionMaterials()) {
            summary.append(" + ").append(material.count()).append(" ").append(material.displayName());
        }
        if (this == HORSE_ARCHER || this == KNIGHT) {
            summary.append(" + nearby unoccupied Horse");
        }
        return summary.toString();
    }

    public boolean isBowClass() {
        return combatStyle == CombatStyle.BOW;
    }

    public boolean isCrossbowClass() {
        return combatStyle == CombatStyle.CROSSBOW;
    }

    /**
     * FLEX classes count as neither ranged nor forced melee, so all three style checks are false
     * for RECRUIT and the command ranks.
     */
    public boolean isForcedMeleeClass() {
        return combatStyle == CombatStyle.SWORD || combatStyle == CombatStyle.SHIELD;
    }

    /**
     * Defines the advancement tree. The switch lists every constant with no default, so adding a
     * constant fails to compile until it gets an entry here.
     */
    public List<RecruitCombatClass> nextClasses() {
        return switch (this) {
            case RECRUIT -> List.of(CROSSBOWMAN, BOWMAN, FOOTMAN);
            case BOWMAN -> List.of(LONGBOWMAN, HORSE_ARCHER);
            case CROSSBOWMAN -> List.of(ENGINEER);
            case FOOTMAN -> List.of(KNIGHT, VANGUARD, LINE_BREAKER_BERSERKER);
            case KNIGHT, HORSE_ARCHER -> List.of(COMMANDER);
            case ENGINEER -> List.of(CAPTAIN);
            case LONGBOWMAN, VANGUARD, LINE_BREAKER_BERSERKER -> List.of();
            case CAPTAIN -> List.of(ADMIRAL);
            case COMMANDER -> List.of(GENERAL);
            case ADMIRAL, GENERAL -> List.of();
        };
    }

    /**
     * Advancement is one step only: RECRUIT cannot jump straight to KNIGHT because KNIGHT is not
     * in RECRUIT's own next list.
     */
    public boolean canAdvanceTo(RecruitCombatClass target) {
        return target != null && nextClasses().contains(target);
    }

    public boolean levelRequirementMet(int recruitLevel) {
        return recruitLevel >= requiredLevel;
    }

    /**
     * Takes the lowest configured requiredLevel() among the next classes, or -1 for a terminal
     * class; with default values RECRUIT gives 2 and FOOTMAN gives 5.
     */
    public int nextRequiredLevel() {
        return nextClasses().stream().mapToInt(RecruitCombatClass::requiredLevel).min().orElse(-1);
    }

    public int progressionCapLevel() {
        return levelCap;
    }

    /**
     * These three weapon lists are independent of combatStyle; for instance COMMANDER may use
     * sword or bow but not crossbow, while CAPTAIN and ADMIRAL may use all three.
     */
    public boolean allowsSwordWeapon() {
        return switch (this) {
            case RECRUIT, FOOTMAN, KNIGHT, VANGUARD, LINE_BREAKER_BERSERKER, CAPTAIN, COMMANDER, ADMIRAL, GENERAL -> true;
            default -> false;
        };
    }

    public boolean allowsBowWeapon() {
        return switch (this) {
            case RECRUIT, BOWMAN, LONGBOWMAN, HORSE_ARCHER, CAPTAIN, COMMANDER, ADMIRAL, GENERAL -> true;
            default -> false;
        };
    }

    public boolean allowsCrossbowWeapon() {
        return switch (this) {
            case CROSSBOWMAN, ENGINEER, CAPTAIN, ADMIRAL -> true;
            default -> false;
        };
    }

    /**
     * An empty hand is always allowed. The crossbow test runs before the bow test, so a stack that
     * RecruitWeaponCompat reports as both is judged by allowsCrossbowWeapon(); a stack matching no
     * weapon test is refused.
     */
    public boolean allowsMainHand(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return true;
        }
        if (RecruitWeaponCompat.isCrossbow(stack)) {
            return allowsCrossbowWeapon();
        }
        if (RecruitWeaponCompat.isBow(stack)) {
            return allowsBowWeapon();
        }
        if (RecruitWeaponCompat.isMeleeWeapon(stack)) {
            return allowsSwordWeapon();
        }
        return false;
    }

    /**
     * Only a shield is accepted off-hand, and only for classes with allowsShield while the main
     * hand is empty or holds a melee weapon; FOOTMAN holding a bow cannot also hold a shield.
     */
    public boolean allowsOffhand(ItemStack stack, ItemStack mainHand) {
        if (stack == null || stack.m_41619_()) {
            return true;
        }
        if (allowsShield && RecruitWeaponCompat.isShield(stack)) {
            return mainHand == null || mainHand.m_41619_() || RecruitWeaponCompat.isMeleeWeapon(mainHand);
        }
        return false;
    }

    /**
     * Out-of-range input falls back to RECRUIT instead of throwing, so -1 or 14 decode to RECRUIT;
     * decoding depends on constant order, so reordering constants changes what stored ordinals
     * mean.
     */
    public static RecruitCombatClass byOrdinal(int ordinal) {
        RecruitCombatClass[] values = values();
        return ordinal < 0 || ordinal >= values.length ? RECRUIT : values[ordinal];
    }

    /**
     * GUARD maps to the starter class, and null or any profession not listed also gives RECRUIT.
     */
    public static RecruitCombatClass fromLegacyProfession(RecruitProfession profession) {
        if (profession == null) {
            return RECRUIT;
        }
        return switch (profession) {
            case ARCHER -> BOWMAN;
            case CROSSBOWMAN -> CROSSBOWMAN;
            case GUARD -> RECRUIT;
            case VANGUARD -> VANGUARD;
            default -> RECRUIT;
        };
    }
}
