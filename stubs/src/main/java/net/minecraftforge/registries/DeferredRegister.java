// Stand-in for Forge 47: net.minecraftforge.registries.DeferredRegister, only what the mod calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
