/*
 * Moves worker recruits through the fence gates and doors on the edges of their assigned work
 * areas. A per-recruit goal notices when a navigation target lies across an area edge and picks a
 * passage. The worker walks to it, opens it, steps straight through, and closes it once it has
 * crossed and the opening is free. Static entry points let other work code request a passage,
 * force entry into an area before a task, or cancel a pen entry. They share per-worker records
 * with the goal through static maps keyed by worker UUID. Failed approaches and crossing timeouts
 * put a passage on cooldown, and successful crossings are written to route memory and the gate
 * ledger.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.StorageAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;
import com.nortavex.workarea.WorkerGateLedger;
import com.nortavex.workarea.WorkerRouteMemorySavedData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * One instance runs per recruit, and it holds only the discovery throttle. Every transaction
 * record lives in the static maps below, so the static entry points and each goal instance read
 * and write the same per-worker state.
 */
public class AnimalFarmerGateGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 131;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passage discovery in the tick runs at most once per 4 ticks of the recruit's counter
     * f_19797_. Handling of an already active passage record is not throttled and runs every tick.
     */
    private static final int PASSAGE_SCAN_INTERVAL = 4;
    /**
     * These three values bound every passage search. The search reaches 2 blocks past each
     * horizontal edge of the area. Vertically it runs from 1 below minY to 3 above minY, capped at
     * maxY. findUsableTransitExits, isPassageOnAreaBoundary and the three gate scans all use the
     * same box.
     */
    private static final int GATE_HORIZONTAL_MARGIN = 2;
    private static final int GATE_VERTICAL_BELOW = 1;
    private static final int GATE_VERTICAL_ABOVE = 3;
    /**
     * This is 2.15 squared, compared against the squared distance to the passage block centre. A
     * worker within 2.15 blocks, or at block contact, may open the passage. It must also be
     * laterally aligned with the opening and have a clear interaction with the block.
     */
    private static final double PASSAGE_OPEN_DISTANCE_SQR = 4.6225D;
    /** Physical arrival contact, as a squared horizontal offset in blocks. */
    private static final int PASSAGE_CONTACT_BLOCK_SQR = 5;
    /** Recent approach progress within this many ticks keeps a pending passage approach alive. */
    private static final int PASSAGE_ABANDON_GRACE_TICKS = 20;
    /** Ticks an opened passage may stay uncrossed before the crossing is abandoned. */
    private static final int PASSAGE_CROSS_COMMIT_TIMEOUT_TICKS = 100;
    /**
     * Ticks without approach progress before a pending passage is abandoned. Progress means
     * getting closer to the passage by more than 0.75 blocks.
     */
    private static final int PASSAGE_APPROACH_STALL_TICKS = 150;
    /**
     * Cooldown measured in level time from m_46467_, not in the recruit's own counter. While it
     * runs, the candidate scans skip the passage and ensureGateOpenForPenTarget refuses it, even
     * when it comes from an existing record.
     */
    private static final int FAILED_PASSAGE_RETRY_TICKS = 200;
    /** Length of the direct step through an open passage. */
    private static final double PASSAGE_DIRECT_STEP_DISTANCE = 1.75D;
    private static final double PASSAGE_DIRECT_STEP_SPEED = 1.0D;
    private static final int PASSAGE_DIRECT_STEP_DEBUG_INTERVAL = 20;
    /** Farthest distance, in blocks, of the clear point beyond an old pen's passage. */
    private static final int PEN_TRANSITION_CLEAR_BLOCKS = 2;
    private static final double PEN_TRANSITION_CLEAR_SPEED = 1.0D;
    private static final int PEN_TRANSITION_CLEAR_DEBUG_INTERVAL = 20;
    /** Search radius for an exit stand around the passage. */
    private static final int PASSAGE_EXIT_SEARCH_RADIUS = 2;
    private static final int PASSAGE_EXIT_DEBUG_INTERVAL = 40;
    /**
     * Widens the occupancy box by 0.1 block on each horizontal side. A body just touching the edge
     * of the passage block still counts as being in the opening, so the worker is not closed on
     * while brushing the frame.
     */
    private static final double PASSAGE_OCCUPANCY_INFLATE = 0.10D;
    /**
     * Holds at most one passage transaction per worker UUID. Its presence is what
     * isManagingWorkerPassage reports. Closing, cancelling, the cross timeout, an approach stall
     * or a missing passage block removes it. A record that is replaced keeps only the fields the
     * replacing code copies over.
     */
    private static final Map<UUID, ActivePassage> ACTIVE_GATES = new HashMap<>();
    /**
     * Holds the pen id a worker is committed to enter. While it resolves to an assigned area, the
     * tick aims discovery at that pen's centre instead of the navigation target. It is removed
     * when the worker is found inside the pen, when it crosses that pen's passage, or when
     * cancelPenEntry names that pen.
     */
    private static final Map<UUID, Integer> COMMITTED_PEN_ENTRIES = new HashMap<>();
    /**
     * Holds the exit plan for moving from one animal pen to another. The old pen's passage must be
     * crossed and the body moved off it before the target pen is entered. Once the old gate
     * closes, the record is flipped to currentGateClosed, and from then on requests to open the
     * old pen are refused.
     */
    private static final Map<UUID, PenTransitionClear> PEN_TRANSITION_CLEARS = new HashMap<>();
    /**
     * Counts genuine crossing failures per key. A key is dropped when it reaches
     * ROUTE_FAILURE_LIMIT, which also invalidates the remembered passage, or when the passage is
     * crossed successfully.
     */
    private static final Map<RouteFailureKey, Integer> ROUTE_FAILURES = new HashMap<>();
    /**
     * Maps each failed passage key to the level time its cooldown ends. Expired entries are
     * removed lazily, either on lookup or when the next failure is recorded.
     */
    private static final Map<RouteFailureKey, Long> FAILED_PASSAGES_UNTIL = new HashMap<>();
    /**
     * Tracks how close a pending approach has got to its passage. abandonStalledPassageApproach
     * uses it to decide whether to give up. It is cleared whenever the record goes away or the
     * passage opens.
     */
    private static final Map<UUID, PassageApproachProgress> APPROACH_PROGRESS = new HashMap<>();
    /**
     * Written when a transit passage is closed after crossing. It remembers the entrance and the
     * final target, so the same entrance is not picked as the way out. It also drives staging
     * toward the area centre while the worker stands just past the entrance.
     */
    private static final Map<UUID, TransitArrival> TRANSIT_ARRIVALS = new HashMap<>();
    private static final int ROUTE_FAILURE_LIMIT = 3;
    /**
     * These are score weights in findSmartPassagePlan and are added to squared distances. A
     * partial path adds 10000. A passage not on the side facing the outside endpoint adds 2000. A
     * match with the remembered hint subtracts 25. An exact path still wins over a partial one
     * whatever the score, through isBetterPassagePlan.
     */
    private static final double SMART_GATE_PARTIAL_PATH_PENALTY = 10000.0D;
    private static final double SMART_GATE_WRONG_SIDE_PENALTY = 2000.0D;
    private static final double SMART_GATE_CACHE_HINT_BONUS = 25.0D;
    private static final int SMART_GATE_DEBUG_INTERVAL = 40;

    private final RecruitEntity recruit;
    /**
     * Tick counter value before which the tick skips discovery. It belongs to this instance only
     * and is not shared between workers.
     */
    private int nextPassageScanTick;

    /**
     * Failures are keyed by owner, dimension string, area id and an immutable copy of the passage
     * position. All workers of one owner therefore share the same cooldowns and failure counts.
     */
    private record RouteFailureKey(UUID owner, String dimension, int areaId, BlockPos passage) {}

    /**
     * Best straight-line distance reached toward one passage, and the tick it last improved by
     * more than 0.75 blocks. A record for another passage is overwritten rather than compared.
     */
    private record PassageApproachProgress(BlockPos passage, double bestDistance, int lastProgressTick) {}

    record TransitArrival(int areaId, BlockPos passage, BlockPos finalTarget) {
        /**
         * Matches only when the worker came into this same area through this passage toward the
         * same final target and now stands inside the area horizontally. In that case the entrance
         * is not offered again as the exit.
         */
        boolean blocksExit(WorkAreaSavedData.WorkArea area, BlockPos from, BlockPos target, BlockPos exit) {
            return areaId == area.id()
                    && finalTarget.equals(target)
                    && passage.equals(exit)
                    && isInsideHorizontal(area, from);
        }
    }

    /**
     * Pairs an intermediate area the worker will pass through with the passage plan for getting
     * into it.
     */
    private record TransitPlan(WorkAreaSavedData.WorkArea area, SmartPassagePlan passage) {}

    /** Remembers the old pen's exit for one destination transaction. */
    record PenTransitionClear(int currentPenId, int targetPenId, BlockPos passagePos,
                              BlockPos outsideStand, BlockPos clearPoint,
                              boolean currentGateClosed) {
        /**
         * Records are immutable. This returns a copy with currentGateClosed set, and callers must
         * put that copy back into PEN_TRANSITION_CLEARS for it to take effect.
         */
        private PenTransitionClear markCurrentGateClosed() {
            return new PenTransitionClear(
                    currentPenId, targetPenId, passagePos, outsideStand, clearPoint, true);
        }
    }

    /**
     * approachStand lies on the side of the passage the worker starts from, and destinationStand
     * on the far side. candidatesChecked counts the passages that had both stands found up to the
     * moment this plan was created, not the final total of the scan.
     */
    private record SmartPassagePlan(
            BlockPos passage, BlockPos approachStand, BlockPos destinationStand, boolean exactPath, boolean cachedHint,
            int candidatesChecked
    ) {
    }

    /**
     * pendingOpen means the worker is still walking to contact. openedByWorker means it opened the
     * passage itself and must close it. originInside fixes which side counts as the start of the
     * crossing. stateTick is when the approach began or the passage opened. crossedLogged stops
     * repeat cross logs, and transitEntry marks entry into an intermediate area. finalTarget is
     * null after cancelPenEntry.
     */
    record ActivePassage(int areaId, String dimension, BlockPos passagePos, boolean openedByWorker,
                         boolean pendingOpen, boolean originInside, BlockPos finalTarget, int stateTick,
                         boolean crossedLogged, boolean transitEntry) {
    }

    public AnimalFarmerGateGoal(RecruitEntity recruit) {
        this.recruit = recruit;
    }

    @Override
    public boolean m_8036_() {
        // Holds only while m_6084_ is true, the profession maps to a work area type in
        // workAreaTypeFor, and the recruit's level is a ServerLevel.
        return recruit.m_6084_()
                && isWorkerProfession(recruit.getRecruitProfession())
                && recruit.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() {
        // Delegates to m_8036_, so both checks share a single condition.
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8041_() {
        // Force-closes any passage this worker opened, even while the worker still stands in it.
        // Afterwards every per-worker record is dropped, along with WorkerRouteRetry state. The
        // close has to come first because closeManagedGateIfSafe reads ACTIVE_GATES to find the
        // passage.
        if (recruit.m_9236_() instanceof ServerLevel level) {
            closeManagedGateIfSafe(recruit, level, true);
        }
        ACTIVE_GATES.remove(recruit.m_20148_());
        COMMITTED_PEN_ENTRIES.remove(recruit.m_20148_());
        PEN_TRANSITION_CLEARS.remove(recruit.m_20148_());
        APPROACH_PROGRESS.remove(recruit.m_20148_());
        TRANSIT_ARRIVALS.remove(recruit.m_20148_());
        WorkerRouteRetry.clear(recruit);
    }

    /**
     * Each tick either advances an existing passage record or, throttled, looks for a new one. An
     * active record is handled in a fixed order: area or dimension lost, passage block lost,
     * pending approach, opened but uncrossed, old pen exit still being cleared, body still in the
     * opening, then closing. Every branch returns except a failed close, which falls through to
     * discovery.
     */
    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;

        ActivePassage active = ACTIVE_GATES.get(recruit.m_20148_());
        // With no record, leftover approach progress is dropped, so a later approach starts its
        // stall timer from a fresh measurement.
        if (active == null) {
            APPROACH_PROGRESS.remove(recruit.m_20148_());
        }
        if (active != null) {
            WorkAreaSavedData.WorkArea area = findAssignedAreaById(recruit, level, active.areaId());
            // The area lookup also fails when the area no longer admits this worker. The stored
            // dimension string is compared to the current one. Either failure force-closes the
            // passage and drops the record.
            if (area == null || !active.dimension().equals(level.m_46472_().m_135782_().toString())) {
                closeManagedGateIfSafe(recruit, level, true);
                ACTIVE_GATES.remove(recruit.m_20148_());
                return;
            }
            // If the passage block was broken or replaced there is nothing to close. The record
            // and its progress are dropped, along with any unlocked exit clear for the same
            // passage. Navigation is stopped so the worker plans again from scratch.
            if (!isSupportedPassage(level.m_8055_(active.passagePos()))) {
                ACTIVE_GATES.remove(recruit.m_20148_());
                APPROACH_PROGRESS.remove(recruit.m_20148_());
                PenTransitionClear lost = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
                if (lost != null && !lost.currentGateClosed()
                        && lost.passagePos().equals(active.passagePos())) {
                    PEN_TRANSITION_CLEARS.remove(recruit.m_20148_());
                }
                recruit.getActiveNavigation().m_26573_();
                return;
            }
            if (active.pendingOpen()) {
                // A pending approach first checks for a stall. Otherwise the open request is
                // repeated with the stored final target. A false result means no passage is needed
                // or possible any more, so the worker heads straight for the target.
                if (abandonStalledPassageApproach(recruit, level, area, active)) {
                    return;
                }
                boolean stillApproaching =
                        ensureGateOpenForPenTarget(recruit, area, active.finalTarget());
                if (!stillApproaching) {
                    RecruitPathingUtil.moveToSmart(recruit, Vec3.m_82539_(active.finalTarget()), 0.6D);
                }
                return;
            }

            // Crossing is judged from the passage facing and the origin side recorded when the
            // passage was opened, not from the worker's current side alone.
            boolean crossedCurrentBoundary = hasCrossedManagedPassage(recruit, area, active);
            if (active.openedByWorker() && !crossedCurrentBoundary) {
                int openTicks = Math.max(0, recruit.f_19797_ - active.stateTick());
                // An opened but uncrossed passage gets 100 ticks from stateTick. For example, a
                // passage opened at tick 400 is abandoned at tick 500 or later: a failure is
                // recorded, the passage is closed and the record is dropped.
                if (openTicks >= PASSAGE_CROSS_COMMIT_TIMEOUT_TICKS) {
                    abandonManagedPassageAfterCrossTimeout(recruit, level, area, active);
                    return;
                }
                moveTowardPassageCrossStand(
                        recruit,
                        level,
                        area,
                        active.passagePos(),
                        active.originInside(),
                        active.finalTarget()
                );
                return;
            }

            PenTransitionClear transition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
            // When leaving one pen for another, the worker is pushed on toward the clear point
            // beyond the old passage until its body leaves the opening. If the clear point is not
            // accepted by isSafeStand, it falls back to the exit stand.
            if (active.openedByWorker()
                    && crossedCurrentBoundary
                    && transition != null
                    && transition.currentPenId() == active.areaId()
                    && !isPenTransitionClearComplete(recruit, active, transition)) {
                if (!moveTowardPenTransitionClearPoint(recruit, level, active, transition)) {
                    moveTowardPassageExit(
                            recruit,
                            level,
                            area,
                            active.passagePos(),
                            active.originInside(),
                            active.finalTarget()
                    );
                }
                return;
            }

            // The passage is open and crossed, but the body still overlaps the opening. The worker
            // keeps stepping toward the exit stand, so closing never happens while it stands
            // inside.
            if (active.openedByWorker() && passageOccupiedByRecruit(recruit, active.passagePos())) {
                moveTowardPassageExit(
                        recruit,
                        level,
                        area,
                        active.passagePos(),
                        active.originInside(),
                        active.finalTarget()
                );
                return;
            }

            // Returns true only after an actual close. A false result either keeps the record for
            // the next tick (worker or another recruit in the opening, or not yet crossed) or
            // means the record was dropped. In both cases discovery below may run.
            if (closeManagedGateIfSafe(recruit, level, false)) {
                // After the crossed passage is closed, the worker continues toward its final target.
                if (crossedCurrentBoundary && active.finalTarget() != null
                        && !ensurePassageOpenForWorkerTarget(recruit, active.finalTarget())) {
                    // Here no further passage toward the final target is being managed, so
                    // ordinary navigation resumes the trip. When one is managed, that call already
                    // drives movement.
                    RecruitPathingUtil.moveToSmart(
                            recruit, Vec3.m_82539_(active.finalTarget()), 0.6D);
                }
                return;
            }
        }

        // Distant workers and the scan interval throttle passage discovery.
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) return;
        // The throttle is checked only after the active-record branch, so an ongoing crossing is
        // never delayed by it.
        if (recruit.f_19797_ < nextPassageScanTick) return;
        nextPassageScanTick = recruit.f_19797_ + PASSAGE_SCAN_INTERVAL;

        // Only an active navigation path can need a passage.
        if (recruit.getActiveNavigation().m_26571_()) return;

        BlockPos navTarget = recruit.getActiveNavigation().m_26567_();
        // A stale committed id resolves to null when the area is no longer assigned or admitted,
        // and then the navigation target is kept.
        Integer committedPen = COMMITTED_PEN_ENTRIES.get(recruit.m_20148_());
        WorkAreaSavedData.WorkArea intendedPen = committedPen == null
                ? null : findAssignedAreaById(recruit, level, committedPen);
        // A committed pen entry targets the pen centre instead of the navigation target.
        navTarget = resolveWorkerPassageTarget(navTarget, intendedPen);
        if (navTarget == null) return;

        // Discovery continues only if some traversable area has the worker on one side of its edge
        // and the target on the other.
        WorkAreaSavedData.WorkArea crossingArea = findBestCrossingArea(recruit, level, navTarget);
        if (crossingArea == null) return;

        // The result is ignored here. The call records ACTIVE_GATES and drives movement itself.
        ensurePassageOpenForWorkerTarget(recruit, navTarget);
    }

    public static boolean ensureGateOpenForPenTarget(RecruitEntity recruit, WorkAreaSavedData.WorkArea area,
                                                     BlockPos target) {
        // Returns true while it is steering the worker toward, through or out of a passage, and
        // callers should then leave movement alone. It returns false when no passage is needed,
        // allowed, found, or when an already open passage can be walked through normally.
        return ensureGateOpenForPenTarget(recruit, area, target, null);
    }

    /**
     * A non-null transitPlan fixes the passage and marks the transaction as a transit entry. The
     * edge-crossing test is then skipped, because the target lies beyond the transit area rather
     * than inside it.
     */
    private static boolean ensureGateOpenForPenTarget(
            RecruitEntity recruit, WorkAreaSavedData.WorkArea area, BlockPos target,
            SmartPassagePlan transitPlan) {
        if (recruit == null || area == null || target == null) return false;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return false;

        ActivePassage livePassage = ACTIVE_GATES.get(recruit.m_20148_());

        // A live transit record toward the same area and target keeps its transit status on later
        // ticks, when no plan is passed in again.
        boolean transitEntry = transitPlan != null
                || (livePassage != null && livePassage.transitEntry()
                && livePassage.areaId() == area.id() && target.equals(livePassage.finalTarget()));

        if (!isTraversalAreaForWorker(recruit, area)) return false;
        // Outside transit, the worker and the target must lie on different sides of the area,
        // judged on X and Z only.
        if (!transitEntry && !crossesAreaBoundary(area, recruit.m_20183_(), target)) {
            return false;
        }

        PenTransitionClear transitionLock = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
        // Once the old pen's gate has closed during a pen-to-pen move, requests to open that old
        // pen are refused, so the worker does not walk back through it. Requests for the target
        // pen itself still pass.
        if (transitionLock != null && transitionLock.currentGateClosed()
                && transitionLock.currentPenId() == area.id()
                && transitionLock.targetPenId() != area.id()) {
            if (recruit.f_19797_ % PEN_TRANSITION_CLEAR_DEBUG_INTERVAL == 0) {
                LOGGER.debug("[Worker {}][PEN-TRANSITION-OLD-GATE-LOCK] currentPen=#{} "
                                + "targetPen=#{} blockedArea=#{} blockedPassage={} current={} target={}",
                        recruit.m_20148_(), transitionLock.currentPenId(), transitionLock.targetPenId(),
                        area.id(), transitionLock.passagePos(),
                        recruit.m_20183_(), target);
            }
            return false;
        }

        // A simple pen entry is an animal farmer outside its pen heading for the pen centre or a
        // block within squared distance 2 of it. Passage scoring then leans on nearness to the
        // worker rather than on the side facing the target.
        boolean simplePenEntry = isSimpleAnimalPenEntry(recruit, area, target);
        WorkerRouteMemorySavedData routeMemory = recruit.m_20194_() == null
                ? null : WorkerRouteMemorySavedData.get(recruit.m_20194_());
        String dimension = level.m_46472_().m_135782_().toString();
        WorkerRouteMemorySavedData.PassageMemory remembered = routeMemory != null && recruit.getOwnerUUID() != null
                ? routeMemory.getPassage(recruit.getOwnerUUID(), dimension, area) : null;
        BlockPos cachedHint = null;
        // A remembered passage only ever becomes a scoring hint. If it is no longer on the edge
        // band, or is not a gate or lower door half, it is erased from route memory at once.
        if (remembered != null) {
            if (isValidRememberedPassage(level, area, remembered.passage())) {
                cachedHint = remembered.passage();
            } else {
                routeMemory.invalidatePassage(recruit.getOwnerUUID(), dimension, area);
                LOGGER.debug("[Worker {}][ROUTE-CACHE-INVALIDATE] profession={} area=#{} type={} "
                                + "rememberedPassage={} | entrance no longer valid",
                        recruit.m_20148_(), recruit.getRecruitProfession(), area.id(), area.type(),
                        remembered.passage());
            }
        }
        ActivePassage existing = ACTIVE_GATES.get(recruit.m_20148_());

        BlockPos passagePos = null;
        SmartPassagePlan smartPlan = null;
        // Passage choice order: a given transit plan first, then the passage of an existing record
        // for the same area if it is still valid, and only then a fresh smart scan. Reusing the
        // existing passage avoids repeating the path queries every tick.
        if (transitPlan != null) {
            smartPlan = transitPlan;
            passagePos = transitPlan.passage();
        } else if (existing != null && existing.areaId() == area.id()
                && isValidRememberedPassage(level, area, existing.passagePos())) {
            passagePos = existing.passagePos();
        } else {
            smartPlan = findSmartPassagePlan(
                    recruit, level, area, recruit.m_20183_(), target, cachedHint, simplePenEntry
            );
            if (smartPlan != null) {
                passagePos = smartPlan.passage();
                if (smartPlan.cachedHint()) {
                    if (recruit.f_19797_ % 80 == 0) {
                        LOGGER.debug(
                                "[Worker {}][ROUTE-CACHE-HIT] profession={} area=#{} type={} passage={} current={} "
                                        + "target={} exactPath={} checked={} | cache accepted only after smart-path validation",
                                recruit.m_20148_(),
                                recruit.getRecruitProfession(),
                                area.id(),
                                area.type(),
                                passagePos,
                                recruit.m_20183_(),
                                target,
                                smartPlan.exactPath(),
                                smartPlan.candidatesChecked()
                        );
                    }
                } else {
                    if (recruit.f_19797_ % SMART_GATE_DEBUG_INTERVAL == 0) {
                        LOGGER.debug(
                                "[Worker {}][SMART-PATH-PLAN] profession={} area=#{} type={} passage={} "
                                        + "approach={} destinationStand={} current={} target={} exactPath={} checked={} cachedHint={}",
                                recruit.m_20148_(),
                                recruit.getRecruitProfession(),
                                area.id(),
                                area.type(),
                                smartPlan.passage(),
                                smartPlan.approachStand(),
                                smartPlan.destinationStand(),
                                recruit.m_20183_(),
                                target,
                                smartPlan.exactPath(),
                                smartPlan.candidatesChecked(),
                                cachedHint
                        );
                    }
                }
            }
        }

        // Both fallbacks scan the same box as the smart plan but run no path query, so the passage
        // they return has not been checked for reachability. A stalled approach to it is later
        // caught by abandonStalledPassageApproach.
        if (passagePos == null) {
            // Geometric fallback when no smart candidate is reachable; it is never cached.
            passagePos = simplePenEntry
                    ? findNearestGateForPenEntry(level, area, recruit.m_20183_())
                    : findBestGate(level, area, recruit.m_20183_(), target);
            if (passagePos != null && recruit.f_19797_ % SMART_GATE_DEBUG_INTERVAL == 0) {
                LOGGER.debug(
                        "[Worker {}][SMART-PATH-FALLBACK] profession={} area=#{} type={} passage={} "
                                + "current={} target={} | no reachable smart candidate; using geometric fallback without caching",
                        recruit.m_20148_(),
                        recruit.getRecruitProfession(),
                        area.id(),
                        area.type(),
                        passagePos,
                        recruit.m_20183_(),
                        target
                );
            }
        }

        // With no passage at all the request fails. The log, throttled to every 100 ticks, names
        // the outside side and the area bounds.
        if (passagePos == null) {
            if (recruit.f_19797_ % 100 == 0) {
                LOGGER.debug(
                        "[Worker {}][PASSAGE-NOT-FOUND] profession={} area=#{} type={} current={} target={} crossingSide={} bounds=[{},{} -> {},{}]",
                        recruit.m_20148_(),
                        recruit.getRecruitProfession(),
                        area.id(),
                        area.type(),
                        recruit.m_20183_(),
                        target,
                        crossingSide(area, recruit.m_20183_(), target),
                        area.minX(),
                        area.minZ(),
                        area.maxX(),
                        area.maxZ()
                );
            }
            return false;
        }
        // Both refusals apply even to a passage taken from an existing record. That covers a
        // passage on cooldown, and the entrance this worker just used toward the same target while
        // it stands inside.
        if (isTemporarilyFailedPassage(recruit, level, area, passagePos)) return false;
        if (isArrivalEntranceBlocked(recruit, area, recruit.m_20183_(), target, passagePos)) {
            return false;
        }
        if (simplePenEntry && recruit.f_19797_ % SMART_GATE_DEBUG_INTERVAL == 0) {
            LOGGER.debug(
                    "[Worker {}][PEN-ENTRY] area=#{} current={} gate={} center={} | simple pen entry",
                    recruit.m_20148_(), area.id(), recruit.m_20183_(), passagePos, penCenterTarget(area)
            );
        }

        BlockState state = level.m_8055_(passagePos);
        // The block must still be a gate or door with an open property before that property is
        // read below.
        if (!isSupportedPassage(state) || !state.m_61138_(BlockStateProperties.f_61446_)) return false;

        ActivePassage previous = ACTIVE_GATES.get(recruit.m_20148_());
        // Switching to a different passage or area first has to settle the old record. If that
        // cannot be finished yet, true is returned so the caller keeps waiting instead of issuing
        // its own movement.
        if (previous != null && (previous.areaId() != area.id() || !previous.passagePos().equals(passagePos))) {
            if (!finishPreviousPassageBeforeSwitch(recruit, level, previous, area, passagePos, target, transitEntry)) {
                return true;
            }
            previous = ACTIVE_GATES.get(recruit.m_20148_());
        }

        // True only when this worker opened this very passage and the record is past its pending
        // stage.
        boolean alreadyManagedOpen = previous != null
                && previous.areaId() == area.id()
                && previous.passagePos().equals(passagePos)
                && previous.openedByWorker()
                && !previous.pendingOpen();
        boolean wasOpen = state.m_61143_(BlockStateProperties.f_61446_);
        // Already open. If this worker opened it, the record is refreshed with the new target but
        // keeps its origin and start tick, and crossing or clearing continues. If it was opened
        // otherwise, the record is dropped and false lets ordinary navigation walk through the
        // open passage.
        if (wasOpen) {
            if (alreadyManagedOpen) {
                ACTIVE_GATES.put(recruit.m_20148_(), new ActivePassage(
                        area.id(), level.m_46472_().m_135782_().toString(), passagePos.m_7949_(),
                        true, false, previous.originInside(), target.m_7949_(), previous.stateTick(),
                        previous.crossedLogged(), transitEntry));
                boolean crossed = hasCrossedManagedPassage(recruit, area, previous);
                if (!crossed) {
                    moveTowardPassageCrossStand(recruit, level, area, passagePos,
                            previous.originInside(), target);
                    return true;
                }
                if (passageOccupiedByRecruit(recruit, passagePos)) {
                    moveTowardPassageExit(recruit, level, area, passagePos, previous.originInside(),
                            target);
                    return true;
                }
            } else {
                ACTIVE_GATES.remove(recruit.m_20148_());
                APPROACH_PROGRESS.remove(recruit.m_20148_());
                if (recruit.f_19797_ % SMART_GATE_DEBUG_INTERVAL == 0) {
                    LOGGER.debug(
                            "[Worker {}][PASSAGE-DETECT] profession={} area=#{} type={} passage={} "
                                    + "state=already-open current={} target={}",
                            recruit.m_20148_(),
                            recruit.getRecruitProfession(),
                            area.id(),
                            area.type(),
                            passagePos,
                            recruit.m_20183_(),
                            target
                    );
                }
            }
            // Also reached when the worker has crossed and cleared its own open passage. False
            // then hands the close over to the tick.
            return false;
        }

        // Squared distance from the worker to the centre of the passage block.
        double distanceSqr = recruit.m_20275_(
                passagePos.m_123341_() + 0.5D,
                passagePos.m_123342_() + 0.5D,
                passagePos.m_123343_() + 0.5D
        );
        // The origin side is fixed here, before opening, and kept for the whole crossing.
        boolean originInside = resolveOriginInsideForOpening(
                recruit, level, area, passagePos, previous);
        boolean blockContact = isAtPassageContact(recruit, passagePos);
        // Opening requires three things. First, the worker is within range or at block contact
        // (the && binds first, so these two form one test). Second, it is laterally aligned.
        // Third, it has a clear interaction with the block. Failing any of them keeps the record
        // pending and moves the worker to the contact stand.
        if (distanceSqr > PASSAGE_OPEN_DISTANCE_SQR && !blockContact
                || !isAlignedWithPassage(recruit, state, passagePos)
                || !RecruitPathingUtil.hasClearBlockInteraction(level, recruit, passagePos)) {
            // Repeating the same approach keeps the original start tick, so timing runs from the
            // first request and is not reset on every tick.
            int startedTick = previous != null
                    && previous.areaId() == area.id()
                    && previous.passagePos().equals(passagePos)
                    ? previous.stateTick()
                    : recruit.f_19797_;
            boolean crossedLogged = previous != null
                    && previous.areaId() == area.id()
                    && previous.passagePos().equals(passagePos)
                    && previous.crossedLogged();
            ACTIVE_GATES.put(recruit.m_20148_(), new ActivePassage(
                    area.id(), level.m_46472_().m_135782_().toString(), passagePos.m_7949_(),
                    false, true, originInside, target.m_7949_(), startedTick, crossedLogged,
                    transitEntry));
            moveTowardPassageContact(recruit, level, area, passagePos, originInside);
            if (recruit.f_19797_ % SMART_GATE_DEBUG_INTERVAL == 0) {
                LOGGER.debug(
                        "[Worker {}][PASSAGE-APPROACH] profession={} area=#{} type={} passage={} "
                                + "current={} target={} distanceSqr={} blockContact={}",
                        recruit.m_20148_(), recruit.getRecruitProfession(), area.id(), area.type(),
                        passagePos, recruit.m_20183_(), target, distanceSqr, blockContact
                );
            }
            return true;
        }

        // Opens the block, and for a door its other half too, and records the worker in the gate
        // ledger with the current level time.
        setPassageOpen(level, passagePos, true, recruit.m_20148_());
        APPROACH_PROGRESS.remove(recruit.m_20148_());
        // stateTick set here starts the 100-tick cross timeout checked in the tick.
        ActivePassage opened = new ActivePassage(
                area.id(),
                level.m_46472_().m_135782_().toString(),
                passagePos.m_7949_(),
                true,
                false,
                originInside,
                target.m_7949_(),
                recruit.f_19797_,
                false,
                transitEntry
        );
        ACTIVE_GATES.put(recruit.m_20148_(), opened);

        LOGGER.debug(
                "[Worker {}][PASSAGE-OPEN] profession={} area=#{} type={} passage={} kind={} current={} target={}",
                recruit.m_20148_(),
                recruit.getRecruitProfession(),
                area.id(),
                area.type(),
                passagePos,
                passageKind(state),
                recruit.m_20183_(),
                target
        );
        // The straight step through the opening starts in the same tick the passage opens.
        moveTowardPassageCrossStand(recruit, level, area, passagePos, originInside, target);
        return true;
    }

    public static boolean ensurePassageOpenForWorkerTarget(RecruitEntity recruit, BlockPos target) {
        // Full discovery using the current navigation path, but only if that path ends at this
        // target; otherwise a new path is queried.
        return ensurePassageOpenForWorkerTarget(recruit, target, null, true, false);
    }

    /** Continues an already-managed transaction without consulting navigation again. */
    public static boolean continuePassageForWorkerTarget(RecruitEntity recruit, BlockPos target) {
        return ensurePassageOpenForWorkerTarget(recruit, target, null, false, false);
    }

    /** Uses an already computed path to the target. */
    public static boolean ensurePassageOpenForWorkerTarget(RecruitEntity recruit, BlockPos target,
                                                           Path destinationPath) {
        return ensurePassageOpenForWorkerTarget(recruit, target, destinationPath, true, true);
    }

    /**
     * With discover false, the call only continues an active transaction and transit staging, then
     * returns false. With pathProvided true, destinationPath comes from the caller and may be
     * null, which counts as incomplete.
     */
    private static boolean ensurePassageOpenForWorkerTarget(
            RecruitEntity recruit, BlockPos target, Path destinationPath, boolean discover,
            boolean pathProvided) {
        if (recruit == null || target == null) return false;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return false;

        ActivePassage active = ACTIVE_GATES.get(recruit.m_20148_());
        // An active opened or transit record takes priority. It is continued toward its own stored
        // final target, whatever target was passed in. True is returned while the record still
        // exists, even when that call returned false.
        if (active != null && (active.transitEntry() || active.openedByWorker())) {
            WorkAreaSavedData.WorkArea activeArea = findAssignedAreaById(
                    recruit, level, active.areaId());
            if (activeArea != null) {
                boolean deferred = ensureGateOpenForPenTarget(
                        recruit, activeArea, active.finalTarget());
                return deferred || ACTIVE_GATES.containsKey(recruit.m_20148_());
            }
        }

        // Drops a stale arrival before it is used for staging.
        refreshTransitArrival(recruit, level, target);
        TransitArrival arrival = TRANSIT_ARRIVALS.get(recruit.m_20148_());
        if (arrival != null) {
            WorkAreaSavedData.WorkArea enteredArea = findAssignedAreaById(
                    recruit, level, arrival.areaId());
            BlockState entranceState = level.m_8055_(arrival.passage());
            Direction facing = entranceState.m_61138_(BlockStateProperties.f_61374_)
                    ? entranceState.m_61143_(BlockStateProperties.f_61374_) : null;
            // Just past a transit entrance but not yet inside the area bounds, the worker is
            // staged toward the area centre. Staging accepts a complete path or a useful partial
            // one.
            if (enteredArea != null && needsTransitEntryStaging(
                    enteredArea, arrival.passage(), facing, recruit.m_20183_())) {
                BlockPos staging = penCenterTarget(enteredArea);
                Path stagingPath = recruit.getActiveNavigation().m_7864_(staging, 0);
                if (stagingPath != null && (stagingPath.m_77403_()
                        || RecruitPathingUtil.isUsefulPartialPath(
                                recruit, stagingPath, staging))) {
                    recruit.getActiveNavigation().m_26536_(stagingPath, 0.6D);
                    return true;
                }
                // Without a staging route the arrival is dropped and the entrance marked as temporarily failed.
                TRANSIT_ARRIVALS.remove(recruit.m_20148_());
                recordPassageRouteFailure(recruit, level, enteredArea, arrival.passage());
            }
        }
        // Continuation-only callers stop here, before any new path query or passage discovery.
        if (!discover) return false;

        Path currentPath = recruit.getActiveNavigation().m_26570_();
        // The current path counts as known only when m_77392_ is false for it and it ends exactly
        // at the target.
        Path knownPath = pathProvided ? destinationPath
                : currentPath != null && !currentPath.m_77392_()
                && target.equals(currentPath.m_77406_()) ? currentPath : null;
        // WorkerRouteRetry may refuse another attempt for the same target and path after an
        // earlier failure recorded by rememberPassageAttempt.
        if (!WorkerRouteRetry.mayAttempt(WorkerRouteRetry.Kind.PASSAGE, recruit, target, knownPath)) {
            return false;
        }
        if (!pathProvided) {
            destinationPath = knownPath != null
                    ? knownPath : recruit.getActiveNavigation().m_7864_(target, 0);
        }
        // A complete path to the target needs no passage. Retry state is cleared, and a pending
        // approach is abandoned because the worker can now walk straight there.
        if (!needsTransitRoute(destinationPath, false)) {
            WorkerRouteRetry.clear(WorkerRouteRetry.Kind.PASSAGE, recruit);
            // A complete path makes a pending passage approach unnecessary.
            if (active != null && active.pendingOpen()) {
                ACTIVE_GATES.remove(recruit.m_20148_());
                APPROACH_PROGRESS.remove(recruit.m_20148_());
            }
            return false;
        }
        WorkAreaSavedData.WorkArea area = findBestCrossingArea(recruit, level, target);
        PassageApproachProgress progress = APPROACH_PROGRESS.get(recruit.m_20148_());
        // A pending approach for the same area and target that improved within the last 20 ticks
        // is continued without a new plan. For example, with last progress at tick 300 it is kept
        // through tick 319 and replanned from tick 320.
        if (active != null && active.pendingOpen()
                && area != null && active.areaId() == area.id()
                && target.equals(active.finalTarget())
                && progress != null
                && recruit.f_19797_ - progress.lastProgressTick() < PASSAGE_ABANDON_GRACE_TICKS) {
            return ensureGateOpenForPenTarget(recruit, area, target);
        }
        // With no crossing area, a useful partial path to the target counts as a useful approach.
        // With an area, only an exact path to some passage approach stand counts.
        boolean usefulDestinationApproach = area == null
                && RecruitPathingUtil.isUsefulPartialPath(recruit, destinationPath, target);
        if (area != null) {
            SmartPassagePlan plan = findSmartPassagePlan(recruit, level, area, recruit.m_20183_(), target,
                    null, isSimpleAnimalPenEntry(recruit, area, target));
            usefulDestinationApproach = plan != null && plan.exactPath();
        }
        // An intermediate area is tried only when there is neither a complete path nor a useful
        // approach. If none is found, the crossing area itself is used as the fallback.
        if (needsTransitRoute(destinationPath, usefulDestinationApproach)) {
            TransitPlan transit = findTransitPlan(recruit, level, target, area);
            if (transit != null) {
                LOGGER.debug("[Worker {}][PASSAGE-TRANSIT] area=#{} passage={} current={} finalTarget={} | crossing an intermediate work area",
                        recruit.m_20148_(), transit.area().id(), transit.passage().passage(),
                        recruit.m_20183_(), target);
                return rememberPassageAttempt(recruit, target, destinationPath,
                        ensureGateOpenForPenTarget(recruit, transit.area(), target, transit.passage()));
            }
        }
        return rememberPassageAttempt(recruit, target, destinationPath,
                area != null && ensureGateOpenForPenTarget(recruit, area, target));
    }

    private static boolean rememberPassageAttempt(
            RecruitEntity recruit, BlockPos target, Path path, boolean managed) {
        // Retry state is cleared when a passage was taken on, or when any passage record for the
        // worker remains. Otherwise a failure is registered for this target and path. The managed
        // flag is returned unchanged.
        if (managed || hasPassageTransition(recruit)) {
            WorkerRouteRetry.clear(WorkerRouteRetry.Kind.PASSAGE, recruit);
        } else {
            WorkerRouteRetry.failed(WorkerRouteRetry.Kind.PASSAGE, recruit, target, path);
        }
        return managed;
    }

    /**
     * A transit route is needed unless the destination path is complete or the approach to
     * the selected work-area gate is useful.
     */
    static boolean needsTransitRoute(Path destinationPath, boolean usefulGateApproach) {
        return !usefulGateApproach && (destinationPath == null || !destinationPath.m_77403_());
    }

    /** Whether the target is reachable through an exact gate approach or through a transit area. */
    public static boolean hasReachableWorkerPassage(RecruitEntity recruit, BlockPos target) {
        // Changes no passage records, but it runs a path query for each candidate passage of the
        // crossing area and of each transit area.
        if (recruit == null || target == null
                || !(recruit.m_9236_() instanceof ServerLevel level)) return false;
        WorkAreaSavedData.WorkArea area = findBestCrossingArea(recruit, level, target);
        if (area != null) {
            SmartPassagePlan plan = findSmartPassagePlan(recruit, level, area,
                    recruit.m_20183_(), target, null,
                    isSimpleAnimalPenEntry(recruit, area, target));
            if (plan != null && plan.exactPath()) return true;
        }
        return findTransitPlan(recruit, level, target, area) != null;
    }

    private static void refreshTransitArrival(RecruitEntity recruit, ServerLevel level,
                                              BlockPos target) {
        // The arrival is dropped when the target changed, the area is gone, or the worker is
        // neither inside the area nor in the staging zone past the entrance.
        TransitArrival arrival = TRANSIT_ARRIVALS.get(recruit.m_20148_());
        if (arrival == null) return;
        WorkAreaSavedData.WorkArea area = findAssignedAreaById(recruit, level, arrival.areaId());
        BlockState state = level.m_8055_(arrival.passage());
        Direction facing = state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61143_(BlockStateProperties.f_61374_) : null;
        if (!target.equals(arrival.finalTarget()) || area == null
                || (!isInsideHorizontal(area, recruit.m_20183_())
                && !needsTransitEntryStaging(area, arrival.passage(), facing, recruit.m_20183_()))) {
            TRANSIT_ARRIVALS.remove(recruit.m_20148_());
        }
    }

    static boolean needsTransitEntryStaging(
            WorkAreaSavedData.WorkArea area, BlockPos entrance, Direction facing, BlockPos current) {
        // True when the worker is past the entrance on its inward side but not yet inside the area
        // bounds, within squared distance 16 of it. For example, with an area starting at x 10, an
        // entrance at x 8 facing inward east, and the worker at x 9: side is 1, so it has crossed
        // but is not inside.
        return !isInsideHorizontal(area, current)
                && current.m_123331_(entrance) <= 16.0D
                && hasCrossedPassageSide(
                facing, area, entrance, current, false);
    }

    private static TransitPlan findTransitPlan(RecruitEntity recruit, ServerLevel level,
                                               BlockPos target, WorkAreaSavedData.WorkArea destinationArea) {
        // Candidate areas are the owner's other traversable areas whose centre is within 32 blocks
        // (squared 1024). They must contain neither worker nor target, must not be the locked old
        // pen, and must keep another usable exit. Their chosen passage must still be closed. The
        // score adds the squared distance to the approach stand and from the destination stand to
        // the target, and exact paths rank first.
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) return null;
        String dimension = level.m_46472_().m_135782_().toString();
        PenTransitionClear transition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
        // -1 stands for no locked pen, because area ids are compared against it.
        int lockedArea = transition != null && transition.currentGateClosed()
                ? transition.currentPenId() : -1;
        TransitPlan best = null;
        double bestScore = Double.MAX_VALUE;
        for (WorkAreaSavedData.WorkArea area : WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(recruit.getOwnerUUID(), dimension)) {
            if (!isTraversalAreaForWorker(recruit, area)
                    || destinationArea != null && area.id() == destinationArea.id()
                    || !isTransitAreaCandidate(area, recruit.m_20183_(), target, lockedArea)
                    || distanceToAreaSqr(area, recruit.m_20183_()) > 32.0 * 32.0) continue;
            SmartPassagePlan plan = findSmartPassagePlan(recruit, level, area,
                    recruit.m_20183_(), target, null, true);
            if (plan == null || !isTransitRouteCandidate(area, recruit.m_20183_(), target,
                    lockedArea, plan.passage(), findUsableTransitExits(recruit, level, area))) continue;
            BlockState state = level.m_8055_(plan.passage());
            // A passage that is already open is skipped, since the transit transaction is built
            // around opening it.
            if (!state.m_61138_(BlockStateProperties.f_61446_)
                    || state.m_61143_(BlockStateProperties.f_61446_)) continue;
            double score = recruit.m_20238_(Vec3.m_82539_(plan.approachStand()))
                    + plan.destinationStand().m_123331_(target);
            if (best != null && !isBetterPassagePlan(plan.exactPath(), score, best.passage().exactPath(), bestScore)) {
                continue;
            }
            bestScore = score;
            best = new TransitPlan(area, plan);
        }
        return best;
    }

    /** A committed pen entry replaces the navigation target with the pen centre. */
    static BlockPos resolveWorkerPassageTarget(BlockPos navigationTarget,
                                               WorkAreaSavedData.WorkArea committedPen) {
        return committedPen == null ? navigationTarget : penCenterTarget(committedPen);
    }

    /**
     * Boundary passages of the area that are not temporarily failed and have safe stands on
     * both sides.
     */
    private static Set<BlockPos> findUsableTransitExits(RecruitEntity recruit, ServerLevel level,
                                                        WorkAreaSavedData.WorkArea area) {
        Set<BlockPos> exits = new HashSet<>();
        int minY = area.minY() - GATE_VERTICAL_BELOW;
        // The scan box matches the one used by the gate searches.
        int maxY = Math.min(area.maxY(), area.minY() + GATE_VERTICAL_ABOVE);
        for (BlockPos candidate : BlockPos.m_121976_(
                area.minX() - GATE_HORIZONTAL_MARGIN, minY, area.minZ() - GATE_HORIZONTAL_MARGIN,
                area.maxX() + GATE_HORIZONTAL_MARGIN, maxY, area.maxZ() + GATE_HORIZONTAL_MARGIN)) {
            // Each edge-band passage must have a stand on both sides. Upper door halves are
            // skipped so that a door counts once.
            if (!isPassageOnAreaBoundary(area, candidate)) continue;
            BlockState state = level.m_8055_(candidate);
            if (!isSupportedPassage(state)
                    || state.m_60734_() instanceof DoorBlock
                    && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) continue;
            if (isTemporarilyFailedPassage(recruit, level, area, candidate)
                    || findStablePassageSideStand(level, area, candidate, true) == null
                    || findStablePassageSideStand(level, area, candidate, false) == null) continue;
            exits.add(candidate.m_7949_());
        }
        return exits;
    }

    static boolean isTransitRouteCandidate(
            WorkAreaSavedData.WorkArea area, BlockPos from, BlockPos target, int lockedArea,
            BlockPos entrance, Set<BlockPos> usableExits) {
        // The transit area needs at least one usable exit other than the entrance it would be
        // entered by; otherwise the worker could not get out toward the target.
        return isTransitAreaCandidate(area, from, target, lockedArea)
                && usableExits.stream().anyMatch(exit -> !exit.equals(entrance));
    }

    static boolean isTransitAreaCandidate(
            WorkAreaSavedData.WorkArea area, BlockPos from, BlockPos target, int lockedArea) {
        // A transit area must be new ground: not the locked old pen, and containing neither the
        // start nor the target.
        return area.id() != lockedArea
                && !isInsideHorizontal(area, from)
                && !isInsideHorizontal(area, target);
    }

    private static boolean isArrivalEntranceBlocked(RecruitEntity recruit,
                                                    WorkAreaSavedData.WorkArea area,
                                                    BlockPos from,
                                                    BlockPos target,
                                                    BlockPos passage) {
        TransitArrival arrival = TRANSIT_ARRIVALS.get(recruit.m_20148_());
        // Only a recorded arrival for this worker can block an exit.
        return arrival != null && arrival.blocksExit(area, from, target, passage);
    }

    public static boolean isManagingWorkerPassage(RecruitEntity recruit) {
        return recruit != null && ACTIVE_GATES.containsKey(recruit.m_20148_());
    }

    static boolean hasPassageTransition(RecruitEntity recruit) {
        UUID worker = recruit.m_20148_();
        // Any of the four records counts. rememberPassageAttempt uses this so that a failure is
        // not counted while a transaction is still under way.
        return ACTIVE_GATES.containsKey(worker) || TRANSIT_ARRIVALS.containsKey(worker)
                || PEN_TRANSITION_CLEARS.containsKey(worker)
                || COMMITTED_PEN_ENTRIES.containsKey(worker);
    }

    /** True while the worker is committed to entering an animal pen it is still outside of. */
    public static boolean isCommittedPenEntry(RecruitEntity recruit) {
        if (recruit == null || !(recruit.m_9236_() instanceof ServerLevel level)) return false;
        Integer areaId = COMMITTED_PEN_ENTRIES.get(recruit.m_20148_());
        if (areaId == null) return false;
        WorkAreaSavedData.WorkArea area = findAssignedAreaById(recruit, level, areaId);
        // Self-cleaning: once the worker is inside the pen, or the pen is lost or no longer an
        // animal pen, the commitment is removed and false returned.
        if (area == null || area.type() != WorkAreaType.ANIMAL_PEN
                || isInsideHorizontal(area, recruit.m_20183_())) {
            COMMITTED_PEN_ENTRIES.remove(recruit.m_20148_());
            return false;
        }
        return true;
    }

    /** Cancels the worker's entry toward the given area. */
    public static void cancelPenEntry(RecruitEntity recruit, int areaId) {
        if (recruit == null) return;
        WorkerRouteRetry.clear(recruit);
        UUID worker = recruit.m_20148_();
        TRANSIT_ARRIVALS.remove(worker);
        // getOrDefault with -1 avoids unboxing a missing entry. The commitment is removed only if
        // it names the given area.
        if (COMMITTED_PEN_ENTRIES.getOrDefault(worker, -1) == areaId) {
            COMMITTED_PEN_ENTRIES.remove(worker);
        }
        PenTransitionClear transition = PEN_TRANSITION_CLEARS.get(worker);
        boolean canceledTransition = transition != null && transition.targetPenId() == areaId;
        if (canceledTransition) PEN_TRANSITION_CLEARS.remove(worker);
        ActivePassage active = ACTIVE_GATES.get(worker);
        // The active record is touched only when it belongs to this area, is a transit entry, or
        // when a transition toward this area was just cancelled. The && binds before the ||.
        if (active == null || active.areaId() != areaId
                && !active.transitEntry() && !canceledTransition) return;
        // A pending approach has opened nothing and is simply dropped.
        if (active.pendingOpen()) {
            ACTIVE_GATES.remove(worker);
            APPROACH_PROGRESS.remove(worker);
        } else {
            // An opened passage stays managed but no longer has a final target.
            ACTIVE_GATES.put(worker, new ActivePassage(active.areaId(), active.dimension(),
                    active.passagePos(), active.openedByWorker(), active.pendingOpen(),
                    active.originInside(), null, active.stateTick(), active.crossedLogged(), active.transitEntry()));
        }
    }

    public static boolean isWorkerInsideArea(RecruitEntity recruit, WorkAreaSavedData.WorkArea area) {
        return recruit != null && area != null && isInsideHorizontal(area, recruit.m_20183_());
    }

    /** Blocks work until the worker is inside the area, moving it toward the inside meanwhile. */
    public static boolean ensureWorkerInsideAreaForTask(
            RecruitEntity recruit, WorkAreaSavedData.WorkArea area, BlockPos preferredInsideTarget) {
        if (recruit == null || area == null || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ActivePassage transit = ACTIVE_GATES.get(recruit.m_20148_());
        if (transit != null && (transit.transitEntry() || transit.openedByWorker())) {
            // A managed passage transaction must finish first.
            return false;
        }
        // Being inside completes both a commitment and a pen-to-pen transition aimed at this area.
        if (isWorkerInsideArea(recruit, area)) {
            if (COMMITTED_PEN_ENTRIES.getOrDefault(recruit.m_20148_(), -1) == area.id()) {
                COMMITTED_PEN_ENTRIES.remove(recruit.m_20148_());
            }
            PenTransitionClear arrivedTransition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
            if (arrivedTransition != null && arrivedTransition.targetPenId() == area.id()) {
                PEN_TRANSITION_CLEARS.remove(recruit.m_20148_());
                LOGGER.debug("[Worker {}][PEN-TRANSITION-LOCK-RELEASE] currentPen=#{} "
                                + "targetPen=#{} workerPos={} | destination entered",
                        recruit.m_20148_(), arrivedTransition.currentPenId(),
                        arrivedTransition.targetPenId(), recruit.m_20183_());
            }
            return true;
        }
        BlockPos insideTarget;
        if (recruit.getRecruitProfession() == RecruitProfession.ANIMAL_FARMER
                && area.type() == WorkAreaType.ANIMAL_PEN) {
            // A preferred target is used only when it lies inside the pen; otherwise the pen
            // centre is used. The commitment makes the tick aim discovery at this pen.
            insideTarget = preferredInsideTarget != null && isInsideHorizontal(area, preferredInsideTarget)
                    ? preferredInsideTarget : penCenterTarget(area);
            COMMITTED_PEN_ENTRIES.put(recruit.m_20148_(), area.id());
            PenTransitionClear transition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
            // A transition toward a different pen is stale once the task asks for this one.
            if (transition != null && transition.targetPenId() != area.id()) {
                LOGGER.debug("[Worker {}][PEN-TRANSITION-CANCEL] currentPen=#{} "
                                + "oldTargetPen=#{} newTargetPen=#{} workerPos={} | task destination changed",
                        recruit.m_20148_(), transition.currentPenId(),
                        transition.targetPenId(), area.id(), recruit.m_20183_());
                PEN_TRANSITION_CLEARS.remove(recruit.m_20148_());
                transition = null;
            }
            // Old gate already locked: nothing remains to clear, and the request below plans the
            // target pen only.
            if (transition != null && transition.targetPenId() == area.id()
                    && transition.currentGateClosed()) {
                if (recruit.f_19797_ % PEN_TRANSITION_CLEAR_DEBUG_INTERVAL == 0) {
                    LOGGER.debug("[Worker {}][SMART-PEN-TRANSITION] phase=ENTER_TARGET "
                                    + "currentPen=#{} targetPen=#{} workerPos={} oldPassage={} "
                                    + "clearPoint={} | old gate locked; planning destination only",
                            recruit.m_20148_(), transition.currentPenId(), transition.targetPenId(),
                            recruit.m_20183_(), transition.passagePos(), transition.clearPoint());
                }
            } else if (transition != null && transition.targetPenId() == area.id()) {
                // While the old pen's passage is still managed, it is cleared before the target pen is entered.
                ActivePassage transitionPassage = ACTIVE_GATES.get(recruit.m_20148_());
                // The old pen's passage record is still live, so the old passage is cleared first.
                // The task stays deferred by returning false.
                if (transitionPassage != null
                        && transitionPassage.areaId() == transition.currentPenId()
                        && transitionPassage.passagePos().equals(transition.passagePos())) {
                    WorkAreaSavedData.WorkArea currentArea = findAssignedAreaById(
                            recruit, level, transition.currentPenId());
                    boolean crossedCurrent = currentArea != null
                            && hasCrossedManagedPassage(recruit, currentArea, transitionPassage);
                    if (crossedCurrent) {
                        moveTowardPenTransitionClearPoint(
                                recruit, level, transitionPassage, transition);
                    }
                    if (recruit.f_19797_ % PEN_TRANSITION_CLEAR_DEBUG_INTERVAL == 0) {
                        LOGGER.debug("[Worker {}][SMART-PEN-TRANSITION] phase=CLEAR_CURRENT "
                                        + "currentPen=#{} targetPen=#{} workerPos={} passage={} "
                                        + "outsideStand={} clearPoint={} crossed={} | destination pen deferred",
                                recruit.m_20148_(), transition.currentPenId(), transition.targetPenId(),
                                recruit.m_20183_(), transition.passagePos(), transition.outsideStand(),
                                transition.clearPoint(), crossedCurrent);
                    }
                    return false;
                }
                // The old passage is no longer managed, so the transition is dropped and rebuilt
                // from whatever pen currently holds the worker.
                PEN_TRANSITION_CLEARS.remove(recruit.m_20148_());
                transition = null;
            }
            if (transition == null) {
                // A worker standing inside another pen first has to leave that pen through its own
                // passage, requested toward the final inside target so the crossing leads outward.
                // The exit clear plan is built from the passage that request took on.
                WorkAreaSavedData.WorkArea currentPen =
                        findContainingOtherAnimalPen(recruit, level, area.id());
                if (currentPen != null) {
                    boolean deferred = ensureGateOpenForPenTarget(
                            recruit, currentPen, insideTarget);
                    ActivePassage currentPassage = ACTIVE_GATES.get(recruit.m_20148_());
                    if (currentPassage != null && currentPassage.areaId() == currentPen.id()) {
                        PenTransitionClear planned = buildPenTransitionClear(
                                level, currentPen, area.id(), currentPassage.passagePos());
                        if (planned != null) {
                            PEN_TRANSITION_CLEARS.put(recruit.m_20148_(), planned);
                            if (recruit.f_19797_ % PEN_TRANSITION_CLEAR_DEBUG_INTERVAL == 0) {
                                LOGGER.debug("[Worker {}][SMART-PEN-TRANSITION] phase=EXIT_CURRENT "
                                                + "currentPen=#{} targetPen=#{} workerPos={} passage={} "
                                                + "outsideStand={} clearPoint={} targetCenter={} | gate-normal corridor locked",
                                        recruit.m_20148_(), currentPen.id(), area.id(),
                                        recruit.m_20183_(), planned.passagePos(), planned.outsideStand(),
                                        planned.clearPoint(), insideTarget);
                            }
                        }
                    }
                    if (!deferred && currentPassage == null && recruit.f_19797_
                            % PEN_TRANSITION_CLEAR_DEBUG_INTERVAL == 0) {
                        LOGGER.debug("[Worker {}][SMART-PEN-TRANSITION] phase=EXIT_CURRENT "
                                        + "currentPen=#{} targetPen=#{} workerPos={} targetCenter={} "
                                        + "| no managed gate yet; task remains deferred",
                                recruit.m_20148_(), currentPen.id(), area.id(), recruit.m_20183_(),
                                insideTarget);
                    }
                    // The old pen needs no managed passage right now, so the worker moves toward
                    // the target directly.
                    if (!deferred) {
                        RecruitPathingUtil.moveToSmart(recruit, Vec3.m_82539_(insideTarget), 0.6D);
                    }
                    return false;
                }
            }
        } else {
            insideTarget = preferredInsideTarget;
            if (insideTarget == null || !isInsideHorizontal(area, insideTarget)) {
                insideTarget = penCenterTarget(area);
            }
        }
        // Other professions, and animal farmers not inside another pen, use the general passage
        // request toward the inside target. The method always returns false here, because the
        // worker is not inside yet.
        boolean deferred = ensurePassageOpenForWorkerTarget(recruit, insideTarget);
        if (!deferred) RecruitPathingUtil.moveToSmart(recruit, Vec3.m_82539_(insideTarget), 0.6D);
        return false;
    }

    /**
     * Returns true when the old record is gone and the new passage may be managed. False defers,
     * while the worker is still moved out of the old passage where needed. The checks run in
     * order: committed-entry lock, pending cancel, not-opened drop, cross logging, exit clear, own
     * occupancy, other recruits, and finally the close.
     */
    private static boolean finishPreviousPassageBeforeSwitch(
            RecruitEntity recruit,
            ServerLevel level,
            ActivePassage previous,
            WorkAreaSavedData.WorkArea nextArea,
            BlockPos nextPassage,
            BlockPos nextTarget,
            boolean nextIsTransit
    ) {
        WorkAreaSavedData.WorkArea previousArea = findAssignedAreaById(recruit, level, previous.areaId());
        boolean previousCrossed = previousArea != null && hasCrossedManagedPassage(recruit, previousArea, previous);
        Integer committedAreaId = COMMITTED_PEN_ENTRIES.get(recruit.m_20148_());
        // For example, a worker committed to pen 4 has not yet crossed it. A transit request for
        // the same target replaces pen 4's record only while that passage is still pending. An
        // opened pen 4 passage, or a request for a different target, keeps the lock.
        if (committedAreaId != null
                && committedAreaId == previous.areaId()
                && !previousCrossed
                // An uncrossed committed pen entry is only replaced by a transit toward the same
                // target while its own passage is still pending.
                && (!previous.pendingOpen() || !nextIsTransit
                || !nextTarget.equals(previous.finalTarget()))) {
            if (recruit.f_19797_ % 20 == 0) {
                LOGGER.debug("[Worker {}][PEN-ENTRY-LOCK] profession={} area=#{} passage={} "
                                + "current={} ignoredNextArea=#{} nextPassage={} | finish entry toward center first",
                        recruit.m_20148_(), recruit.getRecruitProfession(), previous.areaId(),
                        previous.passagePos(), recruit.m_20183_(), nextArea.id(), nextPassage);
            }
            return false;
        }
        // A pending record has opened nothing, so it can be dropped at once.
        if (previous.pendingOpen()) {
            ACTIVE_GATES.remove(recruit.m_20148_());
            LOGGER.debug(
                    "[Worker {}][PASSAGE-SWITCH] profession={} oldArea=#{} oldPassage={} -> newArea=#{} newType={} newPassage={} reason=pending-cancelled target={}",
                    recruit.m_20148_(),
                    recruit.getRecruitProfession(),
                    previous.areaId(),
                    previous.passagePos(),
                    nextArea.id(),
                    nextArea.type(),
                    nextPassage,
                    nextTarget
            );
            return true;
        }
        // A passage this worker did not open is not its to close.
        if (!previous.openedByWorker()) {
            ACTIVE_GATES.remove(recruit.m_20148_());
            return true;
        }

        // The updated record is stored right away, so the cross is logged once even if the switch
        // is deferred below.
        if (previousCrossed && !previous.crossedLogged()) {
            LOGGER.debug(
                    "[Worker {}][PASSAGE-CROSS] profession={} area=#{} type={} passage={} current={} target={} openTicks={} reason=switch",
                    recruit.m_20148_(),
                    recruit.getRecruitProfession(),
                    previous.areaId(),
                    previousArea != null ? previousArea.type() : null,
                    previous.passagePos(),
                    recruit.m_20183_(),
                    previous.finalTarget(),
                    Math.max(0, recruit.f_19797_ - previous.stateTick())
            );
            previous = new ActivePassage(
                    previous.areaId(), previous.dimension(), previous.passagePos(),
                    previous.openedByWorker(), previous.pendingOpen(), previous.originInside(),
                    previous.finalTarget(), previous.stateTick(), true, previous.transitEntry());
            ACTIVE_GATES.put(recruit.m_20148_(), previous);
        }

        PenTransitionClear transition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
        // A crossed old pen exit must be fully cleared before switching, so the worker does not
        // turn back through it.
        if (previousCrossed && transition != null
                && transition.currentPenId() == previous.areaId()
                && !isPenTransitionClearComplete(recruit, previous, transition)) {
            if (!moveTowardPenTransitionClearPoint(recruit, level, previous, transition)
                    && previousArea != null) {
                moveTowardPassageExit(
                        recruit, level, previousArea, previous.passagePos(), previous.originInside(),
                        previous.finalTarget());
            }
            logSwitchDeferred(recruit, previous, nextArea, nextPassage, "transition-clear");
            return false;
        }
        if (passageOccupiedByRecruit(recruit, previous.passagePos())) {
            if (previousArea != null) {
                moveTowardPassageExit(
                        recruit,
                        level,
                        previousArea,
                        previous.passagePos(),
                        previous.originInside(),
                        previous.finalTarget()
                );
            }
            logSwitchDeferred(recruit, previous, nextArea, nextPassage, "worker-in-passage");
            return false;
        }

        // Another live recruit in the opening also defers the switch, so the passage is not closed
        // on top of it.
        if (anotherRecruitInPassage(recruit, level, previous.passagePos())) {
            logSwitchDeferred(recruit, previous, nextArea, nextPassage, "another-recruit-in-passage");
            return false;
        }

        BlockState oldState = level.m_8055_(previous.passagePos());
        if (isSupportedPassage(oldState)
                && oldState.m_61138_(BlockStateProperties.f_61446_)
                && oldState.m_61143_(BlockStateProperties.f_61446_)) {
            // Only a crossed passage counts as a success that clears its cooldown and teaches
            // route memory.
            if (previousArea != null && previousCrossed) {
                clearPassageRouteFailure(recruit, level, previousArea, previous.passagePos());
                rememberSuccessfulPassageRoute(recruit, level, previousArea, previous.passagePos());
            }
            setPassageOpen(level, previous.passagePos(), false, recruit.m_20148_());
            LOGGER.debug(
                    "[Worker {}][PASSAGE-CLOSE] profession={} area=#{} passage={} kind={} crossed={} workerInPassage=false openTicks={} reason=switch forceCleanup=false",
                    recruit.m_20148_(),
                    recruit.getRecruitProfession(),
                    previous.areaId(),
                    previous.passagePos(),
                    passageKind(oldState),
                    previousCrossed,
                    Math.max(0, recruit.f_19797_ - previous.stateTick())
            );
        }
        ACTIVE_GATES.remove(recruit.m_20148_());
        PenTransitionClear closedTransition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
        // Closing the crossed old pen passage here locks that pen the same way a normal close
        // does.
        if (previousCrossed && closedTransition != null
                && closedTransition.currentPenId() == previous.areaId()) {
            PenTransitionClear lockedTransition = closedTransition.markCurrentGateClosed();
            PEN_TRANSITION_CLEARS.put(recruit.m_20148_(), lockedTransition);
            LOGGER.debug("[Worker {}][PEN-TRANSITION-CLEAR] currentPen=#{} targetPen=#{} "
                            + "passage={} workerPos={} outsideStand={} clearPoint={} "
                            + "oldGateLocked=true | current entrance closed during switch; destination may proceed",
                    recruit.m_20148_(), lockedTransition.currentPenId(),
                    lockedTransition.targetPenId(), previous.passagePos(),
                    recruit.m_20183_(), lockedTransition.outsideStand(), lockedTransition.clearPoint());
        }
        LOGGER.debug(
                "[Worker {}][PASSAGE-SWITCH] profession={} oldArea=#{} oldPassage={} -> newArea=#{} newType={} newPassage={} reason=previous-closed target={}",
                recruit.m_20148_(),
                recruit.getRecruitProfession(),
                previous.areaId(),
                previous.passagePos(),
                nextArea.id(),
                nextArea.type(),
                nextPassage,
                nextTarget
        );
        return true;
    }

    private static void logSwitchDeferred(
            RecruitEntity recruit,
            ActivePassage previous,
            WorkAreaSavedData.WorkArea nextArea,
            BlockPos nextPassage,
            String reason
    ) {
        // Deferral logs are limited to one every 20 ticks.
        if (recruit.f_19797_ % 20 == 0) {
            LOGGER.debug(
                    "[Worker {}][PASSAGE-SWITCH] profession={} oldArea=#{} oldPassage={} -> newArea=#{} newType={} newPassage={} reason={} deferred=true",
                    recruit.m_20148_(),
                    recruit.getRecruitProfession(),
                    previous.areaId(),
                    previous.passagePos(),
                    nextArea.id(),
                    nextArea.type(),
                    nextPassage,
                    reason
            );
        }
    }

    private static boolean resolveOriginInsideForOpening(RecruitEntity recruit,
                                                         ServerLevel level,
                                                         WorkAreaSavedData.WorkArea area,
                                                         BlockPos passagePos,
                                                         ActivePassage previous) {
        BlockPos current = recruit.m_20183_();
        BlockPos insideStand = findStablePassageSideStand(level, area, passagePos, true);
        BlockPos outsideStand = findStablePassageSideStand(level, area, passagePos, false);
        boolean samePendingApproach = previous != null
                && previous.areaId() == area.id()
                && previous.passagePos().equals(passagePos)
                && previous.pendingOpen();
        // A pending origin is carried over only from a pending approach to this same passage of
        // this same area.
        return resolvePassageOriginInside(
                area, current, passagePos, insideStand, outsideStand,
                samePendingApproach ? previous.originInside() : null);
    }

    /**
     * Near the passage, the clearly nearer side stand decides the origin side; otherwise an
     * already accepted pending origin is kept.
     */
    static boolean resolvePassageOriginInside(
            WorkAreaSavedData.WorkArea area,
            BlockPos current,
            BlockPos passagePos,
            BlockPos insideStand,
            BlockPos outsideStand,
            Boolean pendingOrigin) {
        // Beyond contact, the bounds decide the side. At contact, stand distances that differ by
        // more than 0.25 decide. For example, squared distances of 1 to the inside stand and 4 to
        // the outside stand give inside. Equal distances fall back to the pending origin, then to
        // the bounds.
        if (!isAtPassageContact(current, passagePos)) return isInsideHorizontal(area, current);
        if (insideStand != null && outsideStand != null) {
            double insideDistance = current.m_123331_(insideStand);
            double outsideDistance = current.m_123331_(outsideStand);
            if (Math.abs(insideDistance - outsideDistance) > 0.25) {
                return insideDistance < outsideDistance;
            }
        }
        return pendingOrigin != null ? pendingOrigin : isInsideHorizontal(area, current);
    }

    private static boolean hasCrossedManagedPassage(
            RecruitEntity recruit, WorkAreaSavedData.WorkArea area, ActivePassage active) {
        PenTransitionClear transition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
        // Facing is read from the live block each call, so a rotated or replaced gate changes the
        // verdict.
        return hasCrossedManagedPassage(levelStateFacing(recruit, active.passagePos()), area,
                recruit.m_20183_(), active, transition);
    }

    /**
     * While the exit of an old pen is being cleared, crossing also requires being outside
     * the pen horizontally.
     */
    static boolean hasCrossedManagedPassage(
            Direction facing, WorkAreaSavedData.WorkArea area, BlockPos current,
            ActivePassage active, PenTransitionClear transition) {
        // Applies to an unlocked exit clear from the same pen and passage when the worker started
        // inside, outside of transit. The side test alone could pass while the worker is still
        // within the pen bounds.
        if (transition != null && active.originInside() && !active.transitEntry()
                && !transition.currentGateClosed()
                && transition.currentPenId() == active.areaId()
                && transition.passagePos().equals(active.passagePos())) {
            return !isInsideHorizontal(area, current)
                    && hasCrossedPassageSide(
                    facing, area, active.passagePos(), current, active.originInside());
        }
        return hasCrossedPassageSide(
                facing, area, active.passagePos(), current, active.originInside());
    }

    private static Direction levelStateFacing(RecruitEntity recruit, BlockPos passage) {
        BlockState state = recruit.m_9236_().m_8055_(passage);
        // Null when the block has no facing property; callers then fall back to area bounds.
        return state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61143_(BlockStateProperties.f_61374_) : null;
    }

    static Direction passageInsideDirection(
            WorkAreaSavedData.WorkArea area, BlockPos passage, Direction facing) {
        if (facing == null) return null;
        // Projects the vector from passage to area centre onto the facing, using its x step
        // m_122429_ and z step m_122431_. For example, passage x 10, centre x 15, facing x step
        // -1: inward = 5 × -1 = -5, so m_122424_ of facing points inward. Zero gives null.
        int inward = (area.centerX() - passage.m_123341_()) * facing.m_122429_()
                + (area.centerZ() - passage.m_123343_()) * facing.m_122431_();
        if (inward == 0) return null;
        return inward > 0 ? facing : facing.m_122424_();
    }

    /** Whether current lies on the side of the passage opposite to the origin side. */
    static boolean hasCrossedPassageSide(
            Direction facing, WorkAreaSavedData.WorkArea area, BlockPos passage, BlockPos current,
            boolean originInside) {
        Direction inward = passageInsideDirection(area, passage, facing);
        // Without an inward direction, the bounds decide. Otherwise the sign along inward decides:
        // starting inside needs a negative value, starting outside a positive one. A position
        // level with the passage (0) never counts as crossed.
        if (inward == null) return isInsideHorizontal(area, current) != originInside;
        int side = (current.m_123341_() - passage.m_123341_()) * inward.m_122429_()
                + (current.m_123343_() - passage.m_123343_()) * inward.m_122431_();
        return originInside ? side < 0 : side > 0;
    }

    private static boolean isAtPassageContact(RecruitEntity recruit, BlockPos passagePos) {
        return isAtPassageContact(recruit.m_20183_(), passagePos);
    }

    private static boolean isAtPassageContact(BlockPos current, BlockPos passagePos) {
        int dx = current.m_123341_() - passagePos.m_123341_();
        int dy = Math.abs(current.m_123342_() - passagePos.m_123342_());
        int dz = current.m_123343_() - passagePos.m_123343_();
        // More than one block above or below never counts as contact.
        if (dy > 1) return false;
        int horizontalBlockSqr = dx * dx + dz * dz;
        // Contact reaches squared horizontal offset 5. For example, an offset of (2,1) gives 5 and
        // is contact, while (2,2) gives 8 and is not. An offset of (0,0) also counts.
        return horizontalBlockSqr <= PASSAGE_CONTACT_BLOCK_SQR;
    }

    private static boolean isAlignedWithPassage(RecruitEntity recruit, BlockState state, BlockPos passagePos) {
        // Without a facing property, any position counts as aligned.
        if (!state.m_61138_(BlockStateProperties.f_61374_)) return true;
        Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
        double lateralDistance;
        // Facing on the X axis means the opening is crossed along X, so the lateral offset is
        // measured on Z from the block centre, and the other way round. For example, passage z 5
        // and worker z 6.2 gives |6.2 − 5 − 0.5| = 0.7, which is aligned, since the limit is 0.75.
        if (facing.m_122434_() == Direction.Axis.X) {
            lateralDistance = Math.abs(recruit.m_20189_() - passagePos.m_123343_() - 0.5D);
        } else {
            lateralDistance = Math.abs(recruit.m_20185_() - passagePos.m_123341_() - 0.5D);
        }
        return lateralDistance <= 0.75D;
    }

    /**
     * Returns true only when it closed the passage. Records this worker cannot close are dropped
     * with false: block gone, not opened by the worker, or already shut. A pending record survives
     * unless forceCleanup is set. Without force, closing waits until the worker has crossed and
     * both it and other recruits are out of the opening.
     */
    private static boolean closeManagedGateIfSafe(RecruitEntity recruit, ServerLevel level, boolean forceCleanup) {
        ActivePassage active = ACTIVE_GATES.get(recruit.m_20148_());
        if (active == null) return false;

        BlockState state = level.m_8055_(active.passagePos());
        if (!isSupportedPassage(state) || !state.m_61138_(BlockStateProperties.f_61446_)) {
            ACTIVE_GATES.remove(recruit.m_20148_());
            return false;
        }
        if (active.pendingOpen()) {
            if (forceCleanup) ACTIVE_GATES.remove(recruit.m_20148_());
            return false;
        }
        if (!active.openedByWorker()) {
            ACTIVE_GATES.remove(recruit.m_20148_());
            return false;
        }
        if (!state.m_61143_(BlockStateProperties.f_61446_)) {
            ACTIVE_GATES.remove(recruit.m_20148_());
            return false;
        }

        WorkAreaSavedData.WorkArea area = findAssignedAreaById(recruit, level, active.areaId());
        boolean crossed = area != null && hasCrossedManagedPassage(recruit, area, active);
        int openTicks = Math.max(0, recruit.f_19797_ - active.stateTick());

        boolean workerInPassage = passageOccupiedByRecruit(recruit, active.passagePos());
        // Cross logging and the crossedLogged update happen even when the close is then deferred.
        if (crossed && !active.crossedLogged()) {
            LOGGER.debug(
                    "[Worker {}][PASSAGE-CROSS] profession={} area=#{} type={} passage={} current={} target={} openTicks={}",
                    recruit.m_20148_(),
                    recruit.getRecruitProfession(),
                    active.areaId(),
                    area != null ? area.type() : null,
                    active.passagePos(),
                    recruit.m_20183_(),
                    active.finalTarget(),
                    openTicks
            );
            active = new ActivePassage(
                    active.areaId(), active.dimension(), active.passagePos(), active.openedByWorker(),
                    active.pendingOpen(), active.originInside(), active.finalTarget(),
                    active.stateTick(), true, active.transitEntry());
            ACTIVE_GATES.put(recruit.m_20148_(), active);
        }
        // forceCleanup skips all three waits and closes even with someone in the opening.
        if (!forceCleanup) {
            if (workerInPassage) return false;
            if (anotherRecruitInPassage(recruit, level, active.passagePos())) return false;
            if (!crossed) return false;
        }
        String closeReason = forceCleanup ? "cleanup" : "crossed-clear";
        // Only a genuine crossing clears the cooldown and teaches route memory; a forced close of
        // an uncrossed passage does neither.
        if (area != null && crossed) {
            clearPassageRouteFailure(recruit, level, area, active.passagePos());
            rememberSuccessfulPassageRoute(recruit, level, area, active.passagePos());
        }
        setPassageOpen(level, active.passagePos(), false, recruit.m_20148_());

        LOGGER.debug(
                "[Worker {}][PASSAGE-CLOSE] profession={} area=#{} type={} passage={} kind={} crossed={} workerInPassage={} openTicks={} reason={} forceCleanup={}",
                recruit.m_20148_(),
                recruit.getRecruitProfession(),
                active.areaId(),
                area != null ? area.type() : null,
                active.passagePos(),
                passageKind(state),
                crossed,
                workerInPassage,
                openTicks,
                closeReason,
                forceCleanup
        );

        ACTIVE_GATES.remove(recruit.m_20148_());
        // A crossed transit entry becomes a TransitArrival, so the entrance is not reused as the
        // exit and staging can begin. A forced close creates none.
        if (crossed && active.transitEntry() && active.finalTarget() != null && !forceCleanup) {
            TRANSIT_ARRIVALS.put(recruit.m_20148_(), new TransitArrival(
                    active.areaId(), active.passagePos(), active.finalTarget()));
        }
        PenTransitionClear transition = PEN_TRANSITION_CLEARS.get(recruit.m_20148_());
        // Closing the old pen's passage after crossing locks that pen for the rest of the
        // pen-to-pen move.
        if (crossed && transition != null && transition.currentPenId() == active.areaId()) {
            PenTransitionClear lockedTransition = transition.markCurrentGateClosed();
            PEN_TRANSITION_CLEARS.put(recruit.m_20148_(), lockedTransition);
            LOGGER.debug("[Worker {}][PEN-TRANSITION-CLEAR] currentPen=#{} targetPen=#{} "
                            + "passage={} workerPos={} outsideStand={} clearPoint={} "
                            + "oldGateLocked=true | current entrance closed; destination may proceed",
                    recruit.m_20148_(), lockedTransition.currentPenId(),
                    lockedTransition.targetPenId(), active.passagePos(),
                    recruit.m_20183_(), lockedTransition.outsideStand(),
                    lockedTransition.clearPoint());
        }
        // Crossing the committed pen's passage fulfils the commitment.
        if (crossed && COMMITTED_PEN_ENTRIES.getOrDefault(recruit.m_20148_(), -1) == active.areaId()) {
            COMMITTED_PEN_ENTRIES.remove(recruit.m_20148_());
        }
        return true;
    }

    private static void clearPassageRouteFailure(RecruitEntity recruit, ServerLevel level,
                                                 WorkAreaSavedData.WorkArea area, BlockPos passage) {
        if (recruit.getOwnerUUID() == null) return;
        RouteFailureKey key = new RouteFailureKey(
                recruit.getOwnerUUID(), level.m_46472_().m_135782_().toString(),
                area.id(), passage.m_7949_());
        ROUTE_FAILURES.remove(key);
        FAILED_PASSAGES_UNTIL.remove(key);
        APPROACH_PROGRESS.remove(recruit.m_20148_());
    }

    /**
     * Gives up on a pending approach that stops closing in. For example, the first call stores
     * distance 12 at tick 100. Reaching 11.2 counts as progress (below 11.25) and restarts the
     * clock. If the best stays at 12 until tick 250, 150 ticks later, a failure is recorded and
     * true is returned.
     */
    private static boolean abandonStalledPassageApproach(RecruitEntity recruit, ServerLevel level,
                                                         WorkAreaSavedData.WorkArea area,
                                                         ActivePassage active) {
        double distance = Math.sqrt(recruit.m_20238_(Vec3.m_82539_(active.passagePos())));
        PassageApproachProgress progress = APPROACH_PROGRESS.get(recruit.m_20148_());
        // The first measurement for a passage only records a baseline and never counts as a stall.
        if (progress == null || !progress.passage().equals(active.passagePos())) {
            APPROACH_PROGRESS.put(recruit.m_20148_(),
                    new PassageApproachProgress(active.passagePos(), distance, recruit.f_19797_));
            return false;
        }
        if (distance < progress.bestDistance() - 0.75D) {
            APPROACH_PROGRESS.put(recruit.m_20148_(),
                    new PassageApproachProgress(active.passagePos(), distance, recruit.f_19797_));
            return false;
        }
        if (recruit.f_19797_ - progress.lastProgressTick() < PASSAGE_APPROACH_STALL_TICKS) {
            return false;
        }

        recordPassageRouteFailure(recruit, level, area, active.passagePos());
        ACTIVE_GATES.remove(recruit.m_20148_());
        APPROACH_PROGRESS.remove(recruit.m_20148_());
        // Navigation stops so the worker does not keep walking toward the abandoned passage.
        recruit.m_21573_().m_26573_();
        LOGGER.debug("[Worker {}][PASSAGE-APPROACH-STALL] area=#{} passage={} current={} target={} | temporarily trying other entrances",
                recruit.m_20148_(), area.id(), active.passagePos(),
                recruit.m_20183_(), active.finalTarget());
        return true;
    }

    private static boolean isTemporarilyFailedPassage(RecruitEntity recruit, ServerLevel level,
                                                      WorkAreaSavedData.WorkArea area, BlockPos passage) {
        if (recruit.getOwnerUUID() == null) return false;
        RouteFailureKey key = new RouteFailureKey(
                recruit.getOwnerUUID(), level.m_46472_().m_135782_().toString(),
                area.id(), passage.m_7949_());
        Long until = FAILED_PASSAGES_UNTIL.get(key);
        if (until == null) return false;
        // An expired cooldown is removed on lookup and reports false.
        if (level.m_46467_() >= until) {
            FAILED_PASSAGES_UNTIL.remove(key);
            return false;
        }
        return true;
    }

    /**
     * Ends an opened passage that was not crossed within the timeout. It records a failure, closes
     * the passage if it is still open, and drops the record and progress. Unlike a normal close,
     * it does not touch the transit arrival, exit clear or commitment.
     */
    private static void abandonManagedPassageAfterCrossTimeout(RecruitEntity recruit, ServerLevel level,
                                                               WorkAreaSavedData.WorkArea area, ActivePassage active) {
        BlockState state = level.m_8055_(active.passagePos());
        int openTicks = Math.max(0, recruit.f_19797_ - active.stateTick());

        if (area != null) {
            recordPassageRouteFailure(recruit, level, area, active.passagePos());
        }

        if (isSupportedPassage(state) && state.m_61138_(BlockStateProperties.f_61446_) && state.m_61143_(BlockStateProperties.f_61446_)) {
            setPassageOpen(level, active.passagePos(), false, recruit.m_20148_());
        }

        LOGGER.debug(
                "[Worker {}][PASSAGE-CROSS-TIMEOUT] profession={} area=#{} type={} passage={} current={} target={} openTicks={} | genuine traversal failure; route failure recorded",
                recruit.m_20148_(),
                recruit.getRecruitProfession(),
                active.areaId(),
                area != null ? area.type() : null,
                active.passagePos(),
                recruit.m_20183_(),
                active.finalTarget(),
                openTicks
        );
        LOGGER.debug(
                "[Worker {}][PASSAGE-CLOSE] profession={} area=#{} type={} passage={} kind={} crossed=false workerInPassage={} openTicks={} reason=cross-timeout forceCleanup=false",
                recruit.m_20148_(),
                recruit.getRecruitProfession(),
                active.areaId(),
                area != null ? area.type() : null,
                active.passagePos(),
                passageKind(state),
                passageOccupiedByRecruit(recruit, active.passagePos()),
                openTicks
        );
        ACTIVE_GATES.remove(recruit.m_20148_());
        APPROACH_PROGRESS.remove(recruit.m_20148_());
    }

    private static void recordPassageRouteFailure(RecruitEntity recruit, ServerLevel level,
                                                  WorkAreaSavedData.WorkArea area, BlockPos passage) {
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null) return;
        String dimension = level.m_46472_().m_135782_().toString();
        RouteFailureKey key = new RouteFailureKey(
                recruit.getOwnerUUID(), dimension, area.id(), passage.m_7949_());
        // Expired cooldowns of all keys are purged before the new one is set, which keeps the map
        // from growing.
        FAILED_PASSAGES_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= level.m_46467_());
        FAILED_PASSAGES_UNTIL.put(key, level.m_46467_() + FAILED_PASSAGE_RETRY_TICKS);
        // For example, the first two failures only log counts 1/3 and 2/3. The third reaches the
        // limit: if route memory still names this passage, it is invalidated, and the count is
        // reset. Each failure also restarts the 200-tick cooldown.
        int failures = ROUTE_FAILURES.merge(key, 1, Integer::sum);
        if (failures < ROUTE_FAILURE_LIMIT) {
            LOGGER.debug("[Worker {}][ROUTE-CACHE-FAIL] area=#{} passage={} failures={}/{}",
                    recruit.m_20148_(), area.id(), passage, failures, ROUTE_FAILURE_LIMIT);
            return;
        }

        WorkerRouteMemorySavedData memory = WorkerRouteMemorySavedData.get(recruit.m_20194_());
        WorkerRouteMemorySavedData.PassageMemory remembered =
                memory.getPassage(recruit.getOwnerUUID(), dimension, area);
        if (remembered != null && passage.equals(remembered.passage())) {
            memory.invalidatePassage(recruit.getOwnerUUID(), dimension, area);
            LOGGER.debug("[Worker {}][ROUTE-CACHE-INVALIDATE] profession={} area=#{} type={} passage={} | {} genuine crossing failures; rescan next trip",
                    recruit.m_20148_(), recruit.getRecruitProfession(), area.id(), area.type(),
                    passage, failures);
        }
        ROUTE_FAILURES.remove(key);
    }

    /**
     * With a direct direction, navigation stops and the move control aims 1.75 blocks past the
     * block centre. For example, passage (10,64,5) with x step 1 targets (12.25,64,5.5). Without a
     * direction, the worker paths to the remembered stand on the destination side, or else to a
     * free exit stand. If neither exists, nothing is issued.
     */
    private static void moveTowardPassageCrossStand(
            RecruitEntity recruit,
            ServerLevel level,
            WorkAreaSavedData.WorkArea area,
            BlockPos passagePos,
            boolean originInside,
            BlockPos finalTarget
    ) {
        boolean destinationInside = !originInside;
        Direction direction = directPassageCrossDirection(
                level, area, passagePos, destinationInside, finalTarget);
        if (direction == null) {
            BlockPos crossStand = rememberedPassageStand(
                    recruit, level, area, passagePos, destinationInside);
            if (crossStand == null) {
                crossStand = findPassageExitStand(
                        recruit, level, area, passagePos, originInside, finalTarget);
            }
            if (crossStand != null) {
                recruit.m_21573_().m_26519_(
                        crossStand.m_123341_() + 0.5D,
                        crossStand.m_123342_(),
                        crossStand.m_123343_() + 0.5D,
                        0.6D
                );
            }
            return;
        }

        double targetX = passagePos.m_123341_() + 0.5D
                + direction.m_122429_() * PASSAGE_DIRECT_STEP_DISTANCE;
        double targetY = passagePos.m_123342_();
        double targetZ = passagePos.m_123343_() + 0.5D
                + direction.m_122431_() * PASSAGE_DIRECT_STEP_DISTANCE;

        // Stop pathfinding and step straight through the opening along the passage normal.
        recruit.m_21573_().m_26573_();
        recruit.m_21566_().m_6849_(targetX, targetY, targetZ, PASSAGE_DIRECT_STEP_SPEED);
        recruit.m_21563_().m_24946_(targetX, targetY + recruit.m_20192_(), targetZ);

        if (recruit.f_19797_ % PASSAGE_DIRECT_STEP_DEBUG_INTERVAL == 0) {
            LOGGER.debug(
                    "[Worker {}][PASSAGE-CROSS-COMMIT][PASSAGE-DIRECT-STEP] profession={} area=#{} "
                            + "type={} passage={} current={} direction={} destinationInside={} "
                            + "directTarget=({},{},{}) finalTarget={}",
                    recruit.m_20148_(), recruit.getRecruitProfession(), area.id(), area.type(),
                    passagePos, recruit.m_20183_(), direction, destinationInside,
                    String.format(Locale.ROOT, "%.2f", targetX),
                    String.format(Locale.ROOT, "%.2f", targetY),
                    String.format(Locale.ROOT, "%.2f", targetZ),
                    finalTarget
            );
        }
    }

    private static Direction directPassageCrossDirection(
            ServerLevel level, WorkAreaSavedData.WorkArea area, BlockPos passagePos,
            boolean destinationInside, BlockPos finalTarget) {
        Direction best = null;
        double bestScore = Double.MAX_VALUE;
        // The centre is computed before the early return because the fallback scoring below uses
        // it.
        BlockPos center = areaCenterTarget(area);
        BlockState passageState = level.m_8055_(passagePos);
        Direction inward = passageInsideDirection(area, passagePos,
                passageState.m_61138_(BlockStateProperties.f_61374_)
                        ? passageState.m_61143_(BlockStateProperties.f_61374_) : null);
        // A facing that gives an inward direction decides at once: that direction to go in, or the
        // reversed one to go out.
        if (inward != null) return destinationInside ? inward : inward.m_122424_();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Otherwise each horizontal direction on the passage normal whose neighbour lies on
            // the destination side is scored. Going in, the neighbour nearest the centre wins.
            // Going out, the one nearest the final target wins, or the one farthest from the
            // centre when there is no target.
            if (!isPassageNormal(passageState, direction)) continue;
            BlockPos adjacent = passagePos.m_121945_(direction);
            if (isInsideHorizontal(area, adjacent) != destinationInside) continue;
            double score;
            if (destinationInside) {
                score = adjacent.m_123331_(center);
            } else if (finalTarget != null) {
                score = adjacent.m_123331_(finalTarget);
            } else {
                score = -adjacent.m_123331_(center);
            }
            if (score < bestScore) {
                bestScore = score;
                best = direction;
            }
        }
        if (best != null) return best;

        // No neighbour fits, so the vector to the centre, to the target, or away from the centre
        // is used instead. It is snapped onto the facing axis if there is one, and otherwise onto
        // the larger horizontal component.
        int dx;
        int dz;
        if (destinationInside) {
            dx = center.m_123341_() - passagePos.m_123341_();
            dz = center.m_123343_() - passagePos.m_123343_();
        } else if (finalTarget != null) {
            dx = finalTarget.m_123341_() - passagePos.m_123341_();
            dz = finalTarget.m_123343_() - passagePos.m_123343_();
        } else {
            dx = passagePos.m_123341_() - center.m_123341_();
            dz = passagePos.m_123343_() - center.m_123343_();
        }
        if (dx == 0 && dz == 0) return null;
        if (passageState.m_61138_(BlockStateProperties.f_61374_)) {
            Direction facing = passageState.m_61143_(BlockStateProperties.f_61374_);
            int toward = facing.m_122429_() * dx + facing.m_122431_() * dz;
            return toward >= 0 ? facing : facing.m_122424_();
        }
        // For example, dx 3 and dz -5: |3| < |5|, so z decides and negative z gives NORTH. Ties go
        // to the x axis.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Paths to the stand on the origin side, preferring the stand stored in route memory.
     * Navigation is stopped when no stand exists or when the path is neither complete nor a useful
     * partial one.
     */
    private static void moveTowardPassageContact(
            RecruitEntity recruit, ServerLevel level, WorkAreaSavedData.WorkArea pen,
            BlockPos passagePos, boolean originInside) {
        BlockPos preferred = rememberedPassageStand(
                recruit, level, pen, passagePos, originInside);
        if (preferred == null) {
            preferred = findStablePassageSideStand(level, pen, passagePos, originInside);
        }
        if (preferred != null) {
            Path path = recruit.getActiveNavigation().m_7864_(preferred, 0);
            boolean exact = path != null && path.m_77403_();
            boolean usable = exact || RecruitPathingUtil.isUsefulPartialPath(recruit, path, preferred);
            boolean accepted = usable && recruit.getActiveNavigation().m_26536_(path, 0.6D);
            if (recruit.f_19797_ % SMART_GATE_DEBUG_INTERVAL == 0) {
                LOGGER.debug(
                        "[Worker {}][SMART-PATH-APPROACH] profession={} area=#{} passage={} "
                                + "current={} stand={} accepted={} direct={} chosen={} checked={}",
                        recruit.m_20148_(),
                        recruit.getRecruitProfession(),
                        pen.id(),
                        passagePos,
                        recruit.m_20183_(),
                        preferred,
                        accepted,
                        exact,
                        preferred,
                        1
                );
            }
            if (!accepted) {
                recruit.getActiveNavigation().m_26573_();
            }
            return;
        }
        recruit.getActiveNavigation().m_26573_();
    }

    private static boolean isPenTransitionClearComplete(
            RecruitEntity recruit, ActivePassage active, PenTransitionClear transition) {
        // Counts as complete when the records do not match, since there is nothing to clear, or
        // when the body no longer overlaps the opening.
        if (recruit == null || active == null || transition == null
                || transition.currentPenId() != active.areaId()) return true;
        return !passageOccupiedByRecruit(recruit, active.passagePos());
    }

    private static boolean moveTowardPenTransitionClearPoint(
            RecruitEntity recruit, ServerLevel level, ActivePassage active,
            PenTransitionClear transition) {
        // Bypasses pathfinding and drives the move control straight at the clear point. False is
        // returned only on a record mismatch or when isSafeStand rejects the point, so the caller
        // can use the exit stand instead.
        if (active == null || transition == null
                || active.areaId() != transition.currentPenId()) return false;
        BlockPos clear = transition.clearPoint();
        if (!RecruitPathingUtil.isSafeStand(level, clear)) return false;
        double x = clear.m_123341_() + 0.5D;
        double y = clear.m_123342_();
        double z = clear.m_123343_() + 0.5D;
        recruit.m_21573_().m_26573_();
        recruit.m_21566_().m_6849_(x, y, z, PEN_TRANSITION_CLEAR_SPEED);
        recruit.m_21563_().m_24946_(x, y + recruit.m_20192_(), z);
        if (recruit.f_19797_ % PEN_TRANSITION_CLEAR_DEBUG_INTERVAL == 0) {
            LOGGER.debug("[Worker {}][PEN-TRANSITION-CLEAR-COMMIT] currentPen=#{} "
                            + "targetPen=#{} passage={} current={} clearPoint={} gateOccupied={}",
                    recruit.m_20148_(), transition.currentPenId(), transition.targetPenId(),
                    active.passagePos(), recruit.m_20183_(), clear,
                    passageOccupiedByRecruit(recruit, active.passagePos()));
        }
        return true;
    }

    private static PenTransitionClear buildPenTransitionClear(
            ServerLevel level, WorkAreaSavedData.WorkArea currentPen,
            int targetPenId, BlockPos passagePos) {
        // Without an outside stand or clear point no plan exists, and the caller proceeds without
        // an exit clear.
        BlockPos outside = findStablePassageSideStand(level, currentPen, passagePos, false);
        if (outside == null) return null;
        BlockPos clear = findPenTransitionClearPoint(level, currentPen, passagePos, outside);
        if (clear == null) return null;
        return new PenTransitionClear(currentPen.id(), targetPenId,
                passagePos.m_7949_(), outside.m_7949_(), clear.m_7949_(), false);
    }

    private static BlockPos findPenTransitionClearPoint(
            ServerLevel level, WorkAreaSavedData.WorkArea currentPen,
            BlockPos passagePos, BlockPos outsideStand) {
        // Only the direction of the outside stand from the passage is kept, one step per axis.
        int dx = Integer.compare(outsideStand.m_123341_(), passagePos.m_123341_());
        int dz = Integer.compare(outsideStand.m_123343_(), passagePos.m_123343_());
        if (dx == 0 && dz == 0) return outsideStand.m_7949_();
        // A diagonal offset is snapped to its larger axis, with ties going to x. For example, an
        // offset of (2,1) keeps only x.
        if (dx != 0 && dz != 0) {
            int absX = Math.abs(outsideStand.m_123341_() - passagePos.m_123341_());
            int absZ = Math.abs(outsideStand.m_123343_() - passagePos.m_123343_());
            if (absX >= absZ) dz = 0; else dx = 0;
        }
        // Farther points are tried first, straight ahead before the sides. For example, passage
        // (5,_,0) with the stand toward −z tries (5,−2), (4,−2), (6,−2), then the same at −1. A
        // candidate must lie outside the pen and pass isSafeStand, at the stand's height.
        for (int forward = PEN_TRANSITION_CLEAR_BLOCKS; forward >= 1; forward--) {
            for (int lateral : new int[]{0, -1, 1}) {
                int x = passagePos.m_123341_() + dx * forward + (dz != 0 ? lateral : 0);
                int z = passagePos.m_123343_() + dz * forward + (dx != 0 ? lateral : 0);
                BlockPos candidate = new BlockPos(x, outsideStand.m_123342_(), z);
                if (!isInsideHorizontal(currentPen, candidate)
                        && RecruitPathingUtil.isSafeStand(level, candidate)) {
                    return candidate.m_7949_();
                }
            }
        }
        // Fall back to the outside stand itself.
        return outsideStand.m_7949_();
    }

    /**
     * Pushes the worker straight onto a stand beyond the passage with the move control, bypassing
     * pathfinding. It falls back to the far side stand. If neither exists, it navigates to the
     * final target when there is one.
     */
    private static void moveTowardPassageExit(
            RecruitEntity recruit,
            ServerLevel level,
            WorkAreaSavedData.WorkArea pen,
            BlockPos passagePos,
            boolean originInside,
            BlockPos finalTarget
    ) {
        BlockPos exit = findPassageExitStand(recruit, level, pen, passagePos, originInside, finalTarget);
        if (exit == null) {
            exit = findStablePassageSideStand(level, pen, passagePos, !originInside);
        }
        if (exit != null) {
            double x = exit.m_123341_() + 0.5D;
            double y = exit.m_123342_();
            double z = exit.m_123343_() + 0.5D;
            recruit.m_21573_().m_26573_();
            recruit.m_21566_().m_6849_(x, y, z, 1.0D);
            recruit.m_21563_().m_24946_(x, y + recruit.m_20192_(), z);
            if (recruit.f_19797_ % PASSAGE_EXIT_DEBUG_INTERVAL == 0) {
                LOGGER.debug(
                        "[Worker {}][PASSAGE-EXIT] profession={} area=#{} type={} passage={} current={} exit={} finalTarget={} movement=direct-clearance",
                        recruit.m_20148_(),
                        recruit.getRecruitProfession(),
                        pen.id(),
                        pen.type(),
                        passagePos,
                        recruit.m_20183_(),
                        exit,
                        finalTarget
                );
            }
            return;
        }

        if (finalTarget != null) {
            recruit.m_21573_().m_26519_(
                    finalTarget.m_123341_() + 0.5D,
                        finalTarget.m_123342_(),
                        finalTarget.m_123343_() + 0.5D,
                        0.6D
                );
            }
        if (recruit.f_19797_ % PASSAGE_EXIT_DEBUG_INTERVAL == 0) {
            LOGGER.debug(
                    "[Worker {}][PASSAGE-EXIT-NO-STAND] profession={} area=#{} type={} passage={} current={} finalTarget={}",
                    recruit.m_20148_(),
                    recruit.getRecruitProfession(),
                    pen.id(),
                    pen.type(),
                    passagePos,
                    recruit.m_20183_(),
                    finalTarget
            );
        }
    }

    private static BlockPos findPassageExitStand(
            RecruitEntity recruit,
            ServerLevel level,
            WorkAreaSavedData.WorkArea pen,
            BlockPos passagePos,
            boolean originInside,
            BlockPos finalTarget
    ) {
        boolean destinationInside = !originInside;
        // The remembered stand is used only if no live entity other than the worker occupies its
        // body box. That box is inset 0.05 from the block edges and at least 1.8 tall.
        BlockPos cached = rememberedPassageStand(recruit, level, pen, passagePos, destinationInside);
        if (cached != null) {
            AABB cachedBodySpace = new AABB(
                    cached.m_123341_() + 0.05D, cached.m_123342_(), cached.m_123343_() + 0.05D,
                    cached.m_123341_() + 0.95D, cached.m_123342_() + Math.max(1.8D, recruit.m_20206_()),
                    cached.m_123343_() + 0.95D);
            if (level.m_6249_(recruit, cachedBodySpace, entity -> entity.m_6084_()).isEmpty()) {
                return cached;
            }
        }
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Searches rings around the passage: the ring at radius 1 first, then radius 2 only if the
        // first found nothing. Each ring covers heights −1 to +1 around the passage.
        for (int radius = 1; radius <= PASSAGE_EXIT_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    for (int yOffset = -GATE_VERTICAL_BELOW; yOffset <= GATE_VERTICAL_BELOW; yOffset++) {
                        BlockPos candidate = passagePos.m_7918_(dx, yOffset, dz);
                        // A candidate must lie on the destination side, sit on the passage normal,
                        // pass isSafeStand, and have a body box free of live entities.
                        if (isInsideHorizontal(pen, candidate) != destinationInside
                                || !isStandOnPassageNormal(level.m_8055_(passagePos), passagePos, candidate)
                                || !RecruitPathingUtil.isSafeStand(level, candidate)) continue;
                        AABB bodySpace = new AABB(
                                candidate.m_123341_() + 0.05D, candidate.m_123342_(), candidate.m_123343_() + 0.05D,
                                candidate.m_123341_() + 0.95D, candidate.m_123342_() + Math.max(1.8D, recruit.m_20206_()),
                                candidate.m_123343_() + 0.95D
                        );
                        if (!level.m_6249_(recruit, bodySpace, entity -> entity.m_6084_()).isEmpty()) continue;
                        double targetScore = finalTarget == null ? 0.0D : candidate.m_123331_(finalTarget);
                        double travelScore = candidate.m_123331_(recruit.m_20183_());
                        // Nearness to the final target weighs three times as much as nearness to
                        // the worker. For example, squared distances of 4 to the target and 9 to
                        // the worker give 4×3+9 = 21. Without a target, only travel counts.
                        double score = targetScore * 3.0D + travelScore;
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate.m_7949_();
                        }
                    }
                }
            }
            if (best != null) break;
        }
        return best;
    }

    /**
     * Returns the stored stand for the requested side when the memory's passage matches and the
     * stand still lies on that side, on the passage normal, and passes isSafeStand. Otherwise that
     * side is recomputed and written back, keeping the other stored stand and the stored centre.
     */
    private static BlockPos rememberedPassageStand(
            RecruitEntity recruit, ServerLevel level, WorkAreaSavedData.WorkArea area,
            BlockPos passagePos, boolean inside) {
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null) return null;
        String dimension = level.m_46472_().m_135782_().toString();
        WorkerRouteMemorySavedData memory = WorkerRouteMemorySavedData.get(recruit.m_20194_());
        WorkerRouteMemorySavedData.PassageMemory route = memory.getPassage(recruit.getOwnerUUID(), dimension, area);
        if (route == null || !passagePos.equals(route.passage())) return null;
        BlockPos stand = inside ? route.insideStand() : route.outsideStand();
        if (stand != null && isInsideHorizontal(area, stand) == inside
                && isStandOnPassageNormal(level.m_8055_(passagePos), passagePos, stand)
                && RecruitPathingUtil.isSafeStand(level, stand)) return stand;

        BlockPos refreshed = findStablePassageSideStand(level, area, passagePos, inside);
        if (refreshed == null) return null;
        BlockPos outside = inside ? route.outsideStand() : refreshed;
        BlockPos insideStand = inside ? refreshed : route.insideStand();
        memory.rememberPassage(recruit.getOwnerUUID(), dimension, area, passagePos, outside,
                insideStand, route.areaCenter() == null ? areaCenterTarget(area) : route.areaCenter());
        return refreshed;
    }

    private static boolean passageOccupiedByRecruit(RecruitEntity worker, BlockPos gatePos) {
        // Any overlap of the worker's bounding box with the widened passage box counts as
        // occupancy.
        return worker.m_20191_().m_82381_(passageBounds(gatePos));
    }

    private static boolean anotherRecruitInPassage(RecruitEntity worker, ServerLevel level, BlockPos gatePos) {
        AABB passage = passageBounds(gatePos);
        // Counts only live recruits other than the worker. Other entity types are ignored.
        List<RecruitEntity> blockers = level.m_6443_(
                RecruitEntity.class,
                passage,
                other -> other != worker && other.m_6084_()
        );
        return !blockers.isEmpty();
    }

    /**
     * Covers the passage column two blocks tall, which spans both door halves. For example, gate
     * (3,64,7) gives x 2.9 to 4.1, y 64 to 66 and z 6.9 to 8.1.
     */
    static AABB passageBounds(BlockPos gatePos) {
        return new AABB(
                gatePos.m_123341_() - PASSAGE_OCCUPANCY_INFLATE,
                gatePos.m_123342_(),
                gatePos.m_123343_() - PASSAGE_OCCUPANCY_INFLATE,
                gatePos.m_123341_() + 1.0D + PASSAGE_OCCUPANCY_INFLATE,
                gatePos.m_123342_() + 2.0D,
                gatePos.m_123343_() + 1.0D + PASSAGE_OCCUPANCY_INFLATE
        );
    }

    /**
     * Finds the animal pen, other than the target, that admits the worker and contains it
     * horizontally. Overlapping pens are resolved by the nearest centre. It returns null without
     * an owner or server.
     */
    private static WorkAreaSavedData.WorkArea findContainingOtherAnimalPen(
            RecruitEntity recruit,
            ServerLevel level,
            int targetAreaId
    ) {
        UUID owner = recruit.getOwnerUUID();
        if (owner == null || recruit.m_20194_() == null) return null;
        String dimension = level.m_46472_().m_135782_().toString();
        return WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(owner, dimension)
                .stream()
                .filter(candidate -> candidate.id() != targetAreaId)
                .filter(candidate -> candidate.type() == WorkAreaType.ANIMAL_PEN)
                .filter(candidate -> candidate.allowsWorker(recruit.m_20148_()))
                .filter(candidate -> isInsideHorizontal(candidate, recruit.m_20183_()))
                .min(Comparator.comparingDouble(candidate -> distanceToAreaSqr(candidate, recruit.m_20183_())))
                .orElse(null);
    }

    /**
     * Areas that contain the worker rank first, then the nearest centre, so leaving the current
     * area comes before entering another. It returns null without an owner or server.
     */
    private static WorkAreaSavedData.WorkArea findBestCrossingArea(
            RecruitEntity recruit,
            ServerLevel level,
            BlockPos navTarget
    ) {
        UUID owner = recruit.getOwnerUUID();
        if (owner == null || recruit.m_20194_() == null) return null;

        String dimension = level.m_46472_().m_135782_().toString();
        return WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(owner, dimension)
                .stream()
                .filter(area -> isTraversalAreaForWorker(recruit, area))
                .filter(area -> crossesAreaBoundary(area, recruit.m_20183_(), navTarget))
                .min(Comparator
                        .comparingInt((WorkAreaSavedData.WorkArea area) -> isInsideHorizontal(area, recruit.m_20183_()) ? 0 : 1)
                        .thenComparingDouble(area -> distanceToAreaSqr(area, recruit.m_20183_())))
                .orElse(null);
    }

    /**
     * Also applies isTraversalAreaForWorker, so an area that no longer admits this worker reads as
     * missing, and the callers then treat it as lost.
     */
    private static WorkAreaSavedData.WorkArea findAssignedAreaById(RecruitEntity recruit, ServerLevel level, int areaId) {
        UUID owner = recruit.getOwnerUUID();
        if (owner == null || recruit.m_20194_() == null) return null;

        String dimension = level.m_46472_().m_135782_().toString();
        return WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(owner, dimension)
                .stream()
                .filter(area -> area.id() == areaId)
                .filter(area -> isTraversalAreaForWorker(recruit, area))
                .findFirst()
                .orElse(null);
    }

    /**
     * Storage areas are gated by the owner's per-area profession config, and home areas are open
     * to every worker. Any other area must admit this worker by UUID and match the profession's
     * area type.
     */
    private static boolean isTraversalAreaForWorker(RecruitEntity recruit, WorkAreaSavedData.WorkArea area) {
        if (recruit == null || area == null || !isWorkerProfession(recruit.getRecruitProfession())) return false;
        if (area.type() == WorkAreaType.STORAGE) {
            UUID owner = recruit.getOwnerUUID();
            return owner != null && recruit.m_20194_() != null
                    && StorageAreaConfigSavedData.get(recruit.m_20194_()).getOrCreate(owner, area.id())
                    .allows(recruit.getRecruitProfession());
        }
        if (area.type() == WorkAreaType.HOME) return true;
        if (!area.allowsWorker(recruit.m_20148_())) return false;

        WorkAreaType professionArea = workAreaTypeFor(recruit.getRecruitProfession());
        return area.type() == professionArea || area.type() == WorkAreaType.HOME;
    }

    private static boolean isWorkerProfession(RecruitProfession profession) {
        return workAreaTypeFor(profession) != null;
    }

    /**
     * Professions not listed map to null, which m_8036_ and isTraversalAreaForWorker treat as not
     * being a worker.
     */
    private static WorkAreaType workAreaTypeFor(RecruitProfession profession) {
        if (profession == null) return null;
        return switch (profession) {
            case FARMER -> WorkAreaType.FARM;
            case ANIMAL_FARMER -> WorkAreaType.ANIMAL_PEN;
            case LUMBERJACK -> WorkAreaType.LUMBER;
            case FISHERMAN -> WorkAreaType.FISHING;
            case MINER -> WorkAreaType.MINING;
            case COOK -> WorkAreaType.KITCHEN;
            case COURIER -> WorkAreaType.STORAGE;
            default -> null;
        };
    }

    private static boolean crossesAreaBoundary(WorkAreaSavedData.WorkArea area, BlockPos from, BlockPos to) {
        // Compares X and Z only, so height differences never count as crossing.
        return isInsideHorizontal(area, from) != isInsideHorizontal(area, to);
    }

    private static boolean isInsideHorizontal(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        // Bounds are inclusive on both ends.
        return pos.m_123341_() >= area.minX()
                && pos.m_123341_() <= area.maxX()
                && pos.m_123343_() >= area.minZ()
                && pos.m_123343_() <= area.maxZ();
    }

    private static boolean isSupportedPassage(BlockState state) {
        return state.m_60734_() instanceof FenceGateBlock || state.m_60734_() instanceof DoorBlock;
    }

    private static String passageKind(BlockState state) {
        // Any state that is not a door is labelled fence_gate, including states that are not
        // passages at all.
        return state.m_60734_() instanceof DoorBlock ? "door" : "fence_gate";
    }

    /**
     * Changes the block first, then records an open with worker and level time, or a close, in the
     * gate ledger. The ledger is skipped when m_7654_ returns null.
     */
    private static void setPassageOpen(ServerLevel level, BlockPos passagePos, boolean open, UUID worker) {
        setPassageOpen(level, passagePos, open);
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        WorkerGateLedger ledger = WorkerGateLedger.get(server);
        String dimension = level.m_46472_().m_135782_().toString();
        if (open) ledger.markOpened(dimension, passagePos, worker, level.m_46467_());
        else ledger.markClosed(dimension, passagePos);
    }

    public static boolean isPassageOpen(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return isSupportedPassage(state)
                && state.m_61138_(BlockStateProperties.f_61446_)
                && state.m_61143_(BlockStateProperties.f_61446_);
    }

    /**
     * True only for an opened, non-pending record of a present recruit (m_6084_ true, m_213877_
     * false) whose dimension string and position match.
     */
    public static boolean isPassageManagedByLiveWorker(ServerLevel level, UUID worker, String dimension, BlockPos pos) {
        Entity entity = level.m_8791_(worker);
        if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || recruit.m_213877_()) return false;
        ActivePassage active = ACTIVE_GATES.get(worker);
        return active != null && active.openedByWorker() && !active.pendingOpen()
                && active.dimension().equals(dimension) && active.passagePos().equals(pos);
    }

    public static void forceClosePassage(ServerLevel level, BlockPos pos) {
        // Changes only the block. The ledger and ACTIVE_GATES are left as they are.
        setPassageOpen(level, pos, false);
    }

    /**
     * Drops the per-worker records without touching blocks, the ledger, route memory or
     * WorkerRouteRetry.
     */
    public static void forgetWorkerPassage(UUID worker) {
        ACTIVE_GATES.remove(worker);
        COMMITTED_PEN_ENTRIES.remove(worker);
        PEN_TRANSITION_CLEARS.remove(worker);
        APPROACH_PROGRESS.remove(worker);
        TRANSIT_ARRIVALS.remove(worker);
    }

    private static void setPassageOpen(ServerLevel level, BlockPos passagePos, boolean open) {
        BlockState state = level.m_8055_(passagePos);

        // Blocks other than gates or doors, or without an open property, are left unchanged.
        if (!isSupportedPassage(state)) return;
        if (!state.m_61138_(BlockStateProperties.f_61446_)) return;

        level.m_7731_(
                passagePos,
                state.m_61124_(BlockStateProperties.f_61446_, open),
                3
        );

        // A door's other half sits directly above or below. It is set only if it is the same block
        // with an open property, so both halves end up in the same state.
        if (state.m_60734_() instanceof DoorBlock
                && state.m_61138_(BlockStateProperties.f_61401_)) {
            DoubleBlockHalf half = state.m_61143_(BlockStateProperties.f_61401_);
            BlockPos otherPos = half == DoubleBlockHalf.LOWER
                    ? passagePos.m_7494_()
                    : passagePos.m_7495_();
            BlockState other = level.m_8055_(otherPos);
            if (other.m_60734_() == state.m_60734_() && other.m_61138_(BlockStateProperties.f_61446_)) {
                level.m_7731_(otherPos, other.m_61124_(BlockStateProperties.f_61446_, open), 3);
            }
        }
    }

    private static BlockPos areaCenterTarget(WorkAreaSavedData.WorkArea area) {
        // Built from centreX + 0.5, baseY + 1 and centreZ + 0.5. Pen entries and staging aim here.
        return BlockPos.m_274561_(area.centerX() + 0.5D, area.baseY() + 1.0D, area.centerZ() + 0.5D);
    }

    private static BlockPos penCenterTarget(WorkAreaSavedData.WorkArea area) {
        return areaCenterTarget(area);
    }

    private static boolean isValidRememberedPassage(ServerLevel level, WorkAreaSavedData.WorkArea area, BlockPos passagePos) {
        // A remembered passage must still sit on the edge band and still be a gate or a non-upper
        // door half.
        if (passagePos == null || !isPassageOnAreaBoundary(area, passagePos)) return false;
        BlockState state = level.m_8055_(passagePos);
        if (!isSupportedPassage(state)) return false;
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(BlockStateProperties.f_61401_)) {
            return state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.UPPER;
        }
        return true;
    }

    static boolean isPassageOnAreaBoundary(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        // For example, with minX 0 and maxX 10, x ranges from −2 to 12 and is on the band when x ≤
        // 1 or x ≥ 9. A position at x 5 qualifies only through its z value. The height window is
        // minY − 1 to min(maxY, minY + 3).
        if (pos.m_123342_() < area.minY() - GATE_VERTICAL_BELOW || pos.m_123342_() > Math.min(area.maxY(), area.minY() + GATE_VERTICAL_ABOVE)) {
            return false;
        }
        if (pos.m_123341_() < area.minX() - GATE_HORIZONTAL_MARGIN || pos.m_123341_() > area.maxX() + GATE_HORIZONTAL_MARGIN
                || pos.m_123343_() < area.minZ() - GATE_HORIZONTAL_MARGIN || pos.m_123343_() > area.maxZ() + GATE_HORIZONTAL_MARGIN) {
            return false;
        }
        return pos.m_123341_() <= area.minX() + 1 || pos.m_123341_() >= area.maxX() - 1
                || pos.m_123343_() <= area.minZ() + 1 || pos.m_123343_() >= area.maxZ() - 1;
    }

    /**
     * Stores the passage and freshly found stands for the owner, dimension and area. It logs a
     * learn event only when the stored passage changes.
     */
    private static void rememberSuccessfulPassageRoute(
            RecruitEntity recruit,
            ServerLevel level,
            WorkAreaSavedData.WorkArea area,
            BlockPos passagePos
    ) {
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null || area == null || passagePos == null) {
            return;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        WorkerRouteMemorySavedData memory = WorkerRouteMemorySavedData.get(recruit.m_20194_());
        WorkerRouteMemorySavedData.PassageMemory previous =
                memory.getPassage(recruit.getOwnerUUID(), dimension, area);
        rememberPassageRoute(memory, recruit.getOwnerUUID(), dimension, level, area, passagePos);

        if (previous == null || !passagePos.equals(previous.passage())) {
            LOGGER.debug(
                    "[Worker {}][ROUTE-CACHE-LEARN] profession={} area=#{} type={} passage={} center={} source=successful-crossing",
                    recruit.m_20148_(),
                    recruit.getRecruitProfession(),
                    area.id(),
                    area.type(),
                    passagePos,
                    areaCenterTarget(area)
            );
        }
    }

    private static void rememberPassageRoute(WorkerRouteMemorySavedData memory, UUID owner,
                                             String dimension, ServerLevel level,
                                             WorkAreaSavedData.WorkArea area, BlockPos passagePos) {
        // Either stand may be null; the memory call receives that as it is.
        BlockPos outside = findStablePassageSideStand(level, area, passagePos, false);
        BlockPos inside = findStablePassageSideStand(level, area, passagePos, true);
        memory.rememberPassage(owner, dimension, area, passagePos, outside, inside, areaCenterTarget(area));
    }

    /**
     * Looks 1 and 2 blocks out along the normal on the requested side, at heights −1 to +1, and
     * keeps the candidate nearest the passage. For example, at step 1 the squared distance is 1
     * and at step 2 it is 4, so the nearer stand wins unless it fails isSafeStand.
     */
    private static BlockPos findStablePassageSideStand(ServerLevel level,
                                                       WorkAreaSavedData.WorkArea area,
                                                       BlockPos passagePos,
                                                       boolean inside) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos center = areaCenterTarget(area);
        BlockState passageState = level.m_8055_(passagePos);
        Direction inward = passageInsideDirection(area, passagePos,
                passageState.m_61138_(BlockStateProperties.f_61374_)
                        ? passageState.m_61143_(BlockStateProperties.f_61374_) : null);

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!isPassageNormal(passageState, direction)
                    || inward != null && direction != (inside ? inward : inward.m_122424_())) continue;
            for (int step = 1; step <= 2; step++) {
                for (int yOffset = -GATE_VERTICAL_BELOW; yOffset <= GATE_VERTICAL_BELOW; yOffset++) {
                    BlockPos candidate = passagePos.m_5484_(direction, step).m_7918_(0, yOffset, 0);
                    // Without an inward direction, the side comes from the area bounds instead of
                    // the facing.
                    if (inward == null && isInsideHorizontal(area, candidate) != inside) continue;
                    if (!RecruitPathingUtil.isSafeStand(level, candidate)) continue;
                    // Inside stands lean slightly toward the area centre.
                    double centerScore = inside ? candidate.m_123331_(center) * 0.1D : 0.0D;
                    double score = candidate.m_123331_(passagePos) + centerScore;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    private static boolean isPassageNormal(BlockState state, Direction direction) {
        // With a facing, only directions on its axis count. Without one, all four horizontal
        // directions count.
        return !state.m_61138_(BlockStateProperties.f_61374_)
                || state.m_61143_(BlockStateProperties.f_61374_).m_122434_() == direction.m_122434_();
    }

    private static boolean isStandOnPassageNormal(BlockState state, BlockPos passage, BlockPos stand) {
        // With a facing on X, the stand must share the passage's z and differ in x. For example,
        // passage (4,_,7) accepts (6,_,7) but rejects (4,_,9).
        if (!state.m_61138_(BlockStateProperties.f_61374_)) return true;
        return state.m_61143_(BlockStateProperties.f_61374_).m_122434_() == Direction.Axis.X
                ? stand.m_123343_() == passage.m_123343_() && stand.m_123341_() != passage.m_123341_()
                : stand.m_123341_() == passage.m_123341_() && stand.m_123343_() != passage.m_123343_();
    }

    private static boolean isSimpleAnimalPenEntry(RecruitEntity recruit, WorkAreaSavedData.WorkArea area, BlockPos target) {
        if (recruit.getRecruitProfession() != RecruitProfession.ANIMAL_FARMER
                || area.type() != WorkAreaType.ANIMAL_PEN
                || isInsideHorizontal(area, recruit.m_20183_())) {
            return false;
        }
        BlockPos center = penCenterTarget(area);
        // For example, with the centre at (8,_,8), a target at (9,_,9) has squared distance 2 and
        // qualifies, while (10,_,8) has 4 and does not.
        return target.equals(center) || target.m_123331_(center) <= 2.0D;
    }

    /**
     * Scans the edge band for gates and lower door halves that have stands on both sides and are
     * neither on cooldown nor the blocked arrival entrance. It runs a path query to each approach
     * stand and keeps exact or usable partial approaches. The best plan by isBetterPassagePlan is
     * returned, or null when none qualifies.
     */
    private static SmartPassagePlan findSmartPassagePlan(RecruitEntity recruit,
                                                         ServerLevel level,
                                                         WorkAreaSavedData.WorkArea area,
                                                         BlockPos from,
                                                         BlockPos to,
                                                         BlockPos cachedHint,
                                                         boolean simplePenEntry) {
        int minX = area.minX() - GATE_HORIZONTAL_MARGIN;
        int maxX = area.maxX() + GATE_HORIZONTAL_MARGIN;
        int minZ = area.minZ() - GATE_HORIZONTAL_MARGIN;
        int maxZ = area.maxZ() + GATE_HORIZONTAL_MARGIN;
        int minY = area.minY() - GATE_VERTICAL_BELOW;
        int maxY = Math.min(area.maxY(), area.minY() + GATE_VERTICAL_ABOVE);
        boolean originInside = isInsideHorizontal(area, from);
        SmartPassagePlan best = null;
        double bestScore = Double.MAX_VALUE;
        int checked = 0;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean boundaryBand = x <= area.minX() + 1 || x >= area.maxX() - 1
                            || z <= area.minZ() + 1 || z >= area.maxZ() - 1;
                    if (!boundaryBand) continue;
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    if (!isSupportedPassage(state)) continue;
                    if (state.m_60734_() instanceof DoorBlock
                            && state.m_61138_(BlockStateProperties.f_61401_)
                            && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) continue;

                    BlockPos passage = cursor.m_7949_();
                    if (isTemporarilyFailedPassage(recruit, level, area, passage)) continue;
                    if (isArrivalEntranceBlocked(recruit, area, from, to, passage)) continue;
                    BlockPos approach = findStablePassageSideStand(level, area, passage, originInside);
                    BlockPos destination = findStablePassageSideStand(level, area, passage, !originInside);
                    if (approach == null || destination == null) continue;
                    checked++;

                    // Within squared distance 4 of the approach stand, or at contact, and aligned
                    // with a clear interaction, the worker is treated as having an exact approach
                    // without any path query.
                    boolean alreadyNear = (recruit.m_20183_().m_123331_(approach) <= 4.0D
                            || isAtPassageContact(recruit, passage))
                            && isAlignedWithPassage(recruit, state, passage)
                            && RecruitPathingUtil.hasClearBlockInteraction(level, recruit, passage);
                    Path path = alreadyNear ? null : recruit.getActiveNavigation().m_7864_(approach, 0);
                    boolean exact = alreadyNear || path != null && path.m_77403_();
                    boolean usefulPartial = RecruitPathingUtil.isUsefulPartialPath(recruit, path, approach);
                    // A useful partial path that ends within 3 blocks of the gate must allow
                    // interaction with the gate from its end block on the normal. A path that ends
                    // farther away is kept as it is.
                    if (usefulPartial && path.m_77395_() != null) {
                        BlockPos end = path.m_77395_().m_77288_();
                        boolean nearGate = end.m_123331_(passage) <= 9.0D;
                        boolean usableContact = isStandOnPassageNormal(state, passage, end)
                                && RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, end, passage);
                        usefulPartial = acceptsPartialGateEndpoint(nearGate, usableContact);
                    }
                    // Only an exact or usable partial approach makes this passage a candidate.
                    if (!exact && !usefulPartial) continue;

                    // For example, squared distance 36 to the approach stand plus squared
                    // passage-to-target distance 100 × 0.25 gives 61. A partial path adds 10000,
                    // the wrong side 2000, and a hint match subtracts 25.
                    double score = recruit.m_20275_(
                            approach.m_123341_() + 0.5D, approach.m_123342_(),
                            approach.m_123343_() + 0.5D);
                    score += passage.m_123331_(to) * (simplePenEntry ? 0.05D : 0.25D);
                    if (!exact) score += SMART_GATE_PARTIAL_PATH_PENALTY;
                    if (!simplePenEntry && !passageMatchesCrossingSide(area, passage, from, to)) {
                        score += SMART_GATE_WRONG_SIDE_PENALTY;
                    }
                    // Cache is only a candidate hint. It lowers the cost but cannot skip the
                    // live smart-path checks performed above.
                    boolean cacheMatch = cachedHint != null && cachedHint.equals(passage);
                    if (cacheMatch) score -= SMART_GATE_CACHE_HINT_BONUS;

                    if (best == null || isBetterPassagePlan(exact, score, best.exactPath(), bestScore)) {
                        bestScore = score;
                        best = new SmartPassagePlan(passage, approach, destination, exact, cacheMatch, checked);
                    }
                }
            }
        }
        return best;
    }

    /** An exact path beats a partial one; otherwise the lower score wins. */
    static boolean isBetterPassagePlan(boolean exact, double score,
                                       boolean bestExact, double bestScore) {
        return exact != bestExact ? exact : score < bestScore;
    }

    /** A partial path ending near the gate must allow interaction with the gate from its endpoint. */
    static boolean acceptsPartialGateEndpoint(boolean nearGate, boolean usableContact) {
        return !nearGate || usableContact;
    }

    /**
     * Geometric fallback for pen entry. For example, squared distance 9 from the worker and 50
     * from the centre score 9×10 + 50×0.05 = 92.5, so nearness to the worker dominates.
     */
    private static BlockPos findNearestGateForPenEntry(ServerLevel level, WorkAreaSavedData.WorkArea pen, BlockPos from) {
        int minX = pen.minX() - GATE_HORIZONTAL_MARGIN;
        int maxX = pen.maxX() + GATE_HORIZONTAL_MARGIN;
        int minZ = pen.minZ() - GATE_HORIZONTAL_MARGIN;
        int maxZ = pen.maxZ() + GATE_HORIZONTAL_MARGIN;
        int minY = pen.minY() - GATE_VERTICAL_BELOW;
        int maxY = Math.min(pen.maxY(), pen.minY() + GATE_VERTICAL_ABOVE);

        BlockPos center = penCenterTarget(pen);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean boundaryBand = x <= pen.minX() + 1
                            || x >= pen.maxX() - 1
                            || z <= pen.minZ() + 1
                            || z >= pen.maxZ() - 1;
                    if (!boundaryBand) continue;
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    if (!isSupportedPassage(state)) continue;
                    if (state.m_60734_() instanceof DoorBlock
                            && state.m_61138_(BlockStateProperties.f_61401_)
                            && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) continue;

                    double score = cursor.m_123331_(from) * 10.0D + cursor.m_123331_(center) * 0.05D;
                    if (score < bestScore) {
                        bestScore = score;
                        best = cursor.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Geometric fallback weighing nearness to the worker, to the target (0.75) and to the centre
     * (0.05). Passages on the side facing the outside endpoint win. If none is on that side, the
     * best-scoring passage of any side is returned.
     */
    private static BlockPos findBestGate(ServerLevel level, WorkAreaSavedData.WorkArea pen, BlockPos from, BlockPos to) {
        int minX = pen.minX() - GATE_HORIZONTAL_MARGIN;
        int maxX = pen.maxX() + GATE_HORIZONTAL_MARGIN;
        int minZ = pen.minZ() - GATE_HORIZONTAL_MARGIN;
        int maxZ = pen.maxZ() + GATE_HORIZONTAL_MARGIN;
        int minY = pen.minY() - GATE_VERTICAL_BELOW;
        int maxY = Math.min(pen.maxY(), pen.minY() + GATE_VERTICAL_ABOVE);

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos fallback = null;
        double fallbackScore = Double.MAX_VALUE;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean boundaryBand =
                            x <= pen.minX() + 1
                                    || x >= pen.maxX() - 1
                                    || z <= pen.minZ() + 1
                                    || z >= pen.maxZ() - 1;
                    if (!boundaryBand) continue;
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    if (!isSupportedPassage(state)) continue;
                    if (state.m_60734_() instanceof DoorBlock
                            && state.m_61138_(BlockStateProperties.f_61401_)
                            && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) continue;

                    double fromScore = cursor.m_123331_(from);
                    double targetScore = cursor.m_123331_(to);
                    double centerScore = sq(cursor.m_123341_() - pen.centerX()) + sq(cursor.m_123343_() - pen.centerZ());
                    double score = fromScore + targetScore * 0.75D + centerScore * 0.05D;
                    if (score < fallbackScore) {
                        fallbackScore = score;
                        fallback = cursor.m_7949_();
                    }
                    if (!passageMatchesCrossingSide(pen, cursor, from, to)) continue;
                    if (score < bestScore) {
                        bestScore = score;
                        best = cursor.m_7949_();
                    }
                }
            }
        }
        return best != null ? best : fallback;
    }

    private static boolean passageMatchesCrossingSide(
            WorkAreaSavedData.WorkArea pen,
            BlockPos passage,
            BlockPos from,
            BlockPos to
    ) {
        // The side is read from whichever endpoint lies outside. When that point is within the
        // bounds on both axes, every passage matches. For example, an outside point west of minX
        // accepts passages with x ≤ minX + 1.
        BlockPos outside = isInsideHorizontal(pen, from) ? to : from;

        boolean west = outside.m_123341_() < pen.minX();
        boolean east = outside.m_123341_() > pen.maxX();
        boolean north = outside.m_123343_() < pen.minZ();
        boolean south = outside.m_123343_() > pen.maxZ();

        if (!west && !east && !north && !south) return true;

        return (west && passage.m_123341_() <= pen.minX() + 1)
                || (east && passage.m_123341_() >= pen.maxX() - 1)
                || (north && passage.m_123343_() <= pen.minZ() + 1)
                || (south && passage.m_123343_() >= pen.maxZ() - 1);
    }

    private static String crossingSide(WorkAreaSavedData.WorkArea pen, BlockPos from, BlockPos to) {
        // For example, a point with x below minX and z below minZ gives WEST+NORTH. A point within
        // the bounds on both axes gives UNKNOWN.
        BlockPos outside = isInsideHorizontal(pen, from) ? to : from;
        StringBuilder side = new StringBuilder();

        if (outside.m_123341_() < pen.minX()) {
            side.append("WEST");
        } else if (outside.m_123341_() > pen.maxX()) {
            side.append("EAST");
        }

        if (outside.m_123343_() < pen.minZ()) {
            if (side.length() > 0) side.append('+');
            side.append("NORTH");
        } else if (outside.m_123343_() > pen.maxZ()) {
            if (side.length() > 0) side.append('+');
            side.append("SOUTH");
        }

        return side.length() == 0 ? "UNKNOWN" : side.toString();
    }

    private static double distanceToAreaSqr(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        // Squared horizontal distance to the area's centre column.
        return sq(pos.m_123341_() - area.centerX()) + sq(pos.m_123343_() - area.centerZ());
    }

    private static double sq(double value) {
        return value * value;
    }
}
