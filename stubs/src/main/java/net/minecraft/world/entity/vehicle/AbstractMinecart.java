// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.vehicle.AbstractMinecart, only what the mod calls.
package net.minecraft.world.entity.vehicle;

public abstract class AbstractMinecart extends net.minecraft.world.entity.Entity {
}
