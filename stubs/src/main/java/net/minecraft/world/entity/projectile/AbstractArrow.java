// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.AbstractArrow, only what the mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
}
