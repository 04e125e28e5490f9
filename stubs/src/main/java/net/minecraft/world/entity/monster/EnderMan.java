// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.EnderMan, only what the mod calls.
package net.minecraft.world.entity.monster;

public class EnderMan extends net.minecraft.world.entity.PathfinderMob {
}
