// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.BannerBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A standing banner; its patterns live in its block entity. */
public class BannerBlock extends Block {
    public BannerBlock(Properties settings) {
        super(settings.strength(1.0F));
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BannerBlockEntity(pos, state);
    }
}
