// Stand-in for Minecraft 1.20.1: net.minecraft.core.GlobalPos, only what the mod calls.
package net.minecraft.core;

public class GlobalPos {
}
