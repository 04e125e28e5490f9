// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ClipContext, only what the mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
    }
    public enum Fluid {
    }
}
