// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.behavior.EntityTracker, only what the mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Follows an entity's position (at its eyes when trackEyeHeight). */
public class EntityTracker implements PositionTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
        this.trackEyeHeight = trackEyeHeight;
    }

    @Override
    public Vec3 m_7024_() {
        return this.trackEyeHeight ? this.entity.m_20182_().m_82520_(0.0D, this.entity.m_20192_(), 0.0D) : this.entity.m_20182_();
    }

    @Override
    public BlockPos m_6675_() {
        return this.entity.m_20183_();
    }

    /**
     * Equal for the same entity and eye setting here, while Minecraft's class keeps identity
     * equality.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof EntityTracker tracker && tracker.entity == this.entity
                && tracker.trackEyeHeight == this.trackEyeHeight;
    }

    @Override
    public int hashCode() {
        return this.entity.hashCode() * 2 + (this.trackEyeHeight ? 1 : 0);
    }
}
