/*
 * Makes a non-combat recruit flee from hostile mobs it can see. It prefers a standing spot inside
 * one of its owner's HOME work areas that it can reach, then the nearest allied combat recruit,
 * then a point 12 blocks straight away from the threat. Threat scans are throttled: the start
 * check runs at most every 8 ticks plus a random offset, and the per-tick method rescans every 8
 * ticks. When nothing is seen, a 60-tick danger memory runs down so the flight outlasts a brief
 * loss of sight. selectEscapeRoute clears and refills the mode and target fields, the per-mode
 * tick methods read them, and the stop method resets them all.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.faction.FactionService;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class WorkerFleeHostileGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 81;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Range checks compare squared distances, so this square is computed once.
     */
    private static final double THREAT_SCAN_RANGE = 18.0;
    private static final double THREAT_SCAN_RANGE_SQR = THREAT_SCAN_RANGE * THREAT_SCAN_RANGE;
    private static final double ALLY_SEARCH_RANGE = 32.0;
    private static final double ALLY_SEARCH_RANGE_SQR = ALLY_SEARCH_RANGE * ALLY_SEARCH_RANGE;
    private static final double FLEE_DISTANCE = 12.0;
    /**
     * Arrival radius of 1.5 blocks, squared to 2.25 for comparison with squared distances.
     */
    private static final double ARRIVAL_SQR = 1.5 * 1.5;
    private static final double FLEE_SPEED = 0.81;
    private static final int THREAT_RESCAN_INTERVAL = 8;
    private static final int ROUTE_REFRESH_INTERVAL = 40;
    /**
     * With rescans every 8 ticks each subtracting 8, 60 ticks of memory survive 8 empty rescans
     * (60, 52, ..., 4, 0).
     */
    private static final int DANGER_MEMORY_TICKS = 60;
    /**
     * Caps how many shelter candidates get a real pathfinding check per route selection.
     */
    private static final int MAX_HOME_PATH_CHECKS = 64;

    private final RecruitEntity recruit;
    private Mob threat;
    private BlockPos shelterTarget;
    private RecruitEntity alliedUnitTarget;
    private Vec3 fleeTarget;
    private EscapeMode mode = EscapeMode.NONE;
    private int threatRescanTicks;
    private int routeRefreshTicks;
    private int dangerMemoryTicks;
    /**
     * Earliest tick at which the start check may scan for threats again.
     */
    private int nextIdleScanTick;

    public WorkerFleeHostileGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Claims movement, looking and jumping so goals that use the same flags can't run
        // alongside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        if (!this.isWorkerEligible() || !(this.recruit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!DistantUnitOptimizer.shouldRun(this.recruit, DistantUnitOptimizer.Workload.COMBAT)) return false;
        // Throttles the entity query. For example, a scan at tick 100 blocks further scans until
        // tick 108 plus the random offset.
        if (this.recruit.f_19797_ < this.nextIdleScanTick) return false;
        this.nextIdleScanTick = this.recruit.f_19797_ + THREAT_RESCAN_INTERVAL
                + this.recruit.m_217043_().m_188503_(4);
        this.threat = this.findNearestVisibleThreat(level);
        if (this.threat == null) {
            return false;
        }
        // Filling the memory here lets the continue check keep the goal alive after the threat
        // leaves sight.
        this.dangerMemoryTicks = DANGER_MEMORY_TICKS;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!this.isWorkerEligible()) {
            return false;
        }
        if (!DistantUnitOptimizer.mayContinue(this.recruit, DistantUnitOptimizer.Workload.COMBAT)) return false;
        if (this.hasCurrentVisibleThreat()) {
            return true;
        }
        // Without a visible threat, fleeing continues only while memory remains and a route is
        // active, so a failed route selection ends the goal.
        return this.dangerMemoryTicks > 0 && this.mode != EscapeMode.NONE;
    }

    @Override
    public void m_8056_() {
        if (this.recruit.m_5803_()) {
            this.recruit.m_5796_();
        }
        this.recruit.m_21573_().m_26573_();
        // A zero counter means the first tick rescans at once. routeRefreshTicks is reset to 40 by
        // selectEscapeRoute below.
        this.threatRescanTicks = 0;
        this.routeRefreshTicks = 0;
        // forceLog is true so every start logs its chosen route even if the mode stays NONE.
        this.selectEscapeRoute(true);
        logState("START");
    }

    @Override
    public void m_8041_() {
        // Stops movement and clears all state so the next start picks a route from scratch.
        this.recruit.m_21573_().m_26573_();
        this.threat = null;
        this.shelterTarget = null;
        this.alliedUnitTarget = null;
        this.fleeTarget = null;
        this.mode = EscapeMode.NONE;
        this.threatRescanTicks = 0;
        this.routeRefreshTicks = 0;
        this.dangerMemoryTicks = 0;
    }

    @Override
    public void m_8037_() {
        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The decrement comes before the test, so a counter of 0 or below triggers a rescan this
        // tick.
        if (--this.threatRescanTicks <= 0) {
            this.threatRescanTicks = THREAT_RESCAN_INTERVAL;
            Mob visibleThreat = this.findNearestVisibleThreat(level);
            if (visibleThreat != null) {
                // Threats are compared by entity id. A new threat zeroes the refresh counter so
                // the route check below reconsiders the route in this same tick.
                boolean changed = this.threat == null || this.threat.m_19879_() != visibleThreat.m_19879_();
                this.threat = visibleThreat;
                this.dangerMemoryTicks = DANGER_MEMORY_TICKS;
                if (changed) {
                    this.routeRefreshTicks = 0;
                }
            } else {
                // Decays memory by the full scan interval, clamped at 0.
                this.dangerMemoryTicks = Math.max(0, this.dangerMemoryTicks - THREAT_RESCAN_INTERVAL);
            }
        }

        // An unusable route is replaced at once. A usable one is replaced when its refresh counter
        // expires, except HOME, which only re-arms the timer and keeps its shelter.
        if (!this.isCurrentRouteUsable(level)) {
            this.selectEscapeRoute(false);
        } else if (--this.routeRefreshTicks <= 0) {
            if (this.mode == EscapeMode.HOME) {
                this.routeRefreshTicks = ROUTE_REFRESH_INTERVAL;
            } else {
                this.selectEscapeRoute(false);
            }
        }

        switch (this.mode) {
            case HOME -> this.tickHomeEscape(level);
            case ALLIED_UNIT -> this.tickAlliedEscape();
            case AWAY -> this.tickDirectEscape();
            case NONE -> {
                // NONE is never counted as usable, so route selection runs again on the next tick
                // anyway.
                this.routeRefreshTicks = 5;
                this.recruit.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Only living, non-removed recruits whose profession is not combat may flee.
     */
    private boolean isWorkerEligible() {
        return this.recruit.m_6084_() && !this.recruit.m_213877_()
                && !this.recruit.getRecruitProfession().isCombat();
    }

    private Mob findNearestVisibleThreat(ServerLevel level) {
        // The box query is square, so the squared-distance test trims it to a sphere. Faction
        // allies and mobs the recruit's sensing does not report are dropped.
        List<Mob> hostiles = level.m_6443_(
                Mob.class,
                this.recruit.m_20191_().m_82400_(THREAT_SCAN_RANGE),
                mob -> mob != this.recruit
                        && mob.m_6084_()
                        && !mob.m_213877_()
                        && this.isWorkerThreat(mob)
                        && this.recruit.m_20280_(mob) <= THREAT_SCAN_RANGE_SQR
                        && !FactionService.areCombatAllies(this.recruit, mob)
                        && this.recruit.m_21574_().m_148306_(mob));
        // Picks the closest by squared distance, or null when the list is empty.
        return hostiles.stream()
                .min(Comparator.comparingDouble(this.recruit::m_20280_))
                .orElse(null);
    }

    private boolean isWorkerThreat(Mob mob) {
        // Creepers never count as threats here, whatever they target.
        if (mob instanceof Creeper) {
            return false;
        }
        // A mob counts as a threat if it is automatically hostile, targets this recruit, or if its
        // m_21214_ is this recruit.
        return RecruitEntity.isAutomaticHostile(mob)
                || mob.m_5448_() == this.recruit
                || mob.m_21214_() == this.recruit;
    }

    /**
     * Repeats the scan's range and sensing checks on the remembered threat without querying the
     * level.
     */
    private boolean hasCurrentVisibleThreat() {
        return this.threat != null
                && this.threat.m_6084_()
                && !this.threat.m_213877_()
                && this.recruit.m_20280_(this.threat) <= THREAT_SCAN_RANGE_SQR
                && this.recruit.m_21574_().m_148306_(this.threat);
    }

    private void selectEscapeRoute(boolean forceLog) {
        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The refresh timer is armed first, so even a failed selection waits 40 ticks before a
        // timed retry.
        this.routeRefreshTicks = ROUTE_REFRESH_INTERVAL;
        EscapeMode previous = this.mode;
        // Clearing first means any branch that fails leaves the mode NONE with no stale target.
        this.clearRouteTargets();

        BlockPos home = this.findReachableHomeShelter(level);
        if (home != null) {
            this.shelterTarget = home;
            this.mode = EscapeMode.HOME;
            // The mode stays HOME whatever moveToShelter returns; tickHomeEscape issues the move
            // again when navigation finishes.
            this.moveToShelter();
        } else {
            RecruitEntity ally = this.findAlliedCombatUnit(level);
            if (ally != null) {
                RecruitPathingUtil.SmartPathResult allyPath = RecruitPathingUtil.moveToSmart(this.recruit, ally, FLEE_SPEED);
                // The ally becomes the target only if the smart path was accepted; otherwise the
                // away option is tried.
                if (allyPath.accepted()) {
                    this.alliedUnitTarget = ally;
                    this.mode = EscapeMode.ALLIED_UNIT;
                }
            }
            // The away option needs a known threat, because its direction is measured from it.
            if (this.mode == EscapeMode.NONE && this.threat != null) {
                this.fleeTarget = this.calculateAwayTarget();
                if (this.fleeTarget != null) {
                    RecruitPathingUtil.SmartPathResult awayPath = RecruitPathingUtil.moveToSmart(this.recruit, this.fleeTarget, FLEE_SPEED);
                    if (awayPath.accepted()) {
                        this.mode = EscapeMode.AWAY;
                    } else {
                        this.fleeTarget = null;
                    }
                }
            }
        }

        if (forceLog || previous != this.mode) {
            logState("ROUTE");
        }
    }

    private void clearRouteTargets() {
        this.shelterTarget = null;
        this.alliedUnitTarget = null;
        this.fleeTarget = null;
        this.mode = EscapeMode.NONE;
    }

    private BlockPos findReachableHomeShelter(ServerLevel level) {
        // Homes are stored per owner, so an ownerless recruit or one without a server gets no
        // shelter.
        if (this.recruit.getOwnerUUID() == null || this.recruit.m_20194_() == null) {
            return null;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        // Keeps this dimension's HOME areas that admit this worker, nearest center first.
        List<WorkAreaSavedData.WorkArea> homes = WorkAreaSavedData.get(this.recruit.m_20194_())
                .getAreas(this.recruit.getOwnerUUID(), dimension)
                .stream()
                .filter(area -> area.type() == WorkAreaType.HOME)
                .filter(area -> area.allowsWorker(this.recruit.m_20148_()))
                .sorted(Comparator.comparingDouble(area -> this.recruit.m_20275_(
                        area.centerX() + 0.5D, area.baseY() + 1.0D, area.centerZ() + 0.5D)))
                .toList();
        if (homes.isEmpty()) {
            return null;
        }

        List<ShelterCandidate> candidates = new ArrayList<>();
        for (WorkAreaSavedData.WorkArea home : homes) {
            // Each column is scanned top-down and stops at the first navigable stand, so each
            // column yields at most one candidate, its highest standing spot.
            for (int x = home.minX(); x <= home.maxX(); x++) {
                for (int z = home.minZ(); z <= home.maxZ(); z++) {
                    for (int y = home.maxY(); y >= home.minY(); y--) {
                        BlockPos stand = new BlockPos(x, y, z);
                        if (!RecruitPathingUtil.isNavigableStand(level, stand)) continue;
                        boolean covered = this.hasRoofWithinHome(level, home, stand);
                        // With no threat, every threat distance is 0, so the ordering falls
                        // through to distance from the worker.
                        double threatDistance = this.threat == null
                                ? 0.0
                                : this.threat.m_20275_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D);
                        double workerDistance = this.recruit.m_20275_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D);
                        candidates.add(new ShelterCandidate(stand.m_7949_(), covered, threatDistance, workerDistance));
                        break;
                    }
                }
            }
        }

        // Covered stands come first, then those farthest from the threat, then those nearest the
        // worker. For example, two covered stands at squared threat distances 100 and 400 put the
        // 400 one first.
        candidates.sort(Comparator.comparing(ShelterCandidate::covered).reversed()
                .thenComparing(Comparator.comparingDouble(ShelterCandidate::threatDistanceSqr).reversed())
                .thenComparingDouble(ShelterCandidate::workerDistanceSqr));

        int checked = 0;
        for (ShelterCandidate candidate : candidates) {
            // Only the first 64 sorted candidates are tried. A 10x10 home alone can yield 100.
            if (++checked > MAX_HOME_PATH_CHECKS) break;
            if (WorkerPathing.canReachStand(this.recruit, candidate.pos())) {
                return candidate.pos();
            }
        }
        return null;
    }

    private boolean hasRoofWithinHome(ServerLevel level, WorkAreaSavedData.WorkArea home, BlockPos stand) {
        // Looks for a roof from 2 to 8 blocks above the stand, but not above the home's top. For a
        // stand at y=64 in a home with maxY 70, it checks y=66 to 70.
        int top = Math.min(home.maxY(), stand.m_123342_() + 8);
        for (int y = stand.m_123342_() + 2; y <= top; y++) {
            BlockPos above = new BlockPos(stand.m_123341_(), y, stand.m_123343_());
            // If the level check m_46805_ fails at any height, the stand counts as uncovered.
            if (!level.m_46805_(above)) return false;
            // The first block with a non-empty shape counts as the roof.
            if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    private RecruitEntity findAlliedCombatUnit(ServerLevel level) {
        // Only combat-profession recruits that are faction allies within 32 blocks qualify; the
        // nearest is returned.
        List<RecruitEntity> allies = level.m_6443_(
                RecruitEntity.class,
                this.recruit.m_20191_().m_82400_(ALLY_SEARCH_RANGE),
                other -> other != this.recruit
                        && other.m_6084_()
                        && !other.m_213877_()
                        && other.getRecruitProfession().isCombat()
                        && this.recruit.m_20280_(other) <= ALLY_SEARCH_RANGE_SQR
                        && FactionService.areCombatAllies(this.recruit, other));
        if (allies.isEmpty()) return null;
        return allies.stream()
                .min(Comparator.comparingDouble(this.recruit::m_20280_))
                .orElse(null);
    }

    private Vec3 calculateAwayTarget() {
        if (this.threat == null) {
            return null;
        }
        // The flight direction is horizontal, from the threat to the recruit. For example, with
        // the recruit at (10,64,0) and the threat at (7,64,4), it is (3,0,-4), length 5. Scaled to
        // 12 that is (7.2,0,-9.6), so the target is (17.2,64,-9.6).
        Vec3 away = this.recruit.m_20182_().m_82546_(this.threat.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.0001D) {
            // When both stand on the same spot there is no direction, so the parity of the entity
            // id picks +X or +Z.
            away = (this.recruit.m_19879_() & 1) == 0 ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 0.0D, 1.0D);
        }
        away = away.m_82541_().m_82490_(FLEE_DISTANCE);
        return this.recruit.m_20182_().m_82549_(away);
    }

    private boolean isCurrentRouteUsable(ServerLevel level) {
        return switch (this.mode) {
            case HOME -> this.shelterTarget != null && RecruitPathingUtil.isNavigableStand(level, this.shelterTarget);
            // 2304 is 48 squared. An ally found within the 32-block search range stays usable
            // until it is more than 48 blocks away.
            case ALLIED_UNIT -> this.alliedUnitTarget != null
                    && this.alliedUnitTarget.m_6084_()
                    && !this.alliedUnitTarget.m_213877_()
                    && this.recruit.m_20280_(this.alliedUnitTarget) <= 2304.0D;
            case AWAY -> this.fleeTarget != null;
            case NONE -> false;
        };
    }

    private void tickHomeEscape(ServerLevel level) {
        if (this.shelterTarget == null) return;
        // A true result means gate passage handling has the recruit, so this tick's own steering
        // is skipped.
        if (WorkerPathing.servicePassage(this.recruit, this.shelterTarget)) return;
        this.recruit.m_21563_().m_24946_(
                this.shelterTarget.m_123341_() + 0.5D,
                this.shelterTarget.m_123342_() + 0.8D,
                this.shelterTarget.m_123343_() + 0.5D);
        double distance = this.recruit.m_20275_(
                this.shelterTarget.m_123341_() + 0.5D,
                this.shelterTarget.m_123342_(),
                this.shelterTarget.m_123343_() + 0.5D);
        // Within 1.5 blocks of the stand, movement stops and the recruit waits there.
        if (distance <= ARRIVAL_SQR) {
            this.recruit.m_21573_().m_26573_();
            return;
        }
        // Movement is issued again only when m_26571_ holds for the current navigation, so a
        // running path is not replaced every tick.
        if (this.recruit.m_21573_().m_26571_()) {
            this.moveToShelter();
        }
    }

    private void moveToShelter() {
        if (this.shelterTarget == null) return;
        WorkerPathing.moveToStand(this.recruit, this.shelterTarget, FLEE_SPEED);
    }

    private void tickAlliedEscape() {
        if (this.alliedUnitTarget == null) return;
        this.recruit.m_21563_().m_24960_(this.alliedUnitTarget, 30.0F, 30.0F);
        // Stops within 3 blocks of the ally, and re-paths every 10 ticks because the ally keeps
        // moving.
        if (this.recruit.m_20280_(this.alliedUnitTarget) <= 3.0 * 3.0) {
            this.recruit.m_21573_().m_26573_();
            return;
        }
        if (this.recruit.m_21573_().m_26571_() || this.recruit.f_19797_ % 10 == 0) {
            RecruitPathingUtil.moveToSmart(this.recruit, this.alliedUnitTarget, FLEE_SPEED);
        }
    }

    private void tickDirectEscape() {
        // While the threat stays visible, the target is re-aimed every 10 ticks from the current
        // positions.
        if (this.threat != null && this.hasCurrentVisibleThreat() && this.recruit.f_19797_ % 10 == 0) {
            this.fleeTarget = this.calculateAwayTarget();
        }
        if (this.fleeTarget == null) return;
        this.recruit.m_21563_().m_24946_(this.fleeTarget.f_82479_, this.recruit.m_20188_(), this.fleeTarget.f_82481_);
        if (this.recruit.m_20182_().m_82557_(this.fleeTarget) <= ARRIVAL_SQR) {
            // On arrival, zeroing the counter makes the next tick select a fresh route.
            this.routeRefreshTicks = 0;
            return;
        }
        if (this.recruit.m_21573_().m_26571_() || this.recruit.f_19797_ % 10 == 0) {
            RecruitPathingUtil.moveToSmart(this.recruit, this.fleeTarget, FLEE_SPEED);
        }
    }

    private void logState(String reason) {
        // The debug line holds the reason, the worker, the threat's type and id, the mode and each
        // target, with "none" for an absent threat or ally.
        LOGGER.debug("[WorkerSafety][{}] worker={} profession={} threat={} mode={} home={} ally={} flee={}",
                reason,
                this.recruit.m_20148_(),
                this.recruit.getRecruitProfession(),
                this.threat == null ? "none" : this.threat.m_6095_().m_20675_() + "#" + this.threat.m_19879_(),
                this.mode,
                this.shelterTarget,
                this.alliedUnitTarget == null ? "none" : this.alliedUnitTarget.m_20148_(),
                this.fleeTarget);
    }

    private enum EscapeMode {
        NONE,
        HOME,
        ALLIED_UNIT,
        AWAY
    }

    /**
     * Both distances are squared and are used only for ordering.
     */
    private record ShelterCandidate(BlockPos pos, boolean covered, double threatDistanceSqr, double workerDistanceSqr) {}
}
