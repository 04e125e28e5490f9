// Stand-in for Minecraft 1.20.1: net.minecraft.world.CompoundContainer, only what the mod calls.
package net.minecraft.world;

public class CompoundContainer implements Container {
}
