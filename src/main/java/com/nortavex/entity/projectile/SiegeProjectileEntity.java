package com.nortavex.entity.projectile;

import com.nortavex.registry.ModEntities;
import com.nortavex.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

/**
 * The shot of a siege weapon: a bolt, a cannon ball, a catapult stone or payload, or a mortar
 * shell. Each tick it moves by its motion, then loses 1% of it and falls by its kind's gravity;
 * the same steps the weapons' aim solver and the trajectory preview simulate. It hits the first
 * entity or block on the way; cannon, TNT and incendiary shots also hurt everything in a blast
 * around the impact.
 */
public class SiegeProjectileEntity extends Projectile {
    /**
     * Kinds travel as ordinals in synched data and as names in NBT.
     */
    public enum Kind {
        BALLISTA,
        CANNON,
        TREBUCHET,
        TNT_BALL,
        INCENDIARY,
        BLOCK_BALL,
        MORTAR;

        static Kind byOrdinal(int ordinal) {
            Kind[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : TREBUCHET;
        }

        static Kind byName(String name) {
            for (Kind kind : values()) {
                if (kind.name().equals(name)) return kind;
            }
            return TREBUCHET;
        }
    }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(SiegeProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<ItemStack> PAYLOAD =
            SynchedEntityData.m_135353_(SiegeProjectileEntity.class, EntityDataSerializers.f_135033_);

    /**
     * A shot still in the air after 30 seconds is removed.
     */
    private static final int MAX_FLIGHT_TICKS = 600;
    private static final double DRAG = 0.99D;
    /**
     * Cannon gravity is flat up to this horizontal distance, then rises linearly over the falloff
     * distance to its maximum, so a cannon ball flies flat at first and drops past its range.
     */
    private static final double CANNON_FLAT_DISTANCE = 100.0D;
    private static final double CANNON_FALLOFF_DISTANCE = 80.0D;
    private static final float CANNON_MAX_GRAVITY = 0.09F;
    private static final String[] BLOCK_BALL_TIER_NAMES = {"Unusable", "Soft", "Solid", "Hard", "Dense"};

    /**
     * Horizontal travel after which the shot stops moving sideways and drops; 0 means no limit.
     * Cannon balls ignore it.
     */
    private double maxHorizontalDistance;
    private boolean hasLaunchOrigin;
    private double launchX;
    private double launchZ;

    @SuppressWarnings("unchecked")
    public SiegeProjectileEntity(EntityType<? extends SiegeProjectileEntity> type, Level level) {
        super((EntityType<? extends Projectile>) type, level);
    }

    public SiegeProjectileEntity(Level level, LivingEntity owner, Kind kind) {
        this(level, owner, kind, ItemStack.f_41583_);
    }

    /**
     * The payload is the one-item copy a catapult loads; it is drawn in flight and sets a block
     * ball's tier.
     */
    public SiegeProjectileEntity(Level level, LivingEntity owner, Kind kind, ItemStack payload) {
        this(ModEntities.SIEGE_PROJECTILE.get(), level);
        this.m_5602_(owner);
        this.f_19804_.m_135381_(KIND, (kind == null ? Kind.TREBUCHET : kind).ordinal());
        this.f_19804_.m_135381_(PAYLOAD, payload == null ? ItemStack.f_41583_ : payload.m_41777_());
        if (owner != null) {
            this.m_6034_(owner.m_20185_(), owner.m_146892_().f_82480_ - 0.1D, owner.m_20189_());
        }
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(KIND, Kind.TREBUCHET.ordinal());
        this.f_19804_.m_135372_(PAYLOAD, ItemStack.f_41583_);
    }

    public Kind getKind() {
        return Kind.byOrdinal(this.f_19804_.m_135370_(KIND));
    }

    public void setMaxHorizontalDistance(double distance) {
        this.maxHorizontalDistance = Math.max(0.0D, distance);
    }

    /**
     * The loaded payload, or the kind's own ammunition item when none was loaded.
     */
    public ItemStack m_7846_() {
        ItemStack payload = this.f_19804_.m_135370_(PAYLOAD);
        if (!payload.m_41619_()) return payload;
        return switch (getKind()) {
            case BALLISTA -> new ItemStack(ModItems.JAVELIN.get());
            case CANNON, MORTAR -> new ItemStack(ModItems.CANNON_BALL.get());
            case TNT_BALL -> new ItemStack(ModItems.CATAPULT_TNT_BALL.get());
            case INCENDIARY -> new ItemStack(ModItems.CATAPULT_INCENDIARY_BALL.get());
            case TREBUCHET, BLOCK_BALL -> new ItemStack(Items.f_42594_);
        };
    }

    /**
     * Downward pull per tick. The aim solver, the ally check and the preview all use this, so it
     * must match the flight in m_8119_.
     */
    public static float gravityFor(Kind kind) {
        if (kind == null) return 0.05F;
        return switch (kind) {
            case BALLISTA -> 0.02F;
            case CANNON -> 0.03F;
            case TREBUCHET, TNT_BALL, INCENDIARY, BLOCK_BALL, MORTAR -> 0.05F;
        };
    }

    /**
     * Gravity after the given horizontal travel. Only the cannon changes with distance: flat for
     * the first 100 blocks, then rising to 0.09 at 180 blocks and beyond. Example: at 140 blocks it
     * is 0.03 + 0.5 * 0.06 = 0.06.
     */
    public static float gravityForHorizontalDistance(Kind kind, double horizontalDistance) {
        float base = gravityFor(kind);
        if (kind != Kind.CANNON || horizontalDistance <= CANNON_FLAT_DISTANCE) return base;
        double t = Math.min(1.0D, (horizontalDistance - CANNON_FLAT_DISTANCE) / CANNON_FALLOFF_DISTANCE);
        return (float) (base + (CANNON_MAX_GRAVITY - base) * t);
    }

    /**
     * A block item whose block is solid, breakable at the position (destroy speed not negative)
     * and minable with a tool, and is not a catapult ball, can be thrown as a block ball.
     */
    public static boolean isValidBlockBallAmmo(ItemStack stack, Level level, BlockPos pos) {
        if (stack == null || stack.m_41619_() || level == null || pos == null) return false;
        if (stack.m_150930_(ModItems.CATAPULT_TNT_BALL.get()) || stack.m_150930_(ModItems.CATAPULT_INCENDIARY_BALL.get())) {
            return false;
        }
        Block block = Block.m_49814_(stack.m_41720_());
        BlockState state = block.m_49966_();
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return false;
        if (state.m_60812_(level, pos).m_83281_()) return false;
        if (state.m_60800_(level, pos) < 0.0F) return false;
        return state.m_204336_(BlockTags.f_144282_)
                || state.m_204336_(BlockTags.f_144280_)
                || state.m_204336_(BlockTags.f_144283_)
                || state.m_204336_(BlockTags.f_144281_);
    }

    /**
     * 0 for unusable ammo, else 1 to 4 by how hard the block is to break: below 1.0 (sand, dirt),
     * below 2.5 (stone, cobblestone), below 5.0 (ores, iron), then anything harder (obsidian).
     */
    public static int getBlockBallTier(ItemStack stack, Level level, BlockPos pos) {
        if (!isValidBlockBallAmmo(stack, level, pos)) return 0;
        float hardness = Block.m_49814_(stack.m_41720_()).m_49966_().m_60800_(level, pos);
        if (hardness < 1.0F) return 1;
        if (hardness < 2.5F) return 2;
        if (hardness < 5.0F) return 3;
        return 4;
    }

    public static String getBlockBallTierName(int tier) {
        return BLOCK_BALL_TIER_NAMES[Math.max(0, Math.min(BLOCK_BALL_TIER_NAMES.length - 1, tier))];
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = this.m_9236_();
        Vec3 start = this.m_20182_();
        if (!hasLaunchOrigin) {
            hasLaunchOrigin = true;
            launchX = start.f_82479_;
            launchZ = start.f_82481_;
        }
        Vec3 motion = this.m_20184_();
        Vec3 end = start.m_82549_(motion);

        // Only the server decides hits; the client just moves the shot along.
        if (!level.f_46443_) {
            BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 reach = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
            EntityHitResult entityHit = ProjectileUtil.m_37287_(this, start, reach,
                    this.m_20191_().m_82369_(motion).m_82400_(1.0D), this::canHitTarget, start.m_82557_(reach));
            HitResult hit = entityHit != null ? entityHit : blockHit;
            if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) {
                if (entityHit != null) {
                    hitEntity(entityHit.m_82443_(), entityHit.m_82450_());
                } else {
                    explodeAt(blockHit.m_82450_(), null);
                }
                this.m_146870_();
                return;
            }
        }

        this.m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
        turnAlong(motion);
        double dx = end.f_82479_ - launchX;
        double dz = end.f_82481_ - launchZ;
        double travelled = Math.sqrt(dx * dx + dz * dz);
        Vec3 next = motion.m_82490_(DRAG);
        // Past its set range the shot stops moving sideways and drops onto the ground below.
        if (getKind() != Kind.CANNON && maxHorizontalDistance > 0.0D && travelled >= maxHorizontalDistance) {
            next = new Vec3(0.0D, next.f_82480_, 0.0D);
        }
        if (!this.m_20068_()) {
            next = next.m_82520_(0.0D, -gravityForHorizontalDistance(getKind(), travelled), 0.0D);
        }
        this.m_20256_(next);

        if (!level.f_46443_ && (end.f_82480_ < level.m_141937_() - 4 || this.f_19797_ > MAX_FLIGHT_TICKS)) {
            this.m_146870_();
        }
    }

    private void turnAlong(Vec3 motion) {
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        if (horizontal < 1.0E-6D && Math.abs(motion.f_82480_) < 1.0E-6D) return;
        this.m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        this.m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
    }

    /**
     * Not itself, nor its shooter or the weapon the shooter rides, and only live, pickable,
     * non-spectator entities.
     */
    private boolean canHitTarget(Entity entity) {
        if (entity == null || entity == this || !entity.m_6084_() || entity.m_5833_() || !entity.m_6087_()) return false;
        Entity owner = this.m_19749_();
        return owner == null || (entity != owner && entity != owner.m_20202_());
    }

    private DamageSource damageSource() {
        return this.m_9236_().m_269111_().m_269390_(this, this.m_19749_());
    }

    private void hitEntity(Entity target, Vec3 at) {
        Vec3 motion = this.m_20184_();
        boolean hurt = target.m_6469_(damageSource(), directDamage());
        if (hurt && target instanceof LivingEntity living) {
            // Pushed along the shot's horizontal motion.
            living.m_147240_(knockbackStrength(), -motion.f_82479_, -motion.f_82481_);
            if (getKind() == Kind.INCENDIARY) living.m_20254_(8);
        }
        explodeAt(at, target);
    }

    /**
     * Blast kinds hurt every other live entity within their radius, scaled down linearly from the
     * centre, and push living ones away. Incendiary blasts also set them on fire.
     */
    private void explodeAt(Vec3 at, Entity directTarget) {
        double radius = blastRadius();
        if (radius <= 0.0D) return;
        Level level = this.m_9236_();
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS,
                getKind() == Kind.TNT_BALL ? 4.0F : 2.5F, 0.9F);
        AABB area = new AABB(at.f_82479_ - radius, at.f_82480_ - radius, at.f_82481_ - radius,
                at.f_82479_ + radius, at.f_82480_ + radius, at.f_82481_ + radius);
        List<Entity> caught = level.m_6249_(this, area,
                entity -> entity != directTarget && entity.m_6084_() && !entity.m_5833_());
        float maxDamage = blastDamage();
        for (Entity entity : caught) {
            Vec3 center = entity.m_20191_().m_82399_();
            double distance = center.m_82554_(at);
            if (distance > radius) continue;
            float damage = (float) (maxDamage * (1.0D - distance / radius));
            if (damage < 0.5F) continue;
            if (entity.m_6469_(damageSource(), damage) && entity instanceof LivingEntity living) {
                double awayX = center.f_82479_ - at.f_82479_;
                double awayZ = center.f_82481_ - at.f_82481_;
                if (awayX * awayX + awayZ * awayZ < 1.0E-4D) awayX = 0.01D;
                living.m_147240_(0.6D * (1.0D - distance / radius), -awayX, -awayZ);
                if (getKind() == Kind.INCENDIARY) living.m_20254_(6);
            }
        }
    }

    private float directDamage() {
        return switch (getKind()) {
            case BALLISTA -> 18.0F;
            case CANNON -> 16.0F;
            case TREBUCHET -> 14.0F;
            case TNT_BALL -> 8.0F;
            case INCENDIARY -> 6.0F;
            case MORTAR -> 12.0F;
            // A heavier block hits harder: tiers 1 to 4 give 9, 12, 15 and 18.
            case BLOCK_BALL -> 6.0F + 3.0F * Math.max(1, getBlockBallTier(m_7846_(), this.m_9236_(), this.m_20183_()));
        };
    }

    /**
     * The same radii the weapons' ally check assumes; the other kinds have none.
     */
    private double blastRadius() {
        return switch (getKind()) {
            case CANNON -> 4.25D;
            case TNT_BALL -> 3.25D;
            case INCENDIARY -> 5.0D;
            default -> 0.0D;
        };
    }

    private float blastDamage() {
        return switch (getKind()) {
            case CANNON -> 10.0F;
            case TNT_BALL -> 16.0F;
            case INCENDIARY -> 6.0F;
            default -> 0.0F;
        };
    }

    private double knockbackStrength() {
        return switch (getKind()) {
            case BALLISTA, TREBUCHET, BLOCK_BALL -> 0.8D;
            case CANNON, MORTAR -> 0.6D;
            default -> 0.3D;
        };
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Kind", getKind().name());
        ItemStack payload = this.f_19804_.m_135370_(PAYLOAD);
        if (!payload.m_41619_()) tag.m_128365_("Payload", payload.m_41739_(new CompoundTag()));
        tag.m_128350_("MaxHorizontalDistance", (float) maxHorizontalDistance);
        if (hasLaunchOrigin) {
            tag.m_128350_("LaunchX", (float) launchX);
            tag.m_128350_("LaunchZ", (float) launchZ);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(KIND, Kind.byName(tag.m_128461_("Kind")).ordinal());
        this.f_19804_.m_135381_(PAYLOAD, tag.m_128441_("Payload") ? ItemStack.m_41712_(tag.m_128469_("Payload")) : ItemStack.f_41583_);
        this.maxHorizontalDistance = Math.max(0.0F, tag.m_128457_("MaxHorizontalDistance"));
        this.hasLaunchOrigin = tag.m_128441_("LaunchX") && tag.m_128441_("LaunchZ");
        if (hasLaunchOrigin) {
            this.launchX = tag.m_128457_("LaunchX");
            this.launchZ = tag.m_128457_("LaunchZ");
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge spawn packet for a modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
