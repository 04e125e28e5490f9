// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.Creeper, only what the mod calls.
package net.minecraft.world.entity.monster;

public class Creeper extends net.minecraft.world.entity.PathfinderMob {
}
