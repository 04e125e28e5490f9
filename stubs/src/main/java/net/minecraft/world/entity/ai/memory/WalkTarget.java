// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.memory.WalkTarget, only what the mod calls.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}
