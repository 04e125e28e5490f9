// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Rabbit, only what the mod calls.
package net.minecraft.world.entity.animal;

public class Rabbit extends Animal {
}
