// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.vehicle.Boat, only what the mod calls.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A boat: floats at the water surface (falls elsewhere), moves by its motion (whoever steers it
 * sets that), slows by friction, carries two; broken by enough damage.
 */
public class Boat extends Entity {
    private Type variant = Type.OAK;
    private float damage;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
    }

    @Override
    protected void m_8097_() {
    }

    /** setVariant */
    public void m_28464_(Type type) {
        this.variant = type;
    }

    /** getVariant */
    public Type m_28554_() {
        return this.variant;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Minecraft also refuses a passenger while the boat's eye is under water; this stub counts
        // passengers only.
        return this.m_20197_().size() < 2;
    }

    @Override
    @Nullable
    public LivingEntity m_6688_() {
        return this.m_146895_() instanceof LivingEntity living ? living : null;
    }

    @Override
    public double m_6048_() {
        return -0.1D;
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return true;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (!this.m_9236_().f_46443_) {
            return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Minecraft returns true on the client or for a removed boat, and drops the boat item when
        // a non-creative hit breaks it; this stub returns false there and drops nothing.
        if (this.m_6673_(source) || this.m_9236_().f_46443_ || this.m_213877_()) {
            return false;
        }
        this.damage += amount * 10.0F;
        boolean creative = source.m_7639_() instanceof Player player && player.m_150110_().f_35937_;
        if (creative || this.damage > 40.0F) {
            this.m_20153_();
            this.m_146870_();
        }
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.damage > 0.0F) {
            this.damage = Math.max(0.0F, this.damage - 1.0F);
        }
        // Minecraft steers from the rider's input and uses block friction on land; here motion
        // only eases toward the water surface or falls with fixed friction.
        Vec3 motion = this.m_20184_();
        double waterTop = this.waterSurface();
        double dy;
        if (!Double.isNaN(waterTop)) {
            double wanted = waterTop - 0.1D;
            dy = Mth.m_14008_(wanted - this.m_20186_(), -0.1D, 0.1D);
            motion = new Vec3(motion.f_82479_ * 0.9D, dy, motion.f_82481_ * 0.9D);
        } else {
            dy = this.m_20068_() ? 0.0D : motion.f_82480_ - 0.04D;
            double friction = this.m_20096_() ? 0.5D : 0.95D;
            motion = new Vec3(motion.f_82479_ * friction, dy, motion.f_82481_ * friction);
        }
        this.m_20256_(motion);
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    /** The top of the water the boat sits in (NaN when not in water). */
    private double waterSurface() {
        BlockPos pos = BlockPos.m_274561_(this.m_20185_(), this.m_20186_() + 0.05D, this.m_20189_());
        if (!this.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
            BlockPos below = pos.m_7495_();
            if (this.m_9236_().m_6425_(below).m_205070_(FluidTags.f_13131_) && this.m_20186_() - below.m_123342_() < 1.2D) {
                return below.m_123342_() + 1.0D;
            }
            return Double.NaN;
        }
        while (this.m_9236_().m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)) {
            pos = pos.m_7494_();
        }
        return pos.m_123342_() + 1.0D;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Type", this.variant.m_7912_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.variant = Type.byName(tag.m_128461_("Type"));
    }

    public enum Type {
        OAK("oak"),
        SPRUCE("spruce"),
        BIRCH("birch"),
        JUNGLE("jungle"),
        ACACIA("acacia"),
        CHERRY("cherry"),
        DARK_OAK("dark_oak"),
        MANGROVE("mangrove"),
        BAMBOO("bamboo");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        /** getSerializedName */
        public String m_7912_() {
            return this.name;
        }

        /** byName */
        public static Type byName(String name) {
            for (Type type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return OAK;
        }
    }
}
