// Stand-in for Minecraft 1.20.1: net.minecraft.util.Mth, only what the mod calls.
package net.minecraft.util;

public class Mth {
}
