/*
 * Keeps, for each recruit and each route kind, a record of its last failed route attempt, and
 * blocks new attempts for RETRY_TICKS ticks unless something relevant has changed. failed and
 * scheduledSleepRetry store a Failure that holds a Context snapshot: world, owner, orders,
 * profession, positions, work areas, storage permissions and nearby block states. mayAttempt
 * builds a fresh snapshot and compares it with the stored one. It drops the record and allows the
 * attempt when the route is now complete, a passage transition is underway, the tick window has
 * run out or gone backwards, or the snapshot differs. clear removes one kind, or all three.
 */
package com.nortavex.entity.ai;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.StorageAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

/** Tracks failed worker routes and holds off retries until the delay passes or the situation changes. */
final class WorkerRouteRetry {
    /**
     * The kind picks which map failures() uses, so one recruit can hold a separate record for each
     * of the three kinds at once.
     */
    enum Kind { PASSAGE, STAND, SLEEP }

    /**
     * A failure at f_19797_ 100 gets retryAt 110, so mayAttempt returns false for ticks 100 to 109
     * if nothing else changes.
     */
    static final int RETRY_TICKS = 10;

    /**
     * Record equality compares every component, so any changed block state, area, order or
     * position counts as a change; world holds a WorldIdentity, which compares by reference.
     */
    private record Context(Object world, @Nullable UUID owner, Object order, Object command,
                           @Nullable BlockPos anchor, Object profession, BlockPos start, BlockPos target,
                           List<WorkAreaSavedData.WorkArea> areas, List<Boolean> storageAccess,
                           Map<BlockPos, BlockState> terrain) {}

    /**
     * createdAt and retryAt bound the blocking window [createdAt, retryAt); routeEnd is the
     * fallback end when neither path at check time ends at the target.
     */
    private record Failure(Context context, @Nullable BlockPos routeEnd, int createdAt, int retryAt) {}

    /**
     * Weak keys let a record disappear once nothing else holds the recruit; all three maps are
     * static, so every goal shares them.
     */
    private static final Map<RecruitEntity, Failure> PASSAGE_FAILURES = new WeakHashMap<>();
    private static final Map<RecruitEntity, Failure> STAND_FAILURES = new WeakHashMap<>();
    private static final Map<RecruitEntity, Failure> SLEEP_RETRIES = new WeakHashMap<>();

    private WorkerRouteRetry() {}

    static boolean mayAttempt(Kind kind, RecruitEntity recruit, BlockPos target, @Nullable Path knownPath) {
        Map<RecruitEntity, Failure> failures = failures(kind);
        Failure previous = failures.get(recruit);
        if (previous == null) return true;
        // The recruit's active navigation path is a second source for both the completeness test
        // and the route end.
        Path current = recruit.getActiveNavigation().m_26570_();
        if (completeRoute(knownPath, target) || completeRoute(current, target)
                || AnimalFarmerGateGoal.hasPassageTransition(recruit)
                || recruit.f_19797_ < previous.createdAt() || recruit.f_19797_ >= previous.retryAt()) {
            failures.remove(recruit);
            return true;
        }
        // The end is taken from the known path, then the current path, then the stored routeEnd,
        // so the new Context can still equal the old one when no path is at hand.
        BlockPos end = endOf(knownPath, target);
        if (end == null) end = endOf(current, target);
        if (end == null) end = previous.routeEnd();
        Context now = context(recruit, target, end);
        if (!previous.context().equals(now)) {
            failures.remove(recruit);
            return true;
        }
        return false;
    }

    static void failed(Kind kind, RecruitEntity recruit, BlockPos target, @Nullable Path attemptedPath) {
        // A complete route or an ongoing passage transition is not a failure, so any old record is
        // cleared instead of renewed.
        if (AnimalFarmerGateGoal.hasPassageTransition(recruit) || completeRoute(attemptedPath, target)) {
            clear(kind, recruit);
            return;
        }
        BlockPos end = endOf(attemptedPath, target);
        // put replaces any earlier record for this kind, which restarts the ten-tick window.
        failures(kind).put(recruit, new Failure(
                context(recruit, target, end), end,
                recruit.f_19797_, recruit.f_19797_ + RETRY_TICKS));
    }

    static void clear(Kind kind, RecruitEntity recruit) {
        failures(kind).remove(recruit);
    }

    /** Restarts the sleep delay from the scheduled attempt, unless a passage transition is underway. */
    static void scheduledSleepRetry(RecruitEntity recruit, BlockPos target) {
        if (AnimalFarmerGateGoal.hasPassageTransition(recruit)) {
            clear(Kind.SLEEP, recruit);
            return;
        }
        // Unlike failed, this takes the end from the active navigation path and stores the record
        // even if that route is complete.
        BlockPos end = endOf(recruit.getActiveNavigation().m_26570_(), target);
        SLEEP_RETRIES.put(recruit, new Failure(
                context(recruit, target, end), end,
                recruit.f_19797_, recruit.f_19797_ + RETRY_TICKS));
    }

    static void clear(RecruitEntity recruit) {
        PASSAGE_FAILURES.remove(recruit);
        STAND_FAILURES.remove(recruit);
        SLEEP_RETRIES.remove(recruit);
    }

    /**
     * Requires a non-null path where m_77392_ is false, m_77403_ is true and m_77406_ equals
     * target.
     */
    private static boolean completeRoute(@Nullable Path path, BlockPos target) {
        return path != null && !path.m_77392_() && path.m_77403_() && target.equals(path.m_77406_());
    }

    @Nullable
    private static BlockPos endOf(@Nullable Path path, BlockPos target) {
        // A path whose m_77406_ differs from target yields null, so a route to some other place
        // never supplies the end.
        return path != null && target.equals(path.m_77406_()) && path.m_77395_() != null
                ? path.m_77395_().m_77288_() : null;
    }

    private static Context context(RecruitEntity recruit, BlockPos target, @Nullable BlockPos end) {
        List<WorkAreaSavedData.WorkArea> areas = List.of();
        List<Boolean> storageAccess = new ArrayList<>();
        // Without an owner, m_20194_ or a ServerLevel, areas and storageAccess stay empty, so
        // those components still compare equal.
        if (recruit.getOwnerUUID() != null && recruit.m_20194_() != null && recruit.m_9236_() instanceof ServerLevel level) {
            areas = List.copyOf(WorkAreaSavedData.get(recruit.m_20194_())
                    .getAreas(recruit.getOwnerUUID(), level.m_46472_().m_135782_().toString()));
            for (WorkAreaSavedData.WorkArea area : areas) {
                // One boolean is added for each STORAGE area, in the order of areas, so each entry
                // lines up with the matching storage area.
                if (area.type() == WorkAreaType.STORAGE) {
                    storageAccess.add(StorageAreaConfigSavedData.get(recruit.m_20194_())
                            .getOrCreate(recruit.getOwnerUUID(), area.id())
                            .allows(recruit.getRecruitProfession()));
                }
            }
        }
        // Holds up to 27 block states around each of the recruit position, the target and the end,
        // at most 81 in all.
        Map<BlockPos, BlockState> terrain = new HashMap<>();
        if (recruit.m_9236_() instanceof ServerLevel) {
            BoatTerrainProbe probe = BoatTerrainProbe.forLevel(recruit.m_9236_());
            observeNeighborhood(probe, recruit.m_20183_(), terrain);
            observeNeighborhood(probe, target, terrain);
            if (end != null) observeNeighborhood(probe, end, terrain);
        }
        return new Context(new WorldIdentity(recruit.m_9236_()), recruit.getOwnerUUID(), recruit.getRecruitOrder(),
                recruit.getTacticalCommand(), recruit.getTacticalAnchor(), recruit.getRecruitProfession(),
                recruit.m_20183_(), target.m_7949_(), areas, List.copyOf(storageAccess), terrain);
    }

    private static void observeNeighborhood(BoatTerrainProbe probe, BlockPos center,
                                             Map<BlockPos, BlockState> terrain) {
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    // Overlapping neighborhoods read each position once; a recruit standing on its
                    // target yields 27 entries, not 54.
                    if (!terrain.containsKey(pos)) terrain.put(pos, probe.state(pos));
                }
    }

    private static Map<RecruitEntity, Failure> failures(Kind kind) {
        return switch (kind) {
            case PASSAGE -> PASSAGE_FAILURES;
            case STAND -> STAND_FAILURES;
            case SLEEP -> SLEEP_RETRIES;
        };
    }

    /**
     * Weakly identifies the current world object so the static WeakHashMap cannot retain its state forever.
     */
    private static final class WorldIdentity {
        /**
         * The hash is captured at construction, so hashCode stays the same after the world is
         * collected.
         */
        private final WeakReference<Object> reference;
        private final int identityHash;

        private WorldIdentity(Object world) {
            reference = new WeakReference<>(world);
            identityHash = System.identityHashCode(world);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            // Once the referent is cleared, the identity equals only itself, so an old Context can
            // no longer match a new one.
            Object world = reference.get();
            return world != null && other instanceof WorldIdentity identity
                    && world == identity.reference.get();
        }
    }
}
