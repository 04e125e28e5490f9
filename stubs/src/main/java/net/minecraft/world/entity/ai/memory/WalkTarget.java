// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.memory.WalkTarget, only what the mod calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;

/** Where a brain-driven mob should walk, how fast, and how close is close enough. */
public class WalkTarget {
    private final PositionTracker target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(BlockPos pos, float speedModifier, int closeEnoughDist) {
        this(new BlockPosTracker(pos), speedModifier, closeEnoughDist);
    }

    public WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    /** getTarget */
    public PositionTracker m_26420_() {
        return this.target;
    }

    /** getSpeedModifier */
    public float m_26421_() {
        return this.speedModifier;
    }

    /** getCloseEnoughDist */
    public int m_26422_() {
        return this.closeEnoughDist;
    }
}
