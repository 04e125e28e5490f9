// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Pig, only what the mod calls.
package net.minecraft.world.entity.animal;

public class Pig extends Animal implements net.minecraft.world.entity.Saddleable {
}
