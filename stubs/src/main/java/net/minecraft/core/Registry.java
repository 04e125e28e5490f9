// Stand-in for Minecraft 1.20.1: net.minecraft.core.Registry, only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** The mod reads ids back from BuiltInRegistries; the host's registry implements this. */
public interface Registry<T> {
    ResourceLocation m_7981_(T value);
}
