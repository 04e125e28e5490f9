// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.memory.MemoryModuleType, only what the mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
}
