// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Saddleable, only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.sounds.SoundSource;

public interface Saddleable {
    /** equipSaddle */
    void m_5853_(SoundSource source);

    /** isSaddled */
    boolean m_6254_();
}
