// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BedBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A bed's block entity (it carries no data of its own). */
public class BedBlockEntity extends BlockEntity {
    public BedBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
