// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleTypes, only what the mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
