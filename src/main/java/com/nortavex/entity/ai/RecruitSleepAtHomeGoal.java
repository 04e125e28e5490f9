/*
 * Walks a recruit to a free bed inside one of its owner's HOME work areas when shouldSleep holds,
 * and puts it to bed there. m_8036_ rescans the areas through findReachableBed, which sets
 * targetBed (a bed head) and targetStand (a block to stand on next to it). m_8056_ then reserves
 * that bed's POI, and m_8037_ moves toward the stand each tick. When the approach stalls or runs
 * too long, the bed goes into failedBedsUntil; on arrival both bed halves are marked occupied and
 * m_5802_ is called. releaseBedOccupancy, called from m_8041_ and elsewhere, undoes the occupied
 * flag, the POI claim and the brain memory held under MemoryModuleType.f_26359_, from which
 * restoreSavedClaim rebuilds claimedBedPoi.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public class RecruitSleepAtHomeGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 99;
    /**
     * Squared distance to the stand's bottom centre that counts as arrived: 3.25, about 1.8
     * blocks.
     */
    private static final double ARRIVAL_SQR = 3.25D;
    /**
     * Ticks between bed scans in m_8036_; five times this, 200 ticks, is both how long an
     * abandoned bed stays blocked and the gap between scan log lines.
     */
    private static final int SEARCH_INTERVAL = 40;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Squared reach of 3 blocks, used for the stand-to-head block distance when choosing stands
     * and for the recruit-to-bed-centre distance on arrival.
     */
    private static final double BED_REACH_SQR = 9.0D;
    /**
     * Consecutive travelling ticks without a real gain on bestStandDistance before the bed is
     * abandoned.
     */
    private static final int STALL_LIMIT = 180;
    /**
     * Total travelling ticks, counted from m_8056_, before the bed is abandoned even if progress
     * continues.
     */
    private static final int TRAVEL_LIMIT = 1200;
    private final RecruitEntity recruit;
    /**
     * Bed head position mapped to the tick from which it may be chosen again; expired entries are
     * dropped at the start of each scan.
     */
    private final Map<BlockPos, Integer> failedBedsUntil = new HashMap<>();
    private BlockPos targetBed;
    private BlockPos targetStand;
    private int nextSearchTick;
    /**
     * Set only when this goal turned the dismount hold on, so that m_8041_ turns off only its own
     * hold.
     */
    private boolean temporaryCavalryDismountHold;
    /**
     * Head position this goal has claimed, either taken through the POI manager or adopted from
     * the brain memory.
     */
    private BlockPos claimedBedPoi;
    /**
     * True once this goal has set the bed's occupied property, so that releaseBedOccupancy clears
     * it only in that case.
     */
    private boolean markedBedOccupied;
    private int travelTicks;
    private int stalledTicks;
    /**
     * Smallest squared stand distance seen on this approach; the stall counter is measured against
     * it.
     */
    private double bestStandDistance = Double.MAX_VALUE;
    /**
     * Tick from which the next HOME-SCAN debug line may be written.
     */
    private int nextDiagnosticTick;

    public RecruitSleepAtHomeGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Rebuild the claim from memory before anything can release it, so a recruit already in
        // bed keeps its bed across reloads.
        restoreSavedClaim();
        // This cleanup runs even while the goal is inactive: once sleeping is no longer allowed,
        // the recruit is woken and its bed freed.
        if (!shouldSleep()) {
            if (recruit.m_5803_()) {
                recruit.m_5796_();
            }
            releaseBedOccupancy();
        }
        if (!shouldSleep() || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) {
            return false;
        }
        // An already sleeping recruit needs no scan; the goal resumes around the existing bed.
        if (recruit.m_5803_()) {
            return true;
        }
        if (recruit.f_19797_ < nextSearchTick) {
            return false;
        }
        // The next scan time is set before scanning, so a failed scan also waits 40 ticks rather
        // than repeating every tick.
        nextSearchTick = recruit.f_19797_ + SEARCH_INTERVAL;
        boolean found = findReachableBed(level);
        if (!found) {
            recruit.notifyNoBedAvailable();
        }
        return found;
    }

    @Override
    public boolean m_8045_() {
        // m_8037_ ends travel by nulling targetBed and targetStand, which makes the final check
        // fail.
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK)) {
            return false;
        }
        if (!shouldSleep()) {
            return false;
        }
        if (recruit.m_5803_()) {
            return true;
        }
        return targetBed != null && targetStand != null;
    }

    @Override
    public void m_8056_() {
        WorkerRouteRetry.clear(recruit);
        restoreSavedClaim();
        // A recruit restored into bed skips reservation and travel entirely.
        if (recruit.m_5803_()) {
            recruit.recordSuccessfulSleep();
            return;
        }
        // Counters restart for each new bed so a previous approach cannot trigger an early
        // abandon.
        travelTicks = 0;
        stalledTicks = 0;
        bestStandDistance = Double.MAX_VALUE;
        // If the bed found by m_8036_ can no longer be reserved, clearing the targets makes
        // m_8045_ stop the goal on its next check.
        if (!(recruit.m_9236_() instanceof ServerLevel level) || !reserveBedPoi(level, targetBed)) {
            targetBed = null;
            targetStand = null;
            return;
        }
        // Only combat recruits on WANDER reach this point through shouldSleep; they get a dismount
        // hold, and m_8127_ is called when m_20159_ holds.
        if (recruit.getRecruitProfession().isCombat()
                && recruit.getRecruitOrder() == RecruitOrder.WANDER) {
            recruit.setManualCavalryDismountHold(true, "HOME_SLEEP");
            temporaryCavalryDismountHold = true;
            if (recruit.m_20159_()) {
                recruit.m_8127_();
            }
        }
        moveToStand();
    }

    @Override
    public void m_8041_() {
        WorkerRouteRetry.clear(recruit);
        // Navigation is stopped and the recruit woken before release, so the bed is freed after
        // the recruit has left it.
        recruit.m_21573_().m_26573_();
        if (recruit.m_5803_()) {
            recruit.m_5796_();
        }
        releaseBedOccupancy();
        if (temporaryCavalryDismountHold) {
            recruit.setManualCavalryDismountHold(false, "HOME_SLEEP_END");
            temporaryCavalryDismountHold = false;
        }
        targetBed = null;
        targetStand = null;
    }

    @Override
    public void m_8037_() {
        // Each tick in bed only records the sleep; nothing below runs, so this recruit's own
        // occupied flag never triggers the occupied check.
        if (recruit.m_5803_()) {
            recruit.recordSuccessfulSleep();
            return;
        }
        if (!(recruit.m_9236_() instanceof ServerLevel level) || targetBed == null || targetStand == null) {
            return;
        }
        // The bed is dropped without blocking it when it breaks or when another sleeper has taken
        // it; the next scan may pick another one.
        if (!validBed(level, targetBed) || bedOccupied(level, targetBed)) {
            WorkerRouteRetry.clear(recruit);
            releaseBedOccupancy();
            targetBed = null;
            targetStand = null;
            return;
        }
        // While a lumberjack pillar is active, cleanup is requested and the stall count held at
        // zero, so waiting does not count as stalling.
        if (recruit.getLumberjackPillar().isActive()) {
            recruit.getLumberjackPillar().requestCleanup();
            stalledTicks = 0;
            return;
        }
        // While a farm gate passage is handled for this target, the stall state is reset so slow
        // gate traffic is not taken as a stuck route.
        if (AnimalFarmerGateGoal.isManagingWorkerPassage(recruit)
                || AnimalFarmerGateGoal.continuePassageForWorkerTarget(recruit, targetStand)) {
            stalledTicks = 0;
            bestStandDistance = Double.MAX_VALUE;
            return;
        }
        recruit.m_21563_().m_24946_(targetBed.m_123341_() + 0.5D,
                targetBed.m_123342_() + 0.4D,
                targetBed.m_123343_() + 0.5D);
        // Squared distance to the stand block's bottom centre, compared with ARRIVAL_SQR.
        double distance = recruit.m_20275_(targetStand.m_123341_() + 0.5D,
                targetStand.m_123342_(),
                targetStand.m_123343_() + 0.5D);
        // The foot lies one block from the head, opposite to the bed's facing.
        BlockPos bedFoot = targetBed.m_121945_(level.m_8055_(targetBed).m_61143_(BedBlock.f_54117_).m_122424_());
        // Arrival also needs the recruit within 3 blocks of the bed centre with a clear
        // interaction line to either half, so standing at the stand behind an obstacle is not
        // enough.
        boolean withinBedInteraction = recruit.m_20275_(targetBed.m_123341_() + 0.5D, targetBed.m_123342_() + 0.5D,
                targetBed.m_123343_() + 0.5D) <= BED_REACH_SQR
                && (RecruitPathingUtil.hasClearBlockInteraction(level, recruit, targetBed)
                || RecruitPathingUtil.hasClearBlockInteraction(level, recruit, bedFoot));
        if (distance > ARRIVAL_SQR || !withinBedInteraction) {
            travelTicks++;
            // Only a gain of more than 0.04 in squared distance resets the stall count: going from
            // 10.00 to 9.97 still counts as a stalled tick.
            if (distance + 0.04D < bestStandDistance) {
                bestStandDistance = distance;
                stalledTicks = 0;
            } else {
                stalledTicks++;
            }
            // Abandon a bed whose approach stalls or takes too long so the next scan can choose
            // another one.
            if (stalledTicks >= STALL_LIMIT || travelTicks >= TRAVEL_LIMIT) {
                WorkerRouteRetry.clear(recruit);
                // The bed is blocked for 200 ticks, so the next scans skip it and count it as
                // blocked.
                failedBedsUntil.put(targetBed, recruit.f_19797_ + SEARCH_INTERVAL * 5);
                LOGGER.debug("[Home {}][BED-ABANDON] bed={} stand={} worker={} stalled={} travel={}",
                        recruit.m_20148_(), targetBed, targetStand, recruit.m_20183_(),
                        stalledTicks, travelTicks);
                releaseBedOccupancy();
                targetBed = null;
                targetStand = null;
                return;
            }
            // While a path is in progress, WorkerPathing may take over a passage on the way; that
            // counts as progress.
            if (!recruit.m_21573_().m_26571_()
                    && WorkerPathing.servicePassage(recruit, targetStand)) {
                stalledTicks = 0;
                bestStandDistance = Double.MAX_VALUE;
                return;
            }
            // A new route is requested when navigation has finished, or once every 20 ticks to
            // refresh a route that is still running.
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 20 == 0) {
                moveToStand();
            }
            return;
        }
        // At the stand, movement and pending route retries are stopped before the recruit lies
        // down.
        recruit.m_21573_().m_26573_();
        WorkerRouteRetry.clear(recruit);

        // Mark the bed occupied before entering the sleeping pose so other recruits skip it.
        if (!reserveBedPoi(level, targetBed)) {
            targetBed = null;
            targetStand = null;
            return;
        }
        markBedOccupied(level, targetBed, true);
        // Recorded so that release later clears the property this goal set.
        markedBedOccupied = true;
        recruit.m_5802_(targetBed);
        recruit.recordSuccessfulSleep();
    }

    private void markBedOccupied(ServerLevel level, BlockPos bedPos, boolean occupied) {
        // Unloaded or null positions are skipped rather than loaded.
        if (bedPos == null || !level.m_46805_(bedPos)) {
            return;
        }
        BlockState state = level.m_8055_(bedPos);
        // Only blocks in the bed tag that carry the occupied property are changed.
        if (!state.m_204336_(BlockTags.f_13038_) || !state.m_61138_(BedBlock.f_49441_)) {
            return;
        }
        setBedHalfOccupied(level, bedPos, state, occupied);
        // Keep the occupancy of both bed halves in sync.
        if (state.m_61138_(BedBlock.f_49440_) && state.m_61138_(BedBlock.f_54117_)) {
            Direction facing = state.m_61143_(BedBlock.f_54117_);
            // From a FOOT half the partner is one block toward the facing; from a HEAD half it is
            // one block the other way.
            BlockPos otherHalf = state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                    ? bedPos.m_121945_(facing)
                    : bedPos.m_121945_(facing.m_122424_());
            if (level.m_46805_(otherHalf)) {
                BlockState otherState = level.m_8055_(otherHalf);
                // The partner is changed only if it is the same block, has the occupied property,
                // faces the same way and is the other part, so a mismatched neighbour is never
                // altered.
                if (!otherState.m_60713_(state.m_60734_())
                        || !otherState.m_61138_(BedBlock.f_49441_)
                        || otherState.m_61143_(BedBlock.f_54117_) != state.m_61143_(BedBlock.f_54117_)
                        || otherState.m_61143_(BedBlock.f_49440_) == state.m_61143_(BedBlock.f_49440_)) {
                    return;
                }
                setBedHalfOccupied(level, otherHalf, otherState, occupied);
            }
        }
    }

    private void setBedHalfOccupied(ServerLevel level, BlockPos pos, BlockState state, boolean occupied) {
        // Writing is skipped when the value already matches, which avoids needless block updates.
        if (state.m_61143_(BedBlock.f_49441_) == occupied) {
            return;
        }
        // Flag 3 sends the change to clients and notifies neighbouring blocks.
        level.m_7731_(pos, state.m_61124_(BedBlock.f_49441_, occupied), 3);
    }

    private void releaseBedOccupancy() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (markedBedOccupied && claimedBedPoi != null) {
            // Looks within 2 blocks of the claimed head for any other sleeper whose sleeping
            // position resolves to the same head.
            boolean anotherSleeper = !level.m_6443_(LivingEntity.class,
                            new AABB(claimedBedPoi).m_82400_(2.0D),
                            sleeper -> sleeper != recruit && sleeper.m_5803_()
                                    && sleeper.m_21257_()
                                            .map(pos -> claimedBedPoi.equals(bedHeadPosition(level, pos)))
                                            .orElse(false))
                    .isEmpty();
            // The occupied flag is cleared only when no one else still lies in that bed.
            if (!anotherSleeper) {
                markBedOccupied(level, claimedBedPoi, false);
            }
        }
        // The flag is reset even when nothing was cleared, since this goal no longer owns the
        // marking.
        markedBedOccupied = false;
        if (claimedBedPoi != null) {
            // The POI at the claim is released only when its type matches PoiTypes.f_218060_.
            level.m_8904_().m_27177_(claimedBedPoi)
                    .filter(type -> type.m_203565_(PoiTypes.f_218060_))
                    .ifPresent(type -> level.m_8904_().m_27154_(claimedBedPoi));
            // The memory is erased only when it points at this dimension and this exact head, so a
            // claim elsewhere stays intact.
            recruit.m_6274_().m_21952_(MemoryModuleType.f_26359_)
                    .filter(memory -> memory.m_122640_().equals(level.m_46472_())
                            && memory.m_122646_().equals(claimedBedPoi))
                    .ifPresent(memory -> recruit.m_6274_().m_21936_(MemoryModuleType.f_26359_));
            claimedBedPoi = null;
        }
    }

    /**
     * Returns true when this recruit holds the bed at bedPos, reusing an existing claim or memory
     * before taking a new POI ticket.
     */
    private boolean reserveBedPoi(ServerLevel level, BlockPos bedPos) {
        BlockPos headPos = bedHeadPosition(level, bedPos);
        if (headPos != null && headPos.equals(claimedBedPoi)) {
            // Re-reserving the bed already claimed is a no-op, which lets m_8037_ call this again
            // on arrival.
            return true;
        }
        // A memory naming this head counts as ownership, and no second ticket is taken for it.
        if (headPos != null && ownsSavedClaim(level, headPos)) {
            claimedBedPoi = headPos;
            return true;
        }
        if (claimedBedPoi != null) {
            // Switching beds releases the old claim first, so one recruit never holds two.
            releaseBedOccupancy();
        }
        // No free ticket at the head means another entity already holds it.
        if (headPos == null || level.m_8904_().m_148653_(headPos) <= 0) {
            return false;
        }
        return level.m_8904_()
                .m_217946_(holder -> holder.m_203565_(PoiTypes.f_218060_), (holder, pos) -> pos.equals(headPos), headPos, 1)
                .map(position -> {
                    claimedBedPoi = position.m_7949_();
                    // The claim is also stored in the brain memory, which ownsSavedClaim and
                    // restoreSavedClaim later read.
                    recruit.m_6274_().m_21879_(MemoryModuleType.f_26359_,
                            GlobalPos.m_122643_(level.m_46472_(), claimedBedPoi));
                    return true;
                })
                .orElse(false);
    }

    private BlockPos bedHeadPosition(ServerLevel level, BlockPos bedPos) {
        if (bedPos == null || !level.m_46805_(bedPos)) {
            return null;
        }
        // HomeBedAccess maps either half to the head; a null result makes callers skip the
        // position.
        return HomeBedAccess.headPosition(bedPos, level.m_8055_(bedPos));
    }

    private boolean ownsSavedClaim(ServerLevel level, BlockPos headPos) {
        // True only when the memory names this dimension and this exact head.
        return recruit.m_6274_().m_21952_(MemoryModuleType.f_26359_)
                .filter(memory -> memory.m_122640_().equals(level.m_46472_())
                        && memory.m_122646_().equals(headPos))
                .isPresent();
    }

    private void restoreSavedClaim() {
        // Runs only when no claim is held in the field; a memory from another dimension is
        // ignored.
        if (!(recruit.m_9236_() instanceof ServerLevel level) || claimedBedPoi != null) {
            return;
        }
        recruit.m_6274_().m_21952_(MemoryModuleType.f_26359_)
                .filter(memory -> memory.m_122640_().equals(level.m_46472_()))
                .ifPresent(memory -> {
                    claimedBedPoi = memory.m_122646_().m_7949_();
                    // For a recruit already in bed, the claimed head becomes the target, and the
                    // bed counts as marked by this goal so release will clear it.
                    if (recruit.m_5803_()) {
                        targetBed = claimedBedPoi;
                        markedBedOccupied = true;
                    }
                });
    }

    private boolean validBed(ServerLevel level, BlockPos bedPos) {
        if (bedPos == null || !level.m_46805_(bedPos)) {
            return false;
        }
        BlockState state = level.m_8055_(bedPos);
        if (!(state.m_60734_() instanceof BedBlock)) {
            return false;
        }

        // bedPos is taken as the head, so its foot is one block opposite the facing; an unloaded
        // foot makes the bed invalid.
        BlockPos footPos = bedPos.m_121945_(state.m_61143_(BedBlock.f_54117_).m_122424_());
        return level.m_46805_(footPos) && HomeBedAccess.matchingHalves(state, level.m_8055_(footPos));
    }

    private boolean bedOccupied(ServerLevel level, BlockPos bedPos) {
        // Expects a bed block at bedPos and reads its properties unchecked, so callers test
        // validBed first.
        BlockState state = level.m_8055_(bedPos);
        BlockPos footPos = bedPos.m_121945_(state.m_61143_(BedBlock.f_54117_).m_122424_());
        // Either half being flagged counts as occupied.
        return state.m_61143_(BedBlock.f_49441_) || level.m_8055_(footPos).m_61143_(BedBlock.f_49441_);
    }

    private boolean shouldSleep() {
        // No sleeping while not m_6084_ or while m_46461_ holds.
        if (!recruit.m_6084_() || recruit.m_9236_().m_46461_()) {
            return false;
        }

        // Non-combat recruits sleep whenever the checks above pass; combat recruits also need the
        // WANDER order, no combat emergency and no living m_5448_.
        if (!recruit.getRecruitProfession().isCombat()) {
            return true;
        }
        if (recruit.getRecruitOrder() != RecruitOrder.WANDER) {
            return false;
        }
        if (recruit.hasPerformanceCombatEmergency()) {
            return false;
        }
        return recruit.m_5448_() == null || !recruit.m_5448_().m_6084_();
    }

    private boolean findReachableBed(ServerLevel level) {
        // Targets are cleared first, so a failed scan leaves nothing selected.
        targetBed = null;
        targetStand = null;
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return false;
        }

        String dimension = level.m_46472_().m_135782_().toString();
        // Home areas that allow this worker sort first, since false orders before true, then by
        // squared distance to the area's centre one block above its base.
        List<WorkAreaSavedData.WorkArea> homes = WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(recruit.getOwnerUUID(), dimension).stream()
                .filter(area -> area.type() == WorkAreaType.HOME)
                .sorted(Comparator
                        .comparing((WorkAreaSavedData.WorkArea area) -> !area.allowsWorker(recruit.m_20148_()))
                        .thenComparingDouble(area -> recruit.m_20275_(area.centerX() + 0.5D,
                                area.baseY() + 1.0D, area.centerZ() + 0.5D)))
                .toList();

        double bestDistance = Double.MAX_VALUE;
        boolean bestAssigned = false;
        boolean bestDirect = false;
        int beds = 0;
        int occupied = 0;
        int claimed = 0;
        int blocked = 0;
        // Dedupes by head, so a bed with both halves in an area, or one seen in overlapping areas,
        // is counted and tested once.
        Set<BlockPos> seen = new HashSet<>();
        failedBedsUntil.entrySet().removeIf(entry -> entry.getValue() <= recruit.f_19797_);
        for (WorkAreaSavedData.WorkArea home : homes) {
            for (int x = home.minX(); x <= home.maxX(); x++) {
                for (int y = home.minY(); y <= home.maxY(); y++) {
                    for (int z = home.minZ(); z <= home.maxZ(); z++) {
                        BlockPos bedPos = new BlockPos(x, y, z);
                        if (!level.m_46805_(bedPos)) {
                            continue;
                        }
                        BlockPos originalHead = bedHeadPosition(level, bedPos);
                        if (originalHead == null || !seen.add(originalHead) || !validBed(level, originalHead)) {
                            continue;
                        }
                        beds++;
                        if (failedBedsUntil.containsKey(originalHead)) {
                            blocked++;
                            continue;
                        }
                        if (bedOccupied(level, originalHead)) {
                            occupied++;
                            continue;
                        }
                        // When no POI is recorded at the head, m_27056_ is called for it before
                        // the ticket count is read.
                        if (level.m_8904_().m_27177_(originalHead).isEmpty()) {
                            level.m_8904_().m_27056_(level, originalHead, 0);
                        }
                        // A bed the recruit already owns through memory is kept even with no free
                        // tickets, because its ticket is this recruit's.
                        if (!ownsSavedClaim(level, originalHead)
                                && level.m_8904_().m_148653_(originalHead) <= 0) {
                            claimed++;
                            continue;
                        }

                        List<BlockPos> stands = new ArrayList<>();
                        BlockState headState = level.m_8055_(originalHead);
                        BlockPos bedFoot = originalHead.m_121945_(
                                headState.m_61143_(BedBlock.f_54117_).m_122424_());
                        for (BlockPos accessPos : HomeBedAccess.approachCandidates(originalHead,
                                headState.m_61143_(BedBlock.f_54117_))) {
                            // A stand must be navigable, within 3 blocks of the head and have a
                            // clear interaction line to the head or the foot.
                            if (!RecruitPathingUtil.isNavigableStand(level, accessPos)
                                    || accessPos.m_123331_(originalHead) > BED_REACH_SQR
                                    || (!RecruitPathingUtil.hasClearBlockInteractionFromStand(
                                            level, recruit, accessPos, originalHead)
                                            && !RecruitPathingUtil.hasClearBlockInteractionFromStand(
                                            level, recruit, accessPos, bedFoot))) {
                                continue;
                            }
                            stands.add(accessPos);
                        }
                        // Nearest stands first, so WorkerPathing.findReachableStand tries them in
                        // order of distance.
                        stands.sort(Comparator.comparingDouble(pos -> recruit.m_20275_(
                                pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D)));
                        BlockPos selectedStand = WorkerPathing.findReachableStand(recruit, stands);
                        if (selectedStand == null) {
                            blocked++;
                            continue;
                        }

                        Path path = recruit.getActiveNavigation()
                                .m_7864_(selectedStand, 0);
                        // direct is true only when the path exists and m_77403_ holds for it.
                        boolean direct = path != null && path.m_77403_();
                        boolean assigned = home.allowsWorker(recruit.m_20148_());
                        double distance = recruit.m_20275_(selectedStand.m_123341_() + 0.5D,
                                selectedStand.m_123342_(), selectedStand.m_123343_() + 0.5D);
                        // The first candidate is always taken; later ones replace it only when
                        // HomeBedAccess.betterCandidate ranks them higher by assignment,
                        // directness and distance.
                        if (targetBed == null
                                || HomeBedAccess.betterCandidate(assigned, direct, distance,
                                bestAssigned, bestDirect, bestDistance)) {
                            bestDistance = distance;
                            bestAssigned = assigned;
                            bestDirect = direct;
                            targetBed = originalHead;
                            targetStand = selectedStand;
                        }
                    }
                }
            }
        }
        // The scan summary is written at most once every 200 ticks.
        if (recruit.f_19797_ >= nextDiagnosticTick) {
            nextDiagnosticTick = recruit.f_19797_ + SEARCH_INTERVAL * 5;
            LOGGER.debug("[Home {}][HOME-SCAN] homes={} beds={} occupied={} claimed={} blocked={} selected={} stand={} worker={}",
                    recruit.m_20148_(), homes.size(), beds, occupied, claimed, blocked,
                    targetBed, targetStand, recruit.m_20183_());
        }
        return targetBed != null && targetStand != null;
    }

    private void moveToStand() {
        // A pending pillar cleanup comes before any routing.
        if (recruit.getLumberjackPillar().isActive()) {
            recruit.getLumberjackPillar().requestCleanup();
            return;
        }
        if (targetStand == null || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // WorkerRouteRetry can hold back a new route attempt for this stand.
        if (!WorkerRouteRetry.mayAttempt(WorkerRouteRetry.Kind.SLEEP, recruit, targetStand, null)) {
            return;
        }
        // Wait for the destination and the route corridor to be loaded before pathing.
        if (!DistantUnitOptimizer.isAiDestinationLoaded(level, targetStand)
                || !DistantUnitOptimizer.isAiPathCorridorLoaded(level, recruit.m_20183_(), targetStand)) {
            recruit.m_21573_().m_26573_();
            WorkerRouteRetry.scheduledSleepRetry(recruit, targetStand);
            return;
        }
        // Moves at speed 0.6, then schedules the next retry on both the loaded and the unloaded
        // path.
        WorkerPathing.moveToStand(recruit, targetStand, 0.6D);
        WorkerRouteRetry.scheduledSleepRetry(recruit, targetStand);
    }
}
