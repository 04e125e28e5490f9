// Stand-in for Minecraft 1.20.1: net.minecraft.core.Direction, only what the mod calls.
package net.minecraft.core;

public enum Direction {
    ;
    public enum Axis {
    }
    public enum Plane {
    }
}
