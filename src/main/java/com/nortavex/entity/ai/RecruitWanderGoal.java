/*
 * Moves a recruit holding the WANDER order around its wander anchor. If it has drifted more than
 * 10 blocks horizontally, the anchor becomes the target. Otherwise it now and then picks a random
 * reachable spot inside a 10-block circle. The boolean start check stores the chosen spot in
 * target, m_8056_ walks there through RecruitPathingUtil.moveToSmart, and m_8041_ clears it so
 * continuation fails until a new spot is chosen.
 */
package com.nortavex.entity.ai;

import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.util.RecruitPathingUtil;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class RecruitWanderGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 72;
    private static final int RADIUS = 10;
    /**
     * Equals 100.0 and is compared with squared horizontal distances, so no square root is taken.
     */
    private static final double RADIUS_SQR = RADIUS * RADIUS;
    private final RecruitEntity recruit;
    private Vec3 target;

    public RecruitWanderGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.PASSIVE)) return false;
        if (!recruit.m_6084_() || recruit.getRecruitOrder() != RecruitOrder.WANDER) return false;
        if (!recruit.getActiveNavigation().m_26571_()) return false;

        BlockPos anchor = recruit.getWanderAnchor();
        // Distance is horizontal only and measured from the anchor block's centre; for example, x
        // 10 blocks from that centre with dz 0 gives 100, which is not above 100, so the random
        // branch still runs.
        double dx = recruit.m_20185_() - (anchor.m_123341_() + 0.5D);
        double dz = recruit.m_20189_() - (anchor.m_123343_() + 0.5D);
        if (dx * dx + dz * dz > RADIUS_SQR) {
            this.target = Vec3.m_82539_(anchor);
            return true;
        }

        // Only roll for a new wander target occasionally (1 in 28 checks).
        if (recruit.m_217043_().m_188503_(28) != 0) return false;

        // Each try offsets x and z by -10..10 (nextInt(21) minus 10) and y by -2..2 from the
        // recruit's feet; the next check trims the square to a circle, so the corner (10, 10), at
        // 200 > 100, is rejected.
        for (int attempt = 0; attempt < 8; attempt++) {
            int x = anchor.m_123341_() + recruit.m_217043_().m_188503_(RADIUS * 2 + 1) - RADIUS;
            int z = anchor.m_123343_() + recruit.m_217043_().m_188503_(RADIUS * 2 + 1) - RADIUS;
            int y = recruit.m_20183_().m_123342_() + recruit.m_217043_().m_188503_(5) - 2;
            if ((double) (x - anchor.m_123341_()) * (x - anchor.m_123341_()) + (double) (z - anchor.m_123343_()) * (z - anchor.m_123343_()) > RADIUS_SQR) continue;
            BlockPos candidate = new BlockPos(x, y, z);
            // A candidate counts only if a path with accuracy 0 exists and passes m_77403_;
            // otherwise the next try is used.
            Path path = recruit.getActiveNavigation().m_7864_(candidate, 0);
            if (path != null && path.m_77403_()) {
                this.target = Vec3.m_82539_(candidate);
                return true;
            }
        }
        // Eight failed tries mean no wandering on this check.
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Continuation needs the WANDER order, a stored target and navigation that has not
        // finished.
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.PASSIVE)) return false;
        return recruit.m_6084_()
            && recruit.getRecruitOrder() == RecruitOrder.WANDER
            && this.target != null
            && !recruit.getActiveNavigation().m_26571_();
    }

    @Override
    public void m_8056_() {
        if (this.target != null) {
            RecruitPathingUtil.moveToSmart(recruit, this.target, 0.58D);
        }
    }

    @Override
    public void m_8041_() {
        this.target = null;
    }
}
