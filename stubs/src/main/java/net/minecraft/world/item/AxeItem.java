// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.AxeItem, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class AxeItem extends DiggerItem {
    AxeItem(Tiers tier, int baseDamage, float attackSpeed, Properties properties) {
        super(tier, baseDamage, attackSpeed, BlockTags.f_144280_, properties);
    }
}
