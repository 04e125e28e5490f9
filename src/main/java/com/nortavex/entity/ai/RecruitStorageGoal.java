/*
 * Sends a working recruit to chests in its owner's storage work areas, either to fetch a missing
 * supply (a tool, seeds, feed, torches, food and so on) or to unload work output once its
 * inventory is full or nearby loot cannot be picked up. The start check scans for a need and a
 * deposit reason, builds an ordered list of chest-and-stand targets and sets the first one. The
 * start method requests a path, and each tick then repaths, recovers from stalls, or, once in
 * reach, opens the chest, deposits, withdraws and moves on to the next chest that is still useful.
 * A stand that led to a successful interaction is written to the shared route memory and tried
 * first on later scans, and is dropped after repeated stalls. Static helpers let other goals ask
 * the same questions, such as whether to pause for an unload or whether a needed item can be
 * fetched, without running the goal.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.diagnostic.ItemPickupDiagnostics;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.WorkerChestUtil;
import com.nortavex.workarea.AnimalPenAnimalType;
import com.nortavex.workarea.AnimalPenConfigSavedData;
import com.nortavex.workarea.FarmCropType;
import com.nortavex.workarea.LumberAreaConfigSavedData;
import com.nortavex.workarea.LumberSaplingType;
import com.nortavex.workarea.MiningAreaConfigSavedData;
import com.nortavex.workarea.MiningFloorBlockType;
import com.nortavex.workarea.StorageAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkAreaType;
import com.nortavex.workarea.WorkerRouteMemorySavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class RecruitStorageGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 129;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Squared reach from a position to a chest's center: 16 means 4 blocks. It is used both to
     * accept the worker's current spot and to filter candidate stands.
     */
    private static final double CHEST_REACH_SQR = 16.0D;
    /**
     * A looser squared reach (4.5 blocks, 20.25) that applies only while the worker is within
     * arrival tolerance of its chosen stand, so a chest just past 4 blocks can still be used
     * without another navigation step.
     */
    private static final double NEAR_STAND_CHEST_REACH_SQR = 4.5D * 4.5D;
    /**
     * 1.5 blocks squared (2.25). Within this of the stand the worker counts as arrived, and a
     * cached stand passes the path check without a path being computed.
     */
    private static final double STAND_ARRIVAL_TOLERANCE_SQR = 1.5D * 1.5D;
    /**
     * Ticks spent in reach, with the chest shown open and the work animation playing, before items
     * move; the transfer happens on the eighth in-reach tick.
     */
    private static final int INTERACT_TICKS = 8;
    /**
     * Minimum ticks between supply scans in the start check, and also the delay after a trip that
     * left nothing unresolved.
     */
    private static final int SCAN_COOLDOWN = 20;
    /**
     * Ticks without approach progress before stall recovery runs; the value is scaled per worker
     * through adjustWorkTicks.
     */
    private static final int PATH_STALL_TICKS = 100;
    /**
     * A squared-distance reading must beat the best one by more than this to count as progress, so
     * shuffling in place keeps counting as stalled.
     */
    private static final double PATH_PROGRESS_EPSILON = 0.04D;
    /**
     * Longer back-off used when a scan finds no target, when a chest is abandoned after stalling,
     * or when a trip ends with supply or output still unresolved.
     */
    private static final int FAILED_SCAN_RETRY_TICKS = 60;
    /**
     * Count fetched for consumables such as seeds, saplings and feed, and also the reserve held
     * back from deposits for those same items.
     */
    private static final int CONSUMABLE_TARGET = 16;
    /**
     * Hunger at or below this value, with no safe food in storage slots, makes the worker fetch
     * food before any profession supply.
     */
    private static final int SMART_FOOD_FETCH_THRESHOLD = 60;
    /**
     * Number of safe food items fetched, and also the number of each safe food item held back from
     * deposits.
     */
    private static final int SMART_FOOD_TARGET = 4;
    /**
     * Torches fetched and reserved for a miner; the floor-block check in minerSupplyNeed also
     * compares against this count.
     */
    private static final int MINER_TORCH_TARGET = 16;
    /**
     * Half-size of the box grown around the worker in which dropped profession loot that no longer
     * fits counts as blocked output.
     */
    private static final double BLOCKED_OUTPUT_SCAN_RADIUS = 5.0D;
    /**
     * Storage areas farther than 32 blocks are ignored; distance is horizontal, measured from the
     * reference work area's edge, or from the worker when there is no reference area.
     */
    private static final double MAX_STORAGE_DISTANCE_SQR = 32.0D * 32.0D;

    private final RecruitEntity recruit;
    /**
     * Ordered targets from the last scan; within a trip serviceIndex points at the current one and
     * only moves forward.
     */
    private final List<ChestTarget> serviceTargets = new ArrayList<>();
    private int serviceIndex;
    /**
     * Current chest and the block the worker walks to before using it; both must be set for the
     * continue check to pass and for the tick to do anything.
     */
    private BlockPos chestPos;
    private BlockPos standPos;
    /**
     * Supply chosen by the start check. The trip ends once this many matching items are carried;
     * for professions other than animal farmer it is also cancelled when the recomputed need
     * disappears or changes label.
     */
    private SupplyNeed pendingNeed;
    /**
     * Whether this trip also unloads output; set only by the start check and cleared when the goal
     * stops.
     */
    private boolean shouldDeposit;
    /**
     * Set when the trip has finished or been given up, which makes the continue check return
     * false.
     */
    private boolean serviced;
    /**
     * Counts consecutive in-reach ticks; reset whenever the worker falls out of reach or a passage
     * is being managed, so the interaction delay restarts.
     */
    private int actionTicks;
    /**
     * Earliest tick at which the start check scans again; later writes use Math.max so a longer
     * failure delay is not shortened.
     */
    private int nextScanTick;
    /**
     * Rate limit so a scan that found no reachable chest is logged at info level at most once
     * every 1200 ticks.
     */
    private int nextFailedScanDiagnosticTick;
    /**
     * Ticks since the last forced repath; a new path is requested every 20 ticks, or sooner when
     * navigation reports it is done.
     */
    private int repathTicks;
    /**
     * Copy of the approach tracker's stalled count for this tick, compared against the scaled
     * stall limit.
     */
    private int pathStallTicks;
    private final ChestApproachProgress chestApproachProgress = new ChestApproachProgress();
    /**
     * Stall recoveries for the current chest; the first two pick a new stand, the third abandons
     * the chest.
     */
    private int pathRecoveryAttempts;
    private int nextPathDebugTick;
    private double lastChestDistanceSqr = Double.MAX_VALUE;

    /**
     * Tracks the best squared distance to the chest seen so far and counts consecutive updates
     * that fail to beat it by more than the epsilon. Example: best 25.0 and a reading of 24.98
     * gives 25.02, not below 25.0, so the stall count grows; a reading of 24.9 gives 24.94, which
     * becomes the new best and clears the count.
     */
    static final class ChestApproachProgress {
        private double bestDistance = Double.MAX_VALUE;
        private int stalledTicks;

        /**
         * Sets a new baseline; passing Double.MAX_VALUE makes the next reading count as progress.
         */
        void reset(double distance) {
            this.bestDistance = distance;
            this.stalledTicks = 0;
        }

        void update(double distance) {
            if (distance + PATH_PROGRESS_EPSILON < this.bestDistance) {
                this.bestDistance = distance;
                this.stalledTicks = 0;
            } else {
                this.stalledTicks++;
            }
        }

        int stalledTicks() {
            return this.stalledTicks;
        }
    }

    /**
     * Matching supply carried when the trip began, compared at the end to tell whether the trip
     * delivered anything.
     */
    private int supplyCountAtTripStart;
    /**
     * Chest currently shown open; closing reads and clears it, so at most one chest is shown open
     * at a time.
     */
    private BlockPos openedChestPos;
    private boolean loggedNearStandAcceptance;
    /**
     * Label of the last missing-supply message spoken; the same label stays silent until this is
     * cleared, which happens when no need is found or supplies arrive.
     */
    private String missingSupplyNotifiedFor = "";
    /**
     * Keeps the storage-full message to one per episode; cleared when no deposit is wanted or the
     * output was unloaded.
     */
    private boolean storageFullNotified;
    /**
     * Set while the animal-farmer gate goal handles a passage; on the first out-of-reach tick
     * after it clears, the path is requested again instead of counting a stall.
     */
    private boolean storagePassageDeferred;
    private int nextStoragePassageDebugTick;
    /**
     * Starts at -100 so the first lumberjack trace logs at once; afterwards traces are at least
     * 100 ticks apart.
     */
    private int lastLumberjackCanUseTraceTick = -100;

    public RecruitStorageGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Claims movement and look control, so goals needing either flag do not run alongside this
        // one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * A stack counts as an axe by an item tag or by being an AxeItem; null and empty stacks do not
     * count.
     */
    private static boolean isAxeStack(ItemStack stack) {
        return stack != null && !stack.m_41619_() && (stack.m_204117_(ItemTags.f_271207_) || stack.m_41720_() instanceof AxeItem);
    }

    /**
     * Start check. Gates come first (work allowed, not eating, server level, owner, supported
     * profession), then pen-entry priority, distance throttling and the scan cooldown. Only then
     * does it scan for a supply need and a deposit reason, and only if either exists does it build
     * the target list. It returns true only with a first target set, so the start method can rely
     * on chestPos and standPos.
     */
    @Override
    public boolean m_8036_() {
        // Trace logging for lumberjacks is limited to once per 100 ticks; the same flag is shared
        // by each trace branch below.
        boolean lumberAxeTrace = recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK
                && recruit.f_19797_ - lastLumberjackCanUseTraceTick >= 100;
        if (!recruit.canPerformWorkNow() || recruit.isRecruitEatingMeal()
                || !(recruit.m_9236_() instanceof ServerLevel level)
                || recruit.getOwnerUUID() == null
                || !supportsStorageService(recruit.getRecruitProfession())) {
            if (lumberAxeTrace) {
                lastLumberjackCanUseTraceTick = recruit.f_19797_;
                LOGGER.debug("[LJ-AXE-TRACE {}][STORAGE-GATE] canUse=false canPerformWorkNow={} order={} day={} eating={} serverLevel={} ownerPresent={} storageSupported={} profession={} workerPos={}",
                        recruit.m_20148_(),
                        recruit.canPerformWorkNow(),
                        recruit.getRecruitOrder(),
                        recruit.m_9236_().m_46461_(),
                        recruit.isRecruitEatingMeal(),
                        recruit.m_9236_() instanceof ServerLevel,
                        recruit.getOwnerUUID() != null,
                        supportsStorageService(recruit.getRecruitProfession()),
                        recruit.getRecruitProfession(),
                        recruit.m_20183_());
            }
            return false;
        }
        // A committed pen entry takes priority over storage trips.
        if (AnimalFarmerGateGoal.isCommittedPenEntry(recruit)) {
            return false;
        }
        // When the shared optimizer skips this workload for the worker, the goal does not start
        // and the scan cooldown is left untouched.
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.STORAGE)) {
            return false;
        }
        if (recruit.f_19797_ < nextScanTick) {
            if (lumberAxeTrace) {
                lastLumberjackCanUseTraceTick = recruit.f_19797_;
                LOGGER.debug("[LJ-AXE-TRACE {}][STORAGE-GATE] scan cooldown active tick={} nextScanTick={} remaining={} workerPos={}",
                        recruit.m_20148_(),
                        recruit.f_19797_,
                        nextScanTick,
                        nextScanTick - recruit.f_19797_,
                        recruit.m_20183_());
            }
            return false;
        }
        // The cooldown is armed before scanning, so every outcome below waits at least 20 ticks;
        // failure paths extend it further.
        nextScanTick = recruit.f_19797_ + SCAN_COOLDOWN;
        pendingNeed = findSupplyNeed(level);
        if (lumberAxeTrace) {
            lastLumberjackCanUseTraceTick = recruit.f_19797_;
            LOGGER.debug("[LJ-AXE-TRACE {}][STORAGE-GATE] supply scan executed pendingNeed={} carriedAxe={} mainHand={} workerPos={}",
                    recruit.m_20148_(),
                    supplyLabel(pendingNeed),
                    countRecruit(RecruitStorageGoal::isAxeStack),
                    recruit.m_21205_(),
                    recruit.m_20183_());
        }
        // Clearing the remembered label lets the missing-supply message be spoken again the next
        // time a need cannot be met.
        if (pendingNeed == null) {
            missingSupplyNotifiedFor = "";
        }

        // A deposit is wanted only when the worker carries depositable output and either every
        // storage slot is occupied or dropped profession loot nearby cannot fit. A full inventory
        // that holds only reserved items counts zero depositable items, so no unload trip starts.
        boolean inventoryFull = isWorkerInventoryOutOfRoom(recruit);
        boolean blockedNearbyOutput = hasBlockedNearbyProfessionOutput(level, recruit);
        int depositableCarried = countDepositableWorkOutput(level, recruit);
        boolean hasDepositableCarriedOutput = depositableCarried > 0;
        boolean fullInventoryOutput = inventoryFull && hasDepositableCarriedOutput;
        boolean blockedNearbyHarvest = blockedNearbyOutput && hasDepositableCarriedOutput;
        shouldDeposit = fullInventoryOutput || blockedNearbyHarvest;
        // Resetting the flag lets the storage-full message be spoken again on a later failed
        // unload.
        if (!shouldDeposit) {
            storageFullNotified = false;
        }
        if (!shouldDeposit && pendingNeed == null) {
            return false;
        }
        if (fullInventoryOutput) {
            LOGGER.debug("[Storage {}][FULL-INVENTORY] profession={} 3x3 inventory is full; committing unload before more work | workerPos={}",
                    recruit.m_20148_(), recruit.getRecruitProfession(), recruit.m_20183_());
        } else if (blockedNearbyHarvest) {
            LOGGER.debug("[Storage {}][OUTPUT-BLOCKED] profession={} nearby work output cannot fit in 3x3 inventory; depositableCarried={} | committing unload | workerPos={}",
                    recruit.m_20148_(), recruit.getRecruitProfession(), depositableCarried, recruit.m_20183_());
        }

        // The target list is rebuilt from scratch on every start check that reaches this point.
        serviceTargets.clear();
        StorageScan scan = scanStorageChests(level, pendingNeed, shouldDeposit);
        serviceTargets.addAll(scan.targets());
        logStorageScan(pendingNeed, shouldDeposit, scan);

        // No target: speak at most one message per reason, and push the next scan back by the
        // failure delay.
        if (serviceTargets.isEmpty()) {
            boolean anySupply = scan.containsRequested();
            boolean anyDeposit = scan.canAcceptOutput();
            // The missing-supply message needs no loaded chest to match at all; a matching chest
            // that merely lacks a reachable stand stays silent.
            if (pendingNeed != null && !anySupply) {
                notifyMissingSupplyOnce(pendingNeed.label());
            }
            if (shouldDeposit && !anyDeposit) {
                notifyStorageFullOnce();
            }
            LOGGER.debug("[Storage {}][NO-TARGET] profession={} need={} containsRequested={} deposit={} canAcceptOutput={} | no reachable useful chest",
                    recruit.m_20148_(), recruit.getRecruitProfession(), supplyLabel(pendingNeed), anySupply, shouldDeposit, anyDeposit);
            nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + FAILED_SCAN_RETRY_TICKS);
            return false;
        }

        // The trip begins at the first target, which the scan orders by storage area distance,
        // then remembered stands, then chest distance.
        serviceIndex = 0;
        setCurrentTarget(serviceTargets.get(0));
        return true;
    }

    /**
     * Continue check. It stops when the trip is serviced, the chest is gone, or enough supply is
     * already carried; otherwise it recomputes the need each tick and cancels the trip if the need
     * vanished or changed, except for animal farmers, whose trip stays committed. A deposit-only
     * trip continues until it is marked serviced.
     */
    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.STORAGE)) {
            return false;
        }
        if (!recruit.canPerformWorkNow() || recruit.isRecruitEatingMeal() || serviced
                || chestPos == null || standPos == null
                || !(recruit.m_9236_() instanceof ServerLevel level)
                || chestAt(level, chestPos) == null) {
            return false;
        }
        // Example: a Torch need with target 16 ends as soon as 16 torches are carried in hands or
        // storage, even before the chest is reached.
        if (pendingNeed != null) {
            int stillNeeded = countRecruit(pendingNeed.predicate());
            if (stillNeeded >= pendingNeed.targetCount()) {
                return false;
            }
            // This runs the full need scan every tick of the trip; for a farmer that walks every
            // column of every assigned farm.
            SupplyNeed currentNeed = findSupplyNeed(level);
            // Animal farmers finish a committed trip even when the current need has changed.
            if (recruit.getRecruitProfession() == RecruitProfession.ANIMAL_FARMER) {
                if (currentNeed == null
                        || !currentNeed.label().equals(pendingNeed.label())) {
                    // The latch is logged only on ticks divisible by 100.
                    if (recruit.f_19797_ % 100 == 0) {
                        LOGGER.debug("[Storage {}][SUPPLY-LATCH] profession=ANIMAL_FARMER committed={} current={} have={}/{} | finishing current Storage trip",
                                recruit.m_20148_(), pendingNeed.label(),
                                supplyLabel(currentNeed), stillNeeded, pendingNeed.targetCount());
                    }
                    return true;
                }
                return true;
            }
            if (currentNeed == null) {
                LOGGER.debug("[Storage {}][CANCEL] need={} resolved/invalidated before chest arrival | workerPos={} targetChest={}",
                        recruit.m_20148_(), pendingNeed.label(), recruit.m_20183_(), chestPos);
                return false;
            }
            if (!currentNeed.label().equals(pendingNeed.label())) {
                LOGGER.debug("[Storage {}][CANCEL] supply changed {} -> {} | workerPos={} targetChest={}",
                        recruit.m_20148_(), pendingNeed.label(), currentNeed.label(),
                        recruit.m_20183_(), chestPos);
                return false;
            }
        }
        return true;
    }

    /**
     * Begins a trip: marks the worker as on a storage trip, resets per-chest counters, takes the
     * approach baseline from the current distance to the chest, records how much matching supply
     * is carried, and requests a path right away.
     */
    @Override
    public void m_8056_() {
        recruit.setStorageServiceTripActive(true);
        serviced = false;
        actionTicks = 0;
        repathTicks = 0;
        pathStallTicks = 0;
        pathRecoveryAttempts = 0;
        loggedNearStandAcceptance = false;
        nextPathDebugTick = recruit.f_19797_;
        lastChestDistanceSqr = chestPos == null ? Double.MAX_VALUE : recruit.m_20275_(
                chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 0.5D, chestPos.m_123343_() + 0.5D);
        chestApproachProgress.reset(lastChestDistanceSqr);
        // A deposit-only trip records 0 here and is not judged on supply at the end.
        supplyCountAtTripStart = pendingNeed == null ? 0 : countRecruit(pendingNeed.predicate());
        LOGGER.debug("[Storage {}][START] profession={} need={} targetCount={} deposit={} chest={} stand={} workerPos={}",
                recruit.m_20148_(), recruit.getRecruitProfession(), supplyLabel(pendingNeed),
                pendingNeed == null ? 0 : pendingNeed.targetCount(), shouldDeposit, chestPos, standPos, recruit.m_20183_());
        moveToStand();
    }

    /**
     * Ends a trip however it ended: clears the trip flag, shows any open chest as closed, stops
     * navigation and resets all per-trip fields. The scan cooldown is pushed at least 10 ticks out
     * but not shortened, so a longer failure delay set during the tick survives.
     */
    @Override
    public void m_8041_() {
        recruit.setStorageServiceTripActive(false);
        if (recruit.m_9236_() instanceof ServerLevel cleanupLevel) {
            closeChestVisual(cleanupLevel);
        }
        recruit.m_21573_().m_26573_();
        serviceTargets.clear();
        serviceIndex = 0;
        chestPos = null;
        standPos = null;
        pendingNeed = null;
        shouldDeposit = false;
        serviced = false;
        actionTicks = 0;
        repathTicks = 0;
        pathStallTicks = 0;
        pathRecoveryAttempts = 0;
        loggedNearStandAcceptance = false;
        storagePassageDeferred = false;
        nextStoragePassageDebugTick = 0;
        lastChestDistanceSqr = Double.MAX_VALUE;
        chestApproachProgress.reset(Double.MAX_VALUE);
        supplyCountAtTripStart = 0;
        nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + 10);
    }

    /**
     * Per-tick driver. Out of reach it tracks progress, repaths and runs stall recovery; in reach
     * it stops navigation, waits the interaction ticks with the chest shown open, then transfers
     * items and either moves to the next useful chest or finishes.
     */
    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || chestPos == null || standPos == null) {
            return;
        }
        if (AnimalFarmerGateGoal.isManagingWorkerPassage(recruit)) {
            // While the gate goal manages passage, hold the approach and reset its progress tracking.
            storagePassageDeferred = true;
            actionTicks = 0;
            pathStallTicks = 0;
            repathTicks = 0;
            // The baseline is taken fresh, so time spent behind a gate does not count toward a
            // stall.
            lastChestDistanceSqr = recruit.m_20275_(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 0.5D, chestPos.m_123343_() + 0.5D);
            chestApproachProgress.reset(lastChestDistanceSqr);
            if (recruit.f_19797_ >= nextStoragePassageDebugTick) {
                nextStoragePassageDebugTick = recruit.f_19797_ + 40;
                LOGGER.debug("[Storage {}][STORAGE-PASSAGE] need={} chest={} stand={} workerPos={} distanceSqr={} action=managed-passage",
                        recruit.m_20148_(), supplyLabel(pendingNeed), chestPos, standPos, recruit.m_20183_(), lastChestDistanceSqr);
            }
            return;
        }
        // The worker looks at the chest's center on every tick past the passage check, including
        // while walking.
        recruit.m_21563_().m_24946_(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 0.5D, chestPos.m_123343_() + 0.5D);

        if (!isCurrentPositionUsable(level, chestPos)) {
            actionTicks = 0;
            double distanceToChestSqr = recruit.m_20275_(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 0.5D, chestPos.m_123343_() + 0.5D);
            // First out-of-reach tick after a managed passage: the path is requested again, which
            // may defer once more, instead of updating stall progress.
            if (storagePassageDeferred) {
                LOGGER.debug("[Storage {}][STORAGE-RESUME] need={} chest={} stand={} workerPos={} distanceSqr={} | passage cleared; preflighting remaining route",
                        recruit.m_20148_(), supplyLabel(pendingNeed), chestPos, standPos, recruit.m_20183_(), distanceToChestSqr);
                storagePassageDeferred = false;
                moveToStand();
                return;
            }
            // The tracker keeps the real count between ticks; pathStallTicks is only this tick's
            // copy.
            chestApproachProgress.update(distanceToChestSqr);
            pathStallTicks = chestApproachProgress.stalledTicks();
            if (recruit.f_19797_ >= nextPathDebugTick) {
                nextPathDebugTick = recruit.f_19797_ + 40;
                LOGGER.debug("[Storage {}][PATH] need={} chest={} stand={} workerPos={} distanceSqr={} navDone={} stallTicks={} recoveries={}",
                        recruit.m_20148_(), supplyLabel(pendingNeed), chestPos, standPos, recruit.m_20183_(),
                        distanceToChestSqr, recruit.m_21573_().m_26571_(), pathStallTicks, pathRecoveryAttempts);
            }

            // A new stand is searched on each repath because the worker's own position may now be
            // within reach; if the search finds nothing the old stand is kept.
            if (recruit.m_21573_().m_26571_() || ++repathTicks >= 20) {
                repathTicks = 0;
                BlockPos usableStand = findReachableStand(level, chestPos);
                if (usableStand != null) {
                    standPos = usableStand;
                }
                moveToStand();
            }
            // Example: if adjustWorkTicks leaves 100 unchanged, about 100 ticks without beating
            // the best distance by 0.04 trigger recovery. Recoveries one and two move to a newly
            // found stand; the third, or any where no stand is found, drops the remembered stand
            // and abandons the chest.
            if (pathStallTicks >= recruit.adjustWorkTicks(PATH_STALL_TICKS)) {
                pathStallTicks = 0;
                chestApproachProgress.reset(distanceToChestSqr);
                pathRecoveryAttempts++;
                BlockPos recovered = findReachableStand(level, chestPos);
                if (recovered != null && pathRecoveryAttempts <= 2) {
                    standPos = recovered;
                    LOGGER.debug("[Storage {}][PATH-RECOVER] need={} chest={} newStand={} attempt={} workerPos={} distanceSqr={}",
                            recruit.m_20148_(), supplyLabel(pendingNeed), chestPos, standPos, pathRecoveryAttempts,
                            recruit.m_20183_(), distanceToChestSqr);
                    moveToStand();
                    return;
                }
                // Recovery failed: forget the remembered stand for this chest.
                invalidateCurrentStorageStand(level);

                // Abandon this chest for the current scan and try the next useful one.
                LOGGER.debug("[Storage {}][PATH-STALL] need={} chest={} stand={} workerPos={} distanceSqr={} navDone={} | abandoning this chest for this scan",
                        recruit.m_20148_(), supplyLabel(pendingNeed), chestPos, standPos, recruit.m_20183_(),
                        distanceToChestSqr, recruit.m_21573_().m_26571_());
                closeChestVisual(level);
                // Moving on resets the recovery count and baseline for the new chest; with no
                // further useful chest the trip is marked serviced and the next scan waits the
                // failure delay.
                if (advanceToNextUsefulChest(level)) {
                    pathRecoveryAttempts = 0;
                    lastChestDistanceSqr = Double.MAX_VALUE;
                    chestApproachProgress.reset(Double.MAX_VALUE);
                    moveToStand();
                    return;
                }
                serviced = true;
                nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + FAILED_SCAN_RETRY_TICKS);
            }
            return;
        }
        // Navigation stops once in reach so the worker does not walk on during the interaction
        // ticks.
        recruit.m_21573_().m_26573_();

        actionTicks++;
        // The open visual and work animation fire only on the first in-reach tick; the transfer
        // waits until actionTicks reaches 8.
        if (actionTicks == 1) {
            openChestVisual(level, chestPos);
            recruit.triggerWorkAnimation(INTERACT_TICKS);
        }
        if (actionTicks < INTERACT_TICKS) {
            return;
        }

        // The chest is looked up again because it may have been removed during the delay; a
        // missing chest skips the transfer but still reaches the next-chest logic.
        Container chest = chestAt(level, chestPos);
        if (chest != null) {
            // The stand is remembered on arriving at a live chest, whether or not any items move.
            rememberCurrentStorageStand(level);
            // Deposit runs before withdrawal, so slots freed by unloading can take the incoming
            // supply.
            if (shouldDeposit) {
                depositWorkOutput(level, chest);
            }
            if (pendingNeed != null) {
                int before = countRecruit(pendingNeed.predicate());
                withdrawSupply(chest, pendingNeed);
                int after = countRecruit(pendingNeed.predicate());
                LOGGER.debug("[Storage {}][WITHDRAW] need={} chest={} moved={} now={}/{}",
                        recruit.m_20148_(), pendingNeed.label(), chestPos,
                        Math.max(0, after - before), after, pendingNeed.targetCount());
            }
            // Called once after both transfers on this chest.
            chest.m_6596_();
        }
        actionTicks = 0;
        repathTicks = 0;
        pathStallTicks = 0;
        pathRecoveryAttempts = 0;
        lastChestDistanceSqr = Double.MAX_VALUE;
        chestApproachProgress.reset(Double.MAX_VALUE);
        closeChestVisual(level);
        // Another chest is tried only while supply is short or output is still depositable, and
        // only if that chest itself holds the supply or can take output.
        if (storageServiceStillNeeded(level) && advanceToNextUsefulChest(level)) {
            moveToStand();
            return;
        }
        // Example: target 16 seeds, 2 carried at start, still 2 now, and no permitted chest holds
        // any: the missing-supply message is spoken once. With 10 carried now, supplies increased,
        // so the remembered label is cleared instead.
        int finalSupplyCount = pendingNeed == null ? 0 : countRecruit(pendingNeed.predicate());
        boolean suppliesIncreased = pendingNeed != null && finalSupplyCount > supplyCountAtTripStart;
        boolean unresolvedSupply = pendingNeed != null && finalSupplyCount < pendingNeed.targetCount();
        boolean unresolvedOutput = shouldDeposit && hasDepositableWorkOutput(level, recruit);
        if (unresolvedSupply && !suppliesIncreased && !anyStorageContains(level, pendingNeed.predicate())) {
            notifyMissingSupplyOnce(pendingNeed.label());
        } else if (suppliesIncreased || !unresolvedSupply) {
            missingSupplyNotifiedFor = "";
        }
        // The storage-full message is spoken only when no permitted in-range chest can take any
        // depositable stack.
        if (unresolvedOutput && !anyStorageCanAcceptOutput(level)) {
            notifyStorageFullOnce();
        } else if (!unresolvedOutput) {
            storageFullNotified = false;
        }
        LOGGER.debug("[Storage {}][COMPLETE] profession={} need={} receivedUsefulSupply={} finalSupplyCount={} targetCount={} unresolvedSupply={} unresolvedDeposit={} workerPos={}",
                recruit.m_20148_(), recruit.getRecruitProfession(), supplyLabel(pendingNeed), suppliesIncreased, finalSupplyCount,
                pendingNeed == null ? 0 : pendingNeed.targetCount(), unresolvedSupply, unresolvedOutput, recruit.m_20183_());
        serviced = true;
        // An unresolved trip waits 60 ticks before the next scan, a complete one 20.
        int nextCheckDelay = unresolvedSupply || unresolvedOutput ? FAILED_SCAN_RETRY_TICKS : SCAN_COOLDOWN;
        nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + nextCheckDelay);
    }

    /**
     * Same test as advanceToNextUsefulChest makes per chest, but without looking at any chest:
     * supply still short, or unloading wanted and output still depositable.
     */
    private boolean storageServiceStillNeeded(ServerLevel level) {
        boolean needsSupply = pendingNeed != null && countRecruit(pendingNeed.predicate()) < pendingNeed.targetCount();
        boolean needsOutput = shouldDeposit && hasDepositableWorkOutput(level, recruit);
        return needsSupply || needsOutput;
    }

    /**
     * Searches only forward from the current index, so a chest skipped or abandoned in this scan
     * is not revisited. Usefulness is checked again against the live inventory and chest rather
     * than reusing scan results; once the supply target is met, only chests that can take output
     * still qualify.
     */
    private boolean advanceToNextUsefulChest(ServerLevel level) {
        for (int i = serviceIndex + 1; i < serviceTargets.size(); i++) {
            ChestTarget candidate = serviceTargets.get(i);
            Container container = chestAt(level, candidate.chest());
            if (container == null) {
                continue;
            }
            boolean containsSupply = pendingNeed != null
                    && countRecruit(pendingNeed.predicate()) < pendingNeed.targetCount()
                    && findContainerSlot(container, pendingNeed.predicate()) >= 0;
            boolean canReceiveOutput = shouldDeposit && hasDepositableWorkOutput(level, recruit)
                    && chestCanAcceptAnyOutput(level, container);
            if (containsSupply || canReceiveOutput) {
                serviceIndex = i;
                setCurrentTarget(candidate);
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the near-stand flag lets the new chest log its own near-stand acceptance once.
     */
    private void setCurrentTarget(ChestTarget target) {
        chestPos = target.chest();
        standPos = target.stand();
        loggedNearStandAcceptance = false;
    }

    /**
     * Asks the gate goal first; when it takes over a passage the approach is deferred and no path
     * is requested. Otherwise the speed is 0.6 for both the exact path and the smart-path
     * fallback.
     */
    private void moveToStand() {
        if (standPos == null) {
            return;
        }
        if (AnimalFarmerGateGoal.ensurePassageOpenForWorkerTarget(recruit, standPos)) {
            storagePassageDeferred = true;
            if (recruit.f_19797_ >= nextStoragePassageDebugTick) {
                nextStoragePassageDebugTick = recruit.f_19797_ + 40;
                LOGGER.debug("[Storage {}][STORAGE-PASSAGE] need={} chest={} stand={} workerPos={} action=preflight-deferred",
                        recruit.m_20148_(), supplyLabel(pendingNeed), chestPos, standPos, recruit.m_20183_());
            }
            return;
        }
        // Use the exact path when it reaches the stand or is a useful partial path; otherwise fall back to smart pathing.
        Path exactPath = recruit.getActiveNavigation().m_7864_(standPos, 0);
        if (exactPath != null
                && (exactPath.m_77403_()
                || RecruitPathingUtil.isUsefulPartialPath(recruit, exactPath, standPos))
                && recruit.getActiveNavigation().m_26536_(exactPath, 0.6D)) {
            return;
        }
        RecruitPathingUtil.SmartPathResult result = RecruitPathingUtil.moveToSmart(recruit, Vec3.m_82539_(standPos), 0.6D);
        // Smart-path results are logged only on ticks divisible by 40.
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug("[Storage {}][SMART-PATH] chest={} stand={} workerPos={} accepted={} direct={} chosen={} checked={}",
                    recruit.m_20148_(), chestPos, standPos, recruit.m_20183_(), result.accepted(), result.direct(), result.chosen(), result.candidatesChecked());
        }
    }

    /**
     * Only the two block types checked here get the open event and sound; other containers are
     * used without a visual. A different chest still shown open is closed first. Sound pitch
     * varies randomly between 0.9 and 1.0.
     */
    private void openChestVisual(ServerLevel level, BlockPos pos) {
        if (pos == null || !level.m_46805_(pos)) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50325_)) {
            return;
        }
        if (openedChestPos != null && !openedChestPos.equals(pos)) {
            closeChestVisual(level);
        }
        openedChestPos = pos.m_7949_();
        level.m_7696_(pos, state.m_60734_(), 1, 1);
        level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 0.9F + recruit.m_217043_().m_188501_() * 0.1F);
    }

    /**
     * The field is cleared before any check, so a chest that is no longer there or has changed
     * type is simply forgotten rather than closed later.
     */
    private void closeChestVisual(ServerLevel level) {
        if (openedChestPos == null) {
            return;
        }
        BlockPos pos = openedChestPos;
        openedChestPos = null;
        if (!level.m_46805_(pos)) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50325_)) {
            return;
        }
        level.m_7696_(pos, state.m_60734_(), 1, 0);
        level.m_5594_(null, pos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5F, 0.9F + recruit.m_217043_().m_188501_() * 0.1F);
    }

    /**
     * "none" stands for no supply need in logs.
     */
    private static String supplyLabel(SupplyNeed need) {
        return need == null ? "none" : need.label();
    }

    /**
     * The failure reason goes to the pickup diagnostics on every scan. The log line is built at
     * info level when no chest was reachable, at most once every 1200 ticks (20 * 60), and
     * otherwise only when debug logging is on.
     */
    private void logStorageScan(SupplyNeed need, boolean deposit, StorageScan scan) {
        int reachable = scan.targets().size();
        String reason = storageFailureReason(scan.allAreas(), scan.allowedAreas(), scan.inRangeAreas(), scan.loadedChests(), scan.usefulChests(), reachable);
        ItemPickupDiagnostics.storageScan(reason);
        boolean shouldInfo = reachable == 0 && recruit.f_19797_ >= nextFailedScanDiagnosticTick;
        if (!shouldInfo && !LOGGER.isDebugEnabled()) {
            return;
        }
        String message = "[Storage {}][SCAN] profession={} need={} have={}/{} deposit={} allStorageAreas={} allowed={} inRange={} loadedChests={} usefulChests={} usefulReachableChests={} reason={} workerPos={}";
        Object[] args = new Object[] {recruit.m_20148_(), recruit.getRecruitProfession(), supplyLabel(need),
                need == null ? 0 : countRecruit(need.predicate()), need == null ? 0 : need.targetCount(),
                deposit, scan.allAreas(), scan.allowedAreas(), scan.inRangeAreas(), scan.loadedChests(),
                scan.usefulChests(), reachable, reason, recruit.m_20183_()};
        if (shouldInfo) {
            nextFailedScanDiagnosticTick = recruit.f_19797_ + 20 * 60;
            LOGGER.info(message, args);
        } else {
            LOGGER.debug(message, args);
        }
    }

    /**
     * Reports the first stage of the scan funnel that came up empty, in scan order. Example: 2
     * areas, 2 allowed, 1 in range, 3 loaded chests and 0 useful give
     * missing-supply-or-no-output-space; any reachable chest gives ready whatever the other
     * counts.
     */
    static String storageFailureReason(long allAreas, long allowedAreas, long inRangeAreas,
                                       int loadedChests, int usefulChests, int reachableChests) {
        if (reachableChests > 0) {
            return "ready";
        }
        if (allAreas == 0) {
            return "no-storage-area";
        }
        if (allowedAreas == 0) {
            return "profession-not-permitted";
        }
        if (inRangeAreas == 0) {
            return "outside-32-block-service-range";
        }
        if (loadedChests == 0) {
            return "no-loaded-chest-in-storage-area";
        }
        if (usefulChests == 0) {
            return "missing-supply-or-no-output-space";
        }
        return "no-accessible-chest-stand";
    }

    /**
     * Target list only, for callers that do not need the funnel counters.
     */
    private List<ChestTarget> findStorageChests(ServerLevel level, SupplyNeed need, boolean deposit) {
        return scanStorageChests(level, need, deposit).targets();
    }

    /**
     * Funnel: every STORAGE area of the owner in this dimension, those whose config permits the
     * profession, and those within 32 blocks of the reference area, sorted nearest first. A loaded
     * chest is useful if any slot matches the need or some depositable stack fits; a useful chest
     * becomes a target only with a cached stand that still passes its checks or a freshly found
     * reachable stand.
     */
    private StorageScan scanStorageChests(ServerLevel level, SupplyNeed need, boolean deposit) {
        List<ChestTarget> out = new ArrayList<>();
        // Without an owner or server nothing can be looked up, so an empty scan with all counts
        // zero is returned.
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return new StorageScan(List.of(), 0, 0, 0, 0, 0, false, false);
        }
        UUID ownerUUID = recruit.getOwnerUUID();
        String dim = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> reference = referenceWorkAreas(level, recruit);
        List<WorkAreaSavedData.WorkArea> all = WorkAreaSavedData.get(recruit.m_20194_()).getAreas(ownerUUID, dim).stream()
                .filter(area -> area.type() == WorkAreaType.STORAGE).toList();
        StorageAreaConfigSavedData cfg = StorageAreaConfigSavedData.get(recruit.m_20194_());
        List<WorkAreaSavedData.WorkArea> allowed = all.stream()
                .filter(area -> cfg.getOrCreate(ownerUUID, area.id()).allows(recruit.getRecruitProfession())).toList();
        List<WorkAreaSavedData.WorkArea> inRange = allowed.stream()
                .filter(area -> storageReferenceDistanceSqr(area, reference, recruit) <= MAX_STORAGE_DISTANCE_SQR)
                .sorted(Comparator.comparingDouble(area -> storageReferenceDistanceSqr(area, reference, recruit))).toList();
        WorkerRouteMemorySavedData routes = WorkerRouteMemorySavedData.get(recruit.m_20194_());
        int loadedChests = 0;
        int usefulChests = 0;
        boolean containsSupply = false;
        boolean canReceiveOutput = false;
        // Records every chest already handled in this scan, so a chest inside overlapping areas is
        // handled only once, by the nearest area, and chestPositions skips positions handled by
        // earlier areas.
        Set<BlockPos> loggedChestKeys = new HashSet<>();
        for (WorkAreaSavedData.WorkArea area : inRange) {
            boolean cachedTargetBuilt = false;
            // Chests with a remembered stand come first, then the remaining chests of the area nearest-first.
            Map<BlockPos, BlockPos> routeCache =
                    routes.getInteractionStands(ownerUUID, dim, area);
            Set<BlockPos> candidates = new LinkedHashSet<>(routeCache.keySet());
            candidates.addAll(chestPositions(level, area, loggedChestKeys));
            for (BlockPos pos : candidates) {
                if (!loggedChestKeys.add(pos)) {
                    continue;
                }
                Container chest = chestAt(level, pos);
                // A remembered stand whose chest is gone is removed from route memory.
                if (chest == null) {
                    if (routeCache.containsKey(pos)) {
                        routes.invalidateInteractionStand(
                                ownerUUID, dim, area, pos);
                    }
                    continue;
                }
                loadedChests++;
                // Any single matching slot is enough here; the quantity in the chest does not
                // matter.
                boolean needSupply = need != null && findContainerSlot(chest, need.predicate()) >= 0;
                boolean needOutput = deposit && chestCanAcceptAnyOutput(level, chest);
                containsSupply |= needSupply;
                canReceiveOutput |= needOutput;
                if (!needSupply && !needOutput) {
                    continue;
                }
                usefulChests++;
                BlockPos cached = routeCache.get(pos);
                // Failing the reach-and-clearance check removes the cached stand from memory;
                // failing only the path check bypasses it for this scan and keeps it stored.
                if (cached != null && !isValidCachedStorageStand(level, pos, cached)) {
                    routes.invalidateInteractionStand(ownerUUID, dim, area, pos);
                    cached = null;
                }
                if (cached != null && !hasUsefulStoragePath(cached)) {
                    if (recruit.f_19797_ % 80 == 0) {
                        LOGGER.debug("[Storage {}][ROUTE-CACHE-BYPASS] area=#{} chest={} stand={} need={} deposit={} | cached stand failed current smart-path validation",
                                recruit.m_20148_(), area.id(), pos, cached, supplyLabel(need), deposit);
                    }
                    cached = null;
                }
                if (cached != null) {
                    out.add(new ChestTarget(pos.m_7949_(), cached.m_7949_()));
                    cachedTargetBuilt = true;
                    continue;
                }

                // Freshly found stands are not stored; memory learns a stand only after a
                // successful interaction.
                BlockPos stand = findReachableStand(level, pos);
                if (stand != null) {
                    out.add(new ChestTarget(pos.m_7949_(), stand.m_7949_()));
                    if (recruit.f_19797_ % 80 == 0) {
                        LOGGER.debug("[Storage {}][SMART-PATH-STAND] area=#{} chest={} stand={} need={} deposit={} | candidate validated now; cache deferred until successful interaction",
                                recruit.m_20148_(), area.id(), pos, stand, supplyLabel(need), deposit);
                    }
                }
            }
            if (cachedTargetBuilt && recruit.f_19797_ % 80 == 0) {
                LOGGER.debug("[Storage {}][ROUTE-CACHE-HIT] area=#{} rememberedTargets={} need={} deposit={} | reused validated chest stands",
                        recruit.m_20148_(), area.id(), routeCache.size(), supplyLabel(need), deposit);
            }
        }
        // Counters are returned even when targets exist, for the scan log and failure reason.
        return new StorageScan(List.copyOf(out), all.size(), allowed.size(), inRange.size(),
                loadedChests, usefulChests, containsSupply, canReceiveOutput);
    }

    /**
     * Vets a cached stand: being within 1.5 blocks already counts; otherwise a path must reach the
     * stand or be a useful partial path, or the gate goal must report a reachable worker passage
     * to it.
     */
    private boolean hasUsefulStoragePath(BlockPos stand) {
        if (stand == null) {
            return false;
        }
        if (recruit.m_20183_().m_123331_(stand) <= STAND_ARRIVAL_TOLERANCE_SQR) {
            return true;
        }
        Path path = recruit.getActiveNavigation().m_7864_(stand, 0);
        // Accept a complete or useful partial path, or a reachable managed worker passage.
        return (path != null && (path.m_77403_() || RecruitPathingUtil.isUsefulPartialPath(recruit, path, stand)))
                || AnimalFarmerGateGoal.hasReachableWorkerPassage(recruit, stand);
    }

    /**
     * No path is computed here; hasUsefulStoragePath checks that separately during the scan.
     */
    private boolean isValidCachedStorageStand(ServerLevel level, BlockPos chest, BlockPos stand) {
        if (chest == null || stand == null) {
            return false;
        }
        // A remembered stand must still be within reach, navigable, and have a clear line to the chest.
        if (stand.m_203198_(chest.m_123341_() + 0.5D, chest.m_123342_() + 0.5D, chest.m_123343_() + 0.5D) > CHEST_REACH_SQR) {
            return false;
        }
        return RecruitPathingUtil.isNavigableStand(level, stand)
                && RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, stand, chest);
    }

    /**
     * Returns the first area in service order whose box holds the chest, bounds inclusive; a chest
     * outside every permitted in-range area gives null, and then nothing is remembered or
     * invalidated.
     */
    private WorkAreaSavedData.WorkArea storageAreaContaining(ServerLevel level, BlockPos chest) {
        if (chest == null) {
            return null;
        }
        for (WorkAreaSavedData.WorkArea area : storageAreasInServiceOrder(level, recruit)) {
            if (chest.m_123341_() >= area.minX() && chest.m_123341_() <= area.maxX()
                    && chest.m_123342_() >= area.minY() && chest.m_123342_() <= area.maxY()
                    && chest.m_123343_() >= area.minZ() && chest.m_123343_() <= area.maxZ()) {
                return area;
            }
        }
        return null;
    }

    /**
     * The area is found again from the chest position because targets do not carry their area. The
     * learn message is logged only when the stand is new or differs from the stored one.
     */
    private void rememberCurrentStorageStand(ServerLevel level) {
        if (chestPos == null || standPos == null
                || recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return;
        }
        WorkAreaSavedData.WorkArea area = storageAreaContaining(level, chestPos);
        if (area == null) {
            return;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        WorkerRouteMemorySavedData memory = WorkerRouteMemorySavedData.get(recruit.m_20194_());
        BlockPos previous = memory.getInteractionStand(
                recruit.getOwnerUUID(), dimension, area, chestPos);
        // Called after a successful chest interaction from the current stand.
        memory.rememberInteractionStand(
                recruit.getOwnerUUID(), dimension, area, chestPos, standPos);
        if (previous == null || !previous.equals(standPos)) {
            LOGGER.debug("[Storage {}][ROUTE-CACHE-LEARN] area=#{} chest={} stand={} source=successful-interaction",
                    recruit.m_20148_(), area.id(), chestPos, standPos);
        }
    }

    /**
     * Forgets the stand stored for the current chest once stall recovery has failed.
     */
    private void invalidateCurrentStorageStand(ServerLevel level) {
        if (chestPos == null || recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return;
        }
        WorkAreaSavedData.WorkArea area = storageAreaContaining(level, chestPos);
        if (area == null) {
            return;
        }
        WorkerRouteMemorySavedData.get(recruit.m_20194_()).invalidateInteractionStand(
                recruit.getOwnerUUID(), level.m_46472_().m_135782_().toString(), area, chestPos);
        LOGGER.debug("[Storage {}][ROUTE-CACHE-INVALIDATE] area=#{} chest={} stand={} | repeated path stall",
                recruit.m_20148_(), area.id(), chestPos, standPos);
    }

    /**
     * Variant with no exclusions, used by the any-storage checks and the diagnostics.
     */
    private List<BlockPos> chestPositions(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        return chestPositions(level, area, java.util.Set.of());
    }

    /**
     * Tests every block of the area box and returns container positions sorted by squared distance
     * from the worker to each chest's center. Cost grows with volume: a 9 by 4 by 9 area tests 324
     * positions.
     */
    private List<BlockPos> chestPositions(ServerLevel level, WorkAreaSavedData.WorkArea area, java.util.Set<BlockPos> excluded) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = area.minY(); y <= area.maxY(); y++) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (excluded.contains(pos)) {
                        continue;
                    }
                    Container chest = chestAt(level, pos);
                    if (chest != null) {
                        out.add(pos);
                    }
                }
            }
        }
        out.sort(Comparator.comparingDouble(pos -> recruit.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D)));
        return out;
    }

    private BlockPos findReachableStand(ServerLevel level, BlockPos chest) {
        return findReachableStandFor(level, recruit, chest);
    }

    /**
     * Returns a navigable stand from which the worker can reach and interact with the chest, or null.
     */
    public static BlockPos findReachableStandFor(ServerLevel level, RecruitEntity recruit, BlockPos chest) {
        // Keeps only the position; the path and the direct flag are dropped.
        ChestApproach approach = findReachableApproachFor(level, recruit, chest);
        return approach == null ? null : approach.stand();
    }

    /**
     * A chosen stand for a chest, with the path found to it when there is one.
     */
    public record ChestApproach(BlockPos stand, Path path, boolean directInteraction) {
        /**
         * Constructor for stands reached by walking; directInteraction is true only for the
         * worker's current tile.
         */
        public ChestApproach(BlockPos stand, Path path) {
            this(stand, path, false);
        }
    }

    /**
     * Optional counters filled by the stand search so a caller can explain a failure; each field
     * only grows during one search.
     */
    public static final class ChestApproachTrace {
        private int safeStands;
        private int clearStands;
        private int pathAttempts;

        /**
         * Names the earliest stage that produced nothing. Example: safe=5, clear=0, paths=0 gives
         * blocked-interaction-ray(safe=5,clear=0,paths=0).
         */
        public String rejectionSummary() {
            String first = safeStands == 0 ? "no-safe-standing-space"
                    : clearStands == 0 ? "blocked-interaction-ray" : "no-path-progress";
            return first + "(safe=" + safeStands + ",clear=" + clearStands
                    + ",paths=" + pathAttempts + ")";
        }
    }

    /**
     * Search without trace counters.
     */
    public static ChestApproach findReachableApproachFor(ServerLevel level, RecruitEntity recruit, BlockPos chest) {
        return findReachableApproachFor(level, recruit, chest, null);
    }

    /**
     * Tries, in order: the worker's current tile when the chest is within 4 blocks, the tile is
     * navigable and interaction is clear; a near ring of stands up to two blocks out horizontally,
     * from the chest's level down to two below; then a 9 by 9 box from three below to four above.
     * The shared seen set means the wide pass does not re-test near-ring positions. Returns null
     * when the position check on the chest fails.
     */
    public static ChestApproach findReachableApproachFor(
            ServerLevel level, RecruitEntity recruit, BlockPos chest, ChestApproachTrace trace) {
        if (!level.m_46805_(chest)) {
            return null;
        }
        // The worker's current tile is used directly when the chest is already within reach.
        BlockPos current = recruit.m_20183_();
        if (recruit.m_20275_(chest.m_123341_() + 0.5D, chest.m_123342_() + 0.5D, chest.m_123343_() + 0.5D) <= CHEST_REACH_SQR
                && RecruitPathingUtil.isNavigableStand(level, current)) {
            if (trace != null) {
                trace.safeStands++;
            }
            if (RecruitPathingUtil.hasClearBlockInteraction(level, recruit, chest)) {
                if (trace != null) {
                    trace.clearStands++;
                }
                return new ChestApproach(current.m_7949_(), null, true);
            }
        }
        List<BlockPos> candidates = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        // Nearby stands first: up to two blocks around the chest, at or below its level.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Only the near ring skips the chest's own column; the wide pass below does not.
                if (x == 0 && z == 0) {
                    continue;
                }
                for (int y = 0; y >= -2; y--) {
                    addChestStand(level, recruit, chest, chest.m_7918_(x, y, z),
                            candidates, seen, trace);
                }
            }
        }
        // A complete path wins at once; a useful partial path is used only if no complete path
        // exists in that pass.
        ChestApproach ringApproach = approachFromCandidates(level, recruit, chest, candidates, trace);
        if (ringApproach != null) {
            return ringApproach;
        }
        candidates.clear();

        // Only if no nearby stand works, widen the search.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = -3; y <= 4; y++) {
                    addChestStand(level, recruit, chest, chest.m_7918_(x, y, z),
                            candidates, seen, trace);
                }
            }
        }
        return approachFromCandidates(level, recruit, chest, candidates, trace);
    }

    /**
     * Cheapest filters first. The squared distance from the candidate to the chest, with the
     * vertical offset measured to the chest's middle, must be at most 16. Example: offset (2, -2,
     * 2) gives 4 + 6.25 + 4 = 14.25 and passes; (3, 0, 3) gives 9 + 0.25 + 9 = 18.25 and is
     * dropped, so much of the wide 9 by 9 box never reaches the navigability check.
     */
    private static void addChestStand(ServerLevel level, RecruitEntity recruit, BlockPos chest,
                                      BlockPos candidate, List<BlockPos> candidates,
                                      Set<BlockPos> seen, ChestApproachTrace trace) {
        // Skip stands outside chest reach before the costlier checks.
        double dx = candidate.m_123341_() - chest.m_123341_();
        double dy = candidate.m_123342_() - chest.m_123342_() - 0.5D;
        double dz = candidate.m_123343_() - chest.m_123343_();
        if ((dx * dx + dy * dy + dz * dz) > CHEST_REACH_SQR) {
            return;
        }
        if (!seen.add(candidate)) {
            return;
        }
        BlockPos stand = candidate.m_7949_();
        if (!RecruitPathingUtil.isNavigableStand(level, stand)) {
            return;
        }
        if (trace != null) {
            trace.safeStands++;
        }
        if (!RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, stand, chest)) {
            return;
        }
        if (trace != null) {
            trace.clearStands++;
        }
        candidates.add(stand);
    }

    /**
     * Candidates are tried nearest to the worker first, so the closest workable stand wins. When
     * neither a complete nor a useful partial path exists, the first candidate in the same order
     * that the gate goal reports reachable through a managed passage is returned with no path.
     */
    private static ChestApproach approachFromCandidates(
            ServerLevel level, RecruitEntity recruit, BlockPos chest, List<BlockPos> candidates,
            ChestApproachTrace trace) {
        candidates.sort(Comparator.comparingDouble(stand -> recruit.m_20275_(
                stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D)));
        ChestApproach fallback = null;
        for (BlockPos stand : candidates) {
            if (trace != null) {
                trace.pathAttempts++;
            }
            Path path = recruit.getActiveNavigation().m_7864_(stand, 0);
            if (path == null) {
                continue;
            }
            if (path.m_77403_()) {
                return new ChestApproach(stand, path);
            }
            if (fallback == null && RecruitPathingUtil.isUsefulPartialPath(recruit, path, stand)) {
                fallback = new ChestApproach(stand, path);
            }
        }
        if (fallback == null) {
            // No usable path: accept a stand reachable through a managed worker passage.
            for (BlockPos stand : candidates) {
                if (AnimalFarmerGateGoal.hasReachableWorkerPassage(recruit, stand)) {
                    return new ChestApproach(stand, null);
                }
            }
        }
        // Accepted partial paths are logged only on ticks divisible by 100.
        if (fallback != null && recruit.f_19797_ % 100 == 0) {
            LOGGER.debug("[Storage {}][PATH-PARTIAL] chest={} stand={} workerPos={} | accepting partial path for live repath/recovery",
                    recruit.m_20148_(), chest, fallback.stand(), recruit.m_20183_());
        }
        return fallback;
    }

    /**
     * Two ways to count as in reach: within 4 blocks of the chest's center with a clear
     * interaction, or, while within 1.5 blocks of the stand, within 4.5 blocks with a clear
     * interaction. Example: a chest at squared distance 18 (about 4.24 blocks) fails the first
     * test but passes the second once the worker is at its stand.
     */
    private boolean isCurrentPositionUsable(ServerLevel level, BlockPos pos) {
        double distanceSqr = recruit.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        if (distanceSqr <= CHEST_REACH_SQR && RecruitPathingUtil.hasClearBlockInteraction(level, recruit, pos)) {
            return true;
        }
        if (standPos == null || distanceSqr > NEAR_STAND_CHEST_REACH_SQR) {
            return false;
        }
        // Stand distance is measured to the stand's floor level, unlike the chest, which is
        // measured to its center.
        double standDistanceSqr = recruit.m_20275_(standPos.m_123341_() + 0.5D, standPos.m_123342_(), standPos.m_123343_() + 0.5D);
        if (standDistanceSqr > STAND_ARRIVAL_TOLERANCE_SQR) {
            return false;
        }
        // Close to the stand, a clear interaction ray is enough to use the chest.
        boolean directClear = RecruitPathingUtil.hasClearBlockInteraction(level, recruit, pos);
        if (directClear && !loggedNearStandAcceptance) {
            loggedNearStandAcceptance = true;
            LOGGER.debug("[Storage {}][NEAR-STAND] accepting interaction one navigation step short | need={} chest={} stand={} workerPos={} targetDistanceSqr={} standDistanceSqr={} directClear={}",
                    recruit.m_20148_(), supplyLabel(pendingNeed), pos, standPos, recruit.m_20183_(),
                    distanceSqr, standDistanceSqr, directClear);
        }
        return directClear;
    }

    /**
     * A null result means no usable container at pos; every container lookup in this class goes
     * through here.
     */
    private static Container chestAt(ServerLevel level, BlockPos pos) {
        return WorkerChestUtil.getChestContainer(level, pos);
    }

    /**
     * Full only when every storage slot holds something; a partial stack counts as occupied and
     * the hands are not checked. A worker with no storage slots counts as full.
     */
    private static boolean isWorkerInventoryOutOfRoom(RecruitEntity recruit) {
        if (recruit == null) {
            return false;
        }
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            if (recruit.getStorage().getStackInSlot(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for dropped items within the worker's box grown by 5 that pass the entity-state
     * checks, are profession loot, and of which the worker cannot store even one; a single such
     * item is enough.
     */
    private static boolean hasBlockedNearbyProfessionOutput(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null) {
            return false;
        }
        List<ItemEntity> nearbyOutput = level.m_6443_(ItemEntity.class,
                recruit.m_20191_().m_82400_(BLOCKED_OUTPUT_SCAN_RADIUS),
                item -> item != null && item.m_6084_() && !item.m_32063_()
                        && recruit.isProfessionLoot(item.m_32055_())
                        && !recruit.canStoreAtLeastOne(item.m_32055_()));
        return !nearbyOutput.isEmpty();
    }

    /**
     * The same deposit rule as the start check, so other goals can pause work before the inventory
     * blocks it.
     */
    public static boolean shouldPauseForStorageUnload(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null || !supportsStorageService(recruit.getRecruitProfession())) {
            return false;
        }
        boolean hasDepositableOutput = hasDepositableWorkOutput(level, recruit);
        return hasDepositableOutput && (isWorkerInventoryOutOfRoom(recruit)
                || hasBlockedNearbyProfessionOutput(level, recruit));
    }

    /**
     * The same area funnel as scanStorageChests, returning only the final nearest-first list; it
     * drives the any-storage checks, route memory lookups and the static helpers.
     */
    private static List<WorkAreaSavedData.WorkArea> storageAreasInServiceOrder(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null || recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return List.of();
        }
        UUID ownerUUID = recruit.getOwnerUUID();
        RecruitProfession profession = recruit.getRecruitProfession();
        String dim = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> reference = referenceWorkAreas(level, recruit);
        return WorkAreaSavedData.get(recruit.m_20194_()).getAreas(ownerUUID, dim).stream()
                .filter(area -> area.type() == WorkAreaType.STORAGE)
                .filter(area -> StorageAreaConfigSavedData.get(recruit.m_20194_()).getOrCreate(ownerUUID, area.id()).allows(profession))
                .filter(area -> storageReferenceDistanceSqr(area, reference, recruit) <= MAX_STORAGE_DISTANCE_SQR)
                .sorted(Comparator.comparingDouble(area -> storageReferenceDistanceSqr(area, reference, recruit)))
                .toList();
    }

    /**
     * Picks the single nearest work area of the profession's type that allows this worker, by
     * squared distance to a point one block above its base center. Professions without a mapped
     * type, such as COURIER, get an empty list, and storage distance is then measured from the
     * worker.
     */
    private static List<WorkAreaSavedData.WorkArea> referenceWorkAreas(ServerLevel level, RecruitEntity recruit) {
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return List.of();
        }
        WorkAreaType type = switch (recruit.getRecruitProfession()) {
            case FARMER -> WorkAreaType.FARM;
            case ANIMAL_FARMER -> WorkAreaType.ANIMAL_PEN;
            case LUMBERJACK -> WorkAreaType.LUMBER;
            case FISHERMAN -> WorkAreaType.FISHING;
            case MINER -> WorkAreaType.MINING;
            case COOK -> WorkAreaType.KITCHEN;
            default -> null;
        };
        if (type == null) {
            return List.of();
        }
        String dim = level.m_46472_().m_135782_().toString();
        UUID worker = recruit.m_20148_();
        return WorkAreaSavedData.get(recruit.m_20194_()).getAreas(recruit.getOwnerUUID(), dim).stream()
                .filter(area -> area.type() == type && area.allowsWorker(worker))
                .sorted(Comparator.comparingDouble(area -> recruit.m_20275_(area.centerX() + 0.5D, area.baseY() + 1.0D, area.centerZ() + 0.5D)))
                .limit(1)
                .toList();
    }

    /**
     * Horizontal only. With a reference area it is the squared gap between the two boxes, so an
     * adjacent or overlapping storage area is at distance 0 whatever its size; without one it is
     * the squared horizontal distance from the worker to the storage center.
     */
    private static double storageReferenceDistanceSqr(
            WorkAreaSavedData.WorkArea storage,
            List<WorkAreaSavedData.WorkArea> references,
            RecruitEntity recruit) {
        if (references == null || references.isEmpty()) {
            // Without a reference work area, measure from the worker's position.
            double dx = storage.centerX() + 0.5D - recruit.m_20185_();
            double dz = storage.centerZ() + 0.5D - recruit.m_20189_();
            return dx * dx + dz * dz;
        }
        double best = Double.MAX_VALUE;
        for (WorkAreaSavedData.WorkArea reference : references) {
            best = Math.min(best, horizontalAreaGapSqr(storage, reference));
        }
        return best;
    }

    /**
     * Gap per axis is how far one box ends before the other begins, or 0 where they overlap.
     * Example: storage x 10..14 and reference x 20..30 give dx = max(0, max(10 - 30, 20 - 14)) =
     * 6; with overlapping z, dz = 0 and the result is 36, well within 1024.
     */
    static double horizontalAreaGapSqr(WorkAreaSavedData.WorkArea storage, WorkAreaSavedData.WorkArea reference) {
        double dx = Math.max(0, Math.max(storage.minX() - reference.maxX(), reference.minX() - storage.maxX()));
        double dz = Math.max(0, Math.max(storage.minZ() - reference.maxZ(), reference.minZ() - storage.maxZ()));
        return dx * dx + dz * dz;
    }

    /**
     * Checks only for a matching stack in any permitted in-range chest; no stand or path is
     * searched, so a match behind walls still counts.
     */
    private boolean anyStorageContains(ServerLevel level, Predicate<ItemStack> predicate) {
        for (WorkAreaSavedData.WorkArea area : storageAreasInServiceOrder(level, recruit)) {
            for (BlockPos pos : chestPositions(level, area)) {
                Container chest = chestAt(level, pos);
                if (chest != null && findContainerSlot(chest, predicate) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same walk as anyStorageContains, testing whether any chest has room for some depositable
     * stack.
     */
    private boolean anyStorageCanAcceptOutput(ServerLevel level) {
        for (WorkAreaSavedData.WorkArea area : storageAreasInServiceOrder(level, recruit)) {
            for (BlockPos pos : chestPositions(level, area)) {
                Container chest = chestAt(level, pos);
                if (chest != null && chestCanAcceptAnyOutput(level, chest)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null label is treated as empty, and a blank label is spoken with a generic phrase; repeat
     * calls with the same label stay silent until the remembered label is cleared.
     */
    private void notifyMissingSupplyOnce(String label) {
        String requested = label == null ? "" : label;
        if (requested.equals(missingSupplyNotifiedFor)) {
            return;
        }
        missingSupplyNotifiedFor = requested;
        String item = requested.isBlank() ? "the supplies I need" : requested;
        speakStorage("Storage has no " + item + " I can use.");
    }

    private void notifyStorageFullOnce() {
        if (storageFullNotified) {
            return;
        }
        storageFullNotified = true;
        speakStorage("Storage is full. Cant carry this forever.");
    }

    private void speakStorage(String message) {
        recruit.showHeadChat(message, 100);
    }

    public static boolean hasPermittedStorageAccess(ServerLevel level, RecruitEntity recruit) {
        // True when any permitted, in-range storage area holds at least one loaded container.
        if (level == null || recruit == null || recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return false;
        }
        // Returns at the first container found; contents and paths are not checked.
        for (WorkAreaSavedData.WorkArea area : storageAreasInServiceOrder(level, recruit)) {
            for (int y = area.minY(); y <= area.maxY(); y++) {
                for (int x = area.minX(); x <= area.maxX(); x++) {
                    for (int z = area.minZ(); z <= area.maxZ(); z++) {
                        if (chestAt(level, new BlockPos(x, y, z)) != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike the access check, a matching chest counts only when a reachable stand is found, which
     * runs the full stand and path search; the walk stops at the first chest that passes both.
     */
    public static boolean hasPermittedStorageItem(ServerLevel level, RecruitEntity recruit, Predicate<ItemStack> acceptedItem) {
        if (level == null || recruit == null || acceptedItem == null || recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return false;
        }
        for (WorkAreaSavedData.WorkArea area : storageAreasInServiceOrder(level, recruit)) {
            for (int y = area.minY(); y <= area.maxY(); y++) {
                for (int x = area.minX(); x <= area.maxX(); x++) {
                    for (int z = area.minZ(); z <= area.maxZ(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        Container chest = chestAt(level, pos);
                        if (chest == null) {
                            continue;
                        }
                        boolean match = false;
                        for (int slot = 0; slot < chest.m_6643_(); slot++) {
                            ItemStack stack = chest.m_8020_(slot);
                            if (!stack.m_41619_() && acceptedItem.test(stack)) {
                                match = true;
                                break;
                            }
                        }
                        if (match && findReachableStandFor(level, recruit, pos) != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean hasImmediateProfessionWork(ServerLevel level) {
        return switch (recruit.getRecruitProfession()) {
            case FARMER -> farmerHasImmediateWork(level);
            case ANIMAL_FARMER -> animalFarmerHasImmediateWork(level);
            case LUMBERJACK -> lumberjackHasImmediateWork(level);
            case FISHERMAN -> !recruit.isWorkStorageFull() && !assignedAreas(level, WorkAreaType.FISHING).isEmpty();
            default -> false;
        };
    }

    private boolean farmerHasImmediateWork(ServerLevel level) {
        boolean hasHoe = countRecruit(stack -> stack.m_41720_() instanceof HoeItem) > 0;
        boolean hasWater = countRecruit(stack -> stack.m_150930_(Items.f_42447_)) > 0;
        for (WorkAreaSavedData.WorkArea area : assignedAreas(level, WorkAreaType.FARM)) {
            Integer waterY = findFarmWaterY(level, area);
            if (waterY == null) {
                if (hasWater) {
                    return true;
                }
                continue;
            }
            FarmCropType crop = FarmCropType.fromSeedId(area.selectedSeedId());
            boolean hasSeed = crop != null && countRecruit(stack -> stack.m_150930_(crop.seedItem())) > 0;
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    if (x == area.centerX() && z == area.centerZ()) {
                        continue;
                    }
                    BlockPos floor = new BlockPos(x, waterY, z);
                    if (!level.m_46805_(floor)) {
                        continue;
                    }
                    BlockState floorState = level.m_8055_(floor);
                    BlockState above = level.m_8055_(floor.m_7494_());
                    if (above.m_60734_() instanceof CropBlock cropBlock && cropBlock.m_52307_(above)) {
                        return true;
                    }
                    if (hasHoe && isTillableFarmGround(floorState)) {
                        return true;
                    }
                    if (floorState.m_60713_(Blocks.f_50093_) && hasSeed && above.m_60795_()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean lumberjackHasImmediateWork(ServerLevel level) {
        List<WorkAreaSavedData.WorkArea> areas = assignedAreas(level, WorkAreaType.LUMBER);
        boolean hasAxe = countRecruit(RecruitStorageGoal::isAxeStack) > 0;
        LumberAreaConfigSavedData areaConfigs = recruit.m_20194_() != null && recruit.getOwnerUUID() != null
                ? LumberAreaConfigSavedData.get(recruit.m_20194_())
                : null;

        // With an axe, any area holding a tree is immediate work.
        for (WorkAreaSavedData.WorkArea area : areas) {
            if (hasAxe && lumberAreaHasTreeTask(level, area)) {
                return true;
            }
        }

        // In areas without trees, replanting counts when enough matching saplings are carried.
        if (areaConfigs != null && recruit.getOwnerUUID() != null) {
            for (WorkAreaSavedData.WorkArea area : areas) {
                if (lumberAreaHasTreeTask(level, area)) {
                    continue;
                }
                LumberAreaConfigSavedData.Config config = areaConfigs.getOrCreate(recruit.getOwnerUUID(), area.id());
                if (!config.replant()) {
                    continue;
                }
                LumberSaplingType sapling = LumberSaplingType.fromSaplingId(area.selectedSeedId());
                if (sapling == null) {
                    continue;
                }
                int requiredForNextGroup = requiredSaplingsForNextPlantTask(level, area, sapling);
                if (requiredForNextGroup > 0 && countRecruit(sapling::matches) >= requiredForNextGroup) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean animalFarmerHasImmediateWork(ServerLevel level) {
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return false;
        }
        AnimalPenConfigSavedData configs = AnimalPenConfigSavedData.get(recruit.m_20194_());
        for (WorkAreaSavedData.WorkArea area : assignedAreas(level, WorkAreaType.ANIMAL_PEN)) {
            AnimalPenConfigSavedData.Config config = configs.getOrCreate(recruit.getOwnerUUID(), area.id());
            AnimalPenAnimalType configured = AnimalPenAnimalType.byId(config.selectedAnimalId());
            List<Animal> allPenAnimals = level.m_6443_(Animal.class, area.renderBounds(),
                    animal -> animal.m_6084_() && !animal.m_213877_());
            List<Animal> adults = allPenAnimals.stream().filter(configured::matches).filter(animal -> !animal.m_6162_()).toList();

            if (config.slaughter() && countRecruit(RecruitStorageGoal::isAxeStack) > 0
                    && (allPenAnimals.stream().anyMatch(animal -> !animal.m_6162_() && !configured.matches(animal))
                    || adults.size() > AnimalPenConfigSavedData.effectiveMaxAnimals(config))) {
                return true;
            }
            if (config.breed()) {
                boolean hasFeedTarget = adults.stream()
                        .anyMatch(animal -> needsBreedingFeed(level, area, configured, animal));
                Predicate<ItemStack> breedingFeed = breedingFeed(configured);
                if (hasFeedTarget && breedingFeed != null && countRecruit(breedingFeed) > 0) {
                    return true;
                }
                if (hasFeedTarget) {
                    continue;
                }
            }
            if (config.product()) {
                if ((configured == AnimalPenAnimalType.COW || configured == AnimalPenAnimalType.GOAT)
                        && !adults.isEmpty() && countRecruit(stack -> stack.m_150930_(Items.f_42446_)) > 0) {
                    return true;
                }
                if (configured == AnimalPenAnimalType.SHEEP
                        && adults.stream().anyMatch(animal -> animal instanceof Sheep sheep && sheep.m_6220_())
                        && countRecruit(stack -> stack.m_150930_(Items.f_42574_)) > 0) {
                    return true;
                }
                if (configured == AnimalPenAnimalType.CHICKEN
                        && countRecruit(stack -> stack.m_150930_(Items.f_42521_)) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Food comes before any profession need: when shouldPauseForSmartFood holds, the need is 4
     * safe food items. Otherwise each profession runs its own ordered checks and returns the first
     * missing supply, or null. COOK and COURIER have no supply needs here, so they only take
     * deposit trips.
     */
    private SupplyNeed findSupplyNeed(ServerLevel level) {
        if (shouldPauseForSmartFood(level, recruit)) {
            return new SupplyNeed(recruit::isSafeFoodItem, SMART_FOOD_TARGET, "Food");
        }
        return switch (recruit.getRecruitProfession()) {
            case FARMER -> farmerSupplyNeed(level);
            case ANIMAL_FARMER -> animalFarmerSupplyNeed(level);
            case LUMBERJACK -> lumberjackSupplyNeed(level);
            // A fisherman needs exactly one rod; nothing else is fetched for this profession.
            case FISHERMAN -> countRecruit(stack -> stack.m_41720_() instanceof FishingRodItem) < 1
                    ? new SupplyNeed(stack -> stack.m_41720_() instanceof FishingRodItem, 1, "Fishing Rod") : null;
            case MINER -> minerSupplyNeed(level);
            default -> null;
        };
    }

    /**
     * Returns nothing unless some permitted in-range storage area holds a container at all. Then,
     * in order: a pickaxe if none is carried; torches up to 16 when the mining goal asks for them;
     * then the configured floor block for the first assigned mining area set to fill its floor
     * that has a hole at its base level.
     */
    private SupplyNeed minerSupplyNeed(ServerLevel level) {
        if (!hasPermittedStorageAccess(level, recruit)) {
            return null;
        }
        // A pickaxe comes first.
        if (countRecruit(stack -> stack.m_41720_() instanceof PickaxeItem) < 1) {
            return new SupplyNeed(stack -> stack.m_41720_() instanceof PickaxeItem, 1, "Pickaxe");
        }
        // Torches only when the mining goal reports that it needs them.
        if (MinerWorkGoal.requiresTorchSupply(level, recruit)
                && countRecruit(stack -> stack.m_150930_(Items.f_42000_)) < MINER_TORCH_TARGET) {
            return new SupplyNeed(stack -> stack.m_150930_(Items.f_42000_), MINER_TORCH_TARGET, "Torch");
        }
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return null;
        }
        MiningAreaConfigSavedData areas = MiningAreaConfigSavedData.get(recruit.m_20194_());
        for (WorkAreaSavedData.WorkArea area : assignedAreas(level, WorkAreaType.MINING)) {
            MiningAreaConfigSavedData.Config config = areas.getOrCreate(recruit.getOwnerUUID(), area.id());
            if (!config.fillFloor() || !miningAreaHasFloorHole(level, area)) {
                continue;
            }
            MiningFloorBlockType type = MiningFloorBlockType.byId(config.floorBlockId());
            if (countRecruit(stack -> stack.m_150930_(type.block().m_5456_())) < MINER_TORCH_TARGET) {
                return new SupplyNeed(stack -> stack.m_150930_(type.block().m_5456_()), 64,
                        type.displayName() + " for Mining Floor");
            }
        }
        return null;
    }

    /**
     * Scans only the base layer of the area; a position counts as a hole when either block-state
     * test passes and its fluid is not in the checked fluid tag.
     */
    private boolean miningAreaHasFloorHole(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                BlockPos floor = new BlockPos(x, area.baseY(), z);
                if (!level.m_46805_(floor)) {
                    continue;
                }
                BlockState state = level.m_8055_(floor);
                if ((state.m_60795_() || state.m_247087_())
                        && !level.m_6425_(floor).m_205070_(FluidTags.f_13132_)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Areas are visited nearest first and the first need found wins. An area with no match in its
     * center column asks for a Water Bucket if none is carried and is otherwise skipped. With a
     * match, the layer at that height is scanned, excluding the center column; a hoe is requested
     * before seeds.
     */
    private SupplyNeed farmerSupplyNeed(ServerLevel level) {
        for (WorkAreaSavedData.WorkArea area : assignedAreas(level, WorkAreaType.FARM)) {
            Integer waterY = findFarmWaterY(level, area);
            if (waterY == null) {
                if (countRecruit(stack -> stack.m_150930_(Items.f_42447_)) < 1) {
                    return new SupplyNeed(stack -> stack.m_150930_(Items.f_42447_), 1, "Water Bucket");
                }
                continue;
            }
            boolean needHoe = false;
            boolean needSeed = false;
            FarmCropType selected = FarmCropType.fromSeedId(area.selectedSeedId());
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    if (x == area.centerX() && z == area.centerZ()) {
                        continue;
                    }
                    BlockPos floor = new BlockPos(x, waterY, z);
                    if (!level.m_46805_(floor)) {
                        continue;
                    }
                    BlockState floorState = level.m_8055_(floor);
                    BlockState above = level.m_8055_(floor.m_7494_());
                    // Tillable ground with an empty or shapeless block above sets needHoe; the
                    // else branch means a tillable tile does not also count toward seeds.
                    if (isTillableFarmGround(floorState) && (above.m_60795_() || above.m_60812_(level, floor.m_7494_()).m_83281_())) {
                        needHoe = true;
                    } else if (floorState.m_60713_(Blocks.f_50093_) && selected != null
                            && above.m_60795_() && selected.youngCropState().m_60710_(level, floor.m_7494_())) {
                        needSeed = true;
                    }
                }
            }
            if (needHoe && countRecruit(stack -> stack.m_41720_() instanceof HoeItem) < 1) {
                return new SupplyNeed(stack -> stack.m_41720_() instanceof HoeItem, 1, "Hoe");
            }
            if (needSeed && selected != null && countRecruit(stack -> stack.m_150930_(selected.seedItem())) < 1) {
                // Seeds are requested only when none of the selected crop's seed are carried, and
                // then fetched up to 16.
                return new SupplyNeed(stack -> stack.m_150930_(selected.seedItem()), CONSUMABLE_TARGET, selected.displayName());
            }
        }
        return null;
    }

    /**
     * Order: an axe when any assigned area holds a tree and none is carried; pillar material up to
     * the pillar's required count; then saplings for the first replanting area whose next
     * plantable group needs more than the worker carries. Example: a group needs 4 and 2 are
     * carried, so the need asks for max(16, 4) = 16.
     */
    private SupplyNeed lumberjackSupplyNeed(ServerLevel level) {
        List<WorkAreaSavedData.WorkArea> areas = assignedAreas(level, WorkAreaType.LUMBER);
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return null;
        }
        LumberAreaConfigSavedData areaConfigs = LumberAreaConfigSavedData.get(recruit.m_20194_());
        boolean needsAxe = areas.stream().anyMatch(area -> lumberAreaHasTreeTask(level, area));
        if (needsAxe && countRecruit(RecruitStorageGoal::isAxeStack) < 1) {
            // Only an assigned Lumber Area with detected tree-cutting work requests an axe.
            return new SupplyNeed(RecruitStorageGoal::isAxeStack, 1, "Axe");
        }
        int pillarTarget = recruit.getLumberjackPillar().requiredMaterials();
        if (pillarTarget > 0 && LumberjackPillar.countMaterials(recruit) < pillarTarget) {
            return new SupplyNeed(LumberjackPillar::isBuildingMaterial, pillarTarget, "Pillar blocks");
        }
        for (WorkAreaSavedData.WorkArea area : areas) {
            LumberAreaConfigSavedData.Config config = areaConfigs.getOrCreate(recruit.getOwnerUUID(), area.id());
            if (!config.replant()) {
                continue;
            }
            LumberSaplingType sapling = LumberSaplingType.fromSaplingId(area.selectedSeedId());
            if (sapling == null) {
                continue;
            }
            // Fetch saplings when fewer are carried than the next plantable group needs.
            int required = requiredSaplingsForNextPlantTask(level, area, sapling);
            int available = countRecruit(sapling::matches);
            if (required > 0 && available < required) {
                return new SupplyNeed(sapling::matches, Math.max(CONSUMABLE_TARGET, required), sapling.displayName());
            }
        }
        return null;
    }

    /**
     * Debug-only walk through the checks the goal makes for a lumberjack: carried axes, assigned
     * lumber areas with log counts and tree detection, the resolved need, every storage area with
     * permission and range, and a verdict per chest. A separate goal instance is built only to
     * reach the instance helpers and starts no trip.
     */
    public static void logLumberjackStorageDiagnostics(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null) {
            return;
        }
        boolean ownerPresent = recruit.getOwnerUUID() != null;
        boolean serverPresent = recruit.m_20194_() != null;
        boolean lumberjack = recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK;
        boolean canPerformWorkNow = recruit.canPerformWorkNow();
        boolean storageSupported = supportsStorageService(recruit.getRecruitProfession());
        ItemStack mainHand = recruit.m_21205_();
        LOGGER.debug("[LJ-AXE-TRACE {}][PRECHECK] profession={} order={} day={} canPerformWorkNow={} eating={} ownerPresent={} serverPresent={} storageSupported={} mainHand={} mainHandIsAxe={} workerPos={}",
                recruit.m_20148_(), recruit.getRecruitProfession(), recruit.getRecruitOrder(), level.m_46461_(),
                canPerformWorkNow, recruit.isRecruitEatingMeal(), ownerPresent, serverPresent, storageSupported,
                mainHand, isAxeStack(mainHand), recruit.m_20183_());
        if (!ownerPresent || !serverPresent || !lumberjack) {
            LOGGER.debug("[LJ-AXE-TRACE {}][ABORT] ownerPresent={} serverPresent={} isLumberjack={} -- preflight cannot inspect Storage",
                    recruit.m_20148_(), ownerPresent, serverPresent, lumberjack);
            return;
        }

        RecruitStorageGoal goal = new RecruitStorageGoal(recruit);
        int carriedAxes = goal.countRecruit(RecruitStorageGoal::isAxeStack);
        StringBuilder axeStacks = new StringBuilder();
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack candidate = recruit.getStorage().getStackInSlot(slot);
            if (!candidate.m_41619_() && isAxeStack(candidate)) {
                if (!axeStacks.isEmpty()) {
                    axeStacks.append(", ");
                }
                axeStacks.append("slot=").append(slot).append(':').append(candidate);
            }
        }
        LOGGER.debug("[LJ-AXE-TRACE {}][WORKER-INVENTORY] carriedAxeCount={} axeStacks=[{}] mainHand={}",
                recruit.m_20148_(), carriedAxes, axeStacks, mainHand);

        List<WorkAreaSavedData.WorkArea> lumberAreas = goal.assignedAreas(level, WorkAreaType.LUMBER);
        LOGGER.debug("[LJ-AXE-TRACE {}][LUMBER-AREAS] assignedCount={} worker={}",
                recruit.m_20148_(), lumberAreas.size(), recruit.m_20148_());
        for (WorkAreaSavedData.WorkArea area : lumberAreas) {
            int logBlocks = 0;
            BlockPos firstLog = null;
            // The scan runs one layer above the area box, matching the volume used by tree
            // detection.
            for (int y = area.minY(); y <= area.maxY() + 1; y++) {
                for (int x = area.minX(); x <= area.maxX(); x++) {
                    for (int z = area.minZ(); z <= area.maxZ(); z++) {
                        BlockPos scan = new BlockPos(x, y, z);
                        if (!level.m_46805_(scan)) {
                            continue;
                        }
                        if (level.m_8055_(scan).m_204336_(BlockTags.f_13106_)) {
                            if (firstLog == null) {
                                firstLog = scan.m_7949_();
                            }
                            logBlocks++;
                        }
                    }
                }
            }
            boolean storageTreeTask = goal.lumberAreaHasTreeTask(level, area);
            LOGGER.debug("[LJ-AXE-TRACE {}][LUMBER-AREA] id={} allowsWorker={} storageTreeTask={} logBlocks={} firstLog={} bounds=({},{} {})->({},{} {}) selectedSapling={}",
                    recruit.m_20148_(), area.id(), area.allowsWorker(recruit.m_20148_()), storageTreeTask,
                    logBlocks, firstLog, area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ(),
                    area.selectedSeedId());
        }

        SupplyNeed need = goal.lumberjackSupplyNeed(level);
        LOGGER.debug("[LJ-AXE-TRACE {}][NEED] result={} carriedAxeCount={} -- Axe is requested only when storageTreeTask=true and carriedAxeCount<1",
                recruit.m_20148_(), supplyLabel(need), carriedAxes);
        UUID ownerUUID = recruit.getOwnerUUID();
        String dimension = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> reference = referenceWorkAreas(level, recruit);
        List<WorkAreaSavedData.WorkArea> storage = WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(ownerUUID, dimension).stream()
                .filter(area -> area.type() == WorkAreaType.STORAGE).toList();
        StorageAreaConfigSavedData storageConfig = StorageAreaConfigSavedData.get(recruit.m_20194_());
        LOGGER.debug("[LJ-AXE-TRACE {}][STORAGE-AREAS] total={} referenceWorkAreas={} maxHorizontalDistance={} blocks",
                recruit.m_20148_(), storage.size(), reference.size(), 32.0D);
        // When there is no need, chests are matched against axes so the chest report still shows
        // where an axe could come from.
        Predicate<ItemStack> crossTargetPredicate = need != null ? need.predicate() : RecruitStorageGoal::isAxeStack;
        for (WorkAreaSavedData.WorkArea area : storage) {
            boolean allowed = storageConfig.getOrCreate(ownerUUID, area.id()).allows(recruit.getRecruitProfession());
            double distanceSqr = storageReferenceDistanceSqr(area, reference, recruit);
            boolean inRange = distanceSqr <= MAX_STORAGE_DISTANCE_SQR;
            List<BlockPos> chests = goal.chestPositions(level, area);
            LOGGER.debug("[LJ-AXE-TRACE {}][STORAGE-AREA] id={} allowedForLumberjack={} distanceSqr={} distance={} inRange={} chestCount={} bounds=({},{} {})->({},{} {})",
                    recruit.m_20148_(), area.id(), allowed, distanceSqr, Math.sqrt(distanceSqr), inRange,
                    chests.size(), area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ());
            for (BlockPos chestPos : chests) {
                Container chest = chestAt(level, chestPos);
                if (chest == null) {
                    LOGGER.debug("[LJ-AXE-TRACE {}][CHEST] area={} chest={} result=NOT_CONTAINER",
                            recruit.m_20148_(), area.id(), chestPos);
                    continue;
                }
                int matchCount = 0;
                int matchingSlot = -1;
                ItemStack matchingStack = ItemStack.f_41583_;
                for (int slot = 0; slot < chest.m_6643_(); slot++) {
                    ItemStack contents = chest.m_8020_(slot);
                    if (!contents.m_41619_() && crossTargetPredicate.test(contents)) {
                        matchCount += contents.m_41613_();
                        if (matchingSlot < 0) {
                            matchingSlot = slot;
                            matchingStack = contents.m_41777_();
                        }
                    }
                }
                BlockPos reachableStand = null;
                if (allowed && inRange && matchCount > 0) {
                    reachableStand = findReachableStandFor(level, recruit, chestPos);
                }
                // The verdict names the first failed stage, in the same order as the real scan;
                // the stand search runs only for permitted, in-range chests with a match.
                String result = !allowed ? "PROFESSION_NOT_ALLOWED"
                        : !inRange ? "OUT_OF_RANGE"
                        : matchCount <= 0 ? "NO_MATCHING_ITEM"
                        : reachableStand == null ? "NO_SAFE_REACHABLE_STAND"
                        : "USABLE";
                LOGGER.debug("[LJ-AXE-TRACE {}][CHEST] area={} chest={} requested={} matchCount={} matchSlot={} matchStack={} stand={} result={}",
                        recruit.m_20148_(), area.id(), chestPos, supplyLabel(need), matchCount, matchingSlot,
                        matchingStack, reachableStand, result);
            }
        }
        // Targets are looked up for supply only, so output space does not count here.
        List<ChestTarget> targets = need == null ? List.of() : goal.findStorageChests(level, need, false);
        LOGGER.debug("[LJ-AXE-TRACE {}][RESULT] need={} usableTargets={} willYieldToStorage={} targetSummary={}",
                recruit.m_20148_(), supplyLabel(need), targets.size(), !targets.isEmpty(), targets);
    }

    /**
     * Lets other goals learn, without starting this goal, whether a missing supply can be fetched
     * now. It returns the need's label only when the full scan finds at least one chest target for
     * it; unloading is not considered. A separate instance is used, so no running goal's fields
     * change.
     */
    public static String availableRequiredSupplyNeedLabel(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null || !recruit.canPerformWorkNow() || recruit.getOwnerUUID() == null
                || recruit.m_20194_() == null || !supportsStorageService(recruit.getRecruitProfession())) {
            return null;
        }
        RecruitStorageGoal probe = new RecruitStorageGoal(recruit);
        SupplyNeed need = probe.findSupplyNeed(level);
        if (need == null) {
            return null;
        }
        List<ChestTarget> targets = probe.findStorageChests(level, need, false);
        if (targets.isEmpty()) {
            LOGGER.debug("[WORK-STORAGE {}][SUPPLY-PREFLIGHT-REJECT] profession={} missing={} | no usable Storage target passed permission/range/item/path checks",
                    recruit.m_20148_(), recruit.getRecruitProfession(), need.label());
            return null;
        }
        LOGGER.debug("[WORK-STORAGE {}][SUPPLY-PREFLIGHT] profession={} missing={} usableTargets={} firstTarget={}",
                recruit.m_20148_(), recruit.getRecruitProfession(), need.label(), targets.size(), targets.get(0));
        return need.label();
    }

    /**
     * Lumberjack-only wrapper; any other profession gets null.
     */
    public static String availableLumberjackSupplyNeedLabel(ServerLevel level, RecruitEntity recruit) {
        return recruit != null && recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK
                ? availableRequiredSupplyNeedLabel(level, recruit) : null;
    }

    /**
     * Pens are visited nearest first. When slaughter is on and there is a wrong-type adult, or
     * more matching adults than allowed, an axe is requested if missing; otherwise the search ends
     * with no need, even for later pens. Adults that pass the extra animal-state check are not
     * counted as wrong or over the limit.
     */
    private SupplyNeed animalFarmerSupplyNeed(ServerLevel level) {
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return null;
        }
        AnimalPenConfigSavedData configs = AnimalPenConfigSavedData.get(recruit.m_20194_());
        for (WorkAreaSavedData.WorkArea area : assignedAreas(level, WorkAreaType.ANIMAL_PEN)) {
            AnimalPenConfigSavedData.Config config = configs.getOrCreate(recruit.getOwnerUUID(), area.id());
            AnimalPenAnimalType configured = AnimalPenAnimalType.byId(config.selectedAnimalId());
            List<Animal> allPenAnimals = level.m_6443_(Animal.class, area.renderBounds(),
                    animal -> animal.m_6084_() && !animal.m_213877_());
            List<Animal> animals = allPenAnimals.stream().filter(configured::matches).toList();
            List<Animal> adults = animals.stream().filter(animal -> !animal.m_6162_()).toList();
            int maxAnimals = AnimalPenConfigSavedData.effectiveMaxAnimals(config);

            if (config.slaughter()) {
                boolean hasWrongAdult = allPenAnimals.stream()
                        .anyMatch(animal -> !animal.m_6162_() && !animal.m_27593_() && !configured.matches(animal));
                boolean genuinelyOverMax = adults.size() > maxAnimals
                        && adults.stream().anyMatch(animal -> !animal.m_27593_());
                if (hasWrongAdult || genuinelyOverMax) {
                    if (countRecruit(RecruitStorageGoal::isAxeStack) < 1) {
                        return new SupplyNeed(RecruitStorageGoal::isAxeStack, 1, "Axe");
                    }
                    return null;
                }
            }
            // Chickens use the work goal's own population count; other types count every matching
            // animal.
            int chickenPopulation = configured == AnimalPenAnimalType.CHICKEN
                    ? AnimalFarmerWorkGoal.effectiveChickenPopulation(animals) : animals.size();
            boolean breeding = AnimalFarmerWorkGoal.breedingAllowed(
                    configured, config.breed(), config.slaughter(), adults.size(),
                    chickenPopulation, maxAnimals);
            // Feed is requested only when none is carried, then fetched up to 16; a pen with a
            // ready pair ends the search even when feed is already carried.
            if (breeding) {
                boolean hasReadyPair = adults.stream().anyMatch(adult -> AnimalFarmerWorkGoal
                        .isValidBreedTarget(area, configured, adult, animals));
                if (hasReadyPair) {
                    // Feed is fetched only once a valid breeding target exists.
                    Predicate<ItemStack> breedingFeed = breedingFeed(configured);
                    if (breedingFeed != null && countRecruit(breedingFeed) < 1) {
                        return new SupplyNeed(breedingFeed, CONSUMABLE_TARGET, configured.displayName() + " feed");
                    }
                    return null;
                }
            }
            // Product supplies are tools: one Bucket for cow or goat pens with an adult, one
            // Shears when some sheep passes the sheep check.
            if (config.product()) {
                if ((configured == AnimalPenAnimalType.COW || configured == AnimalPenAnimalType.GOAT)
                        && !adults.isEmpty() && countRecruit(stack -> stack.m_150930_(Items.f_42446_)) < 1) {
                    return new SupplyNeed(stack -> stack.m_150930_(Items.f_42446_), 1, "Bucket");
                }
                if (configured == AnimalPenAnimalType.SHEEP
                        && adults.stream().anyMatch(animal -> animal instanceof Sheep sheep && sheep.m_6220_())
                        && countRecruit(stack -> stack.m_150930_(Items.f_42574_)) < 1) {
                    return new SupplyNeed(stack -> stack.m_150930_(Items.f_42574_), 1, "Shears");
                }
            }
        }
        return null;
    }

    /**
     * Areas of the given type that allow this worker, nearest first by distance to a point one
     * block above the base center.
     */
    private List<WorkAreaSavedData.WorkArea> assignedAreas(ServerLevel level, WorkAreaType type) {
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return List.of();
        }
        String dim = level.m_46472_().m_135782_().toString();
        return WorkAreaSavedData.get(recruit.m_20194_()).getAreas(recruit.getOwnerUUID(), dim).stream()
                .filter(area -> area.type() == type && area.allowsWorker(recruit.m_20148_()))
                .sorted(Comparator.comparingDouble(area -> recruit.m_20275_(area.centerX() + 0.5D, area.baseY() + 1.0D, area.centerZ() + 0.5D)))
                .toList();
    }

    /**
     * Scans the center column from top to bottom and returns the highest y whose block is of the
     * checked type and whose fluid passes the fluid check, or null when none does.
     */
    private Integer findFarmWaterY(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        for (int y = area.maxY(); y >= area.minY(); y--) {
            BlockPos pos = new BlockPos(area.centerX(), y, area.centerZ());
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(Blocks.f_49990_) && level.m_6425_(pos).m_76170_()) {
                return y;
            }
        }
        return null;
    }

    private boolean isTillableFarmGround(BlockState state) {
        return state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_152481_) || state.m_60713_(Blocks.f_50546_);
    }

    /** True when the area holds a connected group of logs that looks like a tree. */
    private boolean lumberAreaHasTreeTask(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        // Fewer than two logs never count. Example: two logs stacked inside the volume return true
        // without any leaf search; two logs side by side need a leaf somewhere in the 5 by 5 by 5
        // cube around one of them, and that cube is not limited to the area.
        List<BlockPos> logs = new ArrayList<>();
        for (int y = area.minY(); y <= area.maxY() + 1; y++) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.m_46805_(pos)) {
                        continue;
                    }
                    if (level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
                        logs.add(pos.m_7949_());
                    }
                }
            }
        }
        if (logs.size() < 2) {
            return false;
        }

        // A log with another log directly above or below inside the area counts as a trunk;
        // otherwise a log joined to another log needs leaves nearby.
        for (BlockPos log : logs) {
            BlockPos above = log.m_7494_();
            BlockPos below = log.m_7495_();
            if ((isInsideLumberTreeVolume(area, above) && level.m_46805_(above) && level.m_8055_(above).m_204336_(BlockTags.f_13106_))
                    || (isInsideLumberTreeVolume(area, below) && level.m_46805_(below) && level.m_8055_(below).m_204336_(BlockTags.f_13106_))) {
                return true;
            }

            boolean adjacentToAnotherLog = false;
            for (Direction direction : Direction.values()) {
                BlockPos adjacent = log.m_121945_(direction);
                if (isInsideLumberTreeVolume(area, adjacent) && level.m_46805_(adjacent)
                        && level.m_8055_(adjacent).m_204336_(BlockTags.f_13106_)) {
                    adjacentToAnotherLog = true;
                    break;
                }
            }

            if (adjacentToAnotherLog) {
                for (BlockPos scan : BlockPos.m_121940_(log.m_7918_(-2, -2, -2), log.m_7918_(2, 2, 2))) {
                    BlockPos leaf = scan.m_7949_();
                    if (level.m_46805_(leaf) && level.m_8055_(leaf).m_204336_(BlockTags.f_13035_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same box as the log scan, including the extra top layer.
     */
    private boolean isInsideLumberTreeVolume(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        return pos.m_123341_() >= area.minX() && pos.m_123341_() <= area.maxX()
                && pos.m_123342_() >= area.minY() && pos.m_123342_() <= area.maxY() + 1
                && pos.m_123343_() >= area.minZ() && pos.m_123343_() <= area.maxZ();
    }

    private boolean areaContainsLeaves(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        for (int y = area.minY(); y <= area.maxY() + 1; y++) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.m_46805_(pos) && level.m_8055_(pos).m_204336_(BlockTags.f_13035_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks a grid of planting groups laid out from the area's corner along its facing, falling
     * back to NORTH when the facing's axis fails the check, and sideways from it. Groups start one
     * block in, repeat every groupPitch blocks and must end before the far edge. A group with a
     * log, with a spot that cannot be planted, or with nothing missing is skipped. Returns the
     * smallest missing count, or 0 when no group needs planting.
     */
    private int requiredSaplingsForNextPlantTask(ServerLevel level, WorkAreaSavedData.WorkArea area, LumberSaplingType sapling) {
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        int forwardDepth = forward.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int rightWidth = forward.m_122434_() == Direction.Axis.X ? area.sizeZ() : area.sizeX();
        int cluster = sapling.clusterSize();
        int groupPitch = sapling.groupPitch();
        BlockPos origin = WorkAreaService.lumberAreaCornerBlock(area);
        Block expected = Block.m_49814_(sapling.saplingItem());
        int smallest = Integer.MAX_VALUE;

        // Example: cluster 2, pitch 4, depth 10: depths 1 and 5 fit (2 and 6 are below 10) but 9
        // does not (10 is not below 10). A group with three empty plantable spots and one sapling
        // already placed reports 3.
        for (int depth = 1; depth + cluster - 1 < forwardDepth; depth += groupPitch) {
            for (int width = 1; width + cluster - 1 < rightWidth; width += groupPitch) {
                int missing = 0;
                boolean unavailable = false;
                boolean existingTree = false;
                for (int localForward = 0; localForward < cluster && !unavailable; localForward++) {
                    for (int localRight = 0; localRight < cluster; localRight++) {
                        BlockPos candidate = origin.m_5484_(forward, depth + localForward).m_5484_(right, width + localRight).m_7494_();
                        if (!level.m_46805_(candidate) || !level.m_46805_(candidate.m_7495_())) {
                            unavailable = true;
                            break;
                        }
                        BlockState state = level.m_8055_(candidate);
                        if (state.m_204336_(BlockTags.f_13106_)) {
                            existingTree = true;
                            break;
                        }
                        if (state.m_60713_(expected)) {
                            continue;
                        }
                        if (state.m_247087_() && sapling.saplingState().m_60710_(level, candidate)) {
                            missing++;
                        } else {
                            // Any other block occupies the spot, so this group cannot be planted.
                            unavailable = true;
                            break;
                        }
                    }
                }
                if (!unavailable && !existingTree && missing > 0) {
                    smallest = Math.min(smallest, missing);
                }
            }
        }
        return smallest == Integer.MAX_VALUE ? 0 : smallest;
    }

    private boolean needsBreedingFeed(ServerLevel level, WorkAreaSavedData.WorkArea area, AnimalPenAnimalType configured, Animal animal) {
        if (animal == null || animal.m_6162_() || animal.m_146764_() != 0
                || animal.m_27593_() || !animal.m_5957_() || !configured.matches(animal)) {
            return false;
        }
        return level.m_6443_(Animal.class, area.renderBounds(),
                other -> other != animal && other.m_6084_() && !other.m_213877_() && !other.m_6162_()
                        && other.m_6095_() == animal.m_6095_() && configured.matches(other)
                        && other.m_146764_() == 0 && (other.m_27593_() || other.m_5957_())).stream().findAny().isPresent();
    }

    /**
     * The switch has no default, so it lists every animal type; the same predicate decides both
     * what feed is fetched and what feed is held back from deposits.
     */
    private static Predicate<ItemStack> breedingFeed(AnimalPenAnimalType configured) {
        return switch (configured) {
            case COW, SHEEP, GOAT -> stack -> stack.m_150930_(Items.f_42405_);
            case PIG -> stack -> stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42620_) || stack.m_150930_(Items.f_42732_);
            case CHICKEN -> stack -> stack.m_150930_(Items.f_42404_) || stack.m_150930_(Items.f_42733_)
                    || stack.m_150930_(Items.f_42578_) || stack.m_150930_(Items.f_42577_);
            case RABBIT -> stack -> stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42677_) || stack.m_150930_(Items.f_41939_);
            case CAMEL -> stack -> stack.m_150930_(Items.f_41982_);
            case HORSE -> stack -> stack.m_150930_(Items.f_42501_) || stack.m_150930_(Items.f_42405_) || stack.m_150930_(Items.f_42410_)
                    || stack.m_150930_(Items.f_42677_) || stack.m_150930_(Items.f_42436_) || stack.m_150930_(Items.f_42129_);
        };
    }

    private static boolean hasDepositableWorkOutput(ServerLevel level, RecruitEntity recruit) {
        return countDepositableWorkOutput(level, recruit) > 0;
    }

    /**
     * Each distinct item is counted once over all storage slots: its carried total minus its
     * reserve, capped by what sits in storage slots. Example: a farmer with selected-crop seeds
     * split 10 and 12 and a reserve of 16 gets min(22, 22 - 16) = 6, where applying the reserve
     * per slot would give a different total.
     */
    private static int countDepositableWorkOutput(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null) {
            return 0;
        }
        int total = 0;
        List<ItemStack> recognized = new ArrayList<>();
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (stack.m_41619_()) {
                continue;
            }
            // A one-item copy of each counted stack is kept, so later slots holding a matching
            // stack are skipped.
            boolean alreadyCounted = recognized.stream().anyMatch(existing -> ItemStack.m_150942_(existing, stack));
            if (alreadyCounted) {
                continue;
            }
            ItemStack oneItem = stack.m_41777_();
            oneItem.m_41764_(1);
            recognized.add(oneItem);
            if (depositableCount(level, recruit, stack) > 0) {
                // Count each item type once across all slots and apply its reserve once.
                int available = 0;
                for (int candidateSlot = 0; candidateSlot < recruit.getStorage().getSlots(); candidateSlot++) {
                    ItemStack candidate = recruit.getStorage().getStackInSlot(candidateSlot);
                    if (!candidate.m_41619_() && ItemStack.m_150942_(candidate, stack)) {
                        available += candidate.m_41613_();
                    }
                }
                int totalAvailable = countRecruit(recruit, matching -> ItemStack.m_150942_(matching, stack));
                int reserve = reserveCount(level, recruit, stack);
                total += Math.min(available, Math.max(0, totalAvailable - reserve));
            }
        }
        return total;
    }

    /**
     * True as soon as one depositable stack, at its depositable count, fits at least partly into
     * some slot; it does not check that the whole amount fits.
     */
    private boolean chestCanAcceptAnyOutput(ServerLevel level, Container chest) {
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            int depositable = depositableCount(level, recruit, stack);
            if (depositable <= 0) {
                continue;
            }
            ItemStack candidate = stack.m_41777_();
            candidate.m_41764_(depositable);
            if (containerCanAccept(chest, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-slot deposit amount. It is zero unless the stack is recognized output: anything for a
     * miner, the listed items for a cook, or profession loot per the entity. Otherwise it is the
     * carried total minus the reserve, capped at this slot's count. Example: a miner with an
     * assigned area and torches 10 and 10 in two slots sees 4 for each slot, since 20 - 16 = 4.
     */
    private static int depositableCount(ServerLevel level, RecruitEntity recruit, ItemStack stack) {
        if (level == null || recruit == null || stack == null || stack.m_41619_()) {
            return 0;
        }
        RecruitProfession profession = recruit.getRecruitProfession();
        boolean recognizedOutput = profession == RecruitProfession.MINER
                || (profession == RecruitProfession.COOK && isCookOutput(stack))
                || recruit.isProfessionLoot(stack);
        if (!recognizedOutput) {
            return 0;
        }
        int protectedCount = reserveCount(level, recruit, stack);
        int itemTotal = countRecruit(recruit, matching -> ItemStack.m_150942_(matching, stack));
        return Math.max(0, Math.min(stack.m_41613_(), itemTotal - protectedCount));
    }

    /**
     * Nine specific items count as cook output.
     */
    private static boolean isCookOutput(ItemStack stack) {
        return stack.m_150930_(Items.f_42582_)
                || stack.m_150930_(Items.f_42580_)
                || stack.m_150930_(Items.f_42486_)
                || stack.m_150930_(Items.f_42659_)
                || stack.m_150930_(Items.f_42698_)
                || stack.m_150930_(Items.f_42530_)
                || stack.m_150930_(Items.f_42531_)
                || stack.m_150930_(Items.f_42674_)
                || stack.m_150930_(Items.f_42576_);
    }

    /**
     * Reserves combine by max, so the largest applicable one wins. Safe food starts at 4; a
     * lumberjack's pillar material and a fisherman's single rod apply even without an area. The
     * remaining rules need an assigned work area of the profession's type: seeds or saplings of
     * the selected type, pen feed or the checked chicken product, and for a miner one tagged item,
     * 16 torches and 64 floor blocks when floor filling is on.
     */
    private static int reserveCount(ServerLevel level, RecruitEntity recruit, ItemStack stack) {
        RecruitProfession profession = recruit.getRecruitProfession();
        WorkAreaSavedData.WorkArea area = nearestAssignedWorkArea(level, recruit, profession);
        // How many of this item the worker keeps instead of depositing.
        int protectedCount = recruit.isSafeFoodItem(stack) ? SMART_FOOD_TARGET : 0;
        if (profession == RecruitProfession.LUMBERJACK && LumberjackPillar.isBuildingMaterial(stack)) {
            // Keep enough pillar material for the active pillar, or for the next one that is required.
            int pillarReserve = recruit.getLumberjackPillar().isActive()
                    ? 32
                    : recruit.getLumberjackPillar().requiredMaterials();
            List<ItemStack> countedSlots = new ArrayList<>();
            countedSlots.add(recruit.m_21205_());
            countedSlots.add(recruit.m_21206_());
            for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
                countedSlots.add(recruit.getStorage().getStackInSlot(slot));
            }
            protectedCount = Math.max(protectedCount, LumberjackPillar.reservedFor(countedSlots, stack, pillarReserve));
        }
        if (profession == RecruitProfession.FISHERMAN && stack.m_41720_() instanceof FishingRodItem) {
            protectedCount = Math.max(protectedCount, 1);
        }
        if (area == null) {
            return protectedCount;
        }
        if (profession == RecruitProfession.FARMER) {
            FarmCropType crop = FarmCropType.fromSeedId(area.selectedSeedId());
            if (crop != null && stack.m_150930_(crop.seedItem())) {
                protectedCount = Math.max(protectedCount, CONSUMABLE_TARGET);
            }
        } else if (profession == RecruitProfession.LUMBERJACK) {
            LumberSaplingType sapling = LumberSaplingType.fromSaplingId(area.selectedSeedId());
            if (sapling != null && sapling.matches(stack)) {
                protectedCount = Math.max(protectedCount, CONSUMABLE_TARGET);
            }
        } else if (profession == RecruitProfession.ANIMAL_FARMER
                && recruit.m_20194_() != null && recruit.getOwnerUUID() != null) {
            AnimalPenConfigSavedData.Config config = AnimalPenConfigSavedData.get(recruit.m_20194_())
                    .getOrCreate(recruit.getOwnerUUID(), area.id());
            AnimalPenAnimalType type = AnimalPenAnimalType.byId(config.selectedAnimalId());
            if (config.product() && type == AnimalPenAnimalType.CHICKEN
                    && stack.m_150930_(Items.f_42521_)) {
                protectedCount = Math.max(protectedCount, CONSUMABLE_TARGET);
            }
            if (config.breed()) {
                Predicate<ItemStack> feed = breedingFeed(type);
                if (feed != null && feed.test(stack)) {
                    protectedCount = Math.max(protectedCount, CONSUMABLE_TARGET);
                }
            }
        } else if (profession == RecruitProfession.MINER
                && recruit.m_20194_() != null && recruit.getOwnerUUID() != null) {
            if (stack.m_204117_(ItemTags.f_271360_)) {
                protectedCount = Math.max(protectedCount, 1);
            }
            if (stack.m_150930_(Items.f_42000_)) {
                protectedCount = Math.max(protectedCount, MINER_TORCH_TARGET);
            }
            MiningAreaConfigSavedData.Config config = MiningAreaConfigSavedData.get(recruit.m_20194_())
                    .getOrCreate(recruit.getOwnerUUID(), area.id());
            if (config.fillFloor()) {
                MiningFloorBlockType type = MiningFloorBlockType.byId(config.floorBlockId());
                if (stack.m_150930_(type.block().m_5456_())) {
                    protectedCount = Math.max(protectedCount, 64);
                }
            }
        }
        return protectedCount;
    }

    /**
     * The same choice as referenceWorkAreas, returned as a single area or null.
     */
    private static WorkAreaSavedData.WorkArea nearestAssignedWorkArea(
            ServerLevel level, RecruitEntity recruit, RecruitProfession profession) {
        WorkAreaType type = switch (profession) {
            case FARMER -> WorkAreaType.FARM;
            case ANIMAL_FARMER -> WorkAreaType.ANIMAL_PEN;
            case LUMBERJACK -> WorkAreaType.LUMBER;
            case FISHERMAN -> WorkAreaType.FISHING;
            case MINER -> WorkAreaType.MINING;
            case COOK -> WorkAreaType.KITCHEN;
            default -> null;
        };
        if (type == null || recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return null;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        return WorkAreaSavedData.get(recruit.m_20194_()).getAreas(recruit.getOwnerUUID(), dimension).stream()
                .filter(area -> area.type() == type && area.allowsWorker(recruit.m_20148_()))
                .min(Comparator.comparingDouble(area -> recruit.m_20275_(area.centerX() + 0.5D, area.baseY() + 1.0D, area.centerZ() + 0.5D)))
                .orElse(null);
    }

    /**
     * Walks storage slots only, not the hands, and recomputes each slot's depositable amount after
     * earlier moves, so the reserve holds across slots. Example: torches 10 and 10 with a reserve
     * of 16: slot one moves 4, after which the total is 16 and slot two moves 0. Only what the
     * chest actually took is extracted.
     */
    private void depositWorkOutput(ServerLevel level, Container chest) {
        int moved = 0;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            int count = depositableCount(level, recruit, stack);
            if (count <= 0) {
                continue;
            }
            ItemStack toInsert = stack.m_41777_();
            toInsert.m_41764_(count);
            ItemStack remainder = insertIntoContainer(chest, toInsert);
            int actuallyMoved = count - remainder.m_41613_();
            if (actuallyMoved > 0) {
                recruit.getStorage().extractItem(slot, actuallyMoved, false);
                moved += actuallyMoved;
            }
        }
        if (moved > 0) {
            LOGGER.debug("[Storage {}][DEPOSIT] profession={} chest={} moved={} | workerPos={}",
                    recruit.m_20148_(), recruit.getRecruitProfession(), chestPos, moved, recruit.m_20183_());
        }
    }

    /**
     * Takes only the shortfall, slot by slot. Example: target 16 with 6 carried wants 10; chest
     * slots holding 3 and 20 give 3 and then 7. What the worker cannot take goes back into the
     * same slot when that slot is empty or holds a matching stack, and the loop stops if not even
     * one item fitted.
     */
    private void withdrawSupply(Container chest, SupplyNeed need) {
        int carried = countRecruit(need.predicate());
        int wanted = Math.max(0, need.targetCount() - carried);
        if (wanted <= 0) {
            return;
        }
        for (int slot = 0; slot < chest.m_6643_() && wanted > 0; slot++) {
            ItemStack stack = chest.m_8020_(slot);
            if (stack.m_41619_() || !need.predicate().test(stack)) {
                continue;
            }
            int request = Math.min(wanted, stack.m_41613_());
            ItemStack extracted = chest.m_7407_(slot, request);
            if (extracted.m_41619_()) {
                continue;
            }
            ItemStack remainder = recruit.insertIntoStorage(extracted);
            int inserted = extracted.m_41613_() - remainder.m_41613_();
            wanted -= inserted;
            if (!remainder.m_41619_()) {
                // Return what did not fit to the chest slot; stop once nothing more fits.
                ItemStack current = chest.m_8020_(slot);
                if (current.m_41619_()) {
                    chest.m_6836_(slot, remainder);
                } else if (ItemStack.m_150942_(current, remainder)) {
                    current.m_41769_(remainder.m_41613_());
                }
                if (inserted <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Sums matching items over both hands and every storage slot; the instance version below does
     * the same for this goal's worker.
     */
    private static int countRecruit(RecruitEntity recruit, Predicate<ItemStack> predicate) {
        int total = 0;
        ItemStack mainHand = recruit.m_21205_();
        if (!mainHand.m_41619_() && predicate.test(mainHand)) {
            total += mainHand.m_41613_();
        }
        ItemStack offhand = recruit.m_21206_();
        if (!offhand.m_41619_() && predicate.test(offhand)) {
            total += offhand.m_41613_();
        }
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (!stack.m_41619_() && predicate.test(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private int countRecruit(Predicate<ItemStack> predicate) {
        int total = 0;
        ItemStack mainHand = recruit.m_21205_();
        if (!mainHand.m_41619_() && predicate.test(mainHand)) {
            total += mainHand.m_41613_();
        }
        ItemStack offhand = recruit.m_21206_();
        if (!offhand.m_41619_() && predicate.test(offhand)) {
            total += offhand.m_41613_();
        }
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (!stack.m_41619_() && predicate.test(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * First slot holding a matching non-empty stack, or -1; callers treat any value of 0 or more
     * as present.
     */
    private int findContainerSlot(Container container, Predicate<ItemStack> predicate) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && predicate.test(stack)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Room test for at least one item: the first slot that allows the stack and is empty, or holds
     * a matching stack below the smaller of its own max size and the container's limit.
     */
    private static boolean containerCanAccept(Container container, ItemStack stack) {
        ItemStack remaining = stack.m_41777_();
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            if (!container.m_7013_(slot, remaining)) {
                continue;
            }
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) {
                return true;
            }
            if (ItemStack.m_150942_(existing, remaining)
                    && existing.m_41613_() < Math.min(existing.m_41741_(), container.m_6893_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills slots in order, placing into empty slots up to the item and container limits and
     * topping up matching stacks, and returns what did not fit. Example: 40 items with limits of
     * 64, a matching stack of 50 in slot 0 and an empty slot 1: slot 0 takes 14, slot 1 takes 26,
     * and the remainder is empty.
     */
    private ItemStack insertIntoContainer(Container container, ItemStack stack) {
        ItemStack remaining = stack.m_41777_();
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            if (!container.m_7013_(slot, remaining)) {
                continue;
            }
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) {
                int move = Math.min(remaining.m_41613_(), Math.min(remaining.m_41741_(), container.m_6893_()));
                ItemStack placed = remaining.m_41777_();
                placed.m_41764_(move);
                container.m_6836_(slot, placed);
                remaining.m_41774_(move);
                continue;
            }
            if (ItemStack.m_150942_(existing, remaining)) {
                int max = Math.min(existing.m_41741_(), container.m_6893_());
                int move = Math.min(remaining.m_41613_(), max - existing.m_41613_());
                if (move > 0) {
                    existing.m_41769_(move);
                    remaining.m_41774_(move);
                }
            }
        }
        return remaining;
    }

    /**
     * A chest and the stand to use it from.
     */
    private record ChestTarget(BlockPos chest, BlockPos stand) {
    }

    /**
     * Targets plus funnel counters for the scan log and failure reason; the two flags say whether
     * any loaded chest held the requested item or could take output, even if it had no reachable
     * stand.
     */
    private record StorageScan(
            List<ChestTarget> targets,
            int allAreas,
            int allowedAreas,
            int inRangeAreas,
            int loadedChests,
            int usefulChests,
            boolean containsRequested,
            boolean canAcceptOutput
    ) {
    }

    /**
     * True only for storage-service professions with no safe food in storage, at hunger 60 or
     * below or needing recovery food, and with a reachable permitted chest holding safe food. The
     * food need it triggers comes before any profession need.
     */
    public static boolean shouldPauseForSmartFood(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null || !supportsStorageService(recruit.getRecruitProfession())) {
            return false;
        }
        if (recruit.hasSafeFoodInStorage()) {
            return false;
        }
        boolean hungerNeedsSafeFood = recruit.getHunger() <= SMART_FOOD_FETCH_THRESHOLD;
        boolean injuredAndNeedsRecoveryFood = recruit.needsHealthRecoveryFood();
        if (!hungerNeedsSafeFood && !injuredAndNeedsRecoveryFood) {
            return false;
        }
        // Only pause when a reachable permitted storage chest actually holds safe food.
        return hasPermittedStorageItem(level, recruit, recruit::isSafeFoodItem);
    }

    /**
     * Seven professions get storage trips; any other is rejected by the start check and by the
     * static helpers.
     */
    private static boolean supportsStorageService(RecruitProfession profession) {
        return profession == RecruitProfession.FARMER
                || profession == RecruitProfession.ANIMAL_FARMER
                || profession == RecruitProfession.LUMBERJACK
                || profession == RecruitProfession.MINER
                || profession == RecruitProfession.FISHERMAN
                || profession == RecruitProfession.COOK
                || profession == RecruitProfession.COURIER;
    }

    /**
     * What to fetch: the matching rule, the count to carry and the label used in logs and
     * messages. Need changes are detected by label, so two needs with the same label count as the
     * same need.
     */
    private record SupplyNeed(Predicate<ItemStack> predicate, int targetCount, String label) {
    }
}
