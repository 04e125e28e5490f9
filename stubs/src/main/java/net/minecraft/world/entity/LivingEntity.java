// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.LivingEntity, only what the mod calls.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

/**
 * Keeps health, hand and armour items, the item in use and the bed position in plain fields, where
 * Minecraft keeps health in synched entity data, and saves health, equipment and the bed position
 * in the entity's tag. hurt, die and tick run in Minecraft's order with the Forge events. Several
 * parts are left out, and each is noted where it occurs.
 */
public abstract class LivingEntity extends Entity {
    /** NBT type id of compound tags (for reading lists of them). */
    private static final int COMPOUND_TAG = 10;
    private final AttributeMap attributes;
    private final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};
    private final ItemStack[] armorItems = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    protected Brain<?> brain = new Brain<>();
    private float health;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public int f_20916_;
    public int f_20919_;
    public int invulnerableTime;
    private float lastHurt;
    protected boolean dead;
    protected boolean jumping;
    private int noJumpDelay;
    protected int noActionTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    @Nullable
    private Player lastHurtByPlayer;
    private ItemStack useItem = ItemStack.f_41583_;
    @Nullable
    private InteractionHand usedHand;
    private int useItemTicks;
    public boolean swinging;
    public int swingTime;
    @Nullable
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.m_22297_(type).createMap();
        this.health = this.m_21233_();
        this.f_19850_ = true;
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
    }

    /** createLivingAttributes */
    public static AttributeSupplier.Builder m_21183_() {
        return new AttributeSupplier.Builder()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_);
    }

    // ---- attributes and health ----

    /** getAttribute */
    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return this.attributes.m_22146_(attribute);
    }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) {
        return this.attributes.m_22181_(attribute);
    }

    /** getHealth */
    public float m_21223_() {
        return this.health;
    }

    /** setHealth: kept between 0 and the max health. */
    public void m_21153_(float health) {
        this.health = Mth.m_14036_(health, 0.0F, this.m_21233_());
    }

    /** getMaxHealth */
    public final float m_21233_() {
        AttributeInstance instance = this.attributes.m_22146_(Attributes.f_22276_);
        return instance == null ? 20.0F : (float) instance.m_22135_();
    }

    /** heal */
    public void m_5634_(float amount) {
        // No LivingHealEvent is posted, unlike Forge, so listeners cannot change or cancel
        // healing.
        if (this.m_21223_() > 0.0F) {
            this.m_21153_(this.m_21223_() + amount);
        }
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return this.m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !this.m_213877_() && this.m_21223_() > 0.0F;
    }

    /** getArmorValue: the armour attribute plus the defense of worn armour items. */
    public int m_21230_() {
        double armor = this.m_21051_(Attributes.f_22284_) == null ? 0.0D : this.m_21133_(Attributes.f_22284_);
        // Armour items add their defense directly here, while Minecraft counts worn armour only
        // through attribute modifiers on the armour attribute.
        for (ItemStack stack : this.armorItems) {
            if (stack.m_41720_() instanceof ArmorItem armorItem) {
                armor += armorItem.getDefense();
            }
        }
        return Mth.m_14107_(armor);
    }

    /** getBrain */
    public Brain<?> m_6274_() {
        return this.brain;
    }

    // ---- equipment ----

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? this.handItems[slot.m_20749_()] : this.armorItems[slot.m_20749_()];
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
            this.handItems[slot.m_20749_()] = stack;
        } else {
            this.armorItems[slot.m_20749_()] = stack;
        }
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return this.m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        this.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return this.m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return this.m_6844_(EquipmentSlot.OFFHAND);
    }

    /** getMainArm */
    public HumanoidArm m_5737_() {
        // Always RIGHT here; in Minecraft each subclass decides, and a mob can be left-handed.
        return HumanoidArm.RIGHT;
    }

    /** broadcastBreakEvent(slot): the item in that slot just broke (a client effect only). */
    public void m_21166_(EquipmentSlot slot) {
    }

    /** broadcastBreakEvent(hand) */
    public void m_21190_(InteractionHand hand) {
        this.m_21166_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        EquipmentSlot equipmentSlot = switch (slot) {
            case 98 -> EquipmentSlot.MAINHAND;
            case 99 -> EquipmentSlot.OFFHAND;
            case 100 -> EquipmentSlot.FEET;
            case 101 -> EquipmentSlot.LEGS;
            case 102 -> EquipmentSlot.CHEST;
            case 103 -> EquipmentSlot.HEAD;
            default -> null;
        };
        if (equipmentSlot == null) {
            return super.m_141942_(slot);
        }
        return new SlotAccess() {
            @Override
            public ItemStack m_142196_() {
                return LivingEntity.this.m_6844_(equipmentSlot);
            }

            @Override
            public boolean m_142104_(ItemStack stack) {
                LivingEntity.this.m_8061_(equipmentSlot, stack);
                return true;
            }
        };
    }

    // ---- using items (shields, bows, food) ----

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = this.m_21120_(hand);
        if (!stack.m_41619_() && !this.m_6117_()) {
            this.useItem = stack;
            this.usedHand = hand;
            this.useItemTicks = 0;
        }
    }

    /** stopUsingItem */
    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.usedHand = null;
        this.useItemTicks = 0;
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return !this.useItem.m_41619_();
    }

    /** getUseItem */
    public ItemStack m_21211_() {
        return this.useItem;
    }

    /** getUsedItemHand */
    public InteractionHand m_7655_() {
        return this.usedHand == null ? InteractionHand.MAIN_HAND : this.usedHand;
    }

    /** isBlocking: raising a shield for at least 5 ticks. */
    public boolean m_21254_() {
        return this.m_6117_() && this.useItem.m_41780_() == UseAnim.BLOCK && this.useItemTicks >= 5;
    }

    private void updateUsingItem() {
        if (!this.m_6117_()) {
            return;
        }
        if (this.useItem != this.m_21120_(this.m_7655_())) {
            this.m_5810_();
            return;
        }
        // Only counts ticks: unlike Minecraft, use never runs out and nothing is called on the
        // item each tick, so food and drink are never finished.
        this.useItemTicks++;
    }

    /** swing */
    public void m_6674_(InteractionHand hand) {
        // The hand is ignored and nothing is sent to clients; tick ends the swing after 6 ticks.
        this.swinging = true;
        this.swingTime = 0;
    }

    // ---- combat ----

    /** getLastHurtByMob */
    @Nullable
    public LivingEntity m_21188_() {
        return this.lastHurtByMob;
    }

    /** getLastHurtByMobTimestamp */
    public int m_21213_() {
        return this.lastHurtByMobTimestamp;
    }

    /** setLastHurtByMob */
    public void m_6703_(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = this.f_19797_;
    }

    /** getLastHurtMob */
    @Nullable
    public LivingEntity m_21214_() {
        return this.lastHurtMob;
    }

    /** setLastHurtMob */
    public void m_21335_(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
    }

    /** getKillCredit */
    @Nullable
    public LivingEntity m_21232_() {
        if (this.lastHurtByPlayer != null) {
            return this.lastHurtByPlayer;
        }
        return this.lastHurtByMob;
    }

    /** canAttackType */
    public boolean m_6549_(EntityType<?> type) {
        return true;
    }

    /** hasLineOfSight: no solid block between the eyes. */
    public boolean m_142582_(Entity entity) {
        if (entity.m_9236_() != this.m_9236_()) {
            return false;
        }
        Vec3 from = new Vec3(this.m_20185_(), this.m_20188_(), this.m_20189_());
        Vec3 to = new Vec3(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        if (to.m_82554_(from) > 128.0D) {
            return false;
        }
        return this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** knockback: pushes away along (-x, -z), less by the knockback resistance. */
    public void m_147240_(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted here, unlike Forge, so listeners cannot change or
        // cancel knockback.
        strength *= 1.0D - (this.m_21051_(Attributes.f_22278_) == null ? 0.0D : this.m_21133_(Attributes.f_22278_));
        if (strength <= 0.0D) {
            return;
        }
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-5D) {
            return;
        }
        Vec3 old = this.m_20184_();
        Vec3 push = new Vec3(x / length * strength, 0.0D, z / length * strength);
        this.m_20334_(old.f_82479_ / 2.0D - push.f_82479_,
                this.m_20096_() ? Math.min(0.4D, old.f_82480_ / 2.0D + strength) : old.f_82480_,
                old.f_82481_ / 2.0D - push.f_82481_);
    }

    /**
     * hurt: LivingAttackEvent, shield (ShieldBlockEvent), invulnerability frames, actuallyHurt
     * (LivingHurtEvent, armour, LivingDamageEvent, health), attacker memory, knockback, death.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source))) {
            return false;
        }
        if (this.m_6673_(source) || this.m_9236_().f_46443_ || this.m_21224_()) {
            return false;
        }
        if (this.m_5803_()) {
            this.m_5796_();
        }
        this.noActionTime = 0;
        boolean blocked = false;
        if (amount > 0.0F && this.m_21275_(source)) {
            ShieldBlockEvent event = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shieldTakesDamage()) {
                    this.m_7909_(amount);
                }
                amount -= event.getBlockedDamage();
                if (!source.isProjectile() && source.m_7640_() instanceof LivingEntity attacker) {
                    this.m_6728_(attacker);
                }
                blocked = amount <= 0.0F;
            }
        }
        boolean fresh = true;
        if (this.invulnerableTime > 10) {
            if (amount <= this.lastHurt) {
                return false;
            }
            this.m_6475_(source, amount - this.lastHurt);
            this.lastHurt = amount;
            fresh = false;
        } else {
            this.lastHurt = amount;
            this.invulnerableTime = 20;
            this.m_6475_(source, amount);
            this.f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living) {
                this.m_6703_(living);
            }
            if (attacker instanceof Player player) {
                this.lastHurtByPlayer = player;
            }
        }
        if (fresh && attacker != null && attacker != this) {
            double dx = attacker.m_20185_() - this.m_20185_();
            double dz = attacker.m_20189_() - this.m_20189_();
            while (dx * dx + dz * dz < 1.0E-4D) {
                dx = (this.f_19796_.m_188500_() - this.f_19796_.m_188500_()) * 0.01D;
                dz = (this.f_19796_.m_188500_() - this.f_19796_.m_188500_()) * 0.01D;
            }
            this.m_147240_(0.4D, dx, dz);
        }
        // Dying goes straight to die; Minecraft first looks for a totem of undying in either hand.
        if (this.m_21224_()) {
            this.m_6667_(source);
        }
        return !blocked || amount > 0.0F;
    }

    /** actuallyHurt */
    protected void m_6475_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return;
        }
        LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(hurtEvent) ? 0.0F : hurtEvent.getAmount();
        if (amount <= 0.0F) {
            return;
        }
        // Only armour is applied; Minecraft also applies the Resistance effect and protection
        // enchantments and takes from absorption hearts before health.
        amount = this.m_21161_(source, amount);
        LivingDamageEvent damageEvent = new LivingDamageEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(damageEvent) ? 0.0F : damageEvent.getAmount();
        if (amount != 0.0F) {
            this.m_21153_(this.m_21223_() - amount);
        }
    }

    /** getDamageAfterArmorAbsorb: vanilla's armour formula (armour and toughness). */
    protected float m_21161_(DamageSource source, float amount) {
        if (source.bypassesArmor()) {
            return amount;
        }
        float armor = this.m_21230_();
        float toughness = this.m_21051_(Attributes.f_22285_) == null ? 0.0F : (float) this.m_21133_(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.m_14036_(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - g / 25.0F);
    }

    /** isDamageSourceBlocked: blocking with a shield, the source in front. */
    public boolean m_21275_(DamageSource source) {
        if (!this.m_21254_()) {
            return false;
        }
        Vec3 sourcePos = source.m_7270_();
        if (sourcePos == null) {
            return false;
        }
        Vec3 view = this.m_20252_(1.0F);
        Vec3 toSource = new Vec3(sourcePos.f_82479_ - this.m_20185_(), 0.0D, sourcePos.f_82481_ - this.m_20189_());
        if (toSource.m_82556_() < 1.0E-8D) {
            return true;
        }
        toSource = toSource.m_82541_();
        return toSource.f_82479_ * view.f_82479_ + toSource.f_82481_ * view.f_82481_ > 0.0D;
    }

    /** hurtCurrentlyUsedShield: only players wear their shield down here. */
    protected void m_7909_(float damage) {
    }

    /** blockUsingShield: pushes the attacker back. */
    protected void m_6728_(LivingEntity attacker) {
        attacker.m_147240_(0.5D, attacker.m_20185_() - this.m_20185_(), attacker.m_20189_() - this.m_20189_());
    }

    /** die: LivingDeathEvent (canceling keeps it alive), then drops; the body is removed 20 ticks later. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        if (this.m_213877_() || this.dead) {
            return;
        }
        this.dead = true;
        if (this.m_5803_()) {
            this.m_5796_();
        }
        LivingEntity killer = this.m_21232_();
        if (source.m_7639_() instanceof LivingEntity direct) {
            killer = direct;
        }
        if (killer != null) {
            killer.m_5993_(this, source);
        }
        if (!this.m_9236_().f_46443_) {
            this.m_6668_(source);
        }
    }

    /** awardKillScore: the killer learns of its kill. */
    public void m_5993_(Entity killed, DamageSource source) {
    }

    /** dropAllDeathLoot */
    protected void m_6668_(DamageSource source) {
        this.m_7625_(source, this.lastHurtByPlayer != null);
        // Looting is always 0 and no LivingDropsEvent is posted, unlike Forge, so drops go
        // straight into the level.
        this.m_7472_(source, 0, this.lastHurtByPlayer != null);
        this.m_5907_();
    }

    /** dropFromLootTable: the plain drops of this kind of creature. */
    protected void m_7625_(DamageSource source, boolean byPlayer) {
        for (ItemStack stack : this.deathLoot()) {
            this.m_19983_(stack);
        }
    }

    /** The items this creature leaves when it dies (its loot table). */
    protected List<ItemStack> deathLoot() {
        return List.of();
    }

    /** dropCustomDeathLoot */
    protected void m_7472_(DamageSource source, int looting, boolean byPlayer) {
    }

    /** dropEquipment */
    protected void m_5907_() {
    }

    // ---- sleeping ----

    /** getSleepingPos */
    public Optional<BlockPos> m_21257_() {
        return Optional.ofNullable(this.sleepingPos);
    }

    /** isSleeping */
    public boolean m_5803_() {
        return this.sleepingPos != null;
    }

    /** startSleeping: lies on the bed and marks it occupied. */
    public void m_5802_(BlockPos pos) {
        if (this.m_20159_()) {
            this.m_8127_();
        }
        this.setBedOccupied(pos, true);
        this.sleepingPos = pos.m_7949_();
        this.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.6875D, pos.m_123343_() + 0.5D);
        this.m_20334_(0.0D, 0.0D, 0.0D);
    }

    /** stopSleeping: frees the bed and stands up beside it. */
    public void m_5796_() {
        BlockPos pos = this.sleepingPos;
        if (pos == null) {
            return;
        }
        this.setBedOccupied(pos, false);
        this.sleepingPos = null;
        this.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.6875D, pos.m_123343_() + 0.5D);
        BlockState state = this.m_9236_().m_8055_(pos);
        if (state.m_60734_() instanceof BedBlock) {
            Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
            for (Direction side : new Direction[]{facing.m_122427_(), facing.m_122428_(), facing, facing.m_122424_()}) {
                BlockPos stand = pos.m_121945_(side);
                if (!this.m_9236_().m_8055_(stand).m_280555_() && !this.m_9236_().m_8055_(stand.m_7494_()).m_280555_()) {
                    this.m_6034_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D);
                    break;
                }
            }
        }
    }

    private void setBedOccupied(BlockPos pos, boolean occupied) {
        Level level = this.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof BedBlock)) {
            return;
        }
        level.m_7731_(pos, state.m_61124_(BedBlock.f_49441_, occupied), 3);
        Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
        BlockPos other = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? pos.m_121945_(facing.m_122424_()) : pos.m_121945_(facing);
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60734_() instanceof BedBlock) {
            level.m_7731_(other, otherState.m_61124_(BedBlock.f_49441_, occupied), 3);
        }
    }

    // ---- rotation ----

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public float m_6080_() {
        return this.f_20885_;
    }

    @Override
    protected float viewYRot() {
        return this.f_20885_;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // ---- ticking ----

    /** tick: LivingTickEvent first (canceling skips the whole living tick), then the base tick and aiStep. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        this.updateUsingItem();
        if (this.swinging && ++this.swingTime >= 6) {
            this.swinging = false;
            this.swingTime = 0;
        }
        if (!this.m_213877_()) {
            this.m_8107_();
        }
        this.f_20884_ = this.f_20883_;
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (this.f_20916_ > 0) {
            this.f_20916_--;
        }
        if (this.invulnerableTime > 0) {
            this.invulnerableTime--;
        }
        if (this.m_21224_() && this.m_9236_() != null) {
            this.m_6153_();
        }
        if (this.lastHurtByMob != null && (!this.lastHurtByMob.m_6084_() || this.f_19797_ - this.lastHurtByMobTimestamp > 100)) {
            this.m_6703_(null);
        }
        if (this.lastHurtMob != null && !this.lastHurtMob.m_6084_()) {
            this.lastHurtMob = null;
        }
        if (this.lastHurtByPlayer != null && this.f_19797_ - this.lastHurtByMobTimestamp > 100) {
            this.lastHurtByPlayer = null;
        }
    }

    /** tickDeath: the body stays 20 ticks, then is removed. */
    protected void m_6153_() {
        this.f_20919_++;
        if (this.f_20919_ >= 20 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    /** aiStep: AI (server side), jumping, then travel. */
    public void m_8107_() {
        if (this.noJumpDelay > 0) {
            this.noJumpDelay--;
        }
        if (this.m_21224_()) {
            this.jumping = false;
        } else if (!this.m_9236_().f_46443_) {
            this.m_6140_();
        }
        if (this.jumping && this.m_20096_() && this.noJumpDelay == 0) {
            this.m_6135_();
            this.noJumpDelay = 10;
        }
        if (!this.m_20159_() && !this.m_5803_()) {
            this.m_7023_(Vec3.f_82478_);
        }
    }

    /** serverAiStep: mobs think here. */
    protected void m_6140_() {
    }

    /** setJumping */
    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }

    /** jumpFromGround */
    protected void m_6135_() {
        // Always 0.42 upward, with no sprint boost, Jump Boost or block jump factor, and no
        // LivingJumpEvent, unlike Minecraft with Forge.
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_, 0.42D, motion.f_82481_);
    }

    /** travel: moves by the motion, then gravity and friction (water slows and buoys). */
    public void m_7023_(Vec3 input) {
        double gravity = this.m_20068_() ? 0.0D : 0.08D;
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 motion = this.m_20184_();
        if (this.m_20069_()) {
            this.m_20334_(motion.f_82479_ * 0.8D, motion.f_82480_ * 0.8D - gravity / 16.0D, motion.f_82481_ * 0.8D);
            // Swimming into a bank with room above it lifts the body out of the water.
            if (this.horizontalCollision && this.m_9236_().m_45756_(this, this.m_20191_().m_82386_(0.0D, 0.6D, 0.0D))) {
                this.m_20334_(this.m_20184_().f_82479_, 0.3D, this.m_20184_().f_82481_);
            }
        } else {
            // Ground friction is fixed at 0.546 whatever the block, while Minecraft multiplies the
            // block's own friction by 0.91 (0.6 on most blocks gives 0.546, but ice does not). The
            // input vector is ignored, so only existing motion moves the body.
            double friction = this.m_20096_() ? 0.546D : 0.91D;
            this.m_20334_(motion.f_82479_ * friction, (motion.f_82480_ - gravity) * 0.98D, motion.f_82481_ * friction);
        }
    }

    @Override
    protected float scaleFactor() {
        return this.m_6162_() ? 0.5F : 1.0F;
    }

    /** isBaby */
    public boolean m_6162_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public boolean m_6094_() {
        // Unlike Minecraft, being on a ladder or vine does not stop pushing.
        return this.m_6084_() && !this.m_5833_();
    }

    @Override
    public float m_20192_() {
        return this.m_20206_() * 0.85F;
    }

    // ---- saving ----

    /** defineSynchedData: living entities keep their values in fields. */
    @Override
    protected void m_8097_() {
    }

    /** addAdditionalSaveData: health, attributes, equipment, sleeping place, brain memories. */
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", this.m_21223_());
        tag.m_128405_("HurtTime", this.f_20916_);
        tag.m_128405_("DeathTime", this.f_20919_);
        tag.m_128365_("Attributes", this.attributes.m_22180_());
        // Equipment is saved for every living entity here; in Minecraft, Mob writes HandItems and
        // ArmorItems and players keep theirs in the inventory.
        ListTag hands = new ListTag();
        for (ItemStack stack : this.handItems) {
            hands.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("HandItems", hands);
        ListTag armor = new ListTag();
        for (ItemStack stack : this.armorItems) {
            armor.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("ArmorItems", armor);
        if (this.sleepingPos != null) {
            tag.m_128405_("SleepingX", this.sleepingPos.m_123341_());
            tag.m_128405_("SleepingY", this.sleepingPos.m_123342_());
            tag.m_128405_("SleepingZ", this.sleepingPos.m_123343_());
        }
        this.brain.save(tag);
    }

    /** readAdditionalSaveData */
    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Attributes")) {
            this.attributes.m_22168_(tag.m_128437_("Attributes", COMPOUND_TAG));
        }
        ListTag hands = tag.m_128437_("HandItems", COMPOUND_TAG);
        for (int i = 0; i < this.handItems.length && i < hands.size(); i++) {
            this.handItems[i] = ItemStack.m_41712_(hands.m_128728_(i));
        }
        ListTag armor = tag.m_128437_("ArmorItems", COMPOUND_TAG);
        for (int i = 0; i < this.armorItems.length && i < armor.size(); i++) {
            this.armorItems[i] = ItemStack.m_41712_(armor.m_128728_(i));
        }
        if (tag.m_128441_("Health")) {
            this.m_21153_(tag.m_128457_("Health"));
        }
        this.f_20916_ = tag.m_128451_("HurtTime");
        this.f_20919_ = tag.m_128451_("DeathTime");
        if (tag.m_128441_("SleepingX")) {
            this.sleepingPos = new BlockPos(tag.m_128451_("SleepingX"), tag.m_128451_("SleepingY"), tag.m_128451_("SleepingZ"));
        }
        this.brain.load(tag);
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
    }
}
