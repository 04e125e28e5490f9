// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.behavior.BlockPosTracker, only what the mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;
    private final Vec3 centre;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.m_7949_();
        this.centre = Vec3.m_82512_(pos);
    }

    @Override
    public Vec3 m_7024_() {
        return this.centre;
    }

    @Override
    public BlockPos m_6675_() {
        return this.pos;
    }

    /**
     * Equal by block position here, while Minecraft's class keeps identity equality.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPosTracker tracker && tracker.pos.equals(this.pos);
    }

    @Override
    public int hashCode() {
        return this.pos.hashCode();
    }
}
