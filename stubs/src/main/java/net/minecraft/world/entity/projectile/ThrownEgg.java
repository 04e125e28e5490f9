// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ThrownEgg, only what the mod calls.
package net.minecraft.world.entity.projectile;

public class ThrownEgg extends Projectile {
}
