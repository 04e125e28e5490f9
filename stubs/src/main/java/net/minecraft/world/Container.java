// Stand-in for Minecraft 1.20.1: net.minecraft.world.Container, only what the mod calls.
package net.minecraft.world;

public interface Container {
}
