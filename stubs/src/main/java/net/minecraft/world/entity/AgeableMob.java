// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.AgeableMob, only what the mod calls.
package net.minecraft.world.entity;

public abstract class AgeableMob extends PathfinderMob {
}
