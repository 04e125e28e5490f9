// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.TieredItem, only what the mod calls.
package net.minecraft.world.item;

/** A tool or weapon made of a tier: durability from the tier, attack damage. */
public class TieredItem extends Item {
    private final Tiers tier;
    private final float attackDamage;

    TieredItem(Tiers tier, float baseDamage, float attackSpeed, Properties properties) {
        super(properties.durability(tier.uses));
        this.tier = tier;
        this.attackDamage = baseDamage + tier.damageBonus;
    }

    /** For the host: attack damage added to the holder's base attack damage. */
    public float getAttackDamage() {
        return attackDamage;
    }

    float tierSpeed() {
        return tier.speed;
    }
}
