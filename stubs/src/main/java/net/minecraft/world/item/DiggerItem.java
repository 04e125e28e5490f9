// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.DiggerItem, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A tool that mines the blocks of one mineable tag at its tier's speed. */
public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;

    DiggerItem(Tiers tier, float baseDamage, float attackSpeed, TagKey<Block> blocks, Properties properties) {
        super(tier, baseDamage, attackSpeed, properties);
        this.blocks = blocks;
    }

    @Override
    public boolean isCorrectToolForDrops(BlockState state) {
        return state.m_204336_(blocks);
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return state.m_204336_(blocks) ? tierSpeed() : 1.0F;
    }
}
