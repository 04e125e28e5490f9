// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Chicken, only what the mod calls.
package net.minecraft.world.entity.animal;

public class Chicken extends Animal {
}
