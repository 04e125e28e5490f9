// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.LiquidBlock, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** A still liquid block (a source): no collision, replaceable, holds its fluid. */
public class LiquidBlock extends Block {
    private final Supplier<FlowingFluid> fluid;

    public LiquidBlock(Supplier<FlowingFluid> fluid, Properties settings) {
        super(settings.noCollission().replaceable().strength(100.0F).dropsNothing());
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return fluid.get().getSource();
    }
}
