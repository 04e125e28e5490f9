/*
 * Lists the recruit skills. Each has a short display name, a description string, a numeric value
 * per level and an icon item. byOrdinal maps a stored index back to a skill, with ATTACK as the
 * fallback.
 */
package com.nortavex.entity;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum RecruitAdvancementSkill {
    /**
     * valueText is display text only; nothing here derives it from valuePerLevel, and the
     * per-level values use mixed units.
     */
    ATTACK("Atk", "Up to +25% class-base Attack", 0.04D, Items.f_42383_),
    HP("HP", "Up to +30% class-base HP", 0.05D, Items.f_42436_),
    ARMOR("Armor", "Up to +30% class-base Armor", 0.05D, Items.f_42469_),
    ATTACK_SPEED("Atk Speed", "Up to +15% Attack Speed", 0.0375D, Items.f_42430_),
    MOVE_SPEED("Move Speed", "Up to +10% Movement Speed", 0.025D, Items.f_42402_),
    QUICK_CHARGE("Quick Charge", "Faster Crossbow reload", 0.03D, Items.f_42717_),
    QUICK_DRAW("Quick Draw", "Faster Bow cadence", 0.03D, Items.f_42411_),
    /**
     * At 0.0625 per level, the +50% cap stated in the text is reached at 8 levels (8 × 0.0625 =
     * 0.5).
     */
    REGENERATION("Recovery", "Food/sleep recovery +6.25% per level; cap +50%", 0.0625D, Items.f_42546_),
    LESSER_FOOD("Lesser Food", "+25% Food Effect", 0.25D, Items.f_42406_),
    PROJECTILE_SPEED("Projectile Speed", "+5% Projectile Speed", 0.05D, Items.f_42412_),
    /**
     * Unlike most neighbours, 5.0 is not a fraction; its unit depends on how callers read this
     * skill.
     */
    EFFECTIVE_RANGE("Effective Range", "Up to +20% weapon effective range", 5.0D, Items.f_151059_),
    ARMOR_PENETRATION("Armor Pierce", "+5% damage against armored/heavy targets", 0.05D, Items.f_42385_),
    /**
     * The same icon is also used by SHIELD_EFFICIENCY, and several other pairs share icons, so an
     * icon does not identify a skill.
     */
    PROJECTILE_RESISTANCE("Projectile Guard", "+5% projectile damage resistance", 0.05D, Items.f_42740_),
    KNOCKBACK_RESISTANCE("Steadfast", "+5% Knockback Resistance", 0.05D, Items.f_42146_),
    /**
     * 0.125 per level reaches the stated -50% cap after 4 levels.
     */
    SHIELD_EFFICIENCY("Shield Mastery", "-12.5% shield durability damage per level; cap -50%", 0.125D, Items.f_42740_),
    FORMATION_STABILITY("Formation Discipline", "+2.5% damage/impact stability while formed", 0.025D, Items.f_42471_),
    SIEGE_ACCURACY("Siege Accuracy", "+5% Siege projectile accuracy", 0.05D, Items.f_151059_),
    SIEGE_RELOAD("Siege Reload", "+5% Siege reload speed", 0.05D, Items.f_42524_),
    TARGET_ACQUISITION("Awareness", "+5% target detection radius", 0.05D, Items.f_42522_),
    CAVALRY_CHARGE("Cavalry Charge", "+5% mounted melee impact", 0.05D, Items.f_42450_),
    ANTI_CAVALRY("Brace", "+5% damage against mounted enemies", 0.05D, Items.f_42386_),
    COMMAND_AURA("Command Aura", "+1% to this rank's command aura", 0.01D, Items.f_42777_),
    LEADERSHIP("Leadership", "+10% at Tier IV; +15% more at Tier V while commanding assigned units", 0.10D, Items.f_42476_),
    WARLORD("Warlord", "+10% at Tier IV; +15% more at Tier V while not commanding units", 0.10D, Items.f_42393_),
    LONGBOW_MASTERY("Longbow Mastery", "Long-distance accuracy; up to 90% less spread at 60+ blocks", 0.225D, Items.f_42411_),
    CROSSBOW_MASTER("Crossbow Master", "High chance for Crossbow hits to knock enemies back", 0.20D, Items.f_42717_);

    private final String displayName;
    private final String valueText;
    private final double valuePerLevel;
    private final Item icon;

    RecruitAdvancementSkill(String displayName, String valueText, double valuePerLevel, Item icon) {
        this.displayName = displayName;
        this.valueText = valueText;
        this.valuePerLevel = valuePerLevel;
        this.icon = icon;
    }

    public String displayName() { return displayName; }
    public String valueText() { return valueText; }
    public double valuePerLevel() { return valuePerLevel; }
    public Item icon() { return icon; }

    /**
     * There are 26 constants, so valid inputs are 0–25; for example, -1 or 26 both return ATTACK.
     * Any stored ordinal points to a different skill if constants are reordered.
     */
    public static RecruitAdvancementSkill byOrdinal(int ordinal) {
        RecruitAdvancementSkill[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ATTACK;
    }
}
