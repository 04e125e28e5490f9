// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.horse.Horse, only what the mod calls.
package net.minecraft.world.entity.animal.horse;

public class Horse extends AbstractHorse {
}
