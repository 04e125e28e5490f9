// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ThrownEgg, only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown egg: flies with gravity 0.03; where it lands, 1 in 8 hatch a chick (1 in 32 of those, four). */
public class ThrownEgg extends Projectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) {
        super(type, level);
    }

    public ThrownEgg(Level level, LivingEntity thrower) {
        this(EntityType.f_20483_, level);
        this.m_6034_(thrower.m_20185_(), thrower.m_20188_() - 0.1D, thrower.m_20189_());
        this.m_5602_(thrower);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            this.findAndProcessHit();
            if (this.m_213877_()) {
                return;
            }
        }
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.faceMotion(motion);
        motion = motion.m_82490_(this.m_20069_() ? 0.8D : 0.99D);
        if (!this.m_20068_()) {
            motion = motion.m_82520_(0.0D, -0.03D, 0.0D);
        }
        this.m_20256_(motion);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        hit.m_82443_().m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), 0.0F);
    }

    /** onHit: the entity or block hit first, then the hatching chance, then the egg is gone. */
    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(8) == 0) {
                int chicks = this.f_19796_.m_188503_(32) == 0 ? 4 : 1;
                for (int i = 0; i < chicks; i++) {
                    Chicken chick = EntityType.f_20555_.m_20615_(this.m_9236_());
                    if (chick != null) {
                        chick.m_146762_(-24000);
                        chick.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), 0.0F);
                        this.m_9236_().m_7967_(chick);
                    }
                }
            }
            // Minecraft broadcasts entity event 3 here so clients show egg-break particles before
            // the egg is discarded; this stub sends no event.
            this.m_146870_();
        }
    }
}
