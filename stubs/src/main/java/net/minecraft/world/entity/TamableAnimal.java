// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.TamableAnimal, only what the mod calls.
package net.minecraft.world.entity;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements OwnableEntity {
}
