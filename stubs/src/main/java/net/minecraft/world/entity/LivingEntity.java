// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.LivingEntity, only what the mod calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
