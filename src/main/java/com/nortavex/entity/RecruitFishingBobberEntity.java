package com.nortavex.entity;

import com.nortavex.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Non-vanilla fishing bobber for the fisherman recruit profession.
 *
 * <p>Stores the owning recruit's entity id, performs a short authored flight phase, and settles
 * at the target. It removes itself once the owner is gone or no longer a working fisherman.
 */
public class RecruitFishingBobberEntity extends Entity {

    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.m_135353_(RecruitFishingBobberEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The flight lasts 9 ticks, with t stepping 1/9, 2/9, ... up to 1.
     */
    private static final int CAST_FLIGHT_TICKS = 9;

    /**
     * The cast points and the owner id are not written to NBT. After a reload the owner id is -1,
     * and the bobber is removed once no recruit is found for it.
     */
    private Vec3 castStart;
    private Vec3 castTarget;
    private int flightTick;

    @SuppressWarnings("unchecked")
    public RecruitFishingBobberEntity(EntityType<? extends RecruitFishingBobberEntity> type, Level level) {
        super((EntityType<? extends Entity>) type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public RecruitFishingBobberEntity(Level level, RecruitEntity owner, Vec3 target) {
        this(ModEntities.RECRUIT_FISHING_BOBBER.get(), level);
        this.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
        this.castStart = getApproximateRodTipPosition(owner);
        this.castTarget = target;
        this.m_6034_(castStart.f_82479_, castStart.f_82480_, castStart.f_82481_);
    }

    /**
     * Approximates the tip of the fishing rod in world space from the recruit's body yaw,
     * offsetting forward and to the side of the hand height.
     */
    private static Vec3 getApproximateRodTipPosition(RecruitEntity owner) {
        // 0.017453292 is π/180, converting degrees to radians.
        float bodyYawRad = owner.f_20883_ * 0.017453292F;
        // Minecraft forward at yaw θ: (-sin θ, 0, cos θ). Right (screen-relative) ≈ (-cos θ, 0, -sin θ).
        Vec3 forward = new Vec3(-Math.sin(bodyYawRad), 0.0D, Math.cos(bodyYawRad));
        Vec3 right   = new Vec3(-Math.cos(bodyYawRad), 0.0D, -Math.sin(bodyYawRad));
        // Net offset from the feet is 1.59 up (1.23 + 0.36), 0.31 to the right and 0.62 forward
        // (0.12 + 0.5).
        return owner.m_20182_()
                .m_82520_(0.0D, 1.23D, 0.0D)
                .m_82549_(right.m_82490_(0.31D))
                .m_82549_(forward.m_82490_(0.12D))
                .m_82549_(forward.m_82490_(0.5D))
                .m_82520_(0.0D, 0.36D, 0.0D);
    }

    @Override
    protected void m_8097_() {
        // -1 means no owner until the casting constructor sets the recruit's id.
        this.f_19804_.m_135372_(OWNER_ID, -1);
    }

    public int getOwnerEntityId() {
        return this.f_19804_.m_135370_(OWNER_ID);
    }

    public RecruitEntity getOwnerRecruit() {
        Entity e = this.m_9236_().m_6815_(getOwnerEntityId());
        return e instanceof RecruitEntity recruit ? recruit : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server moves or removes the bobber.
        if (this.m_9236_().f_46443_) return;

        RecruitEntity owner = getOwnerRecruit();
        // The bobber lives only while its owner is an alive FISHERMAN on WORK orders.
        if (owner == null || !owner.m_6084_() || owner.getRecruitProfession() != RecruitProfession.FISHERMAN
                || owner.getRecruitOrder() != RecruitOrder.WORK) {
            this.m_146870_();
            return;
        }

        if (castStart != null && castTarget != null && flightTick < CAST_FLIGHT_TICKS) {
            flightTick++;
            // Fraction of the flight done; tick 3 gives t = 0.333.
            double t = Math.min(1.0D, flightTick / (double) CAST_FLIGHT_TICKS);
            Vec3 point = castStart.m_165921_(castTarget, t);
            // The sine lift is 0 at both ends, so the bobber lands exactly on the target. It rises
            // about 0.79 at ticks 4 and 5.
            double arc = Math.sin(Math.PI * t) * 0.8D;
            this.m_6034_(point.f_82479_, point.f_82480_ + arc, point.f_82481_);
        } else if (castTarget != null) {
            this.m_6034_(castTarget.f_82479_, castTarget.f_82480_, castTarget.f_82481_);
        }
    }

    /**
     * Nothing is read back; see the note on the cast fields.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge spawn packet for a modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }
}
