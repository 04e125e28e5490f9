// Stand-in for Forge 47: net.minecraftforge.registries.ForgeRegistries, only what the mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
