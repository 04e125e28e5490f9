// Stand-in for Minecraft 1.20.1: net.minecraft.world.SimpleMenuProvider, only what the mod calls.
package net.minecraft.world;

public class SimpleMenuProvider implements MenuProvider {
}
