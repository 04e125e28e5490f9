// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.control.LookControl, only what the mod calls.
package net.minecraft.world.entity.ai.control;

import java.util.Optional;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head (and pitch) toward a point or an entity's eyes, a limited angle per tick. */
public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt(entity, yMax, xMax): at the entity's eyes. */
    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        double y = entity instanceof LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0D;
        this.m_24950_(entity.m_20185_(), y, entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    /** setLookAt(x, y, z) with the mob's default turn speeds */
    public void m_24946_(double x, double y, double z) {
        this.m_24950_(x, y, z, this.mob.m_8085_(), this.mob.m_8132_());
    }

    /** setLookAt(x, y, z, yMax, xMax) */
    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    /** isLookingAtTarget */
    public boolean m_186069_() {
        return this.lookAtCooldown > 0;
    }

    /** tick */
    public void m_8128_() {
        // Minecraft zeroes the pitch at the start of every tick and, while the mob is navigating,
        // keeps the head yaw within the mob's maximum head turn from its body. This stub does
        // neither and instead eases the pitch back toward 0 by 10 degrees per tick when no look
        // target is set.
        if (this.lookAtCooldown > 0) {
            this.lookAtCooldown--;
            this.getYRotD().ifPresent(yaw -> this.mob.m_5616_(this.rotateTowards(this.mob.m_6080_(), yaw, this.yMaxRotSpeed)));
            this.getXRotD().ifPresent(pitch -> this.mob.m_146926_(this.rotateTowards(this.mob.m_146909_(), pitch, this.xMaxRotAngle)));
        } else {
            this.mob.m_5616_(this.rotateTowards(this.mob.m_6080_(), this.mob.f_20883_, 10.0F));
            this.mob.m_146926_(this.rotateTowards(this.mob.m_146909_(), 0.0F, 10.0F));
        }
    }

    protected Optional<Float> getXRotD() {
        double dx = this.wantedX - this.mob.m_20185_();
        double dy = this.wantedY - this.mob.m_20188_();
        double dz = this.wantedZ - this.mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) <= 1.0E-5D && Math.abs(horizontal) <= 1.0E-5D
                ? Optional.empty() : Optional.of((float) (-(Mth.m_14136_(dy, horizontal) * (180.0D / Math.PI))));
    }

    protected Optional<Float> getYRotD() {
        double dx = this.wantedX - this.mob.m_20185_();
        double dz = this.wantedZ - this.mob.m_20189_();
        return Math.abs(dz) <= 1.0E-5D && Math.abs(dx) <= 1.0E-5D
                ? Optional.empty() : Optional.of((float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F);
    }

    protected float rotateTowards(float from, float to, float maxStep) {
        float delta = Mth.m_14177_(to - from);
        return from + Math.max(-maxStep, Math.min(maxStep, delta));
    }
}
