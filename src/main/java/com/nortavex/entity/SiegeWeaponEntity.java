/*
 * Abstract base for a rideable siege weapon that either a mounted player or one assigned engineer
 * recruit can drive, aim and fire. It keeps its own health pool, applies a friendly-fire filter
 * and saves its owner and engineer links. On the server, each m_8119_ call counts down cooldowns
 * and then takes one of three paths: with no rider it clears input, with the assigned engineer it
 * runs the engineer AI (target scan, destination choice, ballistic aim search, ally-safety
 * simulation, firing), and with any other rider it applies the last stored input. Players and
 * engineers write the same drive, aim and range fields, so both paths end in tickSteeringAndAim
 * and tickVehicleMovement. Subclasses supply the numbers through the abstract getters and can
 * override the range-control, ammo and projectile hooks.
 */
package com.nortavex.entity;

import com.mojang.logging.LogUtils;
import com.nortavex.config.ServerConfig;
import com.nortavex.entity.ai.RecruitThreatEvaluator;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.faction.FactionRelation;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.slf4j.Logger;

/**
 * Per-weapon numbers (speeds, offsets, pitch limits, cooldown, projectile kind) come from
 * subclasses, while control, AI, movement, damage and persistence are shared here.
 */
public abstract class SiegeWeaponEntity extends Entity {
    public static final int VFH_PROTECTED_PATCH_REVISION = 75;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Owner identity: engineers must share it to be accepted as passengers or to stay assigned,
     * and it anchors the friendly-fire check. When it is null no attacker counts as friendly, and
     * only engineers whose own owner is also null pass the Objects.equals checks.
     */
    private UUID ownerUuid;
    /**
     * The only recruit allowed to ride and drive this weapon automatically. It is written to NBT
     * and cleared by clearAssignedEngineer, validateAssignedEngineer and destroySiegeWeapon.
     */
    private UUID assignedEngineerUuid;
    /**
     * A health pool separate from the base entity, reduced in m_6469_. The weapon is destroyed at
     * zero or below, and loading clamps the value into [0.1, max].
     */
    private float siegeHealth;

    /**
     * Drive inputs in [-1, 1]. They are written by setMountedInput for players and by
     * tickEngineerMovement for engineers, and tickVehicleMovement reads them only while a player
     * or the assigned engineer controls the weapon.
     */
    private float mountedForward;
    private float mountedTurn;
    /**
     * Yaw and pitch that tickSteeringAndAim turns toward. The pitch is always stored after
     * resolveAimPitch, so it already respects the limits or the fixed launch pitch.
     */
    private float requestedAimYaw;
    private float requestedAimPitch;
    /**
     * True while a player reports aiming, or while an engineer has a target point it is tracking
     * this call; isMountedAiming exposes it.
     */
    private boolean mountedAiming;
    /**
     * Scales the projectile's maximum horizontal distance at fire time. It also scales launch
     * speed, but only when usesVariableRangeControl and variableRangeAffectsProjectileSpeed are
     * both true. Reset to 1 when no living rider is present.
     */
    private float rangePowerMultiplier = 1.0f;

    /**
     * Eased copies of the drive inputs that actually move the hull. They lag the requested values,
     * so starting, stopping and steering change gradually.
     */
    private float smoothedForward;
    private float smoothedTurn;
    /**
     * Counts down by one per m_8119_ call; both fire paths refuse to shoot while it is positive.
     */
    private int fireCooldownTicks;
    /**
     * Countdown between full target rescans; while it is above zero and a target id is cached,
     * resolveEngineerTarget reuses that entity instead of searching.
     */
    private int engineerTargetScanTicks;
    /**
     * Entity id of the engineer's current target, or -1 for none; it also feeds the +6 score bonus
     * that keeps the same target across rescans.
     */
    private int engineerTargetEntityId = -1;
    /**
     * Throttles the ally-blocked log line to at most one per 20 calls.
     */
    private int engineerSafetyLogCooldown;
    /**
     * Last movement reason; setEngineerMovementState logs only when this changes, so steady
     * driving does not flood the log.
     */
    private String engineerMovementState = "IDLE";
    /**
     * Current WANDER goal. It is dropped when reached, when its countdown runs out, or whenever
     * the order is no longer WANDER.
     */
    private Vec3 engineerWanderDestination;
    private int engineerWanderRetargetTicks;
    /**
     * Consecutive calls in which an operated weapon moved less than about 28% of its requested
     * distance, used to pace the blocked-movement log.
     */
    private int engineerBlockedMoveTicks;

    /**
     * Health starts at the subclass maximum, and requestedAimYaw is seeded from the current yaw so
     * the first tickSteeringAndAim has no turn to make.
     */
    protected SiegeWeaponEntity(EntityType<? extends SiegeWeaponEntity> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
        this.m_20242_(false);
        this.siegeHealth = getMaxSiegeHealth();
        this.requestedAimYaw = this.m_146908_();
    }

    protected abstract float getMaxSiegeHealth();
    /**
     * Blocks moved per call at full forward input, multiplied by smoothedForward in
     * tickVehicleMovement.
     */
    protected abstract double getDriveSpeed();
    /**
     * Used only while the hull is moving: smoothedTurn times this times 0.35 is added to the yaw
     * on top of the aim turn.
     */
    protected abstract float getDriveTurnSpeed();
    /**
     * Largest yaw change per call toward requestedAimYaw; the weapon turns by at most this much
     * whether it is aiming or heading to a destination.
     */
    protected abstract float getAimTurnSpeed();
    /**
     * Seat offsets are measured in the weapon's own frame: back runs opposite to the muzzle
     * direction and side runs across it (see m_19956_).
     */
    protected abstract double getSeatHeight();
    protected abstract double getSeatBackOffset();
    protected double getSeatSideOffset() { return 0.0D; }
    /**
     * The muzzle height and forward offset set where projectiles spawn and where the engineer aim
     * and ally simulations start.
     */
    protected abstract double getMuzzleHeight();
    protected abstract double getMuzzleForwardOffset();
    protected abstract float getProjectileSpeed();
    protected abstract float getProjectileInaccuracy();
    /**
     * Full reload in calls for a player shot; engineer shots shorten it by up to 40%.
     */
    protected abstract int getFireCooldownTicks();
    /**
     * Clamp range for every non-fixed aim pitch. The engineer's smart aim also discards candidate
     * angles that fall outside it.
     */
    protected abstract float getMinimumAimPitch();
    protected abstract float getMaximumAimPitch();

    /**
     * Fixed launch pitch used instead of the aim pitch, or {@code NaN} to use
     * the aim pitch clamped to the weapon's limits.
     */
    protected float getFixedLaunchPitch() { return Float.NaN; }

    /** Whether the range multiplier is derived from the look pitch. */
    protected boolean usesVariableRangeControl() { return false; }

    /**
     * Maps a raw look pitch to a range multiplier when usesVariableRangeControl is true; the
     * default ignores the pitch and returns 1.
     */
    protected float getVariableRangeMultiplier(float rawLookPitch) { return 1.0F; }

    /** Whether the range multiplier comes from a separate range control value instead of the look pitch. */
    protected boolean usesSeparateRangeControl() { return false; }

    /**
     * Maps a control value already clamped to [0, 1] to a range multiplier. Mounting seeds it with
     * 0.5, and engineerRangeMultiplier falls back to it with 1.0.
     */
    protected float getRangeMultiplierFromControl(float control) { return 1.0F; }

    /** Whether the range multiplier also scales the projectile speed. */
    protected boolean variableRangeAffectsProjectileSpeed() { return false; }

    /**
     * Flight cap in blocks at multiplier 1. It also sizes the engineer's target search radius, the
     * ally-safety search box and the engineer's effective firing range.
     */
    protected float getBaseProjectileRange() { return 120.0F; }
    /** Horizontal minimum distance below which engineer-operated weapons must reposition before firing. */
    protected double getEngineerMinimumAttackRange() { return 0.0D; }

    /** Whether shots are launched level, ignoring the aim pitch. */
    protected boolean usesLevelDirectFire() { return false; }
    /**
     * The kind selects the simulated gravity, the blast radius in the ally check, the fire sound
     * and the sound pitch.
     */
    protected abstract SiegeProjectileEntity.Kind getProjectileKind();
    /**
     * Used in every log line and in the chat messages shown to players.
     */
    protected abstract String getSiegeWeaponName();

    public UUID getOwnerUuid() { return ownerUuid; }

    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; }


    @Nullable
    public UUID getAssignedEngineerUuid() { return assignedEngineerUuid; }

    /**
     * A null argument never matches, even when no engineer is assigned.
     */
    public boolean isAssignedToEngineer(UUID engineerUuid) {
        return engineerUuid != null && engineerUuid.equals(this.assignedEngineerUuid);
    }

    /**
     * Only records the id. Riding and the AI path also check the recruit's class and owner each
     * time they are used.
     */
    public void assignEngineer(UUID engineerUuid) {
        this.assignedEngineerUuid = engineerUuid;
    }

    /**
     * A null expected id clears unconditionally; otherwise the link is cleared only on a match, so
     * a release from a different engineer cannot unassign the current one. The cached target is
     * dropped as well.
     */
    public void clearAssignedEngineer(@Nullable UUID expectedEngineerUuid) {
        if (expectedEngineerUuid == null || expectedEngineerUuid.equals(this.assignedEngineerUuid)) {
            this.assignedEngineerUuid = null;
            this.engineerTargetEntityId = -1;
        }
    }


    public String getSiegeWeaponDisplayName() { return getSiegeWeaponName(); }

    public float getSiegeHealth() { return siegeHealth; }

    public boolean isMountedAiming() { return mountedAiming; }

    @Override
    protected void m_8097_() {
    }

    /**
     * The cooldowns count down on every call, but control runs only when the level's f_46443_ flag
     * is false.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();

        if (fireCooldownTicks > 0) {
            fireCooldownTicks--;
        }
        if (engineerSafetyLogCooldown > 0) engineerSafetyLogCooldown--;

        if (!this.m_9236_().f_46443_) {
            // The assignment is rechecked every 40 calls, not every call.
            if (this.f_19797_ % 40 == 0) validateAssignedEngineer();
            // The AI path needs all three conditions: the rider is a RecruitEntity, it is the
            // assigned one, and its class is still ENGINEER. Any other living rider, including an
            // unassigned recruit, falls to tickSteeringAndAim with the last stored input.
            LivingEntity controller = this.m_6688_();
            boolean autoController = false;
            if (controller == null) {
                clearMountedInput();
            } else if (controller instanceof RecruitEntity engineer
                    && isAssignedToEngineer(engineer.m_20148_())
                    && engineer.getRecruitCombatClass() == RecruitCombatClass.ENGINEER) {
                autoController = true;
                tickEngineerControl(engineer);
            } else {
                tickSteeringAndAim();
            }
            // Drive input is honoured only for a player or the assigned engineer, so any other
            // rider can turn the weapon but never move it.
            tickVehicleMovement(controller instanceof Player || autoController);
        }
    }

    /**
     * An engineer that is not loaded, or is not a RecruitEntity, keeps the assignment. One that is
     * dead, no longer an ENGINEER, or owned by someone else is unlinked on both sides, and m_8127_
     * is called on it if its m_20202_ is this weapon.
     */
    private void validateAssignedEngineer() {
        if (assignedEngineerUuid == null || !(this.m_9236_() instanceof ServerLevel level)) return;
        Entity entity = level.m_8791_(assignedEngineerUuid);
        if (!(entity instanceof RecruitEntity engineer)) return;
        if (!engineer.m_6084_() || engineer.getRecruitCombatClass() != RecruitCombatClass.ENGINEER
                || !Objects.equals(ownerUuid, engineer.getOwnerUUID())) {
            LOGGER.debug("[SiegeEngineer][ASSIGNMENT-INVALID] weapon={}#{} engineer={} alive={} class={} ownerMatches={}",
                    getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), engineer.m_6084_(),
                    engineer.getRecruitCombatClass(), Objects.equals(ownerUuid, engineer.getOwnerUUID()));
            engineer.clearAssignedSiegeWeapon(this.m_20148_());
            if (engineer.m_20202_() == this) engineer.m_8127_();
            // Passing the current id always matches, so the link and the cached target are both
            // cleared.
            clearAssignedEngineer(assignedEngineerUuid);
        }
    }

    /**
     * Resets drive input, then picks a strategic point or a living target. Movement has priority:
     * if tickEngineerMovement sets a destination, aiming is switched off and the hull follows the
     * travel direction. Otherwise the weapon aims and fires only when it has ammo, fire is not
     * held, the yaw and pitch errors are within 4 degrees, the target is seen (or a strategic
     * point is set), the cooldown is over, the target is outside the minimum range and no ally
     * stands in the simulated shot.
     */
    private void tickEngineerControl(RecruitEntity engineer) {
        // Zeroed every call, so the weapon drives only on calls where tickEngineerMovement sets
        // forward again.
        mountedForward = 0.0F;
        mountedTurn = 0.0F;

        boolean hasAmmo = engineerHasRequiredProjectile(engineer);
        boolean fireLocked = engineer.isHoldFire();
        if (this.f_19797_ % 100 == 0) {
            LOGGER.debug("[SiegeEngineer][STATUS] weapon={}#{} engineer={} pos={} ammo={} holdFire={} order={} tactical={} formation={} cooldown={} movementState={} targetEntityId={} minRange={} driveSpeed={} forward={}",
                    getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), this.m_20183_(), hasAmmo, fireLocked,
                    engineer.getRecruitOrder(), engineer.getTacticalCommand(), engineer.getFormation(),
                    fireCooldownTicks, engineerMovementState, engineerTargetEntityId, getEngineerMinimumAttackRange(), getDriveSpeed(),
                    Math.round(smoothedForward * 100.0F) / 100.0F);
        }
        // A strategic fire target is only used while volley fire is on, not paused and not held.
        BlockPos strategicFireTarget = fireLocked || !engineer.isVolleyFire() || engineer.isStrategicFireTemporarilyPaused() ? null : engineer.getStrategicFireTarget();
        Vec3 strategicPoint = strategicFireTarget == null ? null : Vec3.m_82512_(strategicFireTarget);
        RecruitTacticalCommand tactical = engineer.getTacticalCommand();
        // Only search for a target when movement or firing actually needs one.
        boolean targetRequiredForMovement = tactical == RecruitTacticalCommand.CHARGE
                || tactical == RecruitTacticalCommand.RETREAT;
        LivingEntity target = null;
        // A target is searched only when no strategic point is set. For example, with no ammo and
        // any tactic other than CHARGE or RETREAT, the target stays null and no target-based
        // repositioning happens.
        if (strategicPoint == null && (targetRequiredForMovement || hasAmmo && !fireLocked)) target = resolveEngineerTarget(engineer);
        if (!hasAmmo && this.f_19797_ % 40 == 0) {
            LOGGER.debug("[SiegeEngineer][NO-AMMO] weapon={}#{} engineer={} order={} tactical={} holdFire={} movementTarget={} | firing disabled; movement remains enabled",
                    getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), engineer.getRecruitOrder(),
                    tactical, fireLocked, describeEngineerTarget(target));
        }

        // While driving, requestedAimYaw already holds the travel heading, so tickSteeringAndAim
        // turns the hull along the route.
        if (tickEngineerMovement(engineer, target, strategicPoint)) {
            mountedAiming = false;
            tickSteeringAndAim();
            return;
        }

        // Out of ammo or holding fire: any movement was already handled above, so this only keeps
        // the yaw settling on its last request.
        if (!hasAmmo || fireLocked) {
            mountedAiming = false;
            tickSteeringAndAim();
            return;
        }

        boolean strategicOverride = strategicPoint != null;
        Vec3 targetPoint;
        if (strategicOverride) {
            targetPoint = strategicPoint;
        } else if (target == null) {
            mountedAiming = false;
            tickSteeringAndAim();
            return;
        } else {
            // Aims at 0.55 times the target's m_20206_ above its base position, rather than at its
            // feet.
            targetPoint = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_());
        }

        mountedAiming = true;
        // The muzzle is taken at the current hull yaw, before any turn toward the target.
        Vec3 muzzle = getClientMuzzlePosition(this.m_146908_());
        double dx = targetPoint.f_82479_ - muzzle.f_82479_;
        double dz = targetPoint.f_82481_ - muzzle.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // With under 0.001 blocks of horizontal offset no yaw can be derived, so the call ends
        // here without turning, even though mountedAiming is already true.
        if (horizontal < 1.0E-3D) return;

        // With atan2(-dx, dz), yaw 0 faces +Z. For example, a target due +X (dx = 10, dz = 0)
        // gives -90, which matches the -sin/cos spawn offset used in fireWeapon.
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        requestedAimYaw = Mth.m_14177_(desiredYaw);

        float desiredPitch;
        SiegeProjectileEntity.Kind engineerProjectileKind = getEngineerProjectileKind(engineer);
        // A fixed-angle weapon cannot change elevation, so the distance is matched through the
        // speed multiplier that engineerRangeMultiplier derives.
        if (!Float.isNaN(getFixedLaunchPitch())) {
            desiredPitch = getFixedLaunchPitch();
            rangePowerMultiplier = engineerRangeMultiplier(horizontal, targetPoint.f_82480_ - muzzle.f_82480_, desiredPitch);
        } else {
            // The smart aim also returns the multiplier that belongs to its chosen pitch, so pitch
            // and speed stay paired.
            SmartAimSolution smartAim = solveSmartEngineerAim(engineerProjectileKind, muzzle, targetPoint);
            desiredPitch = smartAim.pitch;
            rangePowerMultiplier = smartAim.rangeMultiplier;
            if (this.f_19797_ % 40 == 0) {
                LOGGER.debug("[SiegeEngineer][SMART-ANGLE] weapon={}#{} engineer={} kind={} distance={} pitch={} multiplier={} arc={} clear={} miss={}",
                        getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), engineerProjectileKind,
                        Math.round(horizontal * 10.0D) / 10.0D,
                        Math.round(desiredPitch * 10.0F) / 10.0F,
                        Math.round(rangePowerMultiplier * 100.0F) / 100.0F,
                        smartAim.highArc ? "HIGH" : "LOW",
                        smartAim.clear, Math.round(smartAim.missDistance * 100.0D) / 100.0D);
            }
        }
        // requestedAimPitch is stored clamped (or replaced by the fixed pitch), which is the same
        // value tickSteeringAndAim will apply.
        requestedAimPitch = resolveAimPitch(desiredPitch);
        tickSteeringAndAim();

        // The errors are measured after tickSteeringAndAim has moved the hull this call, so a shot
        // can fire on the same call the weapon lines up.
        float yawError = Math.abs(Mth.m_14177_(requestedAimYaw - this.m_146908_()));
        float pitchError = Math.abs(requestedAimPitch - this.m_146909_());
        // A strategic point always counts as seen; a living target needs engineer.m_142582_ to
        // pass.
        boolean directlySeesTarget = strategicOverride || target != null && engineer.m_142582_(target);
        double minimumAttackRange = getEngineerMinimumAttackRange();
        // The minimum range is checked against the muzzle's horizontal distance. Strategic points
        // are exempt, and a minimum of 0 disables the check.
        boolean insideMinimumRange = !strategicOverride && minimumAttackRange > 0.0D && horizontal < minimumAttackRange;
        // Keep aiming, but hold fire while the target is inside the minimum attack range.
        if (insideMinimumRange) {
            if (this.f_19797_ % 40 == 0) {
                LOGGER.debug("[SiegeEngineer][TOO-CLOSE] weapon={}#{} engineer={} target={} distance={} minimum={} | opening firing distance",
                        getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), describeEngineerTarget(target), Math.round(horizontal * 10.0D) / 10.0D, minimumAttackRange);
            }
            return;
        }
        // Example: with yaw error 3.5, pitch error 1, the target visible and cooldown 0, the shot
        // proceeds; a yaw error of 4.1 waits for more turning.
        if (yawError <= 4.0F && pitchError <= 4.0F && directlySeesTarget && fireCooldownTicks <= 0) {
            // Re-queried here, but it is the same getEngineerProjectileKind call used for the aim,
            // so the ally simulation checks the kind that will be fired.
            SiegeProjectileEntity.Kind kind = getEngineerProjectileKind(engineer);
            if (!strategicOverride) {
                // Only for living targets: the simulated shot must not pass through, or land
                // within blast range of, any combat ally of the engineer or its owner.
                LivingEntity protectedAlly = findUnsafeAllyForShot(engineer, targetPoint, kind);
                if (protectedAlly != null) {
                    // Drop the target and rescan right away instead of waiting on the same unsafe shot.
                    engineerTargetEntityId = -1;
                    engineerTargetScanTicks = 0;
                    if (engineerSafetyLogCooldown <= 0) {
                        engineerSafetyLogCooldown = 20;
                        LOGGER.debug("[SiegeEngineer][FIRE-BLOCKED-ALLY] weapon={}#{} engineer={} kind={} target={} ally={} distanceToTarget={} | shot withheld",
                                getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), kind, describeEngineerTarget(target), describeEngineerTarget(protectedAlly),
                                target == null ? -1.0D : Math.sqrt(this.m_20280_(target)));
                    }
                    return;
                }
            } else if (this.f_19797_ % 20 == 0) {
                LOGGER.debug("[SiegeEngineer][FIRE-AT-WILL-OVERRIDE] weapon={}#{} engineer={} kind={} targetBlock={} | explicit location bypasses automatic ally-safety hold",
                        getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), kind, strategicFireTarget);
            }
            // The engineer overload re-checks riding, control, cooldown and ammo before it spawns
            // anything.
            fireWeapon(engineer);
        }
    }

    /**
     * Drives the weapon toward a destination chosen from the engineer's
     * tactical command, order, formation, target or strategic fire point.
     * Returns true while the weapon is moving.
     */
    private boolean tickEngineerMovement(RecruitEntity engineer, @Nullable LivingEntity target, @Nullable Vec3 strategicPoint) {
        // Branches run in a fixed priority: STAY or HOLD_GROUND stops the weapon, then RETREAT
        // (needs a target), FALL_BACK, GUARD_OWNER, CHARGE, any formation, FOLLOW, WANDER, a
        // living target and last a strategic point. Only the first matching branch runs, even when
        // it yields no destination. For example, CHARGE with a target 12 to 18 blocks away
        // (minimum range 10) idles instead of falling through to the formation slot.
        RecruitTacticalCommand tactical = engineer.getTacticalCommand();
        RecruitOrder order = engineer.getRecruitOrder();
        // Forgetting the wander goal under any other order makes a later WANDER order pick a fresh
        // point.
        if (order != RecruitOrder.WANDER) {
            engineerWanderDestination = null;
            engineerWanderRetargetTicks = 0;
        }
        if (order == RecruitOrder.STAY || tactical == RecruitTacticalCommand.HOLD_GROUND) {
            setEngineerMovementState(engineer, "HOLD", null);
            // Both smoothed inputs are pulled toward zero at the same rates clearMountedInput
            // uses, so a held weapon coasts to rest.
            smoothedForward = Mth.m_14121_(smoothedForward, 0.0F, 0.20F);
            smoothedTurn = Mth.m_14121_(smoothedTurn, 0.0F, 0.25F);
            return false;
        }

        ServerPlayer owner = engineer.getOwnerPlayer();
        Vec3 destination = null;
        String reason = null;

        if (tactical == RecruitTacticalCommand.RETREAT && target != null) {
            // Moves 14 blocks further from the target along the line from the target through the
            // weapon. A target at exactly the weapon's position gives no direction and no
            // destination.
            Vec3 away = this.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() > 1.0E-6D) {
                destination = this.m_20182_().m_82549_(away.m_82541_().m_82490_(14.0D));
                reason = "RETREAT";
            }
        } else if (tactical == RecruitTacticalCommand.FALL_BACK && owner != null) {
            destination = owner.m_20182_();
            reason = "FALLBACK";
        } else if (tactical == RecruitTacticalCommand.GUARD_OWNER && owner != null && this.m_20280_(owner) > 144.0D) {
            destination = owner.m_20182_();
            reason = "GUARD_OWNER";
        } else if (tactical == RecruitTacticalCommand.CHARGE) {
            if (target != null) {
                double minimumRange = Math.max(1.0D, getEngineerMinimumAttackRange());
                double distance = Math.sqrt(this.m_20280_(target));
                if (distance < minimumRange + 2.0D) {
                    destination = engineerStandoffPoint(target.m_20182_(), minimumRange + 4.0D);
                    reason = "CHARGE_OPEN_RANGE";
                } else if (distance > minimumRange + 8.0D) {
                    Vec3 slot = engineer.getCombatFormationTargetPosition(target);
                    if (slot != null && slot.m_82557_(target.m_20182_()) >= minimumRange * minimumRange) {
                        destination = slot;
                        reason = "CHARGE_FORMATION";
                    } else {
                        destination = engineerStandoffPoint(target.m_20182_(), minimumRange + 4.0D);
                        reason = "CHARGE_STANDOFF";
                    }
                }
            } else if (engineer.getTacticalAnchor() != null) {
                destination = Vec3.m_82539_(engineer.getTacticalAnchor());
                reason = "CHARGE_ANCHOR";
            }
        } else if (engineer.getFormation() != RecruitFormation.NONE) {
            Vec3 slot = engineer.getFormationTargetPosition();
            // The slot is used only when more than 2.5 blocks away, the same radius the arrival
            // check below uses, so the weapon does not twitch at its slot.
            if (slot != null && this.m_20182_().m_82557_(slot) > 2.5D * 2.5D) {
                destination = slot;
                // The formation display name becomes part of the reason string, upper-cased with
                // spaces turned into underscores.
                reason = "FORMATION_" + engineer.getFormation().displayName().toUpperCase(Locale.ROOT).replace(' ', '_');
            }
        } else if (order == RecruitOrder.FOLLOW && owner != null && this.m_20280_(owner) > 11.0D * 11.0D) {
            destination = owner.m_20182_();
            reason = "FOLLOW";
        } else if (order == RecruitOrder.WANDER) {
            destination = resolveEngineerWanderDestination(engineer);
            if (destination != null) reason = "WANDER";
        } else if (target != null) {
            double minimumRange = Math.max(1.0D, getEngineerMinimumAttackRange());
            double distance = Math.sqrt(this.m_20280_(target));
            if (distance < minimumRange + 2.0D) {
                destination = engineerStandoffPoint(target.m_20182_(), minimumRange + 4.0D);
                reason = "OPEN_RANGE";
            } else {
                double effectiveRange = Math.min(getBaseProjectileRange() * 0.82D, minimumRange + 28.0D);
                if (distance > effectiveRange) {
                    destination = engineerStandoffPoint(target.m_20182_(), minimumRange + 8.0D);
                    reason = "CLOSE_TO_FIRE_RANGE";
                }
            }
        } else if (strategicPoint != null) {
            double minimumRange = Math.max(1.0D, getEngineerMinimumAttackRange());
            double distance = Math.sqrt(this.m_20182_().m_82557_(strategicPoint));
            if (distance < minimumRange + 2.0D) {
                destination = engineerStandoffPoint(strategicPoint, minimumRange + 4.0D);
                reason = "FIRE_POSITION_OPEN_RANGE";
            } else {
                double effectiveRange = Math.min(getBaseProjectileRange() * 0.82D, minimumRange + 32.0D);
                if (distance > effectiveRange) {
                    destination = engineerStandoffPoint(strategicPoint, minimumRange + 8.0D);
                    reason = "FIRE_POSITION";
                }
            }
        }

        // No branch produced a destination: the state becomes IDLE, the inputs decay, and the
        // caller may aim and fire instead.
        if (destination == null) {
            if (tactical == RecruitTacticalCommand.CHARGE && this.f_19797_ % 40 == 0) {
                LOGGER.debug("[SiegeEngineer][CHARGE-IDLE] weapon={}#{} engineer={} target={} anchor={} formation={} pos={} | no movement destination resolved",
                        getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), describeEngineerTarget(target),
                        engineer.getTacticalAnchor(), engineer.getFormation(), this.m_20183_());
            }
            setEngineerMovementState(engineer, "IDLE", null);
            smoothedForward = Mth.m_14121_(smoothedForward, 0.0F, 0.20F);
            smoothedTurn = Mth.m_14121_(smoothedTurn, 0.0F, 0.25F);
            return false;
        }

        double dx = destination.f_82479_ - this.m_20185_();
        double dz = destination.f_82481_ - this.m_20189_();
        double distanceSq = dx * dx + dz * dz;
        // Within 2.5 blocks horizontally counts as arrived. False is returned so the engineer can
        // aim, and smoothedForward eases down in tickVehicleMovement because mountedForward was
        // zeroed at the start of tickEngineerControl.
        if (distanceSq < 2.5D * 2.5D) {
            setEngineerMovementState(engineer, "ARRIVED", destination);
            return false;
        }

        // Steering is done by writing the aim yaw with mountedTurn held at 0. The turn comes from
        // tickSteeringAndAim's aim step while forward motion follows the hull's current yaw.
        requestedAimYaw = Mth.m_14177_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mountedForward = 1.0F;
        mountedTurn = 0.0F;
        setEngineerMovementState(engineer, reason, destination);
        return true;
    }

    /**
     * Returns the point standoffDistance blocks from targetPoint on the horizontal line toward
     * this weapon, at the weapon's own height. Example: target at x = 0, z = 0, weapon at x = 3, z
     * = 4, distance 10 gives the unit direction (0.6, 0.8) and the point (6, y, 8). If the weapon
     * sits exactly over the target, the direction falls back to (sin, -cos) of its yaw, which
     * points directly behind its facing.
     */
    private Vec3 engineerStandoffPoint(Vec3 targetPoint, double standoffDistance) {
        Vec3 away = new Vec3(this.m_20185_() - targetPoint.f_82479_, 0.0D, this.m_20189_() - targetPoint.f_82481_);
        if (away.m_82556_() < 1.0E-6D) {
            double rad = Math.toRadians(this.m_146908_());
            away = new Vec3(Math.sin(rad), 0.0D, -Math.cos(rad));
        } else {
            away = away.m_82541_();
        }
        return new Vec3(
                targetPoint.f_82479_ + away.f_82479_ * standoffDistance,
                this.m_20186_(),
                targetPoint.f_82481_ + away.f_82481_ * standoffDistance
        );
    }


    /**
     * Beyond 10 blocks from the anchor's block centre, the goal is the anchor itself, re-issued
     * every call until the weapon is back inside. Inside, the current goal is kept until it is
     * within 2.5 blocks or its countdown ends. Then up to 8 random points in a 20-by-20 square
     * around the anchor are tried, skipping any within 4 blocks of the weapon, and null is
     * returned if all 8 fail.
     */
    @Nullable
    private Vec3 resolveEngineerWanderDestination(RecruitEntity engineer) {
        BlockPos anchor = engineer.getWanderAnchor();
        double anchorX = anchor.m_123341_() + 0.5D;
        double anchorZ = anchor.m_123343_() + 0.5D;
        double anchorDx = this.m_20185_() - anchorX;
        double anchorDz = this.m_20189_() - anchorZ;
        if (anchorDx * anchorDx + anchorDz * anchorDz > 10.0D * 10.0D) {
            engineerWanderDestination = new Vec3(anchorX, this.m_20186_(), anchorZ);
            engineerWanderRetargetTicks = 80;
            return engineerWanderDestination;
        }
        if (engineerWanderDestination != null) {
            double dx = engineerWanderDestination.f_82479_ - this.m_20185_();
            double dz = engineerWanderDestination.f_82481_ - this.m_20189_();
            if (dx * dx + dz * dz <= 2.5D * 2.5D || --engineerWanderRetargetTicks <= 0) engineerWanderDestination = null;
            else return engineerWanderDestination;
        }
        for (int attempt = 0; attempt < 8; attempt++) {
            double x = anchorX + (this.f_19796_.m_188500_() * 20.0D - 10.0D);
            double z = anchorZ + (this.f_19796_.m_188500_() * 20.0D - 10.0D);
            double dx = x - this.m_20185_();
            double dz = z - this.m_20189_();
            if (dx * dx + dz * dz < 4.0D * 4.0D) continue;
            engineerWanderDestination = new Vec3(x, this.m_20186_(), z);
            // A new goal lives for 100 plus m_188503_(81) calls before a fresh one is chosen.
            engineerWanderRetargetTicks = 100 + this.f_19796_.m_188503_(81);
            LOGGER.debug("[SiegeEngineer][WANDER-TARGET] weapon={}#{} engineer={} anchor={} destination={}",
                    getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), anchor, engineerWanderDestination);
            return engineerWanderDestination;
        }
        engineerWanderRetargetTicks = 30;
        return null;
    }

    /**
     * A null state is stored as IDLE. Repeating the same state returns early, so only transitions
     * are logged.
     */
    private void setEngineerMovementState(RecruitEntity engineer, String state, @Nullable Vec3 destination) {
        String normalized = state == null ? "IDLE" : state;
        if (Objects.equals(engineerMovementState, normalized)) return;
        engineerMovementState = normalized;
        LOGGER.debug("[SiegeEngineer][MOVE-STATE] weapon={}#{} engineer={} state={} destination={} order={} tactical={}",
                getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), normalized, destination,
                engineer.getRecruitOrder(), engineer.getTacticalCommand());
    }

    /**
     * After a scan sets the counter to 5, the pre-decrement lets the next four calls reuse the
     * cached target if it is still valid, and the fifth call rescans. The counter also falls on
     * calls where no target is cached.
     */
    private LivingEntity resolveEngineerTarget(RecruitEntity engineer) {
        if (--engineerTargetScanTicks > 0 && engineerTargetEntityId >= 0) {
            Entity cached = this.m_9236_().m_6815_(engineerTargetEntityId);
            if (cached instanceof LivingEntity living && isValidEngineerTarget(engineer, living)) return living;
        }
        engineerTargetScanTicks = 5;

        // Search radius grows with the engineer's target-acquisition bonus and command aura, capped at 160 blocks.
        double rangeBonus = 1.0D + engineer.getCombatAdvancementBonus(RecruitAdvancementSkill.TARGET_ACQUISITION) + engineer.getCommandTargetAura();
        // Example: base range 120 and bonuses summing to 0.5 give 120 × 1.5 = 180, capped to 160.
        // A base under 48 is raised to 48 first. The vertical half-height of the box is at most
        // 48.
        double radius = Math.min(160.0D, Math.max(48.0D, getBaseProjectileRange()) * rangeBonus);
        AABB search = this.m_20191_().m_82377_(radius, Math.min(48.0D, radius), radius);
        LivingEntity currentTarget = engineerTargetEntityId < 0 ? null : this.m_9236_().m_6815_(engineerTargetEntityId) instanceof LivingEntity living ? living : null;
        List<LivingEntity> candidates = this.m_9236_().m_6443_(LivingEntity.class, search, candidate -> isValidEngineerTarget(engineer, candidate));
        // The highest score wins. Each block of distance costs 0.02, so a candidate 100 blocks
        // away loses 2 points against the +6 kept by the current target.
        LivingEntity selected = candidates.stream().max(Comparator.comparingDouble(candidate -> {
            double score = RecruitThreatEvaluator.score(engineer, candidate);
            if (candidate == currentTarget) score += 6.0D; // hysteresis
            score -= Math.sqrt(Math.max(0.0D, this.m_20280_(candidate))) * 0.02D;
            return score;
        })).orElse(null);
        if (selected != currentTarget && selected != null) {
            LOGGER.debug("[SiegeEngineer][TARGET] weapon={}#{} engineer={} old={} new={} newThreat={} stance={}",
                    getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(),
                    describeEngineerTarget(currentTarget), describeEngineerTarget(selected),
                    roundThreat(RecruitThreatEvaluator.score(engineer, selected)), engineer.getCombatStance());
        }
        // -1 when nothing qualified, so the next call rescans without using a cached target.
        engineerTargetEntityId = selected == null ? -1 : selected.m_19879_();
        return selected;
    }

    /**
     * Rejects candidates that are dead, the engineer itself, the weapon's rider, allies, or unseen
     * by the engineer. CHARGE and ENGAGE replace the stance rules with: automatic hostiles, active
     * threats, or anything while the stance is WAR. Otherwise PEACEFUL accepts only
     * engineer.m_21188_(), NEUTRAL adds automatic hostiles and factions at war, AGGRESSIVE uses
     * isActiveEngineerThreat, and WAR accepts every remaining candidate.
     */
    private boolean isValidEngineerTarget(RecruitEntity engineer, LivingEntity candidate) {
        if (candidate == null || !candidate.m_6084_() || candidate == engineer || candidate == this.m_6688_() || isEngineerAlly(engineer, candidate)) return false;
        // Only targets the engineer can see.
        if (!engineer.m_142582_(candidate)) return false;

        RecruitTacticalCommand tactical = engineer.getTacticalCommand();
        if (tactical == RecruitTacticalCommand.CHARGE || tactical == RecruitTacticalCommand.ENGAGE) {
            return RecruitEntity.isAutomaticHostile(candidate)
                    || isActiveEngineerThreat(engineer, candidate)
                    || engineer.getCombatStance() == RecruitCombatStance.WAR;
        }
        return switch (engineer.getCombatStance()) {
            case PEACEFUL -> candidate == engineer.m_21188_();
            case NEUTRAL -> RecruitEntity.isAutomaticHostile(candidate)
                    || candidate == engineer.m_21188_()
                    || FactionService.areFactionsAtWar(engineer, candidate);
            case AGGRESSIVE -> isActiveEngineerThreat(engineer, candidate);
            case WAR -> true;
        };
    }

    /** Combat allies of the engineer or of its owner. */
    private boolean isEngineerAlly(RecruitEntity engineer, LivingEntity candidate) {
        // Both the engineer's own alliances and its owner's count, so the owner's allies are never
        // targeted even if the engineer's faction differs.
        if (FactionService.areCombatAllies(engineer, candidate)) return true;
        ServerPlayer employer = engineer.getOwnerPlayer();
        return employer != null && FactionService.areCombatAllies(employer, candidate);
    }

    /**
     * A candidate is an active threat if its faction is at war with the
     * engineer, it is automatically hostile, or it has recently fought or is
     * targeting the engineer or its owner.
     */
    private boolean isActiveEngineerThreat(RecruitEntity engineer, LivingEntity candidate) {
        if (FactionService.areFactionsAtWar(engineer, candidate)) return true;
        if (RecruitEntity.isAutomaticHostile(candidate)) return true;
        if (candidate == engineer.m_21188_()) return true;
        ServerPlayer employer = engineer.getOwnerPlayer();
        if (employer != null && candidate == employer.m_21188_()) return true;
        // A mob whose m_5448_ is the engineer or its owner counts as a threat before it has dealt
        // any damage.
        if (candidate instanceof Mob mob) {
            LivingEntity mobTarget = mob.m_5448_();
            if (mobTarget == engineer || mobTarget == employer) return true;
        }
        LivingEntity lastVictim = candidate.m_21214_();
        return lastVictim == engineer || lastVictim == employer;
    }

    /** Projectile kind an engineer fires; defaults to the weapon's own kind. */
    protected SiegeProjectileEntity.Kind getEngineerProjectileKind(RecruitEntity engineer) {
        return getProjectileKind();
    }

    /**
     * Simulates the current shot and returns an ally that its path would hit
     * or that stands inside the blast radius at the predicted impact, or null.
     */
    @Nullable
    private LivingEntity findUnsafeAllyForShot(RecruitEntity engineer, Vec3 targetPoint, SiegeProjectileEntity.Kind kind) {
        // Search box half-width is the base range plus 12, kept between 48 and 180 blocks, with 64
        // blocks vertically; base 120 gives 132.
        double radius = Math.min(180.0D, Math.max(48.0D, getBaseProjectileRange() + 12.0D));
        List<LivingEntity> allies = this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82377_(radius, 64.0D, radius),
                candidate -> candidate != engineer && candidate.m_6084_() && isEngineerAlly(engineer, candidate));
        // No allies nearby means the shot is allowed without simulating it.
        if (allies.isEmpty()) return null;

        // Use the same launch direction and speed as the actual shot.
        float yaw = Mth.m_14177_(this.m_146908_());
        float pitch = usesLevelDirectFire() ? 0.0F : resolveAimPitch(this.m_146909_());
        Vec3 direction = Vec3.m_82498_(pitch, yaw).m_82541_();
        // The same speed rule as fireWeapon, so the simulated arc matches the real launch.
        float speedMultiplier = usesVariableRangeControl() && variableRangeAffectsProjectileSpeed() ? rangePowerMultiplier : 1.0F;
        Vec3 velocity = direction.m_82490_(getProjectileSpeed() * speedMultiplier);
        Vec3 position = getClientMuzzlePosition(yaw);
        Vec3 landing = targetPoint;
        // The simulation stops 6 blocks past the target's horizontal distance and never beyond the
        // search radius; a target 40 blocks out stops it at 46.
        double maxHorizontal = Math.min(radius, Math.sqrt(Math.pow(targetPoint.f_82479_ - position.f_82479_, 2.0D) + Math.pow(targetPoint.f_82481_ - position.f_82481_, 2.0D)) + 6.0D);
        double originX = position.f_82479_;
        double originZ = position.f_82481_;
        float gravity = SiegeProjectileEntity.gravityFor(kind);
        // Steps up to 120 times with 0.99 drag and per-kind gravity, the same stepping that
        // scoreEngineerTrajectory uses. Each segment is tested against every ally's box grown by
        // 0.7, so a near miss also blocks the shot.
        for (int tick = 0; tick < 120; tick++) {
            Vec3 next = position.m_82549_(velocity);
            for (LivingEntity ally : allies) {
                if (ally.m_20191_().m_82400_(0.7D).m_82371_(position, next).isPresent()) return ally;
            }
            // A block hit ends the flight, and that point becomes the landing used for the blast
            // check.
            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                landing = hit.m_82450_();
                break;
            }
            position = next;
            velocity = velocity.m_82490_(0.99D).m_82520_(0.0D, -gravity, 0.0D);
            double horizontal = Math.sqrt((position.f_82479_ - originX) * (position.f_82479_ - originX)
                    + (position.f_82481_ - originZ) * (position.f_82481_ - originZ));
            // Running past the range cap, or falling 8 below m_141937_(), treats the shot as
            // landing on the intended target point. Running all 120 steps without a break does the
            // same.
            if (horizontal >= maxHorizontal || position.f_82480_ < this.m_9236_().m_141937_() - 8) {
                landing = targetPoint;
                break;
            }
        }

        // Only explosive kinds get a radius; every other kind is checked along its path alone. For
        // example, a CANNON shot is withheld if any ally is within 4.25 blocks of the landing
        // point.
        double blastRadius = switch (kind) {
            case CANNON -> 4.25D;
            case TNT_BALL -> 3.25D;
            case INCENDIARY -> 5.0D;
            default -> 0.0D;
        };
        if (blastRadius > 0.0D) {
            double limitSq = blastRadius * blastRadius;
            for (LivingEntity ally : allies) {
                if (ally.m_20182_().m_82557_(landing) <= limitSq) return ally;
            }
        }
        return null;
    }

    /**
     * Rounds to one decimal place for log output.
     */
    private static double roundThreat(double score) { return Math.round(score * 10.0D) / 10.0D; }

    private static String describeEngineerTarget(@Nullable LivingEntity target) {
        if (target == null) return "none";
        return target.m_6095_().m_20675_() + '#' + target.m_19879_() + '@' + target.m_20183_();
    }

    /**
     * Straight-line pitch with the sign flipped, so a target above gives a negative value: 10 up
     * over 10 horizontal gives -45.
     */
    private float directPitch(double horizontal, double dy) {
        return (float) -Math.toDegrees(Math.atan2(dy, horizontal));
    }

    private float ballisticPitch(double horizontal, double dy, double speed, double gravity) {
        return ballisticPitch(horizontal, dy, speed, gravity, false);
    }

    /**
     * Uses the drag-free launch-angle formula tan = (v² ∓ √(v⁴ − g(gx² + 2yv²))) / (gx), choosing
     * the minus root for the low arc and the plus root for the high arc. It falls back to the
     * straight-line pitch for near-zero distance, speed or gravity, or when the point is out of
     * reach. Example: v = 2, g = 0.05, x = 40, y = 0 give discriminant 16 − 4 = 12 and root 3.464.
     * The low tan is 0.268 (pitch -15) and the high tan is 3.732 (pitch -75).
     */
    private float ballisticPitch(double horizontal, double dy, double speed, double gravity, boolean highArc) {
        if (horizontal <= 1.0E-3D || speed <= 1.0E-3D || gravity <= 1.0E-5D) return directPitch(horizontal, dy);
        double speedSq = speed * speed;
        double discriminant = speedSq * speedSq - gravity * (gravity * horizontal * horizontal + 2.0D * dy * speedSq);
        if (discriminant < 0.0D) return directPitch(horizontal, dy);
        double root = Math.sqrt(discriminant);
        // The 0.99 drag applied in the simulations is absent here, so the corrections in
        // solveSmartEngineerAim pick among nearby angles.
        double tangent = highArc ? (speedSq + root) / (gravity * horizontal) : (speedSq - root) / (gravity * horizontal);
        return (float) -Math.toDegrees(Math.atan(tangent));
    }

    /** Aim chosen for an engineer shot together with its simulated outcome. */
    private record SmartAimSolution(float pitch, float rangeMultiplier, boolean highArc, boolean clear, double missDistance) {}

    /**
     * Computes the low and high ballistic angles, tries small corrections
     * around each, and keeps the one whose simulated flight is unobstructed
     * and lands closest to the target.
     */
    private SmartAimSolution solveSmartEngineerAim(SiegeProjectileEntity.Kind kind, Vec3 muzzle, Vec3 target) {
        double horizontal = Math.sqrt(Math.pow(target.f_82479_ - muzzle.f_82479_, 2.0D) + Math.pow(target.f_82481_ - muzzle.f_82481_, 2.0D));
        double vertical = target.f_82480_ - muzzle.f_82480_;
        float gravity = SiegeProjectileEntity.gravityFor(kind);
        // Element 0 is the low arc and element 1 the high arc; the index later marks which arc a
        // candidate came from.
        float[] anglePool = {
                ballisticPitch(horizontal, vertical, getProjectileSpeed(), gravity, false),
                ballisticPitch(horizontal, vertical, getProjectileSpeed(), gravity, true)
        };
        // At most 14 candidates (2 arcs × 7 offsets); any outside the pitch limits are skipped.
        float[] corrections = {0.0F, -2.0F, 2.0F, -4.0F, 4.0F, -7.0F, 7.0F};
        SmartAimSolution best = null;
        for (int anglePoolIndex = 0; anglePoolIndex < anglePool.length; anglePoolIndex++) {
            for (float correction : corrections) {
                float pitch = anglePool[anglePoolIndex] + correction;
                if (pitch < getMinimumAimPitch() || pitch > getMaximumAimPitch()) continue;
                // The multiplier is computed from the candidate pitch itself, and only when speed
                // follows the range control; otherwise it stays 1.
                float multiplier = usesVariableRangeControl() && variableRangeAffectsProjectileSpeed()
                        ? getVariableRangeMultiplier(pitch)
                        : 1.0F;
                double speed = getProjectileSpeed() * multiplier;
                TrajectoryScore score = scoreEngineerTrajectory(muzzle, target, pitch, speed, gravity);
                SmartAimSolution candidate = new SmartAimSolution(pitch, multiplier, anglePoolIndex == 1, score.clear, score.missDistance);
                // A strict comparison keeps the earlier candidate on ties, which favours the low
                // arc and smaller corrections.
                if (best == null || smartAimScore(candidate) < smartAimScore(best)) best = candidate;
            }
        }
        // Reached only when every candidate fell outside the pitch limits; the straight-line pitch
        // is returned, marked as not clear with an infinite miss.
        if (best != null) return best;
        float direct = resolveAimPitch(directPitch(horizontal, vertical));
        return new SmartAimSolution(direct, 1.0F, false, false, Double.MAX_VALUE);
    }

    /**
     * clear is false when a block stops the flight more than 1.5 blocks short of the target's
     * horizontal distance; missDistance is the closest approach to the target seen along the path.
     */
    private record TrajectoryScore(boolean clear, double missDistance) {}

    /**
     * Flies from the muzzle toward the target's bearing for up to 160 steps with 0.99 drag and the
     * given gravity. It stops at the first block hit, after passing 8 blocks beyond the target
     * horizontally, or after dropping 12 blocks below the target.
     */
    private TrajectoryScore scoreEngineerTrajectory(Vec3 muzzle, Vec3 target, float pitch, double speed, double gravity) {
        float yaw = (float) Math.toDegrees(Math.atan2(-(target.f_82479_ - muzzle.f_82479_), target.f_82481_ - muzzle.f_82481_));
        Vec3 direction = Vec3.m_82498_(pitch, yaw).m_82541_();
        Vec3 position = muzzle;
        Vec3 velocity = direction.m_82490_(speed);
        double targetHorizontal = Math.sqrt(Math.pow(target.f_82479_ - muzzle.f_82479_, 2.0D) + Math.pow(target.f_82481_ - muzzle.f_82481_, 2.0D));
        double best = Double.MAX_VALUE;
        boolean blocked = false;
        for (int tick = 0; tick < 160; tick++) {
            Vec3 next = position.m_82549_(velocity);
            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                double hitHorizontal = Math.sqrt(Math.pow(hit.m_82450_().f_82479_ - muzzle.f_82479_, 2.0D) + Math.pow(hit.m_82450_().f_82481_ - muzzle.f_82481_, 2.0D));
                // A hit within 1.5 blocks of the target's distance still counts as clear, since
                // landing on the ground at the target is the intended outcome.
                if (hitHorizontal + 1.5D < targetHorizontal) blocked = true;
                position = hit.m_82450_();
                best = Math.min(best, position.m_82554_(target));
                break;
            }
            position = next;
            best = Math.min(best, position.m_82554_(target));
            velocity = velocity.m_82490_(0.99D).m_82520_(0.0D, -gravity, 0.0D);
            double horizontalTravel = Math.sqrt(Math.pow(position.f_82479_ - muzzle.f_82479_, 2.0D) + Math.pow(position.f_82481_ - muzzle.f_82481_, 2.0D));
            if (horizontalTravel > targetHorizontal + 8.0D || position.f_82480_ < target.f_82480_ - 12.0D) break;
        }
        return new TrajectoryScore(!blocked, best);
    }

    /**
     * Lower is better: an obstructed path adds 1000, each block of miss adds 20, and a high arc
     * adds 0.25. Example: a clear low arc missing by 1.0 scores 20, while a clear high arc missing
     * by 0.9 scores 18.25 and wins. A blocked path that misses by 0 still loses to any clear path
     * missing by less than 50.
     */
    private static double smartAimScore(SmartAimSolution solution) {
        return (solution.clear ? 0.0D : 1000.0D) + solution.missDistance * 20.0D + (solution.highArc ? 0.25D : 0.0D);
    }

    /**
     * Solves v² = g·x² / (2·cos²θ·(x·tanθ − dy)) with θ = -pitch, divides by the base speed and
     * clamps to [0.62, 1.48]. It returns 1 when speed does not follow range, and the control
     * multiplier at 1.0 when the angle cannot reach the point. Example: θ = 45, x = 40, dy = 0, g
     * = 0.05 give a denominator of 40 and v² = 2, so v ≈ 1.414; with base speed 2 that is a
     * multiplier of 0.707.
     */
    private float engineerRangeMultiplier(double horizontal, double dy, float pitch) {
        if (!usesVariableRangeControl() || !variableRangeAffectsProjectileSpeed()) return 1.0F;
        double radian = Math.toRadians(-pitch);
        double cos = Math.cos(radian);
        double tan = Math.tan(radian);
        double denominator = 2.0D * cos * cos * (horizontal * tan - dy);
        if (denominator <= 1.0E-3D) return getRangeMultiplierFromControl(1.0F);
        double gravity = SiegeProjectileEntity.gravityFor(getProjectileKind());
        double requiredSpeed = Math.sqrt(Math.max(0.01D, (gravity * horizontal * horizontal) / denominator));
        double multiplier = requiredSpeed / Math.max(0.01D, getProjectileSpeed());
        return Mth.m_14036_((float) multiplier, 0.62F, 1.48F);
    }

    /**
     * Turns the hull yaw toward requestedAimYaw by at most getAimTurnSpeed per call, plus a
     * drive-turn term only while |smoothedForward| exceeds 0.03. Pitch is set in one step, with no
     * rate limit. Example: an error of 30 with aim speed 5 turns 5 this call and leaves 25 for
     * later calls.
     */
    private void tickSteeringAndAim() {
        float targetYaw = Mth.m_14177_(requestedAimYaw);
        float yaw = Mth.m_14177_(this.m_146908_());
        float delta = Mth.m_14177_(targetYaw - yaw);

        float aimStep = Mth.m_14036_(delta, -getAimTurnSpeed(), getAimTurnSpeed());
        float steerFromMovement = Math.abs(smoothedForward) > 0.03F ? smoothedTurn * getDriveTurnSpeed() * 0.35F : 0.0F;

        this.m_146922_(yaw + aimStep + steerFromMovement);
        this.m_146926_(resolveAimPitch(requestedAimPitch));
    }

    /**
     * Eases the inputs, converts smoothedForward into a displacement along the current yaw, and
     * cancels the step if it would push into a living entity or another siege weapon. It then
     * moves with MoverType.SELF and, if terrain stopped most of the move on the ground, tries a
     * one-block step. The stored motion holds the real displacement and a vertical value that the
     * next call starts its gravity from.
     */
    private void tickVehicleMovement(boolean allowManualOperation) {
        // Drive input only applies while a player or the assigned engineer controls the weapon.
        float targetForward = allowManualOperation ? mountedForward : 0.0F;
        float targetTurn = allowManualOperation ? mountedTurn : 0.0F;

        // Growing in magnitude means accelerating, which uses the slower 0.10 rate, while easing
        // off uses 0.16.
        float forwardLerp = Math.abs(targetForward) > Math.abs(smoothedForward) ? 0.10F : 0.16F;
        smoothedForward = Mth.m_14121_(smoothedForward, targetForward, forwardLerp);
        smoothedTurn = Mth.m_14121_(smoothedTurn, targetTurn, 0.14F);

        Vec3 motion = this.m_20184_();
        // Vertical speed carries over from the stored motion and gains -0.08 per call unless
        // m_20068_() is true.
        double gravity = motion.f_82480_;
        if (!this.m_20068_()) {
            gravity -= 0.08D;
        }

        double speed = smoothedForward * getDriveSpeed();
        double yawRad = Math.toRadians(this.m_146908_());
        // The same -sin/cos heading as the muzzle, so positive forward moves the weapon the way it
        // aims.
        double dx = -Math.sin(yawRad) * speed;
        double dz = Math.cos(yawRad) * speed;

        double beforeX = this.m_20185_();
        double beforeY = this.m_20186_();
        double beforeZ = this.m_20189_();

        // Only an operated weapon checks for blockers; on a hit, horizontal motion is dropped for
        // this call and smoothedForward brakes at 0.30.
        if (allowManualOperation && wouldHitEntity(dx, dz)) {
            dx = 0.0D;
            dz = 0.0D;
            smoothedForward = Mth.m_14121_(smoothedForward, 0.0F, 0.30F);
        }

        this.m_20334_(dx, gravity, dz);
        this.m_6478_(MoverType.SELF, this.m_20184_());

        double normalX = this.m_20185_();
        double normalY = this.m_20186_();
        double normalZ = this.m_20189_();
        double actualX = normalX - beforeX;
        double actualZ = normalZ - beforeZ;

        // When terrain blocks an operated weapon on the ground, try stepping up one block.
        boolean steppedUp = false;
        double requestedSq = dx * dx + dz * dz;
        double actualSq = actualX * actualX + actualZ * actualZ;
        // Steps up when less than 30% of the requested squared distance was covered while
        // m_20096_() is true. Example: a request of 0.2 blocks that moved 0.05 gives 0.0025 < 0.04
        // × 0.3 = 0.012.
        if (allowManualOperation && requestedSq > 1.0E-5D && actualSq < requestedSq * 0.30D && this.m_20096_()) {
            steppedUp = tryOneBlockStep(beforeX, beforeY, beforeZ, normalX, normalY, normalZ, dx, dz);
            if (steppedUp) {
                actualX = this.m_20185_() - beforeX;
                actualZ = this.m_20189_() - beforeZ;
                // After a successful step the vertical motion is zeroed, so the raised hull does
                // not carry this call's fall forward.
                gravity = 0.0D;
                engineerBlockedMoveTicks = 0;
                if (!this.m_9236_().f_46443_ && this.m_6688_() instanceof RecruitEntity steppedEngineer) {
                    LOGGER.debug("[SiegeEngineer][STEP-UP] weapon={}#{} engineer={} from=({}, {}, {}) to={} motion=({}, {})",
                            getSiegeWeaponName(), this.m_19879_(), steppedEngineer.m_20148_(), beforeX, beforeY, beforeZ,
                            this.m_20183_(), dx, dz);
                }
            }
        }

        if (!steppedUp) {
            if (this.m_20096_() && this.m_20184_().f_82480_ < 0.0D) {
                gravity = 0.0D;
            } else {
                gravity = this.m_20184_().f_82480_ * 0.98D;
            }
            // Compares squared distances, so under 8% means less than about 28% of the intended
            // distance. The log fires at the 20th blocked call and then every 80th.
            if (!this.m_9236_().f_46443_ && allowManualOperation && Math.abs(smoothedForward) > 0.2F && requestedSq > 1.0E-5D && actualSq < requestedSq * 0.08D) {
                engineerBlockedMoveTicks++;
                if (engineerBlockedMoveTicks == 20 || engineerBlockedMoveTicks % 80 == 0) {
                    LivingEntity controller = this.m_6688_();
                    LOGGER.debug("[SiegeEngineer][MOVE-BLOCKED] weapon={}#{} controller={} state={} pos={} yaw={} intendedSpeed={} actualDelta=({}, {}) | obstacle may exceed 1 block or route is obstructed",
                            getSiegeWeaponName(), this.m_19879_(), controller == null ? "none" : controller.m_20148_(),
                            engineerMovementState, this.m_20183_(), this.m_146908_(), Math.sqrt(requestedSq), actualX, actualZ);
                }
            } else {
                engineerBlockedMoveTicks = 0;
            }
        }

        // Stores the real displacement rather than the request, so a blocked weapon keeps
        // near-zero horizontal motion.
        this.m_20334_(actualX, gravity, actualZ);
    }


    /**
     * Zero movement never counts as blocked. Only living entities and other siege weapons can
     * block, and the first blocker is logged at most every 20 calls.
     */
    private boolean wouldHitEntity(double dx, double dz) {
        if (Math.abs(dx) < 1.0E-6D && Math.abs(dz) < 1.0E-6D) return false;
        AABB proposed = this.m_20191_().m_82386_(dx, 0.0D, dz).m_165897_(0.04D, 0.02D, 0.04D);
        List<Entity> blockers = this.m_9236_().m_6249_(this, proposed, entity -> entity != null
                && entity.m_6084_()
                && !this.m_20365_(entity)
                && (entity instanceof LivingEntity || entity instanceof SiegeWeaponEntity));
        if (blockers.isEmpty()) return false;
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0) {
            Entity blocker = blockers.get(0);
            LOGGER.debug("[SiegeCollision][BLOCKED] weapon={}#{} pos={} blocker={}#{} blockerPos={} motion=({}, {})",
                    getSiegeWeaponName(), this.m_19879_(), this.m_20183_(), blocker.m_6095_().m_20675_(), blocker.m_19879_(),
                    blocker.m_20183_(), dx, dz);
        }
        return true;
    }

    /**
     * Resets to the pre-move position and requires three things: the box raised one block is free,
     * the raised box shifted by the move is free, and that shifted box lowered by 0.1 collides, so
     * there is ground to stand on. If any check fails, or the raised move makes no more progress
     * than the normal move, the normal-move position is restored and false returned.
     */
    private boolean tryOneBlockStep(double beforeX, double beforeY, double beforeZ, double normalX, double normalY,
                                    double normalZ, double dx, double dz) {
        this.m_6034_(beforeX, beforeY, beforeZ);
        AABB box = this.m_20191_();
        AABB elevated = box.m_82386_(0.0D, 1.0D, 0.0D);
        AABB forwardElevated = elevated.m_82386_(dx, 0.0D, dz);
        boolean clearAbove = this.m_9236_().m_45756_(this, elevated);
        boolean clearWithoutWallSweep = clearAbove && this.m_9236_().m_45756_(this, forwardElevated);
        boolean supportedAfterStep = clearWithoutWallSweep
                && !this.m_9236_().m_45756_(this, forwardElevated.m_82386_(0.0D, -0.10D, 0.0D));
        if (!clearWithoutWallSweep || !supportedAfterStep) {
            this.m_6034_(normalX, normalY, normalZ);
            return false;
        }

        this.m_6034_(beforeX, beforeY + 1.0D, beforeZ);
        this.m_6478_(MoverType.SELF, new Vec3(dx, 0.0D, dz));
        double stepX = this.m_20185_() - beforeX;
        double stepZ = this.m_20189_() - beforeZ;
        double normalProgressSq = (normalX - beforeX) * (normalX - beforeX) + (normalZ - beforeZ) * (normalZ - beforeZ);
        double stepProgressSq = stepX * stepX + stepZ * stepZ;
        // The 1.0E-4 margin rejects a step that gains only negligibly over the normal move.
        if (stepProgressSq <= normalProgressSq + 1.0E-4D) {
            this.m_6034_(normalX, normalY, normalZ);
            return false;
        }
        return true;
    }

    /**
     * Ignored unless the player both rides this weapon and is its controlling passenger. The range
     * multiplier is taken from the separate control (clamped to [0, 1]) if it is used, else from
     * the raw, unclamped look pitch, else it is 1.
     */
    public void setMountedInput(ServerPlayer player, float forward, float turn, float aimYaw, float aimPitch, float rangeControl, boolean aiming) {
        if (player == null || player.m_20202_() != this || this.m_6688_() != player) return;
        mountedForward = Mth.m_14036_(forward, -1.0F, 1.0F);
        mountedTurn = Mth.m_14036_(turn, -1.0F, 1.0F);
        requestedAimYaw = Mth.m_14177_(aimYaw);
        requestedAimPitch = resolveAimPitch(aimPitch);
        rangePowerMultiplier = usesSeparateRangeControl()
                ? getRangeMultiplierFromControl(Mth.m_14036_(rangeControl, 0.0F, 1.0F))
                : usesVariableRangeControl() ? getVariableRangeMultiplier(aimPitch) : 1.0F;
        mountedAiming = aiming;
    }

    /**
     * Launches along the hull's current yaw and pitch, not the requested ones, so an unfinished
     * turn fires off-target. If createProjectile returns null or the spawn fails, no cooldown or
     * sound is applied and the shot can be retried on a later call.
     */
    public void fireWeapon(ServerPlayer player) {
        if (player == null || player.m_20202_() != this || this.m_6688_() != player) return;
        if (fireCooldownTicks > 0) return;

        float yaw = Mth.m_14177_(this.m_146908_());
        float pitch = usesLevelDirectFire() ? 0.0F : resolveAimPitch(this.m_146909_());
        SiegeProjectileEntity projectile = createProjectile(player);
        if (projectile == null) return;

        Vec3 look = Vec3.m_82498_(pitch, yaw).m_82541_();

        double rad = Math.toRadians(yaw);
        double spawnX = this.m_20185_() - Math.sin(rad) * getMuzzleForwardOffset();
        double spawnY = this.m_20186_() + getMuzzleHeight();
        double spawnZ = this.m_20189_() + Math.cos(rad) * getMuzzleForwardOffset();

        projectile.m_6034_(spawnX, spawnY, spawnZ);
        // Example: base range 120 with multiplier 1.48 caps the flight at 177.6 horizontal blocks.
        float selectedRange = getBaseProjectileRange() * rangePowerMultiplier;
        projectile.setMaxHorizontalDistance(selectedRange);
        float selectedProjectileSpeed = usesVariableRangeControl()
                && variableRangeAffectsProjectileSpeed()
                        ? rangePowerMultiplier
                        : 1.0F;
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, getProjectileSpeed() * selectedProjectileSpeed, getProjectileInaccuracy());

        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || !serverLevel.m_7967_(projectile)) {
            return;
        }

        // The hook runs only after a successful spawn and before the cooldown is set.
        onProjectileFired(player, projectile);

        fireCooldownTicks = getFireCooldownTicks();
        // A switch expression over the enum with no default, so adding a kind requires a case
        // here.
        float fireSoundPitch = switch (getProjectileKind()) {
            case CANNON -> 0.52F;
            case TNT_BALL, INCENDIARY, TREBUCHET, BLOCK_BALL -> 0.58F;
            case BALLISTA -> 0.72F;
            case MORTAR -> 0.48F;
        };
        serverLevel.m_5594_(null, this.m_20183_(), getFireSound(), SoundSource.PLAYERS, 1.15F, fireSoundPitch);
    }


    /**
     * Follows the player path, with four differences: ammo is checked, inaccuracy shrinks by the
     * engineer's SIEGE_ACCURACY bonus plus its accuracy aura (floored at 0), the reload shortens
     * with skill, and the sound pitch follows the spawned projectile's kind.
     */
    private void fireWeapon(RecruitEntity engineer) {
        if (engineer == null || engineer.m_20202_() != this || this.m_6688_() != engineer || fireCooldownTicks > 0) return;
        if (!engineerHasRequiredProjectile(engineer)) return;

        float yaw = Mth.m_14177_(this.m_146908_());
        float pitch = usesLevelDirectFire() ? 0.0F : resolveAimPitch(this.m_146909_());
        SiegeProjectileEntity projectile = createEngineerProjectile(engineer);
        if (projectile == null) return;
        Vec3 look = Vec3.m_82498_(pitch, yaw).m_82541_();
        double rad = Math.toRadians(yaw);
        projectile.m_6034_(this.m_20185_() - Math.sin(rad) * getMuzzleForwardOffset(),
                this.m_20186_() + getMuzzleHeight(), this.m_20189_() + Math.cos(rad) * getMuzzleForwardOffset());
        projectile.setMaxHorizontalDistance(getBaseProjectileRange() * rangePowerMultiplier);
        float speed = usesVariableRangeControl() && variableRangeAffectsProjectileSpeed() ? rangePowerMultiplier : 1.0F;
        // Example: inaccuracy 4 with bonus 0.2 and aura 0.1 gives 4 × 0.7 = 2.8; bonuses summing
        // to 1 or more give perfect accuracy.
        float accuracy = (float) Math.max(0.0D, getProjectileInaccuracy()
                * (1.0D - engineer.getCombatAdvancementBonus(RecruitAdvancementSkill.SIEGE_ACCURACY) - engineer.getCommandRangedAccuracyAura()));
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, getProjectileSpeed() * speed, accuracy);
        if (this.m_9236_() instanceof ServerLevel serverLevel && serverLevel.m_7967_(projectile)) {
            onEngineerProjectileFired(engineer, projectile);
            double reload = engineer.getCombatAdvancementBonus(RecruitAdvancementSkill.SIEGE_RELOAD) + engineer.getCommandSiegeReloadAura();
            reload = Mth.m_14008_(reload, 0.0D, 0.40D);
            // The reduction is clamped to 0.40 and the result kept at least 1. Example: cooldown
            // 60 with reduction 0.25 gives 45, and a reduction of 0.6 is clamped to 0.4, giving
            // 36.
            fireCooldownTicks = Math.max(1, (int) Math.round(getFireCooldownTicks() * (1.0D - reload)));
            LOGGER.debug("[SiegeEngineer][FIRE] weapon={}#{} engineer={} projectile={} cooldown={} reloadReduction={} inaccuracy={} pos={} yaw={} pitch={}",
                    getSiegeWeaponName(), this.m_19879_(), engineer.m_20148_(), projectile.getKind(), fireCooldownTicks,
                    reload, accuracy, this.m_20183_(), yaw, pitch);
            float fireSoundPitch = switch (projectile.getKind()) {
                case CANNON -> 0.52F;
                case TNT_BALL, INCENDIARY, TREBUCHET, BLOCK_BALL -> 0.58F;
                case BALLISTA -> 0.72F;
                case MORTAR -> 0.48F;
            };
            serverLevel.m_5594_(null, this.m_20183_(), getFireSound(), SoundSource.PLAYERS, 1.15F, fireSoundPitch);
        }
    }

    /**
     * By default engineers never run out of ammunition; subclasses can require it.
     */
    protected boolean engineerHasRequiredProjectile(RecruitEntity engineer) { return true; }
    /**
     * An override may return null, which cancels the engineer shot without starting a cooldown.
     */
    protected SiegeProjectileEntity createEngineerProjectile(RecruitEntity engineer) {
        return new SiegeProjectileEntity(this.m_9236_(), engineer, getProjectileKind());
    }
    protected void onEngineerProjectileFired(RecruitEntity engineer, SiegeProjectileEntity projectile) {}

    /**
     * An override returning null cancels the player's shot without starting a cooldown.
     */
    protected SiegeProjectileEntity createProjectile(ServerPlayer player) {
        return new SiegeProjectileEntity(this.m_9236_(), player, getProjectileKind());
    }

    protected void onProjectileFired(ServerPlayer player, SiegeProjectileEntity projectile) {
    }

    /**
     * The sound follows the weapon's own kind, even for an engineer firing a different kind.
     */
    protected SoundEvent getFireSound() {
        return switch (getProjectileKind()) {
            case CANNON -> SoundEvents.f_11913_;
            case TNT_BALL, INCENDIARY, TREBUCHET, BLOCK_BALL -> SoundEvents.f_12057_;
            case BALLISTA -> SoundEvents.f_11847_;
            case MORTAR -> SoundEvents.f_11913_;
        };
    }

    /**
     * Any non-NaN fixed pitch replaces the request entirely and is not checked against the min/max
     * limits; otherwise the request is clamped into them.
     */
    private float resolveAimPitch(float requestedPitch) {
        float launchPitch = getFixedLaunchPitch();
        if (!Float.isNaN(launchPitch)) return launchPitch;
        return Mth.m_14036_(requestedPitch, getMinimumAimPitch(), getMaximumAimPitch());
    }


    /**
     * Mirrors the launch pitch chosen in fireWeapon, so a trajectory preview matches the real
     * shot.
     */
    public float getClientLaunchPitch(float lookPitch) {
        return usesLevelDirectFire() ? 0.0F : resolveAimPitch(lookPitch);
    }

    public float clampClientAimPitch(float lookPitch) {
        return resolveAimPitch(lookPitch);
    }

    /**
     * Speed changes only when variableRangeAffectsProjectileSpeed is true; the multiplier then
     * comes from the separate control, else from the look pitch, else it is 1.
     */
    public float getClientProjectileSpeed(float lookPitch, float rangeControl) {
        float rangeMultiplier = 1.0F;
        if (variableRangeAffectsProjectileSpeed()) {
            rangeMultiplier = usesSeparateRangeControl()
                    ? getRangeMultiplierFromControl(Mth.m_14036_(rangeControl, 0.0F, 1.0F))
                    : usesVariableRangeControl()
                            ? getVariableRangeMultiplier(lookPitch)
                            : 1.0F;
        }
        return getProjectileSpeed() * rangeMultiplier;
    }

    public SiegeProjectileEntity.Kind getClientProjectileKind() { return getProjectileKind(); }

    /**
     * Uses the same priority as setMountedInput. For example, base 120 with a separate control
     * mapping 0.5 to 1.2 shows a range of 144.
     */
    public float getClientProjectileRange(float lookPitch, float rangeControl) {
        float rangeMultiplier = usesSeparateRangeControl()
                ? getRangeMultiplierFromControl(Mth.m_14036_(rangeControl, 0.0F, 1.0F))
                : usesVariableRangeControl() ? getVariableRangeMultiplier(lookPitch) : 1.0F;
        return getBaseProjectileRange() * rangeMultiplier;
    }

    public Vec3 getClientMuzzlePosition() {
        return getClientMuzzlePosition(this.m_146908_());
    }

    /**
     * The forward offset follows the given yaw using the same -sin/cos heading as the spawn
     * position in both fire paths.
     */
    public Vec3 getClientMuzzlePosition(float yaw) {
        double rad = Math.toRadians(yaw);
        return new Vec3(
                this.m_20185_() - Math.sin(rad) * getMuzzleForwardOffset(),
                this.m_20186_() + getMuzzleHeight(),
                this.m_20189_() + Math.cos(rad) * getMuzzleForwardOffset()
        );
    }

    /**
     * Runs when there is no living rider and after a passenger leaves on the server. The smoothed
     * inputs only decay, so the hull coasts rather than stopping dead.
     */
    private void clearMountedInput() {
        mountedForward = 0.0F;
        mountedTurn = 0.0F;
        mountedAiming = false;
        rangePowerMultiplier = 1.0F;
        smoothedForward = Mth.m_14121_(smoothedForward, 0.0F, 0.20F);
        smoothedTurn = Mth.m_14121_(smoothedTurn, 0.0F, 0.25F);
    }

    /**
     * Only the main hand acts. When player.m_6144_() is true, the engineer selection opens on the
     * server instead of mounting. Otherwise the player is refused if someone else rides; on
     * mounting, aim is seeded from the hull yaw and the player's pitch, and the separate range
     * control starts at 0.5.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        if (player.m_6144_()) {
            if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
                SiegeEngineerService.openSelection(serverPlayer, this);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        // The message is sent only on the server, while both sides return the same result.
        if (!this.m_20197_().isEmpty() && !this.m_20363_(player)) {
            if (!this.m_9236_().f_46443_) {
                player.m_5661_(Component.m_237113_(getSiegeWeaponName() + " is already in use.").m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        if (!this.m_9236_().f_46443_ && !this.m_20363_(player) && player.m_20329_(this)) {
            // Seeding from the hull's yaw means mounting never swings the weapon toward the
            // player's view.
            requestedAimYaw = this.m_146908_();
            requestedAimPitch = resolveAimPitch(player.m_146909_());
            rangePowerMultiplier = usesSeparateRangeControl()
                    ? getRangeMultiplierFromControl(0.5F)
                    : usesVariableRangeControl() ? getVariableRangeMultiplier(player.m_146909_()) : 1.0F;
            String aimHint = getProjectileKind() == SiegeProjectileEntity.Kind.TREBUCHET
                    ? "Third-person Catapult camera, mouse to turn, wheel near/far, X cycles inventory projectile, hold RMB target area"
                    : getProjectileKind() == SiegeProjectileEntity.Kind.CANNON
                            ? "Mouse to aim barrel, heavy gravity trajectory, hold RMB trajectory"
                            : "Mouse to aim weapon, hold RMB weapon trajectory";
            player.m_5661_(Component.m_237113_("Mounted " + getSiegeWeaponName() + " - " + aimHint + ", LMB fire, WASD move, Shift dismount").m_130940_(ChatFormatting.GOLD), true);
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // A second passenger is never accepted, so m_6688_ always refers to the single rider.
        if (!this.m_20197_().isEmpty()) return false;
        if (passenger instanceof Player) return true;
        // Apart from players, only the owner's assigned engineer may operate the weapon.
        return passenger instanceof RecruitEntity engineer
                && engineer.getRecruitCombatClass() == RecruitCombatClass.ENGINEER
                && isAssignedToEngineer(engineer.m_20148_())
                && Objects.equals(ownerUuid, engineer.getOwnerUUID());
    }

    @Nullable
    @Override
    public LivingEntity m_6688_() {
        Entity passenger = this.m_146895_();
        return passenger instanceof LivingEntity living ? living : null;
    }

    @Override
    public boolean m_6109_() { return false; }

    public boolean shouldRiderSit() { return false; }

    /**
     * The seat is back-offset units behind the facing, since (sin, -cos) is the reverse of the
     * muzzle heading, and side-offset units across it. At yaw 0 with back 1.5 and side 0, the seat
     * sits at z − 1.5. A living passenger's f_20883_ and f_20884_ follow the hull yaw.
     */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!this.m_20363_(passenger)) return;

        double rad = Math.toRadians(this.m_146908_());
        double back = getSeatBackOffset();
        double side = getSeatSideOffset();
        double x = this.m_20185_() + Math.sin(rad) * back + Math.cos(rad) * side;
        double z = this.m_20189_() - Math.cos(rad) * back + Math.sin(rad) * side;
        double y = this.m_20186_() + getSeatHeight();

        moveFunction.m_20372_(passenger, x, y, z);

        if (passenger instanceof LivingEntity living) {
            living.f_20883_ = this.m_146908_();
            living.f_20884_ = this.m_146908_();
        }
    }

    /**
     * Returns a point beside the weapon, half its width plus 0.8 out along (cos, sin) of its yaw
     * and 0.15 above its base.
     */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        double rad = Math.toRadians(this.m_146908_());
        double side = this.m_20205_() * 0.5D + 0.80D;
        return new Vec3(
                this.m_20185_() + Math.cos(rad) * side,
                this.m_20186_() + 0.15D,
                this.m_20189_() + Math.sin(rad) * side
        );
    }

    @Override
    protected void m_20351_(Entity passenger) {
        // Called after the superclass so the input reset happens once the passenger is gone; the
        // reset runs on the server only.
        super.m_20351_(passenger);
        if (!this.m_9236_().f_46443_) {
            clearMountedInput();
        }
    }

    /**
     * Rejected on the client, when already removed, or for non-positive amounts. A player attacker
     * with m_150110_().f_35937_ set destroys the weapon outright. Friendly attackers do nothing
     * while DISABLE_FRIENDLY_FIRE is on.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_ || this.m_213877_() || amount <= 0.0F) return false;

        LivingEntity livingAttacker = resolveLivingDamageAttacker(source);
        if (livingAttacker instanceof Player player && player.m_150110_().f_35937_) {
            destroySiegeWeapon();
            return true;
        }

        // With friendly fire disabled, friendly attackers cannot damage the weapon.
        if (ServerConfig.DISABLE_FRIENDLY_FIRE.get() && isFriendlySiegeAttacker(livingAttacker)) {
            LOGGER.debug("[SiegeDamage][FRIENDLY-FIRE-CANCEL] weapon={}#{} attacker={} health={}/{}",
                    getSiegeWeaponName(), this.m_19879_(), describeEntity(livingAttacker), siegeHealth, getMaxSiegeHealth());
            return false;
        }

        float finalDamage = amount;
        // Non-projectile hits from combat cavalry and berserker recruits deal extra damage.
        if (!(source.m_7640_() instanceof Projectile) && livingAttacker instanceof RecruitEntity humanAttacker
                && humanAttacker.getRecruitProfession().isCombat()) {
            if (humanAttacker.getRecruitCombatClass().unitFamily() == RecruitCombatClass.UnitFamily.CAVALRY) {
                // Example: 8 damage from a cavalry-family combat recruit becomes 10, and from a
                // berserker it becomes 9.2.
                finalDamage *= 1.25F;
            } else if (humanAttacker.getRecruitCombatClass() == RecruitCombatClass.LINE_BREAKER_BERSERKER) {
                finalDamage *= 1.15F;
            }
        }
        siegeHealth -= finalDamage;
        LOGGER.debug("[SiegeDamage][HIT] weapon={}#{} attacker={} damage={} health={}/{}",
                getSiegeWeaponName(), this.m_19879_(), describeEntity(livingAttacker), finalDamage,
                Math.max(0.0F, siegeHealth), getMaxSiegeHealth());
        // Reaching zero or less destroys the weapon; any lighter hit only plays a sound.
        if (siegeHealth <= 0.0F) {
            destroySiegeWeapon();
        } else {
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12634_, SoundSource.BLOCKS, 0.75F, 0.90F);
        }
        return true;
    }

    /**
     * Resolution order: m_7639_ if living, then the m_19749_ of m_7639_ if it is a projectile,
     * then the same two checks on m_7640_; null when none is living.
     */
    @Nullable
    private LivingEntity resolveLivingDamageAttacker(DamageSource source) {
        if (source == null) return null;
        Entity causing = source.m_7639_();
        Entity direct = source.m_7640_();
        if (causing instanceof LivingEntity living) return living;
        if ((causing instanceof Projectile projectile) && projectile.m_19749_() instanceof LivingEntity living) return living;
        if (direct instanceof LivingEntity living) return living;
        if ((direct instanceof Projectile projectile) && projectile.m_19749_() instanceof LivingEntity living) return living;
        return null;
    }

    /**
     * Friendly means the owner, a recruit or tamed animal of the owner, or anyone whose faction is
     * the owner's faction or is marked FRIENDLY by it. Only the owner's side of the relation is
     * read. With no owner or no living attacker, nothing is friendly.
     */
    private boolean isFriendlySiegeAttacker(@Nullable LivingEntity attacker) {
        if (attacker == null || ownerUuid == null || !(this.m_9236_() instanceof ServerLevel level)) return false;
        if (attacker instanceof ServerPlayer player && ownerUuid.equals(player.m_20148_())) return true;
        if (attacker instanceof RecruitEntity recruit && ownerUuid.equals(recruit.getOwnerUUID())) return true;
        if (attacker instanceof TamableAnimal tamable && ownerUuid.equals(tamable.m_21805_())) return true;
        var data = FactionSavedData.get(level.m_7654_());
        FactionSavedData.Faction siegeFaction = data.getFactionForPlayer(ownerUuid);
        FactionSavedData.Faction attackerFaction = FactionService.factionForEntity(level.m_7654_(), attacker);
        return siegeFaction != null && attackerFaction != null
                && (siegeFaction.id().equals(attackerFaction.id()) || siegeFaction.relationTo(attackerFaction.id()) == FactionRelation.FRIENDLY);
    }

    private static String describeEntity(@Nullable Entity entity) {
        return entity == null ? "environment" : entity.m_6095_().m_20675_() + '#' + entity.m_19879_();
    }

    /**
     * The assigned engineer is unlinked first, and told only if it is loaded in a ServerLevel, so
     * its record of this weapon is cleared. After that come m_20153_, the break sound, 28 block
     * particles and finally m_146870_.
     */
    private void destroySiegeWeapon() {
        if (!this.m_9236_().f_46443_ && assignedEngineerUuid != null && this.m_9236_() instanceof ServerLevel level) {
            Entity assigned = level.m_8791_(assignedEngineerUuid);
            if (assigned instanceof RecruitEntity engineer) engineer.clearAssignedSiegeWeapon(this.m_20148_());
            assignedEngineerUuid = null;
        } else {
            assignedEngineerUuid = null;
        }
        this.m_20153_();
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12630_, SoundSource.BLOCKS, 1.15F, 0.75F);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                    this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.45D, this.m_20189_(), 28,
                    this.m_20205_() * 0.25D, this.m_20206_() * 0.25D, this.m_20205_() * 0.25D, 0.08D);
        }
        this.m_146870_();
    }

    @Override
    public boolean m_6087_() { return true; }

    @Override
    public boolean m_5829_() { return true; }

    @Override
    public boolean m_7337_(Entity entity) {
        return entity != null && (entity.m_5829_() || entity.m_6094_()) && !m_20365_(entity);
    }

    @Override
    public boolean m_6097_() { return true; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public PushReaction m_7752_() { return PushReaction.IGNORE; }

    @Override
    protected void m_7378_(CompoundTag compound) {
        if (compound.m_128403_("Owner")) {
            ownerUuid = compound.m_128342_("Owner");
        }
        assignedEngineerUuid = compound.m_128403_("AssignedEngineer") ? compound.m_128342_("AssignedEngineer") : null;
        siegeHealth = compound.m_128441_("SiegeHealth") ? Math.max(0.1F, Math.min(getMaxSiegeHealth(), compound.m_128457_("SiegeHealth"))) : getMaxSiegeHealth();
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        // A null owner or engineer is simply left out of the tag, which loading treats as no owner
        // change and no engineer.
        if (ownerUuid != null) {
            compound.m_128362_("Owner", ownerUuid);
        }
        if (assignedEngineerUuid != null) compound.m_128362_("AssignedEngineer", assignedEngineerUuid);
        compound.m_128350_("SiegeHealth", siegeHealth);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so clients can create this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
