// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.SwordItem, only what the mod calls.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Tiers tier, int baseDamage, float attackSpeed, Properties properties) {
        super(tier, baseDamage, attackSpeed, properties);
    }
}
