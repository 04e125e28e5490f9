// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.Fluids, only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public class Fluids {
    public static final Fluid EMPTY = new Fluid(new ResourceLocation("minecraft", "empty"), false);
    public static final FlowingFluid WATER = new FlowingFluid(new ResourceLocation("minecraft", "water"));
    public static final FlowingFluid LAVA = new FlowingFluid(new ResourceLocation("minecraft", "lava"));
}
