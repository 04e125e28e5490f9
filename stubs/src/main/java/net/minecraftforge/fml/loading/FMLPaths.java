// Stand-in for Forge 47: net.minecraftforge.fml.loading.FMLPaths, only what the mod calls.
package net.minecraftforge.fml.loading;

public enum FMLPaths {
}
