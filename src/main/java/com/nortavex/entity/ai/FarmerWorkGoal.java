/*
 * Drives a farmer recruit through one farm task at a time inside its owner's FARM work areas in
 * the current dimension. A task search scans each area, picks one target by a fixed priority
 * (center water, grass clearing, tilling, harvest, planting) and finds a stand position near it.
 * The recruit then walks there, taps the block in timed ticks, and on the impact tick calls one
 * phase-specific perform method that edits the world. Every path ends through finishCycle or
 * clearTask, which wipe the shared task fields and push nextSearchTick forward so the next search
 * waits a few ticks. Targets that could not be reached or modified are remembered per position for
 * a while and skipped by later searches.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.faction.FactionService;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.FarmCropType;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

public class FarmerWorkGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 96;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Squared reach of 3.5 blocks (12.25); it limits both the worker-to-target distance that
     * allows a tap and the stand-to-target distance accepted by findStandPosition.
     */
    private static final double WORK_REACH_SQR = 3.5D * 3.5D;
    /**
     * Minimum gap between head-chat messages from speakRequirement, unless speakRequirementOnce
     * resets it for a new message.
     */
    private static final int DIALOGUE_COOLDOWN_TICKS = 200;
    /**
     * How long a position marked by markTemporarilyUnreachable is skipped by findTask before it
     * becomes eligible again.
     */
    private static final int UNREACHABLE_RETRY_TICKS = 200;

    /**
     * Phase codes select what the continue check tests, which tool is equipped and which perform
     * method runs on impact; clearTask always returns the phase to PHASE_HARVEST.
     */
    private static final int PHASE_WATER_DIG = 0;
    private static final int PHASE_WATER_POUR = 1;
    private static final int PHASE_TILL = 2;
    private static final int PHASE_HARVEST = 3;
    private static final int PHASE_REPLANT = 4;
    private static final int PHASE_PLANT_EMPTY = 5;
    private static final int PHASE_CLEAR_GRASS = 6;
    /**
     * Length of one tap animation and the tick inside it when the world change happens; both are
     * scaled through recruit.adjustWorkTicks before use.
     */
    private static final int TAP_DURATION_TICKS = 8;
    private static final int TAP_IMPACT_TICK = 4;

    private final RecruitEntity recruit;
    /**
     * Keyed by BlockPos.m_121878_ of the target and holding the tick after which it may be tried
     * again; expired entries are removed at the start of each findTask.
     */
    private final Map<Long, Integer> temporarilyUnreachableTargets = new HashMap<>();
    /**
     * Target, area and stand are set together by findTask and cleared together by clearTask; the
     * tick and continue logic treat a null targetBlock as no task.
     */
    private BlockPos targetBlock;
    private WorkAreaSavedData.WorkArea targetArea;
    private BlockPos standPos;
    /**
     * Crop state and seed item for the current harvest or planting task; they come from the area's
     * configured crop type, not from the crop that is actually standing there.
     */
    private BlockState pendingPlantState;
    private Item pendingSeedItem;
    private int phase = PHASE_HARVEST;
    private int actionTicks;
    private int nextSearchTick;
    private int navigationRetryTicks;
    private int stagnantNavigationTicks;
    /**
     * Closest squared distance to the target seen while walking; Double.MAX_VALUE means none
     * measured yet, so the first measurement always counts as progress.
     */
    private double bestNavigationDistanceSqr = Double.MAX_VALUE;
    private int nextDialogueTick;
    /**
     * Last message shown by speakRequirementOnce; an empty string means no requirement is active
     * and the next one will be shown at once.
     */
    private String activeRequirementMessage = "";
    private boolean hydrationWarningActive;
    /**
     * The supply check result is cached for 40 ticks so shouldCollectSupplies does not query
     * storage every tick.
     */
    private int nextSupplyCheckTick;
    private boolean suppliesAvailable;

    public FarmerWorkGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Claims movement and looking so other goals using those flags cannot run alongside this
        // one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Starts the goal only when the recruit is eligible and findTask has just picked a target; a
     * failed search also stows any farming tool from the main hand.
     */
    @Override
    public boolean m_8036_() {
        if (!com.nortavex.diagnostic.DistantUnitOptimizer.shouldRun(recruit, com.nortavex.diagnostic.DistantUnitOptimizer.Workload.WORK)) {
            return false;
        }
        if (!isFarmerWorking() || !(recruit.m_9236_() instanceof ServerLevel level)) {
            stowIdleWorkItem();
            return false;
        }
        // Mob griefing is checked because every task edits blocks; with it denied the recruit puts
        // its tools away and does nothing.
        if (!ForgeEventFactory.getMobGriefingEvent(level, recruit)) {
            stowIdleWorkItem();
            return false;
        }
        // Searches are throttled: after a search the next one waits adjustWorkTicks(20), and
        // finishCycle or the stop method may have pushed this tick further.
        if (recruit.f_19797_ < nextSearchTick) {
            return false;
        }
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(20);
        // When storage reports a supply need the goal yields so another goal can fetch supplies;
        // shouldCollectSupplies caches this result for 40 ticks.
        if (shouldCollectSupplies(level)) {
            return false;
        }
        boolean found = findTask(level);
        if (!found) {
            stowIdleWorkItem();
        }
        return found;
    }

    /**
     * Keeps the current task running while the recruit is still an eligible farmer and the target
     * is loaded and inside the area; each phase then rechecks that its target block still needs
     * the work.
     */
    @Override
    public boolean m_8045_() {
        if (!com.nortavex.diagnostic.DistantUnitOptimizer.mayContinue(recruit, com.nortavex.diagnostic.DistantUnitOptimizer.Workload.WORK)) {
            return false;
        }
        if (!isFarmerWorking() || targetBlock == null || targetArea == null || !isInsideFarmVolume(targetArea, targetBlock)
                || !(recruit.m_9236_() instanceof ServerLevel level) || !ForgeEventFactory.getMobGriefingEvent(level, recruit)
                || !level.m_46805_(targetBlock)) {
            if (targetBlock != null) {
                LOGGER.debug("[Farmer {}][TASK-INTERRUPT] precondition failed | phase={} target={} area=#{} workerPos={} working={} insideArea={}",
                        recruit.m_20148_(),
                        phaseName(),
                        targetBlock,
                        targetArea != null ? targetArea.id() : -1,
                        recruit.m_20183_(),
                        isFarmerWorking(),
                        targetArea != null && isInsideFarmVolume(targetArea, targetBlock));
            }
            return false;
        }
        // Harvest and replant tasks are not interrupted for supplies, so a crop already being
        // worked on finishes first.
        if (phase != PHASE_HARVEST && phase != PHASE_REPLANT && shouldCollectSupplies(level)) {
            return false;
        }
        boolean canContinue = switch (phase) {
            // Water digging continues until the center becomes source water; pouring needs the
            // center to be empty, so a dug block that gets refilled with something else ends the
            // task.
            case PHASE_WATER_DIG -> !isSourceWater(level, targetBlock);
            case PHASE_WATER_POUR -> level.m_8055_(targetBlock).m_60795_();
            case PHASE_TILL -> isTillableGround(level.m_8055_(targetBlock));
            case PHASE_HARVEST -> isMatureSupportedCrop(level.m_8055_(targetBlock));
            case PHASE_REPLANT -> pendingPlantState != null;
            // Planting an empty spot needs the configured seed, an empty block and a
            // Blocks.f_50093_ block underneath; anything else ends the task with a debug line.
            case PHASE_PLANT_EMPTY -> pendingPlantState != null
                    && pendingSeedItem != null
                    && level.m_8055_(targetBlock).m_60795_()
                    && level.m_8055_(targetBlock.m_7495_()).m_60713_(Blocks.f_50093_);
            case PHASE_CLEAR_GRASS -> isFarmGrass(level.m_8055_(targetBlock));
            default -> false;
        };
        if (!canContinue) {
            LOGGER.debug("[Farmer {}][TASK-INTERRUPT] task state changed | phase={} target={} block={} below={} seed={} seedCount={} workerPos={} navDone={}",
                    recruit.m_20148_(),
                    phaseName(),
                    targetBlock,
                    level.m_8055_(targetBlock),
                    level.m_8055_(targetBlock.m_7495_()),
                    pendingSeedItem,
                    countRecruitItem(pendingSeedItem),
                    recruit.m_20183_(),
                    recruit.m_21573_().m_26571_());
        }
        return canContinue;
    }

    /**
     * Resets the walk and tap counters, records the starting distance as the best so far, equips
     * the tool for the phase and issues the first path request.
     */
    @Override
    public void m_8056_() {
        actionTicks = 0;
        navigationRetryTicks = 0;
        stagnantNavigationTicks = 0;
        bestNavigationDistanceSqr = targetBlock == null
                ? Double.MAX_VALUE
                : recruit.m_20275_(targetBlock.m_123341_() + 0.5D, targetBlock.m_123342_() + 0.5D, targetBlock.m_123343_() + 0.5D);
        equipForCurrentTask();
        LOGGER.debug("[Farmer {}][TASK-START] phase={} target={} stand={} area=#{} seed={} seedCount={} workerPos={}",
                recruit.m_20148_(),
                phaseName(),
                targetBlock,
                standPos,
                targetArea != null ? targetArea.id() : -1,
                pendingSeedItem,
                countRecruitItem(pendingSeedItem),
                recruit.m_20183_());
        moveToTarget();
    }

    /**
     * Stops any path, wipes the task and holds off the next search for at least 6 ticks.
     */
    @Override
    public void m_8041_() {
        if (targetBlock != null) {
            LOGGER.debug("[Farmer {}][TASK-STOP] phase={} target={} stand={} seed={} seedCount={} workerPos={} navDone={}",
                    recruit.m_20148_(),
                    phaseName(),
                    targetBlock,
                    standPos,
                    pendingSeedItem,
                    countRecruitItem(pendingSeedItem),
                    recruit.m_20183_(),
                    recruit.m_21573_().m_26571_());
        }
        recruit.m_21573_().m_26573_();
        clearTask();
        // Brief cooldown before the next task search.
        nextSearchTick = Math.max(nextSearchTick, recruit.f_19797_ + 6);
    }

    /**
     * Runs each tick of an active task in two stages: while out of reach or without a clear
     * interaction line it keeps walking and watches for lack of progress, and once in reach it
     * counts tap ticks and runs the phase's perform method on the impact tick.
     */
    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || targetBlock == null) {
            return;
        }
        // When WorkerPathing.servicePassage reports true for the stand or target, this tick does
        // no farm work and all walk and tap counters start over.
        if (WorkerPathing.servicePassage(recruit, standPos != null ? standPos : targetBlock)) {
            actionTicks = 0;
            navigationRetryTicks = 0;
            stagnantNavigationTicks = 0;
            bestNavigationDistanceSqr = Double.MAX_VALUE;
            return;
        }
        // Looks at the block center slightly below mid-height, so the head turns toward the face
        // being worked.
        recruit.m_21563_().m_24946_(targetBlock.m_123341_() + 0.5D, targetBlock.m_123342_() + 0.45D, targetBlock.m_123343_() + 0.5D);

        boolean clearInteraction = RecruitPathingUtil.hasClearBlockInteraction(level, recruit, targetBlock);
        if (!isWithinWorkReach() || !clearInteraction) {
            actionTicks = 0;
            navigationRetryTicks++;
            double currentDistanceSqr = recruit.m_20275_(targetBlock.m_123341_() + 0.5D, targetBlock.m_123342_() + 0.5D, targetBlock.m_123343_() + 0.5D);
            // Only a gain of more than 0.04 in squared distance counts as progress; smaller
            // changes count as stagnant ticks, so jittering in place does not reset the stall
            // counter.
            if (currentDistanceSqr + 0.04D < bestNavigationDistanceSqr) {
                bestNavigationDistanceSqr = currentDistanceSqr;
                stagnantNavigationTicks = 0;
            } else {
                stagnantNavigationTicks++;
            }
            // A new path is requested when navigation has finished or every 10th retry tick, for
            // example on retry ticks 10, 20 and 30.
            if (recruit.m_21573_().m_26571_() || navigationRetryTicks % 10 == 0) {
                moveToTarget();
            }
            // The task is given up after more than 80 ticks out of reach or more than 35 ticks
            // without progress, whichever comes first; the target is then skipped for
            // UNREACHABLE_RETRY_TICKS and the next search waits 10 ticks.
            if (navigationRetryTicks > 80 || stagnantNavigationTicks > 35) {
                LOGGER.debug("[Farmer {}] Abandoning unreachable farm task at {} | retryTicks={} stagnantTicks={} distanceSqr={} clearInteraction={} stand={} workerPos={}",
                        recruit.m_20148_(),
                        targetBlock,
                        navigationRetryTicks,
                        stagnantNavigationTicks,
                        currentDistanceSqr,
                        clearInteraction,
                        standPos,
                        recruit.m_20183_());
                markTemporarilyUnreachable(targetBlock);
                finishCycle(10);
            }
            return;
        }
        recruit.m_21573_().m_26573_();
        navigationRetryTicks = 0;
        stagnantNavigationTicks = 0;
        // Zero marks the target as reached so a later walk phase on the same target has to measure
        // a new best distance.
        bestNavigationDistanceSqr = 0D;
        actionTicks++;
        // Example with unscaled ticks: tick 1 starts the 8-tick animation and tick 4 reaches
        // impact; every perform method sets actionTicks back to 0, so a task that stays active
        // taps again from tick 1.
        int actionDuration = recruit.adjustWorkTicks(TAP_DURATION_TICKS);
        int impactTick = Math.max(1, recruit.adjustWorkTicks(TAP_IMPACT_TICK));
        // The animation starts only on the first tick of a tap, so it is not restarted every tick.
        if (actionTicks == 1) {
            recruit.triggerWorkAnimation(actionDuration);
        }
        // Ticks before impact only play the animation; no block changes until actionTicks reaches
        // impactTick, which is at least 1.
        if (actionTicks < impactTick) {
            return;
        }

        switch (phase) {
            case PHASE_WATER_DIG -> performWaterDigImpact(level);
            case PHASE_WATER_POUR -> performWaterPourImpact(level);
            case PHASE_TILL -> performTillImpact(level);
            case PHASE_HARVEST -> performHarvestImpact(level);
            case PHASE_REPLANT -> performPlantImpact(level);
            case PHASE_PLANT_EMPTY -> performEmptyPlantImpact(level);
            case PHASE_CLEAR_GRASS -> performClearGrassImpact(level);
            default -> finishCycle();
        }
    }

    /**
     * A recruit is working only when it is alive, has the FARMER profession, has the WORK order
     * and the entity allows profession work now.
     */
    private boolean isFarmerWorking() {
        return recruit.m_6084_()
                && recruit.getRecruitProfession() == RecruitProfession.FARMER
                && recruit.getRecruitOrder() == RecruitOrder.WORK
                && recruit.canPerformProfessionWorkNow();
    }

    /**
     * Recomputes at most every 40 ticks whether a required supply can be fetched, and otherwise
     * returns the cached answer.
     */
    private boolean shouldCollectSupplies(ServerLevel level) {
        if (recruit.f_19797_ >= nextSupplyCheckTick) {
            nextSupplyCheckTick = recruit.f_19797_ + 40;
            suppliesAvailable = RecruitStorageGoal.availableRequiredSupplyNeedLabel(level, recruit) != null;
        }
        return suppliesAvailable;
    }

    private boolean isWithinWorkReach() {
        return recruit.m_20275_(targetBlock.m_123341_() + 0.5D, targetBlock.m_123342_() + 0.5D, targetBlock.m_123343_() + 0.5D) <= WORK_REACH_SQR;
    }

    /**
     * Walks to the stand position when one was found, or to the target block itself, at speed 0.6.
     */
    private void moveToTarget() {
        if (targetBlock == null) {
            return;
        }
        BlockPos destination = standPos != null ? standPos : targetBlock;
        WorkerPathing.moveToStand(recruit, destination, 0.6D);
    }

    /**
     * Clears the old task, scans the nearest allowed farm areas first and sorts every candidate by
     * distance to the recruit, then takes the nearest candidate of the highest-priority kind. On
     * success the task fields are filled and any requirement message is cleared; when nothing is
     * found one message explains why.
     */
    private boolean findTask(ServerLevel level) {
        clearTask();
        pruneUnreachableTargets();
        // Areas are looked up by owner, so a recruit without an owner never finds work.
        if (recruit.getOwnerUUID() == null) {
            return false;
        }

        String dimension = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> farmAreas = WorkAreaSavedData.get(level.m_7654_()).getAreas(recruit.getOwnerUUID(), dimension)
                .stream()
                .filter(area -> area.type() == WorkAreaType.FARM)
                .filter(area -> area.allowsFarmer(recruit.m_20148_()))
                .sorted(Comparator.comparingDouble(this::distanceToAreaCenter))
                .toList();
        if (farmAreas.isEmpty()) {
            return false;
        }

        List<GroundTaskCandidate> waterTasks = new ArrayList<>();
        List<GroundTaskCandidate> grassTasks = new ArrayList<>();
        List<GroundTaskCandidate> tillTasks = new ArrayList<>();
        List<CropTaskCandidate> harvestTasks = new ArrayList<>();
        List<CropTaskCandidate> plantTasks = new ArrayList<>();
        // Tool availability is checked once per search over the main hand and storage, and decides
        // whether tasks are queued or only recorded as a missing requirement.
        boolean hasWaterBucket = recruit.hasMainHandOrStorageItem(stack -> stack.m_150930_(Items.f_42447_));
        boolean hasHoe = recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof HoeItem);
        boolean needsWaterBucket = false;
        boolean needsHoe = false;
        boolean needsSeeds = false;
        boolean unsuitableArea = false;
        boolean hasUnhydratedHigherGround = false;

        for (WorkAreaSavedData.WorkArea area : farmAreas) {
            BlockPos waterPos = findCenterSourceWater(level, area);
            BlockPos centerGround = findCenterGroundForWater(level, area);
            // Without center water an area gets no other work. It is unsuitable when the center
            // column has no ground; otherwise it yields a dig task when a bucket is on hand, or
            // records the missing bucket.
            if (waterPos == null) {
                if (centerGround == null) {
                    unsuitableArea = true;
                    continue;
                }
                if (hasWaterBucket) {
                    if (!isTemporarilyUnreachable(centerGround)) {
                        waterTasks.add(new GroundTaskCandidate(centerGround, area, PHASE_WATER_DIG));
                    }
                } else {
                    needsWaterBucket = true;
                }
                continue;
            }
            // Only the layer at the height of the center water is farmed; scanFarmPlane checks
            // that layer and the two blocks above each column.
            int waterY = waterPos.m_123342_();
            TerrainScan terrain = scanFarmPlane(level, area, waterY);
            unsuitableArea |= terrain.hasUnsuitableColumns();
            hasUnhydratedHigherGround |= terrain.hasUnhydratedHigherGround();
            boolean areaNeedsPreparation = false;
            List<BlockPos> preparedGround = new ArrayList<>();

            for (BlockPos ground : terrain.usableGround()) {
                BlockPos cover = ground.m_7494_();
                // Grass on top of usable ground must be cleared first; this marks the area as
                // needing preparation and skips the tilling check for that column.
                if (isInsideFarmVolume(area, cover) && level.m_46805_(cover) && isFarmGrass(level.m_8055_(cover))) {
                    areaNeedsPreparation = true;
                    if (!isTemporarilyUnreachable(cover)) {
                        grassTasks.add(new GroundTaskCandidate(cover, area, PHASE_CLEAR_GRASS));
                    }
                    continue;
                }
                BlockState groundState = level.m_8055_(ground);
                if (groundState.m_60713_(Blocks.f_50093_)) {
                    // Ground already holding Blocks.f_50093_ is kept for the crop pass; tillable
                    // ground becomes a till task when a hoe is on hand, otherwise only the missing
                    // hoe is recorded.
                    preparedGround.add(ground.m_7949_());
                } else if (isTillableGround(groundState)) {
                    areaNeedsPreparation = true;
                    if (hasHoe) {
                        if (!isTemporarilyUnreachable(ground)) {
                            tillTasks.add(new GroundTaskCandidate(ground.m_7949_(), area, PHASE_TILL));
                        }
                    } else {
                        needsHoe = true;
                    }
                }
            }

            // With a hoe the area is prepared fully before any harvest or planting there; without
            // a hoe the prepared columns are still harvested and planted.
            if (areaNeedsPreparation && hasHoe) {
                continue;
            }

            // Areas whose selected seed id does not map to a crop type get no crop tasks at all.
            FarmCropType cropType = FarmCropType.fromSeedId(area.selectedSeedId());
            if (cropType == null) {
                continue;
            }
            boolean hasConfiguredSeed = recruit.hasMainHandOrStorageItem(stack -> stack.m_150930_(cropType.seedItem()));
            for (BlockPos ground : preparedGround) {
                BlockPos cropPos = ground.m_7494_();
                if (!isInsideFarmVolume(area, cropPos) || !level.m_46805_(cropPos)) {
                    continue;
                }
                BlockState cropState = level.m_8055_(cropPos);
                if (isMatureSupportedCrop(cropState)) {
                    if (!isTemporarilyUnreachable(cropPos)) {
                        harvestTasks.add(new CropTaskCandidate(cropPos.m_7949_(), area, cropType));
                    }
                } else if (cropState.m_60795_() && cropType.youngCropState().m_60710_(level, cropPos)) {
                    if (hasConfiguredSeed) {
                        if (!isTemporarilyUnreachable(cropPos)) {
                            plantTasks.add(new CropTaskCandidate(cropPos.m_7949_(), area, cropType));
                        }
                    } else {
                        needsSeeds = true;
                    }
                }
            }
        }

        // The hydration warning is shown once while any scanned area has farmable ground above the
        // water layer, and is re-armed after a search that finds none.
        if (hasUnhydratedHigherGround) {
            speakHydrationWarningOnce();
        } else {
            hydrationWarningActive = false;
        }
        // Candidates are ranked by squared distance from the recruit's block, so within each kind
        // the nearest target wins, whatever area it belongs to.
        Comparator<GroundTaskCandidate> nearestGround = Comparator.comparingDouble(task -> task.pos().m_123331_(recruit.m_20183_()));
        Comparator<CropTaskCandidate> nearestCrop = Comparator.comparingDouble(task -> task.pos().m_123331_(recruit.m_20183_()));
        waterTasks.sort(nearestGround);
        grassTasks.sort(nearestGround);
        tillTasks.sort(nearestGround);
        harvestTasks.sort(nearestCrop);
        plantTasks.sort(nearestCrop);

        // Water has the highest priority across all areas, then grass, tilling, harvesting and
        // planting, in this order.
        if (!waterTasks.isEmpty()) {
            GroundTaskCandidate task = waterTasks.get(0);
            targetBlock = task.pos();
            targetArea = task.area();
            phase = task.phase();
            // Ground targets look for stands one block higher than the target, because the worker
            // stands on top of that ground layer.
            standPos = findStandPosition(level, targetBlock, true);
            // Without a stand only this one candidate is marked unreachable; the next search one
            // tick later moves on to the next candidate instead of trying more here.
            if (standPos == null) {
                markTemporarilyUnreachable(targetBlock);
                clearTask();
                nextSearchTick = recruit.f_19797_ + 1;
                return false;
            }
            LOGGER.debug("[Farmer {}] Farm center water task {} at {}", recruit.m_20148_(), phase, targetBlock);
            clearRequirementMessage();
            return true;
        }
        if (!grassTasks.isEmpty()) {
            GroundTaskCandidate task = grassTasks.get(0);
            targetBlock = task.pos();
            targetArea = task.area();
            phase = PHASE_CLEAR_GRASS;
            standPos = findStandPosition(level, targetBlock, false);
            if (standPos == null) {
                markTemporarilyUnreachable(targetBlock);
                clearTask();
                nextSearchTick = recruit.f_19797_ + 1;
                return false;
            }
            LOGGER.debug("[Farmer {}] Clearing farm grass at {}", recruit.m_20148_(), targetBlock);
            clearRequirementMessage();
            return true;
        }
        if (!tillTasks.isEmpty()) {
            GroundTaskCandidate task = tillTasks.get(0);
            targetBlock = task.pos();
            targetArea = task.area();
            phase = PHASE_TILL;
            standPos = findStandPosition(level, targetBlock, true);
            if (standPos == null) {
                markTemporarilyUnreachable(targetBlock);
                clearTask();
                nextSearchTick = recruit.f_19797_ + 1;
                return false;
            }
            LOGGER.debug("[Farmer {}] Tilling farm ground at {}", recruit.m_20148_(), targetBlock);
            clearRequirementMessage();
            return true;
        }
        // Harvest tasks carry the configured seed and young crop state so the crop can be
        // replanted on the same impact.
        if (!harvestTasks.isEmpty()) {
            CropTaskCandidate task = harvestTasks.get(0);
            targetBlock = task.pos();
            targetArea = task.area();
            pendingSeedItem = task.cropType().seedItem();
            pendingPlantState = task.cropType().youngCropState();
            phase = PHASE_HARVEST;
            standPos = findStandPosition(level, targetBlock, false);
            if (standPos == null) {
                markTemporarilyUnreachable(targetBlock);
                clearTask();
                nextSearchTick = recruit.f_19797_ + 1;
                return false;
            }
            LOGGER.debug("[Farmer {}] Harvest target {} with configured seed {}", recruit.m_20148_(), targetBlock, task.cropType().seedId());
            clearRequirementMessage();
            return true;
        }
        if (!plantTasks.isEmpty()) {
            CropTaskCandidate task = plantTasks.get(0);
            targetBlock = task.pos();
            targetArea = task.area();
            pendingSeedItem = task.cropType().seedItem();
            pendingPlantState = task.cropType().youngCropState();
            phase = PHASE_PLANT_EMPTY;
            standPos = findStandPosition(level, targetBlock, false);
            if (standPos == null) {
                markTemporarilyUnreachable(targetBlock);
                clearTask();
                nextSearchTick = recruit.f_19797_ + 1;
                return false;
            }
            LOGGER.debug("[Farmer {}] Plant target {} with configured seed {}", recruit.m_20148_(), targetBlock, task.cropType().seedId());
            clearRequirementMessage();
            return true;
        }
        // When no task was picked, only the first matching reason is spoken: missing bucket, then
        // hoe, then seeds, then an unsuitable area.
        if (needsWaterBucket) {
            speakRequirementOnce("I need a water bucket");
        } else if (needsHoe) {
            speakRequirementOnce("I need a hoe");
        } else if (needsSeeds) {
            speakRequirementOnce("No more seeds");
        } else if (unsuitableArea) {
            speakRequirementOnce("This area is not suitable for farming");
        } else {
            clearRequirementMessage();
        }
        return false;
    }

    /**
     * Bounds are inclusive on all three axes.
     */
    private boolean isInsideFarmVolume(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        return pos.m_123341_() >= area.minX() && pos.m_123341_() <= area.maxX()
                && pos.m_123343_() >= area.minZ() && pos.m_123343_() <= area.maxZ()
                && pos.m_123342_() >= area.minY() && pos.m_123342_() <= area.maxY();
    }

    /**
     * A position is skipped only while its stored retry tick is still in the future; unknown
     * positions are never skipped.
     */
    private boolean isTemporarilyUnreachable(BlockPos pos) {
        Integer retryAfter = temporarilyUnreachableTargets.get(pos.m_121878_());
        return retryAfter != null && recruit.f_19797_ < retryAfter;
    }

    private void markTemporarilyUnreachable(BlockPos pos) {
        if (pos != null) {
            temporarilyUnreachableTargets.put(pos.m_121878_(), recruit.f_19797_ + UNREACHABLE_RETRY_TICKS);
        }
    }

    private void pruneUnreachableTargets() {
        temporarilyUnreachableTargets.entrySet().removeIf(entry -> recruit.f_19797_ >= entry.getValue());
    }

    /**
     * Squared distance from the recruit to the point one block above the area's center base, used
     * to order areas nearest first.
     */
    private double distanceToAreaCenter(WorkAreaSavedData.WorkArea area) {
        return recruit.m_20275_(area.centerX() + 0.5D, area.baseY() + 1.0D, area.centerZ() + 0.5D);
    }

    /**
     * Scans the center column upward from baseY for the first block of farmable ground, passing
     * through air, grass and crops. Example: baseY 64 and maxY 70 scan Y 64 to 69; the scan stops
     * with null at the first other block or at an unloaded position.
     */
    private BlockPos findCenterGroundForWater(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        // The upper limit is one below the area top but never below baseY, and is also capped one
        // below the level height bound from m_151558_.
        int maxY = Math.min(level.m_151558_() - 1, Math.max(area.baseY(), area.maxY() - 1));
        for (int y = area.baseY(); y <= maxY; y++) {
            BlockPos pos = new BlockPos(area.centerX(), y, area.centerZ());
            if (!level.m_46805_(pos)) {
                return null;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(Blocks.f_50093_) || isTillableGround(state)) {
                return pos;
            }
            if (!state.m_60795_() && !isFarmGrass(state) && !(state.m_60734_() instanceof CropBlock)) {
                return null;
            }
        }
        return null;
    }

    /**
     * Scans the center column downward from the same upper limit as findCenterGroundForWater, so
     * the highest source water in the column wins.
     */
    private BlockPos findCenterSourceWater(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        int maxY = Math.min(level.m_151558_() - 1, Math.max(area.baseY(), area.maxY() - 1));
        for (int y = maxY; y >= area.baseY(); y--) {
            BlockPos pos = new BlockPos(area.centerX(), y, area.centerZ());
            if (!level.m_46805_(pos)) {
                return null;
            }
            if (isSourceWater(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Checks every column of the area except the center at the water's Y. A column is usable only
     * when that block is farmable ground and both blocks above have clearance; farmable ground at
     * either height above flags unhydrated higher ground.
     */
    private TerrainScan scanFarmPlane(ServerLevel level, WorkAreaSavedData.WorkArea area, int waterY) {
        List<BlockPos> usable = new ArrayList<>();
        boolean hasUnsuitableColumns = false;
        boolean hasUnhydratedHigherGround = false;
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                if (x == area.centerX() && z == area.centerZ()) {
                    continue;
                }
                BlockPos ground = new BlockPos(x, waterY, z);
                if (!isInsideFarmVolume(area, ground) || !level.m_46805_(ground)) {
                    continue;
                }
                BlockPos aboveOne = ground.m_7494_();
                BlockPos aboveTwo = ground.m_6630_(2);
                BlockState groundState = level.m_8055_(ground);
                // Unloaded positions above are read as the default state of Blocks.f_50752_, so
                // they are neither treated as farmable ground nor counted as clearance.
                BlockState aboveOneState = level.m_46805_(aboveOne) ? level.m_8055_(aboveOne) : Blocks.f_50752_.m_49966_();
                BlockState aboveTwoState = level.m_46805_(aboveTwo) ? level.m_8055_(aboveTwo) : Blocks.f_50752_.m_49966_();
                if (isFarmableGroundState(aboveOneState) || isFarmableGroundState(aboveTwoState)) {
                    hasUnhydratedHigherGround = true;
                }
                if (!isFarmableGroundState(groundState)) {
                    hasUnsuitableColumns = true;
                } else if (!hasFarmClearance(level, aboveOne) || !hasFarmClearance(level, aboveTwo)) {
                    hasUnsuitableColumns = true;
                } else {
                    usable.add(ground.m_7949_());
                }
            }
        }
        // The usable list is copied into an immutable list before it is returned.
        return new TerrainScan(List.copyOf(usable), hasUnhydratedHigherGround, hasUnsuitableColumns);
    }

    private boolean isFarmableGroundState(BlockState state) {
        return state.m_60713_(Blocks.f_50093_) || isTillableGround(state);
    }

    /**
     * Clearance means air, farm grass, a crop, or a block whose collision shape from m_60812_
     * passes m_83281_ at that position; unloaded positions never have clearance.
     */
    private boolean hasFarmClearance(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_60795_()
                || isFarmGrass(state)
                || state.m_60734_() instanceof CropBlock
                || state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Collects stand spots on square rings of radius 1 to 3 around the target, each at five
     * heights around the preferred feet level, that can be stood on, lie within reach and have a
     * clear interaction line. The nearest ones come first and WorkerPathing.findReachableStand
     * makes the final choice.
     */
    private BlockPos findStandPosition(ServerLevel level, BlockPos target, boolean groundTarget) {
        int preferredFeetY = groundTarget ? target.m_123342_() + 1 : target.m_123342_();
        List<BlockPos> candidates = new ArrayList<>();
        for (int radius = 1; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only the ring's border cells: 8, 16 and 24 columns for radii 1 to 3,
                    // times five heights, gives at most 240 candidates.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos candidate = new BlockPos(target.m_123341_() + dx, preferredFeetY + dy, target.m_123343_() + dz);
                        // The reach test is from the candidate's block position to the target: at
                        // the same height dx 3, dz 1 gives 10 and passes, while dx 3, dz 2 gives
                        // 13 and fails against 12.25.
                        if (!isStandable(level, candidate)
                                || candidate.m_123331_(target) > WORK_REACH_SQR
                                || !RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, candidate, target)) {
                            continue;
                        }
                        candidates.add(candidate.m_7949_());
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        candidates.sort(Comparator.comparingDouble(pos -> pos.m_123331_(recruit.m_20183_())));
        return WorkerPathing.findReachableStand(recruit, candidates);
    }

    /**
     * A spot is standable when the feet and head blocks pass the same collision test as clearance
     * or hold a crop or farm grass, and the block below is Blocks.f_50093_ or stable support per
     * RecruitPathingUtil.
     */
    private boolean isStandable(ServerLevel level, BlockPos feet) {
        if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7495_())) {
            return false;
        }
        BlockState feetState = level.m_8055_(feet);
        BlockState headState = level.m_8055_(feet.m_7494_());
        boolean feetPassable = feetState.m_60812_(level, feet).m_83281_() || feetState.m_60734_() instanceof CropBlock || isFarmGrass(feetState);
        boolean headPassable = headState.m_60812_(level, feet.m_7494_()).m_83281_() || headState.m_60734_() instanceof CropBlock || isFarmGrass(headState);
        BlockState support = level.m_8055_(feet.m_7495_());
        boolean farmSupport = support.m_60713_(Blocks.f_50093_) || RecruitPathingUtil.isStableSupport(level, feet.m_7495_());
        return feetPassable && headPassable && farmSupport;
    }

    private boolean isSourceWater(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60713_(Blocks.f_49990_) && state.m_60819_().m_76170_();
    }

    private boolean isTillableGround(BlockState state) {
        return state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_152481_)
                || state.m_60713_(Blocks.f_50546_);
    }

    private boolean isFarmGrass(BlockState state) {
        return state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_);
    }

    private boolean isMatureSupportedCrop(BlockState state) {
        return state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state);
    }

    /**
     * Clears the center block so water can go there. The bucket must be in the main hand before
     * anything is broken; afterwards the task switches to pouring on the same target and stand
     * without a new search.
     */
    private void performWaterDigImpact(ServerLevel level) {
        actionTicks = 0;
        if (targetBlock == null || !level.m_46805_(targetBlock)) {
            finishCycle();
            return;
        }
        // A faction denial marks the center unreachable and waits 20 ticks, so the next search
        // skips this area's water task for a while.
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            markTemporarilyUnreachable(targetBlock);
            finishCycle(20);
            return;
        }
        if (!recruit.ensureMainHandItem(stack -> stack.m_150930_(Items.f_42447_))) {
            speakRequirementOnce("I need a water bucket");
            finishCycle(20);
            return;
        }
        // Water that is already a source ends the task with the normal 4-tick delay.
        if (isSourceWater(level, targetBlock)) {
            finishCycle();
            return;
        }

        BlockState state = level.m_8055_(targetBlock);
        // An empty center skips breaking and goes straight to pouring; an occupied one is broken
        // only after the block's own check and the Forge destroy event both allow it.
        if (!state.m_60795_()) {
            if (!state.canEntityDestroy(level, targetBlock, recruit)
                    || !ForgeEventFactory.onEntityDestroyBlock(recruit, targetBlock, state)) {
                LOGGER.debug("[Farmer {}] Center digging denied at {}", recruit.m_20148_(), targetBlock);
                speakRequirementOnce("This area is not suitable for farming");
                finishCycle(20);
                return;
            }
            BlockEntity blockEntity = level.m_7702_(targetBlock);
            // Drops are computed with the held item before the block is removed, and non-empty
            // stacks are spawned through spawnWorkDrop.
            List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, targetBlock, blockEntity, recruit, recruit.m_21205_()));
            level.m_7731_(targetBlock, Blocks.f_50016_.m_49966_(), 3);
            level.m_46796_(2001, targetBlock, Block.m_49956_(state));
            for (ItemStack drop : drops) {
                if (!drop.m_41619_()) {
                    recruit.spawnWorkDrop(level, targetBlock, drop);
                }
            }
        }

        phase = PHASE_WATER_POUR;
        actionTicks = 0;
        LOGGER.debug("[Farmer {}] Dug center block {}; preparing water placement", recruit.m_20148_(), targetBlock);
    }

    /**
     * Places the center water source and replaces the main-hand item with Items.f_42446_. If the
     * center has been filled by something else it switches back to digging on the same target
     * rather than ending the task.
     */
    private void performWaterPourImpact(ServerLevel level) {
        actionTicks = 0;
        if (targetBlock == null || !level.m_46805_(targetBlock)) {
            finishCycle();
            return;
        }
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            markTemporarilyUnreachable(targetBlock);
            finishCycle(20);
            return;
        }
        if (isSourceWater(level, targetBlock)) {
            finishCycle();
            return;
        }
        if (!level.m_8055_(targetBlock).m_60795_()) {
            phase = PHASE_WATER_DIG;
            return;
        }
        if (!recruit.ensureMainHandItem(stack -> stack.m_150930_(Items.f_42447_))) {
            speakRequirementOnce("I need a water bucket");
            finishCycle(20);
            return;
        }
        // The held item is checked a second time because ensureMainHandItem may return true
        // without the bucket being in hand.
        ItemStack held = recruit.m_21205_();
        if (!held.m_150930_(Items.f_42447_)) {
            speakRequirementOnce("I need a water bucket");
            finishCycle(20);
            return;
        }

        level.m_7731_(targetBlock, Blocks.f_49990_.m_49966_(), 3);
        recruit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42446_));
        LOGGER.debug("[Farmer {}] Placed center water source at {}", recruit.m_20148_(), targetBlock);
        finishCycle();
    }

    /**
     * Breaks one grass block above farm ground, after faction, block and Forge event checks, and
     * spawns its drops computed with the held item.
     */
    private void performClearGrassImpact(ServerLevel level) {
        actionTicks = 0;
        if (targetBlock == null || !level.m_46805_(targetBlock)) {
            finishCycle();
            return;
        }
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            markTemporarilyUnreachable(targetBlock);
            finishCycle(20);
            return;
        }
        BlockState state = level.m_8055_(targetBlock);
        // Grass that is already gone ends the task with the normal delay and no message.
        if (!isFarmGrass(state)) {
            finishCycle();
            return;
        }
        if (!state.canEntityDestroy(level, targetBlock, recruit)
                || !ForgeEventFactory.onEntityDestroyBlock(recruit, targetBlock, state)) {
            speakRequirementOnce("This area is not suitable for farming");
            finishCycle(20);
            return;
        }
        BlockEntity blockEntity = level.m_7702_(targetBlock);
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, targetBlock, blockEntity, recruit, recruit.m_21205_()));
        level.m_7731_(targetBlock, Blocks.f_50016_.m_49966_(), 3);
        level.m_46796_(2001, targetBlock, Block.m_49956_(state));
        for (ItemStack drop : drops) {
            if (!drop.m_41619_()) {
                recruit.spawnWorkDrop(level, targetBlock, drop);
            }
        }
        LOGGER.debug("[Farmer {}] Cleared grass/fern at {}", recruit.m_20148_(), targetBlock);
        finishCycle();
    }

    /**
     * Turns tillable ground into Blocks.f_50093_ and wears the held hoe; ground that is already
     * tilled ends the task without using the hoe.
     */
    private void performTillImpact(ServerLevel level) {
        actionTicks = 0;
        if (targetBlock == null || !level.m_46805_(targetBlock)) {
            finishCycle();
            return;
        }
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            markTemporarilyUnreachable(targetBlock);
            finishCycle(20);
            return;
        }
        // The hoe must be in the main hand before the block is checked, so a missing hoe is
        // reported even if the ground has changed meanwhile.
        if (!recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof HoeItem)) {
            speakRequirementOnce("I need a hoe");
            finishCycle(20);
            return;
        }
        BlockState state = level.m_8055_(targetBlock);
        if (state.m_60713_(Blocks.f_50093_)) {
            finishCycle();
            return;
        }
        if (!isTillableGround(state)
                || !state.canEntityDestroy(level, targetBlock, recruit)
                || !ForgeEventFactory.onEntityDestroyBlock(recruit, targetBlock, state)) {
            speakRequirementOnce("This area is not suitable for farming");
            finishCycle(20);
            return;
        }
        level.m_7731_(targetBlock, Blocks.f_50093_.m_49966_(), 3);
        damageHeldHoe();
        LOGGER.debug("[Farmer {}] Tilled {} into farmland", recruit.m_20148_(), targetBlock);
        finishCycle();
    }

    /**
     * Adds one point of damage to a damageable hoe in the main hand. Example: damage 9 with a
     * maximum of 10 gives 10, which is not below the maximum, so the main hand is set to
     * ItemStack.f_41583_ and the hoe is gone.
     */
    private void damageHeldHoe() {
        ItemStack hoe = recruit.m_21205_();
        if (hoe.m_41619_() || !(hoe.m_41720_() instanceof HoeItem) || !hoe.m_41763_()) {
            return;
        }
        int nextDamage = hoe.m_41773_() + 1;
        if (nextDamage >= hoe.m_41776_()) {
            recruit.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        } else {
            hoe.m_41721_(nextDamage);
        }
    }

    /**
     * Breaks a mature crop and replants it when a seed can be paid for. Drops are computed with
     * ItemStack.f_41583_ as the tool, and one seed is taken from the drops, or else from the
     * recruit, unless the green thumb skill roll makes it free.
     */
    private void performHarvestImpact(ServerLevel level) {
        actionTicks = 0;
        if (targetBlock == null || pendingSeedItem == null || pendingPlantState == null || !level.m_46805_(targetBlock)) {
            finishCycle();
            return;
        }
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            markTemporarilyUnreachable(targetBlock);
            finishCycle(20);
            return;
        }
        BlockState state = level.m_8055_(targetBlock);
        if (!(state.m_60734_() instanceof CropBlock) || !isMatureSupportedCrop(state)) {
            finishCycle();
            return;
        }
        if (!state.canEntityDestroy(level, targetBlock, recruit)
                || !ForgeEventFactory.onEntityDestroyBlock(recruit, targetBlock, state)) {
            LOGGER.debug("[Farmer {}] Crop harvesting denied at {}", recruit.m_20148_(), targetBlock);
            // A denied break marks the crop unreachable for a while, but ends with the normal
            // short delay instead of 20 ticks.
            markTemporarilyUnreachable(targetBlock);
            finishCycle();
            return;
        }

        BlockEntity blockEntity = level.m_7702_(targetBlock);
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, targetBlock, blockEntity, recruit, ItemStack.f_41583_));
        boolean greenThumb = recruit.rollSkill(RecruitSkill.FARMER_GREEN_THUMB);
        boolean seedReservedFromDrops = false;
        boolean seedReservedFromRecruit = false;
        if (!greenThumb) {
            seedReservedFromDrops = consumeOneFromDrops(drops, pendingSeedItem);
            if (!seedReservedFromDrops) {
                seedReservedFromRecruit = consumeOneFromRecruit(pendingSeedItem);
            }
        }
        // Replanting needs a paid or free seed and a spot where the configured young crop state
        // can survive; otherwise the block is set to Blocks.f_50016_.
        boolean canReplant = (greenThumb || seedReservedFromDrops || seedReservedFromRecruit)
                && pendingPlantState.m_60710_(level, targetBlock);

        // The bounty roll adds a single item of the first non-empty drop that is not the seed, so
        // a stack of three crops still adds only one.
        if (recruit.rollSkill(RecruitSkill.FARMER_BOUNTIFUL_HARVEST)) {
            ItemStack bonusCrop = ItemStack.f_41583_;
            for (ItemStack drop : drops) {
                if (!drop.m_41619_() && !drop.m_150930_(pendingSeedItem)) {
                    bonusCrop = new ItemStack(drop.m_41720_());
                    break;
                }
            }
            if (!bonusCrop.m_41619_()) {
                drops.add(bonusCrop);
            }
        }
        // The seed collector roll adds one extra seed on top of the regular drops, whether or not
        // the crop is replanted.
        if (recruit.rollSkill(RecruitSkill.FARMER_SEED_COLLECTOR)) {
            drops.add(new ItemStack(pendingSeedItem));
        }
        level.m_7731_(targetBlock, canReplant ? pendingPlantState : Blocks.f_50016_.m_49966_(), 3);
        // A seed that was paid for but could not be planted is handed back as a drop, so it is not
        // lost.
        if (!canReplant && (seedReservedFromDrops || seedReservedFromRecruit)) {
            drops.add(new ItemStack(pendingSeedItem));
        }
        for (ItemStack drop : drops) {
            if (!drop.m_41619_()) {
                recruit.spawnWorkDrop(level, targetBlock, drop);
            }
        }
        recruit.awardExperience(2, "work:harvest");
        LOGGER.debug("[Farmer {}][HARVEST-REPLANT] target={} replanted={} configuredSeed={} seedCountAfter={}",
                recruit.m_20148_(), targetBlock, canReplant, pendingSeedItem, countRecruitItem(pendingSeedItem));
        // A failed replant also shows the seed message, even when the cause was the spot rather
        // than the seed count.
        if (!canReplant) {
            speakRequirementOnce("No more seeds");
        }
        finishCycle();
    }

    /**
     * Places the pending crop state on an empty spot without spending a seed, and drops one seed
     * item if the spot is no longer empty or cannot hold the crop.
     */
    private void performPlantImpact(ServerLevel level) {
        actionTicks = 0;
        if (targetBlock == null || pendingPlantState == null || !level.m_46805_(targetBlock)) {
            finishCycle();
            return;
        }
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            markTemporarilyUnreachable(targetBlock);
            finishCycle(20);
            return;
        }
        BlockState current = level.m_8055_(targetBlock);
        if (!current.m_60795_() || !pendingPlantState.m_60710_(level, targetBlock)) {
            if (pendingSeedItem != null) {
                // The spot can no longer be planted, so drop the seed instead.
                recruit.spawnWorkDrop(level, targetBlock, new ItemStack(pendingSeedItem));
            }
            finishCycle();
            return;
        }
        level.m_7731_(targetBlock, pendingPlantState, 3);
        LOGGER.debug("[Farmer {}] Replanted configured crop at {}", recruit.m_20148_(), targetBlock);
        finishCycle();
    }

    /**
     * Plants the configured crop on an empty block above Blocks.f_50093_, paying one seed from the
     * main hand or storage unless the green thumb roll makes it free.
     */
    private void performEmptyPlantImpact(ServerLevel level) {
        actionTicks = 0;
        if (targetBlock == null || pendingPlantState == null || pendingSeedItem == null) {
            finishCycle();
            return;
        }
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            markTemporarilyUnreachable(targetBlock);
            finishCycle(20);
            return;
        }
        if (!level.m_8055_(targetBlock).m_60795_() || !level.m_8055_(targetBlock.m_7495_()).m_60713_(Blocks.f_50093_) || !pendingPlantState.m_60710_(level, targetBlock)) {
            finishCycle();
            return;
        }
        // Hold the configured seed; only that exact item is consumed.
        recruit.ensureMainHandItem(stack -> stack.m_150930_(pendingSeedItem));
        boolean greenThumb = recruit.rollSkill(RecruitSkill.FARMER_GREEN_THUMB);
        // Without a seed the recruit reports it and waits 20 ticks; the world is not changed.
        if (!greenThumb && !consumeOneFromRecruit(pendingSeedItem)) {
            speakRequirementOnce("No more seeds");
            finishCycle(20);
            return;
        }
        level.m_7731_(targetBlock, pendingPlantState, 3);
        recruit.awardExperience(1, "work:plant");
        LOGGER.debug("[Farmer {}] Planted configured crop at {}", recruit.m_20148_(), targetBlock);
        finishCycle();
    }

    /**
     * Shows the message for 90 ticks only when the dialogue cooldown has passed, then starts a new
     * 200-tick cooldown.
     */
    private void speakRequirement(String message) {
        if (recruit.f_19797_ < nextDialogueTick) {
            return;
        }
        recruit.showHeadChat(message, 90);
        nextDialogueTick = recruit.f_19797_ + DIALOGUE_COOLDOWN_TICKS;
    }

    /**
     * Repeats of the active message are dropped entirely until clearRequirementMessage runs; a
     * different message resets the cooldown so it is shown at once.
     */
    private void speakRequirementOnce(String message) {
        if (message.equals(activeRequirementMessage)) {
            return;
        }
        activeRequirementMessage = message;
        nextDialogueTick = 0;
        speakRequirement(message);
    }

    private void clearRequirementMessage() {
        activeRequirementMessage = "";
    }

    /**
     * Shows the hydration warning once until findTask clears hydrationWarningActive after a search
     * without higher ground.
     */
    private void speakHydrationWarningOnce() {
        if (hydrationWarningActive) {
            return;
        }
        recruit.showHeadChat("This wont work. Crops don't grow without water.", 100);
        hydrationWarningActive = true;
    }

    /**
     * Puts the tool for the phase in the main hand: bucket for water, hoe for tilling, pending
     * seed for planting; harvest and grass clearing stow the farming tools instead.
     */
    private void equipForCurrentTask() {
        switch (phase) {
            case PHASE_WATER_DIG, PHASE_WATER_POUR -> recruit.ensureMainHandItem(stack -> stack.m_150930_(Items.f_42447_));
            case PHASE_TILL -> recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof HoeItem);
            case PHASE_REPLANT, PHASE_PLANT_EMPTY -> {
                if (pendingSeedItem != null) {
                    recruit.ensureMainHandItem(stack -> stack.m_150930_(pendingSeedItem));
                }
            }
            default -> stowIdleWorkItem();
        }
    }

    /**
     * Moves a hoe, a bucket or any configured farm seed out of the main hand so an idle recruit
     * does not keep holding work items.
     */
    private void stowIdleWorkItem() {
        recruit.stowMainHandItem(stack -> stack.m_41720_() instanceof HoeItem
                || stack.m_150930_(Items.f_42447_)
                || isAnyFarmSeed(stack));
    }

    /**
     * Returns true for any seed item listed in FarmCropType; null and empty stacks return false.
     */
    private boolean isAnyFarmSeed(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        for (FarmCropType crop : FarmCropType.values()) {
            if (stack.m_150930_(crop.seedItem())) {
                return true;
            }
        }
        return false;
    }

    private String phaseName() {
        return switch (phase) {
            case PHASE_WATER_DIG -> "WATER_DIG";
            case PHASE_WATER_POUR -> "WATER_POUR";
            case PHASE_TILL -> "TILL";
            case PHASE_HARVEST -> "HARVEST";
            case PHASE_REPLANT -> "REPLANT";
            case PHASE_PLANT_EMPTY -> "PLANT_EMPTY";
            case PHASE_CLEAR_GRASS -> "CLEAR_GRASS";
            default -> "UNKNOWN(" + phase + ")";
        };
    }

    /**
     * Totals the item in the main hand plus every storage slot, for debug logs only; null counts
     * as 0.
     */
    private int countRecruitItem(Item item) {
        if (item == null) {
            return 0;
        }
        int count = recruit.m_21205_().m_150930_(item) ? recruit.m_21205_().m_41613_() : 0;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private void finishCycle() {
        finishCycle(4);
    }

    /**
     * Ends the task and delays the next search by at least 1 tick; the one-argument overload uses
     * 4, and denied edits use 20.
     */
    private void finishCycle(int delay) {
        clearTask();
        nextSearchTick = recruit.f_19797_ + Math.max(1, delay);
    }

    /**
     * Resets every task field at once so continue checks, phase switches and logs never see a
     * half-cleared task; the phase returns to PHASE_HARVEST.
     */
    private void clearTask() {
        targetBlock = null;
        targetArea = null;
        standPos = null;
        pendingPlantState = null;
        pendingSeedItem = null;
        phase = PHASE_HARVEST;
        actionTicks = 0;
        navigationRetryTicks = 0;
        stagnantNavigationTicks = 0;
        bestNavigationDistanceSqr = Double.MAX_VALUE;
    }

    /**
     * Takes one item from the first non-empty matching drop stack in place, so that stack is
     * spawned one smaller later.
     */
    private boolean consumeOneFromDrops(List<ItemStack> drops, Item item) {
        for (ItemStack stack : drops) {
            if (stack.m_150930_(item) && !stack.m_41619_()) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Pays from the main hand first, then from the first storage slot holding the item; returns
     * false when neither has it.
     */
    private boolean consumeOneFromRecruit(Item item) {
        ItemStack held = recruit.m_21205_();
        if (held.m_150930_(item) && !held.m_41619_()) {
            held.m_41774_(1);
            return true;
        }
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (stack.m_150930_(item) && !stack.m_41619_()) {
                recruit.getStorage().extractItem(slot, 1, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Ground candidates carry their own phase because water and clearing or tilling tasks share
     * this type.
     */
    private record GroundTaskCandidate(BlockPos pos, WorkAreaSavedData.WorkArea area, int phase) {}

    private record CropTaskCandidate(BlockPos pos, WorkAreaSavedData.WorkArea area, FarmCropType cropType) {}

    /**
     * Result of one plane scan: usable ground columns plus the two flags that drive the hydration
     * warning and the unsuitable-area message.
     */
    private record TerrainScan(List<BlockPos> usableGround, boolean hasUnhydratedHigherGround, boolean hasUnsuitableColumns) {}
}
