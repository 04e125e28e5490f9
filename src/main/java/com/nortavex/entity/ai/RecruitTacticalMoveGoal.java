/*
 * Steers a recruit toward a position picked from its tactical command, order, formation, owner and
 * assigned commander, and spaces out path requests with a tick countdown. The start and continue
 * checks both require the DistantUnitOptimizer COMMAND workload check and hasPositioningDirective.
 * The START hook resets the counters, and the STOP hook halts active navigation. On each tick,
 * desiredPosition picks the target. The tick then tries, in order: a catch-up path to a distant
 * commander or owner, a direct path, a close-range move-control nudge, an owner fallback, and
 * finally a growing retry delay.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.util.RecruitPathingUtil;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class RecruitTacticalMoveGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 72;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Compared against squared horizontal distance: 0.55 × 0.55 = 0.3025, so the recruit counts as
     * arrived within 0.55 units horizontally, whatever the height difference.
     */
    private static final double ARRIVAL_SQR = 0.55D * 0.55D;

    private final RecruitEntity recruit;
    /**
     * Ticks left before the next path request. It counts down once per tick call, and while it is
     * above zero the tick returns right after the m_21563_ call. Each branch sets its own delay:
     * 8, 4, 12, 16, 40, or up to 80.
     */
    private int repathTicks;
    /**
     * Direct-path rejections in a row. It is reset at start and whenever the direct or
     * owner-fallback path is accepted, and it drives the rejection back-off. The catch-up and
     * nudge branches leave it unchanged.
     */
    private int consecutivePathFailures;

    public RecruitTacticalMoveGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
    // The optimizer is consulted before any order logic, so a throttled unit does not position
    // itself whatever its command.
    if (!DistantUnitOptimizer.shouldRun(this.recruit, DistantUnitOptimizer.Workload.COMMAND)) return false;
        return this.hasPositioningDirective();
    }

    @Override
    public boolean m_8045_() {
    if (!DistantUnitOptimizer.mayContinue(this.recruit, DistantUnitOptimizer.Workload.COMMAND)) return false;
        return this.hasPositioningDirective();
    }

    @Override
    public void m_8056_() {
        // Zero lets the first tick request a path at once. Clearing failures keeps back-off from
        // an earlier run from carrying over.
        this.repathTicks = 0;
    this.consecutivePathFailures = 0;
        LOGGER.debug("[RecruitTactical {}][START] command={} order={} formation={} pos={}",
                this.recruit.m_20148_(), this.recruit.getTacticalCommand(), this.recruit.getRecruitOrder(),
                this.recruit.getFormation(), this.recruit.m_20183_());
    }

    @Override
    public void m_8041_() {
        LOGGER.debug("[RecruitTactical {}][STOP] command={} order={} formation={} pos={} navDone={}",
                this.recruit.m_20148_(), this.recruit.getTacticalCommand(), this.recruit.getRecruitOrder(),
                this.recruit.getFormation(), this.recruit.m_20183_(),
                this.recruit.getActiveNavigation().m_26571_());
        // Stops the path this goal requested so the recruit does not keep walking it after the
        // goal ends.
        this.recruit.getActiveNavigation().m_26573_();
    }

    @Override
    public void m_8037_() {
    if (this.repathTicks > 0) this.repathTicks--;

        Vec3 destination = this.desiredPosition();
        // Null only comes from desiredPosition when no earlier branch produced a target and there
        // is no owner player. Navigation halts, and the log appears only when f_19797_ is a
        // multiple of 40.
        if (destination == null) {
            if (this.recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[RecruitTactical {}][NO-DEST] command={} order={} formation={} ownerLoaded={}",
                        this.recruit.m_20148_(), this.recruit.getTacticalCommand(), this.recruit.getRecruitOrder(),
                        this.recruit.getFormation(), this.recruit.getOwnerPlayer() != null);
            }
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }

        double dx = this.recruit.m_20185_() - destination.f_82479_;
        double dz = this.recruit.m_20189_() - destination.f_82481_;
        double horizontalSqr = dx * dx + dz * dz;
        // Inside the arrival radius navigation is halted instead of re-pathing, which keeps the
        // recruit from jittering on its slot.
        if (horizontalSqr <= ARRIVAL_SQR) {
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }

        this.recruit.m_21563_().m_24950_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 30.0F, this.recruit.m_8132_());
        // The m_21563_ update above runs every tick; only path requests wait for the countdown.
        if (this.repathTicks > 0) return;

        // Base speed is 0.60 times the formation multiplier, passed through
        // getActiveNavigationSpeed and then adjusted for Smart Command distance.
        double speed = this.recruit.getActiveNavigationSpeed(0.60D * this.recruit.getFormationSpeedMultiplier());
speed = this.adaptiveSmartFormationSpeed(speed, horizontalSqr);

        // Catching up to a commander only applies when no tactical command is active and the
        // recruit is ordered to follow.
        RecruitEntity assignedCommander = this.recruit.getTacticalCommand() == RecruitTacticalCommand.NONE
                && this.recruit.getRecruitOrder() == RecruitOrder.FOLLOW
                ? this.recruit.getAssignedCommanderEntity() : null;
        // Compared against 40 × 40 = 1600, so catch-up starts past 40 units. It paths to the
        // commander itself rather than the ring slot, and retries after 16 ticks if accepted or 40
        // if not.
        if (assignedCommander != null && this.recruit.m_20280_(assignedCommander) > 40.0D * 40.0D) {
            var path = RecruitPathingUtil.moveToSmart(this.recruit, assignedCommander, speed);
            boolean accepted = path.accepted();
            this.repathTicks = accepted ? 16 : 40;
            if (this.recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[RecruitTactical {}][COMMANDER-CATCH-UP] commander={} distance={} accepted={} retryInTicks={}",
                        this.recruit.m_20148_(), assignedCommander.m_20148_(), this.recruit.m_20270_(assignedCommander),
                        accepted, this.repathTicks);
            }
            return;
        }

        ServerPlayer farOwner = this.recruit.getOwnerPlayer();
        // A FALL_BACK or RETREAT with an anchor rallies at a fixed point. It is therefore excluded
        // from owner catch-up and paths to the anchor however far away the owner is.
        boolean fixedRally = (this.recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.RETREAT)
            && this.recruit.getTacticalAnchor() != null;
        boolean farOwnerRelative = !fixedRally && (this.recruit.getTacticalCommand() == RecruitTacticalCommand.FOLLOW_ME
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.ENGAGE
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.GUARD_OWNER
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.RETREAT
            || (this.recruit.getTacticalCommand() == RecruitTacticalCommand.NONE
                && this.recruit.getRecruitOrder() == RecruitOrder.FOLLOW
                && this.recruit.getFormation() != RecruitFormation.NONE));
        // Owner catch-up uses the same 40-unit threshold and 16/40 retry delays as commander
        // catch-up.
        if (farOwnerRelative
                && farOwner != null
                && this.recruit.m_20280_(farOwner) > 40.0D * 40.0D) {
            var path = RecruitPathingUtil.moveToSmart(this.recruit, farOwner, speed);
            boolean accepted = path.accepted();
            this.repathTicks = accepted ? 16 : 40;
            if (this.recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[RecruitTactical {}][CATCH-UP] formation={} distanceToOwner={} accepted={} retryInTicks={}",
                        this.recruit.m_20148_(), this.recruit.getFormation(),
                        this.recruit.m_20270_(farOwner), accepted, this.repathTicks);
            }
            return;
        }

        // A direct path to the slot is re-requested every 8 ticks while it keeps being accepted,
        // so it tracks a moving owner or commander.
        var path = RecruitPathingUtil.moveToSmart(this.recruit, destination, speed);
        boolean accepted = path.accepted();
        if (accepted) {
            this.consecutivePathFailures = 0;
            this.repathTicks = 8;
            if (this.recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[RecruitTactical {}][NAV] command={} formation={} destination={} distance={} accepted=true navDone={}",
                        this.recruit.m_20148_(), this.recruit.getTacticalCommand(), this.recruit.getFormation(),
                        destination, Math.sqrt(horizontalSqr), this.recruit.getActiveNavigation().m_26571_());
            }
            return;
        }

        // The failure is counted before the branches below, so the first rejection logs with
        // failures = 1.
        this.consecutivePathFailures++;
        // When no path is accepted close to the slot, push directly toward it
        // through the move control instead of standing still.
        if (horizontalSqr <= 3.0D * 3.0D) {
            // When m_20202_ is a Horse, the horse's m_21566_ gets the move target instead of the
            // recruit's own. The 4-tick delay repeats the push while the path keeps being
            // rejected.
            if (this.recruit.m_20202_() instanceof Horse horse) {
                horse.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
            } else {
                this.recruit.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
            }
            this.repathTicks = 4;
            if (this.consecutivePathFailures == 1 || this.recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[RecruitTactical {}][FORMATION-NUDGE] formation={} destination={} distance={} speed={} mounted={}",
                        this.recruit.m_20148_(), this.recruit.getFormation(), destination, Math.sqrt(horizontalSqr), speed,
                        this.recruit.m_20202_() instanceof Horse);
            }
            return;
        }

        // This repeats the owner-relative test above with a shorter 24-unit threshold (576
        // squared). It is reached only when the direct path was rejected more than 3 units from
        // the slot.
        ServerPlayer owner = this.recruit.getOwnerPlayer();
        boolean fixedRallyFallback = (this.recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.RETREAT)
            && this.recruit.getTacticalAnchor() != null;
        boolean ownerRelative = !fixedRallyFallback && (this.recruit.getTacticalCommand() == RecruitTacticalCommand.FOLLOW_ME
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.ENGAGE
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.GUARD_OWNER
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK
            || this.recruit.getTacticalCommand() == RecruitTacticalCommand.RETREAT
            || (this.recruit.getTacticalCommand() == RecruitTacticalCommand.NONE
                && this.recruit.getRecruitOrder() == RecruitOrder.FOLLOW
                && this.recruit.getFormation() != RecruitFormation.NONE));
        if (ownerRelative
                && owner != null
                && this.recruit.m_20280_(owner) > 24.0D * 24.0D) {
            // Fallback speed skips adaptiveSmartFormationSpeed. If accepted, it clears the failure
            // count and waits 12 ticks.
            double fallbackSpeed = this.recruit.getActiveNavigationSpeed(0.60D * this.recruit.getFormationSpeedMultiplier());
            var fallback = RecruitPathingUtil.moveToSmart(this.recruit, owner, fallbackSpeed);
            boolean fallbackAccepted = fallback.accepted();
            if (fallbackAccepted) {
                this.consecutivePathFailures = 0;
                this.repathTicks = 12;
                if (this.recruit.f_19797_ % 40 == 0) {
                    LOGGER.debug("[RecruitTactical {}][NAV-FALLBACK] command={} formation={} exactDestination={} owner={} distanceToOwner={} | exact slot rejected; catching up toward owner",
                            this.recruit.m_20148_(), this.recruit.getTacticalCommand(), this.recruit.getFormation(),
                            destination, owner.m_20183_(), this.recruit.m_20270_(owner));
                }
                return;
            }
        }
        // Linear back-off: 1 failure waits 20 ticks, 5 wait 52, and from 9 failures on (12 + 72 =
        // 84) the cap of 80 applies.
        this.repathTicks = Math.min(80, 12 + this.consecutivePathFailures * 8);
        if (this.consecutivePathFailures == 1 || this.recruit.f_19797_ % 40 == 0) {
            LOGGER.debug("[RecruitTactical {}][NAV-REJECTED] command={} formation={} destination={} distance={} failures={} retryInTicks={}",
                    this.recruit.m_20148_(), this.recruit.getTacticalCommand(), this.recruit.getFormation(),
                    destination, Math.sqrt(horizontalSqr), this.consecutivePathFailures, this.repathTicks);
        }
    }

    /**
     * Only Smart Command followers with a live commander, or command-rank officers with Smart
     * Command and a patrol destination, are adjusted; all other units keep baseSpeed.
     */
    private double adaptiveSmartFormationSpeed(double baseSpeed, double horizontalSqr) {
        boolean smartFollower = this.recruit.isUnderSmartCommand()
                && this.recruit.getAssignedCommanderEntity() != null;
        boolean smartOfficer = this.recruit.getRecruitCombatClass().isCommandRank()
                && this.recruit.isSmartCommandEnabled()
                && this.recruit.getSmartPatrolDestination() != null;
        if (!smartFollower && !smartOfficer) {
            return baseSpeed;
        }

        // Smart Command units speed up when far from their slot and slow down
        // slightly when they are almost there.
        double distance = Math.sqrt(Math.max(0.0D, horizontalSqr));
        // With base 0.6: 12 units away gives 0.708, 7 gives 0.648, 3 stays 0.6, and 1.2 gives
        // 0.504.
        if (distance >= 10.0D) {
            return baseSpeed * 1.18D;
        }
        if (distance >= 5.0D) {
            return baseSpeed * 1.08D;
        }
        // The tick has already returned within 0.55 units, so this slowdown applies from 0.55 to
        // 1.5 units.
        if (distance <= 1.5D) {
            return baseSpeed * 0.84D;
        }
        return baseSpeed;
    }

    private boolean hasPositioningDirective() {
        // A recruit fails when m_6084_ is false or m_5803_ is true, whatever its orders.
        if (!this.recruit.m_6084_() || this.recruit.m_5803_()) return false;
        RecruitTacticalCommand command = this.recruit.getTacticalCommand();
        if (!this.recruit.getRecruitProfession().isCombat()) {
            // Non-combat professions only take formation follow/stay orders;
            // tactical commands are for combat professions.
            if (command != RecruitTacticalCommand.NONE) return false;
            if (this.recruit.getFormation() == RecruitFormation.NONE) return false;
            RecruitOrder workerOrder = this.recruit.getRecruitOrder();
            return workerOrder == RecruitOrder.FOLLOW || workerOrder == RecruitOrder.STAY;
        }
        // For combat professions these commands always position, even without a formation or
        // owner.
        if (command == RecruitTacticalCommand.HOLD_GROUND
                || command == RecruitTacticalCommand.FOLLOW_ME
                || command == RecruitTacticalCommand.GUARD_OWNER
                || command == RecruitTacticalCommand.FALL_BACK
                || command == RecruitTacticalCommand.RETREAT
                || command == RecruitTacticalCommand.CHARGE
                || command == RecruitTacticalCommand.ENGAGE) {
            return true;
        }

        // A commander follower positions without a formation, because desiredPosition gives it a
        // ring slot around the commander.
        if (command == RecruitTacticalCommand.NONE
                && this.recruit.isAssignedToCommander()
                && this.recruit.getAssignedCommanderEntity() != null
                && this.recruit.getRecruitOrder() == RecruitOrder.FOLLOW) {
            return true;
        }

        // Without a tactical command, formation members keep positioning while
        // following or staying.
        if (this.recruit.getFormation() == RecruitFormation.NONE) return false;

        // Any command not listed above, such as one added to the enum later, yields no directive.
        if (command != RecruitTacticalCommand.NONE) return false;
        RecruitOrder order = this.recruit.getRecruitOrder();
        return order == RecruitOrder.FOLLOW || order == RecruitOrder.STAY;
    }

    /**
     * Returns null only when no commander branch applied and there is no owner player; the tick
     * treats null as stop.
     */
    private Vec3 desiredPosition() {
        RecruitTacticalCommand command = this.recruit.getTacticalCommand();

        // Hold Ground: smart-command officers use their patrol destination,
        // everyone else their formation slot, then the tactical anchor.
        if (command == RecruitTacticalCommand.HOLD_GROUND) {
            // Order of precedence: patrol destination, then formation slot, then tactical anchor,
            // then the recruit's own m_20182_.
            if (this.recruit.getRecruitCombatClass().isCommandRank()
                    && this.recruit.isSmartCommandEnabled()) {
                BlockPos patrolDestination = this.recruit.getSmartPatrolDestination();
                if (patrolDestination != null) return Vec3.m_82539_(patrolDestination);
            }
            Vec3 formationTarget = this.recruit.getFormationTargetPosition();
            if (formationTarget != null) return formationTarget;

            BlockPos anchor = this.recruit.getTacticalAnchor();
            return anchor == null ? this.recruit.m_20182_() : Vec3.m_82539_(anchor);
        }

        // Without an anchor, CHARGE returns the recruit's own m_20182_.
        if (command == RecruitTacticalCommand.CHARGE) {
            BlockPos anchor = this.recruit.getTacticalAnchor();
            return anchor == null ? this.recruit.m_20182_() : Vec3.m_82539_(anchor);
        }

        // Commanded troops spread around their commander instead of all
        // heading for the commander's own position.
        if (command == RecruitTacticalCommand.NONE
                && this.recruit.getRecruitOrder() == RecruitOrder.FOLLOW) {
            RecruitEntity commander = this.recruit.getAssignedCommanderEntity();
            if (commander != null) {
                // Example: hash 100 gives slot 4, so the angle is 4 × 30° = 120°. 100 / 31 = 3 and
                // floorMod(3, 3) = 0, so the radius is 3.0 and the offset is about (-1.5, 0, 2.6).
                // Possible radii are 3.0, 3.45 and 3.9.
                int slot = Math.floorMod(this.recruit.m_20148_().hashCode(), 12);
                double angle = slot * (Math.PI / 6.0D);
                // Ring slot and radius are derived from the UUID, so they stay stable.
                double radius = 3.0D + Math.floorMod(this.recruit.m_20148_().hashCode() / 31, 3) * 0.45D;
                return commander.m_20182_().m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            }
        }

        // Past here every target is relative to the owner, so a follower without a commander also
        // needs an owner.
        ServerPlayer owner = this.recruit.getOwnerPlayer();
        if (owner == null) return null;

        if (command == RecruitTacticalCommand.FOLLOW_ME) {
            if (this.recruit.getFormation() != RecruitFormation.NONE) {
                return owner.m_20182_().m_82549_(this.recruit.getFormationOffsetWorld());
            }
            // Without a formation, ten slots of 36° sit on a 2.5-unit circle. For example, slot 3
            // sits at 108°.
            int slot = Math.floorMod(this.recruit.m_20148_().hashCode(), 10);
            double angle = slot * (Math.PI * 2.0D / 10.0D);
            return owner.m_20182_().m_82520_(Math.cos(angle) * 2.5D, 0.0D, Math.sin(angle) * 2.5D);
        }

        if (command == RecruitTacticalCommand.ENGAGE) {
            if (this.recruit.getFormation() != RecruitFormation.NONE) {
                return owner.m_20182_().m_82549_(this.recruit.getFormationOffsetWorld());
            }
            // ENGAGE positions exactly like FOLLOW_ME, a formation offset or a 2.5-unit ring
            // around the owner.
            double angle = Math.floorMod(this.recruit.m_20148_().hashCode(), 10) * (Math.PI * 2.0D / 10.0D);
            return owner.m_20182_().m_82520_(Math.cos(angle) * 2.5D, 0.0D, Math.sin(angle) * 2.5D);
        }

        if (command == RecruitTacticalCommand.FALL_BACK) {
            if (this.recruit.getTacticalAnchor() != null) {
                return Vec3.m_82539_(this.recruit.getTacticalAnchor());
            }
            // The formation offset is shrunk to 75% for a tighter group. Without a formation,
            // eight 45° slots sit on a 2.0-unit circle.
            Vec3 formationOffset = this.recruit.getFormationOffsetWorld().m_82490_(0.75D);
            if (this.recruit.getFormation() == RecruitFormation.NONE) {
                double angle = Math.floorMod(this.recruit.m_20148_().hashCode(), 8) * (Math.PI / 4.0D);
                formationOffset = new Vec3(Math.cos(angle) * 2.0D, 0.0D, Math.sin(angle) * 2.0D);
            }
            return owner.m_20182_().m_82549_(formationOffset);
        }

        if (command == RecruitTacticalCommand.RETREAT) {
            if (this.recruit.getTacticalAnchor() != null) {
                return Vec3.m_82539_(this.recruit.getTacticalAnchor());
            }
            // forward is (-sin yaw, 0, cos yaw). For yaw 0 that is (0, 0, 1), so the retreat point
            // is the owner position minus (0, 0, 10).
            double yaw = Math.toRadians(owner.m_146908_());
            Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
            Vec3 retreat = owner.m_20182_().m_82546_(forward.m_82490_(10.0D));
            Vec3 formationOffset = this.recruit.getFormationOffsetWorld().m_82490_(0.75D);
            if (this.recruit.getFormation() == RecruitFormation.NONE) {
                double angle = Math.floorMod(this.recruit.m_20148_().hashCode(), 8) * (Math.PI / 4.0D);
                formationOffset = new Vec3(Math.cos(angle) * 2.5D, 0.0D, Math.sin(angle) * 2.5D);
            }
            return retreat.m_82549_(formationOffset);
        }

        // GUARD_OWNER falls back to the owner's own position when getGuardOwnerTargetPosition
        // returns null.
        if (command == RecruitTacticalCommand.GUARD_OWNER) {
            Vec3 guardTarget = this.recruit.getGuardOwnerTargetPosition();
            return guardTarget != null ? guardTarget : owner.m_20182_();
        }

        // This covers NONE-command formation members and followers whose commander is absent:
        // formation slot, else owner position.
        Vec3 formationTarget = this.recruit.getFormationTargetPosition();
        return formationTarget != null ? formationTarget : owner.m_20182_();
    }
}
