// Stand-in for Forge 47: net.minecraftforge.common.util.BlockSnapshot, only what the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block state at a position, taken before a change so the change can be undone. */
public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replacedBlock = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, Level level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.m_8055_(pos));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state that was there when the snapshot was taken. */
    public BlockState getReplacedBlock() {
        return replacedBlock;
    }

    /** The state there now. */
    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    /**
     * Puts the snapshot's state back. When the block has changed since, only a forced restore
     * does so. Returns whether the state was set.
     */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        if (getCurrentBlock() != replacedBlock && !force) {
            return false;
        }
        return level.m_7731_(pos, replacedBlock, notifyNeighbors ? 3 : 2);
    }
}
