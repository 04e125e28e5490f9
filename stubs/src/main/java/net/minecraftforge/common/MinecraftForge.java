// Stand-in for Forge 47: net.minecraftforge.common.MinecraftForge, only what the mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
