package com.nortavex.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class WorkerChestUtil {
    public static final int VFH_PROTECTED_PATCH_REVISION = 95;

    private WorkerChestUtil() {}

    /**
     * Returns the full container for a chest, including both halves of a double chest.
     *
     * <p>If the other half of a double chest lies in an unloaded chunk, only this half's block
     * entity is returned.</p>
     */
    public static Container getChestContainer(ServerLevel level, BlockPos pos) {
        // Returns null for a null argument, an unloaded position or a block that is not a chest.
        if (level == null || pos == null || !level.m_46805_(pos)) return null;
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ChestBlock chestBlock)) return null;
        // For either half of a double chest, an unloaded partner chunk yields just this half
        // rather than the combined container.
        if (ChestBlock.m_51582_(state) != DoubleBlockCombiner.BlockType.SINGLE) {
            BlockPos partnerPos = pos.m_121945_(ChestBlock.m_51584_(state));
            if (!level.m_46805_(partnerPos)) {
                BlockEntity local = level.m_7702_(pos);
                return local instanceof Container container ? container : null;
            }
        }
        Container combined = ChestBlock.m_51511_(chestBlock, state, level, pos, true);
        // If the combiner gives nothing, this falls back to the block entity at pos; if that is
        // not a Container, the result is null.
        if (combined != null) return combined;
        BlockEntity local = level.m_7702_(pos);
        return local instanceof Container container ? container : null;
    }
}
