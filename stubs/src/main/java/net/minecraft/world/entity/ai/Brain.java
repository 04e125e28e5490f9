// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.Brain, only what the mod calls.
package net.minecraft.world.entity.ai;

public class Brain<E extends net.minecraft.world.entity.LivingEntity> {
}
