/*
 * Walks a working recruit to a staging point of one of its owner's work areas of the type its
 * profession maps to. The boolean start check is throttled. It filters the owner's areas in the
 * current dimension by type and worker permission, and chooseArea picks one, favouring the area
 * already staged. The goal starts only while that area is not yet marked staged. During the run,
 * m_8037_ tracks distance progress and repaths on a timer. Too long without progress, or three
 * failed path attempts in a row, puts the area into skippedUntil for 600 ticks and forces an
 * immediate new search. staged and stagedAreaId persist between runs, so a reached area is not
 * walked to again until the choice changes or the state is reset.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkAreaType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class RecruitWorkAreaMoveGoal extends Goal {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Squares to 6.25 and is compared with the full 3D squared distance to the stage point.
     */
    private static final double ARRIVAL_SQR = 2.5D * 2.5D;
    private static final int SEARCH_INTERVAL = 20;
    /**
     * A score margin of 256, not a distance; see chooseArea.
     */
    private static final double SWITCH_MARGIN_SQR = 16.0D * 16.0D;
    /**
     * Multiplies dy squared, so one block of height difference scores like three horizontal
     * blocks.
     */
    private static final double VERTICAL_WEIGHT = 9.0D;
    private static final int REPATH_DIRECT_TICKS = 40;
    private static final int REPATH_PARTIAL_TICKS = 20;
    private static final int REPATH_MIN_GAP_TICKS = 10;
    /**
     * Distance must fall by more than 0.75 blocks below the best so far to count as progress;
     * STUCK_TICKS without such progress triggers a skip.
     */
    private static final double PROGRESS_BLOCKS = 0.75D;
    private static final int STUCK_TICKS = 240;
    private static final int MAX_PATH_FAILURES = 3;
    private static final int SKIP_AREA_TICKS = 600;

    private final RecruitEntity recruit;
    private WorkAreaSavedData.WorkArea targetArea;
    private double targetX;
    private double targetY;
    private double targetZ;
    /**
     * -1 means no area is staged; any other value is the id of the area whose staged flag applies.
     */
    private int stagedAreaId = -1;
    private boolean staged;
    private int nextSearchTick;
    /**
     * Maps area id to the tick before which the area is ignored by chooseArea.
     */
    private final Map<Integer, Integer> skippedUntil = new HashMap<>();
    private double bestDistance = Double.MAX_VALUE;
    private int lastProgressTick;
    private int lastRepathTick = -1000;
    private int repathInterval = REPATH_DIRECT_TICKS;
    private int pathFailures;

    public RecruitWorkAreaMoveGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public static final int VFH_PROTECTED_PATCH_REVISION = 123;

    @Override
    public boolean m_8036_() {
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        // Leaving work clears the staging state so the next work period chooses and stages afresh.
        if (!this.isWorking()) {
            this.resetStage();
            return false;
        }
        if (!(recruit.m_9236_() instanceof ServerLevel level)) {
            this.resetStage();
            return false;
        }

        // These two professions never stage here, although workAreaTypeFor maps them.
        if (recruit.getRecruitProfession() == RecruitProfession.FISHERMAN
            || recruit.getRecruitProfession() == RecruitProfession.ANIMAL_FARMER) {
            this.resetStage();
            return false;
        }
        // The next search is scheduled before any check below can return, so a failed search also
        // waits a full interval.
        if (recruit.f_19797_ < this.nextSearchTick) return false;
        this.nextSearchTick = recruit.f_19797_ + this.searchIntervalTicks();
        // A non-null label means a required supply can be fetched from storage, so staging waits
        // and the storage goal can act first.
        String availableSupply = RecruitStorageGoal.availableRequiredSupplyNeedLabel(level, recruit);
        if (availableSupply != null) {
            LOGGER.debug("[WORK-STORAGE {}][STAGE-SUPPLY] profession={} missing={} available in Storage -> delaying work-area staging", recruit.m_20148_(), recruit.getRecruitProfession(), availableSupply);
            return false;
        }

        WorkAreaType type = workAreaTypeFor(recruit.getRecruitProfession());
        if (type == null || recruit.getOwnerUUID() == null || recruit.m_20194_() == null) return false;

        String dimension = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> areas = WorkAreaSavedData.get(recruit.m_20194_())
            .getAreas(recruit.getOwnerUUID(), dimension).stream()
            .filter(area -> area.type() == type)
            .filter(area -> area.allowsWorker(recruit.m_20148_()))
            .toList();
        if (areas.isEmpty()) {
            this.resetStage();
            return false;
        }
        WorkAreaSavedData.WorkArea nearest = this.chooseArea(areas);
        if (nearest == null) return false;
        // A different choice invalidates the staged flag, which belonged to the previous area.
        if (nearest.id() != this.stagedAreaId) {
            if (this.stagedAreaId != -1) {
                LOGGER.debug("[Worker {}][STAGE-SWITCH] profession={} from=#{} to=#{} workerPos={}",
                    recruit.m_20148_(), recruit.getRecruitProfession(), this.stagedAreaId, nearest.id(), recruit.m_20183_());
            }
            this.staged = false;
            this.stagedAreaId = nearest.id();
        }
        this.targetArea = nearest;
        this.updateTargetPoint(nearest);

        BlockPos targetPos = BlockPos.m_274561_(this.targetX, this.targetY, this.targetZ);
        // An unloaded destination only blocks the start; the chosen area and target point stay
        // recorded.
        if (!DistantUnitOptimizer.isAiDestinationLoaded(level, targetPos)) return false;

        // Arrival marks the area staged and refuses to start; later checks then return false while
        // this area stays chosen.
        if (this.hasReachedStageTarget()) {
            if (!this.staged && recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK) {
                LOGGER.debug("[Lumberjack {}][STAGE] arrived at Lumber Area #{} stage point ({}, {}, {}) distanceSqr={}",
                    recruit.m_20148_(), nearest.id(), this.targetX, this.targetY, this.targetZ, this.distanceToTargetSqr());
            }
            this.staged = true;
            return false;
        }
        if (!this.staged && recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK) {
            LOGGER.debug("[Lumberjack {}][STAGE] staging still active for Lumber Area #{} workerPos={} target=({}, {}, {}) distanceSqr={} navDone={}",
                recruit.m_20148_(), nearest.id(), recruit.m_20183_(), this.targetX, this.targetY, this.targetZ,
                this.distanceToTargetSqr(), recruit.m_21573_().m_26571_());
        }
        return !this.staged;
    }

    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        // Ends as soon as staged is set, including by m_8037_ on arrival.
        if (!this.isWorking() || this.targetArea == null || this.staged) return false;
        if (this.hasReachedStageTarget()) {
            this.staged = true;
            return false;
        }
        return true;
    }

    @Override
    public void m_8056_() {
        if (recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK) {
            LOGGER.debug("[Lumberjack {}][STAGE-START] area=#{} workerPos={} target=({}, {}, {}) distanceSqr={}",
                recruit.m_20148_(), this.targetArea != null ? this.targetArea.id() : -1, recruit.m_20183_(),
                this.targetX, this.targetY, this.targetZ, this.distanceToTargetSqr());
        }
        // Progress tracking and the failure count restart for each run, and a path is requested at
        // once.
        this.bestDistance = Math.sqrt(this.distanceToTargetSqr());
        this.lastProgressTick = recruit.f_19797_;
        this.lastRepathTick = -1000;
        this.pathFailures = 0;
        this.moveToTarget();
    }

    @Override
    public void m_8037_() {
        if (this.hasReachedStageTarget()) {
            this.staged = true;
            recruit.m_21573_().m_26573_();
            if (recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK) {
                LOGGER.debug("[Lumberjack {}][STAGE] tick arrival area=#{} workerPos={} distanceSqr={}",
                    recruit.m_20148_(), this.targetArea != null ? this.targetArea.id() : -1, recruit.m_20183_(), this.distanceToTargetSqr());
            }
            return;
        }
        double distance = Math.sqrt(this.distanceToTargetSqr());
        // For example, with best 20.0, a distance of 19.3 is not progress, because it must be
        // below 19.25.
        if (distance < this.bestDistance - PROGRESS_BLOCKS) {
            this.bestDistance = distance;
            this.lastProgressTick = recruit.f_19797_;
        }
        // While a gate passage is being handled, the stuck timer is held, so waiting at the gate
        // never causes a skip.
        if (AnimalFarmerGateGoal.isManagingWorkerPassage(recruit)) {
            this.lastProgressTick = recruit.f_19797_;
            return;
        }
        if (recruit.f_19797_ - this.lastProgressTick > STUCK_TICKS) {
            this.skipCurrentArea("no-progress");
            return;
        }

        // A repath is due when repathInterval has elapsed (40 ticks after a direct path, 20 after
        // a partial or failed one), or earlier when navigation has finished and at least 10 ticks
        // have passed.
        int sinceRepath = recruit.f_19797_ - this.lastRepathTick;
        boolean due = sinceRepath >= this.repathInterval;
        boolean pathEnded = recruit.getActiveNavigation().m_26571_()
            && sinceRepath >= REPATH_MIN_GAP_TICKS;
        // moveToTarget runs only when due or the path has ended, and the area is skipped only when
        // that attempt fails and three failures have piled up.
        if ((due || pathEnded) && !this.moveToTarget() && this.pathFailures >= MAX_PATH_FAILURES) {
            this.skipCurrentArea("unreachable");
        }
    }

    @Override
    public void m_8041_() {
        if (recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK) {
            LOGGER.debug("[Lumberjack {}][STAGE-STOP] area=#{} workerPos={} staged={} distanceSqr={} navDone={}",
                recruit.m_20148_(), this.targetArea != null ? this.targetArea.id() : -1, recruit.m_20183_(),
                this.staged, this.targetArea != null ? this.distanceToTargetSqr() : -1.0D,
                recruit.m_21573_().m_26571_());
        }
        // Navigation is always stopped; staged is set here too if the recruit ended up at the
        // point, so the next start check does not restart it.
        recruit.m_21573_().m_26573_();
        if (this.targetArea != null && this.hasReachedStageTarget()) {
            this.staged = true;
        }
    }

    /**
     * Couriers search faster by their route-memory bonus: 20 × (1 − 0.25) rounds to 15, and any
     * bonus of 0.975 or more gives the minimum of 1.
     */
    private int searchIntervalTicks() {
        if (recruit.getRecruitProfession() != RecruitProfession.COURIER) return SEARCH_INTERVAL;
        double bonus = recruit.getSkillBonus(RecruitSkill.COURIER_ROUTE_MEMORY);
        return Math.max(1, (int) Math.round(SEARCH_INTERVAL * (1.0D - bonus)));
    }

    private boolean isWorking() {
        return recruit.m_6084_()
            && recruit.getRecruitOrder() == RecruitOrder.WORK
            && recruit.canPerformProfessionWorkNow();
    }

    private void resetStage() {
        this.staged = false;
        this.stagedAreaId = -1;
        this.targetArea = null;
    }

    /**
     * Returns false only when pathing failed. Waiting for chunks or for a gate returns true
     * without counting a failure.
     */
    private boolean moveToTarget() {
        this.lastRepathTick = recruit.f_19797_;
        if (recruit.m_9236_() instanceof ServerLevel level) {
            BlockPos targetPos = BlockPos.m_274561_(this.targetX, this.targetY, this.targetZ);
            // If the destination or the corridor to it is not loaded, the recruit stops and the
            // progress tick is refreshed, so the wait is not counted as being stuck.
            if (!DistantUnitOptimizer.isAiDestinationLoaded(level, targetPos)
                || !DistantUnitOptimizer.isAiPathCorridorLoaded(level, recruit.m_20183_(), targetPos)) {
                recruit.m_21573_().m_26573_();
                this.lastProgressTick = recruit.f_19797_;
                return true;
            }
        }
        BlockPos targetPos = BlockPos.m_274561_(this.targetX, this.targetY, this.targetZ);
        // When the gate goal takes over to open a passage, this counts as success and clears
        // earlier failures.
        if (AnimalFarmerGateGoal.ensurePassageOpenForWorkerTarget(recruit, targetPos)) {
            this.lastProgressTick = recruit.f_19797_;
            this.pathFailures = 0;
            return true;
        }
        double speedModifier = 0.6D;
        // The courier long-haul bonus scales speed; a bonus of 0.2 gives 0.6 × 1.2 = 0.72.
        if (recruit.getRecruitProfession() == RecruitProfession.COURIER) {
            speedModifier *= 1.0D + recruit.getSkillBonus(RecruitSkill.COURIER_LONG_HAUL);
        }
        RecruitPathingUtil.SmartPathResult result = RecruitPathingUtil.moveToSmart(
            recruit,
            new Vec3(this.targetX, this.targetY, this.targetZ),
            speedModifier);
        if (result.accepted()) {
            this.pathFailures = 0;
            this.repathInterval = result.direct()
                ? REPATH_DIRECT_TICKS : REPATH_PARTIAL_TICKS;
            return true;
        }
        // No path found: count the failure and retry sooner.
        this.pathFailures++;
        this.repathInterval = REPATH_PARTIAL_TICKS;
        return false;
    }

    /**
     * Picks the lowest stageScore among non-skipped areas. The currently staged area is kept
     * unless another scores more than 256 lower. For example, with current at 400, a best of 200
     * is not below 144, so current is kept, while a best of 100 switches. A skipped current area
     * is never kept. The result is null only if every area is skipped.
     */
    private WorkAreaSavedData.WorkArea chooseArea(List<WorkAreaSavedData.WorkArea> areas) {
        WorkAreaSavedData.WorkArea best = null;
        double bestScore = Double.MAX_VALUE;
        WorkAreaSavedData.WorkArea current = null;
        double currentScore = Double.MAX_VALUE;
        for (WorkAreaSavedData.WorkArea area : areas) {
            if (this.isSkipped(area.id())) continue;
            double score = this.stageScore(area);
            if (area.id() == this.stagedAreaId) {
                current = area;
                currentScore = score;
            }
            if (score < bestScore) {
                bestScore = score;
                best = area;
            }
        }
        if (current != null && best != null && best.id() != current.id()
            && bestScore > currentScore - SWITCH_MARGIN_SQR) {
            return current;
        }
        return best;
    }

    private boolean isSkipped(int areaId) {
        // Expired entries are removed lazily, only when their id is looked up.
        Integer until = skippedUntil.get(areaId);
        if (until == null) return false;
        if (recruit.f_19797_ >= until) {
            skippedUntil.remove(areaId);
            return false;
        }
        return true;
    }

    private void skipCurrentArea(String reason) {
        if (this.targetArea != null) {
            // The skip lasts 600 ticks from now, and nextSearchTick is set to now, so the next
            // start check searches at once without this area.
            skippedUntil.put(this.targetArea.id(), recruit.f_19797_ + SKIP_AREA_TICKS);
            LOGGER.debug("[Worker {}][STAGE-SKIP] profession={} area=#{} reason={} workerPos={} target=({}, {}, {}) skipTicks={}",
                recruit.m_20148_(), recruit.getRecruitProfession(), this.targetArea.id(), reason,
                recruit.m_20183_(), this.targetX, this.targetY, this.targetZ, SKIP_AREA_TICKS);
        }
        recruit.m_21573_().m_26573_();
        this.staged = false;
        this.stagedAreaId = -1;
        this.targetArea = null;
        this.pathFailures = 0;
        this.nextSearchTick = recruit.f_19797_;
    }

    /**
     * Animal pens stage one block above base at their centre; other types stage one block above
     * the corner block from WorkAreaService, centred in x and z.
     */
    private void updateTargetPoint(WorkAreaSavedData.WorkArea area) {
        if (area.type() == WorkAreaType.ANIMAL_PEN) {
            this.targetX = area.centerX() + 0.5D;
            this.targetY = area.baseY() + 1.0D;
            this.targetZ = area.centerZ() + 0.5D;
            return;
        }
        BlockPos anchor = WorkAreaService.farmCornerBlock(area);
        this.targetX = anchor.m_123341_() + 0.5D;
        this.targetY = anchor.m_123342_() + 1.0D;
        this.targetZ = anchor.m_123343_() + 0.5D;
    }

    /**
     * Uses the same point as updateTargetPoint but weights height, unlike distanceToTargetSqr, so
     * arrival and area choice measure distance differently.
     */
    private double stageScore(WorkAreaSavedData.WorkArea area) {
        double x;
        double y;
        double z;
        if (area.type() == WorkAreaType.ANIMAL_PEN) {
            x = area.centerX() + 0.5D;
            y = area.baseY() + 1.0D;
            z = area.centerZ() + 0.5D;
        } else {
            BlockPos anchor = WorkAreaService.farmCornerBlock(area);
            x = anchor.m_123341_() + 0.5D;
            y = anchor.m_123342_() + 1.0D;
            z = anchor.m_123343_() + 0.5D;
        }
        double dx = recruit.m_20185_() - x;
        double dy = recruit.m_20186_() - y;
        double dz = recruit.m_20189_() - z;
        return dx * dx + dz * dz + dy * dy * VERTICAL_WEIGHT;
    }

    private boolean hasReachedStageTarget() {
        // Being within 2.5 blocks is not enough; AnimalFarmerGateGoal must also report the recruit
        // inside the area.
        return this.targetArea != null
            && !(this.distanceToTargetSqr() > ARRIVAL_SQR)
            && AnimalFarmerGateGoal.isWorkerInsideArea(recruit, this.targetArea);
    }

    private double distanceToTargetSqr() {
        return recruit.m_20275_(this.targetX, this.targetY, this.targetZ);
    }

    private static WorkAreaType workAreaTypeFor(RecruitProfession profession) {
        return switch (profession) {
            case FARMER -> WorkAreaType.FARM;
            case ANIMAL_FARMER -> WorkAreaType.ANIMAL_PEN;
            case LUMBERJACK -> WorkAreaType.LUMBER;
            case FISHERMAN -> WorkAreaType.FISHING;
            case MINER -> WorkAreaType.MINING;
            case COOK -> WorkAreaType.KITCHEN;
            case COURIER -> WorkAreaType.STORAGE;
            // Professions without a mapping get null, which makes the start check return false.
            default -> null;
        };
    }
}
