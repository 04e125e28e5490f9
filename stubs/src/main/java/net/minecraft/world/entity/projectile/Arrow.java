// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.Arrow, only what the mod calls.
package net.minecraft.world.entity.projectile;

public class Arrow extends AbstractArrow {
}
