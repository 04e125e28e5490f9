package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.faction.FactionService;
import com.nortavex.registry.ModBlockTags;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.WorkerChestUtil;
import com.nortavex.workarea.MiningAreaConfigSavedData;
import com.nortavex.workarea.MiningFloorBlockType;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

public class MinerWorkGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 95;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The start check bails out until this many ticks have passed since its last search. The
     * resize recovery and parking paths pull the next search in to 1 or 2 ticks instead.
     */
    private static final int SEARCH_COOLDOWN_TICKS = 12;
    /**
     * A task ends once targetTicks reaches this value. targetTicks counts every tick except those
     * spent servicing a passage.
     */
    private static final int TARGET_TIMEOUT_TICKS = 180;
    /**
     * Skip time for a target after a path stall or a failed break check. Unreachable excavation
     * and stair blocks use 24 ticks instead, and hidden ore that exhausted the smart-access budget
     * uses 40.
     */
    private static final int INVALID_TARGET_COOLDOWN_TICKS = 100;
    /**
     * Consecutive ticks whose navigation check reports finished while the recruit is still not in
     * reach.
     */
    private static final int PATH_STALL_LIMIT = 20;
    /**
     * Consecutive ticks in which the squared distance to the stand failed to beat the best so far
     * by more than 0.05.
     */
    private static final int NO_PROGRESS_LIMIT = 50;
    /**
     * Base duration of a floor fill action before adjustWorkTicks scales it per recruit.
     */
    private static final int ACTION_TICKS = 8;
    /**
     * Break durations are clamped to 8..100 ticks, both in calculateMiningTicks and again after
     * adjustWorkTicks.
     */
    private static final int MIN_BREAK_TICKS = 8;
    private static final int MAX_BREAK_TICKS = 100;
    private static final double WORK_REACH = 4.5D;
    /**
     * Squared so it can be compared directly with squared distances: 4.5 * 4.5 = 20.25.
     */
    private static final double WORK_REACH_SQR = WORK_REACH * WORK_REACH;
    /**
     * Targets 3 to 7 blocks above the stand may be worked past normal reach from the shaft column.
     * The same value is the deepest stand offset that findBestAccess scans below a target.
     */
    private static final int VERTICAL_SHAFT_REACH_BLOCKS = 7;
    private static final double VERTICAL_SHAFT_HORIZONTAL_REACH = 1.5D;
    private static final double VERTICAL_SHAFT_HORIZONTAL_REACH_SQR = VERTICAL_SHAFT_HORIZONTAL_REACH * VERTICAL_SHAFT_HORIZONTAL_REACH;
    /**
     * 1.6 * 1.6 = 2.56; a finished navigation this close to the stand centre counts as arrival
     * even if the interaction ray is blocked.
     */
    private static final double STAND_ARRIVAL_SQR = 1.6D * 1.6D;
    /**
     * Cap on the number of positions each ore flood fill collects.
     */
    private static final int ORE_BRANCH_LIMIT = 128;
    /**
     * Breadth-first limits for findSmartAccessBlock: how deep the search goes, how many nodes it
     * visits, and how many path tests it makes.
     */
    private static final int SMART_ACCESS_DEPTH = 5;
    /**
     * At most this many stands per target get a full path computation in findBestAccess before the
     * fallback reach test.
     */
    private static final int MAX_ACCESS_PATH_TESTS = 8;
    /**
     * Base number of ore blocks whose access is tested per search; the vein sense skill adds to
     * it.
     */
    private static final int MAX_ORE_ACCESS_TESTS = 12;
    /**
     * Per-search limits on access tests and on scanned positions for the excavation and stair
     * scans.
     */
    private static final int MAX_EXCAVATION_ACCESS_TESTS = 20;
    private static final int MAX_EXCAVATION_BLOCK_CHECKS = 1024;
    private static final int SMART_ACCESS_NODE_LIMIT = 96;
    private static final int SMART_ACCESS_PATH_TEST_LIMIT = 10;
    /**
     * Minimum tick gap between two head-chat requirement messages.
     */
    private static final int REQUIREMENT_CHAT_COOLDOWN = 200;
    private static final int MINING_SWING_INTERVAL_TICKS = 6;
    private static final int TORCH_ACTION_TICKS = 8;
    /**
     * A stand whose light value is at or below this counts as too dark to work without a torch.
     */
    private static final int TORCH_DARK_LIGHT_LEVEL = 1;

    private final RecruitEntity recruit;
    /**
     * Maps a position to the tick until which it is skipped as a target. Expired entries are
     * purged at each search, and the whole map is cleared when the area or its bounds change.
     */
    private final Map<BlockPos, Integer> invalidUntil = new HashMap<>();
    /**
     * Maps an area id to the state key recorded when a preserved area was found cleared. The area
     * is skipped while its current key still matches, and it rejoins the rotation once any bound
     * or config field in the key changes.
     */
    private final Map<Integer, String> exhaustedAreaState = new HashMap<>();
    /**
     * Ore positions gathered by flood fills, which may extend outside the area bounds. The set
     * survives a resize but is cleared on switching areas or whenever ore mining is off.
     */
    private final Set<BlockPos> oreBranchMemory = new HashSet<>();
    /**
     * Snapshot of the last active area's id and geometry, compared by miningGeometryChanged; -1
     * means no area has been seen yet.
     */
    private int oreMemoryAreaId = -1;
    private int oreMemoryCenterX;
    private int oreMemoryBaseY;
    private int oreMemoryCenterZ;
    private int oreMemorySizeX;
    private int oreMemorySizeZ;
    private int oreMemoryHeight;

    /**
     * Area and config chosen by the last successful resolveMiningArea; refreshed from saved data
     * on every continue check.
     */
    private WorkAreaSavedData.WorkArea activeArea;
    private MiningAreaConfigSavedData.Config activeConfig;
    private BlockPos chestPos;
    /**
     * Current task: block to act on, where to stand, and the face point chosen by the access
     * search.
     */
    private BlockPos targetBlock;
    private BlockPos standPosition;
    private Vec3 targetHitPoint;
    private Mode mode;
    private TargetReason targetReason;
    private MiningFloorBlockType floorType;
    /**
     * Mine target put aside while a torch is placed first. resumeDeferredMining consumes it, and
     * clearTask drops it.
     */
    private BlockPos deferredMineBlock;
    private BlockPos deferredMineStand;
    private Vec3 deferredMineHitPoint;
    private TargetReason deferredMineReason;
    /**
     * actionTicks counts work progress within reach; requiredActionTicks is the goal for mining
     * and torch placement.
     */
    private int actionTicks;
    private int requiredActionTicks;
    private int targetTicks;
    private int nextSearchTick;
    private int pathStallTicks;
    private int noProgressTicks;
    /**
     * Flat index where the next rotating excavation scan resumes, so successive searches spread
     * over the volume instead of retesting the same first blocks.
     */
    private int excavationScanCursor;
    /**
     * Earliest tick for the next requirement chat line and for the next floor-defer log line.
     */
    private int nextRequirementChatTick;
    private int nextFloorDeferLogTick;
    // Set after the area bounds change; enables a bounded recovery sweep
    // until a reachable block is found or the attempts run out.
    private boolean forceResizeRescan;
    /**
     * Recovery sweeps run since the last resize; the sweep stops after 12 failed attempts.
     */
    private int resizeRescanAttempts;
    /**
     * Best squared distance to the stand seen during this task, used to detect walking without
     * progress.
     */
    private double bestDistanceSqr = Double.MAX_VALUE;

    public MinerWorkGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // MOVE and LOOK are this goal's flags.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Checks the run conditions, then picks at most one task by filling mode, target and stand,
     * and returns true only when a task is ready.
     */
    @Override
    public boolean m_8036_() {
        // These gates run before the cooldown, so a recruit that may not work never uses up a
        // search slot.
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK) || !isMinerWorking()
                || !(recruit.m_9236_() instanceof ServerLevel level)
                || !ForgeEventFactory.getMobGriefingEvent(level, recruit)) {
            return false;
        }
        if (recruit.f_19797_ < nextSearchTick) {
            return false;
        }
        // The cooldown is set before any early return, so failed checks below also wait
        // SEARCH_COOLDOWN_TICKS.
        nextSearchTick = recruit.f_19797_ + SEARCH_COOLDOWN_TICKS;
        // Purged before area resolution, which may clear the whole map anyway on an area switch or
        // resize.
        removeExpiredInvalidTargets();
        if (!resolveMiningArea(level)) {
            return false;
        }
        chestPos = null;
        if (!RecruitStorageGoal.hasPermittedStorageAccess(level, recruit)) {
            requirementMessage(
                    "Miner: Give me access to a Storage Area with a reachable Chest before I can work.");
            recruit.stowMainHandItem(stack -> stack.m_204117_(ItemTags.f_271360_));
            return false;
        }
        // hasPickaxeAvailable accepts a pickaxe in the main hand or in storage. hasPickaxe then
        // calls ensureMainHandItem, and its result is not needed here because availability was
        // just confirmed.
        if (!hasPickaxeAvailable()) {
            requirementMessage("Miner: I need a Pickaxe from Storage before I can mine.");
            return false;
        }
        hasPickaxe();
        // No new task starts while storage counts as full.
        if (shouldDeposit()) {
            return false;
        }
        // Looked up on every search so a config change to the floor block takes effect at once.
        floorType = MiningFloorBlockType.byId(activeConfig.floorBlockId());
        MineCandidate candidate = findMiningCandidate(level);
        // The recovery sweep only runs when the normal scan found nothing after a bounds change.
        if (candidate == null && forceResizeRescan) {
            candidate = findResizeRecoveryCandidate(level);
            resizeRescanAttempts++;
            if (candidate != null) {
                LOGGER.debug(
                        "[Miner {}][AREA-RESCAN] area=#{} recovered target={} after resize attempt={}",
                        recruit.m_20148_(), activeArea.id(), candidate.pos(), resizeRescanAttempts);
                forceResizeRescan = false;
                resizeRescanAttempts = 0;
            } else if (resizeRescanAttempts < 12) {
                // Retry the recovery sweep shortly instead of waiting for the
                // normal search cooldown.
                nextSearchTick = Math.min(nextSearchTick,
                        recruit.f_19797_ + 2);
                // Logs only on attempts 1, 4 and 8 to keep the output short; attempt 12 takes the
                // exhausted branch instead.
                if (resizeRescanAttempts == 1 || resizeRescanAttempts % 4 == 0) {
                    LOGGER.debug(
                            "[Miner {}][AREA-RESCAN] area=#{} no reachable block yet attempt={} | retrying",
                            recruit.m_20148_(), activeArea.id(), resizeRescanAttempts);
                }
            } else {
                // Give up the recovery sweep and return to the normal rotating scan.
                forceResizeRescan = false;
                LOGGER.debug(
                        "[Miner {}][AREA-RESCAN] area=#{} recovery sweep exhausted; returning to normal rotating scan",
                        recruit.m_20148_(), activeArea.id());
            }
        }
        // Pending ore branch work takes precedence over returning to or
        // filling the floor.
        boolean oreBranchWorkPending = activeConfig.mineOres() && !oreBranchMemory.isEmpty();
        // Outside stair mode, a miner below minY is walked back to a stand on the minY layer
        // before anything else, unless ore branch work is pending.
        if (!oreBranchWorkPending && !activeConfig.stairs()
                && isBelowProtectedFloor(recruit, activeArea)
                && prepareReturnToFloorTask(level)) {
            return true;
        }
        // Filling only applies when the config asks for it; a pending ore branch suppresses both
        // the fill and the defer log.
        BlockPos floorHole = activeConfig.fillFloor()
                ? findFloorHole(level, activeArea) : null;
        if (floorHole != null && !oreBranchWorkPending) {
            // Holes stay open while any same-owner miner assigned to this area is below minY, so
            // no one is sealed underneath. Only the log is throttled, to once per 80 ticks.
            boolean minerBelowFloor = hasAssignedMinerBelowFloor(level, activeArea);
            if (!minerBelowFloor) {
                // Without a floor block in storage the search ends here, even if a mining
                // candidate was found, because an open hole blocks mining.
                if (hasFloorBlockCarried()) {
                    return prepareFloorFillTask(level, floorHole);
                }
                return false;
            }
            if (recruit.f_19797_ >= nextFloorDeferLogTick) {
                nextFloorDeferLogTick = recruit.f_19797_ + 80;
                LOGGER.debug(
                        "[Miner {}][FILL-DEFER] area=#{} floorHole={} | assigned Miner still below floorY={}",
                        recruit.m_20148_(), activeArea.id(), floorHole, activeArea.minY());
            }
        }
        // With nothing to mine, the area may be complete; isMiningAreaCleared also requires ore
        // memory to be empty and no floor hole to remain.
        if (candidate == null) {
            recruit.stowMainHandItem(stack -> stack.m_204117_(ItemTags.f_271360_));
            if (!hasAssignedMinerBelowFloor(level, activeArea) && isMiningAreaCleared(level)) {
                if (!activeConfig.preserveArea()) {
                    LOGGER.debug(
                            "[Miner {}][AREA-COMPLETE] area=#{} preserve=false | removing completed Mining Area",
                            recruit.m_20148_(), activeArea.id());
                    // A non-preserved area is handed to WorkAreaService to be finished.
                    WorkAreaService.completeMiningArea(level, activeArea);
                } else {
                    // Parking records the current state key so resolveMiningArea skips this area
                    // until its bounds or config change. The next search runs a tick later to look
                    // at other assignments.
                    exhaustedAreaState.put(activeArea.id(), miningAreaStateKey(activeArea, activeConfig));
                    LOGGER.debug(
                            "[Miner {}][AREA-COMPLETE] area=#{} preserve=true | parking completed area and checking other assignments",
                            recruit.m_20148_(), activeArea.id());
                    nextSearchTick = Math.min(nextSearchTick, recruit.f_19797_ + 1);
                }
            }
            return false;
        }
        // Light is checked at the stand chosen for the candidate, not at the block to be mined.
        if (needsTorchAt(level, candidate.access().stand())) {
            if (!hasTorchAvailable()) {
                requirementMessage("Miner: It's too dark to work safely. Put Torches in my Storage Area.");
                recruit.stowMainHandItem(stack -> stack.m_204117_(ItemTags.f_271360_));
                return false;
            }
            TorchTask torchTask = findTorchTask(level, candidate.access().stand());
            if (torchTask != null) {
                // The candidate is kept so that mining resumes right after the torch goes down,
                // without a new search.
                deferredMineBlock = candidate.pos().m_7949_();
                deferredMineStand = candidate.access().stand().m_7949_();
                deferredMineHitPoint = candidate.access().hitPoint();
                deferredMineReason = candidate.reason();
                recruit.ensureOffhandItem(stack -> stack.m_150930_(Items.f_42000_));
                targetBlock = torchTask.torchPos().m_7949_();
                standPosition = torchTask.standPos().m_7949_();
                targetHitPoint = Vec3.m_82512_(targetBlock);
                targetReason = null;
                mode = Mode.PLACE_TORCH;
                // Torch placement starts from TORCH_ACTION_TICKS scaled by adjustWorkTicks.
                requiredActionTicks = recruit.adjustWorkTicks(TORCH_ACTION_TICKS);
                LOGGER.debug(
                        "[Miner {}][TORCH-TARGET] area=#{} darkStand={} torchPos={} stand={} light={} resumeBlock={}",
                        recruit.m_20148_(), activeArea.id(), candidate.access().stand(),
                        targetBlock, standPosition, level.m_46803_(candidate.access().stand()),
                        deferredMineBlock);
                return true;
            }
            // No torch spot was found within two blocks of the dark stand, so mining there waits.
            requirementMessage("Miner: This dark section has no safe place for a Torch yet.");
            return false;
        }
        return beginMiningCandidate(level, candidate);
    }

    /**
     * Keeps the task alive only while its mode-specific conditions hold; returning false lets the
     * stop method clear it.
     */
    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK) || !isMinerWorking()
                || mode == null || activeArea == null
                || !(recruit.m_9236_() instanceof ServerLevel level)
                || !ForgeEventFactory.getMobGriefingEvent(level, recruit)) {
            return false;
        }
        // The area is re-read from saved data on every call, so deletion, reassignment or a
        // dimension mismatch ends the task. A resize does not end it.
        if (!refreshActiveAreaDuringTask(level)) {
            return false;
        }
        if (targetTicks >= TARGET_TIMEOUT_TICKS) {
            return false;
        }
        if (mode == Mode.MINE) {
            // hasPickaxe runs on each call and can re-equip a pickaxe; the block must still pass
            // the breaking-now test with the held item.
            return targetBlock != null && standPosition != null && hasPickaxe()
                    && isBreakableMiningBlock(level, targetBlock, level.m_8055_(targetBlock), true)
                    && isSafeStandPosition(level, standPosition);
        }
        if (mode == Mode.FILL_FLOOR) {
            return targetBlock != null && standPosition != null && hasFloorBlockCarried();
        }
        if (mode == Mode.PLACE_TORCH) {
            return targetBlock != null && standPosition != null && hasTorchAvailable()
                    && canPlaceTorchAt(level, targetBlock);
        }
        if (mode == Mode.RETURN_TO_FLOOR) {
            // Continues while still below the floor, or while farther than 1.5 blocks (2.25
            // squared) from the stand.
            return standPosition != null && activeArea != null
                    && (isBelowProtectedFloor(recruit, activeArea)
                    || recruit.m_20275_(standPosition.m_123341_() + 0.5D, standPosition.m_123342_(),
                    standPosition.m_123343_() + 0.5D) > 2.25D);
        }
        return false;
    }

    /**
     * Resets all progress counters, re-equips for the chosen mode and sends the recruit toward the
     * stand.
     */
    @Override
    public void m_8056_() {
        actionTicks = 0;
        targetTicks = 0;
        pathStallTicks = 0;
        noProgressTicks = 0;
        bestDistanceSqr = Double.MAX_VALUE;
        if (mode == Mode.MINE) {
            hasPickaxe();
        }
        if (mode == Mode.PLACE_TORCH) {
            recruit.ensureOffhandItem(stack -> stack.m_150930_(Items.f_42000_));
        }
        moveToStand();
    }

    /**
     * Sends -1 for a mine target through the same level call that tickMining uses for its 0–9
     * stages. It then clears the task and keeps the next search at least 2 ticks away.
     */
    @Override
    public void m_8041_() {
        if (recruit.m_9236_() instanceof ServerLevel level && mode == Mode.MINE && targetBlock != null) {
            level.m_6801_(recruit.m_19879_(), targetBlock, -1);
        }
        recruit.m_21573_().m_26573_();
        clearTask();
        nextSearchTick = Math.max(nextSearchTick, recruit.f_19797_ + 2);
    }

    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || mode == null) {
            return;
        }
        // While WorkerPathing is servicing a passage toward the stand, the work counters stay at
        // zero and no timeout ticks accrue.
        if (WorkerPathing.servicePassage(recruit, standPosition)) {
            actionTicks = 0;
            pathStallTicks = 0;
            noProgressTicks = 0;
            bestDistanceSqr = Double.MAX_VALUE;
            return;
        }
        targetTicks++;
        if (mode == Mode.RETURN_TO_FLOOR) {
            tickReturnToFloor();
            return;
        }
        BlockPos interaction = targetBlock;
        if (interaction == null || standPosition == null) {
            return;
        }
        recruit.m_21563_().m_24946_(interaction.m_123341_() + 0.5D, interaction.m_123342_() + 0.5D,
                interaction.m_123343_() + 0.5D);
        // Torch placement needs only reach; mining and filling also need a clear block interaction
        // from RecruitPathingUtil.
        boolean close = isWithinCurrentWorkReach(interaction);
        boolean clear = mode == Mode.PLACE_TORCH ? close : RecruitPathingUtil.hasClearBlockInteraction(level, recruit,
                interaction);
        // A finished navigation within 1.6 blocks of the stand centre, with the target in reach,
        // overrides a blocked interaction ray.
        boolean arrivedBesideStand = recruit.m_21573_().m_26571_()
                && recruit.m_20275_(standPosition.m_123341_() + 0.5D, standPosition.m_123342_(),
                standPosition.m_123343_() + 0.5D) <= STAND_ARRIVAL_SQR
                && close;
        if (arrivedBesideStand) {
            clear = true;
        }
        if (close && clear) {
            recruit.m_21573_().m_26573_();
            pathStallTicks = 0;
            noProgressTicks = 0;
            if (mode == Mode.MINE) {
                tickMining(level);
                return;
            }

            if (mode == Mode.PLACE_TORCH) {
                // Torch duration is at least 4 ticks. The off-hand swing and the animation fire
                // once, on the first tick.
                int duration = Math.max(4, requiredActionTicks);
                actionTicks++;
                if (actionTicks == 1) {
                    recruit.m_6674_(InteractionHand.OFF_HAND);
                    recruit.triggerWorkAnimation(duration);
                }
                if (actionTicks < duration) {
                    return;
                }
                placeTorch(level);
                // After a torch, the deferred mine target is started directly. Only when it can no
                // longer be mined is the task cleared for a fresh search.
                if (resumeDeferredMining(level)) {
                    return;
                }
                clearTask();
                return;
            }

            // Any remaining mode in reach runs this generic timed action; only FILL_FLOOR places
            // anything when it completes.
            int duration = recruit.adjustWorkTicks(ACTION_TICKS);
            actionTicks++;
            if (actionTicks == 1) {
                recruit.triggerWorkAnimation(duration);
            }
            if (actionTicks < duration) {
                return;
            }
            if (mode == Mode.FILL_FLOOR) {
                placeFloorBlock(level);
            }
            clearTask();
            return;
        }
        // Progress is measured toward the stand centre at foot height. A step from 10.00 to 9.96
        // does not count, since 9.96 + 0.05 is not below 10.00.
        double distanceSqr = recruit.m_20275_(standPosition.m_123341_() + 0.5D, standPosition.m_123342_(),
                standPosition.m_123343_() + 0.5D);
        if (distanceSqr + 0.05D < bestDistanceSqr) {
            bestDistanceSqr = distanceSqr;
            noProgressTicks = 0;
        } else {
            noProgressTicks++;
        }
        if (recruit.m_21573_().m_26571_()) {
            pathStallTicks++;
        } else {
            pathStallTicks = 0;
        }
        if (pathStallTicks >= PATH_STALL_LIMIT || noProgressTicks >= NO_PROGRESS_LIMIT) {
            // The stalled target is skipped for 100 ticks so the next search picks something else.
            if (targetBlock != null) {
                invalidUntil.put(targetBlock.m_7949_(), recruit.f_19797_ + INVALID_TARGET_COOLDOWN_TICKS);
            }
            LOGGER.debug(
                    "[Miner {}][PATH-STALL] mode={} target={} stand={} worker={} close={} clear={} | rescan",
                    recruit.m_20148_(), mode, interaction, standPosition, recruit.m_20183_(), close, clear);
            clearTask();
            return;
        }
        // Re-issues the path when navigation reports finished, and every 10 ticks in any case.
        if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 10 == 0) {
            moveToStand();
        }
        // Leaving reach resets action progress, so a break or fill restarts from zero on return.
        actionTicks = 0;
    }

    /**
     * Turns a candidate into the MINE task. The required ticks come from calculateMiningTicks,
     * which already clamps to 8..100 for the held tool, then adjustWorkTicks scales them and the
     * result is held to at least MIN_BREAK_TICKS.
     */
    private boolean beginMiningCandidate(ServerLevel level, MineCandidate candidate) {
        if (candidate == null) {
            return false;
        }
        targetBlock = candidate.pos().m_7949_();
        standPosition = candidate.access().stand().m_7949_();
        targetHitPoint = candidate.access().hitPoint();
        targetReason = candidate.reason();
        mode = Mode.MINE;
        actionTicks = 0;
        targetTicks = 0;
        pathStallTicks = 0;
        noProgressTicks = 0;
        bestDistanceSqr = Double.MAX_VALUE;
        requiredActionTicks = Math.max(MIN_BREAK_TICKS,
                recruit.adjustWorkTicks(calculateMiningTicks(level, targetBlock)));
        hasPickaxe();
        // A torch already carried is moved to the off hand during mining too, without making
        // placement a task.
        if (hasTorchAvailable()) {
            recruit.ensureOffhandItem(stack -> stack.m_150930_(Items.f_42000_));
        }
        LOGGER.debug("[Miner {}][TARGET] area=#{} reason={} block={} pos={} stand={} ticks={}",
                recruit.m_20148_(), activeArea == null ? -1 : activeArea.id(), targetReason,
                level.m_8055_(targetBlock).m_60734_(), targetBlock, standPosition, requiredActionTicks);
        return true;
    }

    /**
     * Deferred fields are cleared before any check, so a deferred target is tried once at most.
     */
    private boolean resumeDeferredMining(ServerLevel level) {
        BlockPos mine = deferredMineBlock;
        BlockPos stand = deferredMineStand;
        Vec3 hit = deferredMineHitPoint;
        TargetReason reason = deferredMineReason;
        deferredMineBlock = null;
        deferredMineStand = null;
        deferredMineHitPoint = null;
        deferredMineReason = null;
        // Fails when no complete deferred target exists or the block is no longer loaded or
        // minable, letting the caller clear the task.
        if (mine == null || stand == null || reason == null || !level.m_46805_(mine)) {
            return false;
        }
        BlockState state = level.m_8055_(mine);
        if (!isBreakableMiningBlock(level, mine, state, true) || hasAdjacentLava(level, mine)) {
            return false;
        }
        // The stand picked before the torch is reused if it is still safe; otherwise a full access
        // search runs for the block.
        TargetAccess access = isSafeStandPosition(level, stand)
                ? new TargetAccess(stand, hit == null ? Vec3.m_82512_(mine) : hit)
                : findBestAccess(level, mine);
        if (access == null) {
            return false;
        }
        // Priority 0; the reason is kept so ore fortune still applies to deferred ore.
        MineCandidate candidate = new MineCandidate(mine, access, reason, 0);
        LOGGER.debug(
                "[Miner {}][TORCH-RESUME] area=#{} block={} reason={} | resuming selected block after lighting",
                recruit.m_20148_(), activeArea == null ? -1 : activeArea.id(), mine, reason);
        boolean started = beginMiningCandidate(level, candidate);
        if (started) {
            moveToStand();
        }
        return started;
    }

    /**
     * Advances one break tick per call and breaks the block once actionTicks reaches
     * requiredActionTicks.
     */
    private void tickMining(ServerLevel level) {
        if (targetBlock == null || !level.m_46805_(targetBlock)) {
            clearTask();
            return;
        }
        BlockState state = level.m_8055_(targetBlock);
        // A block that changed, or now borders lava, is skipped for 100 ticks rather than retried
        // at once.
        if (!isBreakableMiningBlock(level, targetBlock, state, true) || hasAdjacentLava(level, targetBlock)) {
            invalidUntil.put(targetBlock.m_7949_(), recruit.f_19797_ + INVALID_TARGET_COOLDOWN_TICKS);
            clearTask();
            return;
        }
        actionTicks++;
        // Stage grows from 0 to 9 with progress. With 20 required ticks, tick 10 gives 10/20*10 =
        // 5, and tick 19 gives 9.5, cut to 9.
        int crackStage = Math.min(9, (int) ((double) actionTicks / Math.max(1, requiredActionTicks) * 10.0D));
        level.m_6801_(recruit.m_19879_(), targetBlock, crackStage);
        // Re-trigger the swing animation at a fixed cadence while breaking.
        if (actionTicks == 1 || (actionTicks - 1) % MINING_SWING_INTERVAL_TICKS == 0) {
            int vertical = targetBlock.m_123342_() - recruit.m_20183_().m_123342_();
            if (vertical >= VERTICAL_SHAFT_REACH_BLOCKS && recruit.m_20096_()) {
                recruit.m_21569_().m_24901_();
            }
            recruit.triggerWorkAnimation(MINING_SWING_INTERVAL_TICKS);
            recruit.m_6674_(InteractionHand.MAIN_HAND);
        }
        if (actionTicks < requiredActionTicks) {
            return;
        }
        // Stage -1 is sent before the break, once the break ticks are complete.
        level.m_6801_(recruit.m_19879_(), targetBlock, -1);
        breakMiningBlock(level);
        clearTask();
    }

    /**
     * A null or unloaded stand never needs a torch.
     */
    private boolean needsTorchAt(ServerLevel level, BlockPos stand) {
        return stand != null && level.m_46805_(stand)
                && level.m_46803_(stand) <= TORCH_DARK_LIGHT_LEVEL;
    }

    private boolean hasTorchAvailable() {
        return recruit.hasOffhandOrStorageItem(stack -> stack.m_150930_(Items.f_42000_));
    }

    /**
     * The position must be loaded and free of fluid, its current block must pass one of two state
     * checks, and the placed block's state must accept the position.
     */
    private boolean canPlaceTorchAt(ServerLevel level, BlockPos pos) {
        if (pos == null || !level.m_46805_(pos) || !level.m_6425_(pos).m_76178_()) {
            return false;
        }
        BlockState current = level.m_8055_(pos);
        if (!current.m_60795_() && !current.m_247087_()) {
            return false;
        }
        return Blocks.f_50081_.m_49966_().m_60710_(level, pos);
    }

    /**
     * Searches rings around the dark stand at the stand's height: radius 1 (8 positions) and then
     * radius 2 (16). Only positions on the ring edge count, by the larger of |dx| and |dz|.
     */
    private TorchTask findTorchTask(ServerLevel level, BlockPos darkStand) {
        if (darkStand == null) {
            return null;
        }
        for (int radius = 1; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    BlockPos torchPos = darkStand.m_7918_(dx, 0, dz);
                    if (!canPlaceTorchAt(level, torchPos)) {
                        continue;
                    }
                    // Candidate stands are the dark stand itself plus the four horizontal
                    // neighbours of the torch spot, tried nearest to the worker first.
                    List<BlockPos> stands = new ArrayList<>();
                    stands.add(darkStand.m_7949_());
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        stands.add(torchPos.m_121945_(dir).m_7949_());
                    }
                    stands.sort(Comparator.comparingDouble(pos -> pos.m_123331_(recruit.m_20183_())));
                    for (BlockPos stand : stands) {
                        if (stand.equals(torchPos)) {
                            continue;
                        }
                        // A stand needs to be safe, reachable, and within WORK_REACH_SQR of the
                        // torch spot's centre; the first one that passes is returned.
                        if (isSafeStandPosition(level, stand) && canPathToStand(stand)
                                && stand.m_203198_(torchPos.m_123341_() + 0.5D,
                                torchPos.m_123342_() + 0.5D,
                                torchPos.m_123343_() + 0.5D) <= WORK_REACH_SQR) {
                            return new TorchTask(torchPos.m_7949_(), stand.m_7949_());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each check that fails ends the call quietly. The task still ends, because the tick method
     * clears it or resumes mining afterwards.
     */
    private void placeTorch(ServerLevel level) {
        if (targetBlock == null || !canPlaceTorchAt(level, targetBlock)
                || !recruit.ensureOffhandItem(stack -> stack.m_150930_(Items.f_42000_))) {
            return;
        }
        ItemStack torches = recruit.m_21206_();
        if (torches.m_41619_() || !torches.m_150930_(Items.f_42000_)) {
            return;
        }
        // The faction check comes before the world change, so no torch is used up when placement
        // is refused.
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            return;
        }
        int before = level.m_46803_(targetBlock);
        level.m_7731_(targetBlock, Blocks.f_50081_.m_49966_(), 3);
        // One torch is consumed, and the off-hand slot is rewritten with either the shrunk stack
        // or the empty stack.
        torches.m_41774_(1);
        if (torches.m_41619_()) {
            recruit.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        } else {
            recruit.m_8061_(EquipmentSlot.OFFHAND, torches);
        }
        LOGGER.debug("[Miner {}][TORCH-PLACE] area=#{} pos={} lightBefore={} lightAfter={} remaining={}",
                recruit.m_20148_(), activeArea == null ? -1 : activeArea.id(), targetBlock,
                before, level.m_46803_(targetBlock), recruit.m_21206_().m_41613_());
    }

    /**
     * For any miner, reports whether some assigned mining area contains a dark, safe stand. It
     * scans one block past the x and z bounds, from baseY + 1 to maxY, and stops at the first
     * match.
     */
    public static boolean requiresTorchSupply(ServerLevel level, RecruitEntity recruit) {
        if (level == null || recruit == null || recruit.m_20194_() == null
                || recruit.getOwnerUUID() == null
                || recruit.getRecruitProfession() != RecruitProfession.MINER) {
            return false;
        }
        // Area lookups key dimensions by their location string, as resolveMiningArea does.
        String dimension = level.m_46472_().m_135782_().toString();
        for (WorkAreaSavedData.WorkArea area : WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(recruit.getOwnerUUID(), dimension)) {
            if (area.type() != WorkAreaType.MINING || !area.allowsWorker(recruit.m_20148_())) {
                continue;
            }
            for (int x = area.minX() - 1; x <= area.maxX() + 1; x++) {
                for (int y = area.baseY() + 1; y <= area.maxY(); y++) {
                    for (int z = area.minZ() - 1; z <= area.maxZ() + 1; z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!level.m_46805_(pos)) {
                            continue;
                        }
                        BlockState state = level.m_8055_(pos);
                        if (state.m_60812_(level, pos).m_83281_()
                                && RecruitPathingUtil.isSafeStand(level, pos)
                                && level.m_46803_(pos) <= TORCH_DARK_LIGHT_LEVEL) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks the nearest assigned MINING area, by distance to its centre at minY, whose state key
     * is not parked. It then resets the per-area memory on a switch or arms a rescan on a resize.
     */
    private boolean resolveMiningArea(ServerLevel level) {
        if (recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return false;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        MiningAreaConfigSavedData configData = MiningAreaConfigSavedData.get(recruit.m_20194_());
        List<WorkAreaSavedData.WorkArea> assigned = WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(recruit.getOwnerUUID(), dimension).stream()
                .filter(area -> area.type() == WorkAreaType.MINING)
                .filter(area -> area.allowsWorker(recruit.m_20148_()))
                .sorted(Comparator.comparingDouble(area -> recruit.m_20275_(area.centerX() + 0.5D,
                        area.minY(), area.centerZ() + 0.5D)))
                .toList();
        WorkAreaSavedData.WorkArea resolved = null;
        MiningAreaConfigSavedData.Config resolvedConfig = null;
        for (WorkAreaSavedData.WorkArea area : assigned) {
            MiningAreaConfigSavedData.Config config = configData.getOrCreate(recruit.getOwnerUUID(), area.id());
            String stateKey = miningAreaStateKey(area, config);
            String exhaustedKey = exhaustedAreaState.get(area.id());
            // A parked area whose key changed is removed from exhaustedAreaState and becomes
            // eligible again in this same pass.
            if (exhaustedKey != null) {
                if (exhaustedKey.equals(stateKey)) {
                    continue;
                }
                exhaustedAreaState.remove(area.id());
                LOGGER.debug(
                        "[Miner {}][AREA-REACTIVATE] area=#{} changed after completion; adding it back to work rotation",
                        recruit.m_20148_(), area.id());
            }
            resolved = area;
            resolvedConfig = config;
            break;
        }
        if (resolved == null || resolvedConfig == null) {
            return false;
        }
        boolean newAreaMemory = oreMemoryAreaId != resolved.id();
        boolean geometryChanged = !newAreaMemory && miningGeometryChanged(resolved);
        // Switching areas drops ore memory, cooldowns and the scan cursor, since none of them
        // apply to the new area.
        if (newAreaMemory) {
            oreBranchMemory.clear();
            invalidUntil.clear();
            excavationScanCursor = 0;
        } else if (geometryChanged) {
            // A bounds edit on the same area: keep discovered ore branches,
            // but discard avoidance entries and the scan cursor from the old
            // bounds.
            invalidUntil.clear();
            excavationScanCursor = 0;
            forceResizeRescan = true;
            resizeRescanAttempts = 0;
            // The next search may run on the very next call; the recovery sweep then runs if the
            // normal scan finds nothing.
            nextSearchTick = recruit.f_19797_;
            LOGGER.debug(
                    "[Miner {}][AREA-RESIZE] area=#{} bounds now=({}, {}, {})..({}, {}, {}) | preserving ore branch memory and forcing immediate rescan",
                    recruit.m_20148_(), resolved.id(), resolved.minX(), resolved.minY(), resolved.minZ(),
                    resolved.maxX(), resolved.maxY(), resolved.maxZ());
        }
        activeArea = resolved;
        rememberMiningGeometry(activeArea);
        activeConfig = resolvedConfig;
        // With ore mining off, remembered branches are dropped so they neither drive mining nor
        // block completion.
        if (!activeConfig.mineOres()) {
            oreBranchMemory.clear();
        }
        return true;
    }

    /**
     * Concatenates the area geometry, facing and every config field that changes the work. Any
     * edit therefore yields a different string and un-parks a completed area.
     */
    private String miningAreaStateKey(WorkAreaSavedData.WorkArea area, MiningAreaConfigSavedData.Config config) {
        return area.centerX() + ":" + area.baseY() + ":" + area.centerZ() + ":" + area.sizeX()
                + ":" + area.sizeZ() + ":" + area.height() + ":" + area.facing().m_122416_()
                + ":" + config.fillFloor()
                + ":" + config.floorBlockId() + ":" + config.mineOres() + ":" + config.preserveArea()
                + ":" + config.stairs() + ":" + config.stairsDown();
    }

    /**
     * Re-reads the active area during a task and returns false if it vanished, changed type or
     * dimension, or no longer allows this worker. Resizes only arm a rescan.
     */
    private boolean refreshActiveAreaDuringTask(ServerLevel level) {
        if (activeArea == null || recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return false;
        }
        WorkAreaSavedData.WorkArea current = WorkAreaSavedData.get(recruit.m_20194_())
                .findArea(recruit.getOwnerUUID(), activeArea.id());
        if (current == null || current.type() != WorkAreaType.MINING
                || !current.dimension().equals(level.m_46472_().m_135782_().toString())
                || !current.allowsWorker(recruit.m_20148_())) {
            return false;
        }
        // The current action keeps running; the new bounds take effect at the next search, which
        // is pulled to within a tick.
        if (miningGeometryChanged(current)) {
            LOGGER.debug(
                    "[Miner {}][AREA-RESIZE] area=#{} changed during mode={} target={} | finishing current action, then rescanning new bounds",
                    recruit.m_20148_(), current.id(), mode, targetBlock);
            activeArea = current;
            rememberMiningGeometry(current);
            invalidUntil.clear();
            excavationScanCursor = 0;
            forceResizeRescan = true;
            resizeRescanAttempts = 0;
            nextSearchTick = Math.min(nextSearchTick, recruit.f_19797_ + 1);
        } else {
            activeArea = current;
        }
        activeConfig = MiningAreaConfigSavedData.get(recruit.m_20194_())
                .getOrCreate(recruit.getOwnerUUID(), activeArea.id());
        if (!activeConfig.mineOres()) {
            oreBranchMemory.clear();
        }
        return true;
    }

    /**
     * Facing is not compared, so a facing-only edit is not treated as a resize here.
     */
    private boolean miningGeometryChanged(WorkAreaSavedData.WorkArea area) {
        return oreMemoryAreaId != area.id()
                || oreMemoryCenterX != area.centerX()
                || oreMemoryBaseY != area.baseY()
                || oreMemoryCenterZ != area.centerZ()
                || oreMemorySizeX != area.sizeX()
                || oreMemorySizeZ != area.sizeZ()
                || oreMemoryHeight != area.height();
    }

    private void rememberMiningGeometry(WorkAreaSavedData.WorkArea area) {
        oreMemoryAreaId = area.id();
        oreMemoryCenterX = area.centerX();
        oreMemoryBaseY = area.baseY();
        oreMemoryCenterZ = area.centerZ();
        oreMemorySizeX = area.sizeX();
        oreMemorySizeZ = area.sizeZ();
        oreMemoryHeight = area.height();
    }

    /**
     * Returns the first reachable candidate in this order: ore (inside the area first, then
     * nearest), an access block to hidden ore, then stair or excavation targets.
     */
    private MineCandidate findMiningCandidate(ServerLevel level) {
        ItemStack pickaxe = recruit.m_21205_();
        if (activeConfig.mineOres()) {
            List<BlockPos> branchOres = new ArrayList<>(collectOreBranches(level));
            branchOres.sort(Comparator.comparingInt((BlockPos ore) -> containsExcavation(activeArea, ore) ? 0 : 1)
                    .thenComparingDouble(ore -> ore.m_123331_(recruit.m_20183_())));
            BlockPos hiddenOreForSmartAccess = null;
            int accessTests = 0;
            // The fractional part of the skill budget becomes one extra test
            // with matching probability.
            double veinExtraBudget = 12.0D
                    * recruit.getSkillBonus(RecruitSkill.MINER_VEIN_SENSE);
            int veinExtraTests = (int) Math.floor(veinExtraBudget);
            if (recruit.m_217043_().m_188500_() < veinExtraBudget - veinExtraTests) {
                veinExtraTests++;
            }
            int maxOreAccessTests = MAX_ORE_ACCESS_TESTS + veinExtraTests;
            for (BlockPos ore : branchOres) {
                if (accessTests >= maxOreAccessTests) {
                    break;
                }
                if (isTemporarilyInvalid(ore)) {
                    continue;
                }
                BlockState state = level.m_8055_(ore);
                // Ore the held pickaxe cannot handle, or ore bordering lava, is skipped without
                // using a test.
                if (!isOreTarget(level, ore, state, pickaxe) || hasAdjacentLava(level, ore)) {
                    continue;
                }
                accessTests++;
                TargetAccess access = findBestAccess(level, ore);
                if (access != null) {
                    boolean inside = containsExcavation(activeArea, ore);
                    // Ore inside the excavation bounds gets priority 0 and ORE; ore reached by a
                    // branch outside gets 1 and ORE_BRANCH.
                    return new MineCandidate(ore.m_7949_(), access, inside ? TargetReason.ORE
                            : TargetReason.ORE_BRANCH, inside ? 0 : 1);
                }
                // Remember the first unreachable ore for a bounded search of
                // nearby blocks that would open access to it.
                if (hiddenOreForSmartAccess == null) {
                    hiddenOreForSmartAccess = ore.m_7949_();
                }
            }
            // Smart access is tried only for the first unreachable ore in sorted order.
            if (hiddenOreForSmartAccess != null) {
                MineCandidate smart = findSmartAccessBlock(level, hiddenOreForSmartAccess);
                if (smart != null) {
                    return smart;
                }
            }
        }
        // In stair mode only stair targets are offered; the excavation scan never runs.
        if (activeConfig.stairs()) {
            MineCandidate stair = findStairMiningCandidate(level);
            if (stair != null) {
                return stair;
            }
            return null;
        }
        // A facing that is not horizontal falls back to NORTH. Length runs along forward and width
        // along right, each taken from sizeX or sizeZ by axis.
        Direction forward = activeArea.facing().m_122434_().m_122479_() ? activeArea.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        BlockPos corner = WorkAreaService.genericWorkAreaCornerBlock(activeArea);
        int length = forward.m_122434_() == Direction.Axis.X ? activeArea.sizeX() : activeArea.sizeZ();
        int width = right.m_122434_() == Direction.Axis.X ? activeArea.sizeX() : activeArea.sizeZ();
        int height = activeArea.height();
        // At least 1, so the modulo below cannot divide by zero on a degenerate area.
        int totalBlocks = Math.max(1, length * width * height);
        if (excavationScanCursor < 0 || excavationScanCursor >= totalBlocks) {
            excavationScanCursor = 0;
        }
        int startCursor = excavationScanCursor;
        int accessTests = 0;
        int blockChecks = 0;
        for (int offset = 0; offset < totalBlocks && blockChecks < MAX_EXCAVATION_BLOCK_CHECKS; offset++) {
            // Within each forward slice, a column is walked from the top down, then the scan steps
            // sideways. With width 3 and height 4, flat 17 gives depth 1 and remainder 5, so
            // lateral 1 and verticalIndex 1, meaning y = maxY - 1.
            int flat = (startCursor + offset) % totalBlocks;
            int depth = flat / (width * height);
            int withinDepth = flat % (width * height);
            int lateral = withinDepth / height;
            int verticalIndex = withinDepth % height;
            int y = activeArea.maxY() - verticalIndex;
            int x = corner.m_123341_() + forward.m_122429_() * depth + right.m_122429_() * lateral;
            int z = corner.m_123343_() + forward.m_122431_() * depth + right.m_122431_() * lateral;
            BlockPos pos = new BlockPos(x, y, z);
            blockChecks++;
            if (isTemporarilyInvalid(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (!isBreakableMiningBlock(level, pos, state, false) || hasAdjacentLava(level, pos)) {
                continue;
            }
            // After 20 access tests the scan stops and parks the cursor on this untested block, so
            // the next search starts here.
            if (accessTests >= MAX_EXCAVATION_ACCESS_TESTS) {
                excavationScanCursor = (flat + 1) % totalBlocks;
                return null;
            }
            accessTests++;
            TargetAccess access = findBestAccess(level, pos);
            if (access == null) {
                // Unreachable excavation blocks are skipped for only 24 ticks, since digging
                // nearby may open them.
                invalidUntil.put(pos.m_7949_(), recruit.f_19797_ + 24);
                continue;
            }
            excavationScanCursor = (flat + 1) % totalBlocks;
            // The same ordering as a number: depth outweighs lateral, which outweighs height. For
            // example depth 1, lateral 2, index 3 gives 10 + 100 + 8 + 3 = 121.
            int priority = 10 + depth * 100 + lateral * 4 + verticalIndex;
            return new MineCandidate(pos.m_7949_(), access, TargetReason.EXCAVATION, priority);
        }
        // When the 1024-check budget runs out, the cursor advances by the checks made. With 5000
        // blocks and a start of 4500, it lands on (4500 + 1024) % 5000 = 524.
        excavationScanCursor = (startCursor + blockChecks) % totalBlocks;
        return null;
    }

    /**
     * After a resize, scans the whole box from minY to maxY and tests access for only the 16
     * nearest breakable blocks, ignoring cursor and cooldowns.
     */
    private MineCandidate findResizeRecoveryCandidate(ServerLevel level) {
        if (activeArea == null || activeConfig == null || activeConfig.stairs()) {
            return null;
        }
        List<BlockPos> nearby = new ArrayList<>();
        for (BlockPos scan : BlockPos.m_121940_(
                new BlockPos(activeArea.minX(), activeArea.minY(), activeArea.minZ()),
                new BlockPos(activeArea.maxX(), activeArea.maxY(), activeArea.maxZ()))) {
            BlockPos pos = scan.m_7949_();
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (!isBreakableMiningBlock(level, pos, state, false) || hasAdjacentLava(level, pos)) {
                continue;
            }
            nearby.add(pos);
        }
        nearby.sort(Comparator.comparingDouble(pos -> pos.m_123331_(recruit.m_20183_())));
        int tests = Math.min(16, nearby.size());
        for (int i = 0; i < tests; i++) {
            BlockPos pos = nearby.get(i);
            TargetAccess access = findBestAccess(level, pos);
            if (access != null) {
                return new MineCandidate(pos, access, TargetReason.EXCAVATION, 0);
            }
        }
        return null;
    }

    /**
     * Sorts the given list in place by priority, then by stand distance to the worker, and takes
     * the head, so the list must be non-empty.
     */
    private MineCandidate bestCandidate(List<MineCandidate> candidates) {
        candidates.sort(Comparator.comparingInt((MineCandidate candidate) -> candidate.priority())
                .thenComparingDouble(candidate -> candidate.access().stand().m_123331_(recruit.m_20183_())));
        return candidates.get(0);
    }

    /**
     * Breadth-first search from hidden ore through breakable, lava-free neighbours, up to 5 steps.
     * It returns the first non-ore block that has access, with priority 2 plus its parent's depth.
     */
    private MineCandidate findSmartAccessBlock(ServerLevel level, BlockPos ore) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Map<BlockPos, Integer> depth = new HashMap<>();
        queue.add(ore.m_7949_());
        depth.put(ore.m_7949_(), 0);
        int visitedNodes = 0;
        int pathTests = 0;
        while (!queue.isEmpty() && visitedNodes < SMART_ACCESS_NODE_LIMIT) {
            BlockPos current = queue.removeFirst();
            visitedNodes++;
            int currentDepth = depth.getOrDefault(current, 0);
            if (currentDepth >= SMART_ACCESS_DEPTH) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = current.m_121945_(direction).m_7949_();
                if (depth.containsKey(next) || !level.m_46805_(next)
                        || next.m_123342_() < level.m_141937_() || next.m_123342_() >= level.m_151558_()) {
                    continue;
                }
                // Positions are marked seen before the breakable test, so blocked ones are never
                // revisited. Only breakable ones are queued, so the search spreads only through
                // minable blocks.
                depth.put(next, currentDepth + 1);
                BlockState state = level.m_8055_(next);
                if (!isBreakableMiningBlock(level, next, state, false) || hasAdjacentLava(level, next)) {
                    continue;
                }
                // Ore blocks are passed through rather than path tested; only 10 path tests are
                // allowed per search.
                if (!state.m_204336_(ModBlockTags.MINER_TARGETS) && pathTests < SMART_ACCESS_PATH_TEST_LIMIT) {
                    pathTests++;
                    TargetAccess access = findBestAccess(level, next);
                    if (access != null) {
                        LOGGER.debug(
                                "[Miner {}][SMART-ACCESS] hiddenOre={} accessBlock={} depth={} nodes={} pathTests={}",
                                recruit.m_20148_(), ore, next, currentDepth + 1, visitedNodes, pathTests);
                        return new MineCandidate(next, access, TargetReason.SMART_ACCESS, 2 + currentDepth);
                    }
                }
                queue.addLast(next);
            }
        }
        // If a budget ran out, the ore gets a 40-tick backoff. A search that simply ran out of
        // nodes below the limits leaves no cooldown.
        if (visitedNodes >= SMART_ACCESS_NODE_LIMIT || pathTests >= SMART_ACCESS_PATH_TEST_LIMIT) {
            invalidUntil.put(ore.m_7949_(), recruit.f_19797_ + 40);
            LOGGER.debug(
                    "[Miner {}][SMART-ACCESS-BOUND] hiddenOre={} nodes={} pathTests={} | backoff=40 ticks before retry",
                    recruit.m_20148_(), ore, visitedNodes, pathTests);
        }
        return null;
    }

    /**
     * Flood-fills ore-tagged blocks connected to the seed, up to 128 positions, and adds them to
     * the branch memory. The seed must still be ore, so breakMiningBlock calls this before
     * breaking.
     */
    private void rememberConnectedOreFrom(ServerLevel level, BlockPos seed) {
        if (seed == null || !level.m_46805_(seed)
                || !level.m_8055_(seed).m_204336_(ModBlockTags.MINER_TARGETS)) {
            return;
        }
        Set<BlockPos> found = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        found.add(seed.m_7949_());
        queue.add(seed.m_7949_());
        while (!queue.isEmpty() && found.size() < ORE_BRANCH_LIMIT) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.m_121945_(direction).m_7949_();
                if (found.contains(next) || !level.m_46805_(next)
                        || next.m_123342_() < level.m_141937_() || next.m_123342_() >= level.m_151558_()
                        || !level.m_8055_(next).m_204336_(ModBlockTags.MINER_TARGETS)) {
                    continue;
                }
                found.add(next);
                queue.addLast(next);
                if (found.size() >= ORE_BRANCH_LIMIT) {
                    break;
                }
            }
        }
        oreBranchMemory.addAll(found);
    }

    /**
     * Builds the ore set from remembered positions and from ore inside the area (baseY to maxY),
     * then flood-fills outward from both. Seeding is not capped; only the flood stops at 128.
     */
    private Set<BlockPos> collectOreBranches(ServerLevel level) {
        Set<BlockPos> result = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Drop remembered positions that are loaded but no longer ore.
        oreBranchMemory.removeIf(pos -> level.m_46805_(pos)
                && !level.m_8055_(pos).m_204336_(ModBlockTags.MINER_TARGETS));
        for (BlockPos remembered : oreBranchMemory) {
            if (level.m_46805_(remembered)
                    && level.m_8055_(remembered).m_204336_(ModBlockTags.MINER_TARGETS)
                    && result.add(remembered)) {
                queue.add(remembered);
            }
        }
        for (final BlockPos scan : BlockPos.m_121940_(new BlockPos(activeArea.minX(), activeArea.baseY(), activeArea.minZ()),
                new BlockPos(activeArea.maxX(), activeArea.maxY(), activeArea.maxZ()))) {
            BlockPos pos = scan.m_7949_();
            if (level.m_46805_(pos)
                    && level.m_8055_(pos).m_204336_(ModBlockTags.MINER_TARGETS)
                    && result.add(pos)) {
                queue.add(pos);
            }
        }
        while (!queue.isEmpty() && result.size() < ORE_BRANCH_LIMIT) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.m_121945_(direction).m_7949_();
                if (result.contains(next) || !level.m_46805_(next)
                        || next.m_123342_() < level.m_141937_() || next.m_123342_() >= level.m_151558_()) {
                    continue;
                }
                BlockState state = level.m_8055_(next);
                if (state.m_204336_(ModBlockTags.MINER_TARGETS)) {
                    result.add(next);
                    queue.addLast(next);
                    if (result.size() >= ORE_BRANCH_LIMIT) {
                        break;
                    }
                }
            }
        }
        // Every position found, including any reached outside the area, joins the memory, which
        // keeps the area from counting as cleared until it is mined.
        oreBranchMemory.addAll(result);
        return result;
    }

    private boolean containsExcavation(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        return pos.m_123341_() >= area.minX() && pos.m_123341_() <= area.maxX()
                && pos.m_123342_() >= area.minY() && pos.m_123342_() <= area.maxY()
                && pos.m_123343_() >= area.minZ() && pos.m_123343_() <= area.maxZ();
    }

    /**
     * Scans up to 489 stands around the target, from 7 below to 2 above and 3 sideways. Each stand
     * needs a visible face point; the stands are then ordered and tested for a path.
     */
    private TargetAccess findBestAccess(ServerLevel level, BlockPos blockPos) {
        List<TargetAccess> possible = new ArrayList<>();
        for (int dy = -VERTICAL_SHAFT_REACH_BLOCKS; dy <= 2; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    BlockPos stand = blockPos.m_7918_(dx, dy, dz);
                    // Standing on top of the target is excluded, since the block would be broken
                    // from under the recruit.
                    if (stand.equals(blockPos) || stand.m_7495_().equals(blockPos) || !isSafeStandPosition(level, stand)) {
                        continue;
                    }
                    Vec3 eye = new Vec3(stand.m_123341_() + 0.5D,
                            stand.m_123342_() + recruit.m_20192_(),
                            stand.m_123343_() + 0.5D);
                    Vec3 hitPoint = findVisibleHitPointFromEye(level, eye, stand, blockPos);
                    if (hitPoint == null) {
                        continue;
                    }
                    possible.add(new TargetAccess(stand.m_7949_(), hitPoint));
                }
            }
        }
        // Prefer stands directly below targets three or more blocks overhead,
        // otherwise stands one block away horizontally; then the nearest stand.
        possible.sort(Comparator.comparingDouble((TargetAccess access) -> {
            int vertical = blockPos.m_123342_() - access.stand().m_123342_();
            double preferredHorizontal = vertical >= 3 ? 0.0D : 1.0D;
            return Math.abs(horizontalBlockDistance(access.stand(), blockPos) - preferredHorizontal);
        }).thenComparingDouble(access -> access.stand().m_123331_(recruit.m_20183_())));
        int pathTests = 0;
        List<TargetAccess> checked = new ArrayList<>();
        for (TargetAccess access : possible) {
            // A stand within 1.6 of the worker is taken without any path test.
            if (recruit.m_20183_().m_123314_(access.stand(), 1.6D)) {
                return access;
            }
            // The post-increment allows 8 path computations; the ninth candidate ends the loop.
            if (pathTests++ >= MAX_ACCESS_PATH_TESTS) {
                break;
            }
            checked.add(access);
            Path path = recruit.m_21573_().m_7864_(access.stand(), 0);
            if (path != null && path.m_77403_()) {
                return access;
            }
        }
        // Stands whose computed path was rejected get a second chance through
        // WorkerPathing.canReachStand, in the same order.
        for (TargetAccess access : checked) {
            if (WorkerPathing.canReachStand(recruit, access.stand())) {
                return access;
            }
        }
        return null;
    }

    private double horizontalBlockDistance(BlockPos a, BlockPos b) {
        int dx = a.m_123341_() - b.m_123341_();
        int dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Tries the six faces in Direction order and uses only faces whose neighbour passes the shape
     * check. The aim point is 0.49 from the centre, just inside the face, so the ray ends within
     * the target.
     */
    private Vec3 findVisibleHitPointFromEye(ServerLevel level, Vec3 eye, BlockPos stand, BlockPos pos) {
        Vec3 center = Vec3.m_82512_(pos);
        for (Direction direction : Direction.values()) {
            BlockPos outside = pos.m_121945_(direction);
            if (!level.m_46805_(outside) || !level.m_8055_(outside).m_60812_(level, outside).m_83281_()) {
                continue;
            }
            Vec3 point = center.m_82549_(new Vec3(
                    direction.m_122429_(),
                    direction.m_122430_(),
                    direction.m_122431_()).m_82490_(0.49D));
            if (!isReachableFromStand(stand, pos, eye, point)) {
                continue;
            }
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    eye,
                    point,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    recruit));
            // The ray must hit this exact block first; any block in between rejects the face.
            if (hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(pos)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Normal reach uses eye distance. Past it, a target 3 to 7 above still counts if the stand is
     * at most 1.5 blocks off its column (squared 2.25), so a stand one diagonal off is accepted (2
     * <= 2.25).
     */
    private boolean isReachableFromStand(BlockPos stand, BlockPos target, Vec3 eye, Vec3 hitPoint) {
        if (eye.m_82557_(hitPoint) <= WORK_REACH_SQR) {
            return true;
        }
        int vertical = target.m_123342_() - stand.m_123342_();
        if (vertical < 3 || vertical > VERTICAL_SHAFT_REACH_BLOCKS) {
            return false;
        }
        int dx = target.m_123341_() - stand.m_123341_();
        int dz = target.m_123343_() - stand.m_123343_();
        return dx * dx + dz * dz <= 2.25D;
    }

    /**
     * Uses the worker's actual position. Only MINE tasks get the shaft allowance; torches and
     * fills need plain reach.
     */
    private boolean isWithinCurrentWorkReach(BlockPos target) {
        if (recruit.m_20275_(target.m_123341_() + 0.5D, target.m_123342_() + 0.5D,
                target.m_123343_() + 0.5D) <= WORK_REACH_SQR) {
            return true;
        }
        if (mode != Mode.MINE) {
            return false;
        }
        int vertical = target.m_123342_() - recruit.m_20183_().m_123342_();
        if (vertical < 3 || vertical > VERTICAL_SHAFT_REACH_BLOCKS) {
            return false;
        }
        // Beyond normal reach, allow overhead targets in a vertical shaft
        // only while standing close to the shaft column.
        double dx = target.m_123341_() + 0.5D - recruit.m_20185_();
        double dz = target.m_123343_() + 0.5D - recruit.m_20189_();
        return dx * dx + dz * dz <= VERTICAL_SHAFT_HORIZONTAL_REACH_SQR;
    }

    /**
     * Used both for scanning (breakingNow false, checking a pickaxe that may still be in storage)
     * and just before breaking (true, checking the held item). Ore-tagged blocks need the pickaxe
     * test.
     */
    private boolean isBreakableMiningBlock(ServerLevel level, BlockPos pos, BlockState state, boolean breakingNow) {
        if (!level.m_46805_(pos) || state.m_60795_() || state.m_155947_()) {
            return false;
        }
        // Seven specific blocks are never mined, including the block placeTorch puts down, so
        // placed torches are not dug back out.
        if (state.m_60713_(Blocks.f_50752_) || state.m_60713_(Blocks.f_50375_)
                || state.m_60713_(Blocks.f_50258_) || state.m_60713_(Blocks.f_50081_)
                || state.m_60713_(Blocks.f_50082_) || state.m_60713_(Blocks.f_50139_)
                || state.m_60713_(Blocks.f_50140_)) {
            return false;
        }
        if (!level.m_6425_(pos).m_76178_()) {
            return false;
        }
        // A negative value from the hardness check marks the block as off limits, matching the
        // sign check in isOreTarget.
        if (state.m_60800_(level, pos) < 0.0F || !state.canEntityDestroy(level, pos, recruit)) {
            return false;
        }
        if (state.m_204336_(ModBlockTags.MINER_TARGETS)) {
            ItemStack pickaxe = breakingNow ? recruit.m_21205_() : availablePickaxe();
            return !pickaxe.m_41619_() && pickaxe.m_41735_(state);
        }
        return true;
    }

    /**
     * Unlike isBreakableMiningBlock, this needs the given stack to carry the pickaxe tag and skips
     * fluid and destroy checks; callers test lava separately.
     */
    private boolean isOreTarget(ServerLevel level, BlockPos pos, BlockState state, ItemStack pickaxe) {
        return state.m_204336_(ModBlockTags.MINER_TARGETS)
                && !state.m_155947_()
                && state.m_60800_(level, pos) >= 0.0F
                && pickaxe.m_204117_(ItemTags.f_271360_)
                && pickaxe.m_41735_(state);
    }

    /**
     * Ticks = ceil(hardness * 30 / speed), clamped to 8..100. Hardness 3 with speed 6 gives 15;
     * hardness 50 with speed 1 gives 1500, capped at 100; hardness is floored at 0.1, which gives
     * 3 and then 8.
     */
    private int calculateMiningTicks(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        ItemStack tool = recruit.m_21205_();
        float hardness = Math.max(0.1F, state.m_60800_(level, pos));
        float toolSpeed = Math.max(1.0F, tool.m_41691_(state));
        int ticks = (int) Math.ceil(hardness * 30.0F / toolSpeed);
        return Math.max(MIN_BREAK_TICKS, Math.min(MAX_BREAK_TICKS, ticks));
    }

    /**
     * Breaks the target once its ticks are done. The drops are computed before the break so the
     * block and its block entity still exist.
     */
    private void breakMiningBlock(ServerLevel level) {
        BlockState state = level.m_8055_(targetBlock);
        ItemStack pickaxe = recruit.m_21205_();
        if (!ForgeEventFactory.onEntityDestroyBlock(recruit, targetBlock, state)) {
            return;
        }
        BlockEntity blockEntity = level.m_7702_(targetBlock);
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, targetBlock, blockEntity, recruit, pickaxe));
        // The ore fortune skill adds one extra item of the first non-empty drop.
        if ((targetReason == TargetReason.ORE || targetReason == TargetReason.ORE_BRANCH)
                && recruit.rollSkill(RecruitSkill.MINER_ORE_FORTUNE)) {
            ItemStack bonus = drops.stream()
                    .filter(stack -> !stack.m_41619_())
                    .findFirst()
                    .orElse(ItemStack.f_41583_);
            if (!bonus.m_41619_()) {
                drops.add(new ItemStack(bonus.m_41720_()));
            }
        }
        BlockPos mined = targetBlock.m_7949_();
        // If the faction check refuses, nothing is broken and the prepared drops are discarded.
        if (!FactionService.canModifyBlock(level, recruit, mined)) {
            return;
        }
        if (activeConfig != null && activeConfig.mineOres() && state.m_204336_(ModBlockTags.MINER_TARGETS)) {
            rememberConnectedOreFrom(level, mined);
        }
        if (!level.m_46953_(mined, false, recruit)) {
            return;
        }
        // Drops are spawned through spawnWorkDrop only after the break call reports success.
        oreBranchMemory.remove(mined);
        for (ItemStack drop : drops) {
            if (!drop.m_41619_()) {
                recruit.spawnWorkDrop(level, mined, drop);
            }
        }
        // Damageable tools lose one durability per block unless the tool care skill roll succeeds;
        // the callback receives the main-hand slot.
        if (pickaxe.m_41763_() && !recruit.rollSkill(RecruitSkill.MINER_TOOL_CARE)) {
            pickaxe.m_41622_(1, recruit, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));
        }
        LOGGER.debug("[Miner {}][MINED] area=#{} reason={} block={} pos={} drops={}",
                recruit.m_20148_(), activeArea.id(), targetReason, state.m_60734_(), mined, drops.size());
    }

    /**
     * Returns the nearest chest inside the area bounds, from baseY to maxY, that has at least one
     * reachable stand within reach.
     */
    private BlockPos findRequiredChest(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        List<BlockPos> chests = new ArrayList<>();
        for (BlockPos scan : BlockPos.m_121940_(new BlockPos(area.minX(), area.baseY(), area.minZ()),
                new BlockPos(area.maxX(), area.maxY(), area.maxZ()))) {
            BlockPos pos = scan.m_7949_();
            if (chestAt(level, pos) != null) {
                chests.add(pos);
            }
        }
        chests.sort(Comparator.comparingDouble(pos -> pos.m_123331_(recruit.m_20183_())));
        for (BlockPos pos : chests) {
            if (findChestAccess(level, pos) != null) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Points the task at a stand beside chestPos with no target block, so the tick method reaches
     * the timed generic action.
     */
    private boolean prepareChestTask(ServerLevel level, Mode chestMode) {
        TargetAccess access = findChestAccess(level, chestPos);
        if (access == null) {
            return false;
        }
        mode = chestMode;
        standPosition = access.stand();
        targetHitPoint = access.hitPoint();
        targetBlock = null;
        return true;
    }

    /**
     * Looks at stands on the chest's level up to 2 blocks away. A stand needs a path and an eye
     * within 4.5 blocks of the chest centre, and the nearest one to the worker wins.
     */
    private TargetAccess findChestAccess(ServerLevel level, BlockPos chest) {
        List<TargetAccess> possible = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos stand = chest.m_7918_(dx, 0, dz);
                if (!isSafeStandPosition(level, stand) || !canPathToStand(stand)) {
                    continue;
                }
                Vec3 eye = new Vec3(stand.m_123341_() + 0.5D, stand.m_123342_() + recruit.m_20192_(),
                        stand.m_123343_() + 0.5D);
                Vec3 center = Vec3.m_82512_(chest);
                if (eye.m_82557_(center) > WORK_REACH_SQR) {
                    continue;
                }
                possible.add(new TargetAccess(stand.m_7949_(), center));
            }
        }
        possible.sort(Comparator.comparingDouble(access -> access.stand().m_123331_(recruit.m_20183_())));
        return possible.isEmpty() ? null : possible.get(0);
    }

    private boolean isBelowProtectedFloor(RecruitEntity worker, WorkAreaSavedData.WorkArea area) {
        return worker != null && area != null && worker.m_20183_().m_123342_() < area.minY();
    }

    /**
     * Scans every entity in the level for a living, working miner with the same owner that is
     * assigned to this area and stands below minY.
     */
    private boolean hasAssignedMinerBelowFloor(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        if (level == null || area == null) {
            return false;
        }
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof RecruitEntity miner)) {
                continue;
            }
            if (!miner.m_6084_() || miner.getRecruitProfession() != RecruitProfession.MINER
                    || miner.getRecruitOrder() != RecruitOrder.WORK
                    || !Objects.equals(miner.getOwnerUUID(), recruit.getOwnerUUID())
                    || !area.allowsWorker(miner.m_20148_())) {
                continue;
            }
            if (miner.m_20183_().m_123342_() < area.minY()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every safe, reachable stand on the minY layer inside the bounds is collected, and the one
     * nearest the worker becomes the RETURN_TO_FLOOR target.
     */
    private boolean prepareReturnToFloorTask(ServerLevel level) {
        if (activeArea == null || !isBelowProtectedFloor(recruit, activeArea)) {
            return false;
        }
        List<BlockPos> candidates = new ArrayList<>();
        int y = activeArea.minY();
        for (int x = activeArea.minX(); x <= activeArea.maxX(); x++) {
            for (int z = activeArea.minZ(); z <= activeArea.maxZ(); z++) {
                BlockPos stand = new BlockPos(x, y, z);
                if (isSafeStandPosition(level, stand) && canPathToStand(stand)) {
                    candidates.add(stand.m_7949_());
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(pos -> pos.m_123331_(recruit.m_20183_())));
        if (candidates.isEmpty()) {
            return false;
        }
        mode = Mode.RETURN_TO_FLOOR;
        standPosition = candidates.get(0);
        targetBlock = standPosition;
        targetHitPoint = Vec3.m_82512_(standPosition);
        targetReason = null;
        // No timed action is needed; tickReturnToFloor ends the task on arrival.
        requiredActionTicks = 0;
        LOGGER.debug("[Miner {}][RETURN-FLOOR] area=#{} worker={} targetStand={} floorY={}",
                recruit.m_20148_(), activeArea.id(), recruit.m_20183_(), standPosition,
                activeArea.minY());
        return true;
    }

    /**
     * Finishes when the worker is at or above minY and within 1.5 blocks of the stand, re-paths
     * every 10 ticks, and gives up after TARGET_TIMEOUT_TICKS.
     */
    private void tickReturnToFloor() {
        if (activeArea == null || standPosition == null) {
            clearTask();
            return;
        }
        double distance = recruit.m_20275_(standPosition.m_123341_() + 0.5D, standPosition.m_123342_(),
                standPosition.m_123343_() + 0.5D);
        if (!isBelowProtectedFloor(recruit, activeArea) && distance <= 2.25D) {
            recruit.m_21573_().m_26573_();
            LOGGER.debug("[Miner {}][RETURN-FLOOR] area=#{} arrived worker={} floorY={}",
                    recruit.m_20148_(), activeArea.id(), recruit.m_20183_(), activeArea.minY());
            clearTask();
            return;
        }
        if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 10 == 0) {
            moveToStand();
        }
        if (targetTicks >= TARGET_TIMEOUT_TICKS) {
            clearTask();
        }
    }

    /**
     * Digs a staircase along forward: step d lies d + 1 blocks ahead of the corner, with its walk
     * level minY ± (d + 1), depending on stairsDown.
     */
    private MineCandidate findStairMiningCandidate(ServerLevel level) {
        if (activeArea == null || activeConfig == null || !activeConfig.stairs()) {
            return null;
        }
        Direction forward = activeArea.facing().m_122434_().m_122479_() ? activeArea.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        BlockPos corner = WorkAreaService.genericWorkAreaCornerBlock(activeArea);
        int length = forward.m_122434_() == Direction.Axis.X ? activeArea.sizeX() : activeArea.sizeZ();
        int width = right.m_122434_() == Direction.Axis.X ? activeArea.sizeX() : activeArea.sizeZ();
        int steps = Math.max(1, length);
        int accessTests = 0;
        int entranceY = activeArea.minY();
        for (int depth = 0; depth < steps; depth++) {
            int step = depth + 1;
            int walkY = entranceY + (activeConfig.stairsDown() ? -step : step);
            for (int lateral = 0; lateral < width; lateral++) {
                int x = corner.m_123341_() + forward.m_122429_() * (depth + 1) + right.m_122429_() * lateral;
                int z = corner.m_123343_() + forward.m_122431_() * (depth + 1) + right.m_122431_() * lateral;
                // Each column is cleared from the top down over four blocks (clearance 3 to 0),
                // giving headroom above the step.
                for (int clearance = 3; clearance >= 0; clearance--) {
                    BlockPos pos = new BlockPos(x, walkY + clearance, z);
                    if (!level.m_46805_(pos) || isTemporarilyInvalid(pos)) {
                        continue;
                    }
                    BlockState state = level.m_8055_(pos);
                    if (!isBreakableMiningBlock(level, pos, state, false) || hasAdjacentLava(level, pos)) {
                        continue;
                    }
                    // The post-increment allows 20 access tests per search before giving up.
                    if (accessTests++ >= MAX_EXCAVATION_ACCESS_TESTS) {
                        return null;
                    }
                    TargetAccess access = findSequentialStairAccess(level, pos, depth, lateral, forward, right, corner);
                    if (access == null) {
                        access = findBestAccess(level, pos);
                    }
                    if (access != null) {
                        return new MineCandidate(pos.m_7949_(), access, TargetReason.STAIR,
                                4 + depth * 16 + lateral * 4 + (3 - clearance));
                    }
                    invalidUntil.put(pos.m_7949_(), recruit.f_19797_ + 24);
                }
            }
        }
        return null;
    }

    /**
     * Tries to stand on the previous step: the column d blocks ahead at minY ± d. For the first
     * step (d = 0) that is the corner column at minY itself.
     */
    private TargetAccess findSequentialStairAccess(ServerLevel level, BlockPos target, int depth, int lateral,
            Direction forward, Direction right, BlockPos corner) {
        int previousStep = depth;
        int previousY = activeArea.minY() + (activeConfig.stairsDown() ? -previousStep : previousStep);
        int previousDepth = depth;
        int standX = corner.m_123341_() + forward.m_122429_() * previousDepth + right.m_122429_() * lateral;
        int standZ = corner.m_123343_() + forward.m_122431_() * previousDepth + right.m_122431_() * lateral;
        BlockPos stand = new BlockPos(standX, previousY, standZ);
        if (!isSafeStandPosition(level, stand)) {
            return null;
        }
        Vec3 eye = new Vec3(stand.m_123341_() + 0.5D, stand.m_123342_() + recruit.m_20192_(),
                stand.m_123343_() + 0.5D);
        Vec3 hitPoint = findVisibleHitPointFromEye(level, eye, stand, target);
        if (hitPoint == null) {
            return null;
        }
        if (recruit.m_20183_().m_123314_(stand, 1.6D)) {
            return new TargetAccess(stand.m_7949_(), hitPoint);
        }
        return WorkerPathing.canReachStand(recruit, stand)
                ? new TargetAccess(stand.m_7949_(), hitPoint) : null;
    }

    /**
     * Mirrors the stair scan. Any unloaded position counts as not cleared, as does any breakable
     * block not bordering lava.
     */
    private boolean isStairCorridorCleared(ServerLevel level) {
        if (activeArea == null || activeConfig == null || !activeConfig.stairs()) {
            return true;
        }
        Direction forward = activeArea.facing().m_122434_().m_122479_() ? activeArea.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        BlockPos corner = WorkAreaService.genericWorkAreaCornerBlock(activeArea);
        int length = forward.m_122434_() == Direction.Axis.X ? activeArea.sizeX() : activeArea.sizeZ();
        int width = right.m_122434_() == Direction.Axis.X ? activeArea.sizeX() : activeArea.sizeZ();
        int steps = Math.max(1, length);
        int entranceY = activeArea.minY();
        for (int depth = 0; depth < steps; depth++) {
            int step = depth + 1;
            int walkY = entranceY + (activeConfig.stairsDown() ? -step : step);
            int forwardOffset = depth + 1;
            for (int lateral = 0; lateral < width; lateral++) {
                int x = corner.m_123341_() + forward.m_122429_() * forwardOffset + right.m_122429_() * lateral;
                int z = corner.m_123343_() + forward.m_122431_() * forwardOffset + right.m_122431_() * lateral;
                for (int clearance = 0; clearance <= 3; clearance++) {
                    BlockPos pos = new BlockPos(x, walkY + clearance, z);
                    if (!level.m_46805_(pos)) {
                        return false;
                    }
                    BlockState state = level.m_8055_(pos);
                    if (isBreakableMiningBlock(level, pos, state, false)
                            && !hasAdjacentLava(level, pos)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * With stairs going down, the baseY positions one block forward of the corner across the width
     * are the first step, and findFloorHole must not fill them.
     */
    private boolean isIntentionalDownStairFloorOpening(BlockPos floor) {
        if (floor == null || activeArea == null || activeConfig == null
                || !activeConfig.stairs() || !activeConfig.stairsDown()) {
            return false;
        }
        Direction forward = activeArea.facing().m_122434_().m_122479_()
                ? activeArea.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        BlockPos corner = WorkAreaService.genericWorkAreaCornerBlock(activeArea);
        int width = right.m_122434_() == Direction.Axis.X
                ? activeArea.sizeX() : activeArea.sizeZ();
        // The first down step lies one block forward of the corner across the
        // area's width; these floor positions stay open.
        for (int lateral = 0; lateral < width; lateral++) {
            BlockPos firstStep = new BlockPos(
                    corner.m_123341_() + forward.m_122429_() + right.m_122429_() * lateral,
                    activeArea.baseY(),
                    corner.m_123343_() + forward.m_122431_() + right.m_122431_() * lateral);
            if (firstStep.equals(floor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The area counts as cleared only when no minable block remains, no minable ore remains, no
     * ore is remembered, and no floor hole is left. Unloaded positions count as not cleared.
     */
    private boolean isMiningAreaCleared(ServerLevel level) {
        if (activeArea == null) {
            return false;
        }
        if (activeConfig != null && activeConfig.stairs()) {
            if (!isStairCorridorCleared(level)) {
                return false;
            }
        } else {
            for (BlockPos scan : BlockPos.m_121940_(
                    new BlockPos(activeArea.minX(), activeArea.minY(), activeArea.minZ()),
                    new BlockPos(activeArea.maxX(), activeArea.maxY(), activeArea.maxZ()))) {
                BlockPos pos = scan.m_7949_();
                if (!level.m_46805_(pos)) {
                    return false;
                }
                BlockState state = level.m_8055_(pos);
                if (isBreakableMiningBlock(level, pos, state, false) && !hasAdjacentLava(level, pos)) {
                    return false;
                }
            }
        }
        if (activeConfig != null && activeConfig.mineOres()) {
            // Checks against a pickaxe that may still sit in storage, matching how ore was judged
            // during scanning.
            ItemStack pickaxe = availablePickaxe();
            for (BlockPos ore : collectOreBranches(level)) {
                if (isOreTarget(level, ore, level.m_8055_(ore), pickaxe) && !hasAdjacentLava(level, ore)) {
                    return false;
                }
            }
            // Remembered ore that is not currently minable still keeps the
            // area from counting as cleared.
            if (!oreBranchMemory.isEmpty()) {
                return false;
            }
        }
        if (activeConfig != null && activeConfig.fillFloor() && findFloorHole(level, activeArea) != null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first baseY position, scanning x then z, that passes either state check and
     * holds no lava, skipping intentional stair openings.
     */
    private BlockPos findFloorHole(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                BlockPos floor = new BlockPos(x, area.baseY(), z);
                if (isIntentionalDownStairFloorOpening(floor)) {
                    continue;
                }
                BlockState state = level.m_8055_(floor);
                if ((state.m_60795_() || state.m_247087_()) && !level.m_6425_(floor).m_205070_(FluidTags.f_13132_)) {
                    return floor;
                }
            }
        }
        return null;
    }

    /**
     * Tries the four horizontal neighbours of the hole in the plane's order, each shifted by
     * m_7494_, and takes the first that is safe and reachable.
     */
    private boolean prepareFloorFillTask(ServerLevel level, BlockPos floor) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos stand = floor.m_121945_(dir).m_7494_();
            if (isSafeStandPosition(level, stand) && canPathToStand(stand)) {
                mode = Mode.FILL_FLOOR;
                targetBlock = floor.m_7949_();
                standPosition = stand.m_7949_();
                targetHitPoint = Vec3.m_82512_(floor);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks again that the hole is still open and that the recruit still carries the floor item.
     * The faction check comes before extraction so a refused placement uses up nothing.
     */
    private void placeFloorBlock(ServerLevel level) {
        if (targetBlock == null || !hasFloorBlockCarried()) {
            return;
        }
        BlockState current = level.m_8055_(targetBlock);
        if (!current.m_60795_() && !current.m_247087_()) {
            return;
        }
        Item floorItem = floorType.block().m_5456_();
        int slot = recruit.findStorageSlot(slotStack -> slotStack.m_150930_(floorItem));
        if (slot < 0) {
            return;
        }
        if (!FactionService.canModifyBlock(level, recruit, targetBlock)) {
            return;
        }
        ItemStack stack = recruit.getStorage().extractItem(slot, 1, false);
        if (stack.m_41619_()) {
            return;
        }
        level.m_7731_(targetBlock, floorType.block().m_49966_(), 3);
        recruit.triggerWorkAnimation(recruit.adjustWorkTicks(ACTION_TICKS + 2));
        LOGGER.debug("[Miner {}][FILL-FLOOR] area=#{} pos={} block={}",
                recruit.m_20148_(), activeArea.id(), targetBlock, floorType.block());
    }

    /**
     * Moves up to 64 floor items from the chest at chestPos into the recruit's storage; does
     * nothing when no container is there.
     */
    private void fetchFloorBlocks(ServerLevel level) {
        Container chest = chestAt(level, chestPos);
        if (chest == null) {
            return;
        }
        Item floorItem = floorType.block().m_5456_();
        int moved = takeFromContainer(chest, stack -> stack.m_150930_(floorItem), 64);
        LOGGER.debug("[Miner {}][FLOOR-SUPPLY] chest={} item={} moved={}",
                recruit.m_20148_(), chestPos, floorItem, moved);
    }

    private boolean hasFloorBlockCarried() {
        Item item = floorType.block().m_5456_();
        return recruit.findStorageSlot(stack -> stack.m_150930_(item)) >= 0;
    }

    private boolean chestContains(ServerLevel level, BlockPos pos, Item item) {
        Container chest = chestAt(level, pos);
        if (chest == null) {
            return false;
        }
        for (int i = 0; i < chest.m_6643_(); i++) {
            if (chest.m_8020_(i).m_150930_(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves up to wanted matching items from the container into recruit storage. Whatever storage
     * rejects is put back into the slot if it is empty or holds the same item, and the first slot
     * that accepts nothing ends the loop.
     */
    private int takeFromContainer(Container chest, Predicate<ItemStack> predicate, int wanted) {
        int moved = 0;
        for (int slot = 0; slot < chest.m_6643_() && moved < wanted; slot++) {
            ItemStack source = chest.m_8020_(slot);
            if (source.m_41619_() || !predicate.test(source)) {
                continue;
            }
            int take = Math.min(wanted - moved, source.m_41613_());
            ItemStack removed = chest.m_7407_(slot, take);
            ItemStack remainder = recruit.insertIntoStorage(removed);
            int accepted = removed.m_41613_() - remainder.m_41613_();
            moved += accepted;
            if (!remainder.m_41619_()) {
                ItemStack existing = chest.m_8020_(slot);
                if (existing.m_41619_()) {
                    chest.m_6836_(slot, remainder);
                } else if (ItemStack.m_150942_(existing, remainder)) {
                    existing.m_41769_(remainder.m_41613_());
                }
            }
            if (accepted <= 0) {
                break;
            }
        }
        chest.m_6596_();
        return moved;
    }

    /**
     * Storage counts as full when every slot holds something, even partial stacks, or when
     * isWorkStorageFull says so.
     */
    private boolean shouldDeposit() {
        int occupied = 0;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            if (!recruit.getStorage().getStackInSlot(slot).m_41619_()) {
                occupied++;
            }
        }
        return occupied >= recruit.getStorage().getSlots() || recruit.isWorkStorageFull();
    }

    /**
     * Only stacks that isProfessionLoot accepts are moved; tools and floor blocks stay with the
     * recruit.
     */
    private void depositMiningOutput(ServerLevel level) {
        Container chest = chestAt(level, chestPos);
        if (chest == null) {
            return;
        }
        int movedTotal = 0;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack source = recruit.getStorage().getStackInSlot(slot);
            if (source.m_41619_() || !recruit.isProfessionLoot(source)) {
                continue;
            }
            ItemStack remainder = insertIntoContainer(chest, source);
            int moved = source.m_41613_() - remainder.m_41613_();
            if (moved > 0) {
                recruit.getStorage().extractItem(slot, moved, false);
                movedTotal += moved;
            }
        }
        chest.m_6596_();
        LOGGER.debug("[Miner {}][DEPOSIT] area=#{} chest={} moved={}",
                recruit.m_20148_(), activeArea.id(), chestPos, movedTotal);
    }

    /**
     * Works on a copy so the caller's stack is untouched. Each slot takes at most the smaller of
     * the item's and the container's stack limit, and the leftover count is returned.
     */
    private ItemStack insertIntoContainer(Container container, ItemStack stack) {
        ItemStack remainder = stack.m_41777_();
        for (int slot = 0; slot < container.m_6643_() && !remainder.m_41619_(); slot++) {
            if (!container.m_7013_(slot, remainder)) {
                continue;
            }
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) {
                int move = Math.min(remainder.m_41613_(), Math.min(remainder.m_41741_(), container.m_6893_()));
                ItemStack placed = remainder.m_41777_();
                placed.m_41764_(move);
                container.m_6836_(slot, placed);
                remainder.m_41774_(move);
            } else if (ItemStack.m_150942_(existing, remainder)) {
                int max = Math.min(existing.m_41741_(), container.m_6893_());
                int move = Math.min(remainder.m_41613_(), max - existing.m_41613_());
                if (move > 0) {
                    existing.m_41769_(move);
                    remainder.m_41774_(move);
                }
            }
        }
        return remainder;
    }

    private Container chestAt(ServerLevel level, BlockPos pos) {
        return WorkerChestUtil.getChestContainer(level, pos);
    }

    private boolean hasPickaxe() {
        return recruit.ensureMainHandItem(stack -> stack.m_204117_(ItemTags.f_271360_));
    }

    private boolean hasPickaxeAvailable() {
        return recruit.hasMainHandOrStorageItem(stack -> stack.m_204117_(ItemTags.f_271360_));
    }

    /**
     * Prefers the held pickaxe, then the first one in storage, and returns the empty stack if none
     * exists.
     */
    private ItemStack availablePickaxe() {
        ItemStack held = recruit.m_21205_();
        if (!held.m_41619_() && held.m_204117_(ItemTags.f_271360_)) {
            return held;
        }
        int slot = recruit.findStorageSlot(stack -> stack.m_204117_(ItemTags.f_271360_));
        return slot >= 0 ? recruit.getStorage().getStackInSlot(slot) : ItemStack.f_41583_;
    }

    private boolean isMinerWorking() {
        return recruit.m_6084_()
                && recruit.getRecruitProfession() == RecruitProfession.MINER
                && recruit.getRecruitOrder() == RecruitOrder.WORK
                && recruit.canPerformProfessionWorkNow();
    }

    /**
     * The cooldown starts even when the text is blank. A leading "Miner: " (7 characters) is
     * stripped before the text is shown for 100 ticks.
     */
    private void requirementMessage(String message) {
        if (recruit.f_19797_ < nextRequirementChatTick) {
            return;
        }
        nextRequirementChatTick = recruit.f_19797_ + REQUIREMENT_CHAT_COOLDOWN;
        String line = message == null ? "" : message;
        if (line.startsWith("Miner: ")) {
            line = line.substring(7);
        }
        recruit.showHeadChat(line, 100);
    }

    private boolean isSafeStandPosition(ServerLevel level, BlockPos pos) {
        return RecruitPathingUtil.isSafeStand(level, pos);
    }

    /**
     * A stand within 1.6 blocks of the worker needs no path query.
     */
    private boolean canPathToStand(BlockPos stand) {
        if (recruit.m_20183_().m_123314_(stand, 1.6D)) {
            return true;
        }
        return WorkerPathing.canReachStand(recruit, stand);
    }

    private void moveToStand() {
        if (standPosition != null) {
            WorkerPathing.moveToStand(recruit, standPosition, 0.6D);
        }
    }

    private boolean hasAdjacentLava(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (level.m_6425_(pos.m_121945_(direction)).m_205070_(FluidTags.f_13132_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry counts only while its tick is still in the future; purging happens separately at
     * search time.
     */
    private boolean isTemporarilyInvalid(BlockPos pos) {
        Integer until = invalidUntil.get(pos);
        return until != null && until > recruit.f_19797_;
    }

    private void removeExpiredInvalidTargets() {
        invalidUntil.entrySet().removeIf(entry -> entry.getValue() <= recruit.f_19797_);
    }

    /**
     * Resets only the current task and its deferred torch resume. Cooldowns, ore memory, the scan
     * cursor and the area snapshot persist across tasks.
     */
    private void clearTask() {
        mode = null;
        targetReason = null;
        targetBlock = null;
        standPosition = null;
        targetHitPoint = null;
        deferredMineBlock = null;
        deferredMineStand = null;
        deferredMineHitPoint = null;
        deferredMineReason = null;
        actionTicks = 0;
        requiredActionTicks = 0;
        targetTicks = 0;
        pathStallTicks = 0;
        noProgressTicks = 0;
        bestDistanceSqr = Double.MAX_VALUE;
    }

    private enum Mode {
        MINE,
        FILL_FLOOR,
        PLACE_TORCH,
        RETURN_TO_FLOOR,
        FETCH_FLOOR,
        DEPOSIT
    }

    private enum TargetReason {
        EXCAVATION,
        ORE,
        ORE_BRANCH,
        SMART_ACCESS,
        STAIR
    }

    private record TargetAccess(BlockPos stand, Vec3 hitPoint) {
    }

    private record MineCandidate(BlockPos pos, TargetAccess access, TargetReason reason, int priority) {
    }

    private record TorchTask(BlockPos torchPos, BlockPos standPos) {
    }
}
