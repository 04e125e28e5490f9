// Stand-in for Minecraft 1.20.1: net.minecraft.tags.FluidTags, only what the mod calls.
package net.minecraft.tags;

public class FluidTags {
}
