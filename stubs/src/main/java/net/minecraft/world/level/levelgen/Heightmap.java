// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.Heightmap, only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** Which blocks count as the top of a column. */
    public enum Types {
        /** Any block that is not air. */
        WORLD_SURFACE,
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING;

        public boolean isOpaque(BlockState state) {
            if (this == WORLD_SURFACE) return !state.m_60795_();
            return state.m_280555_() || !state.m_60819_().m_76178_();
        }
    }
}
