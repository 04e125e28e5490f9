// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.Enemy, only what the mod calls.
package net.minecraft.world.entity.monster;

/** Marks hostile creatures. */
public interface Enemy {
}
