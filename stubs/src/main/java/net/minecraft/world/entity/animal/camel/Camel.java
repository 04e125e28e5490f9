// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.camel.Camel, only what the mod calls.
package net.minecraft.world.entity.animal.camel;

public class Camel extends net.minecraft.world.entity.animal.horse.AbstractHorse {
}
