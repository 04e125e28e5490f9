// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.SmokerBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A smoker: foods only, twice as fast as a furnace. */
public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, true, 100);
    }
}
