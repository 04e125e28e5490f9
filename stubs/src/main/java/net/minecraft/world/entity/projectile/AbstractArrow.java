// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.AbstractArrow, only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow: flies with gravity 0.05 and drag 0.99, hurts what it hits by speed x base damage
 * (plus knockback; piercing arrows fly on), sticks in blocks and vanishes a minute later.
 */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0D;
    private int knockback;
    private byte pierceLevel;
    private int piercedCount;
    protected boolean inGround;
    private int life;
    /** pickup */
    public Pickup f_36705_ = Pickup.DISALLOWED;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        this.m_5602_(shooter);
        if (shooter instanceof Player) {
            this.f_36705_ = Pickup.ALLOWED;
        }
    }

    @Override
    protected void m_8097_() {
    }

    /** setBaseDamage */
    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    /** getBaseDamage */
    public double m_36789_() {
        return this.baseDamage;
    }

    /** setKnockback */
    public void m_36735_(int knockback) {
        this.knockback = knockback;
    }

    /** setPierceLevel */
    public void m_36767_(byte pierceLevel) {
        this.pierceLevel = pierceLevel;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.inGround) {
            if (++this.life >= 1200) {
                this.m_146870_();
            }
            return;
        }
        if (!this.m_9236_().f_46443_) {
            this.findAndProcessHit();
            if (this.m_213877_() || this.inGround) {
                return;
            }
        }
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.faceMotion(motion);
        double drag = this.m_20069_() ? 0.6D : 0.99D;
        motion = motion.m_82490_(drag);
        if (!this.m_20068_()) {
            motion = motion.m_82520_(0.0D, -0.05D, 0.0D);
        }
        this.m_20256_(motion);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        float speed = (float) this.m_20184_().m_82553_();
        // No critical bonus here; Minecraft adds a random extra, below half the damage plus two,
        // for critical arrows.
        int damage = Mth.m_14165_(Mth.m_14008_(speed * this.baseDamage, 0.0D, Integer.MAX_VALUE));
        Entity owner = this.m_19749_();
        DamageSource source = this.m_269291_().m_269418_(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity livingOwner) {
            livingOwner.m_21335_(target);
        }
        if (target.m_6469_(source, (float) damage)) {
            if (target instanceof LivingEntity living && this.knockback > 0) {
                // The target's knockback resistance is ignored here, while Minecraft scales this
                // push down by it.
                Vec3 push = this.m_20184_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(this.knockback * 0.6D);
                if (push.m_82556_() > 0.0D) {
                    living.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
                }
            }
            // Only a count is kept here; Minecraft records the ids of entities already pierced so
            // the same one is not hit again.
            if (this.pierceLevel > 0 && ++this.piercedCount <= this.pierceLevel) {
                return;
            }
            this.m_146870_();
        } else {
            this.m_20256_(this.m_20184_().m_82490_(-0.1D));
            this.m_146922_(this.m_146908_() + 180.0F);
            // When the bounced arrow stops, Minecraft drops it as an item if pickup is ALLOWED;
            // here it just disappears.
            if (this.m_20184_().m_82556_() < 1.0E-7D) {
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        Vec3 at = hit.m_82450_();
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.m_20334_(0.0D, 0.0D, 0.0D);
        this.inGround = true;
        this.pierceLevel = 0;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("life", this.life);
        tag.m_128379_("inGround", this.inGround);
        tag.m_128350_("damage", (float) this.baseDamage);
        tag.m_128405_("knockback", this.knockback);
        tag.m_128405_("PierceLevel", this.pierceLevel);
        tag.m_128405_("pickup", this.f_36705_.ordinal());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128451_("life");
        this.inGround = tag.m_128471_("inGround");
        if (tag.m_128441_("damage")) {
            this.baseDamage = tag.m_128457_("damage");
        }
        this.knockback = tag.m_128451_("knockback");
        this.pierceLevel = (byte) tag.m_128451_("PierceLevel");
        this.f_36705_ = Pickup.values()[Math.max(0, Math.min(2, tag.m_128451_("pickup")))];
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
