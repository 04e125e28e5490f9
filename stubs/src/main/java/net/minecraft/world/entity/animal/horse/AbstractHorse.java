// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.horse.AbstractHorse, only what the mod calls.
package net.minecraft.world.entity.animal.horse;

public abstract class AbstractHorse extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.Saddleable {
}
