// Stand-in for Forge 47: net.minecraftforge.registries.IForgeRegistry, only what the mod calls.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

/** A game registry seen through Forge: ids to values and back. */
public interface IForgeRegistry<V> {
    ResourceLocation getKey(V value);

    V getValue(ResourceLocation key);

    Collection<V> getValues();
}
