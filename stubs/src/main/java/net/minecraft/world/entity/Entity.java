// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Entity, only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = standin.Seeds.uuid();
    private double x;
    private double y;
    private double z;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private boolean onGround;
    public boolean horizontalCollision;
    @Nullable
    private RemovalReason removalReason;
    public boolean f_19794_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    protected final SynchedEntityData f_19804_;
    public boolean f_19850_;
    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean wasTouchingWater;
    private int remainingFireTicks;
    private boolean inLava;
    @Nullable
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.m_8097_();
    }

    // ---- identity ----

    /** getId */
    public int m_19879_() {
        return this.id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return this.uuid;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return this.type;
    }

    /** level */
    public Level m_9236_() {
        return this.level;
    }

    /** getServer */
    @Nullable
    public MinecraftServer m_20194_() {
        return this.level == null ? null : this.level.m_7654_();
    }

    /** damageSources: the level's damage source factory. */
    public DamageSources m_269291_() {
        return this.level.m_269111_();
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return this.f_19796_;
    }

    /** Forge: entity data kept across save/load under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (this.persistentData == null) {
            this.persistentData = new CompoundTag();
        }
        return this.persistentData;
    }

    // ---- synced data and saving ----

    /** defineSynchedData: subclasses define their synced values here (called by the constructor). */
    protected abstract void m_8097_();

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);

    /** getAddEntityPacket: one process shares entity objects, so no spawn packet is ever sent. */
    @Nullable
    public Packet<ClientGamePacketListener> m_5654_() {
        // Always null in this stub; in Minecraft every entity supplies a packet that spawns it on
        // clients.
        return null;
    }

    /** save: writes "id" and everything else; false for removed entities or types that are not saved. */
    public boolean m_20223_(CompoundTag tag) {
        // Minecraft's save refuses every passenger, and refuses a removed entity only when its
        // removal reason is not one that saves (chunk unloading still saves); here any removal
        // refuses, and a passenger is saved unless its vehicle is removed.
        if (this.removalReason != null || !this.type.canSerialize() || this.m_20159_() && this.vehicle.removalReason != null) {
            return false;
        }
        tag.m_128359_("id", this.type.id());
        this.m_20240_(tag);
        return true;
    }

    /** saveWithoutId: position, motion, rotation, UUID, name, flags, Forge data, then addAdditionalSaveData. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Minecraft stores position, motion and rotation as the lists "Pos", "Motion" and
        // "Rotation", writes "Fire" as a short and also saves keys such as "Air" and
        // "FallDistance", so tags written here do not match game saves.
        tag.m_128347_("PosX", this.x);
        tag.m_128347_("PosY", this.y);
        tag.m_128347_("PosZ", this.z);
        tag.m_128347_("MotionX", this.deltaMovement.f_82479_);
        tag.m_128347_("MotionY", this.deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", this.deltaMovement.f_82481_);
        tag.m_128350_("Yaw", this.yRot);
        tag.m_128350_("Pitch", this.xRot);
        tag.m_128379_("OnGround", this.onGround);
        tag.m_128362_("UUID", this.uuid);
        tag.m_128405_("Fire", this.remainingFireTicks);
        if (this.customName != null) {
            // Written as plain text; Minecraft serializes the name as a JSON text component, and
            // load here reads it back as a literal.
            tag.m_128359_("CustomName", this.customName.getString());
        }
        if (this.customNameVisible) {
            tag.m_128379_("CustomNameVisible", true);
        }
        if (this.noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        if (this.invulnerable) {
            tag.m_128379_("Invulnerable", true);
        }
        if (this.silent) {
            tag.m_128379_("Silent", true);
        }
        if (this.persistentData != null) {
            tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        }
        this.m_7380_(tag);
        return tag;
    }

    /** load: the inverse of saveWithoutId, then readAdditionalSaveData. */
    public void m_20258_(CompoundTag tag) {
        this.m_6034_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        this.f_19790_ = this.x;
        this.f_19791_ = this.y;
        this.f_19792_ = this.z;
        this.deltaMovement = new Vec3(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        this.m_146922_(tag.m_128457_("Yaw"));
        this.m_146926_(tag.m_128457_("Pitch"));
        this.m_5616_(this.yRot);
        this.m_5618_(this.yRot);
        this.onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) {
            this.uuid = tag.m_128342_("UUID");
        }
        this.remainingFireTicks = tag.m_128451_("Fire");
        this.customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.noGravity = tag.m_128471_("NoGravity");
        this.invulnerable = tag.m_128471_("Invulnerable");
        this.silent = tag.m_128471_("Silent");
        if (tag.m_128441_("ForgeData")) {
            this.persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        this.m_7378_(tag);
    }

    // ---- position and rotation ----

    /** getX */
    public double m_20185_() {
        return this.x;
    }

    /** getY */
    public double m_20186_() {
        return this.y;
    }

    /** getZ */
    public double m_20189_() {
        return this.z;
    }

    /** getY(scale): height fraction of the box above the feet. */
    public double m_20227_(double scale) {
        return this.y + this.m_20206_() * scale;
    }

    /** getEyeY */
    public double m_20188_() {
        return this.y + this.m_20192_();
    }

    /** getEyeHeight */
    public float m_20192_() {
        return this.m_20206_() * 0.85F;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(this.x, this.y, this.z);
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(this.x, this.m_20188_(), this.z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(this.x, this.y, this.z);
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return new ChunkPos(this.m_20183_());
    }

    /** setPos: moves the entity and its bounding box. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = this.makeBoundingBox();
    }

    /** moveTo(x, y, z, yRot, xRot): places the entity, old position and rotation included. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6034_(x, y, z);
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        this.m_146922_(yRot);
        this.m_146926_(xRot);
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        this.m_7678_(x, y, z, this.yRot, this.xRot);
        for (Entity passenger : this.passengers) {
            this.m_7332_(passenger);
        }
    }

    /** getYRot */
    public float m_146908_() {
        return this.yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return this.xRot;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    /** setXRot */
    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            // The clamp to -90..90 belongs to this stub; Minecraft's setXRot only rejects
            // non-finite values and clamps pitch elsewhere, when turning.
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
        }
    }

    /** setYHeadRot: plain entities have no separate head. */
    public void m_5616_(float yHeadRot) {
    }

    /** getYHeadRot */
    public float m_6080_() {
        return 0.0F;
    }

    /** setYBodyRot: plain entities have no separate body. */
    public void m_5618_(float yBodyRot) {
    }

    /** getDirection: the horizontal direction the entity faces. */
    public Direction m_6350_() {
        return Direction.m_122407_(Mth.m_14107_(this.yRot / 90.0D + 0.5D) & 3);
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        return this.m_20252_(1.0F);
    }

    /** getViewVector */
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored; Minecraft interpolates the rotation between the previous and
        // current tick for this vector.
        return this.calculateViewVector(this.xRot, this.viewYRot());
    }

    /** The yaw the entity looks along (living things look with their head). */
    protected float viewYRot() {
        return this.yRot;
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -yRot * ((float) Math.PI / 180.0F);
        float cosYaw = Mth.m_14089_(yaw);
        float sinYaw = Mth.m_14031_(yaw);
        float cosPitch = Mth.m_14089_(pitch);
        float sinPitch = Mth.m_14031_(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(this.m_20280_(other));
    }

    /** distanceToSqr(Entity) */
    public double m_20280_(Entity other) {
        return this.m_20275_(other.x, other.y, other.z);
    }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(Vec3) */
    public double m_20238_(Vec3 pos) {
        return this.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    // ---- bounding box ----

    /** getBoundingBox */
    public AABB m_20191_() {
        return this.bb;
    }

    /** getBbWidth */
    public float m_20205_() {
        return this.m_6095_().width * this.scaleFactor();
    }

    /** getBbHeight */
    public float m_20206_() {
        return this.m_6095_().height * this.scaleFactor();
    }

    /** Size multiplier (babies are half size). */
    protected float scaleFactor() {
        return 1.0F;
    }

    /** refreshDimensions: rebuilds the box after a size change. */
    public void m_6210_() {
        this.bb = this.makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        double half = (this.type == null ? 0.6F : this.m_20205_()) / 2.0D;
        double height = this.type == null ? 1.8F : this.m_20206_();
        return new AABB(this.x - half, this.y, this.z - half, this.x + half, this.y + height, this.z + half);
    }

    // ---- motion ----

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return this.deltaMovement;
    }

    /** setDeltaMovement(Vec3) */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** setDeltaMovement(x, y, z) */
    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    /** push: adds to the motion. */
    public void m_5997_(double x, double y, double z) {
        this.deltaMovement = this.deltaMovement.m_82520_(x, y, z);
    }

    /** onGround */
    public boolean m_20096_() {
        return this.onGround;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return this.noGravity;
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * move: a straight move by the given offset. Without noPhysics the move stops at solid blocks
     * (axis by axis: Y, then X, then Z), which also sets onGround and horizontalCollision.
     */
    public void m_6478_(MoverType moverType, Vec3 offset) {
        if (this.f_19794_ || this.level == null) {
            this.m_6034_(this.x + offset.f_82479_, this.y + offset.f_82480_, this.z + offset.f_82481_);
            this.horizontalCollision = false;
            this.afterMove();
            return;
        }
        // Minecraft's move also collides with entity shapes and the world border, steps up ledges,
        // tracks fall distance and applies block effects, and none of that happens here; it also
        // resolves the larger of the X and Z offsets first, where this stub always takes X before
        // Z.
        AABB box = this.bb;
        double dy = this.clampAxis(box, 1, offset.f_82480_);
        box = box.m_82386_(0.0D, dy, 0.0D);
        double dx = this.clampAxis(box, 0, offset.f_82479_);
        box = box.m_82386_(dx, 0.0D, 0.0D);
        double dz = this.clampAxis(box, 2, offset.f_82481_);
        boolean hitX = dx != offset.f_82479_;
        boolean hitY = dy != offset.f_82480_;
        boolean hitZ = dz != offset.f_82481_;
        this.m_6034_(this.x + dx, this.y + dy, this.z + dz);
        this.horizontalCollision = hitX || hitZ;
        this.onGround = hitY && offset.f_82480_ < 0.0D;
        if (hitX || hitY || hitZ) {
            this.deltaMovement = new Vec3(hitX ? 0.0D : this.deltaMovement.f_82479_,
                    hitY ? 0.0D : this.deltaMovement.f_82480_, hitZ ? 0.0D : this.deltaMovement.f_82481_);
        }
        this.afterMove();
    }

    private void afterMove() {
        for (Entity passenger : this.passengers) {
            this.m_7332_(passenger);
        }
    }

    /** How far the box may go along one axis (0 x, 1 y, 2 z) before it meets a solid block. */
    private double clampAxis(AABB box, int axis, double distance) {
        if (distance == 0.0D) {
            return 0.0D;
        }
        double eps = 1.0E-7D;
        double minX = box.f_82288_;
        double minY = box.f_82289_;
        double minZ = box.f_82290_;
        double maxX = box.f_82291_;
        double maxY = box.f_82292_;
        double maxZ = box.f_82293_;
        if (axis == 0) {
            if (distance > 0) maxX += distance; else minX += distance;
        } else if (axis == 1) {
            if (distance > 0) maxY += distance; else minY += distance;
        } else {
            if (distance > 0) maxZ += distance; else minZ += distance;
        }
        double allowed = distance;
        for (int bx = Mth.m_14107_(minX + eps); bx <= Mth.m_14107_(maxX - eps); bx++) {
            // One block lower too: a fence or wall below reaches half a block into this layer.
            for (int by = Mth.m_14107_(minY + eps) - 1; by <= Mth.m_14107_(maxY - eps); by++) {
                for (int bz = Mth.m_14107_(minZ + eps); bz <= Mth.m_14107_(maxZ - eps); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (!this.isSolid(pos)) {
                        continue;
                    }
                    // The block's collision shape, so a fence stops at 1.5 blocks and a closed gate at its bar.
                    AABB shape = this.level.m_8055_(pos).m_60812_(this.level, pos).boxAt(pos);
                    if (shape == null || shape.f_82288_ >= maxX - eps || shape.f_82291_ <= minX + eps
                            || shape.f_82289_ >= maxY - eps || shape.f_82292_ <= minY + eps
                            || shape.f_82290_ >= maxZ - eps || shape.f_82293_ <= minZ + eps) {
                        continue;
                    }
                    // Blocks the box already overlaps do not stop it (so nothing gets stuck inside one).
                    if (shape.m_82381_(box.m_82400_(-eps))) {
                        continue;
                    }
                    double lower = axis == 0 ? shape.f_82288_ : axis == 1 ? shape.f_82289_ : shape.f_82290_;
                    double upper = axis == 0 ? shape.f_82291_ : axis == 1 ? shape.f_82292_ : shape.f_82293_;
                    double boxMin = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
                    double boxMax = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
                    if (distance > 0 && lower >= boxMax - eps) {
                        allowed = Math.min(allowed, lower - boxMax);
                    } else if (distance < 0 && upper <= boxMin + eps) {
                        allowed = Math.max(allowed, upper - boxMin);
                    }
                }
            }
        }
        return allowed;
    }

    private boolean isSolid(BlockPos pos) {
        BlockState state = this.level.m_8055_(pos);
        return state != null && state.m_280555_();
    }

    /** isInWall: the eyes are inside a solid block. */
    public boolean m_5830_() {
        return !this.f_19794_ && this.level != null && this.isSolid(BlockPos.m_274561_(this.x, this.m_20188_(), this.z));
    }

    // ---- ticking ----

    /** tick */
    public void m_8119_() {
        this.m_6075_();
    }

    /** baseTick: counters, old position, fluid state, the void. */
    public void m_6075_() {
        if (this.vehicle != null && this.vehicle.m_213877_()) {
            this.m_8127_();
        }
        this.f_19797_++;
        this.f_19790_ = this.x;
        this.f_19791_ = this.y;
        this.f_19792_ = this.z;
        this.updateFluidState();
        // Minecraft's baseTick also hurts entities in lava and sets them alight, which this stub
        // never does.
        if (this.remainingFireTicks > 0 && this.level != null && !this.level.f_46443_) {
            if (this.wasTouchingWater) {
                this.remainingFireTicks = 0;
            } else {
                if (this.remainingFireTicks % 20 == 0) {
                    this.m_6469_(this.m_269291_().m_269549_(), 1.0F);
                }
                this.remainingFireTicks--;
            }
        }
        if (this.vehicle != null) {
            this.vehicle.m_7332_(this);
        }
        if (this.level != null && this.y < this.level.m_141937_() - 64) {
            this.m_146870_();
        }
    }

    private void updateFluidState() {
        if (this.level == null) {
            return;
        }
        BlockPos feet = BlockPos.m_274561_(this.x, this.y + 0.1D, this.z);
        // Only the block at the feet is tested; Minecraft measures fluid height over the whole box
        // and pushes the entity with flowing fluid.
        this.wasTouchingWater = this.level.m_6425_(feet).m_205070_(FluidTags.f_13131_);
        this.inLava = this.level.m_6425_(feet).m_205070_(FluidTags.f_13132_);
    }

    /** isInWater */
    public boolean m_20069_() {
        return this.wasTouchingWater;
    }

    /** isInWaterOrBubble */
    public boolean m_20072_() {
        // Same as isInWater here; Minecraft also answers true inside a bubble column.
        return this.wasTouchingWater;
    }

    /** isInLava */
    public boolean m_20077_() {
        return this.inLava;
    }

    /** setSecondsOnFire: burns (1 damage a second) until then, or until it gets into water. */
    public void m_20254_(int seconds) {
        // Minecraft shortens this time for living entities wearing Fire Protection; no armour is
        // consulted here.
        this.remainingFireTicks = Math.max(this.remainingFireTicks, seconds * 20);
    }

    // ---- removal ----

    /** remove */
    public void m_142687_(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
        // Minecraft makes passengers dismount for every reason, decides whether to leave the
        // vehicle from the stored reason, and notifies the level's removal callback; here both
        // happen only when the new reason destroys, and no callback runs.
        if (reason.m_146965_()) {
            this.m_20153_();
            this.m_8127_();
        }
    }

    /** discard */
    public void m_146870_() {
        this.m_142687_(RemovalReason.DISCARDED);
    }

    /** isRemoved */
    public boolean m_213877_() {
        return this.removalReason != null;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !this.m_213877_();
    }

    // ---- names ----

    /** getName */
    public Component m_7755_() {
        return this.customName != null ? this.customName : this.getTypeName();
    }

    protected Component getTypeName() {
        return Component.m_237115_(this.type.m_20675_());
    }

    /** getDisplayName */
    public Component m_5446_() {
        return this.m_7755_();
    }

    /** getCustomName */
    @Nullable
    public Component m_7770_() {
        return this.customName;
    }

    /** hasCustomName */
    public boolean m_8077_() {
        return this.customName != null;
    }

    /** shouldShowName: a custom name set visible. */
    public boolean m_6052_() {
        return this.m_20151_() && this.m_8077_();
    }

    /** setCustomName */
    public void m_6593_(@Nullable Component name) {
        this.customName = name;
    }

    /** setCustomNameVisible */
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /** isCustomNameVisible */
    public boolean m_20151_() {
        return this.customNameVisible;
    }

    // ---- flags ----

    /** isInvulnerable */
    public boolean m_20147_() {
        return this.invulnerable;
    }

    /** isInvulnerableTo: creative-only damage aside, invulnerable entities take none. */
    public boolean m_6673_(DamageSource source) {
        // Minecraft also lets damage tagged to bypass invulnerability through and treats fire
        // damage to fire-immune entities as blocked; only the creative-player exception is checked
        // here.
        return this.m_213877_() || this.m_20147_() && !(source.m_7639_() instanceof Player player && player.m_150110_().f_35937_);
    }

    /** isSilent */
    public boolean m_20067_() {
        return this.silent;
    }

    /** isInvisible */
    public boolean m_20145_() {
        // Always false here; Minecraft reads a synced flag that potions and setInvisible change.
        return false;
    }

    /** isInvisibleTo */
    public boolean m_20177_(Player player) {
        return !player.m_5833_() && this.m_20145_();
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return this.shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    /** isCrouching */
    public boolean m_6047_() {
        // Follows the shift key here; Minecraft answers from the crouching pose.
        return this.shiftKeyDown;
    }

    /** isSprinting */
    public boolean m_20142_() {
        return this.sprinting;
    }

    /** setSprinting */
    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** isSwimming */
    public boolean m_6069_() {
        // Always false here; Minecraft reads a synced swimming flag.
        return false;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return false;
    }

    /** isPickable */
    public boolean m_6087_() {
        return false;
    }

    /** getPickRadius: how much larger than the box projectiles and picks see it. */
    public float m_6143_() {
        return 0.0F;
    }

    /** canBeCollidedWith */
    public boolean m_5829_() {
        return false;
    }

    /** canCollideWith */
    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !this.m_20365_(other);
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }

    /** isAttackable */
    public boolean m_6097_() {
        return true;
    }

    /** getPistonPushReaction */
    public PushReaction m_7752_() {
        return PushReaction.NORMAL;
    }

    /** isAlliedTo */
    public boolean m_7307_(Entity other) {
        // Always false here; Minecraft compares the two entities' teams.
        return false;
    }

    /** isControlledByLocalInstance */
    public boolean m_6109_() {
        return this.level != null && !this.level.f_46443_;
    }

    // ---- interaction ----

    /** interact */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** getSlot: numbered slots (equipment, saddle, horse armour); NULL when there is none. */
    public SlotAccess m_141942_(int slot) {
        return SlotAccess.f_147290_;
    }

    /** spawnAtLocation: drops the stack as an item entity at this entity's feet. */
    @Nullable
    public ItemEntity m_19983_(ItemStack stack) {
        return this.m_5552_(stack, 0.0F);
    }

    /** spawnAtLocation(stack, yOffset) */
    @Nullable
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || this.level.f_46443_) {
            return null;
        }
        ItemEntity item = new ItemEntity(this.level, this.x, this.y + yOffset, this.z, stack);
        item.m_32060_();
        this.level.m_7967_(item);
        return item;
    }

    /** playSound: at the entity, in its sound source. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!this.m_20067_()) {
            this.level.m_6263_(null, this.x, this.y, this.z, sound, this.m_5720_(), volume, pitch);
        }
    }

    /** getSoundSource */
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    /** pick: what the entity looks at, up to the distance (blocks, optionally fluids). */
    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 eye = this.m_146892_();
        Vec3 view = this.m_20252_(partialTick);
        Vec3 end = eye.m_82520_(view.f_82479_ * distance, view.f_82480_ * distance, view.f_82481_ * distance);
        return this.level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- riding ----

    /** startRiding */
    public boolean m_20329_(Entity vehicle) {
        return this.m_7998_(vehicle, false);
    }

    /** startRiding(vehicle, force) */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) {
            return false;
        }
        for (Entity root = vehicle; root != null; root = root.vehicle) {
            if (root == this) {
                return false;
            }
        }
        // Only canAddPassenger is asked; unless forced, Minecraft also requires canRide (not
        // sneaking, no boarding cooldown) and posts a Forge mount event.
        if (!force && !vehicle.m_7310_(this)) {
            return false;
        }
        if (this.m_20159_()) {
            this.m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        vehicle.m_7332_(this);
        return true;
    }

    /** stopRiding */
    public void m_8127_() {
        if (this.vehicle != null) {
            Entity old = this.vehicle;
            this.vehicle = null;
            old.m_20351_(this);
            if (this instanceof LivingEntity living && !old.m_213877_()) {
                Vec3 exit = old.m_7688_(living);
                this.m_6034_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
            }
        }
    }

    /** addPassenger */
    protected void m_20348_(Entity passenger) {
        if (passenger.m_20202_() != this) {
            throw new IllegalStateException("A passenger is added by its own startRiding call");
        }
        if (!this.passengers.contains(passenger)) {
            // Always appended here; on the server, Minecraft puts a player first when the current
            // first passenger is not a player.
            this.passengers.add(passenger);
        }
    }

    /** removePassenger */
    protected void m_20351_(Entity passenger) {
        this.passengers.remove(passenger);
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(this.passengers)) {
            passenger.m_8127_();
        }
    }

    /** canAddPassenger */
    protected boolean m_7310_(Entity passenger) {
        return this.passengers.isEmpty();
    }

    /** getPassengers */
    public List<Entity> m_20197_() {
        return List.copyOf(this.passengers);
    }

    /** getFirstPassenger */
    @Nullable
    public Entity m_146895_() {
        return this.passengers.isEmpty() ? null : this.passengers.get(0);
    }

    /** getVehicle */
    @Nullable
    public Entity m_20202_() {
        return this.vehicle;
    }

    /** getRootVehicle */
    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    /** isPassenger */
    public boolean m_20159_() {
        return this.vehicle != null;
    }

    /** isVehicle */
    public boolean m_20160_() {
        return !this.passengers.isEmpty();
    }

    /** hasPassenger */
    public boolean m_20363_(Entity entity) {
        return this.passengers.contains(entity);
    }

    /** isPassengerOfSameVehicle */
    public boolean m_20365_(Entity other) {
        return this.m_20201_() == other.m_20201_();
    }

    /** getControllingPassenger */
    @Nullable
    public LivingEntity m_6688_() {
        return null;
    }

    /** getPassengersRidingOffset: seat height above the feet. */
    public double m_6048_() {
        return this.m_20206_() * 0.75D;
    }

    /** getMyRidingOffset: how far below the seat this entity sits. */
    public double m_6049_() {
        return 0.0D;
    }

    /** positionRider */
    public void m_7332_(Entity passenger) {
        this.m_19956_(passenger, Entity::m_6034_);
    }

    /** positionRider(passenger, moveFunction): puts the rider on the seat. */
    protected void m_19956_(Entity passenger, MoveFunction moveFunction) {
        if (this.m_20363_(passenger)) {
            double seatY = this.y + this.m_6048_() + passenger.m_6049_();
            moveFunction.m_20372_(passenger, this.x, seatY, this.z);
        }
    }

    /** getDismountLocationForPassenger */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(this.x, this.bb.f_82292_, this.z);
    }

    /** Forge: whether riders are drawn sitting. */
    public boolean shouldRiderSit() {
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "['" + this.m_7755_().getString() + "'/" + this.id
                + ", x=" + String.format("%.2f", this.x) + ", y=" + String.format("%.2f", this.y)
                + ", z=" + String.format("%.2f", this.z) + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        /**
         * Only the destroy flag exists here; Minecraft's RemovalReason also says whether the
         * entity is still saved, which is true only for UNLOADED_TO_CHUNK.
         */
        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        /** shouldDestroy */
        public boolean m_146965_() {
            return this.destroy;
        }

    }

    @FunctionalInterface
    public interface MoveFunction {
        /** accept: place the passenger at x, y, z. */
        void m_20372_(Entity passenger, double x, double y, double z);
    }
}
