// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.Fluid, only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public class Fluid {
    private final ResourceLocation id;
    private final FluidState defaultState;

    protected Fluid(ResourceLocation id, boolean source) {
        this.id = id;
        this.defaultState = new FluidState(this, source);
    }

    public ResourceLocation getId() {
        return id;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Fluid{" + id + "}";
    }
}
