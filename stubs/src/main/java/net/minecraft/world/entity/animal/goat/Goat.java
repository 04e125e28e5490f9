// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.goat.Goat, only what the mod calls.
package net.minecraft.world.entity.animal.goat;

public class Goat extends net.minecraft.world.entity.animal.Animal {
}
