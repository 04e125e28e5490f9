/*
 * Walks an assigned recruit back toward its owning player once it is farther away than a start
 * distance, and stops when it gets within a stop distance. It runs only for a FOLLOW order with no
 * tactical command or formation, while m_20159_ is false or the m_20202_ entity is a Horse, and
 * only when DistantUnitOptimizer allows COMMAND work. The owner is fetched once in m_8036_ and
 * then kept until m_8041_. Each tick it looks at the owner and, on a countdown adjusted by
 * DistantUnitOptimizer, asks RecruitPathingUtil.moveToSmart for a path.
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

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.Horse;

import org.slf4j.Logger;

/**
 * Keeps an assigned, still-unformed recruit near its current owner.
 */
public class RecruitFollowOwnerGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 72;

    private static final Logger LOGGER = LogUtils.getLogger();
    private final RecruitEntity recruit;
    private final double speedModifier;
    private final double startDistanceSqr;
    private final double stopDistanceSqr;
    /**
     * Set by m_8036_ and reused by the other methods without being fetched again; cleared in
     * m_8041_.
     */
    private ServerPlayer owner;
    private int pathRefreshTicks;

    public RecruitFollowOwnerGoal(RecruitEntity recruit,
                                  double speedModifier,
                                  double startDistance,
                                  double stopDistance) {
        this.recruit = recruit;
        this.speedModifier = speedModifier;
        // Stored squared and floored at 1 so they compare directly with m_20280_; for example,
        // start 6 becomes 36 and stop 0.5 becomes 1.
        this.startDistanceSqr = Math.max(1.0D, startDistance * startDistance);
        this.stopDistanceSqr = Math.max(1.0D, stopDistance * stopDistance);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!DistantUnitOptimizer.shouldRun(this.recruit, DistantUnitOptimizer.Workload.COMMAND)) {
            return false;
        }
        if (!this.usesUnformedFollow()) {
            return false;
        }
        this.owner = this.recruit.getOwnerPlayer();
        if (this.owner == null || this.owner.m_5833_() || !this.owner.m_6084_()) {
            return false;
        }
        // Starting needs more than the start distance, while continuing needs only more than the
        // stop distance, so a stop distance below the start distance leaves a gap that keeps the
        // goal from toggling each tick.
        return this.recruit.m_20280_(this.owner) > this.startDistanceSqr;
    }

    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(this.recruit, DistantUnitOptimizer.Workload.COMMAND)) {
            return false;
        }
        if (!this.usesUnformedFollow()) {
            return false;
        }
        if (this.owner == null || this.owner.m_5833_() || !this.owner.m_6084_()) {
            return false;
        }
        return this.recruit.m_20280_(this.owner) > this.stopDistanceSqr;
    }

    @Override
    public void m_8056_() {
        // Zero makes the first tick request a path at once.
        this.pathRefreshTicks = 0;
    }

    @Override
    public void m_8041_() {
        this.recruit.getActiveNavigation().m_26573_();
        // Logged only when f_19797_ is divisible by 40, which keeps log volume down.
        if (this.owner != null && this.recruit.f_19797_ % 40 == 0) {
            LOGGER.debug("[RecruitFollow {}][HOLD-NEAR-OWNER] owner={} distance={} stopDistance={}",
                    this.recruit.m_20148_(),
                    this.owner.m_20148_(),
                    Math.sqrt(this.recruit.m_20280_(this.owner)),
                    Math.sqrt(this.stopDistanceSqr));
        }
        this.owner = null;
    }

    @Override
    public void m_8037_() {
        if (this.owner == null) {
            return;
        }
        this.recruit.m_21563_().m_24960_(this.owner, 10.0F, this.recruit.m_8132_());
        // Inside the stop distance navigation is halted, but the goal keeps running until m_8045_
        // next fails.
        if (this.recruit.m_20280_(this.owner) <= this.stopDistanceSqr) {
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }

        if (--this.pathRefreshTicks <= 0) {
            // The base 10-tick interval goes through adjustActiveInterval, so DistantUnitOptimizer
            // decides the actual repath rate.
            this.pathRefreshTicks = DistantUnitOptimizer.adjustActiveInterval(this.recruit, 10);
            double speed = this.recruit.getActiveNavigationSpeed(this.speedModifier);
            RecruitPathingUtil.SmartPathResult path = RecruitPathingUtil.moveToSmart(this.recruit, this.owner, speed);
            if (!path.accepted() && this.recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[RecruitFollow {}][NAV-REJECTED] owner={} distance={} smartCandidates={}",
                        this.recruit.m_20148_(),
                        this.owner.m_20148_(),
                        Math.sqrt(this.recruit.m_20280_(this.owner)),
                        path.candidatesChecked());
            }
        }
    }

    /**
     * The body check lets a mounted recruit follow only while its mount is a Horse.
     */
    private boolean usesUnformedFollow() {
        // Only a plain follow order, on foot or on a horse, with no tactical command or formation.
        boolean canDriveCurrentBody = !this.recruit.m_20159_()
                || this.recruit.m_20202_() instanceof Horse;
        return canDriveCurrentBody
                && this.recruit.getRecruitOrder() == RecruitOrder.FOLLOW
                && this.recruit.getTacticalCommand() == RecruitTacticalCommand.NONE
                && this.recruit.getFormation() == RecruitFormation.NONE;
    }
}
