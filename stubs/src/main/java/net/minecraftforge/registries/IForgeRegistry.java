// Stand-in for Forge 47: net.minecraftforge.registries.IForgeRegistry, only what the mod calls.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> {
}
