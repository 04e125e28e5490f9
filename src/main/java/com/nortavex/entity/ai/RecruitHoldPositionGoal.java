/*
 * Walks a recruit back to its personal hold block while it has a HOLD_POSITION order and an
 * anchor, m_6084_ is true, m_5803_ is false, and DistantUnitOptimizer allows COMMAND work. Within
 * about 1.15 blocks of the anchor point navigation is stopped. Otherwise a new moveToSmart path is
 * requested every 10 ticks, or sooner once m_26571_ reports true.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.util.RecruitPathingUtil;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class RecruitHoldPositionGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 72;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 1.15 blocks squared, compared with the squared distance from m_20182_ to the anchor point.
     */
    private static final double ARRIVAL_SQR = 1.3224999999999998D;
    private final RecruitEntity recruit;
    private int repathTicks;

    public RecruitHoldPositionGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return DistantUnitOptimizer.shouldRun(this.recruit, DistantUnitOptimizer.Workload.COMMAND) && this.shouldHold();
    }

    @Override
    public boolean m_8045_() {
        return DistantUnitOptimizer.mayContinue(this.recruit, DistantUnitOptimizer.Workload.COMMAND) && this.shouldHold();
    }

    @Override
    public void m_8056_() {
        this.repathTicks = 0;
    }

    @Override
    public void m_8041_() {
        this.recruit.getActiveNavigation().m_26573_();
    }

    @Override
    public void m_8037_() {
        BlockPos anchor = this.recruit.getPersonalHoldPosition();
        // The anchor is read again each tick, so a moved anchor takes effect at once; a null
        // anchor also fails shouldHold and ends the goal.
        if (anchor == null) {
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }
        Vec3 destination = Vec3.m_82539_(anchor);
        if (this.recruit.m_20182_().m_82557_(destination) <= ARRIVAL_SQR) {
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }
        // The existing path is left alone until the countdown runs out or m_26571_ reports true.
        if (--this.repathTicks > 0 && !this.recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        this.repathTicks = 10;
        // The base speed 0.60 passes through getActiveNavigationSpeed before use.
        double speed = this.recruit.getActiveNavigationSpeed(0.60D);
        RecruitPathingUtil.SmartPathResult path = RecruitPathingUtil.moveToSmart(this.recruit, destination, speed);
        // Rejected paths are logged only when f_19797_ is divisible by 40.
        if (!path.accepted() && this.recruit.f_19797_ % 40 == 0) {
            LOGGER.debug("[PersonalHold {}][NAV-REJECTED] anchor={} pos={} candidates={}",
                    this.recruit.m_20148_(), anchor, this.recruit.m_20183_(), path.candidatesChecked());
        }
    }

    private boolean shouldHold() {
        return this.recruit.m_6084_()
                && !this.recruit.m_5803_()
                && this.recruit.getRecruitOrder() == RecruitOrder.HOLD_POSITION
                && this.recruit.getPersonalHoldPosition() != null;
    }
}
