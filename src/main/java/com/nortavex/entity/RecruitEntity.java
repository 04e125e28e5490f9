/*
 * Models a hired villager on the server and mirrors into synced entity data whatever screens and
 * renderers must read. Owner, profession, class, progression, needs and courier routes sit in that
 * synced data. Orders, formations, fire control, command leases and received auras sit in plain
 * fields that the NBT save and load methods copy by hand. The registered goals read this state
 * through getters, and setters normalise nulls and clamp ranges. Each server update runs display
 * timers, needs, a staggered once-a-second aura refresh, pillar and dismissal handling, mount
 * upkeep and work pickup, and it rebuilds attribute base values when attributesDirty is set.
 */
package com.nortavex.entity;

import com.mojang.logging.LogUtils;
import com.nortavex.config.ServerConfig;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.diagnostic.ItemPickupDiagnostics;
import com.nortavex.entity.ai.AnimalFarmerGateGoal;
import com.nortavex.entity.ai.AnimalFarmerWorkGoal;
import com.nortavex.entity.ai.CookWorkGoal;
import com.nortavex.entity.ai.CourierTradeGoal;
import com.nortavex.entity.ai.FarmerWorkGoal;
import com.nortavex.entity.ai.FishermanWorkGoal;
import com.nortavex.entity.ai.LumberjackPillar;
import com.nortavex.entity.ai.LumberjackWorkGoal;
import com.nortavex.entity.ai.MinerWorkGoal;
import com.nortavex.entity.ai.RecruitBoatController;
import com.nortavex.entity.ai.RecruitCombatGoal;
import com.nortavex.entity.ai.RecruitEscapeFluidGoal;
import com.nortavex.entity.ai.RecruitFollowOwnerGoal;
import com.nortavex.entity.ai.RecruitHoldPositionGoal;
import com.nortavex.entity.ai.RecruitIdleWorkGoal;
import com.nortavex.entity.ai.RecruitSiegeWeaponGoal;
import com.nortavex.entity.ai.RecruitSleepAtHomeGoal;
import com.nortavex.entity.ai.RecruitSmartCommandAI;
import com.nortavex.entity.ai.RecruitStayGoal;
import com.nortavex.entity.ai.RecruitStorageGoal;
import com.nortavex.entity.ai.RecruitStrategicFireGoal;
import com.nortavex.entity.ai.RecruitTacticalMoveGoal;
import com.nortavex.entity.ai.RecruitUpkeepGoal;
import com.nortavex.entity.ai.RecruitWanderGoal;
import com.nortavex.entity.ai.RecruitWorkAreaMoveGoal;
import com.nortavex.entity.ai.WorkerFleeHostileGoal;
import com.nortavex.event.PersistentUnitActivityService;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.menu.RecruitInventoryMenu;
import com.nortavex.network.DismissRecruitPacket;
import com.nortavex.registry.ModItemTags;
import com.nortavex.sound.RecruitOrderVoiceService;
import com.nortavex.util.RecruitDurabilityHelper;
import com.nortavex.util.RecruitMountSafety;
import com.nortavex.util.RecruitWeaponCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * A hired villager: owner, profession or combat class, orders, tactical state, progression,
 * needs, a worker storage and the per-recruit services that the goals and events rely on. Server
 * state lives in fields and is saved to NBT; whatever client screens and renderers read is
 * mirrored into synced entity data.
 */
public class RecruitEntity extends Villager {
    public static final int VFH_PROTECTED_PATCH_REVISION = 105;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Synced as an optional UUID so an unowned recruit reads as empty on both sides; getOwnerUUID
     * turns empty into null.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Profession and combat class are stored as enum ordinals and read back through byOrdinal.
     * COMBAT_CLASS keeps its value while the recruit works a non-combat profession.
     */
    private static final EntityDataAccessor<Integer> PROFESSION =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COMBAT_CLASS =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Order ordinal; m_8097_ defaults it to FOLLOW and setRecruitOrder maps null to FOLLOW as
     * well.
     */
    private static final EntityDataAccessor<Integer> ORDER =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Group id 0 means unassigned: openInventoryMenu labels id 0 "Unassigned", and
     * setRecruitGroupId clamps negatives to it.
     */
    private static final EntityDataAccessor<Integer> GROUP_ID =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Level starts at 1. EXPERIENCE holds progress inside the current level, because
     * awardExperience subtracts each level's cost as it is paid.
     */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPERIENCE =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * One shared pool of points, spent by worker skills, specialization choice and combat
     * advancements, and refunded by downgradeCombatAdvancement.
     */
    private static final EntityDataAccessor<Integer> SKILL_POINTS =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Worker skill ranks as comma-joined "ordinal=rank" tokens, decoded by a CombatAdvancementCache.
     */
    private static final EntityDataAccessor<String> SKILL_RANKS =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Chosen specialization path number, RecruitSpecialization.NONE until one is selected.
     */
    private static final EntityDataAccessor<Integer> SPECIALIZATION =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Combat advancement ranks as "key=rank" tokens, key = class ordinal * 100 + skill ordinal.
     */
    private static final EntityDataAccessor<String> ADVANCEMENTS =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Bitmask with one RecruitCombatAdvancement.bit per combat class ever held; it gates which
     * classes' advancements can be bought and sets the advancement budget.
     */
    private static final EntityDataAccessor<Integer> CLASS_HISTORY =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> KILLS =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Hunger and morale are 0..100 floats; setHunger and setMorale clamp every write into that
     * range.
     */
    private static final EntityDataAccessor<Float> HUNGER =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MORALE =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The bow range rolled on hire. A value of 0 or less, as after loading a save without the key,
     * makes getBowEffectiveRange use the configured minimum.
     */
    private static final EntityDataAccessor<Integer> BOW_BASE_RANGE =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FACTION_COLOR =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Head chat text and its countdown. tickDisplayTimers lowers the countdown each server tick
     * and blanks the text when it runs out.
     */
    private static final EntityDataAccessor<String> HEAD_CHAT_TEXT =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> HEAD_CHAT_TICKS =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Packed work animation: kind in bits 30-31, duration in bits 15-29, remaining ticks in bits
     * 0-14.
     */
    private static final EntityDataAccessor<Integer> WORK_ANIMATION =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The commander's name is kept alongside its UUID, so the name can still be shown while
     * getAssignedCommanderEntity cannot resolve the commander.
     */
    private static final EntityDataAccessor<Optional<UUID>> COMMANDER_UUID =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> COMMANDER_NAME =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> SMART_COMMAND =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Advancement tier of this commander's active aura (4 or 5); 0 while no aura is active.
     */
    private static final EntityDataAccessor<Integer> COMMAND_AURA =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Client mirror of courierTradeRoutines, in the layout of writeRoutines; syncRoutines rewrites
     * it after every change to the list.
     */
    private static final EntityDataAccessor<CompoundTag> COURIER_ROUTINES =
            SynchedEntityData.m_135353_(RecruitEntity.class, EntityDataSerializers.f_135042_);

    /**
     * Non-combat recruits stop at this level; combat recruits use getCombatProgressionCapLevel
     * instead.
     */
    private static final int WORKER_LEVEL_CAP = 30;
    /**
     * Limits setCourierTradeRoutine when it appends and readRoutines when it loads, so no list
     * here ever holds more than five routes.
     */
    private static final int MAX_COURIER_ROUTINES = 5;
    private static final long TICKS_PER_DAY = 24000L;
    /**
     * Work animation kinds, packed into the top two bits of WORK_ANIMATION by startAnimation.
     */
    private static final int ANIMATION_NORMAL = 0;
    private static final int ANIMATION_PILLAR_BUILD = 1;
    private static final int ANIMATION_PILLAR_BREAK = 2;
    /**
     * Fixed base stats of every non-combat recruit before skill bonuses.
     */
    private static final double WORKER_BASE_HEALTH = 20.0D;
    private static final double WORKER_BASE_ATTACK = 2.0D;
    /**
     * Walking speed base; refreshAttributes multiplies it by the class movement scale and the
     * speed skills.
     */
    private static final double BASE_MOVEMENT_SPEED = 0.5D;
    /**
     * The vanilla-player reference that the powerRatioVsCeiling percentage scales: 20 HP, 20
     * armor, 17 raw attack and 0.4 knockback resistance.
     */
    private static final double CEILING_HEALTH = 20.0D;
    private static final double CEILING_ARMOR = 20.0D;
    private static final double CEILING_ATTACK = 17.0D;
    private static final double CEILING_KNOCKBACK = 0.4D;
    /**
     * Eating starts at or below 70 hunger; a meal lasts 32 ticks and restores 25 hunger before
     * bonuses.
     */
    private static final float EAT_THRESHOLD = 70.0F;
    private static final int MEAL_TICKS = 32;
    private static final float MEAL_HUNGER = 25.0F;
    /**
     * Length of the boost window that requestWorkResume opens, 200 ticks or 10 seconds.
     */
    private static final int WORK_RESUME_BOOST_TICKS = 200;
    /**
     * For 100 ticks after the last combat activity, hasPerformanceCombatEmergency reports a live
     * fight.
     */
    private static final int COMBAT_EMERGENCY_TICKS = 100;
    /**
     * Half-width of the box searched for loot around a worker.
     */
    private static final double PICKUP_RADIUS = 2.5D;
    /**
     * Persistent-data key that marks an item entity as work output.
     */
    private static final String WORK_DROP_TAG = "NortaVexWorkDrop";

    /**
     * Two separate decoders, one for the advancement string and one for the skill-rank string.
     */
    private final CombatAdvancementCache advancementCache = new CombatAdvancementCache();
    private final CombatAdvancementCache skillCache = new CombatAdvancementCache();
    /**
     * Per-recruit pillar state. It is ticked every server update, saved with the recruit, and
     * cleaned up on dismissal, on a change away from lumberjack and on permanent removal.
     */
    private final LumberjackPillar lumberjackPillar = new LumberjackPillar();
    /**
     * Server-side list of courier routes, in order; clients read the decoded COURIER_ROUTINES copy
     * instead.
     */
    private final List<CourierTradeRoutine> courierTradeRoutines = new ArrayList<>();
    /**
     * Starts with 9 slots, the 3x3 grid of a non-courier worker; getStorage resizes it to 25 for a
     * courier.
     */
    private ItemStackHandler storage = new ItemStackHandler(9);

    // Orders and positioning.
    private RecruitCombatStance combatStance = RecruitCombatStance.NEUTRAL;
    /**
     * Block captured when the STAY order is given; getStayPosition returns it as is.
     */
    private BlockPos stayPosition;
    private BlockPos wanderAnchor;
    /**
     * Spot kept for HOLD_POSITION; setRecruitOrder does not overwrite it.
     */
    private BlockPos personalHoldPosition;
    private RecruitTacticalCommand tacticalCommand = RecruitTacticalCommand.NONE;
    private BlockPos tacticalAnchor;
    /**
     * Live target of Focus Target mode; it is not saved, and getFocusTarget drops it once it dies
     * or leaves this level.
     */
    private LivingEntity focusTarget;
    /**
     * Slot beside the owner as right/forward offsets, turned by the owner's current yaw in
     * getGuardOwnerTargetPosition.
     */
    private double guardRight;
    private double guardForward;
    /**
     * Formation slot as right/forward offsets plus the yaw at issue time. Player formations under
     * FOLLOW ignore the anchor and centre on the owner.
     */
    private RecruitFormation formation = RecruitFormation.NONE;
    private double formationRight;
    private double formationForward;
    private float formationYaw;
    private BlockPos formationAnchor;
    /**
     * Set only by setCommanderFormationSlot, so a commander can remove its own slots without
     * touching ones the player issued.
     */
    private boolean commanderFormation;

    // Weapon strategy and fire control.
    private boolean holdFire;
    private boolean shieldWallStance;
    private boolean meleeOnlyStrategy;
    private boolean arrowsOnlyStrategy;
    /**
     * A non-null value both marks fire at will and gives its aim block.
     */
    private BlockPos strategicFireTarget;
    /**
     * Tick before which strategic fire stays paused; pauseStrategicFire only ever pushes it later.
     */
    private int strategicFirePausedUntil;

    // Commander state, on both sides of the command link.
    private int commandGroupId;
    /**
     * A roster above zero means this recruit is commanding. That makes Leadership apply and
     * Warlord stop applying in getCombatAdvancementBonus.
     */
    private int smartCommandRosterSize;
    private BlockPos smartPatrolDestination;
    /**
     * The Smart Command lease: which commander issued the current directive and the tick at which
     * it lapses.
     */
    private UUID smartCommanderUuid;
    private int smartCommandExpiresTick;

    // Received command auras, refreshed once a second.
    private double auraDamage;
    private double auraAttackSpeed;
    private double auraMove;
    private double auraDefense;
    private double auraShield;
    private double auraFormation;
    private double auraRangedAccuracy;
    private double auraProjectileVelocity;
    private double auraTarget;
    private double auraSiegeReload;

    // Combat, mounting and siege.
    private int lastCombatActivityTick = -100000;
    /**
     * Armed by a melee hit in the damage handler and cleared by consumeRiposteReady, so it pays
     * out once.
     */
    private boolean riposteReady;
    /**
     * Keeps a mounted class on foot. tickMount skips auto-remount while it is set, and
     * mountCombatHorse or a WANDER order clears it.
     */
    private boolean manualCavalryDismountHold;
    private UUID assignedSiegeWeapon;

    // Needs and recovery.
    private int mealTicks;
    private int nextMealTick;
    /**
     * Counts successful sleep calls; every 100th one heals.
     */
    private int sleepTicks;
    private int nextNoBedNoticeTick;

    // Work and services.
    private boolean storageServiceTripActive;
    private int workResumeBoostUntil;
    /**
     * Day number of the last quota reset; -1 means no day has been seen yet.
     */
    private long courierTradeDay = -1L;
    /**
     * Owner waiting for a dismissal that is held until the lumberjack pillar is gone.
     */
    private UUID pendingDismissalOwner;
    /**
     * Reset on load so the pillar's loaded supports are registered again on the next server
     * update.
     */
    private boolean supportsRegistered;
    /**
     * Tick stamp and result for the once-per-tick canPerformProfessionWorkNow cache; -1 forces the
     * first call to compute.
     */
    private int professionWorkCheckTick = -1;
    private boolean professionWorkAllowed;
    private int nextInteractionVoiceTick;
    /**
     * Cached squared distance to the nearest player, with the tick it was measured.
     */
    private double nearestPlayerDistanceSqr = Double.MAX_VALUE;
    private int nearestPlayerCheckTick = -1;
    /**
     * True at spawn and after load or class changes, so the next server update rebuilds attribute
     * base values.
     */
    private boolean attributesDirty = true;

    /**
     * One courier trade route. progress counts input items sold today; remaining() is unlimited
     * for a trade-all route.
     */
    public record CourierTradeRoutine(Item item, int amount, int progress, boolean tradeAll) {
        /**
         * A route of 64 items with 70 already sold returns 0 rather than a negative count.
         */
        public int remaining() {
            return tradeAll ? Integer.MAX_VALUE : Math.max(0, amount - progress);
        }
    }

    public RecruitEntity(EntityType<? extends RecruitEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Lower numbers win. Survival first (fluids, worker flight), then explicit combat duties
     * (siege crew, fire at will, fighting), then ordered positioning, upkeep and sleep, and the
     * profession routines last. The gate goal claims no flags and runs beside everything.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new RecruitEscapeFluidGoal(this));
        this.f_21345_.m_25352_(0, new AnimalFarmerGateGoal(this));
        this.f_21345_.m_25352_(1, new WorkerFleeHostileGoal(this));
        this.f_21345_.m_25352_(2, new RecruitSiegeWeaponGoal(this));
        this.f_21345_.m_25352_(3, new RecruitStrategicFireGoal(this));
        this.f_21345_.m_25352_(4, new RecruitCombatGoal(this));
        this.f_21345_.m_25352_(5, new RecruitHoldPositionGoal(this));
        this.f_21345_.m_25352_(6, new RecruitTacticalMoveGoal(this));
        // Starts beyond 6 blocks from the owner and stops within 3.
        this.f_21345_.m_25352_(7, new RecruitFollowOwnerGoal(this, 1.0D, 6.0D, 3.0D));
        this.f_21345_.m_25352_(8, new RecruitStayGoal(this));
        this.f_21345_.m_25352_(9, new RecruitUpkeepGoal(this));
        this.f_21345_.m_25352_(10, new RecruitSleepAtHomeGoal(this));
        this.f_21345_.m_25352_(11, new RecruitStorageGoal(this));
        this.f_21345_.m_25352_(12, new RecruitWorkAreaMoveGoal(this));
        this.f_21345_.m_25352_(13, new FarmerWorkGoal(this));
        // The seven profession goals share priority 13; the goals themselves decide which one
        // starts.
        this.f_21345_.m_25352_(13, new AnimalFarmerWorkGoal(this));
        this.f_21345_.m_25352_(13, new LumberjackWorkGoal(this));
        this.f_21345_.m_25352_(13, new MinerWorkGoal(this));
        this.f_21345_.m_25352_(13, new FishermanWorkGoal(this));
        this.f_21345_.m_25352_(13, new CookWorkGoal(this));
        this.f_21345_.m_25352_(13, new CourierTradeGoal(this));
        // Idle work and wandering come last and only run when nothing above claims the recruit.
        this.f_21345_.m_25352_(14, new RecruitIdleWorkGoal(this));
        this.f_21345_.m_25352_(15, new RecruitWanderGoal(this));
    }

    @Override
    protected void m_8097_() {
        // The villager's own data entries are defined first, then this class's defaults.
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        // A fresh recruit is a FARMER worker whose dormant combat class is RECRUIT, with the
        // FOLLOW order.
        this.f_19804_.m_135372_(PROFESSION, RecruitProfession.FARMER.ordinal());
        this.f_19804_.m_135372_(COMBAT_CLASS, RecruitCombatClass.RECRUIT.ordinal());
        this.f_19804_.m_135372_(ORDER, RecruitOrder.FOLLOW.ordinal());
        this.f_19804_.m_135372_(GROUP_ID, 0);
        this.f_19804_.m_135372_(LEVEL, 1);
        this.f_19804_.m_135372_(EXPERIENCE, 0);
        this.f_19804_.m_135372_(SKILL_POINTS, 0);
        this.f_19804_.m_135372_(SKILL_RANKS, "");
        this.f_19804_.m_135372_(SPECIALIZATION, RecruitSpecialization.NONE);
        this.f_19804_.m_135372_(ADVANCEMENTS, "");
        // History starts with the RECRUIT bit, so the base class counts as unlocked from spawn.
        this.f_19804_.m_135372_(CLASS_HISTORY, RecruitCombatAdvancement.bit(RecruitCombatClass.RECRUIT));
        this.f_19804_.m_135372_(KILLS, 0);
        this.f_19804_.m_135372_(HUNGER, 100.0F);
        this.f_19804_.m_135372_(MORALE, 100.0F);
        this.f_19804_.m_135372_(BOW_BASE_RANGE, 0);
        // -1 is the faction colour default, and load falls back to it when the tag is missing.
        this.f_19804_.m_135372_(FACTION_COLOR, -1);
        this.f_19804_.m_135372_(HEAD_CHAT_TEXT, "");
        this.f_19804_.m_135372_(HEAD_CHAT_TICKS, 0);
        this.f_19804_.m_135372_(WORK_ANIMATION, 0);
        this.f_19804_.m_135372_(COMMANDER_UUID, Optional.empty());
        this.f_19804_.m_135372_(COMMANDER_NAME, "");
        this.f_19804_.m_135372_(SMART_COMMAND, false);
        this.f_19804_.m_135372_(COMMAND_AURA, 0);
        // An empty tag, which readRoutines turns into an empty route list.
        this.f_19804_.m_135372_(COURIER_ROUTINES, new CompoundTag());
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.f_19804_.m_135370_(OWNER_UUID).orElse(null);
    }

    public void setOwnerUUID(@Nullable UUID owner) {
        this.f_19804_.m_135381_(OWNER_UUID, Optional.ofNullable(owner));
    }

    public boolean isOwnedBy(@Nullable Player player) {
        UUID owner = getOwnerUUID();
        // False when either the player or the owner is missing.
        return player != null && owner != null && owner.equals(player.m_20148_());
    }

    /**
     * The owner only while online and in this recruit's level; null on the client.
     */
    @Nullable
    public ServerPlayer getOwnerPlayer() {
        UUID owner = getOwnerUUID();
        // Client side, no server, or no owner gives null without a lookup.
        if (owner == null || this.m_9236_().f_46443_ || this.m_20194_() == null) return null;
        ServerPlayer player = this.m_20194_().m_6846_().m_11259_(owner);
        // An owner who is online but in another dimension also yields null.
        return player != null && player.m_9236_() == this.m_9236_() ? player : null;
    }

    public RecruitProfession getRecruitProfession() {
        return RecruitProfession.byOrdinal(this.f_19804_.m_135370_(PROFESSION));
    }

    /**
     * A new combat profession starts from its legacy class; the storage is resized to the new
     * layout and the stats are rebuilt.
     */
    public void setRecruitProfession(RecruitProfession profession) {
        // A null profession falls back to FARMER.
        RecruitProfession next = profession == null ? RecruitProfession.FARMER : profession;
        RecruitProfession previous = getRecruitProfession();
        this.f_19804_.m_135381_(PROFESSION, next.ordinal());
        // The class is reset only on the move from worker to combat; a switch between combat
        // professions keeps the class and its advancements.
        if (next.isCombat() && !previous.isCombat()) {
            setCombatClassInternal(RecruitCombatClass.fromLegacyProfession(next));
        }
        if (next != RecruitProfession.LUMBERJACK) {
            // Only a lumberjack builds pillars: a column still standing comes down and no
            // material is requested any more.
            if (lumberjackPillar.isActive()) lumberjackPillar.requestCleanup();
            lumberjackPillar.clearMaterialRequest();
        }
        // Called for its side effect: it resizes storage to the new grid (25 slots for a courier,
        // 9 otherwise) and drops what no longer fits.
        getStorage();
        // Rebuilt at once instead of on the next update, so the stats of the new role apply
        // straight away.
        refreshAttributes();
    }

    public RecruitCombatClass getRecruitCombatClass() {
        return RecruitCombatClass.byOrdinal(this.f_19804_.m_135370_(COMBAT_CLASS));
    }

    private void setCombatClassInternal(RecruitCombatClass combatClass) {
        this.f_19804_.m_135381_(COMBAT_CLASS, combatClass.ordinal());
        // ORing keeps every earlier class in the history, so advancements bought under previous
        // classes remain usable.
        this.f_19804_.m_135381_(CLASS_HISTORY, classHistoryMask() | RecruitCombatAdvancement.bit(combatClass));
        // The rebuild waits for the next server update, which is where setCombatClassInternal's
        // callers expect it.
        this.attributesDirty = true;
    }

    /**
     * Combat professions use their class's skill profession; workers their own profession.
     */
    public RecruitProfession getRecruitSkillProfession() {
        RecruitProfession profession = getRecruitProfession();
        return profession.isCombat() ? getRecruitCombatClass().skillProfession() : profession;
    }

    public String getRecruitRoleDisplayName() {
        return getRecruitProfession().isCombat()
                ? getRecruitCombatClass().displayName()
                : getRecruitProfession().displayName();
    }

    public RecruitOrder getRecruitOrder() {
        return RecruitOrder.byOrdinal(this.f_19804_.m_135370_(ORDER));
    }

    /**
     * STAY remembers the current block and WANDER re-centres on it; HOLD_POSITION keeps the
     * personal hold set beforehand.
     */
    public void setRecruitOrder(RecruitOrder order) {
        // A null order falls back to FOLLOW.
        RecruitOrder next = order == null ? RecruitOrder.FOLLOW : order;
        if (next == RecruitOrder.STAY) {
            // The current block is snapshotted here; nothing else updates stayPosition until the
            // next STAY order.
            this.stayPosition = this.m_20183_().m_7949_();
        } else if (next == RecruitOrder.WANDER) {
            this.wanderAnchor = this.m_20183_().m_7949_();
            // A Wander order lifts a Dismount hold (RecruitMountCommandPacket).
            setManualCavalryDismountHold(false, "WANDER_ORDER");
        }
        this.f_19804_.m_135381_(ORDER, next.ordinal());
    }

    /**
     * STAY and HOLD_POSITION pin the recruit to a spot.
     */
    public boolean isHardHoldOrder() {
        RecruitOrder order = getRecruitOrder();
        return order == RecruitOrder.STAY || order == RecruitOrder.HOLD_POSITION;
    }

    @Nullable
    public BlockPos getStayPosition() {
        return stayPosition;
    }

    public BlockPos getWanderAnchor() {
        // Without an anchor, wandering centres on wherever the recruit stands at the moment.
        return wanderAnchor != null ? wanderAnchor : this.m_20183_();
    }

    @Nullable
    public BlockPos getPersonalHoldPosition() {
        return personalHoldPosition;
    }

    public void setPersonalHoldPosition(@Nullable BlockPos pos) {
        // The position is stored in its own object, so later changes to the caller's position do
        // not reach it.
        this.personalHoldPosition = pos == null ? null : pos.m_7949_();
    }

    public int getRecruitGroupId() {
        return this.f_19804_.m_135370_(GROUP_ID);
    }

    public void setRecruitGroupId(int groupId) {
        // Negative ids clamp to 0, the unassigned id.
        this.f_19804_.m_135381_(GROUP_ID, Math.max(0, groupId));
    }

    public RecruitCombatStance getCombatStance() {
        return combatStance;
    }

    public void setCombatStance(RecruitCombatStance stance) {
        // A null stance falls back to NEUTRAL.
        this.combatStance = stance == null ? RecruitCombatStance.NEUTRAL : stance;
    }

    public int getFactionUnitColor() {
        return this.f_19804_.m_135370_(FACTION_COLOR);
    }

    public void setFactionUnitColor(int color) {
        this.f_19804_.m_135381_(FACTION_COLOR, color);
    }

    public RecruitTacticalCommand getTacticalCommand() {
        return tacticalCommand;
    }

    /**
     * A directive set here is manual, so it is no longer counted as Smart Command.
     */
    public void setTacticalCommand(RecruitTacticalCommand command) {
        this.tacticalCommand = command == null ? RecruitTacticalCommand.NONE : command;
        // With the commander cleared, isUnderSmartCommand is false, so applySmartCommand refuses
        // to overwrite this directive until it is reset to NONE.
        this.smartCommanderUuid = null;
    }

    @Nullable
    public BlockPos getTacticalAnchor() {
        return tacticalAnchor;
    }

    public void setTacticalAnchor(@Nullable BlockPos anchor) {
        this.tacticalAnchor = anchor == null ? null : anchor.m_7949_();
    }

    /**
     * Drops the directive, its anchor, focus and guard slot, and any Smart Command lease.
     */
    public void clearTacticalDirective() {
        this.tacticalCommand = RecruitTacticalCommand.NONE;
        this.tacticalAnchor = null;
        this.focusTarget = null;
        this.guardRight = 0.0D;
        this.guardForward = 0.0D;
        this.smartCommanderUuid = null;
        this.smartCommandExpiresTick = 0;
    }

    /**
     * Arms Focus Target; the target itself arrives when the owner hits something.
     */
    public void armFocusTargetMode() {
        setTacticalCommand(RecruitTacticalCommand.FOCUS_TARGET);
        // Any earlier target is dropped, so the next owner hit chooses the new focus.
        this.focusTarget = null;
    }

    @Nullable
    public LivingEntity getFocusTarget() {
        LivingEntity target = this.focusTarget;
        if (target == null) return null;
        // A stale target is cleared here on read: it is dead, removed, or in another level.
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()) {
            this.focusTarget = null;
            return null;
        }
        return target;
    }

    public void setFocusTarget(@Nullable LivingEntity target) {
        this.focusTarget = target;
    }

    public void setGuardOwnerSlot(double right, double forward) {
        this.guardRight = right;
        this.guardForward = forward;
    }

    /**
     * The guard slot turns with the owner's yaw.
     */
    @Nullable
    public Vec3 getGuardOwnerTargetPosition() {
        ServerPlayer owner = getOwnerPlayer();
        if (owner == null) return null;
        // Null while the owner is offline or elsewhere. Otherwise it is the owner's position plus
        // the slot turned by the owner's yaw.
        return owner.m_20182_().m_82549_(rotateOffset(guardRight, guardForward, owner.m_146908_()));
    }

    public RecruitFormation getFormation() {
        return formation;
    }

    public void setFormationSlot(RecruitFormation formation, double right, double forward, float yaw,
                                 @Nullable BlockPos anchor) {
        applyFormationSlot(formation, right, forward, yaw, anchor);
        this.commanderFormation = false;
    }

    /**
     * A slot issued by this recruit's commander; clearCommanderFormation removes only these.
     */
    public void setCommanderFormationSlot(RecruitFormation formation, double right, double forward, float yaw,
                                          @Nullable BlockPos anchor) {
        applyFormationSlot(formation, right, forward, yaw, anchor);
        this.commanderFormation = true;
    }

    private void applyFormationSlot(RecruitFormation formation, double right, double forward, float yaw,
                                    @Nullable BlockPos anchor) {
        // A null formation becomes NONE and every anchor is stored as its own object.
        this.formation = formation == null ? RecruitFormation.NONE : formation;
        this.formationRight = right;
        this.formationForward = forward;
        this.formationYaw = yaw;
        this.formationAnchor = anchor == null ? null : anchor.m_7949_();
    }

    public void clearFormation() {
        this.formation = RecruitFormation.NONE;
        this.formationRight = 0.0D;
        this.formationForward = 0.0D;
        this.formationYaw = 0.0F;
        this.formationAnchor = null;
        this.commanderFormation = false;
    }

    public void clearCommanderFormation() {
        // A player-issued slot survives, because only commander slots carry this flag.
        if (commanderFormation) {
            clearFormation();
        }
    }

    @Nullable
    public BlockPos getFormationAnchor() {
        return formationAnchor;
    }

    public void setFormationAnchor(@Nullable BlockPos anchor) {
        this.formationAnchor = anchor == null ? null : anchor.m_7949_();
    }

    /**
     * The slot offset turned by the yaw stored when the slot was issued; zero without a formation.
     */
    public Vec3 getFormationOffsetWorld() {
        // Without a formation the offset is zero, whatever offsets were stored earlier.
        if (formation == RecruitFormation.NONE) return Vec3.f_82478_;
        return rotateOffset(formationRight, formationForward, formationYaw);
    }

    /**
     * Following formations move with the owner; stationary and commander slots sit around the
     * formation anchor. Null without a formation or a base to stand on.
     */
    @Nullable
    public Vec3 getFormationTargetPosition() {
        Vec3 base = formationBase();
        return base == null ? null : base.m_82549_(getFormationOffsetWorld());
    }

    /**
     * Same slot, but turned to face the target from the formation's base.
     */
    @Nullable
    public Vec3 getCombatFormationTargetPosition(@Nullable LivingEntity target) {
        Vec3 base = formationBase();
        if (base == null) return null;
        // With no target, the slot is placed exactly as the non-combat version places it.
        if (target == null) return base.m_82549_(getFormationOffsetWorld());
        double dx = target.m_20185_() - base.f_82479_;
        double dz = target.m_20189_() - base.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        // A target within 0.001 blocks of the base would make the direction divide by almost zero,
        // so the plain slot is used instead.
        if (length < 1.0E-3D) return base.m_82549_(getFormationOffsetWorld());
        // Example: a target due +Z gives (dx, dz) = (0, 1), so the slot lands at (-right,
        // forward), the same as yaw 0 in rotateOffset.
        dx /= length;
        dz /= length;
        // Right of a facing (dx, dz) is (-dz, dx), as in the commander's slot layout.
        return base.m_82520_(-dz * formationRight + dx * formationForward, 0.0D,
                dx * formationRight + dz * formationForward);
    }

    @Nullable
    private Vec3 formationBase() {
        if (formation == RecruitFormation.NONE) return null;
        // Only a player-issued formation under FOLLOW moves with the owner. With the owner offline
        // it falls back to the anchor like every other case.
        if (!commanderFormation && getRecruitOrder() == RecruitOrder.FOLLOW) {
            ServerPlayer owner = getOwnerPlayer();
            if (owner != null) return owner.m_20182_();
        }
        return formationAnchor == null ? null : Vec3.m_82539_(formationAnchor);
    }

    public boolean isFormationSettled(double tolerance) {
        Vec3 target = getFormationTargetPosition();
        // No reachable slot counts as settled, so a caller waiting for settling does not wait
        // forever.
        if (target == null) return true;
        double dx = this.m_20185_() - target.f_82479_;
        double dz = this.m_20189_() - target.f_82481_;
        // Horizontal only. With tolerance 1.5, an offset of (1, 1) gives 2 <= 2.25 and counts as
        // settled.
        return dx * dx + dz * dz <= tolerance * tolerance;
    }

    /**
     * Formation discipline skills and the commander's formation aura speed up formed movement.
     */
    public double getFormationSpeedMultiplier() {
        if (formation == RecruitFormation.NONE) return 1.0D;
        // Example: skill bonuses of 0.1 and 0.05 plus a 0.1 formation aura give a 1.25x speed.
        return 1.0D + getSkillBonus(RecruitSkill.GUARD_FORMATION_DISCIPLINE)
                + getSkillBonus(RecruitSkill.VANGUARD_FRONTLINE_DISCIPLINE)
                + auraFormation;
    }

    /**
     * Yaw 0 faces +Z, whose right-hand side is -X.
     */
    private static Vec3 rotateOffset(double right, double forward, float yawDegrees) {
        // Yaw 90 gives forward (-1, 0) and right (0, -1), so right 2, forward 3 maps to (-3, 0,
        // -2).
        double yaw = Math.toRadians(yawDegrees);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = -forwardZ;
        double rightZ = forwardX;
        return new Vec3(rightX * right + forwardX * forward, 0.0D, rightZ * right + forwardZ * forward);
    }

    public boolean isHoldFire() {
        return holdFire;
    }

    public void setHoldFire(boolean holdFire) {
        this.holdFire = holdFire;
    }

    /**
     * Fire at will is on while a strategic fire target is set.
     */
    public boolean isVolleyFire() {
        return strategicFireTarget != null;
    }

    @Nullable
    public BlockPos getStrategicFireTarget() {
        return strategicFireTarget;
    }

    public void setStrategicFireTarget(@Nullable BlockPos target) {
        // The target block is stored as its own object; null ends fire at will.
        this.strategicFireTarget = target == null ? null : target.m_7949_();
    }

    public void pauseStrategicFire(int ticks) {
        // max() keeps a longer pause already running. At tick 100, pauses of 40 and then 10 both
        // end at 140; negative ticks count as 0.
        this.strategicFirePausedUntil = Math.max(this.strategicFirePausedUntil, this.f_19797_ + Math.max(0, ticks));
    }

    public boolean isStrategicFireTemporarilyPaused() {
        return this.f_19797_ < strategicFirePausedUntil;
    }

    public boolean isShieldWallStance() {
        return shieldWallStance;
    }

    public void setShieldWallStance(boolean shieldWall) {
        this.shieldWallStance = shieldWall;
    }

    public boolean isMeleeOnlyStrategy() {
        return meleeOnlyStrategy;
    }

    /**
     * Melee-only and arrows-only exclude each other.
     */
    public void setMeleeOnlyStrategy(boolean meleeOnly) {
        this.meleeOnlyStrategy = meleeOnly;
        // Turning one strategy on switches the other off, but turning one off leaves the other as
        // it was.
        if (meleeOnly) this.arrowsOnlyStrategy = false;
    }

    public boolean isArrowsOnlyStrategy() {
        return arrowsOnlyStrategy;
    }

    public void setArrowsOnlyStrategy(boolean arrowsOnly) {
        this.arrowsOnlyStrategy = arrowsOnly;
        if (arrowsOnly) this.meleeOnlyStrategy = false;
    }

    public void clearWeaponStrategy() {
        this.meleeOnlyStrategy = false;
        this.arrowsOnlyStrategy = false;
    }

    @Nullable
    public UUID getAssignedCommanderUuid() {
        return this.f_19804_.m_135370_(COMMANDER_UUID).orElse(null);
    }

    public boolean isAssignedToCommander() {
        return getAssignedCommanderUuid() != null;
    }

    public String getAssignedCommanderName() {
        return this.f_19804_.m_135370_(COMMANDER_NAME);
    }

    /**
     * Resolves the commander in this server level; null on the client or while it is unloaded.
     */
    @Nullable
    public RecruitEntity getAssignedCommanderEntity() {
        UUID commander = getAssignedCommanderUuid();
        if (commander == null || !(this.m_9236_() instanceof ServerLevel level)) return null;
        // Only a living entity that is itself a recruit counts; any other entity under that UUID
        // yields null.
        return level.m_8791_(commander) instanceof RecruitEntity recruit ? recruit : null;
    }

    /**
     * True only for a new link: the commander must outrank this unit, and a unit already serving
     * this commander reports false. The unit joins the commander's group when it has one.
     */
    public boolean assignToCommander(@Nullable RecruitEntity commander) {
        // Refuses a null, dead or self commander, and one whose class cannot command this
        // recruit's class.
        if (commander == null || commander == this || !commander.m_6084_()
                || !commander.getRecruitCombatClass().canCommandRank(getRecruitCombatClass())) {
            return false;
        }
        UUID previous = getAssignedCommanderUuid();
        // Re-assigning the same commander changes nothing and skips the group sync.
        if (commander.m_20148_().equals(previous)) return false;
        // Leaving the old commander drops its lease and its formation slots through
        // clearCommanderAssignment.
        if (previous != null) clearCommanderAssignment(previous);
        this.f_19804_.m_135381_(COMMANDER_UUID, Optional.of(commander.m_20148_()));
        // The commander's display name at this moment is stored for the client; it is not updated
        // if the commander is renamed later.
        this.f_19804_.m_135381_(COMMANDER_NAME, commander.m_7755_().getString());
        // A commander without a command group leaves this unit's group as it was.
        if (commander.getCommandGroupId() > 0) syncCommanderGroup(commander.getCommandGroupId());
        return true;
    }

    /**
     * Only clears a link to the given commander.
     */
    public void clearCommanderAssignment(@Nullable UUID commanderId) {
        // A stale call naming a commander this unit no longer serves is ignored.
        if (commanderId == null || !commanderId.equals(getAssignedCommanderUuid())) return;
        releaseSmartCommandFrom(commanderId);
        clearCommanderFormation();
        this.f_19804_.m_135381_(COMMANDER_UUID, Optional.empty());
        this.f_19804_.m_135381_(COMMANDER_NAME, "");
    }

    public void syncCommanderGroup(int groupId) {
        // Group 0 is ignored, so a commander without a group never ungroups its units.
        if (groupId > 0) setRecruitGroupId(groupId);
    }

    public int getCommandGroupId() {
        return commandGroupId;
    }

    public void setCommandGroupId(int groupId) {
        // Negative ids clamp to 0.
        this.commandGroupId = Math.max(0, groupId);
    }

    public boolean isSmartCommandEnabled() {
        return this.f_19804_.m_135370_(SMART_COMMAND);
    }

    public void configureCommandAuthority(int rankMask, boolean smartEnabled) {
        // Turning Smart Command off also forgets the patrol destination.
        this.f_19804_.m_135381_(SMART_COMMAND, smartEnabled);
        if (!smartEnabled) this.smartPatrolDestination = null;
    }

    /**
     * Auto command: Smart Command on and the given ground held as the command post.
     */
    public void enableAutonomousCommandMode(BlockPos groundToDefend) {
        this.f_19804_.m_135381_(SMART_COMMAND, true);
        // Set without setTacticalCommand, yet with the lease owner cleared as well, so the
        // HOLD_GROUND post counts as manual and commander leases cannot replace it.
        this.tacticalCommand = RecruitTacticalCommand.HOLD_GROUND;
        this.smartCommanderUuid = null;
        setTacticalAnchor(groundToDefend);
        this.smartPatrolDestination = groundToDefend == null ? null : groundToDefend.m_7949_();
    }

    public void disableAutonomousCommandMode(String reason) {
        // Logged only if the mode was on, so repeated calls stay quiet.
        if (isSmartCommandEnabled()) {
            LOGGER.debug("[SmartCommand {}][AUTONOMOUS-OFF] reason={}", this.m_20148_(), reason);
        }
        this.f_19804_.m_135381_(SMART_COMMAND, false);
        this.smartPatrolDestination = null;
    }

    public void updateSmartCommandRosterSize(int size) {
        // Negative sizes clamp to 0.
        this.smartCommandRosterSize = Math.max(0, size);
    }

    public int getSmartCommandRosterSize() {
        return smartCommandRosterSize;
    }

    public boolean hasActiveSmartCommandRoster() {
        return isSmartCommandEnabled() && smartCommandRosterSize > 0;
    }

    @Nullable
    public BlockPos getSmartPatrolDestination() {
        return smartPatrolDestination;
    }

    public void setSmartPatrolDestination(@Nullable BlockPos destination) {
        // The destination is stored as its own object.
        this.smartPatrolDestination = destination == null ? null : destination.m_7949_();
    }

    /**
     * A commander's order, leased for ttl ticks. Refused for other commanders, a manual hold, or
     * a manual directive that Smart Command did not issue.
     */
    public boolean applySmartCommand(RecruitEntity commander, RecruitTacticalCommand command,
                                     @Nullable BlockPos anchor, int ttl) {
        // Refused for a missing or dead commander, a null command, a non-positive ttl, a commander
        // other than the assigned one, and a HOLD_POSITION order.
        if (commander == null || !commander.m_6084_() || command == null || ttl <= 0
                || !commander.m_20148_().equals(getAssignedCommanderUuid())
                || getRecruitOrder() == RecruitOrder.HOLD_POSITION) {
            return false;
        }
        // A manual directive, one with no live lease, is never replaced by a commander.
        if (!isUnderSmartCommand() && tacticalCommand != RecruitTacticalCommand.NONE) return false;
        // The voice plays only when the command changes, so renewing the same lease every second
        // stays silent.
        boolean changed = tacticalCommand != command;
        this.tacticalCommand = command;
        setTacticalAnchor(anchor);
        this.smartCommanderUuid = commander.m_20148_();
        // Example: issued at tick 1000 with ttl 60, the lease holds while the tick is below 1060,
        // and the server update releases it at 1060.
        this.smartCommandExpiresTick = this.f_19797_ + ttl;
        if (changed) {
            RecruitOrderVoiceService.playTacticalAcknowledgement(this, command);
        }
        return true;
    }

    public boolean isUnderSmartCommand() {
        // False once the expiry tick is reached, even before the update has released the lease.
        return smartCommanderUuid != null && this.f_19797_ < smartCommandExpiresTick;
    }

    /**
     * Drops a Smart Command directive issued by this commander; manual directives stay.
     */
    public void releaseSmartCommandFrom(@Nullable UUID commanderId) {
        // A lease from another commander, or a manual directive, is left alone.
        if (commanderId == null || !commanderId.equals(smartCommanderUuid)) return;
        this.smartCommanderUuid = null;
        this.smartCommandExpiresTick = 0;
        this.tacticalCommand = RecruitTacticalCommand.NONE;
        this.tacticalAnchor = null;
        clearCommanderFormation();
    }

    public boolean hasActiveCommandAura() {
        // A generation above 0 means allies stand inside this commander's aura.
        return getActiveCommandAuraGeneration() > 0;
    }

    public int getActiveCommandAuraGeneration() {
        return this.f_19804_.m_135370_(COMMAND_AURA);
    }

    public double getCommandAttackSpeedAura() {
        return auraAttackSpeed;
    }

    public double getCommandShieldAura() {
        return auraShield;
    }

    public double getCommandRangedAccuracyAura() {
        return auraRangedAccuracy;
    }

    public double getCommandProjectileVelocityAura() {
        return auraProjectileVelocity;
    }

    public double getCommandTargetAura() {
        return auraTarget;
    }

    public double getCommandSiegeReloadAura() {
        return auraSiegeReload;
    }

    /**
     * Takes the strongest aura of every allied commander (same owner, this recruit included)
     * whose radius reaches this recruit. A commander's aura counts as active while an ally stands
     * inside it.
     */
    private void refreshCommandAuras(ServerLevel level) {
        // Every aura starts at zero, so workers, unowned recruits and recruits out of every radius
        // end up with none.
        double damage = 0.0D, attackSpeed = 0.0D, move = 0.0D, defense = 0.0D, shield = 0.0D;
        double formationAura = 0.0D, accuracy = 0.0D, velocity = 0.0D, target = 0.0D, siege = 0.0D;
        UUID owner = getOwnerUUID();
        int generation = 0;
        if (owner != null && getRecruitProfession().isCombat()) {
            // The 32-block box includes this recruit itself when it holds a command rank under the
            // same owner.
            List<RecruitEntity> commanders = level.m_6443_(RecruitEntity.class, this.m_20191_().m_82400_(32.0D),
                    other -> other.m_6084_() && owner.equals(other.getOwnerUUID())
                            && other.getRecruitProfession().isCombat()
                            && other.getRecruitCombatClass().isCommandRank());
            for (RecruitEntity commander : commanders) {
                RecruitCombatClass rank = commander.getRecruitCombatClass();
                double radius = rank.commandAuraRadius();
                // Ranks without a radius give nothing. Distances are compared squared, so the box
                // corners beyond the radius are dropped.
                if (radius <= 0.0D || this.m_20280_(commander) > radius * radius) continue;
                // Leadership multiplies the aura strength, while Command Aura adds a flat amount
                // to each aura.
                double strength = 1.0D + commander.getCombatAdvancementBonus(RecruitAdvancementSkill.LEADERSHIP);
                double flat = commander.getCombatAdvancementBonus(RecruitAdvancementSkill.COMMAND_AURA);
                // Each aura takes the strongest commander, not the sum: damage auras of 0.10 and
                // 0.15 give 0.15.
                damage = Math.max(damage, auraValue(rank.commandDamageAura(), flat, strength));
                attackSpeed = Math.max(attackSpeed, auraValue(rank.commandAttackSpeedAura(), flat, strength));
                move = Math.max(move, auraValue(rank.commandMoveAura(), flat, strength));
                defense = Math.max(defense, auraValue(rank.commandDefenseAura(), flat, strength));
                shield = Math.max(shield, auraValue(rank.commandShieldAura(), flat, strength));
                formationAura = Math.max(formationAura, auraValue(rank.commandFormationAura(), flat, strength));
                accuracy = Math.max(accuracy, auraValue(rank.commandRangedAccuracyAura(), flat, strength));
                velocity = Math.max(velocity, auraValue(rank.commandProjectileVelocityAura(), flat, strength));
                target = Math.max(target, auraValue(rank.commandTargetAura(), flat, strength));
                siege = Math.max(siege, auraValue(rank.commandSiegeReloadAura(), flat, strength));
            }
            RecruitCombatClass own = getRecruitCombatClass();
            // The aura generation synced to clients is this recruit's own tier, and only while an
            // ally is inside its radius.
            if (own.isCommandRank()) {
                double radius = own.commandAuraRadius();
                // The box is inflated by the radius and then checked exactly; the recruit itself
                // does not count as an ally.
                boolean alliesInside = !level.m_6443_(RecruitEntity.class, this.m_20191_().m_82400_(radius),
                        other -> other != this && other.m_6084_() && owner.equals(other.getOwnerUUID())
                                && this.m_20280_(other) <= radius * radius).isEmpty();
                generation = alliesInside ? own.advancementTier() : 0;
            }
        }
        this.auraDamage = damage;
        this.auraAttackSpeed = attackSpeed;
        this.auraMove = move;
        this.auraDefense = defense;
        this.auraShield = shield;
        this.auraFormation = formationAura;
        this.auraRangedAccuracy = accuracy;
        this.auraProjectileVelocity = velocity;
        this.auraTarget = target;
        this.auraSiegeReload = siege;
        this.f_19804_.m_135381_(COMMAND_AURA, generation);
    }

    /**
     * The Command Aura advancement adds to each aura the rank has; Leadership scales the result.
     */
    private static double auraValue(double base, double flat, double strength) {
        // Example: a base of 0.10 with a 0.05 flat and 1.25 strength gives 0.1875. A zero base
        // stays 0, so the flat bonus cannot create an aura the rank lacks.
        return base <= 0.0D ? 0.0D : (base + flat) * strength;
    }

    /**
     * Follows the held weapon; an unarmed recruit falls back to its class style.
     */
    public RecruitCombatClass.CombatStyle getActiveCombatStyle() {
        ItemStack main = this.m_21205_();
        // Crossbow is tested before bow, so a weapon that matches both counts as a crossbow.
        if (RecruitWeaponCompat.isCrossbow(main)) return RecruitCombatClass.CombatStyle.CROSSBOW;
        if (RecruitWeaponCompat.isBow(main)) return RecruitCombatClass.CombatStyle.BOW;
        if (RecruitWeaponCompat.isMeleeWeapon(main)) {
            // A melee weapon with a shield in the off hand uses the shield style.
            return RecruitWeaponCompat.isShield(this.m_21206_())
                    ? RecruitCombatClass.CombatStyle.SHIELD : RecruitCombatClass.CombatStyle.SWORD;
        }
        // With no recognised weapon, the class's declared style applies.
        return getRecruitCombatClass().combatStyle();
    }

    /**
     * Bow and crossbow classes are ranged; a flexible class is ranged while it holds a bow or
     * crossbow.
     */
    public boolean isRangedCombatClass() {
        RecruitCombatClass combatClass = getRecruitCombatClass();
        // Bow and crossbow classes are ranged even while unarmed; other non-flexible classes never
        // are.
        if (combatClass.isBowClass() || combatClass.isCrossbowClass()) return true;
        RecruitCombatClass.CombatStyle style = getActiveCombatStyle();
        return combatClass.combatStyle() == RecruitCombatClass.CombatStyle.FLEX
                && (style == RecruitCombatClass.CombatStyle.BOW || style == RecruitCombatClass.CombatStyle.CROSSBOW);
    }

    public boolean hasUnlockedCombatClass(RecruitCombatClass combatClass) {
        return combatClass != null && (classHistoryMask() & RecruitCombatAdvancement.bit(combatClass)) != 0;
    }

    private int classHistoryMask() {
        // The stored bits are ORed with what inferHistoryMask derives from the current class.
        return this.f_19804_.m_135370_(CLASS_HISTORY)
                | RecruitCombatAdvancement.inferHistoryMask(getRecruitCombatClass());
    }

    /**
     * The class this recruit held or holds at the given advancement tier, or null.
     */
    @Nullable
    public RecruitCombatClass getUnlockedCombatClassForTier(int tier) {
        int mask = classHistoryMask();
        // Classes are checked in ordinal order, so the first unlocked class at that tier is
        // returned.
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
            if (combatClass.advancementTier() == tier && (mask & RecruitCombatAdvancement.bit(combatClass)) != 0) {
                return combatClass;
            }
        }
        return null;
    }

    public int getCombatAdvancementTier() {
        return getRecruitCombatClass().advancementTier();
    }

    /**
     * The class's declared cap, or the configured one when a server raises it, so the level the
     * rank-up checks ask for stays reachable.
     */
    public int getCombatProgressionCapLevel() {
        RecruitCombatClass combatClass = getRecruitCombatClass();
        // The higher of the two caps wins.
        return Math.max(combatClass.progressionCapLevel(), combatClass.levelCap());
    }

    public boolean canRankUpCombatClass() {
        RecruitCombatClass current = getRecruitCombatClass();
        // Only a combat recruit at its current class's level cap, in a class that is not terminal,
        // may rank up.
        return getRecruitProfession().isCombat() && !current.isTerminal()
                && getRecruitLevel() >= current.levelCap();
    }

    /**
     * Checks the branch and the level cap; the caller pays the cost and changes the kit.
     */
    public boolean rankUpCombatClass(RecruitCombatClass target) {
        // Refuses a null target, a recruit that may not rank up yet, a class off the current
        // branch, and a target whose level requirement is unmet.
        if (target == null || !canRankUpCombatClass() || !getRecruitCombatClass().canAdvanceTo(target)
                || !target.levelRequirementMet(getRecruitLevel())) {
            return false;
        }
        setCombatClassInternal(target);
        // Only command ranks keep Smart Command; any other target switches it off and drops its
        // patrol destination.
        if (!target.isCommandRank()) {
            this.f_19804_.m_135381_(SMART_COMMAND, false);
            this.smartPatrolDestination = null;
        }
        refreshAttributes();
        RecruitOrderVoiceService.playRankUpAcknowledgement(this, target);
        return true;
    }

    /**
     * Superuser spawning: sets the class and its path, the level (the cap or the entry level) and
     * the points those levels earned, optionally spent on the path's advancements.
     */
    public void adminConfigureSpawnedCombatUnit(RecruitCombatClass combatClass, boolean maxLevel, boolean autoAdvancement) {
        RecruitCombatClass target = combatClass == null ? RecruitCombatClass.RECRUIT : combatClass;
        // Unlike setCombatClassInternal, this replaces the history with the inferred path and
        // wipes every advancement.
        this.f_19804_.m_135381_(COMBAT_CLASS, target.ordinal());
        this.f_19804_.m_135381_(CLASS_HISTORY, RecruitCombatAdvancement.inferHistoryMask(target));
        this.f_19804_.m_135381_(ADVANCEMENTS, "");
        // The level is never below 1, even when a class declares a lower entry level.
        int level = Math.max(1, maxLevel ? target.levelCap() : target.requiredLevel());
        this.f_19804_.m_135381_(LEVEL, level);
        this.f_19804_.m_135381_(EXPERIENCE, 0);
        // One point for every level above 1, the same as awardExperience grants.
        this.f_19804_.m_135381_(SKILL_POINTS, level - 1);
        if (autoAdvancement) {
            for (int tier = 1; tier <= 5; tier++) {
                RecruitCombatClass unlocked = getUnlockedCombatClassForTier(tier);
                if (unlocked == null) continue;
                for (RecruitCombatAdvancement.Entry entry : RecruitCombatAdvancement.entriesFor(unlocked)) {
                    // The loop ends because each upgrade spends a point, and
                    // canUpgradeCombatAdvancement stops at the max rank, the class budget or zero
                    // points.
                    while (canUpgradeCombatAdvancement(unlocked, entry.skill())) {
                        upgradeCombatAdvancement(unlocked, entry.skill());
                    }
                }
            }
        }
        refreshAttributes();
    }

    public double getCombatDetectionRange() {
        // Example: a base of 16 with bonuses 0.1, 0.05 and a 0.1 target aura gives 16 * 1.25 = 20
        // blocks.
        return getRecruitCombatClass().detectionRange()
                * (1.0D + getCombatAdvancementBonus(RecruitAdvancementSkill.TARGET_ACQUISITION)
                + getSkillBonus(RecruitSkill.GUARD_SENTINEL) + auraTarget);
    }

    /**
     * Bows use the recruit's own bow range, crossbows the configured ranged range; melee units
     * reach as far as they detect.
     */
    public double getCombatMaxAttackRange() {
        return switch (getActiveCombatStyle()) {
            case BOW -> getBowEffectiveRange();
            case CROSSBOW -> ServerConfig.RANGED_ATTACK_RANGE.get();
            default -> getCombatDetectionRange();
        };
    }

    public double getCombatEffectiveRange() {
        RecruitCombatClass combatClass = getRecruitCombatClass();
        return switch (getActiveCombatStyle()) {
            case BOW -> getBowEffectiveRange();
            // The crossbow range grows with Effective Range but never beyond the configured ranged
            // range.
            case CROSSBOW -> Math.min(ServerConfig.RANGED_ATTACK_RANGE.get(), combatClass.effectiveRange()
                    + getCombatAdvancementBonus(RecruitAdvancementSkill.EFFECTIVE_RANGE));
            default -> combatClass.effectiveRange();
        };
    }

    public double getPreferredCombatMinRange() {
        return getRecruitCombatClass().preferredMinRange();
    }

    public double getPreferredCombatMaxRange() {
        // The preferred distance never exceeds what the recruit can actually hit.
        return Math.min(getRecruitCombatClass().preferredMaxRange(), getCombatEffectiveRange());
    }

    /**
     * Rolled once on hire between the configured minimum and maximum.
     */
    public void rollInitialBowEffectiveRange() {
        int min = ServerConfig.BOW_BASE_EFFECTIVE_RANGE_MIN.get();
        int max = ServerConfig.BOW_BASE_EFFECTIVE_RANGE_MAX.get();
        // Swapping the bounds tolerates a config with min above max. With 12 and 16, the roll is
        // 12 + nextInt(5), giving 12 to 16 inclusive.
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        this.f_19804_.m_135381_(BOW_BASE_RANGE, low + this.m_217043_().m_188503_(high - low + 1));
    }

    /**
     * Base roll plus the rank bonus (command ranks only while a bow is held), plus 5 blocks per
     * Effective Range level, scaled by Eagle Eye and capped at the configured ceiling.
     */
    public double getBowEffectiveRange() {
        int base = this.f_19804_.m_135370_(BOW_BASE_RANGE);
        // An unrolled or loaded-as-zero range uses the configured minimum.
        if (base <= 0) base = ServerConfig.BOW_BASE_EFFECTIVE_RANGE_MIN.get();
        boolean holdingBow = RecruitWeaponCompat.isBow(this.m_21205_());
        int rankBonus = switch (getRecruitCombatClass()) {
            case BOWMAN -> ServerConfig.BOW_RANK_BONUS_ARCHER.get();
            case HORSE_ARCHER -> ServerConfig.BOW_RANK_BONUS_MOUNTED_ARCHER.get();
            case LONGBOWMAN -> ServerConfig.BOW_RANK_BONUS_LONGBOW.get();
            // Command ranks gain their bonus only while a bow is in the main hand.
            case CAPTAIN, COMMANDER -> holdingBow ? ServerConfig.BOW_RANK_BONUS_COMMAND.get() : 0;
            case GENERAL, ADMIRAL -> holdingBow ? ServerConfig.BOW_RANK_BONUS_FINAL.get() : 0;
            default -> 0;
        };
        // Example: base 16, rank bonus 4 and an Effective Range bonus of 10 with Eagle Eye 0.2
        // give (16 + 4 + 10) * 1.2 = 36, before the cap.
        double range = (base + rankBonus + getCombatAdvancementBonus(RecruitAdvancementSkill.EFFECTIVE_RANGE))
                * (1.0D + getSkillBonus(RecruitSkill.ARCHER_EAGLE_EYE));
        return Math.min(range, ServerConfig.BOW_MAX_EFFECTIVE_RANGE.get());
    }

    /**
     * Attack points gained per level after level 1, as a percentage of the class base.
     */
    public double getCombatLevelAttackBonus() {
        if (!getRecruitProfession().isCombat()) return 0.0D;
        // Example: base attack 5 at 4 percent per level, at level 6, gives 5 * 0.04 * 5 = 1.0
        // extra attack.
        return getRecruitCombatClass().baseAttack() * ServerConfig.COMBAT_LEVEL_ATTACK_PERCENT.get() / 100.0D
                * Math.max(0, getRecruitLevel() - 1);
    }

    public double getCombatRecoveryMultiplier() {
        return 1.0D + getCombatAdvancementBonus(RecruitAdvancementSkill.REGENERATION)
                + getSkillBonus(RecruitSkill.REGENERATION);
    }

    /**
     * Outgoing damage: command damage aura, sword mastery for melee, armor pierce against armored
     * targets, brace against riders, a mounted charge and Warlord, times the unit-family counter.
     */
    public double getBalanceOutgoingDamageMultiplier(LivingEntity victim, boolean ranged) {
        // Damage aura and Warlord apply to every hit; the rest depends on hit type and victim.
        double bonus = auraDamage + getCombatAdvancementBonus(RecruitAdvancementSkill.WARLORD);
        if (!ranged) bonus += getSkillBonus(RecruitSkill.GUARD_SWORD_MASTERY);
        if (victim != null) {
            // Armor Penetration applies against victims at 10 or more on this check.
            if (victim.m_21230_() >= 10) bonus += getCombatAdvancementBonus(RecruitAdvancementSkill.ARMOR_PENETRATION);
            if (isMountedUnit(victim)) bonus += getCombatAdvancementBonus(RecruitAdvancementSkill.ANTI_CAVALRY);
        }
        // The charge bonus needs a melee hit while riding a horse.
        if (!ranged && this.m_20202_() instanceof AbstractHorse) {
            bonus += getCombatAdvancementBonus(RecruitAdvancementSkill.CAVALRY_CHARGE);
        }
        // Example: bonuses 0.1 + 0.15 + 0.1 give 1.35, times the counter multiplier for combat
        // recruits; workers use 1.0.
        return (1.0D + bonus) * (getRecruitProfession().isCombat() ? RecruitSmartCommandAI.counterMultiplier(this, victim) : 1.0D);
    }

    private static boolean isMountedUnit(LivingEntity entity) {
        // A mounted unit is either a rider on a horse or a horse carrying someone.
        return entity.m_20202_() instanceof AbstractHorse
                || entity instanceof AbstractHorse horse && horse.m_146895_() != null;
    }

    /**
     * Incoming damage after armor training, projectile guard, formation stability and guardian,
     * the protector skill near the owner, careful handling while carrying, and the defense aura.
     */
    private double incomingDamageMultiplier(DamageSource source) {
        // All reductions add up before the cap.
        double reduction = getSkillBonus(RecruitSkill.ARMOR_TRAINING) + auraDefense;
        if (source.m_7640_() instanceof Projectile) {
            reduction += getCombatAdvancementBonus(RecruitAdvancementSkill.PROJECTILE_RESISTANCE);
        }
        if (formation != RecruitFormation.NONE) {
            reduction += getCombatAdvancementBonus(RecruitAdvancementSkill.FORMATION_STABILITY)
                    + getSkillBonus(RecruitSkill.VANGUARD_GUARDIAN);
        }
        ServerPlayer owner = getOwnerPlayer();
        // 64 is squared distance, so the protector skill works within 8 blocks of the owner.
        if (owner != null && this.m_20280_(owner) <= 64.0D) {
            reduction += getSkillBonus(RecruitSkill.GUARD_PROTECTOR);
        }
        // Any item at all in storage counts as carrying.
        if (findStorageSlot(stack -> true) >= 0) {
            reduction += getSkillBonus(RecruitSkill.COURIER_CAREFUL_HANDLING);
        }
        // Reduction is capped at 0.8, so at least 20% of the damage gets through: 0.5 + 0.4 gives
        // 0.2, not 0.1.
        return 1.0D - Math.min(0.8D, reduction);
    }

    public boolean consumeRiposteReady() {
        // Reading the flag also clears it, so one riposte is paid per arming.
        boolean ready = riposteReady;
        riposteReady = false;
        return ready;
    }

    /**
     * Monsters that attack on sight.
     */
    public static boolean isAutomaticHostile(@Nullable LivingEntity entity) {
        // Recruits never count, even if some class of them also matches Enemy.
        return entity instanceof Enemy && !(entity instanceof RecruitEntity) && entity.m_6084_();
    }

    public void markCombatActivity() {
        this.lastCombatActivityTick = this.f_19797_;
    }

    public boolean isOutOfCombatFor(int ticks) {
        // Needs both the quiet time and no current target. Example: last activity at tick 500
        // makes isOutOfCombatFor(40) true from tick 540 if nothing is targeted.
        return this.f_19797_ - lastCombatActivityTick >= ticks && this.m_5448_() == null;
    }

    /**
     * A fight is live: recent combat activity, or a living target within 24 blocks.
     */
    public boolean hasPerformanceCombatEmergency() {
        // Any combat activity in the last 100 ticks counts as a live fight on its own.
        if (this.f_19797_ - lastCombatActivityTick < COMBAT_EMERGENCY_TICKS) return true;
        LivingEntity target = this.m_5448_();
        // 576 is 24 blocks squared.
        return target != null && target.m_6084_() && this.m_20280_(target) <= 24.0D * 24.0D;
    }

    /**
     * Squared distance to the nearest non-spectator player in this level, measured at most once a
     * second; Double.MAX_VALUE with nobody around.
     */
    public double getPerformanceNearestPlayerDistanceSqr() {
        // Measured anew when never measured, when 20 ticks have passed, or when the tick counter
        // has dropped below the stored tick.
        if (nearestPlayerCheckTick < 0 || this.f_19797_ - nearestPlayerCheckTick >= 20 || this.f_19797_ < nearestPlayerCheckTick) {
            nearestPlayerCheckTick = this.f_19797_;
            updateNearestPlayerDistance();
        }
        return nearestPlayerDistanceSqr;
    }

    private void updateNearestPlayerDistance() {
        double best = Double.MAX_VALUE;
        if (this.m_20194_() != null) {
            for (ServerPlayer player : this.m_20194_().m_6846_().m_11314_()) {
                // Players in other levels and spectators are skipped.
                if (player.m_9236_() != this.m_9236_() || player.m_5833_()) continue;
                best = Math.min(best, this.m_20280_(player));
            }
        }
        this.nearestPlayerDistanceSqr = best;
    }

    public void requestWorkResume(String reason) {
        // Each call restarts the full 200-tick window instead of extending the old one.
        this.workResumeBoostUntil = this.f_19797_ + WORK_RESUME_BOOST_TICKS;
        LOGGER.debug("[Recruit {}][WORK-RESUME] reason={} profession={}", this.m_20148_(), reason, getRecruitProfession());
    }

    public boolean isWorkResumeBoostActive() {
        return this.f_19797_ < workResumeBoostUntil;
    }

    /**
     * While riding a mob (a horse), the mount's navigation carries the recruit.
     */
    public PathNavigation getActiveNavigation() {
        // Riding a mob returns the mount's navigation, so goals steer the horse instead of the
        // rider.
        return this.m_20202_() instanceof Mob mount ? mount.m_21573_() : this.m_21573_();
    }

    /**
     * Horses run at the vanilla modifier 1.0; on foot the command move aura speeds the request.
     */
    public double getActiveNavigationSpeed(double baseSpeed) {
        if (this.m_20202_() instanceof AbstractHorse) return 1.0D;
        // Example: with a 0.1 move aura, a requested 1.0 becomes 1.1.
        return baseSpeed * (1.0D + auraMove);
    }

    public void setManualCavalryDismountHold(boolean hold, String source) {
        // Logged only when the hold actually flips.
        if (this.manualCavalryDismountHold != hold) {
            LOGGER.debug("[Recruit {}][DISMOUNT-HOLD] hold={} source={}", this.m_20148_(), hold, source);
        }
        this.manualCavalryDismountHold = hold;
    }

    /**
     * Nearest living adult horse within the radius that carries nobody (saddled, if asked).
     */
    @Nullable
    public Horse findCombatHorse(double radius, boolean requireSaddle) {
        Horse best = null;
        double bestDistance = Double.MAX_VALUE;
        // The box search is refined by the exact radius, because the box corners reach beyond it.
        for (Horse horse : this.m_9236_().m_6443_(Horse.class, this.m_20191_().m_82400_(radius),
                candidate -> candidate.m_6084_() && !candidate.m_6162_() && !candidate.m_20160_()
                        && (!requireSaddle || candidate.m_6254_()))) {
            double distance = this.m_20280_(horse);
            // The strict comparison keeps the first horse found among equally close ones.
            if (distance <= radius * radius && distance < bestDistance) {
                best = horse;
                bestDistance = distance;
            }
        }
        return best;
    }

    public boolean mountCombatHorse(Horse horse) {
        if (horse == null) return false;
        // An explicit mount order overrides a manual dismount hold.
        this.manualCavalryDismountHold = false;
        return RecruitMountSafety.tryMount(this, horse, true, "COMBAT_HORSE");
    }

    /**
     * Mounted classes climb back onto a saddled horse unless held on foot; a ridden horse is kept
     * out of open water.
     */
    private void tickMount() {
        // Skipped entirely while the distant-unit optimizer withholds the MOUNT workload.
        if (!DistantUnitOptimizer.shouldRun(this, DistantUnitOptimizer.Workload.MOUNT)) return;
        if (this.m_20202_() instanceof Horse horse) {
            // A ridden horse gets only water-boundary handling; remounting is not considered.
            RecruitBoatController.handleMountedHorseWaterBoundary(this, horse);
            return;
        }
        // Remounting is skipped for riders, held units, sleepers, workers, classes that do not
        // need a mount, and while boat logic suppresses it.
        if (this.m_20159_() || manualCavalryDismountHold || this.m_5803_()
                || !getRecruitProfession().isCombat() || !getRecruitCombatClass().requiresMount()
                || RecruitBoatController.isHorseRemountSuppressed(this)
                || Math.floorMod(this.f_19797_ + this.m_20148_().hashCode(), 40) != 0) {
            return;
        }
        // Only a saddled horse within 12 blocks is taken.
        Horse horse = findCombatHorse(12.0D, true);
        if (horse != null) {
            RecruitMountSafety.tryMount(this, horse, false, "AUTO_REMOUNT");
        }
    }

    @Nullable
    public UUID getAssignedSiegeWeaponUuid() {
        return assignedSiegeWeapon;
    }

    public void assignSiegeWeapon(@Nullable UUID weapon) {
        this.assignedSiegeWeapon = weapon;
    }

    /**
     * Clears the link only if it still points at the given weapon.
     */
    public void clearAssignedSiegeWeapon(@Nullable UUID weapon) {
        // A stale clear for a different weapon leaves the current link in place.
        if (weapon != null && weapon.equals(assignedSiegeWeapon)) {
            this.assignedSiegeWeapon = null;
        }
    }

    /**
     * Unlinks both sides and steps off the weapon.
     */
    public void releaseAssignedSiegeWeapon() {
        UUID weapon = assignedSiegeWeapon;
        if (weapon == null) return;
        // The weapon side is unlinked only when it is loaded in this server level, and the recruit
        // steps off only if it is riding that weapon.
        if (this.m_9236_() instanceof ServerLevel level && level.m_8791_(weapon) instanceof SiegeWeaponEntity siege) {
            if (this.m_20202_() == siege) this.m_8127_();
            siege.clearAssignedEngineer(this.m_20148_());
        }
        // The local link is dropped even when the weapon could not be reached.
        this.assignedSiegeWeapon = null;
    }

    public int getRecruitLevel() {
        return this.f_19804_.m_135370_(LEVEL);
    }

    public int getRecruitExperience() {
        return this.f_19804_.m_135370_(EXPERIENCE);
    }

    public int experienceToNextLevel() {
        return experienceForLevel(getRecruitLevel());
    }

    /**
     * Experience needed to leave the given level: 20 at level 1, ten more per level after.
     */
    private static int experienceForLevel(int level) {
        // Level 1 needs 20, level 2 needs 30, level 5 needs 60.
        return 20 + 10 * (Math.max(1, level) - 1);
    }

    public int getRecruitSkillPoints() {
        return this.f_19804_.m_135370_(SKILL_POINTS);
    }

    private void addSkillPoints(int delta) {
        // Points never go below 0.
        this.f_19804_.m_135381_(SKILL_POINTS, Math.max(0, getRecruitSkillPoints() + delta));
    }

    private int levelCap() {
        return getRecruitProfession().isCombat() ? getCombatProgressionCapLevel() : WORKER_LEVEL_CAP;
    }

    /**
     * Each level gained earns one skill point. Nothing is stored at the level cap.
     */
    public void awardExperience(int amount, String source) {
        // Ignored on the client and for non-positive amounts.
        if (amount <= 0 || this.m_9236_().f_46443_) return;
        int cap = levelCap();
        int level = getRecruitLevel();
        // At the cap, experience is not stored at all.
        if (level >= cap) return;
        int experience = getRecruitExperience() + amount;
        int gained = 0;
        // Example: level 1 with 0 experience and 55 awarded: 55 - 20 = 35 (level 2), then 35 - 30
        // = 5 (level 3), and 5 < 40 stops with 2 levels gained.
        while (level < cap && experience >= experienceForLevel(level)) {
            experience -= experienceForLevel(level);
            level++;
            gained++;
        }
        // Reaching the cap discards leftover experience.
        if (level >= cap) experience = 0;
        this.f_19804_.m_135381_(LEVEL, level);
        this.f_19804_.m_135381_(EXPERIENCE, experience);
        if (gained > 0) {
            addSkillPoints(gained);
            refreshAttributes();
            LOGGER.debug("[Recruit {}][LEVEL-UP] level={} source={}", this.m_20148_(), level, source);
        }
    }

    public void adminAddExperience(int amount) {
        awardExperience(amount, "admin");
    }

    /**
     * A quarter of the victim's maximum health, at least 1.
     */
    public static int calculateKillExperience(LivingEntity victim) {
        if (victim == null) return 0;
        // Example: max health 20 gives 5, and max health 3 gives round(0.75) = 1.
        return Math.max(1, (int) Math.round(victim.m_21233_() / 4.0D));
    }

    public void awardKillExperience(LivingEntity victim) {
        // The kill counts even when the recruit is at its cap and gets no experience.
        recordRecruitKill();
        awardExperience(calculateKillExperience(victim), "kill:" + victim.m_6095_().m_20675_());
    }

    public void recordRecruitKill() {
        this.f_19804_.m_135381_(KILLS, getRecruitKillCount() + 1);
    }

    public int getRecruitKillCount() {
        return this.f_19804_.m_135370_(KILLS);
    }

    public int getSkillRank(RecruitSkill skill) {
        if (skill == null) return 0;
        // A skill without a token has rank 0.
        return skillCache.decode(this.f_19804_.m_135370_(SKILL_RANKS)).getOrDefault(skill.ordinal(), 0);
    }

    public boolean upgradeSkill(RecruitSkill skill) {
        // RecruitSkillTree decides eligibility; this method spends exactly one point per rank.
        if (!RecruitSkillTree.canUpgrade(this, skill)) return false;
        // The decoded map is copied into a new HashMap before the increment, and the result is
        // re-encoded into SKILL_RANKS.
        Map<Integer, Integer> ranks = new HashMap<>(skillCache.decode(this.f_19804_.m_135370_(SKILL_RANKS)));
        ranks.merge(skill.ordinal(), 1, Integer::sum);
        this.f_19804_.m_135381_(SKILL_RANKS, encodeRanks(ranks));
        addSkillPoints(-1);
        refreshAttributes();
        return true;
    }

    public int getRecruitSpecializationPath() {
        return this.f_19804_.m_135370_(SPECIALIZATION);
    }

    public boolean selectSpecialization(int path) {
        // Selecting a path costs one skill point.
        if (!RecruitSpecialization.canSelect(this, path)) return false;
        this.f_19804_.m_135381_(SPECIALIZATION, path);
        addSkillPoints(-1);
        refreshAttributes();
        return true;
    }

    /**
     * Rank bonus of a skill this recruit's tree holds, plus the capstone when the chosen
     * specialization amplifies it.
     */
    public double getSkillBonus(RecruitSkill skill) {
        RecruitProfession profession = getRecruitSkillProfession();
        // A skill outside the recruit's skill tree gives 0, whatever rank is stored.
        if (skill == null || !skill.appliesTo(profession)) return 0.0D;
        double bonus = skill.bonusAtRank(getSkillRank(skill));
        RecruitSpecialization.Definition definition =
                RecruitSpecialization.definitionFor(profession, getRecruitSpecializationPath());
        // The specialization's amplified skill gets the flat capstone bonus on top of its rank
        // bonus.
        if (definition != null && definition.amplifiedSkill() == skill) {
            bonus += RecruitSpecialization.CAPSTONE_BONUS;
        }
        return bonus;
    }

    public boolean rollSkill(RecruitSkill skill) {
        double chance = getSkillBonus(skill);
        // The bonus doubles as a probability: 0.25 procs on 25% of rolls, and 0 never procs.
        return chance > 0.0D && this.m_217043_().m_188500_() < chance;
    }

    /**
     * Scales a work action by the profession's speed skill; never below one tick.
     */
    public int adjustWorkTicks(int baseTicks) {
        RecruitSkill speedSkill = switch (getRecruitProfession()) {
            case FARMER -> RecruitSkill.FARMER_SWIFT_HARVEST;
            case ANIMAL_FARMER -> RecruitSkill.ANIMAL_BREEDERS_RHYTHM;
            case LUMBERJACK -> RecruitSkill.LUMBER_SWIFT_CHOP;
            case MINER -> RecruitSkill.MINER_DEEP_DELVER;
            case FISHERMAN -> RecruitSkill.FISH_QUICK_REEL;
            case COOK -> RecruitSkill.COOK_FAST_KITCHEN;
            default -> null;
        };
        double bonus = speedSkill == null ? 0.0D : getSkillBonus(speedSkill);
        // Example: 40 ticks with a 0.25 bonus gives 30. A result that rounds to 0 is raised to 1.
        return Math.max(1, (int) Math.round(baseTicks * (1.0D - bonus)));
    }

    private static String encodeRanks(Map<Integer, Integer> ranks) {
        StringBuilder encoded = new StringBuilder();
        // Zero ranks are left out and keys are sorted, so {3=2, 1=1} always encodes as "1=1,3=2".
        ranks.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (encoded.length() > 0) encoded.append(',');
                    encoded.append(entry.getKey()).append('=').append(entry.getValue());
                });
        return encoded.toString();
    }

    private static int advancementKey(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        // Example: class ordinal 4 with skill ordinal 7 gives key 407.
        return combatClass.ordinal() * 100 + skill.ordinal();
    }

    private Map<Integer, Integer> advancementRanks() {
        return advancementCache.decode(this.f_19804_.m_135370_(ADVANCEMENTS));
    }

    public int getCombatAdvancementRank(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        if (combatClass == null || skill == null) return 0;
        return advancementRanks().getOrDefault(advancementKey(combatClass, skill), 0);
    }

    public int getCombatAdvancementSpentForClass(RecruitCombatClass combatClass) {
        if (combatClass == null) return 0;
        int spent = 0;
        for (Map.Entry<Integer, Integer> entry : advancementRanks().entrySet()) {
            // Integer division by 100 recovers the class ordinal from the key.
            if (entry.getKey() / 100 == combatClass.ordinal()) spent += entry.getValue();
        }
        return spent;
    }

    public int getCombatAdvancementSpent() {
        return advancementRanks().values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getCombatAdvancementBudget() {
        return RecruitCombatAdvancement.budgetForHistoryMask(classHistoryMask());
    }

    public boolean isCommandRoleAdvancement(RecruitAdvancementSkill skill) {
        return skill == RecruitAdvancementSkill.LEADERSHIP || skill == RecruitAdvancementSkill.WARLORD;
    }

    /**
     * Leadership or Warlord, whichever holds a rank; the two exclude each other.
     */
    @Nullable
    public RecruitAdvancementSkill getSelectedCommandRoleAdvancement() {
        // Leadership is checked first, so it is reported if both somehow hold ranks.
        for (RecruitAdvancementSkill role : new RecruitAdvancementSkill[]{
                RecruitAdvancementSkill.LEADERSHIP, RecruitAdvancementSkill.WARLORD}) {
            for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
                if (getCombatAdvancementRank(combatClass, role) > 0) return role;
            }
        }
        return null;
    }

    /**
     * A command role bought at Tier IV is worth 10%, at Tier V 15% more, 25% in all.
     */
    public double getCommandRoleAdvancementPurchasedBonus(RecruitAdvancementSkill skill) {
        if (!isCommandRoleAdvancement(skill)) return 0.0D;
        double purchased = 0.0D;
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
            int rank = getCombatAdvancementRank(combatClass, skill);
            // Example: one rank bought at tier IV and one at tier V give 0.10 + 0.15 = 0.25.
            if (rank > 0) purchased += rank * (combatClass.advancementTier() >= 5 ? 0.15D : 0.10D);
        }
        return purchased;
    }

    public String getCombatAdvancementValueText(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        if (skill == null) return "";
        if (skill == RecruitAdvancementSkill.EFFECTIVE_RANGE) {
            // Effective Range is shown in blocks, not as a percentage.
            return "+" + formatNumber(skill.valuePerLevel()) + " blocks";
        }
        // A command role bought at tier V shows its 15% worth instead of the per-level value.
        double value = isCommandRoleAdvancement(skill) && combatClass != null && combatClass.advancementTier() >= 5
                ? 0.15D : skill.valuePerLevel();
        // Shield Efficiency is the only skill shown with a minus sign.
        String sign = skill == RecruitAdvancementSkill.SHIELD_EFFICIENCY ? "-" : "+";
        return sign + formatNumber(value * 100.0D) + "%";
    }

    private static String formatNumber(double value) {
        // Whole values print without decimals (10.0 gives "10"); others round to two places (0.125
        // * 100 gives "12.5").
        return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(Math.round(value * 100.0D) / 100.0D);
    }

    public boolean canUpgradeCombatAdvancement(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        // Needs a combat recruit, an unlocked class, and a skill that belongs to that class.
        if (combatClass == null || skill == null || !getRecruitProfession().isCombat()
                || !hasUnlockedCombatClass(combatClass)
                || !RecruitCombatAdvancement.contains(combatClass, skill)) {
            return false;
        }
        // A skill already at its class's max rank cannot go higher.
        if (getCombatAdvancementRank(combatClass, skill) >= RecruitCombatAdvancement.maxLevelFor(combatClass, skill)) {
            return false;
        }
        RecruitAdvancementSkill selectedRole = getSelectedCommandRoleAdvancement();
        // Leadership and Warlord exclude each other across all classes.
        if (isCommandRoleAdvancement(skill) && selectedRole != null && selectedRole != skill) return false;
        // The budget is counted per class, and a point must be free.
        return getCombatAdvancementSpentForClass(combatClass) < RecruitCombatAdvancement.budgetFor(combatClass)
                && getRecruitSkillPoints() > 0;
    }

    public boolean upgradeCombatAdvancement(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        if (!canUpgradeCombatAdvancement(combatClass, skill)) return false;
        Map<Integer, Integer> ranks = new HashMap<>(advancementRanks());
        ranks.merge(advancementKey(combatClass, skill), 1, Integer::sum);
        this.f_19804_.m_135381_(ADVANCEMENTS, encodeRanks(ranks));
        addSkillPoints(-1);
        refreshAttributes();
        return true;
    }

    /**
     * Takes back one rank and refunds its point.
     */
    public boolean downgradeCombatAdvancement(RecruitCombatClass combatClass, RecruitAdvancementSkill skill) {
        // Only a held rank is checked; unlock and budget rules do not apply to refunds.
        if (getCombatAdvancementRank(combatClass, skill) <= 0) return false;
        Map<Integer, Integer> ranks = new HashMap<>(advancementRanks());
        // A rank that drops to 0 vanishes from the string, since encodeRanks filters zero ranks.
        ranks.merge(advancementKey(combatClass, skill), -1, Integer::sum);
        this.f_19804_.m_135381_(ADVANCEMENTS, encodeRanks(ranks));
        addSkillPoints(1);
        refreshAttributes();
        return true;
    }

    /**
     * Summed over every class: ranks times the per-level value. Attack is returned in attack
     * points of the current class base. Leadership counts only while commanding assigned units,
     * Warlord only while not.
     */
    public double getCombatAdvancementBonus(RecruitAdvancementSkill skill) {
        if (skill == null || !getRecruitProfession().isCombat()) return 0.0D;
        if (isCommandRoleAdvancement(skill)) {
            // Commanding means a roster above zero, as updated by updateSmartCommandRosterSize.
            boolean commanding = smartCommandRosterSize > 0;
            boolean applies = skill == RecruitAdvancementSkill.LEADERSHIP ? commanding : !commanding;
            return applies ? getCommandRoleAdvancementPurchasedBonus(skill) : 0.0D;
        }
        int levels = 0;
        // Ranks bought under every class add up toward the one bonus.
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
            levels += getCombatAdvancementRank(combatClass, skill);
        }
        double bonus = levels * skill.valuePerLevel();
        // Example: 2 ranks at 0.05 per level with base attack 6 give 0.6 attack points. Every
        // other skill returns the raw fraction.
        return skill == RecruitAdvancementSkill.ATTACK ? bonus * getRecruitCombatClass().baseAttack() : bonus;
    }

    /**
     * Rebuilds the base values of health, armor, attack, speed and knockback resistance from the
     * class, level, advancements and skills; combat stats stop at the configured ceiling.
     */
    private void refreshAttributes() {
        // The flag is cleared first; the client then returns without touching attributes.
        this.attributesDirty = false;
        if (this.m_9236_().f_46443_) return;
        double health;
        double armor;
        double attack;
        double speedScale;
        double knockback;
        if (getRecruitProfession().isCombat()) {
            RecruitCombatClass combatClass = getRecruitCombatClass();
            int levels = Math.max(0, getRecruitLevel() - 1);
            // Example: base health 24, 5% per level at level 5 (4 levels), and an HP bonus of 0.1
            // give 24 * 1.3 = 31.2 before the ceiling.
            health = combatClass.baseHealth() * (1.0D + ServerConfig.COMBAT_LEVEL_HEALTH_PERCENT.get() / 100.0D * levels
                    + getCombatAdvancementBonus(RecruitAdvancementSkill.HP));
            armor = combatClass.baseArmor() * (1.0D + ServerConfig.COMBAT_LEVEL_ARMOR_PERCENT.get() / 100.0D * levels
                    + getCombatAdvancementBonus(RecruitAdvancementSkill.ARMOR));
            attack = combatClass.baseAttack() + getCombatLevelAttackBonus()
                    + getCombatAdvancementBonus(RecruitAdvancementSkill.ATTACK);
            speedScale = combatClass.movementScale();
            knockback = combatClass.baseKnockbackResistance()
                    + getCombatAdvancementBonus(RecruitAdvancementSkill.KNOCKBACK_RESISTANCE);
            // Example: a 150% setting caps health at 30, armor at 30, attack at 25.5 and knockback
            // resistance at 0.6.
            double ceiling = ServerConfig.POWER_RATIO_VS_CEILING_PERCENT.get() / 100.0D;
            health = Math.min(health, CEILING_HEALTH * ceiling);
            armor = Math.min(armor, CEILING_ARMOR * ceiling);
            attack = Math.min(attack, CEILING_ATTACK * ceiling);
            knockback = Math.min(knockback, CEILING_KNOCKBACK * ceiling);
            // The movement bonus is applied after the ceiling and is not capped by it.
            speedScale *= 1.0D + getCombatAdvancementBonus(RecruitAdvancementSkill.MOVE_SPEED);
        } else {
            health = WORKER_BASE_HEALTH;
            armor = 0.0D;
            attack = WORKER_BASE_ATTACK;
            speedScale = 1.0D;
            knockback = 0.0D;
        }
        // The vitality, bulwark and speed skills apply to workers and combat recruits alike.
        health *= 1.0D + getSkillBonus(RecruitSkill.VITALITY);
        knockback += getSkillBonus(RecruitSkill.VANGUARD_BULWARK);
        speedScale *= 1.0D + getSkillBonus(RecruitSkill.PATHFINDER) + getSkillBonus(RecruitSkill.COURIER_FLEET_FOOT);
        setBase(Attributes.f_22276_, health);
        setBase(Attributes.f_22284_, armor);
        setBase(Attributes.f_22281_, attack);
        setBase(Attributes.f_22279_, BASE_MOVEMENT_SPEED * speedScale);
        // Knockback resistance is held at no more than 1.
        setBase(Attributes.f_22278_, Math.min(1.0D, knockback));
        // A lower maximum pulls current health down to it.
        if (this.m_21223_() > this.m_21233_()) {
            this.m_21153_(this.m_21233_());
        }
    }

    private void setBase(Attribute attribute, double value) {
        // An attribute this entity lacks is skipped.
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    public int getWorkerInventoryColumns() {
        return getRecruitProfession() == RecruitProfession.COURIER ? 5 : 3;
    }

    public int getWorkerInventoryRows() {
        return getRecruitProfession() == RecruitProfession.COURIER ? 5 : 3;
    }

    /**
     * The handler is resized to the profession's grid; stacks that no longer fit are dropped.
     */
    public ItemStackHandler getStorage() {
        int wanted = getWorkerInventoryColumns() * getWorkerInventoryRows();
        // The size is checked on every call, so a profession change reshapes storage the next time
        // anything reads it.
        if (storage.getSlots() != wanted) {
            ItemStackHandler resized = new ItemStackHandler(wanted);
            List<ItemStack> overflow = new ArrayList<>();
            for (int slot = 0; slot < storage.getSlots(); slot++) {
                ItemStack stack = storage.getStackInSlot(slot);
                if (stack.m_41619_()) continue;
                // Stacks that still fit stay at the same slot index.
                if (slot < wanted) resized.setStackInSlot(slot, stack);
                else overflow.add(stack);
            }
            storage = resized;
            for (ItemStack stack : overflow) {
                // Overflow is re-inserted so it can merge into partial stacks; anything still left
                // drops at the recruit's feet, on the server only.
                ItemStack remainder = insertIntoStorage(stack);
                if (!remainder.m_41619_() && !this.m_9236_().f_46443_) this.m_19983_(remainder);
            }
        }
        return storage;
    }

    /**
     * Tops up matching stacks first, then fills empty slots; returns what did not fit.
     */
    public ItemStack insertIntoStorage(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        ItemStackHandler handler = getStorage();
        ItemStack remaining = stack.m_41777_();
        // Matching stacks are topped up first, so items merge before any empty slot is used.
        for (int slot = 0; slot < handler.getSlots() && !remaining.m_41619_(); slot++) {
            if (!handler.getStackInSlot(slot).m_41619_()) remaining = handler.insertItem(slot, remaining, false);
        }
        // Empty slots take only what the first pass could not place.
        for (int slot = 0; slot < handler.getSlots() && !remaining.m_41619_(); slot++) {
            if (handler.getStackInSlot(slot).m_41619_()) remaining = handler.insertItem(slot, remaining, false);
        }
        return remaining;
    }

    public boolean canStoreAtLeastOne(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ItemStackHandler handler = getStorage();
        // Each slot is tested with a simulated insert of a single item.
        ItemStack one = stack.m_255036_(1);
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (handler.insertItem(slot, one, true).m_41619_()) return true;
        }
        return false;
    }

    /**
     * First storage slot holding a matching stack, or -1.
     */
    public int findStorageSlot(Predicate<ItemStack> predicate) {
        ItemStackHandler handler = getStorage();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.m_41619_() && predicate.test(stack)) return slot;
        }
        return -1;
    }

    public boolean hasMainHandOrStorageItem(Predicate<ItemStack> predicate) {
        ItemStack held = this.m_21205_();
        // Parsed as (hand not empty and matching) or a storage match.
        return !held.m_41619_() && predicate.test(held) || findStorageSlot(predicate) >= 0;
    }

    public boolean hasOffhandOrStorageItem(Predicate<ItemStack> predicate) {
        ItemStack held = this.m_21206_();
        return !held.m_41619_() && predicate.test(held) || findStorageSlot(predicate) >= 0;
    }

    /**
     * Swaps a matching storage stack into the main hand; the old hand item goes to storage (or the
     * ground when storage is full). True when the hand holds a match afterwards.
     */
    public boolean ensureMainHandItem(Predicate<ItemStack> predicate) {
        return ensureHandItem(EquipmentSlot.MAINHAND, predicate);
    }

    public boolean ensureOffhandItem(Predicate<ItemStack> predicate) {
        return ensureHandItem(EquipmentSlot.OFFHAND, predicate);
    }

    private boolean ensureHandItem(EquipmentSlot hand, Predicate<ItemStack> predicate) {
        ItemStack held = this.m_6844_(hand);
        // A hand already holding a match is left as it is.
        if (!held.m_41619_() && predicate.test(held)) return true;
        int slot = findStorageSlot(predicate);
        if (slot < 0) return false;
        ItemStackHandler handler = getStorage();
        // The whole stack in that slot is taken out.
        ItemStack wanted = handler.extractItem(slot, handler.getStackInSlot(slot).m_41613_(), false);
        // The hand is set before the old item is stowed, so the slot just emptied can take the old
        // item back.
        this.m_8061_(hand, wanted);
        stowOrDrop(held);
        return true;
    }

    /**
     * Puts a matching main-hand item back into storage; true when the hand is empty afterwards.
     */
    public boolean stowMainHandItem(Predicate<ItemStack> predicate) {
        ItemStack held = this.m_21205_();
        // With an empty or non-matching hand nothing moves, and the result only says whether the
        // hand is empty.
        if (held.m_41619_() || !predicate.test(held)) return held.m_41619_();
        ItemStack remainder = insertIntoStorage(held);
        // Whatever storage could not take stays in the hand.
        this.m_8061_(EquipmentSlot.MAINHAND, remainder);
        return remainder.m_41619_();
    }

    private void stowOrDrop(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        ItemStack remainder = insertIntoStorage(stack);
        // Overflow is dropped only on the server.
        if (!remainder.m_41619_() && !this.m_9236_().f_46443_) this.m_19983_(remainder);
    }

    /**
     * Workers take anything; combat hands follow the class's weapon and shield rules.
     */
    public boolean mayEquipCombatItem(EquipmentSlot slot, ItemStack stack) {
        if (!getRecruitProfession().isCombat()) return true;
        RecruitCombatClass combatClass = getRecruitCombatClass();
        return switch (slot) {
            case MAINHAND -> combatClass.allowsMainHand(stack);
            // Whether an off-hand item is allowed depends on the current main-hand item.
            case OFFHAND -> combatClass.allowsOffhand(stack, this.m_21205_());
            default -> true;
        };
    }

    /**
     * Moves hand items the class may not use into storage and hardens the combat weapons.
     */
    public void enforceCombatEquipmentRestrictions() {
        if (!getRecruitProfession().isCombat()) return;
        RecruitCombatClass combatClass = getRecruitCombatClass();
        ItemStack main = this.m_21205_();
        // The main hand is cleared first, so the off-hand check below sees the result.
        if (!main.m_41619_() && !combatClass.allowsMainHand(main)) {
            this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            stowOrDrop(main);
        }
        ItemStack off = this.m_21206_();
        if (!off.m_41619_() && !combatClass.allowsOffhand(off, this.m_21205_())) {
            this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            stowOrDrop(off);
        }
        RecruitDurabilityHelper.hardenCombatWeapons(this);
        // Equipment changes take effect in attributes on the next server update.
        this.attributesDirty = true;
    }

    public boolean isWorkStorageFull() {
        return findEmptySlot() < 0;
    }

    private int findEmptySlot() {
        ItemStackHandler handler = getStorage();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (handler.getStackInSlot(slot).m_41619_()) return slot;
        }
        return -1;
    }

    /**
     * Output this profession collects, from the nortavex loot tags.
     */
    public boolean isProfessionLoot(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        // Cooks, couriers and combat recruits collect no loot through this check.
        return switch (getRecruitProfession()) {
            case FARMER -> stack.m_204117_(ModItemTags.FARMER_LOOT);
            case ANIMAL_FARMER -> stack.m_204117_(ModItemTags.ANIMAL_FARMER_LOOT);
            case LUMBERJACK -> stack.m_204117_(ModItemTags.LUMBERJACK_LOOT);
            case MINER -> stack.m_204117_(ModItemTags.MINER_LOOT);
            case FISHERMAN -> stack.m_204117_(ModItemTags.FISHERMAN_LOOT);
            default -> false;
        };
    }

    public void markAsProfessionWorkDrop(ItemEntity item) {
        if (item != null) item.getPersistentData().m_128379_(WORK_DROP_TAG, true);
    }

    public static boolean isTaggedProfessionWorkDrop(ItemEntity item) {
        return item != null && item.getPersistentData().m_128471_(WORK_DROP_TAG);
    }

    /**
     * Drops work output at the block centre, tagged so this worker collects it.
     */
    public void spawnWorkDrop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // The drop spawns at the centre of the given block.
        spawnWorkDrop(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack, null);
    }

    /**
     * A null motion gives the small random toss of a broken block.
     */
    public void spawnWorkDrop(ServerLevel level, double x, double y, double z, ItemStack stack, @Nullable Vec3 motion) {
        if (level == null || stack == null || stack.m_41619_()) return;
        ItemEntity drop = new ItemEntity(level, x, y, z, stack.m_41777_());
        if (motion != null) {
            drop.m_20256_(motion);
        } else {
            // Example: random draws of 0.8 and 0.3 give motion (0.03, 0.2, -0.02).
            drop.m_20334_((this.m_217043_().m_188500_() - 0.5D) * 0.1D, 0.2D,
                    (this.m_217043_().m_188500_() - 0.5D) * 0.1D);
        }
        drop.m_32060_();
        // The tag is set before the item enters the level.
        markAsProfessionWorkDrop(drop);
        level.m_7967_(drop);
    }

    /**
     * Workers collect their own tagged drops and profession loot lying close by.
     */
    private void tickWorkPickup(ServerLevel level) {
        // Combat recruits skip this. Workers scan every 10 ticks, offset by entity id so
        // neighbours scan on different ticks.
        if (getRecruitProfession().isCombat() || Math.floorMod(this.f_19797_ + this.m_19879_(), 10) != 0) return;
        ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.SCANS);
        // Outside the WORK order, or at night, nothing is picked up.
        if (getRecruitOrder() != RecruitOrder.WORK) {
            ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.ORDER_PAUSED);
            return;
        }
        if (!level.m_46461_()) {
            ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.NIGHT_PAUSED);
            return;
        }
        // Only living items count, and each must be either tagged work output or loot of this
        // profession.
        List<ItemEntity> items = level.m_6443_(ItemEntity.class, this.m_20191_().m_82400_(PICKUP_RADIUS),
                item -> item.m_6084_() && (isTaggedProfessionWorkDrop(item) || isProfessionLoot(item.m_32055_())));
        ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.ELIGIBLE_NEARBY, items.size());
        for (ItemEntity item : items) {
            // Items still under a pickup delay are skipped.
            if (item.m_32063_()) {
                ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.PICKUP_DELAY);
                continue;
            }
            ItemStack stack = item.m_32055_();
            if (!canStoreAtLeastOne(stack)) {
                ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.INVENTORY_FULL);
                continue;
            }
            int before = stack.m_41613_();
            ItemStack remainder = insertIntoStorage(stack);
            // Units moved into storage, found from the count before and after the insert.
            int moved = before - remainder.m_41613_();
            if (moved <= 0) {
                ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.INSERT_BLOCKED);
                continue;
            }
            ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.TRANSFERS);
            ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.UNITS_COLLECTED, moved);
            // A full transfer removes the item entity; a partial one leaves the remainder lying on
            // the ground.
            if (remainder.m_41619_()) {
                item.m_146870_();
            } else {
                ItemPickupDiagnostics.record(ItemPickupDiagnostics.Pickup.PARTIAL_TRANSFERS);
                item.m_32045_(remainder);
            }
        }
    }

    public LumberjackPillar getLumberjackPillar() {
        return lumberjackPillar;
    }

    /**
     * A worker under the WORK order, awake, in daylight.
     */
    public boolean canPerformWorkNow() {
        // Only a living, awake worker under the WORK order works, and only in daylight.
        return this.m_6084_() && !this.m_5803_()
                && !getRecruitProfession().isCombat()
                && getRecruitOrder() == RecruitOrder.WORK
                && this.m_9236_().m_46461_();
    }

    /**
     * Work that also yields to meals, storage trips, and pending unloads or food fetches. Cached
     * per tick, since every work goal asks.
     */
    public boolean canPerformProfessionWorkNow() {
        // A second call in the same tick returns the stored answer.
        if (professionWorkCheckTick == this.f_19797_) return professionWorkAllowed;
        boolean allowed = canPerformWorkNow() && !isRecruitEatingMeal() && !storageServiceTripActive;
        // The storage-unload and food checks run only if the cheaper checks passed.
        if (allowed && this.m_9236_() instanceof ServerLevel level) {
            allowed = !RecruitStorageGoal.shouldPauseForStorageUnload(level, this)
                    && !RecruitStorageGoal.shouldPauseForSmartFood(level, this);
        }
        professionWorkCheckTick = this.f_19797_;
        professionWorkAllowed = allowed;
        return allowed;
    }

    public void setStorageServiceTripActive(boolean active) {
        this.storageServiceTripActive = active;
    }

    /**
     * Dismissal waits for the pillar to come down, then finishes for this owner.
     */
    public void dismissAfterPillarCleanup(UUID ownerId) {
        // The owner is remembered; tickPendingDismissal finishes the dismissal once the pillar is
        // gone.
        this.pendingDismissalOwner = ownerId;
        lumberjackPillar.requestCleanup();
        showHeadChat("Coming down first.", 60);
    }

    private void tickPendingDismissal() {
        // Waits while the pillar is active.
        if (pendingDismissalOwner == null || lumberjackPillar.isActive() || this.m_20194_() == null) return;
        ServerPlayer owner = this.m_20194_().m_6846_().m_11259_(pendingDismissalOwner);
        // An offline owner leaves the dismissal pending, and the check repeats every update.
        if (owner == null) return;
        // Cleared before finishing, so the dismissal runs once.
        pendingDismissalOwner = null;
        DismissRecruitPacket.finishDismissal(owner, this);
    }

    /**
     * An immutable snapshot; the client reads the synced copy.
     */
    public List<CourierTradeRoutine> getCourierTradeRoutines() {
        // The client decodes the synced tag, because its own list is never filled.
        if (this.m_9236_().f_46443_) {
            return readRoutines(this.f_19804_.m_135370_(COURIER_ROUTINES));
        }
        // The server hands out a copy, so callers cannot change the live list.
        return List.copyOf(courierTradeRoutines);
    }

    /**
     * An out-of-range index appends (up to five routes); a changed item restarts the day's count.
     */
    public void setCourierTradeRoutine(int index, Item item, int amount, boolean tradeAll) {
        if (item == null) return;
        // Amounts are clamped to 1..4096.
        int clamped = Math.max(1, Math.min(4096, amount));
        if (index >= 0 && index < courierTradeRoutines.size()) {
            CourierTradeRoutine previous = courierTradeRoutines.get(index);
            // Progress is kept only when the route's item stays the same.
            int progress = previous.item() == item ? previous.progress() : 0;
            courierTradeRoutines.set(index, new CourierTradeRoutine(item, clamped, progress, tradeAll));
        } else if (courierTradeRoutines.size() < MAX_COURIER_ROUTINES) {
            courierTradeRoutines.add(new CourierTradeRoutine(item, clamped, 0, tradeAll));
        }
        syncRoutines();
    }

    public boolean removeCourierTradeRoutine(int index) {
        // An out-of-range index reports false and changes nothing.
        if (index < 0 || index >= courierTradeRoutines.size()) return false;
        courierTradeRoutines.remove(index);
        syncRoutines();
        return true;
    }

    public void addCourierTradeProgress(int index, int amount) {
        // Bad indexes and non-positive amounts are ignored.
        if (index < 0 || index >= courierTradeRoutines.size() || amount <= 0) return;
        CourierTradeRoutine routine = courierTradeRoutines.get(index);
        courierTradeRoutines.set(index, new CourierTradeRoutine(routine.item(), routine.amount(),
                routine.progress() + amount, routine.tradeAll()));
        syncRoutines();
    }

    /**
     * Quotas are daily: a new day clears every route's progress.
     */
    public void refreshCourierTradeDay(long dayTime) {
        // Example: day time 48500 is day 2, because 48500 / 24000 rounds down to 2.
        long day = Math.floorDiv(dayTime, TICKS_PER_DAY);
        if (day == courierTradeDay) return;
        boolean firstDay = courierTradeDay < 0L;
        courierTradeDay = day;
        // The first day seen only starts the count; progress made before it stays.
        if (firstDay) return;
        // Only routes with progress are rewritten.
        for (int i = 0; i < courierTradeRoutines.size(); i++) {
            CourierTradeRoutine routine = courierTradeRoutines.get(i);
            if (routine.progress() != 0) {
                courierTradeRoutines.set(i, new CourierTradeRoutine(routine.item(), routine.amount(), 0, routine.tradeAll()));
            }
        }
        syncRoutines();
    }

    private void syncRoutines() {
        this.f_19804_.m_135381_(COURIER_ROUTINES, writeRoutines(courierTradeRoutines));
    }

    private static CompoundTag writeRoutines(List<CourierTradeRoutine> routines) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (CourierTradeRoutine routine : routines) {
            CompoundTag entry = new CompoundTag();
            // Items are stored by registry id so the tag survives a reload.
            entry.m_128359_("Item", BuiltInRegistries.f_257033_.m_7981_(routine.item()).toString());
            entry.m_128405_("Amount", routine.amount());
            entry.m_128405_("Progress", routine.progress());
            entry.m_128379_("TradeAll", routine.tradeAll());
            list.add(entry);
        }
        tag.m_128365_("Routines", list);
        return tag;
    }

    private static List<CourierTradeRoutine> readRoutines(CompoundTag tag) {
        List<CourierTradeRoutine> routines = new ArrayList<>();
        // Reads a list of compound entries.
        ListTag list = tag.m_128437_("Routines", 10);
        // Reading stops after five routes.
        for (int i = 0; i < list.size() && routines.size() < MAX_COURIER_ROUTINES; i++) {
            CompoundTag entry = list.m_128728_(i);
            // An unparsable id yields null and the route is skipped.
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("Item"));
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            // Unknown or air items are dropped rather than kept as empty routes.
            if (item == null || item == Items.f_41852_) continue;
            // A loaded amount is at least 1 and progress at least 0.
            routines.add(new CourierTradeRoutine(item, Math.max(1, entry.m_128451_("Amount")),
                    Math.max(0, entry.m_128451_("Progress")), entry.m_128471_("TradeAll")));
        }
        return List.copyOf(routines);
    }

    public float getHunger() {
        return this.f_19804_.m_135370_(HUNGER);
    }

    private void setHunger(float hunger) {
        this.f_19804_.m_135381_(HUNGER, Math.max(0.0F, Math.min(100.0F, hunger)));
    }

    public float getMorale() {
        return this.f_19804_.m_135370_(MORALE);
    }

    private void setMorale(float morale) {
        this.f_19804_.m_135381_(MORALE, Math.max(0.0F, Math.min(100.0F, morale)));
    }

    public boolean isRecruitEatingMeal() {
        return mealTicks > 0;
    }

    /**
     * Edible items without a harmful effect.
     */
    public boolean isSafeFoodItem(ItemStack stack) {
        // Must be edible, and three listed items are excluded.
        if (stack == null || stack.m_41619_() || !stack.m_41720_().m_41472_()) return false;
        return !stack.m_150930_(Items.f_42583_) && !stack.m_150930_(Items.f_42529_) && !stack.m_150930_(Items.f_42581_);
    }

    public boolean hasSafeFoodInStorage() {
        return findStorageSlot(this::isSafeFoodItem) >= 0;
    }

    public boolean needsHealthRecoveryFood() {
        // Injured means below 75% of maximum health.
        return this.m_21223_() < this.m_21233_() * 0.75F;
    }

    /**
     * Hunger falls faster while working (less with the profession's endurance skill). A hungry or
     * injured recruit out of combat eats safe food from storage.
     */
    private void tickNeeds() {
        // A running meal counts down; finishMeal runs on its last tick.
        if (mealTicks > 0) {
            if (--mealTicks == 0) finishMeal();
        } else if ((getHunger() <= EAT_THRESHOLD || needsHealthRecoveryFood() && getHunger() < 100.0F)
                && this.f_19797_ >= nextMealTick && isOutOfCombatFor(40) && !this.m_5803_() && hasSafeFoodInStorage()) {
            // A meal starts at 70 hunger or below, or when injured and not full. Example: hunger
            // 90 with 14/20 health qualifies, since 14 < 15. It also needs the cooldown over, 40
            // quiet ticks, being awake, and food in storage.
            mealTicks = MEAL_TICKS;
            // The recruit stops walking while it eats.
            this.m_21573_().m_26573_();
        }
        // Hunger and morale change once every 20 ticks.
        if (this.f_19797_ % 20 != 0) return;
        boolean working = canPerformWorkNow();
        RecruitSkill endurance = switch (getRecruitProfession()) {
            case FARMER -> RecruitSkill.FARMER_FIELD_ENDURANCE;
            case ANIMAL_FARMER -> RecruitSkill.ANIMAL_RANCH_ENDURANCE;
            case MINER -> RecruitSkill.MINER_STONE_EFFICIENCY;
            case FISHERMAN -> RecruitSkill.FISH_ANGLERS_ENDURANCE;
            case COOK -> RecruitSkill.COOK_KITCHEN_ENDURANCE;
            case COURIER -> RecruitSkill.COURIER_LIGHT_PACK;
            default -> null;
        };
        // Example: a working farmer with a 0.25 endurance bonus loses 0.15 per second. An idle
        // recruit loses 0.1, taking 300 seconds to go from 100 to 70.
        double rate = working ? 0.2D * (1.0D - (endurance == null ? 0.0D : getSkillBonus(endurance))) : 0.1D;
        setHunger((float) (getHunger() - rate));
        // Morale falls 0.1 per second at 20 hunger or below, rises 0.02 at 60 or above, and stays
        // level in between.
        if (getHunger() <= 20.0F) {
            setMorale(getMorale() - 0.1F);
        } else if (getHunger() >= 60.0F) {
            setMorale(getMorale() + 0.02F);
        }
    }

    /**
     * One safe food item: hunger back (Lesser Food advancement adds to it), health restored by the
     * recovery multiplier, and Lesser Food ranks heal a share of max health.
     */
    private void finishMeal() {
        // Food may have been taken during the meal, so the cooldown is set before the slot is
        // checked.
        int slot = findStorageSlot(this::isSafeFoodItem);
        nextMealTick = this.f_19797_ + 100;
        if (slot < 0) return;
        getStorage().extractItem(slot, 1, false);
        // Example: a 0.2 Lesser Food bonus turns 25 hunger into 30.
        setHunger((float) (getHunger() + MEAL_HUNGER * (1.0D + getCombatAdvancementBonus(RecruitAdvancementSkill.LESSER_FOOD))));
        // Healing is 2 times the recovery multiplier plus the Lesser Food skill's share of max
        // health.
        float heal = (float) (2.0D * getCombatRecoveryMultiplier()
                + this.m_21233_() * getSkillBonus(RecruitSkill.LESSER_FOOD));
        this.m_5634_(heal);
        setMorale(getMorale() + 2.0F);
    }

    /**
     * Called each tick while asleep in a home bed: every 100 ticks restores health and morale.
     */
    public void recordSuccessfulSleep() {
        // Only every 100th call heals and lifts morale.
        if (++sleepTicks % 100 != 0) return;
        this.m_5634_((float) getCombatRecoveryMultiplier());
        setMorale(getMorale() + 1.0F);
    }

    public void notifyNoBedAvailable() {
        if (this.f_19797_ < nextNoBedNoticeTick) return;
        // The notice and its morale loss repeat at most once per 1200 ticks.
        nextNoBedNoticeTick = this.f_19797_ + 1200;
        setMorale(getMorale() - 2.0F);
        showHeadChat("No bed available.", 80);
    }

    public void showHeadChat(String text, int ticks) {
        // Blank text or a non-positive duration is ignored.
        if (text == null || text.isBlank() || ticks <= 0) return;
        this.f_19804_.m_135381_(HEAD_CHAT_TEXT, text);
        this.f_19804_.m_135381_(HEAD_CHAT_TICKS, ticks);
    }

    /** Every recruit shows its name plate, which carries the head chat above it. */
    @Override
    public boolean m_6052_() {
        return true;
    }

    public boolean hasVisibleHeadChat() {
        return this.f_19804_.m_135370_(HEAD_CHAT_TICKS) > 0 && !getHeadChatText().isEmpty();
    }

    public String getHeadChatText() {
        return this.f_19804_.m_135370_(HEAD_CHAT_TEXT);
    }

    /**
     * Full strength until the last 10 ticks, then fading out.
     */
    public float getHeadChatAlpha(float partialTick) {
        float remaining = this.f_19804_.m_135370_(HEAD_CHAT_TICKS) - partialTick;
        // Example: 5 ticks left at partial tick 0.5 give 4.5 / 10 = 0.45 alpha.
        return Math.max(0.0F, Math.min(1.0F, remaining / 10.0F));
    }

    public void triggerWorkAnimation(int ticks) {
        startAnimation(ANIMATION_NORMAL, ticks);
    }

    public void triggerPillarBuildingAnimation(int ticks) {
        startAnimation(ANIMATION_PILLAR_BUILD, ticks);
    }

    public void triggerPillarBreakingAnimation(int ticks) {
        startAnimation(ANIMATION_PILLAR_BREAK, ticks);
    }

    private void startAnimation(int kind, int ticks) {
        // The duration is clamped to 1..32767 so it fits in 15 bits.
        int duration = Math.max(1, Math.min(0x7FFF, ticks));
        // Remaining starts equal to the duration: 20 ticks of kind 0 pack as 20 << 15 | 20.
        this.f_19804_.m_135381_(WORK_ANIMATION, kind << 30 | duration << 15 | duration);
    }

    /**
     * 0 while idle, otherwise 0..1 through the current swing.
     */
    public float getWorkAnimationProgress(float partialTick) {
        int packed = this.f_19804_.m_135370_(WORK_ANIMATION);
        // The low 15 bits hold the remaining ticks, and the next 15 hold the duration.
        int remaining = packed & 0x7FFF;
        int duration = packed >>> 15 & 0x7FFF;
        if (remaining <= 0 || duration <= 0) return 0.0F;
        // Example: duration 20 with 15 remaining at partial tick 0.5 gives 5.5 / 20 = 0.275.
        return Math.max(0.0F, Math.min(1.0F, (duration - remaining + partialTick) / duration));
    }

    public boolean isPillarBuildingAnimation() {
        int packed = this.f_19804_.m_135370_(WORK_ANIMATION);
        // The unsigned shift reads kind 2 correctly even though it sets the sign bit.
        return (packed & 0x7FFF) > 0 && packed >>> 30 == ANIMATION_PILLAR_BUILD;
    }

    public boolean isPillarBreakingAnimation() {
        int packed = this.f_19804_.m_135370_(WORK_ANIMATION);
        return (packed & 0x7FFF) > 0 && packed >>> 30 == ANIMATION_PILLAR_BREAK;
    }

    private void tickDisplayTimers() {
        int chat = this.f_19804_.m_135370_(HEAD_CHAT_TICKS);
        if (chat > 0) {
            this.f_19804_.m_135381_(HEAD_CHAT_TICKS, chat - 1);
            // The text is blanked on the countdown's last tick.
            if (chat == 1) this.f_19804_.m_135381_(HEAD_CHAT_TEXT, "");
        }
        int packed = this.f_19804_.m_135370_(WORK_ANIMATION);
        // Subtracting 1 touches only the remaining field, because that field is above zero and
        // cannot borrow.
        if ((packed & 0x7FFF) > 0) {
            this.f_19804_.m_135381_(WORK_ANIMATION, packed - 1);
        }
    }

    /**
     * Server side: display timers, needs, the once-a-second scans, the pillar, a pending
     * dismissal, mount upkeep, boat handling, chunk tickets, the commander's Smart Command pass
     * and work pickup.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs on the server only.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Display timers run before the alive check, so chat and animations keep counting down on
        // a dead recruit.
        tickDisplayTimers();
        if (!this.m_6084_()) return;
        // Attributes are rebuilt here after load, class changes or equipment enforcement.
        if (attributesDirty) refreshAttributes();
        // Pillar supports are registered once after spawn or load.
        if (!supportsRegistered) {
            lumberjackPillar.registerLoadedSupports(this);
            supportsRegistered = true;
        }
        // A lapsed lease is released so the directive does not outlive it.
        if (smartCommanderUuid != null && this.f_19797_ >= smartCommandExpiresTick) {
            releaseSmartCommandFrom(smartCommanderUuid);
        }
        tickNeeds();
        // Once-a-second work is offset by the UUID hash, so recruits do not all refresh on the
        // same tick.
        boolean secondTick = Math.floorMod(this.f_19797_ + this.m_20148_().hashCode(), 20) == 0;
        if (secondTick) {
            refreshCommandAuras(level);
        }
        lumberjackPillar.tick(this);
        tickPendingDismissal();
        RecruitMountSafety.tickValidate(this);
        RecruitBoatController.tickRecruit(this);
        tickMount();
        PersistentUnitActivityService.tickRecruit(this);
        // The commander pass runs on the same second tick, after this recruit's auras were
        // refreshed.
        if (secondTick && getRecruitProfession().isCombat() && getRecruitCombatClass().isCommandRank()) {
            RecruitSmartCommandAI.tickCommander(this);
        }
        tickWorkPickup(level);
    }

    /**
     * The owner's right-click opens the recruit inventory; anyone else gets no villager trade.
     */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand clicks, non-owners and dead recruits pass the interaction on.
        if (hand != InteractionHand.MAIN_HAND || !isOwnedBy(player) || !this.m_6084_()) {
            return InteractionResult.PASS;
        }
        if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            openInventoryMenu(serverPlayer);
            // The spoken acknowledgement is limited to once per 60 ticks.
            if (this.f_19797_ >= nextInteractionVoiceTick) {
                nextInteractionVoiceTick = this.f_19797_ + 60;
                RecruitOrderVoiceService.playInteractionAcknowledgement(this);
            }
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    /**
     * Writes what RecruitInventoryMenu's client constructor reads: the recruit id, the group
     * count, then each group's id and name (at most 32 characters).
     */
    private void openInventoryMenu(ServerPlayer player) {
        List<RecruitInventoryMenu.GroupOption> groups = new ArrayList<>();
        // The "Unassigned" option with id 0 is always first.
        groups.add(new RecruitInventoryMenu.GroupOption(0, "Unassigned"));
        if (player.m_20194_() != null) {
            for (RecruitGroupSavedData.RecruitGroup group : RecruitGroupSavedData.get(player.m_20194_()).getGroups(player.m_20148_())) {
                // Groups with non-positive ids are skipped.
                if (group.id() <= 0 || groups.size() > 32) continue;
                String name = group.name() == null ? "" : group.name();
                // Names are cut to 32 characters, the limit the buffer write uses.
                groups.add(new RecruitInventoryMenu.GroupOption(group.id(), name.length() > 32 ? name.substring(0, 32) : name));
            }
        }
        // The same snapshot feeds both the server menu and the data sent to the client, so the two
        // always agree.
        List<RecruitInventoryMenu.GroupOption> options = List.copyOf(groups);
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                        (id, inventory, opener) -> new RecruitInventoryMenu(id, inventory, this, options),
                        this.m_5446_()),
                buf -> {
                    buf.m_130130_(this.m_19879_());
                    // The count leaves out the Unassigned entry, which the client does not read.
                    buf.m_130130_(options.size() - 1);
                    for (RecruitInventoryMenu.GroupOption option : options) {
                        // Only the id-0 entry can match here, because the loop above filtered out
                        // other non-positive ids.
                        if (option.id() <= 0) continue;
                        buf.m_130130_(option.id());
                        buf.m_130072_(option.name(), 32);
                    }
                });
    }

    /**
     * The villager's food pickup stays off: crops, seeds and other output go into the worker
     * storage through the work pickup instead of the villager inventory.
     */
    @Override
    public boolean m_7243_(ItemStack stack) {
        // Always refused.
        return false;
    }

    /**
     * Server-side damage goes through the recruit's reductions first, marks combat, and may ready
     * a Guard's riposte against a melee attacker.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The reduction applies only on the server and only to positive damage.
        if (!this.m_9236_().f_46443_ && amount > 0.0F) {
            amount = (float) (amount * incomingDamageMultiplier(source));
            // Only damage with an entity behind it counts as combat.
            if (source.m_7639_() != null) {
                markCombatActivity();
                // A riposte can arm only when the direct source is a living entity, so projectile
                // hits never arm it.
                if (source.m_7640_() instanceof LivingEntity && rollSkill(RecruitSkill.GUARD_RIPOSTE)) {
                    riposteReady = true;
                }
            }
        }
        return super.m_6469_(source, amount);
    }

    /**
     * A fallen recruit drops its whole storage and equipment, and releases its siege weapon.
     */
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {
        ItemStackHandler handler = getStorage();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // A copy is dropped and the slot cleared, so the same stack cannot drop a second
                // time.
                this.m_19983_(stack.m_41777_());
                handler.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.m_6844_(slot);
            if (!stack.m_41619_()) {
                this.m_19983_(stack.m_41777_());
                this.m_8061_(slot, ItemStack.f_41583_);
            }
        }
        // The siege weapon is released before the base death-drop logic runs.
        releaseAssignedSiegeWeapon();
        super.m_7472_(source, looting, hitByPlayer);
    }

    /**
     * A recruit leaving for good takes down its pillar and gives back its chunk tickets; an
     * unloaded one keeps both.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && reason != null && reason.m_146965_()) {
            lumberjackPillar.cleanupForRemoval(this);
            PersistentUnitActivityService.release(this);
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        UUID owner = getOwnerUUID();
        // Without an owner no key is written, and load then reads null.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Profession", getRecruitProfession().ordinal());
        tag.m_128405_("CombatClass", getRecruitCombatClass().ordinal());
        // The raw bits are written; load ORs the inferred path back in.
        tag.m_128405_("ClassHistory", this.f_19804_.m_135370_(CLASS_HISTORY));
        tag.m_128405_("Order", getRecruitOrder().ordinal());
        tag.m_128405_("Stance", combatStance.ordinal());
        tag.m_128405_("Group", getRecruitGroupId());
        tag.m_128405_("FactionColor", getFactionUnitColor());
        tag.m_128405_("Level", getRecruitLevel());
        tag.m_128405_("Experience", getRecruitExperience());
        tag.m_128405_("SkillPoints", getRecruitSkillPoints());
        tag.m_128359_("SkillRanks", this.f_19804_.m_135370_(SKILL_RANKS));
        tag.m_128405_("Specialization", getRecruitSpecializationPath());
        tag.m_128359_("Advancements", this.f_19804_.m_135370_(ADVANCEMENTS));
        tag.m_128405_("Kills", getRecruitKillCount());
        tag.m_128350_("Hunger", getHunger());
        tag.m_128350_("Morale", getMorale());
        tag.m_128405_("BowRange", this.f_19804_.m_135370_(BOW_BASE_RANGE));
        // Null positions are left out; getPos reads a missing key as null.
        putPos(tag, "StayPos", stayPosition);
        putPos(tag, "WanderAnchor", wanderAnchor);
        putPos(tag, "HoldPos", personalHoldPosition);
        // One-shot directives (fire toggles, shield wall, face direction, follow me, auto modes)
        // are not kept across a reload.
        RecruitTacticalCommand stored = tacticalCommand.isStoredDirective() ? tacticalCommand : RecruitTacticalCommand.NONE;
        tag.m_128405_("Tactical", stored.ordinal());
        if (isUnderSmartCommand()) {
            // A Smart Command lease keeps its commander and remaining ticks, so a reload does not
            // turn it into a manual directive.
            tag.m_128362_("SmartCommander", smartCommanderUuid);
            tag.m_128405_("SmartCommandTicks", smartCommandExpiresTick - this.f_19797_);
        }
        putPos(tag, "TacticalAnchor", tacticalAnchor);
        tag.m_128350_("GuardRight", (float) guardRight);
        tag.m_128350_("GuardForward", (float) guardForward);
        tag.m_128405_("Formation", formation.ordinal());
        tag.m_128350_("FormationRight", (float) formationRight);
        tag.m_128350_("FormationForward", (float) formationForward);
        tag.m_128350_("FormationYaw", formationYaw);
        putPos(tag, "FormationAnchor", formationAnchor);
        tag.m_128379_("CommanderFormation", commanderFormation);
        tag.m_128379_("HoldFire", holdFire);
        tag.m_128379_("ShieldWall", shieldWallStance);
        tag.m_128379_("MeleeOnly", meleeOnlyStrategy);
        tag.m_128379_("ArrowsOnly", arrowsOnlyStrategy);
        putPos(tag, "StrategicFireTarget", strategicFireTarget);
        UUID commander = getAssignedCommanderUuid();
        if (commander != null) tag.m_128362_("Commander", commander);
        tag.m_128359_("CommanderName", getAssignedCommanderName());
        tag.m_128405_("CommandGroup", commandGroupId);
        tag.m_128379_("SmartCommand", isSmartCommandEnabled());
        putPos(tag, "PatrolDestination", smartPatrolDestination);
        tag.m_128379_("DismountHold", manualCavalryDismountHold);
        if (assignedSiegeWeapon != null) tag.m_128362_("SiegeWeapon", assignedSiegeWeapon);
        // Storage is written through getStorage, so it is saved in the current profession's grid.
        tag.m_128365_("Storage", getStorage().serializeNBT());
        tag.m_128365_("Courier", writeRoutines(courierTradeRoutines));
        // -1 is written when no day has been seen yet.
        tag.m_128356_("CourierDay", courierTradeDay);
        tag.m_128365_("LumberjackPillar", lumberjackPillar.save());
        // A dismissal still waiting on the pillar survives a reload.
        if (pendingDismissalOwner != null) tag.m_128362_("PendingDismissal", pendingDismissalOwner);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing owner key gives an unowned recruit.
        setOwnerUUID(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
        this.f_19804_.m_135381_(PROFESSION, RecruitProfession.byOrdinal(tag.m_128451_("Profession")).ordinal());
        this.f_19804_.m_135381_(COMBAT_CLASS, RecruitCombatClass.byOrdinal(tag.m_128451_("CombatClass")).ordinal());
        // A save with no history, read as 0, still counts the current class's path.
        this.f_19804_.m_135381_(CLASS_HISTORY, tag.m_128451_("ClassHistory")
                | RecruitCombatAdvancement.inferHistoryMask(getRecruitCombatClass()));
        this.f_19804_.m_135381_(ORDER, RecruitOrder.byOrdinal(tag.m_128451_("Order")).ordinal());
        this.combatStance = RecruitCombatStance.byOrdinal(tag.m_128451_("Stance"));
        setRecruitGroupId(tag.m_128451_("Group"));
        // A missing colour falls back to -1.
        setFactionUnitColor(tag.m_128441_("FactionColor") ? tag.m_128451_("FactionColor") : -1);
        // A missing or zero level becomes 1.
        this.f_19804_.m_135381_(LEVEL, Math.max(1, tag.m_128451_("Level")));
        this.f_19804_.m_135381_(EXPERIENCE, Math.max(0, tag.m_128451_("Experience")));
        this.f_19804_.m_135381_(SKILL_POINTS, Math.max(0, tag.m_128451_("SkillPoints")));
        this.f_19804_.m_135381_(SKILL_RANKS, tag.m_128461_("SkillRanks"));
        this.f_19804_.m_135381_(SPECIALIZATION, tag.m_128441_("Specialization")
                ? tag.m_128451_("Specialization") : RecruitSpecialization.NONE);
        this.f_19804_.m_135381_(ADVANCEMENTS, tag.m_128461_("Advancements"));
        this.f_19804_.m_135381_(KILLS, Math.max(0, tag.m_128451_("Kills")));
        // Missing hunger and morale load as full.
        setHunger(tag.m_128441_("Hunger") ? tag.m_128457_("Hunger") : 100.0F);
        setMorale(tag.m_128441_("Morale") ? tag.m_128457_("Morale") : 100.0F);
        // A missing roll loads as 0, which getBowEffectiveRange replaces with the configured
        // minimum.
        this.f_19804_.m_135381_(BOW_BASE_RANGE, tag.m_128451_("BowRange"));
        this.stayPosition = getPos(tag, "StayPos");
        this.wanderAnchor = getPos(tag, "WanderAnchor");
        this.personalHoldPosition = getPos(tag, "HoldPos");
        this.tacticalCommand = RecruitTacticalCommand.byOrdinal(tag.m_128451_("Tactical"));
        this.tacticalAnchor = getPos(tag, "TacticalAnchor");
        this.smartCommanderUuid = tag.m_128403_("SmartCommander") ? tag.m_128342_("SmartCommander") : null;
        // The lease is rebased on the current tick. A save without a lease gives expiry now and a
        // null commander, so no lease is active.
        this.smartCommandExpiresTick = this.f_19797_ + tag.m_128451_("SmartCommandTicks");
        this.guardRight = tag.m_128457_("GuardRight");
        this.guardForward = tag.m_128457_("GuardForward");
        this.formation = RecruitFormation.byOrdinal(tag.m_128451_("Formation"));
        this.formationRight = tag.m_128457_("FormationRight");
        this.formationForward = tag.m_128457_("FormationForward");
        this.formationYaw = tag.m_128457_("FormationYaw");
        this.formationAnchor = getPos(tag, "FormationAnchor");
        this.commanderFormation = tag.m_128471_("CommanderFormation");
        this.holdFire = tag.m_128471_("HoldFire");
        this.shieldWallStance = tag.m_128471_("ShieldWall");
        this.meleeOnlyStrategy = tag.m_128471_("MeleeOnly");
        this.arrowsOnlyStrategy = tag.m_128471_("ArrowsOnly");
        this.strategicFireTarget = getPos(tag, "StrategicFireTarget");
        this.f_19804_.m_135381_(COMMANDER_UUID, tag.m_128403_("Commander")
                ? Optional.of(tag.m_128342_("Commander")) : Optional.empty());
        this.f_19804_.m_135381_(COMMANDER_NAME, tag.m_128461_("CommanderName"));
        this.commandGroupId = tag.m_128451_("CommandGroup");
        this.f_19804_.m_135381_(SMART_COMMAND, tag.m_128471_("SmartCommand"));
        this.smartPatrolDestination = getPos(tag, "PatrolDestination");
        this.manualCavalryDismountHold = tag.m_128471_("DismountHold");
        this.assignedSiegeWeapon = tag.m_128403_("SiegeWeapon") ? tag.m_128342_("SiegeWeapon") : null;
        // The handler takes the saved contents; the next getStorage call reshapes it if its size
        // differs from the profession grid.
        if (tag.m_128441_("Storage")) {
            this.storage.deserializeNBT(tag.m_128469_("Storage"));
        }
        // The list is cleared first, so routes are never doubled by a repeat load.
        courierTradeRoutines.clear();
        courierTradeRoutines.addAll(readRoutines(tag.m_128469_("Courier")));
        this.courierTradeDay = tag.m_128441_("CourierDay") ? tag.m_128454_("CourierDay") : -1L;
        // The loaded routes are pushed to clients straight away.
        syncRoutines();
        lumberjackPillar.load(tag.m_128469_("LumberjackPillar"));
        // The pillar's supports are registered again on the next server update.
        this.supportsRegistered = false;
        this.pendingDismissalOwner = tag.m_128403_("PendingDismissal") ? tag.m_128342_("PendingDismissal") : null;
        // Attributes are rebuilt from the loaded progression on the next server update.
        this.attributesDirty = true;
    }

    private static void putPos(CompoundTag tag, String key, @Nullable BlockPos pos) {
        // The position is packed into one long.
        if (pos != null) tag.m_128356_(key, pos.m_121878_());
    }

    @Nullable
    private static BlockPos getPos(CompoundTag tag, String key) {
        // Only a stored long under the key counts as a position.
        return tag.m_128425_(key, 4) ? BlockPos.m_122022_(tag.m_128454_(key)) : null;
    }
}
