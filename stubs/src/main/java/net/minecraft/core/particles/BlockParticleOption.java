// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.BlockParticleOption, only what the mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
