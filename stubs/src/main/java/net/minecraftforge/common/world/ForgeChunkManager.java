// Stand-in for Forge 47: net.minecraftforge.common.world.ForgeChunkManager, only what the mod calls.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
}
