// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Path, only what the mod calls.
package net.minecraft.world.level.pathfinder;

public class Path {
}
