// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.Projectile, only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/**
 * Something shot or thrown: it has an owner, flies by its velocity (and gravity), and when its
 * path meets an entity or a block it posts ProjectileImpactEvent and then hits.
 */
public abstract class Projectile extends Entity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(@Nullable Entity owner) {
        if (owner != null) {
            this.ownerUUID = owner.m_20148_();
            this.cachedOwner = owner;
        }
    }

    /** getOwner */
    @Nullable
    public Entity m_19749_() {
        if (this.cachedOwner != null && !this.cachedOwner.m_213877_()) {
            return this.cachedOwner;
        }
        if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel level) {
            this.cachedOwner = level.m_8791_(this.ownerUUID);
            return this.cachedOwner;
        }
        return null;
    }

    /** shoot: along (x, y, z) at the velocity, spread by the inaccuracy; faces where it flies. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).m_82541_();
        double spread = 0.0075D * inaccuracy;
        Vec3 motion = direction.m_82520_(this.triangle(spread), this.triangle(spread), this.triangle(spread))
                .m_82490_(velocity);
        this.m_20256_(motion);
        this.faceMotion(motion);
    }

    private double triangle(double spread) {
        return (this.f_19796_.m_188500_() - this.f_19796_.m_188500_()) * spread;
    }

    protected void faceMotion(Vec3 motion) {
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180.0D / Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontal) * (180.0D / Math.PI)));
    }

    @Override
    public void m_8119_() {
        if (!this.leftOwner) {
            this.leftOwner = this.checkLeftOwner();
        }
        super.m_8119_();
    }

    private boolean checkLeftOwner() {
        Entity owner = this.m_19749_();
        if (owner == null) {
            return true;
        }
        return !owner.m_20201_().m_20191_().m_82400_(1.0D).m_82381_(this.m_20191_().m_82369_(this.m_20184_()));
    }

    /** canHitEntity: living, pickable things other than the owner (until the shot leaves it). */
    protected boolean m_5603_(Entity target) {
        if (target.m_5833_() || !target.m_6084_() || !target.m_6087_()) {
            return false;
        }
        Entity owner = this.m_19749_();
        return owner == null || this.leftOwner || !owner.m_20365_(target);
    }

    /**
     * Looks along this tick's motion for the first entity or block hit; posts ProjectileImpactEvent
     * and, unless it was canceled or told to skip, hits. Returns the hit (null when it flies on).
     */
    @Nullable
    protected HitResult findAndProcessHit() {
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return null;
        }
        ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        if (canceled) {
            return null;
        }
        switch (event.getImpactResult()) {
            case SKIP_ENTITY -> {
                return hit instanceof EntityHitResult ? null : this.hit(hit);
            }
            case STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE -> {
                this.m_146870_();
                return hit;
            }
            default -> {
                return this.hit(hit);
            }
        }
    }

    private HitResult hit(HitResult hit) {
        this.m_6532_(hit);
        return hit;
    }

    /** onHit */
    protected void m_6532_(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            this.m_5790_(entityHit);
        } else if (hit instanceof BlockHitResult blockHit) {
            this.m_8060_(blockHit);
        }
    }

    /** onHitEntity */
    protected void m_5790_(EntityHitResult hit) {
    }

    /** onHitBlock */
    protected void m_8060_(BlockHitResult hit) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        if (this.leftOwner) {
            tag.m_128379_("LeftOwner", true);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
            this.cachedOwner = null;
        }
        this.leftOwner = tag.m_128471_("LeftOwner");
    }
}
