// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ForcedChunksSavedData, only what the mod calls.
package net.minecraft.world.level;

public class ForcedChunksSavedData extends net.minecraft.world.level.saveddata.SavedData {
}
