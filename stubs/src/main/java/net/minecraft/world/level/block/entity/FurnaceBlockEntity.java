// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.FurnaceBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A furnace: 200 ticks per item, foods and stone. */
public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, false, 200);
    }
}
