// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.SimpleParticleType, only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A particle type with no options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType(ResourceLocation id) {
        super(id);
    }
}
