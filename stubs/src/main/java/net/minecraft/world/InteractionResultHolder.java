// Stand-in for Minecraft 1.20.1: net.minecraft.world.InteractionResultHolder, only what the mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
