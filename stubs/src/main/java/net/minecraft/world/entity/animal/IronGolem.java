// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.IronGolem, only what the mod calls.
package net.minecraft.world.entity.animal;

public class IronGolem extends net.minecraft.world.entity.PathfinderMob {
}
