/*
 * Holds a recruit at its stay position while it is alive, not sleeping, ordered to STAY and given
 * a position, and only when DistantUnitOptimizer allows the COMMAND workload. Each tick it stops
 * navigation once within the arrival radius and otherwise requests a route back at most every 10
 * ticks, or sooner when navigation has finished.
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

public class RecruitStayGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 75;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Squared arrival radius: 1.15 blocks squared is 1.3225.
     */
    private static final double ARRIVAL_SQR = 1.3224999999999998D;
    private final RecruitEntity recruit;
    private int repathTicks;

    public RecruitStayGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.COMMAND) && shouldStay();
    }

    @Override
    public boolean m_8045_() {
        return DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.COMMAND) && shouldStay();
    }

    @Override
    public void m_8056_() {
        // Starting at zero makes the first tick repath at once.
        repathTicks = 0;
    }

    @Override
    public void m_8041_() {
        recruit.getActiveNavigation().m_26573_();
    }

    @Override
    public void m_8037_() {
        BlockPos stayPos = recruit.getStayPosition();
        if (stayPos == null) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }

        Vec3 target = Vec3.m_82539_(stayPos);
        if (recruit.m_20182_().m_82557_(target) <= ARRIVAL_SQR) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }

        // The countdown is 10 ticks; an idle navigator skips the wait.
        if (--repathTicks <= 0 || recruit.getActiveNavigation().m_26571_()) {
            repathTicks = 10;
            double speed = recruit.getActiveNavigationSpeed(0.6D);
            RecruitPathingUtil.SmartPathResult path = RecruitPathingUtil.moveToSmart(recruit, target, speed);
            // Rejected routes are logged only on ticks divisible by 40, so a blocked recruit does
            // not log every retry.
            if (!path.accepted() && recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[Stay {}][RETURN-NAV-REJECTED] anchor={} pos={} candidates={}",
                        recruit.m_20148_(), stayPos, recruit.m_20183_(), path.candidatesChecked());
            }
        }
    }

    private boolean shouldStay() {
        return recruit.m_6084_()
            && !recruit.m_5803_()
            && recruit.getRecruitOrder() == RecruitOrder.STAY
            && recruit.getStayPosition() != null;
    }
}
