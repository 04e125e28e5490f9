/*
 * Drives a recruit's long-range indirect arrow fire at a block position it has been ordered to
 * bombard, with no line-of-sight test anywhere on the path. Entry requires a live, awake combat
 * recruit in volley mode with a strategic target and a permitted bow or crossbow, plus, for
 * formations under a STAY order, that every matching formation member has settled; the continue
 * check drops the formation test. Each tick the recruit equips its preferred weapon and faces the
 * target, then it either waits out a sidestep or cooldown, holds still when the target is beyond
 * its extended range, sidesteps when an ally stands in the early launch arc, or fires. The lane
 * check and the shot use the same elevation rule, an angle interpolated from 42 to 68 degrees by
 * distance over range, so the corridor tested matches the arc launched.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitAdvancementSkill;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.event.RecruitProjectileCleanupEvents;
import com.nortavex.faction.FactionService;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class RecruitStrategicFireGoal extends Goal {

    public static final int VFH_PROTECTED_PATCH_REVISION = 82;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Scales the recruit's normal combat range, so a 20-block effective range becomes 30 before
     * clamping.
     */
    private static final double RANGE_MULTIPLIER = 1.5D;
    /**
     * Elevation at point-blank distance; it rises linearly to MAX_ANGLE_DEG as the target nears
     * maximum range, giving steeper lobs farther out.
     */
    private static final double MIN_ANGLE_DEG = 42.0D;
    private static final double MAX_ANGLE_DEG = 68.0D;

    // Hard cap on strategic shot range.
    private static final double MAX_STRATEGIC_RANGE = 180.0D;
    /**
     * Inflation of the launch-corridor box on every side, so allies standing just beside the
     * straight line are still gathered as candidates.
     */
    private static final double FRIENDLY_LANE_PADDING = 0.70D;
    /**
     * Sideways step length, perpendicular to the firing direction, used to clear an ally from the
     * lane.
     */
    private static final double FRIENDLY_REPOSITION_DISTANCE = 3.25D;
    /**
     * Only the first stretch of the arc is checked for allies, since farther along the arrow is
     * already well above head height.
     */
    private static final double FRIENDLY_LAUNCH_CHECK_DISTANCE = 12.0D;

    private final RecruitEntity recruit;
    /**
     * Ticks until the next shot; set to 46 after a crossbow shot and 38 after a bow shot.
     */
    private int attackCooldown;
    /**
     * Throttles the out-of-range debug line to at most once per 80 ticks.
     */
    private int outOfRangeLogCooldown;
    /**
     * While positive and navigation is still moving, the tick does nothing but face the target, so
     * a sidestep can finish before the lane is checked again.
     */
    private int safetyRepositionTicks;

    public RecruitStrategicFireGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The distance-based workload gate comes first, so the other checks are skipped for
        // recruits it does not schedule.
        return DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.COMBAT)
                && ready()
                && formationReadyForStrategicFire()
                && hasUsableRangedWeapon();
    }

    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.COMBAT)) {
            return false;
        }
        // The formation-settled check is left out here, so a running volley does not stop when one
        // member drifts.
        return ready() && hasUsableRangedWeapon();
    }

    @Override
    public void m_8056_() {
        // All three counters reset, so the first tick after starting can fire at once if the lane
        // is clear.
        this.attackCooldown = 0;
        this.outOfRangeLogCooldown = 0;
        this.safetyRepositionTicks = 0;
        this.recruit.getActiveNavigation().m_26573_();
    }

    @Override
    public void m_8041_() {
        this.safetyRepositionTicks = 0;
        this.recruit.getActiveNavigation().m_26573_();
    }

    @Override
    public void m_8037_() {
        // Counters count down before any early return, so they keep advancing even on ticks that
        // bail out.
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.outOfRangeLogCooldown > 0) this.outOfRangeLogCooldown--;
        if (this.safetyRepositionTicks > 0) this.safetyRepositionTicks--;

        BlockPos targetPos = this.recruit.getStrategicFireTarget();
        if (targetPos == null) return;

        equipPreferredRangedWeapon();
        boolean crossbow = this.recruit.m_21205_().m_41720_() instanceof CrossbowItem;
        // The main hand is read again after equipping; if neither weapon ended up there, movement
        // is halted and nothing else happens this tick.
        if (!(this.recruit.m_21205_().m_41720_() instanceof BowItem)
                && !(this.recruit.m_21205_().m_41720_() instanceof CrossbowItem)) {
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }

        // Aim point is raised 0.35 blocks above the vector built from the target block position.
        Vec3 target = Vec3.m_82512_(targetPos).m_82520_(0.0D, 0.35D, 0.0D);
        this.recruit.m_21563_().m_24950_(target.f_82479_, target.f_82480_, target.f_82481_, 30.0F, this.recruit.m_8132_());

        // A sidestep is still under way, so lane and range checks wait for navigation to finish.
        if (this.safetyRepositionTicks > 0 && !this.recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        // Navigation has finished early, so the remaining reposition time is dropped instead of
        // being waited out.
        if (this.safetyRepositionTicks > 0) {
            this.safetyRepositionTicks = 0;
        }

        double dx = target.f_82479_ - this.recruit.m_20185_();
        double dz = target.f_82481_ - this.recruit.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double maxRange = strategicRange(crossbow);
        // Out of range, the recruit stops rather than walking closer; it stays stationary and
        // simply never fires until the target comes within range.
        if (horizontal > maxRange) {
            this.recruit.getActiveNavigation().m_26573_();
            if (this.outOfRangeLogCooldown <= 0) {
                this.outOfRangeLogCooldown = 80;
                LOGGER.debug("[RecruitCombat {}][STRATEGIC-FIRE-OUT-OF-RANGE] target={} distance={} maxRange={} weapon={} stationary=true",
                        this.recruit.m_20148_(),
                        targetPos,
                        horizontal,
                        maxRange,
                        crossbow ? "crossbow" : "bow");
            }
            return;
        }

        // Reached only when the target is in range and the recruit is not mid-sidestep; cooling
        // down means holding position.
        if (this.attackCooldown > 0) {
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }

        // Keep allied bodies out of the launch corridor before firing.
        LivingEntity blocker = findFriendlyInStrategicLaunchLane(target, horizontal, maxRange);
        // An ally in the lane costs this tick's shot; the cooldown is not set, so firing can
        // resume as soon as the lane clears.
        if (blocker != null) {
            repositionForSafeStrategicShot(blocker, target);
            return;
        }

        this.recruit.getActiveNavigation().m_26573_();
        fireStrategicArrow(target, crossbow, horizontal, maxRange);
        // Crossbows fire slower: 46 ticks against 38 for a bow.
        this.attackCooldown = crossbow ? 46 : 38;
    }

    private LivingEntity findFriendlyInStrategicLaunchLane(Vec3 target, double horizontal, double maxRange) {
        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) return null;

        Vec3 start = this.recruit.m_146892_();
        Vec3 flat = new Vec3(target.f_82479_ - this.recruit.m_20185_(), 0.0D, target.f_82481_ - this.recruit.m_20189_());
        // Target straight above or below the recruit gives no horizontal heading, so no lane is
        // tested.
        if (flat.m_82556_() < 0.0001D) return null;
        flat = flat.m_82541_();

        // Same elevation as the shot: horizontal 15 with range 30 gives fraction 0.5 and an angle
        // of 55 degrees; the max with 1 avoids dividing by a tiny range.
        double fraction = Mth.m_14008_(horizontal / Math.max(1.0D, maxRange), 0.0D, 1.0D);
        double angle = Math.toRadians(Mth.m_14139_(fraction, MIN_ANGLE_DEG, MAX_ANGLE_DEG));
        Vec3 launchDirection = new Vec3(flat.f_82479_ * Math.cos(angle), Math.sin(angle), flat.f_82481_ * Math.cos(angle)).m_82541_();
        // Checked length is the horizontal distance bounded to 4..12, so horizontal 2 checks 4
        // blocks and 30 checks 12.
        double checkDistance = Math.min(FRIENDLY_LAUNCH_CHECK_DISTANCE, Math.max(4.0D, horizontal));
        Vec3 end = start.m_82549_(launchDirection.m_82490_(checkDistance));

        // The box spanning start and end is only a coarse filter; the loop below applies the real
        // distance-from-line test.
        AABB corridor = new AABB(start, end).m_82400_(FRIENDLY_LANE_PADDING);
        List<LivingEntity> possible = level.m_6443_(
                LivingEntity.class,
                corridor,
                entity -> entity != this.recruit
                        && entity != this.recruit.m_20202_()
                        && entity.m_6084_()
                        && isAllied(entity));

        LivingEntity closest = null;
        double closestAlong = Double.MAX_VALUE;
        Vec3 segment = end.m_82546_(start);
        double segmentLengthSqr = segment.m_82556_();
        if (segmentLengthSqr < 0.0001D) return null;

        for (LivingEntity ally : possible) {
            Vec3 point = ally.m_20191_().m_82399_();
            // Projection of the ally's box centre onto the lane, as a 0..1 fraction of its length.
            double t = point.m_82546_(start).m_82526_(segment) / segmentLengthSqr;
            // Allies at the very start or end of the segment are ignored, so an ally brushing the
            // recruit or sitting exactly at the check limit does not block.
            if (t <= 0.02D || t >= 0.98D) continue;
            Vec3 closestPoint = start.m_82549_(segment.m_82490_(t));
            // Allowed gap grows with body width: width 0.6 gives 1.0, raised to the 1.15 floor,
            // while width 1.4 gives 1.6.
            double clearance = Math.max(1.15D, ally.m_20205_() * 0.75D + 0.55D);
            if (point.m_82557_(closestPoint) > clearance * clearance) continue;
            // Keeps the blocker nearest the shooter along the lane, not the one nearest the line.
            if (t < closestAlong) {
                closestAlong = t;
                closest = ally;
            }
        }
        return closest;
    }

    private void repositionForSafeStrategicShot(LivingEntity blocker, Vec3 target) {
        if (blocker == null) return;
        // Avoids issuing a new path while an earlier sidestep is still moving.
        if (this.safetyRepositionTicks > 0 && !this.recruit.getActiveNavigation().m_26571_()) return;

        Vec3 forward = new Vec3(target.f_82479_ - this.recruit.m_20185_(), 0.0D, target.f_82481_ - this.recruit.m_20189_());
        if (forward.m_82556_() < 0.0001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();
        // Horizontal perpendicular to the firing direction, a 90-degree turn in the XZ plane.
        Vec3 tangent = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Side comes from the lowest bit of the UUID, so neighbouring recruits tend to split left
        // and right instead of all stepping the same way.
        double side = (this.recruit.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;

        // Both candidate spots sit 3.25 blocks to either side at the recruit's current height.
        Vec3 first = this.recruit.m_20182_().m_82549_(tangent.m_82490_(side * FRIENDLY_REPOSITION_DISTANCE));
        Vec3 second = this.recruit.m_20182_().m_82546_(tangent.m_82490_(side * FRIENDLY_REPOSITION_DISTANCE));
        double speed = this.recruit.getActiveNavigationSpeed(0.60D);
        boolean accepted = this.recruit.getActiveNavigation().m_26519_(first.f_82479_, this.recruit.m_20186_(), first.f_82481_, speed);
        Vec3 chosen = first;
        // Only if the preferred side cannot be pathed is the opposite side tried.
        if (!accepted) {
            accepted = this.recruit.getActiveNavigation().m_26519_(second.f_82479_, this.recruit.m_20186_(), second.f_82481_, speed);
            chosen = second;
        }
        // A rejected path still waits 10 ticks, but the tick code does not hold for that wait
        // because navigation is already done.
        this.safetyRepositionTicks = accepted ? 20 : 10;

        LOGGER.debug("[RecruitCombat {}][STRATEGIC-FIRE-REPOSITION] blocker={} target={} moved={} destination={} reason=allied-launch-lane",
                this.recruit.m_20148_(),
                describe(blocker),
                this.recruit.getStrategicFireTarget(),
                accepted,
                chosen);
    }

    private boolean isAllied(LivingEntity candidate) {
        // The recruit itself and m_20202_ count as allied here, though the corridor filter already
        // excludes both.
        if (candidate == recruit || candidate == recruit.m_20202_()) return true;
        if (FactionService.areCombatAllies(recruit, candidate)) return true;
        ServerPlayer owner = recruit.getOwnerPlayer();
        return owner != null && FactionService.areCombatAllies(owner, candidate);
    }

    private static String describe(LivingEntity entity) {
        if (entity == null) return "null";
        return entity.m_6095_().m_20675_() + "#" + entity.m_19879_() + "@" + entity.m_20183_();
    }

    private boolean ready() {
        return this.recruit.m_6084_()
                && !this.recruit.m_5803_()
                && this.recruit.getRecruitProfession().isCombat()
                && this.recruit.isVolleyFire()
                && !this.recruit.isHoldFire()
                && !this.recruit.isStrategicFireTemporarilyPaused()
                && this.recruit.getStrategicFireTarget() != null
                && !this.recruit.isMeleeOnlyStrategy();
    }

    private boolean formationReadyForStrategicFire() {
        // Recruits outside any formation never wait for others.
        if (this.recruit.getFormation() == RecruitFormation.NONE) return true;
        // Only stationary formations wait until every member of the same formation has settled.
        if (this.recruit.getRecruitOrder() != RecruitOrder.STAY) return true;
        // Tolerance of 1.25 is passed to the settle check for this recruit and each peer.
        if (!this.recruit.isFormationSettled(1.25D)) return false;

        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) return true;
        UUID ownerId = this.recruit.getOwnerUUID();
        BlockPos anchor = this.recruit.getFormationAnchor();
        // Without an owner or anchor there is no group to match, so fire is allowed.
        if (ownerId == null || anchor == null) return true;

        // Scans every entity in the level; a peer is one alive, same-owner, STAY-ordered recruit
        // in the same formation with the same anchor, and any unsettled peer blocks everyone.
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof RecruitEntity other)) continue;
            if (other == this.recruit || !other.m_6084_()) continue;
            if (!ownerId.equals(other.getOwnerUUID())) continue;
            if (other.getRecruitOrder() != RecruitOrder.STAY) continue;
            if (other.getFormation() != this.recruit.getFormation()) continue;
            if (!anchor.equals(other.getFormationAnchor())) continue;
            if (!other.isFormationSettled(1.25D)) return false;
        }
        return true;
    }

    private boolean hasUsableRangedWeapon() {
        RecruitCombatClass combatClass = this.recruit.getRecruitCombatClass();
        boolean bow = combatClass.allowsBowWeapon() && this.recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof BowItem);
        boolean crossbow = combatClass.allowsCrossbowWeapon() && this.recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof CrossbowItem);
        return bow || crossbow;
    }

    private boolean equipPreferredRangedWeapon() {
        RecruitCombatClass combatClass = this.recruit.getRecruitCombatClass();
        boolean hasBow = combatClass.allowsBowWeapon()
                && this.recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof BowItem);
        boolean hasCrossbow = combatClass.allowsCrossbowWeapon()
                && this.recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof CrossbowItem);
        // Preference: a crossbowman with a crossbow uses it; otherwise a bow wins; a crossbow is
        // the last resort. The returned flag is true when a crossbow was chosen.
        if (this.recruit.getRecruitSkillProfession() == RecruitProfession.CROSSBOWMAN && hasCrossbow) {
            this.recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof CrossbowItem);
            return true;
        }
        if (hasBow) {
            this.recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof BowItem);
            return false;
        }
        if (hasCrossbow) {
            this.recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof CrossbowItem);
            return true;
        }
        return false;
    }

    private void forceLowerShieldForRangedAttack() {
        // Acts only when the off hand holds a shield and that hand is the one in use.
        if (this.recruit.m_6117_()
                && this.recruit.m_7655_() == InteractionHand.OFF_HAND
                && this.recruit.m_21206_().m_41720_() instanceof ShieldItem) {
            this.recruit.m_5810_();
        }
    }

    private double strategicRange(boolean crossbow) {
        double normal = this.recruit.getCombatEffectiveRange();
        // Clamped to 8..180: range 4 gives 6 then 8, range 150 gives 225 then 180.
        return Mth.m_14008_(normal * RANGE_MULTIPLIER, 8.0D, MAX_STRATEGIC_RANGE);
    }

    private void fireStrategicArrow(Vec3 commandedTarget, boolean crossbow, double horizontal, double maxRange) {
        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) return;
        forceLowerShieldForRangedAttack();

        // The projectile is tagged before spawning so the cleanup events can recognise it as a
        // recruit shot.
        Arrow arrow = new Arrow(level, this.recruit);
        RecruitProjectileCleanupEvents.markRecruitProjectile(arrow);
        double mastery = crossbow ? this.recruit.getSkillBonus(RecruitSkill.XBOW_CROSSBOW_MASTERY) : this.recruit.getSkillBonus(RecruitSkill.ARCHER_BOW_MASTERY);
        double baseDamage = this.recruit.getRecruitCombatClass().baseAttack();
        double attackStat = this.recruit.getCombatLevelAttackBonus()
                + this.recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.ATTACK);
        // Damage is base plus bonuses, scaled by mastery: base 4, bonus 2 and mastery 0.25 give
        // 7.5.
        arrow.m_36781_((baseDamage + attackStat) * (1.0D + mastery));
        double crossbowKnockbackChance = crossbow ? this.recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.CROSSBOW_MASTER) : 0.0D;
        // The advancement bonus is read as a probability; with 0.2, one in five crossbow shots
        // gains one knockback level.
        boolean crossbowKnockbackProc = crossbow && crossbowKnockbackChance > 0.0D && this.recruit.m_217043_().m_188500_() < crossbowKnockbackChance;
        if (crossbowKnockbackProc) {
            arrow.m_36735_(1);
        }

        double fraction = Mth.m_14008_(horizontal / Math.max(1.0D, maxRange), 0.0D, 1.0D);
        double angleDeg = Mth.m_14139_(fraction, MIN_ANGLE_DEG, MAX_ANGLE_DEG);
        // Scatter widens with distance, from 2.5 blocks at point-blank to 9 at full range;
        // fraction 0.5 gives 5.75.
        double scatterRadius = Mth.m_14139_(fraction, 2.5D, 9.0D);
        // Each axis is offset uniformly within plus or minus the scatter radius, so impacts fall
        // in a square around the target.
        double aimX = commandedTarget.f_82479_ + (this.recruit.m_217043_().m_188500_() - 0.5D) * scatterRadius * 2.0D;
        double aimZ = commandedTarget.f_82481_ + (this.recruit.m_217043_().m_188500_() - 0.5D) * scatterRadius * 2.0D;
        double aimY = commandedTarget.f_82480_;

        double dx = aimX - this.recruit.m_20185_();
        double dz = aimZ - this.recruit.m_20189_();
        double h = Math.max(0.25D, Math.sqrt(dx * dx + dz * dz));
        // Height difference from the arrow's spawn height to the aim point.
        double vertical = aimY - arrow.m_20186_();
        double theta = Math.toRadians(angleDeg);
        double tan = Math.tan(theta);
        double cos = Math.cos(theta);
        // Ballistic speed for a fixed angle: v squared equals g times h squared over 2 cos squared
        // times (h tan minus rise); the 0.25 floor keeps the bracket positive for targets high
        // above the arc.
        double denominator = 2.0D * cos * cos * Math.max(0.25D, h * tan - vertical);
        double gravity = 0.065D;
        // Example: h 20, angle 45 degrees, no rise gives 0.065 x 400 / 20 = 1.3, square root 1.14,
        // with the 12 percent margin 1.28.
        double required = denominator > 0.0D ? Math.sqrt(gravity * h * h / denominator) * 1.12D : 3.0D;
        // Clamped to 1.7..4.6, so the example above launches at 1.7; advancement and aura bonuses
        // then scale it past the clamp.
        float velocity = (float) Mth.m_14008_(required, 1.7D, 4.6D);
        velocity *= (float) (1.0D + this.recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.PROJECTILE_SPEED)
                + this.recruit.getCommandProjectileVelocityAura());
        float inaccuracy = crossbow ? 1.10F : 1.35F;
        // Accuracy aura shrinks spread, but never below 55 percent of base: aura 0.3 gives 0.7,
        // aura 0.6 is held at 0.55.
        inaccuracy *= (float) Mth.m_14008_(1.0D - this.recruit.getCommandRangedAccuracyAura(), 0.55D, 1.0D);
        // Vertical component h times tan with horizontal length h sets the launch direction at
        // exactly the chosen angle.
        double aimedDy = h * tan;
        arrow.m_6686_(dx, aimedDy, dz, velocity, inaccuracy);

        // Spawn result is only logged; cooldown, animation and sound run whether or not the arrow
        // entered the level.
        boolean spawned = level.m_7967_(arrow);
        this.recruit.markCombatActivity();
        this.recruit.triggerWorkAnimation(crossbow ? 10 : 12);
        this.recruit.m_6674_(InteractionHand.MAIN_HAND);
        this.recruit.m_5496_(crossbow ? SoundEvents.f_11847_ : SoundEvents.f_11687_, 1.0F,
                Mth.m_14036_(1.0F + (this.recruit.m_217043_().m_188501_() - 0.5F) * 0.15F, 0.8F, 1.2F));
        LOGGER.debug("[RecruitCombat {}][STRATEGIC-FIRE] weapon={} commandedTarget={} distance={} extendedRange={} angle={} impactAim=({}, {}, {}) scatter={} spawned={} damage={} velocity={} inaccuracy={} losRequired=false",
                this.recruit.m_20148_(),
                crossbow ? "crossbow" : "bow",
                this.recruit.getStrategicFireTarget(),
                horizontal,
                maxRange,
                angleDeg,
                aimX,
                aimY,
                aimZ,
                scatterRadius,
                spawned,
                arrow.m_36789_(),
                velocity,
                inaccuracy);
        if (crossbow && crossbowKnockbackChance > 0.0D) {
            // Chance is shown as a percent with one decimal: 0.237 becomes 237 after scaling, then
            // 23.7.
            LOGGER.debug("[RecruitCombat {}][CROSSBOW-MASTER] strategic=true chance={}%% proc={} knockback={}", this.recruit.m_20148_(), Math.round(crossbowKnockbackChance * 1000.0D) / 10.0D, crossbowKnockbackProc, crossbowKnockbackProc ? 1 : 0);
        }
    }
}
