// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.LevelChunk, only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of the level; reads go to the level's block map. */
public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getBlockState (x and z within this chunk) */
    @Override
    public BlockState m_8055_(BlockPos blockPos) {
        int x = (pos.f_45578_ << 4) + (blockPos.m_123341_() & 15);
        int z = (pos.f_45579_ << 4) + (blockPos.m_123343_() & 15);
        return level.m_8055_(new BlockPos(x, blockPos.m_123342_(), z));
    }
}
