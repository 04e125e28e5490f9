/*
 * Static routing helpers that worker goals use to send a recruit to a standing block, handing
 * control to AnimalFarmerGateGoal when a gate passage is involved. classifyRoute rates a path
 * DIRECT when its m_77403_ check passes, and PARTIAL when RecruitPathingUtil judges it a useful
 * partial path. Otherwise it is UNREACHABLE, or PASSAGE only when the caller passes true, which no
 * caller here does. moveToStand asks WorkerRouteRetry before each attempt and reports every
 * success or failure back to it.
 */
package com.nortavex.entity.ai;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.util.RecruitPathingUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class WorkerPathing {
    enum Route {
        DIRECT,
        PASSAGE,
        PARTIAL,
        UNREACHABLE
    }

    private WorkerPathing() {
    }

    /**
     * Returns true when passage handling is in progress and the caller must not steer this tick.
     */
    static boolean servicePassage(RecruitEntity recruit, BlockPos target) {
        if (AnimalFarmerGateGoal.isManagingWorkerPassage(recruit)) return true;
        if (target == null) return false;
        // Within 0.6 blocks (0.36 squared) of the target point, there is no passage left to
        // handle.
        if (recruit.m_20182_().m_82557_(Vec3.m_82539_(target)) <= 0.36) return false;
        Path current = recruit.getActiveNavigation().m_26570_();
        // An unfinished current path to this same target that passes m_77403_ needs no gate help.
        if (current != null && !current.m_77392_() && current.m_77403_()
                && target.equals(current.m_77406_())) return false;
        // An unfinished current path to this target is handed over for the passage check;
        // otherwise the gate code works without a path.
        if (current != null && !current.m_77392_() && target.equals(current.m_77406_())) {
            return AnimalFarmerGateGoal.ensurePassageOpenForWorkerTarget(recruit, target, current);
        }
        return AnimalFarmerGateGoal.ensurePassageOpenForWorkerTarget(recruit, target);
    }

    private static boolean servicePassage(RecruitEntity recruit, BlockPos target, @Nullable Path path) {
        if (AnimalFarmerGateGoal.isManagingWorkerPassage(recruit)) return true;
        // Unlike the public overload, this one uses the freshly computed path and has no
        // null-target guard.
        if (recruit.m_20182_().m_82557_(Vec3.m_82539_(target)) <= 0.36) return false;
        return AnimalFarmerGateGoal.ensurePassageOpenForWorkerTarget(recruit, target, path);
    }

    static boolean moveToStand(RecruitEntity recruit, BlockPos stand, double speed) {
        if (stand == null) return false;
        if (AnimalFarmerGateGoal.isManagingWorkerPassage(recruit)) return true;
        // WorkerRouteRetry may refuse a stand that failed recently, which returns false without
        // pathfinding.
        if (!WorkerRouteRetry.mayAttempt(WorkerRouteRetry.Kind.STAND, recruit, stand, null)) return false;
        Path path = recruit.getActiveNavigation().m_7864_(stand, 0);
        if (servicePassage(recruit, stand, path)) {
            WorkerRouteRetry.clear(WorkerRouteRetry.Kind.STAND, recruit);
            return true;
        }
        Route route = classifyRoute(recruit.m_20182_(), path, stand, false);
        // Only DIRECT or PARTIAL routes are followed, and moved is true only if the navigation
        // accepted the path.
        boolean moved = (route == Route.DIRECT || route == Route.PARTIAL)
                && recruit.getActiveNavigation().m_26536_(path, speed);
        if (moved) {
            WorkerRouteRetry.clear(WorkerRouteRetry.Kind.STAND, recruit);
        } else {
            WorkerRouteRetry.failed(WorkerRouteRetry.Kind.STAND, recruit, stand, path);
        }
        return moved;
    }

    static boolean canReachStand(RecruitEntity recruit, BlockPos stand) {
        Path path = recruit.getActiveNavigation().m_7864_(stand, 0);
        // A stand is reachable if its path is not UNREACHABLE or if a gate passage leads to it.
        return classifyRoute(recruit.m_20182_(), path, stand, false) != Route.UNREACHABLE
                || AnimalFarmerGateGoal.hasReachableWorkerPassage(recruit, stand);
    }

    /**
     * Returns the first DIRECT candidate, else the first one reachable through a passage, else the
     * first PARTIAL one, else null.
     */
    static BlockPos findReachableStand(RecruitEntity recruit, List<BlockPos> candidates) {
        BlockPos partial = null;
        for (BlockPos candidate : candidates) {
            Path path = recruit.getActiveNavigation().m_7864_(candidate, 0);
            Route route = classifyRoute(recruit.m_20182_(), path, candidate, false);
            if (route == Route.DIRECT) return candidate;
            if (partial == null && route == Route.PARTIAL) partial = candidate;
        }
        for (BlockPos candidate : candidates) {
            if (AnimalFarmerGateGoal.hasReachableWorkerPassage(recruit, candidate)) return candidate;
        }
        return partial;
    }

    static Route classifyRoute(Vec3 start, Path path, BlockPos target, boolean reachablePassage) {
        if (path != null && path.m_77403_()) return Route.DIRECT;
        if (reachablePassage) return Route.PASSAGE;
        if (RecruitPathingUtil.isUsefulPartialPath(start, path, target)) return Route.PARTIAL;
        return Route.UNREACHABLE;
    }
}
