// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.RangedAttackMob, only what the mod calls.
package net.minecraft.world.entity.monster;

/** Marks mobs that attack from a distance (the mod only asks whether a mob is one). */
public interface RangedAttackMob {
}
