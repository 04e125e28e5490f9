// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleTypes, only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/**
 * Each type is built from its id alone and entered in no registry, unlike Minecraft, which
 * registers every particle type.
 */
public final class ParticleTypes {
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(new ResourceLocation("happy_villager"));
    public static final SimpleParticleType f_123769_ = new SimpleParticleType(new ResourceLocation("splash"));
    public static final SimpleParticleType f_123795_ = new SimpleParticleType(new ResourceLocation("bubble"));
    public static final SimpleParticleType f_123816_ = new SimpleParticleType(new ResourceLocation("fishing"));
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(new ResourceLocation("block"));

    private ParticleTypes() {
    }
}
