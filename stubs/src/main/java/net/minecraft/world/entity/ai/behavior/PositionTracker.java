// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.behavior.PositionTracker, only what the mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface PositionTracker {
    /** currentPosition */
    Vec3 m_7024_();

    /** currentBlockPosition */
    BlockPos m_6675_();
}
