// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.FlowingFluid, only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

/** A liquid (water or lava); the world keeps only its still source blocks. */
public class FlowingFluid extends Fluid {
    protected FlowingFluid(ResourceLocation id) {
        super(id, true);
    }

    public FluidState getSource() {
        return defaultFluidState();
    }
}
