// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.control.MoveControl, only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Walks the mob straight toward the wanted position: each tick it sets the horizontal motion to a
 * step of (movement speed attribute x speed modifier), turns the mob that way, and jumps when it
 * bumps into a block or the wanted position is a step up.
 */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;
    private boolean walkedLastTick;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** hasWanted */
    public boolean m_24995_() {
        return this.operation == Operation.MOVE_TO;
    }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.operation = Operation.MOVE_TO;
    }

    /** tick */
    public void m_8126_() {
        if (this.operation != Operation.MOVE_TO) {
            if (this.walkedLastTick) {
                Vec3 motion = this.mob.m_20184_();
                this.mob.m_20334_(0.0D, motion.f_82480_, 0.0D);
                this.walkedLastTick = false;
            }
            return;
        }
        this.operation = Operation.WAIT;
        double dx = this.wantedX - this.mob.m_20185_();
        double dz = this.wantedZ - this.mob.m_20189_();
        double dy = this.wantedY - this.mob.m_20186_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        Vec3 motion = this.mob.m_20184_();
        if (horizontal < 1.0E-4D) {
            this.mob.m_20334_(0.0D, motion.f_82480_, 0.0D);
            this.walkedLastTick = false;
            return;
        }
        double speed = this.speedModifier * this.mob.m_21133_(Attributes.f_22279_);
        double step = Math.min(speed, horizontal);
        this.mob.m_20334_(dx / horizontal * step, motion.f_82480_, dz / horizontal * step);
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        this.mob.m_146922_(this.m_24991_(this.mob.m_146908_(), yaw, 90.0F));
        this.mob.m_5618_(this.mob.m_146908_());
        this.walkedLastTick = true;
        if (this.mob.m_20096_() && (this.mob.horizontalCollision
                || dy > 0.6D && horizontal < Math.max(1.0F, this.mob.m_20205_()))) {
            this.mob.m_21569_().m_24901_();
        }
    }

    /** rotlerp: turns from one angle toward another by at most maxStep degrees. */
    protected float m_24991_(float from, float to, float maxStep) {
        float delta = Mth.m_14177_(to - from);
        if (delta > maxStep) {
            delta = maxStep;
        }
        if (delta < -maxStep) {
            delta = -maxStep;
        }
        return from + delta;
    }

    protected enum Operation {
        WAIT,
        MOVE_TO
    }
}
