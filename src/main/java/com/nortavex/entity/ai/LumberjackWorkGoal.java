/*
 * Drives a lumberjack recruit through its assigned lumber areas. It picks the nearest local area
 * and chops one connected log cluster, optionally shearing nearby leaves and stripping each log
 * before cutting it. It replants configured sapling groups only when no tree is left in any area.
 * Task selection fills shared state (activeArea, activeConfig, mode, treeBase, treeLogs,
 * treeLeaves, plantPositions, workTarget), and the per-tick handlers consume and shrink it until
 * the continue check fails. Each tick runs passage handling, then burial rescue, then a chop or
 * plant loop that alternates between walking to a stand and a timed action, while stall tracking
 * abandons and blacklists trees it cannot reach.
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
import com.nortavex.workarea.LumberAreaConfigSavedData;
import com.nortavex.workarea.LumberSaplingType;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

/**
 * All working state lives in instance fields bound to the one recruit given to the constructor, so
 * the chosen area, targets, stall counters, abandon blacklist and notice flags carry across ticks
 * until clearTask or resetNotices resets them.
 */
public class LumberjackWorkGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 120;

    /**
     * A null mode means no task is held; the tick handler returns at once and the continue check
     * stops the goal in that case.
     */
    private enum Mode { CHOP, PLANT }
    /**
     * target is the missing cell nearest the worker and drives walking, facing and the reach
     * check; positions holds every missing cell of the same group, all of which are placed in one
     * planting action.
     */
    private record PlantTask(BlockPos target, List<BlockPos> positions) {}
    private record SaplingClearTask(BlockPos saplingPos, BlockPos obstructionPos) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caps the breadth-first log collection: a connected cluster larger than 192 logs comes back
     * truncated, and the remaining logs are only picked up by a later search once these are gone.
     */
    private static final int MAX_TREE_LOGS = 192;
    /**
     * Caps the leaf set gathered around the tree's logs for shearing; collection stops once 512
     * positions are held.
     */
    private static final int MAX_TREE_LEAVES = 512;
    /**
     * One chop swing lasts this many ticks after adjustWorkTicks, and the block is hit on the
     * CHOP_IMPACT_TICK-th tick of it; with unscaled values the swing starts on tick 1, hits on
     * tick 3 and the cycle restarts after tick 6.
     */
    private static final int CHOP_CYCLE_TICKS = 6;
    private static final int CHOP_IMPACT_TICK = 3;
    /**
     * Ticks the worker must spend in reach, after adjustWorkTicks, before the whole plant group is
     * placed.
     */
    private static final int PLANT_ACTION_TICKS = 10;
    /**
     * Base gap between task searches in the start check; multiplied by five it also throttles the
     * storage trace and supply-wait logs to one per 100 ticks.
     */
    private static final int SEARCH_COOLDOWN_TICKS = 20;
    private static final int DEBUG_HEARTBEAT_TICKS = 20;
    /**
     * 4.0 means two blocks horizontally between the worker and the block centre. The live check
     * adds CHOP_REACH_EPSILON_SQR for 4.25 (about 2.06 blocks), while stand planning uses the bare
     * 4.0, so a worker centred on a planned stand passes the live check with slack.
     */
    private static final double CHOP_HORIZONTAL_REACH_SQR = 4.0;
    private static final double CHOP_APPROACH_HORIZONTAL_SQR = 4.0;
    /**
     * The direct move-control nudge onto a stand is only tried when the stand is within two blocks
     * horizontally.
     */
    private static final double CHOP_FINAL_NUDGE_TO_STAND_SQR = 4.0;
    private static final double CHOP_REACH_EPSILON_SQR = 0.25;
    // Stuck / unreachable-tree handling.
    // Sample the worker's position every 20 ticks; if displacement stays below
    // STALL_MOVE_EPSILON_SQR for STALL_UNBLOCK_TICKS in a row, opportunistically
    // clear leaf/grass/small-plant obstructions overlapping the worker / stand /
    // path. If still no progress after STALL_REPATH_TICKS, force a fresh path.
    // After STALL_ABANDON_TICKS of no progress (or APPROACH_HARD_CAP_TICKS of
    // approaching), blacklist this tree + leftover logs for ABANDON_COOLDOWN_TICKS.
    private static final int STALL_SAMPLE_TICKS = 20;
    /**
     * 0.16 is a squared distance: moving less than 0.4 blocks between two 20-tick samples counts
     * the whole interval as no progress.
     */
    private static final double STALL_MOVE_EPSILON_SQR = 0.16;
    private static final int STALL_UNBLOCK_TICKS = 40;
    private static final int STALL_REPATH_TICKS = 100;
    private static final int STALL_ABANDON_TICKS = 240;
    private static final int APPROACH_HARD_CAP_TICKS = 900;
    /**
     * Leaf-clearing impacts that fail this many times without an intervening stall reset make the
     * worker abandon the tree.
     */
    private static final int MAX_FAILED_ACTIONS = 3;
    private static final int ABANDON_COOLDOWN_TICKS = 1200;
    // Approach leaf-occlusion scans are throttled to this interval and cached in between.
    private static final int APPROACH_LEAF_SCAN_INTERVAL = 10;
    /**
     * Three blocks, measured in 3D from the worker to the block centre, unlike the chop check
     * which splits horizontal and vertical reach.
     */
    private static final double PLANT_REACH_SQR = 9.0;
    /**
     * Areas whose centre lies more than 64 blocks from the worker are ignored when choosing work.
     */
    private static final double MAX_LUMBER_WORK_AREA_DISTANCE_SQR = 64.0 * 64.0;
    /**
     * Chop targets up to seven blocks above the worker's feet (and two below) are in reach;
     * anything higher needs a raised ground stand or the pillar helper.
     */
    private static final int NORMAL_VERTICAL_REACH = 7;
    /**
     * Logs at least three blocks above treeBase count as raised: stand searches try a cell
     * directly underneath first, and the approach leaf scan also looks for leaves in that column.
     */
    private static final int DIRECT_UNDER_FROM_LOG_INDEX = 3;
    /**
     * 2.56 is 1.6 blocks squared: once navigation has finished within this horizontal distance of
     * the under-stand, the worker keeps its position if the raised log is in reach.
     */
    private static final double DIRECT_UNDER_ARRIVAL_SQR = 2.56;
    /**
     * More than ten saplings in the lowest three layers of an area raise the too-many-saplings
     * head chat.
     */
    private static final int TOO_MANY_SAPLINGS = 10;
    private static final int SAPLING_CLEAR_RADIUS = 1;
    private static final int SAPLING_CLEAR_SIDE_HEIGHT = 6;
    private static final int SAPLING_CLEAR_COLUMN_HEIGHT = 7;

    private final RecruitEntity recruit;

    private WorkAreaSavedData.WorkArea activeArea;
    private LumberAreaConfigSavedData.Config activeConfig;
    private LumberSaplingType selectedSapling;
    /**
     * The feet cell that findTreeGround finds below the lowest log, which for a trunk on solid
     * ground is the root log's own cell; its Y sets the stand height for stand searches and marks
     * the root layer in breakCurrentLog.
     */
    private BlockPos treeBase;

    private BlockPos saplingAnchor;
    /**
     * In CHOP mode the current leaf or log; in PLANT mode the nearest missing sapling cell of the
     * group.
     */
    private BlockPos workTarget;
    /**
     * Cached stand cell for the current target, reused while isReusableChopStand still accepts it;
     * cleared on every target change and by stall handling so a fresh one is chosen.
     */
    private BlockPos chopStandPos;
    private Mode mode;
    /**
     * Counts ticks into the current swing or planting action; reset to zero whenever the worker
     * has to move instead of act.
     */
    private int actionTicks;
    private int nextSearchTick;
    /**
     * Makes the impact of a chop cycle fire once even if actionTicks is still at the impact tick.
     */
    private boolean brokeBlockThisCycle;
    /**
     * Start one heartbeat in the past so the first state and move logs are written at once.
     */
    private int lastChopDebugTick = -DEBUG_HEARTBEAT_TICKS;
    private int lastMoveDebugTick = -DEBUG_HEARTBEAT_TICKS;
    /**
     * Position and tick of the last stall sample; null means sampling restarts on the next
     * handleApproachStall call.
     */
    private Vec3 stallSamplePos;
    private int stallSampleTick;
    /**
     * Ticks added up over consecutive samples in which the worker moved less than the epsilon.
     */
    private int noProgressTicks;
    /**
     * Counts handleApproachStall calls since the last reset, at most one per chop tick, for the
     * 900-tick hard cap.
     */
    private int approachTicks;
    private int failedActions;
    /**
     * Limits the forced repath to once per stall streak; cleared when the worker moves again.
     */
    private boolean repathedThisStall;
    /**
     * Notice flags keep each head-chat line to once until its condition clears or work stops.
     */
    private boolean missingAxeNotified;
    private boolean missingSaplingNotified;
    private boolean tooManySaplingsNotified;
    /**
     * Approach leaf scans run no more often than every ten ticks; cachedApproachLeaf holds the
     * last result in between and is dropped on every target change.
     */
    private int nextApproachLeafScanTick;
    private BlockPos cachedApproachLeaf;
    /**
     * Log position mapped to the tick until which findTreeInArea skips any cluster containing it;
     * expired entries are pruned in isAbandoned.
     */
    private final Map<BlockPos, Integer> abandonedLogsUntil = new HashMap<>();

    /**
     * Logs of the selected tree, bottom-up, consumed from the front as they are cut; an empty list
     * makes the continue check end the chop task.
     */
    private final List<BlockPos> treeLogs = new ArrayList<>();
    /**
     * Leaves to shear before any log is cut, lowest first; filled only when the area config asks
     * for leaf shearing.
     */
    private final List<BlockPos> treeLeaves = new ArrayList<>();
    /**
     * Cells of the current planting group; cleared after the planting action so the continue check
     * ends the goal.
     */
    private final List<BlockPos> plantPositions = new ArrayList<>();

    public LumberjackWorkGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Claims movement, look and jump control for this goal.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Start check. It yields to the pillar helper, the distant-unit optimizer and the search
     * cooldown, stands aside while Storage holds a supply the lumberjack lacks, and otherwise runs
     * findTask, whose success starts the goal and leaves the task state ready for start and tick.
     */
    @Override
    public boolean m_8036_() {
        if (recruit.getLumberjackPillar().isActive() || recruit.getLumberjackPillar().isBuildBackedOff(recruit)) return false;
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        // Leaving lumberjack work drops any task and re-arms the head-chat notices so they can be
        // said again later.
        if (!isLumberjackWorking() || !(recruit.m_9236_() instanceof ServerLevel level)) {
            clearTask();
            resetNotices();
            return false;
        }
        // No block-breaking work is chosen while the Forge mob-griefing event denies it for this
        // recruit.
        if (!ForgeEventFactory.getMobGriefingEvent(level, recruit)) return false;
        if (recruit.f_19797_ < nextSearchTick) return false;
        // The cooldown is set before searching, so a failed search is not retried for at least the
        // adjusted 20 ticks.
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
        // Diagnostics run once per 100 ticks; the field starts at -100 so the first call logs
        // immediately.
        if (recruit.f_19797_ - lastStorageTraceTick >= SEARCH_COOLDOWN_TICKS * 5) {
            lastStorageTraceTick = recruit.f_19797_;
            if (recruit.m_20194_() != null && recruit.getOwnerUUID() != null) {
                String dimension = level.m_46472_().m_135782_().toString();
                List<WorkAreaSavedData.WorkArea> traceAreas = WorkAreaSavedData.get(recruit.m_20194_())
                        .getAreas(recruit.getOwnerUUID(), dimension)
                        .stream()
                        .filter(area -> area.type() == WorkAreaType.LUMBER)
                        .filter(area -> area.allowsWorker(recruit.m_20148_()))
                        .filter(this::isLocalLumberArea)
                        .toList();
                for (WorkAreaSavedData.WorkArea area : traceAreas) {
                    LOGGER.debug("[LJ-AXE-TRACE {}][WORK-GOAL-TREE] area={} hasTreeInArea={} workerHasAxe={} workerPos={}",
                            recruit.m_20148_(),
                            area.id(),
                            hasTreeInArea(level, area),
                            hasAxeAvailable(),
                            recruit.m_20183_());
                }
            }
            RecruitStorageGoal.logLumberjackStorageDiagnostics(level, recruit);
        }
        // Supplies the lumberjack needs are available in Storage: yield profession work
        // before task selection so the Storage goal can fetch them.
        String availableSupply = RecruitStorageGoal.availableLumberjackSupplyNeedLabel(level, recruit);
        if (availableSupply != null) {
            // The held work tool or sapling is stowed before yielding, so the Storage goal starts
            // with a free hand.
            stowIdleWorkItem();
            if (recruit.f_19797_ - lastSupplyDebugTick >= SEARCH_COOLDOWN_TICKS) {
                lastSupplyDebugTick = recruit.f_19797_;
                LOGGER.debug("[Lumberjack {}][STORAGE-PREFLIGHT] missing={} available in Storage -> yielding profession work before task selection", recruit.m_20148_(), availableSupply);
            }
            return false;
        }
        // A failed search also stows the work item, so an idle lumberjack does not keep holding an
        // axe or sapling.
        boolean found = findTask(level);
        if (!found) {
            stowIdleWorkItem();
        }
        return found;
    }

    /**
     * Continue check. It ends the goal when the pillar has backed off (abandoning a tree in
     * progress), while the pillar is cleaning, when the optimizer or the mob-griefing event says
     * stop, or when the task state no longer supports the current mode.
     */
    @Override
    public boolean m_8045_() {
        if (recruit.getLumberjackPillar().isBuildBackedOff(recruit)) {
            // Abandoning blacklists the remaining logs and asks the pillar to clean up, so backing
            // off does not leave a half-cut tree to be chosen again at once.
            if (mode == Mode.CHOP && !treeLogs.isEmpty()) abandonCurrentTree();
            return false;
        }
        if (recruit.getLumberjackPillar().isCleaning()) return false;
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        if (!(isLumberjackWorking() && activeArea != null && activeConfig != null && mode != null
                && recruit.m_9236_() instanceof ServerLevel level
                && ForgeEventFactory.getMobGriefingEvent(level, recruit))) {
            LOGGER.debug("[Lumberjack {}][GOAL-CONTINUE] false before mode check | working={} area={} config={} mode={} mobGriefing={}",
                    recruit.m_20148_(),
                    isLumberjackWorking(),
                    activeArea != null ? activeArea.id() : -1,
                    activeConfig != null,
                    mode,
                    recruit.m_9236_() instanceof ServerLevel sl && ForgeEventFactory.getMobGriefingEvent(sl, recruit));
            return false;
        }
        // CHOP continues while logs remain and hasAxe succeeds; tickChopping empties treeLogs to
        // stop. PLANT needs replanting still enabled, a target, cells left and at least one
        // sapling, and it ends after one action because tickPlanting empties plantPositions.
        boolean canContinue = switch (mode) {
            case CHOP -> treeBase != null && !treeLogs.isEmpty() && hasAxe();
            case PLANT -> activeConfig.replant() && selectedSapling != null && workTarget != null
                    && !plantPositions.isEmpty() && countSaplings(selectedSapling.saplingItem()) > 0;
        };
        if (!canContinue) {
            LOGGER.debug("[Lumberjack {}][GOAL-CONTINUE] false | mode={} area=#{} treeBase={} target={} logs={} leaves={} axe={} replant={} selectedSapling={} plantPositions={}",
                    recruit.m_20148_(),
                    mode,
                    activeArea.id(),
                    treeBase,
                    workTarget,
                    treeLogs.size(),
                    treeLeaves.size(),
                    hasAxe(),
                    activeConfig.replant(),
                    selectedSapling,
                    plantPositions.size());
        }
        return canContinue;
    }

    /**
     * Start: resets the action cycle, prepares the main hand for the mode, and issues the first
     * movement at once instead of waiting for the periodic re-path in the tick.
     */
    @Override
    public void m_8056_() {
        actionTicks = 0;
        brokeBlockThisCycle = false;
        if (mode == Mode.CHOP) {
            // Only the main-hand handling of hasAxe matters here; its result is discarded.
            hasAxe();
            LOGGER.debug("[Lumberjack {}][CHOP-START] area=#{} workerPos={} treeBase={} target={} logs={} leaves={} mainHand={} replant={} shearLeaves={} strippedLog={}",
                    recruit.m_20148_(),
                    activeArea != null ? activeArea.id() : -1,
                    recruit.m_20183_(),
                    treeBase,
                    workTarget,
                    treeLogs.size(),
                    treeLeaves.size(),
                    recruit.m_21205_(),
                    activeConfig != null && activeConfig.replant(),
                    activeConfig != null && activeConfig.shearLeaves(),
                    activeConfig != null && activeConfig.strippedLog());
        } else if (mode == Mode.PLANT) {
            equipSelectedSapling();
        }
        if (recruit.m_9236_() instanceof ServerLevel level) {
            moveToTarget(level);
        }
    }

    /**
     * Stop: halts navigation, asks an active pillar to clean up, drops all task state and delays
     * the next search.
     */
    @Override
    public void m_8041_() {
        if (mode == Mode.CHOP) {
            LOGGER.debug("[Lumberjack {}][CHOP-STOP] area=#{} workerPos={} treeBase={} target={} logsRemaining={} leavesRemaining={} navDone={} onGround={}",
                    recruit.m_20148_(),
                    activeArea != null ? activeArea.id() : -1,
                    recruit.m_20183_(),
                    treeBase,
                    workTarget,
                    treeLogs.size(),
                    treeLeaves.size(),
                    recruit.m_21573_().m_26571_(),
                    recruit.m_20096_());
        }
        recruit.m_21573_().m_26573_();
        if (recruit.getLumberjackPillar().isActive()) recruit.getLumberjackPillar().requestCleanup();
        clearTask();
        // Math.max keeps a longer cooldown that is already pending; otherwise the next search
        // waits at least 8 ticks.
        nextSearchTick = Math.max(nextSearchTick, recruit.f_19797_ + 8);
    }

    /**
     * Per-tick work. An active pillar takes over chopping; otherwise passage handling runs first,
     * then burial rescue, then the chop or plant loop.
     */
    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || mode == null) return;
        if (recruit.getLumberjackPillar().isActive()) {
            // While the pillar is active but not ready for work, the swing and stall counters are
            // held at zero, so neither a half swing nor the waiting time carries over.
            if (!recruit.getLumberjackPillar().isWorking()) {
                actionTicks = 0;
                resetApproachStall();
                return;
            }
            tickChopping(level);
            return;
        }
        // Passage target is the cached stand, or else the target's column at tree-base height; for
        // example workTarget (10, 72, 5) with treeBase at Y 64 gives (10, 64, 5). With no treeBase
        // the worker's own Y is used.
        BlockPos passageTarget = chopStandPos != null
                ? chopStandPos
                : workTarget == null
                ? null
                : new BlockPos(workTarget.m_123341_(),
                        treeBase != null ? treeBase.m_123342_() : recruit.m_20183_().m_123342_(),
                        workTarget.m_123343_());
        // While servicePassage reports that it is handling the route, the action and stall
        // counters are reset and a fresh stall sample is taken, so time spent in the passage does
        // not count as being stuck.
        if (WorkerPathing.servicePassage(recruit, passageTarget)) {
            actionTicks = 0;
            noProgressTicks = 0;
            approachTicks = 0;
            stallSamplePos = recruit.m_20182_();
            stallSampleTick = recruit.f_19797_;
            return;
        }
        // Runs before the action so that a worker stuck inside a log or leaf is freed before it
        // tries to reach anything.
        rescueIfBuried(level);
        if (mode == Mode.CHOP) {
            tickChopping(level);
        } else {
            tickPlanting(level);
        }
    }

    /**
     * One tick of the chop loop. Steps run in priority order, each able to return early: validate
     * the target, let the pillar raise or focus, handle targets above normal reach, deal with a
     * blocking leaf, move under a raised log, approach until in reach with a clear line, and
     * finally run the timed swing. The swing's impact cuts, strips or shears, then advances to the
     * next target.
     */
    private void tickChopping(ServerLevel level) {
        // If the target is gone and nothing else is left, clearing treeLogs makes the continue
        // check fail and ends the task.
        if ((workTarget == null || !isCurrentChopTargetValid(level)) && !advanceChopTarget(level)) {
            treeLogs.clear();
            return;
        }
        LumberjackPillar pillar = recruit.getLumberjackPillar();
        // When the pillar is working but cannot reach the target from its current height, it is
        // raised; if raising fails, the pillar is asked to clean up.
        if (pillar.isWorking() && !pillar.canWorkAt(workTarget)) {
            if (!pillar.raiseToward(recruit, workTarget)) pillar.requestCleanup();
            actionTicks = 0;
            return;
        }
        if (pillar.isWorking()) {
            pillar.focusOn(workTarget);
        }
        // Only reached without a pillar and for targets more than seven blocks above the feet. A
        // reusable or newly found ground stand is walked to first, and the pillar is prepared only
        // when no such stand exists.
        if (!pillar.isActive() && workTarget.m_123342_() - recruit.m_20183_().m_123342_() > NORMAL_VERTICAL_REACH) {
            if (!isReusableChopStand(level, chopStandPos, workTarget)) {
                chopStandPos = findGroundStandPosition(level, workTarget);
            }
            if (isReusableChopStand(level, chopStandPos, workTarget)) {
                if (handleApproachStall(level)) { abandonCurrentTree(); return; }
                // Movement is re-issued when navigation has finished or every 12 ticks, so a
                // stalled path gets refreshed without recomputing a path on every tick.
                if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 12 == 0) moveToTarget(level);
                actionTicks = 0;
                return;
            }
            // When prepare reports that it has taken over, the stall counters are reset so pillar
            // work does not count as being stuck.
            if (pillar.prepare(recruit, level, activeArea, treeBase, treeLogs, workTarget)) {
                actionTicks = 0;
                resetApproachStall();
                return;
            }
            // Not enough pillar material carried while Storage can supply what is
            // missing: drop the tree so the Storage goal can run.
            if (pillar.requiredMaterials() > LumberjackPillar.countMaterials(recruit)
                    && RecruitStorageGoal.availableLumberjackSupplyNeedLabel(level, recruit) != null) {
                treeLogs.clear();
                return;
            }
        }
        BlockPos blockingLeaf = findBlockingLeaf(level, workTarget);
        // The first leaf found on the line is followed back toward the worker, so the nearest
        // obstruction is cleared first.
        blockingLeaf = resolveFrontmostBlockingLeaf(level, blockingLeaf);
        debugChopState(level, blockingLeaf);
        // If the pillar cannot face the leaf, the tree is given up rather than swinging at a block
        // it cannot reach.
        if (pillar.isWorking() && blockingLeaf != null && !pillar.focusOn(blockingLeaf)) {
            abandonCurrentTree();
            actionTicks = 0;
            return;
        }
        // A leaf out of reach from the ground is approached from a leaf-clearing stand; if none
        // exists, a smart approach to the leaf's column is used instead.
        if (blockingLeaf != null && !isWithinChopReach(blockingLeaf) && !pillar.isWorking()) {
            if (handleApproachStall(level)) { abandonCurrentTree(); return; }
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 12 == 0) {
                if (!moveToBlockingLeaf(level, blockingLeaf)) {
                    moveTowardSmart(blockingLeaf);
                }
            }
            actionTicks = 0;
            brokeBlockThisCycle = false;
            return;
        }
        // Runs only when no leaf is in the way; true means the worker is still moving to the cell
        // under a raised log, so the swing waits.
        if (!pillar.isActive() && blockingLeaf == null && moveUnderRaisedLogIfNeeded(level, workTarget)) {
            if (handleApproachStall(level)) { abandonCurrentTree(); return; }
            actionTicks = 0;
            brokeBlockThisCycle = false;
            return;
        }
        // The blocking leaf, when present, is the block to face and hit this cycle instead of the
        // log.
        BlockPos interactionTarget = blockingLeaf != null ? blockingLeaf : workTarget;
        recruit.m_21563_().m_24946_(interactionTarget.m_123341_() + 0.5,
                interactionTarget.m_123342_() + 0.5,
                interactionTarget.m_123343_() + 0.5);
        boolean clearInteraction = RecruitPathingUtil.hasClearBlockInteraction(level, recruit, interactionTarget);
        boolean normalReach = isWithinChopReach(interactionTarget);
        // Both conditions are required: being in reach with something between eye and block still
        // counts as not ready.
        if (!(normalReach && clearInteraction)) {
            if (handleApproachStall(level)) { abandonCurrentTree(); return; }
            // On the pillar the worker cannot walk, so it only waits; stall tracking still runs
            // and can abandon the tree.
            if (pillar.isWorking()) {
                actionTicks = 0;
                brokeBlockThisCycle = false;
                return;
            }
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 12 == 0) {
                if (blockingLeaf != null) {
                    if (!moveToBlockingLeaf(level, blockingLeaf)) {
                        moveTowardSmart(blockingLeaf);
                    }
                } else {
                    moveToTarget(level);
                }
            }
            actionTicks = 0;
            brokeBlockThisCycle = false;
            return;
        }
        // Navigation is stopped during the swing so the worker stays in place while the block is
        // hit.
        recruit.m_21573_().m_26573_();
        actionTicks++;
        int chopCycleTicks = recruit.adjustWorkTicks(CHOP_CYCLE_TICKS);
        // Example: if adjustWorkTicks returns 6 and 3, the impact lands on tick 3 and the cycle
        // resets on tick 6. An adjusted impact of 0 is raised to 1, and one longer than the cycle
        // is capped to the cycle's last tick so it still fires.
        int chopImpactTick = Math.min(chopCycleTicks, Math.max(1, recruit.adjustWorkTicks(CHOP_IMPACT_TICK)));
        if (actionTicks == 1) {
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            recruit.triggerWorkAnimation(chopCycleTicks);
        }
        if (actionTicks == chopImpactTick && !brokeBlockThisCycle) {
            brokeBlockThisCycle = true;
            // A cleared leaf resets the stall counters; a failed clear counts toward
            // MAX_FAILED_ACTIONS, and the third failure without a reset abandons the tree. Either
            // way the cycle restarts so the next tick checks for leaves again.
            if (blockingLeaf != null) {
                if (clearBlockingLeaf(level, blockingLeaf)) {
                    resetApproachStall();
                } else if (++failedActions >= MAX_FAILED_ACTIONS) {
                    abandonCurrentTree();
                    return;
                }
                actionTicks = 0;
                brokeBlockThisCycle = false;
                return;
            }
            BlockState state = level.m_8055_(workTarget);
            // A leaf target only exists when leaf shearing is on, and it is broken as a leaf.
            if (state.m_204336_(BlockTags.f_13035_)) {
                shearCurrentLeaf(level);
            } else if (state.m_204336_(BlockTags.f_13106_)) {
                // With stripping enabled the first impact on a log only strips it and restarts the
                // cycle; the next impact finds the stripped form, which has no further stripped
                // state, and cuts it.
                if (stripCurrentLogBeforeCut(level)) {
                    resetApproachStall();
                    actionTicks = 0;
                    brokeBlockThisCycle = false;
                    return;
                }
                breakCurrentLog(level);
            }
            resetApproachStall();
            // After the impact, advance to the next leaf or log of the same tree.
            advanceChopTarget(level);
        }
        // Resets the cycle once the adjusted cycle length has passed, whether or not the impact
        // already fired.
        if (actionTicks >= chopCycleTicks) {
            actionTicks = 0;
            brokeBlockThisCycle = false;
        }
    }

    /**
     * Heartbeat log of the chop state, at most once per 20 ticks; with no target it reports
     * sentinel values (Integer.MIN_VALUE vertical, -1 distances) instead of failing.
     */
    private void debugChopState(ServerLevel level, BlockPos blockingLeaf) {
        if (recruit.f_19797_ - lastChopDebugTick < DEBUG_HEARTBEAT_TICKS) return;
        lastChopDebugTick = recruit.f_19797_;
        BlockState targetState = workTarget != null && level.m_46805_(workTarget)
                ? level.m_8055_(workTarget)
                : Blocks.f_50016_.m_49966_();
        int vertical = workTarget != null ? workTarget.m_123342_() - recruit.m_20183_().m_123342_() : Integer.MIN_VALUE;
        double horizontalSqr = workTarget != null ? horizontalDistanceSqr(workTarget) : -1.0;
        double distanceSqr = workTarget != null
                ? recruit.m_20275_(workTarget.m_123341_() + 0.5, workTarget.m_123342_() + 0.5, workTarget.m_123343_() + 0.5)
                : -1.0;
        boolean targetWithinReach = workTarget != null && isWithinChopReach(workTarget);
        boolean leafWithinReach = blockingLeaf != null && isWithinChopReach(blockingLeaf);
        Path navPath = recruit.m_21573_().m_26570_();
        LOGGER.debug("[Lumberjack {}][CHOP-STATE] tick={} area=#{} workerPos={} precisePos=({}, {}, {}) target={} targetBlock={} vertical={} horizontalSqr={} distanceSqr={} withinReach={} blockingLeaf={} leafWithinReach={} stand={} navDone={} pathPresent={} pathExact={} onGround={} actionTicks={} logs={} leaves={} mainHand={}",
                recruit.m_20148_(),
                recruit.f_19797_,
                activeArea != null ? activeArea.id() : -1,
                recruit.m_20183_(),
                String.format("%.2f", recruit.m_20185_()),
                String.format("%.2f", recruit.m_20186_()),
                String.format("%.2f", recruit.m_20189_()),
                workTarget,
                targetState.m_60734_(),
                vertical,
                String.format("%.2f", horizontalSqr),
                String.format("%.2f", distanceSqr),
                targetWithinReach,
                blockingLeaf,
                leafWithinReach,
                chopStandPos,
                recruit.m_21573_().m_26571_(),
                navPath != null,
                navPath != null && navPath.m_77403_(),
                recruit.m_20096_(),
                actionTicks,
                treeLogs.size(),
                treeLeaves.size(),
                recruit.m_21205_());
    }

    /**
     * Shared throttle for the movement, leaf and area-skip logs: returns true at most once per 10
     * ticks and records the time, so when several callers log in the same window only the first is
     * written.
     */
    private boolean shouldLogMoveDebug() {
        if (recruit.f_19797_ - lastMoveDebugTick < DEBUG_HEARTBEAT_TICKS / 2) {
            return false;
        }
        lastMoveDebugTick = recruit.f_19797_;
        return true;
    }

    /**
     * One tick of planting: step out of any planting column, approach to within three blocks with
     * a clear line, then after the adjusted action time place the group and end the task.
     */
    private void tickPlanting(ServerLevel level) {
        if (workTarget == null) return;
        // Aims low in the cell, 0.35 above its floor, where the sapling will sit.
        recruit.m_21563_().m_24946_(workTarget.m_123341_() + 0.5, workTarget.m_123342_() + 0.35, workTarget.m_123343_() + 0.5);
        // A worker standing in a planting column would make plantConfiguredGroup skip that cell,
        // or abort a 2×2 group, so it steps out before acting.
        if (isWorkerInAnyPlantColumn()) {
            actionTicks = 0;
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 12 == 0) stepOutOfPlantColumns(level);
            return;
        }
        boolean clearPlantInteraction = RecruitPathingUtil.hasClearBlockInteraction(level, recruit, workTarget);
        if (!(isWithinPlantReach(workTarget) && clearPlantInteraction)) {
            actionTicks = 0;
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 12 == 0) moveToTarget(level);
            return;
        }
        recruit.m_21573_().m_26573_();
        actionTicks++;
        int plantActionTicks = recruit.adjustWorkTicks(PLANT_ACTION_TICKS);
        if (actionTicks == 1) {
            // The sapling is put in hand again on the first action tick in case the hand changed
            // since start.
            equipSelectedSapling();
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            recruit.triggerWorkAnimation(plantActionTicks);
        }
        if (actionTicks >= plantActionTicks) {
            // plantPositions is cleared whether or not every cell was planted, so the continue
            // check ends the goal; unplanted cells are picked up by a later search.
            plantConfiguredGroup(level);
            plantPositions.clear();
        }
    }

    private void tickSaplingClearing(ServerLevel level) {
        if (workTarget == null || saplingAnchor == null || !isSaplingGrowthObstruction(level, saplingAnchor, workTarget)) {
            workTarget = null;
            return;
        }
        recruit.m_21563_().m_24950_(workTarget.m_123341_() + 0.5,
                workTarget.m_123342_() + 0.5,
                workTarget.m_123343_() + 0.5,
                20.0F,
                recruit.m_8132_());
        boolean clearInteraction = RecruitPathingUtil.hasClearBlockInteraction(level, recruit, workTarget);
        if (!(isWithinChopReach(workTarget) && clearInteraction)) {
            chopStandPos = findGroundStandPosition(level, workTarget);
            actionTicks = 0;
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 12 == 0) moveToTarget(level);
            return;
        }
        recruit.m_21573_().m_26573_();
        actionTicks++;
        int duration = recruit.adjustWorkTicks(CHOP_CYCLE_TICKS);
        int impact = Math.min(duration, Math.max(1, recruit.adjustWorkTicks(CHOP_IMPACT_TICK)));
        if (actionTicks == 1) {
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            recruit.triggerWorkAnimation(duration);
        }
        if (actionTicks >= impact) {
            clearSaplingGrowthObstruction(level, saplingAnchor, workTarget);
            actionTicks = 0;
            workTarget = null;
        }
    }

    /**
     * All four conditions must hold; the start check clears the task and the notices when any of
     * them fails.
     */
    private boolean isLumberjackWorking() {
        return recruit.m_6084_()
                && recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK
                && recruit.getRecruitOrder() == RecruitOrder.WORK
                && recruit.canPerformProfessionWorkNow();
    }

    /**
     * Goes through ensureMainHandItem with the axe predicate, so besides answering it handles the
     * main hand; several callers use it only for that and discard the result.
     */
    private boolean hasAxe() {
        return recruit.ensureMainHandItem(LumberjackWorkGoal::isAxeStack);
    }

    /** Same predicate as {@link #hasAxe()} but does NOT swap; an axe in the main hand
     *  or in storage counts as available. */
    private boolean hasAxeAvailable() {
        return recruit.hasMainHandOrStorageItem(LumberjackWorkGoal::isAxeStack);
    }

    /**
     * A null or empty stack is never an axe; otherwise either membership in the item tag or an
     * AxeItem item is enough.
     */
    private static boolean isAxeStack(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && (stack.m_204117_(ItemTags.f_271207_) || stack.m_41720_() instanceof AxeItem);
    }

    private boolean hasShearsAvailable() {
        if (recruit.m_21205_().m_150930_(Items.f_42574_)) return true;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            if (recruit.getStorage().getStackInSlot(slot).m_150930_(Items.f_42574_)) {
                return true;
            }
        }
        return false;
    }

    private boolean areaHasLeaves(ServerLevel level, WorkAreaSavedData.WorkArea area) {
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

    private boolean equipShears() {
        return recruit.ensureMainHandItem(stack -> stack.m_150930_(Items.f_42574_));
    }

    /**
     * False with no sapling selected; otherwise ensureMainHandItem with the sapling type's
     * matcher.
     */
    private boolean equipSelectedSapling() {
        return selectedSapling != null && recruit.ensureMainHandItem(selectedSapling::matches);
    }

    private boolean isWithinPlantReach(BlockPos pos) {
        return recruit.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= PLANT_REACH_SQR;
    }

    /**
     * Example: feet at Y 64 and a target at Y 71 give vertical 7 and pass, while Y 72 fails; a
     * target two blocks below passes and three below fails. Horizontal reach is measured from the
     * worker's exact position to the block centre and allows up to 4.25 squared.
     */
    private boolean isWithinChopReach(BlockPos pos) {
        int vertical = pos.m_123342_() - recruit.m_20183_().m_123342_();
        return vertical <= NORMAL_VERTICAL_REACH
                && vertical >= -2
                && horizontalDistanceSqr(pos) <= CHOP_HORIZONTAL_REACH_SQR + CHOP_REACH_EPSILON_SQR;
    }

    /**
     * Squared X/Z distance from the worker's exact position to the block's centre column.
     */
    private double horizontalDistanceSqr(BlockPos pos) {
        double dx = pos.m_123341_() + 0.5 - recruit.m_20185_();
        double dz = pos.m_123343_() + 0.5 - recruit.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Movement for the current target. In CHOP it walks to a strict stand, with a direct
     * move-control nudge when the path stops short; with no stand it uses a smart approach and
     * adopts the chosen end point as the stand. In PLANT it delegates to
     * WorkerPathing.moveToStand.
     */
    private void moveToTarget(ServerLevel level) {
        if (workTarget == null) {
            if (mode == Mode.CHOP) {
                LOGGER.debug("[Lumberjack {}][CHOP-MOVE] move requested with null workTarget", recruit.m_20148_());
            }
            return;
        }
        if (mode == Mode.CHOP) {
            // The cached stand is kept while it is still walkable, in reach and has a clear line;
            // otherwise a new one is searched.
            if (!isReusableChopStand(level, chopStandPos, workTarget)) {
                chopStandPos = findGroundStandPosition(level, workTarget);
            }
            if (chopStandPos != null) {
                BlockPos strictStand = chopStandPos;
                // Passage handling takes priority; while it is busy no path is issued on this
                // call.
                if (WorkerPathing.servicePassage(recruit, strictStand)) return;
                double standX = strictStand.m_123341_() + 0.5;
                double standY = strictStand.m_123342_();
                double standZ = strictStand.m_123343_() + 0.5;
                double standDx = standX - recruit.m_20185_();
                double standDz = standZ - recruit.m_20189_();
                double standHorizontalSqr = standDx * standDx + standDz * standDz;
                // A height tolerance of 1.1 accepts a stand one block above or below the worker's
                // current Y.
                boolean sameStandHeight = Math.abs(recruit.m_20186_() - standY) <= 1.1;
                // If pathfinding reports completion but the worker is still outside reach,
                // the path ended a block or two short of the stand. Instead of asking the
                // pathfinder again, steer the move control straight onto the known stand
                // when the walk segment to it is clear.
                boolean finalNudge = !isWithinChopReach(workTarget)
                        && sameStandHeight
                        && standHorizontalSqr <= CHOP_FINAL_NUDGE_TO_STAND_SQR
                        && (recruit.m_21573_().m_26571_() || standHorizontalSqr <= 1.0)
                        && hasClearWalkSegment(level, standX, standY, standZ);
                boolean directAccepted = false;
                // The nudge drives the move control straight at the stand centre; otherwise a
                // navigation path is requested, and whether it was accepted is only used for the
                // debug log.
                if (finalNudge) {
                    recruit.m_21566_().m_6849_(standX, standY, standZ, 0.6);
                } else {
                    directAccepted = recruit.m_21573_().m_26519_(standX, standY, standZ, 0.6);
                }
                if (shouldLogMoveDebug()) {
                    Path navPath = recruit.m_21573_().m_26570_();
                    LOGGER.debug("[Lumberjack {}][CHOP-MOVE-STRICT] workerPos={} target={} stand={} directAccepted={} finalNudge={} standHorizontalSqr={} horizontalToTargetSqr={} withinReach={} navDone={} pathPresent={} pathExact={}",
                            recruit.m_20148_(),
                            recruit.m_20183_(),
                            workTarget,
                            strictStand,
                            directAccepted,
                            finalNudge,
                            standHorizontalSqr,
                            horizontalDistanceSqr(workTarget),
                            isWithinChopReach(workTarget),
                            recruit.m_21573_().m_26571_(),
                            navPath != null,
                            navPath != null && navPath.m_77403_());
                    if (finalNudge) {
                        LOGGER.debug("[Lumberjack {}][CHOP-FINAL-NUDGE] workerPos={} precisePos=({}, {}, {}) stand={} standHorizontalSqr={} target={} targetHorizontalSqr={}",
                                recruit.m_20148_(),
                                recruit.m_20183_(),
                                String.format("%.2f", recruit.m_20185_()),
                                String.format("%.2f", recruit.m_20186_()),
                                String.format("%.2f", recruit.m_20189_()),
                                strictStand,
                                String.format("%.2f", standHorizontalSqr),
                                workTarget,
                                String.format("%.2f", horizontalDistanceSqr(workTarget)));
                    }
                }
                return;
            }
            RecruitPathingUtil.SmartPathResult result = RecruitPathingUtil.moveToSmart(
                    recruit,
                    new Vec3(workTarget.m_123341_() + 0.5,
                            treeBase != null ? treeBase.m_123342_() : workTarget.m_123342_(),
                            workTarget.m_123343_() + 0.5),
                    0.6);
            // The smart approach's end point becomes the stand, so the next call can test it with
            // isReusableChopStand instead of searching again.
            if (result.accepted() && result.chosen() != null) {
                chopStandPos = result.chosen();
            }
            if (shouldLogMoveDebug()) {
                Path navPath = recruit.m_21573_().m_26570_();
                LOGGER.debug("[Lumberjack {}][CHOP-MOVE] NO STRICT STAND -> SMART APPROACH | workerPos={} target={} chosen={} accepted={} checked={} treeBase={} area=#{} bounds=[{},{} -> {},{}] y={}..{} withinReach={} navDone={} pathPresent={} pathExact={} targetState={}",
                        recruit.m_20148_(),
                        recruit.m_20183_(),
                        workTarget,
                        result.chosen(),
                        result.accepted(),
                        result.candidatesChecked(),
                        treeBase,
                        activeArea != null ? activeArea.id() : -1,
                        activeArea != null ? activeArea.minX() : 0,
                        activeArea != null ? activeArea.minZ() : 0,
                        activeArea != null ? activeArea.maxX() : 0,
                        activeArea != null ? activeArea.maxZ() : 0,
                        activeArea != null ? activeArea.minY() : 0,
                        activeArea != null ? activeArea.maxY() : 0,
                        isWithinChopReach(workTarget),
                        recruit.m_21573_().m_26571_(),
                        navPath != null,
                        navPath != null && navPath.m_77403_(),
                        level.m_46805_(workTarget) ? level.m_8055_(workTarget).m_60734_() : "unloaded");
            }
            return;
        }
        // PLANT mode walks toward the sapling cell itself.
        WorkerPathing.moveToStand(recruit, workTarget, 0.6);
    }

    /**
     * Returns false when no stand can clear the leaf, letting the caller fall back to
     * moveTowardSmart; on success the stand is cached as chopStandPos.
     */
    private boolean moveToBlockingLeaf(ServerLevel level, BlockPos leafPos) {
        BlockPos leafStand = findLeafClearingStandPosition(level, leafPos);
        if (leafStand == null) {
            if (shouldLogMoveDebug()) {
                LOGGER.debug("[Lumberjack {}][CHOP-LEAF-MOVE] NO APPROACH STAND | workerPos={} leaf={} target={} treeBase={} navDone={}",
                        recruit.m_20148_(),
                        recruit.m_20183_(),
                        leafPos,
                        workTarget,
                        treeBase,
                        recruit.m_21573_().m_26571_());
            }
            return false;
        }
        chopStandPos = leafStand;
        WorkerPathing.moveToStand(recruit, leafStand, 0.6);
        if (shouldLogMoveDebug()) {
            Path navPath = recruit.m_21573_().m_26570_();
            LOGGER.debug("[Lumberjack {}][CHOP-LEAF-MOVE] workerPos={} leaf={} stand={} leafHorizontalFromStandSqr={} navDone={} pathPresent={} pathExact={}",
                    recruit.m_20148_(),
                    recruit.m_20183_(),
                    leafPos,
                    leafStand,
                    horizontalDistanceSqrFrom(leafStand, leafPos),
                    recruit.m_21573_().m_26571_(),
                    navPath != null,
                    navPath != null && navPath.m_77403_());
        }
        return true;
    }

    /**
     * Searches the 12 columns within two blocks of the leaf (offsets with dx² + dz² ≤ 4) at five
     * heights around the base Y. It keeps stands that are safe, put the leaf in normal reach, and
     * can be reached by an exact path, a useful partial path or a worker passage. Each walkable,
     * in-reach candidate costs one path computation.
     */
    private BlockPos findLeafClearingStandPosition(ServerLevel level, BlockPos leafPos) {
        int baseY = treeBase != null ? treeBase.m_123342_() : recruit.m_20183_().m_123342_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx == 0 && dz == 0) continue;
                double leafHorizontal = dx * dx + dz * dz;
                if (leafHorizontal > CHOP_HORIZONTAL_REACH_SQR) continue;
                for (int yOffset = -2; yOffset <= 2; yOffset++) {
                    BlockPos candidate = new BlockPos(leafPos.m_123341_() + dx, baseY + yOffset, leafPos.m_123343_() + dz);
                    if (!isWalkableStand(level, candidate)) continue;
                    if (!wouldBeWithinNormalChopReach(candidate, leafPos)) continue;
                    var path = recruit.m_21573_().m_7864_(candidate, 0);
                    boolean direct = path != null && path.m_77403_();
                    boolean usable = direct
                            || RecruitPathingUtil.isUsefulPartialPath(recruit, path, candidate)
                            || AnimalFarmerGateGoal.hasReachableWorkerPassage(recruit, candidate);
                    if (!usable) continue;
                    // Any exact path beats every non-exact one through the 100000 penalty; then a
                    // smaller horizontal offset wins by 1000 per unit, then distance to the
                    // worker. Example: exact at offset (1, 0) and 8 away squared scores 1008;
                    // non-exact at the same offset and adjacent scores 101001.
                    double score = (direct ? 0.0 : 100_000.0) + leafHorizontal * 1_000.0
                            + candidate.m_123331_(recruit.m_20183_());
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Integer differences between the two cells equal the centre-to-centre distance, so this
     * matches isWithinChopReach for a worker centred on the stand, but without the epsilon.
     */
    private boolean wouldBeWithinNormalChopReach(BlockPos stand, BlockPos target) {
        int vertical = target.m_123342_() - stand.m_123342_();
        return vertical <= NORMAL_VERTICAL_REACH
                && vertical >= -2
                && horizontalDistanceSqrFrom(stand, target) <= CHOP_HORIZONTAL_REACH_SQR;
    }

    private double horizontalDistanceSqrFrom(BlockPos stand, BlockPos target) {
        double dx = target.m_123341_() - stand.m_123341_();
        double dz = target.m_123343_() - stand.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * A stand is reusable only while it is safe to stand on, puts the target in strict reach and
     * has a clear interaction line from there; a null stand or target is rejected.
     */
    private boolean isReusableChopStand(ServerLevel level, BlockPos stand, BlockPos target) {
        return stand != null
                && target != null
                && isWalkableStand(level, stand)
                && wouldBeWithinNormalChopReach(stand, target)
                && RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, stand, target);
    }

    /**
     * Finds a ground stand from which to chop target. Raised logs first try the cell directly
     * underneath. Otherwise the 12 columns within two blocks are tried at three heights around the
     * tree base; without a base, the sapling anchor is used, or the target's Y but not below area
     * minY + 1. Cheap reach and safety filters run before the path and line checks.
     */
    BlockPos findGroundStandPosition(ServerLevel level, BlockPos target) {
        if (treeBase != null && target.m_123342_() - treeBase.m_123342_() >= DIRECT_UNDER_FROM_LOG_INDEX) {
            BlockPos directlyUnder = findDirectlyUnderStandPosition(level, target);
            if (directlyUnder != null) return directlyUnder;
        }
        int standY = treeBase != null
                ? treeBase.m_123342_()
                : saplingAnchor != null
                ? saplingAnchor.m_123342_()
                : Math.max(activeArea.minY() + 1, target.m_123342_());
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx == 0 && dz == 0) continue;
                double targetHorizontal = dx * dx + dz * dz;
                if (targetHorizontal > CHOP_HORIZONTAL_REACH_SQR) continue;
                for (int yOffset = -1; yOffset <= 1; yOffset++) {
                    BlockPos candidate = new BlockPos(
                            target.m_123341_() + dx,
                            standY + yOffset,
                            target.m_123343_() + dz);
                    if (!wouldBeWithinNormalChopReach(candidate, target)) continue;
                    if (!isWalkableStand(level, candidate)) continue;
                    if (!canPathToStand(level, candidate)) continue;
                    if (!RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, candidate, target)) continue;
                    // Horizontal closeness to the target dominates: offset (1, 0) scores 1000 plus
                    // the worker distance and offset (1, 1) scores 2000 plus it. So the stand
                    // nearer the target wins unless the worker distances differ by more than 1000
                    // squared.
                    double score = targetHorizontal * 1_000.0 + candidate.m_123331_(recruit.m_20183_());
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns true while the worker is still repositioning under a raised log, which holds the
     * swing. False lets chopping go ahead: the log is not raised, no safe under-stand exists, the
     * worker is already there, or it can already cut from where it stands.
     */
    private boolean moveUnderRaisedLogIfNeeded(ServerLevel level, BlockPos target) {
        if (treeBase == null
                || target == null
                || !level.m_46805_(target)
                || !level.m_8055_(target).m_204336_(BlockTags.f_13106_)
                || target.m_123342_() - treeBase.m_123342_() < DIRECT_UNDER_FROM_LOG_INDEX) {
            return false;
        }
        BlockPos directlyUnder = findDirectlyUnderStandPosition(level, target);
        if (directlyUnder == null) {
            if (shouldLogMoveDebug()) {
                LOGGER.debug("[Lumberjack {}][CHOP-UNDER] no exact safe under-stand for target={} treeBase={} workerPos={} withinReach={} | continue from current ground position when reachable",
                        recruit.m_20148_(),
                        target,
                        treeBase,
                        recruit.m_20183_(),
                        isWithinChopReach(target));
            }
            return false;
        }
        double dx = directlyUnder.m_123341_() + 0.5 - recruit.m_20185_();
        double dz = directlyUnder.m_123343_() + 0.5 - recruit.m_20189_();
        double horizontalSqr = dx * dx + dz * dz;
        boolean sameStandHeight = Math.abs(recruit.m_20186_() - directlyUnder.m_123342_()) <= 1.1;
        // 0.36 squared is 0.6 blocks: close enough to count as standing on the under-stand.
        boolean atPreferredStand = horizontalSqr <= 0.36 && sameStandHeight;
        // Once navigation has finished close to the under-stand and the target is in
        // reach, accept the position instead of insisting on the exact stand centre.
        boolean navigationAcceptedUnderStand = recruit.m_21573_().m_26571_()
                && horizontalSqr <= DIRECT_UNDER_ARRIVAL_SQR
                && sameStandHeight
                && isWithinChopReach(target);
        // The stand is cached and false is returned so the swing proceeds this tick.
        if (atPreferredStand || navigationAcceptedUnderStand) {
            chopStandPos = directlyUnder;
            if (shouldLogMoveDebug()) {
                LOGGER.debug("[Lumberjack {}][CHOP-UNDER] accepted stand={} for raised target={} exact={} navTolerance={} horizontalSqr={} withinReach={}",
                        recruit.m_20148_(),
                        directlyUnder,
                        target,
                        atPreferredStand,
                        navigationAcceptedUnderStand,
                        horizontalSqr,
                        isWithinChopReach(target));
            }
            return false;
        }
        // If navigation has ended with the log in reach and a clear line, cutting from here is
        // accepted without reaching the exact under-stand.
        if (canCutRaisedLogAfterArrival(recruit.m_21573_().m_26571_(),
                isWithinChopReach(target),
                RecruitPathingUtil.hasClearBlockInteraction(level, recruit, target))) {
            return false;
        }
        chopStandPos = directlyUnder;
        // Paths are requested when navigation is idle or every 10 ticks, and only exact paths are
        // followed, so the worker is not sent to a spot near the log but not under it.
        if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 10 == 0) {
            Path path = recruit.m_21573_().m_7864_(directlyUnder, 0);
            if (path != null && path.m_77403_()) {
                recruit.m_21573_().m_26536_(path, 0.6);
            }
            if (shouldLogMoveDebug()) {
                Path navPath = recruit.m_21573_().m_26570_();
                LOGGER.debug("[Lumberjack {}][CHOP-UNDER] reposition workerPos={} -> stand={} for target={} navDone={} pathPresent={} pathExact={}",
                        recruit.m_20148_(),
                        recruit.m_20183_(),
                        directlyUnder,
                        target,
                        recruit.m_21573_().m_26571_(),
                        navPath != null,
                        navPath != null && navPath.m_77403_());
            }
        }
        return true;
    }

    /**
     * Pure helper: the worker may cut a raised log from where it is only after navigation is done,
     * the log is in reach and the line is clear.
     */
    static boolean canCutRaisedLogAfterArrival(boolean navigationDone, boolean withinReach, boolean clearInteraction) {
        return navigationDone && withinReach && clearInteraction;
    }

    /**
     * Walks downward from one below the target and returns the first (highest) cell in the
     * target's column that passes reach, safety, a non-tree floor, a clear line and an exact path.
     * Reach limits useful cells to one to seven below: for a target at Y 72 with area minY 60,
     * cells 71 to 65 are tested and 64 to 60 fail the reach filter.
     */
    BlockPos findDirectlyUnderStandPosition(ServerLevel level, BlockPos target) {
        int minY = activeArea != null ? activeArea.minY() : target.m_123342_() - NORMAL_VERTICAL_REACH;
        for (int y = target.m_123342_() - 1; y >= minY; y--) {
            BlockPos candidate = new BlockPos(target.m_123341_(), y, target.m_123343_());
            if (!wouldBeWithinNormalChopReach(candidate, target)) continue;
            if (!isWalkableStand(level, candidate)) continue;
            // A log or leaf below is not a floor; reject stands that would put the
            // worker on top of the tree itself.
            if (!hasNonTreeStandFloor(level, candidate)) continue;
            if (!RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, candidate, target)) continue;
            if (!canExactlyPathToStand(candidate)) continue;
            return candidate.m_7949_();
        }
        return null;
    }

    /**
     * The block below must be loaded, must be neither log nor leaf, and must have a non-empty
     * collision shape.
     */
    private boolean hasNonTreeStandFloor(ServerLevel level, BlockPos stand) {
        BlockPos floorPos = stand.m_7495_();
        if (!level.m_46805_(floorPos)) return false;
        BlockState floorState = level.m_8055_(floorPos);
        return !floorState.m_204336_(BlockTags.f_13106_)
                && !floorState.m_204336_(BlockTags.f_13035_)
                && !floorState.m_60812_(level, floorPos).m_83281_();
    }

    /**
     * Being within 0.6 blocks of the stand counts as already there, without pathing.
     */
    private boolean canExactlyPathToStand(BlockPos stand) {
        double dx = stand.m_123341_() + 0.5 - recruit.m_20185_();
        double dy = stand.m_123342_() - recruit.m_20186_();
        double dz = stand.m_123343_() + 0.5 - recruit.m_20189_();
        if (dx * dx + dy * dy + dz * dz <= 0.36) return true;
        // The worker's strict route must work from its current position; a partial
        // route ending near the stand does not count.
        Path path = recruit.m_21573_().m_7864_(stand, 0);
        return (path != null && path.m_77403_())
                || AnimalFarmerGateGoal.hasReachableWorkerPassage(recruit, stand);
    }

    /**
     * Accepts any route that WorkerPathing.classifyRoute does not rate UNREACHABLE, or a reachable
     * worker passage. When no path exists at all, soft vegetation in the stand's cells is broken
     * and the path is retried, so this check can change the world.
     */
    private boolean canPathToStand(ServerLevel level, BlockPos stand) {
        double dx = stand.m_123341_() + 0.5 - recruit.m_20185_();
        double dy = stand.m_123342_() - recruit.m_20186_();
        double dz = stand.m_123343_() + 0.5 - recruit.m_20189_();
        if (dx * dx + dy * dy + dz * dz <= 0.36) return true;
        Path path = recruit.m_21573_().m_7864_(stand, 0);
        if (path == null && clearSoftStandVegetation(level, stand)) {
            path = recruit.m_21573_().m_7864_(stand, 0);
        }
        return WorkerPathing.classifyRoute(recruit.m_20182_(), path, stand, false)
                        != WorkerPathing.Route.UNREACHABLE
                || AnimalFarmerGateGoal.hasReachableWorkerPassage(recruit, stand);
    }

    /**
     * Breaks soft vegetation in the stand's feet and head cells so that a failed
     * path to the stand can be retried.
     */
    private boolean clearSoftStandVegetation(ServerLevel level, BlockPos stand) {
        boolean cleared = false;
        for (BlockPos pos : List.of(stand, stand.m_7494_())) {
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!isSoftStandVegetation(state)) continue;
            // Each cell must pass the canModifyBlock check, the block's destroy check, the Forge
            // destroy event and the actual destroy before it counts; a denial skips only that
            // cell.
            if (!FactionService.canModifyBlock(level, recruit, pos)
                    || !state.canEntityDestroy(level, pos, recruit)
                    || !ForgeEventFactory.onEntityDestroyBlock(recruit, pos, state)
                    || !level.m_46953_(pos, false, recruit)) continue;
            cleared = true;
            LOGGER.debug("[Lumberjack {}][CHOP-GRASS-CLEAR] cleared={} stand={} workerPos={}",
                    recruit.m_20148_(), pos, stand, recruit.m_20183_());
        }
        return cleared;
    }

    /**
     * A block in the first tag is never soft; otherwise the listed blocks and the second tag count
     * as soft vegetation that stand searches and stall handling may clear.
     */
    private boolean isSoftStandVegetation(BlockState state) {
        if (state.m_204336_(BlockTags.f_13104_)) return false;
        return state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_)
                || state.m_60713_(Blocks.f_50036_)
                || state.m_60713_(Blocks.f_50125_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_204336_(BlockTags.f_13041_);
    }

    private boolean isWalkableStand(ServerLevel level, BlockPos feet) {
        return RecruitPathingUtil.isSafeStand(level, feet);
    }

    /**
     * Rebuilds the task from scratch. Local lumber areas are ordered nearest first and scanned
     * once to raise notices. Then the nearest area with a choppable tree becomes a CHOP task, if
     * an axe is available. Only when no area holds any tree does it look for a PLANT group that
     * the carried saplings can fill.
     */
    private boolean findTask(ServerLevel level) {
        // Clearing first means a failed search leaves no stale targets behind.
        clearTask();
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return false;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> areas = WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(recruit.getOwnerUUID(), dimension)
                .stream()
                .filter(area -> area.type() == WorkAreaType.LUMBER)
                .filter(area -> area.allowsWorker(recruit.m_20148_()))
                .filter(this::isLocalLumberArea)
                .sorted(Comparator.comparingDouble(this::distanceToAreaSqr))
                .toList();
        LumberAreaConfigSavedData configData = LumberAreaConfigSavedData.get(recruit.m_20194_());
        // An axe in the main hand or in storage counts as available for chopping.
        boolean axeAvailable = hasAxeAvailable();
        boolean anyExistingTree = false;
        boolean sawTooManySaplings = false;
        boolean sawMissingSapling = false;
        boolean sawTreeWithoutAxe = false;
        // Scan all areas once to collect the notices for the owner.
        for (WorkAreaSavedData.WorkArea area : areas) {
            // More than ten planted saplings in any area triggers the too-many notice.
            if (countPlacedSaplings(level, area) > TOO_MANY_SAPLINGS) {
                sawTooManySaplings = true;
            }
            LumberAreaConfigSavedData.Config config = configData.getOrCreate(recruit.getOwnerUUID(), area.id());
            boolean existingTree = hasTreeInArea(level, area);
            anyExistingTree |= existingTree;
            LumberSaplingType sapling = LumberSaplingType.fromSaplingId(area.selectedSeedId());
            // Missing saplings only matter for areas with no tree, replanting on and a known
            // sapling type; a group that needs more than is carried triggers the notice.
            if (!existingTree && config.replant() && sapling != null) {
                int requiredForNextGroup = requiredSaplingsForNextPlantTask(level, area, sapling);
                int availableSaplings = countSaplings(sapling.saplingItem());
                if (requiredForNextGroup > 0 && availableSaplings < requiredForNextGroup) {
                    sawMissingSapling = true;
                    debugSupplyWait(area, sapling, availableSaplings, requiredForNextGroup);
                }
            }
            if (!axeAvailable && !sawTreeWithoutAxe && existingTree) {
                sawTreeWithoutAxe = true;
            }
        }
        // Each notice fires once per streak; when its condition is absent in a scan the flag is
        // cleared, so the line can be said again later.
        if (sawTooManySaplings) notifyTooManySaplings(); else tooManySaplingsNotified = false;
        if (sawMissingSapling) notifyMissingSapling(); else missingSaplingNotified = false;
        if (sawTreeWithoutAxe) notifyMissingAxe(); else missingAxeNotified = false;
        // Chopping takes priority over planting when an axe is available.
        if (axeAvailable) {
            // The first area in distance order with an acceptable tree wins; findTreeInArea has
            // already filled treeBase and treeLogs for it.
            for (WorkAreaSavedData.WorkArea area : areas) {
                if (!findTreeInArea(level, area)) {
                    continue;
                }
                LumberAreaConfigSavedData.Config config = configData.getOrCreate(recruit.getOwnerUUID(), area.id());
                activeArea = area;
                activeConfig = config;
                mode = Mode.CHOP;
                if (config.shearLeaves()) {
                    collectTreeLeaves(level, area);
                }
                // Picks the first leaf or log as workTarget before the goal starts.
                advanceChopTarget(level);
                LOGGER.debug("[Lumberjack {}][CHOP-SELECT] area=#{} workerPos={} treeBase={} target={} logs={} leaves={} axe={} shearLeaves={} strippedLog={}",
                        recruit.m_20148_(),
                        area.id(),
                        recruit.m_20183_(),
                        treeBase,
                        workTarget,
                        treeLogs.size(),
                        treeLeaves.size(),
                        hasAxe(),
                        config.shearLeaves(),
                        config.strippedLog());
                return true;
            }
        }
        // Plant only when no tree remains in any of the areas.
        if (anyExistingTree) {
            return false;
        }
        for (WorkAreaSavedData.WorkArea area : areas) {
            LumberAreaConfigSavedData.Config config = configData.getOrCreate(recruit.getOwnerUUID(), area.id());
            if (!config.replant()) continue;
            LumberSaplingType sapling = LumberSaplingType.fromSaplingId(area.selectedSeedId());
            if (sapling == null) continue;
            int availableSaplings = countSaplings(sapling.saplingItem());
            int requiredForNextGroup = requiredSaplingsForNextPlantTask(level, area, sapling);
            // Areas with nothing to plant are skipped, and so are areas where the carried saplings
            // cannot complete the smallest pending group.
            if (requiredForNextGroup <= 0) continue;
            if (availableSaplings < requiredForNextGroup) {
                debugSupplyWait(area, sapling, availableSaplings, requiredForNextGroup);
                continue;
            }
            PlantTask plantTask = findPlantTask(level, area, sapling);
            if (plantTask != null) {
                activeArea = area;
                activeConfig = config;
                selectedSapling = sapling;
                mode = Mode.PLANT;
                workTarget = plantTask.target();
                plantPositions.addAll(plantTask.positions());
                LOGGER.debug("[Lumberjack {}] Planting {} sapling(s) for {} pattern in Lumber Area #{}",
                        recruit.m_20148_(), plantPositions.size(),
                        sapling.displayName(), area.id());
                return true;
            }
        }
        return false;
    }

    /**
     * Distance is measured from the worker to the area centre; far areas are skipped and logged
     * through the shared move-log throttle.
     */
    private boolean isLocalLumberArea(WorkAreaSavedData.WorkArea area) {
        double distanceSqr = distanceToAreaSqr(area);
        boolean local = distanceSqr <= MAX_LUMBER_WORK_AREA_DISTANCE_SQR;
        if (!local && shouldLogMoveDebug()) {
            LOGGER.debug("[Lumberjack {}][AREA-SKIP-FAR] area=#{} workerPos={} distance={} max=64 | assigned area ignored until worker is local",
                    recruit.m_20148_(),
                    area.id(),
                    recruit.m_20183_(),
                    Math.sqrt(distanceSqr));
        }
        return local;
    }

    /**
     * Measures to the middle of the centre cell, one block above the area base.
     */
    private double distanceToAreaSqr(WorkAreaSavedData.WorkArea area) {
        return recruit.m_20275_(area.centerX() + 0.5, area.baseY() + 1.0, area.centerZ() + 0.5);
    }

    /**
     * Picks the tree holding the nearest acceptable log in the area. Every log in the footprint
     * from minY to treeScanTop is a candidate. A cluster grown from a candidate is rejected if it
     * does not look like a tree, contains a blacklisted log, or has no ground inside the area, and
     * all of its logs are then skipped. The accepted cluster goes bottom-up into treeLogs, with
     * its base in treeBase.
     */
    private boolean findTreeInArea(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        List<BlockPos> candidates = new ArrayList<>();
        BlockPos origin = recruit.m_20183_();
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                for (int y = area.minY(); y <= treeScanTop(area); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.m_46805_(pos) && level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
                        candidates.add(pos);
                    }
                }
            }
        }
        // Nearest candidates first, so the accepted cluster is the one reached from the closest
        // acceptable log.
        candidates.sort(Comparator.comparingDouble(pos -> pos.m_123331_(origin)));

        Set<BlockPos> rejectedTreeLogs = new HashSet<>();
        for (BlockPos candidate : candidates) {
            if (rejectedTreeLogs.contains(candidate)) continue;
            List<BlockPos> connected = collectConnectedLogs(level, candidate, area);
            if (!isTreeLogCluster(level, connected)) {
                rejectedTreeLogs.addAll(connected);
                continue;
            }
            if (isAbandoned(connected)) {
                rejectedTreeLogs.addAll(connected);
                continue;
            }
            // The lowest log decides where ground is searched; ties are broken by nearness to the
            // worker.
            BlockPos lowestLog = connected.stream()
                    .min(Comparator.comparingInt(BlockPos::m_123342_)
                            .thenComparingDouble(pos -> pos.m_123331_(origin)))
                    .orElse(candidate);
            BlockPos base = findTreeGround(level, area, lowestLog);
            if (base == null || !isInsideArea(area, base)) {
                // No ground inside the area below this cluster: skip the whole cluster.
                rejectedTreeLogs.addAll(connected);
                continue;
            }
            // Bottom-up order, then nearest the base, so the trunk is cut from the root upward,
            // since advanceChopTarget takes index 0.
            connected.sort(Comparator.comparingInt(BlockPos::m_123342_)
                    .thenComparingDouble(pos -> pos.m_123331_(base)));
            treeBase = base.m_7949_();
            treeLogs.addAll(connected);
            LOGGER.debug("[Lumberjack {}] Found tree at {} with {} connected logs in Lumber Area #{}",
                    recruit.m_20148_(), treeBase, treeLogs.size(), area.id());
            return true;
        }
        return false;
    }

    /**
     * Same scan as findTreeInArea, but it only asks whether any tree-like cluster exists; it
     * ignores the abandon blacklist and the ground check.
     */
    private boolean hasTreeInArea(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                for (int y = area.minY(); y <= treeScanTop(area); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.m_46805_(pos) && level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
                        candidates.add(pos);
                    }
                }
            }
        }
        Set<BlockPos> visited = new HashSet<>();
        for (BlockPos candidate : candidates) {
            if (visited.contains(candidate)) continue;
            List<BlockPos> connected = collectConnectedLogs(level, candidate, area);
            // Every log of a checked cluster is marked visited, so each cluster is collected once.
            visited.addAll(connected);
            if (isTreeLogCluster(level, connected)) return true;
        }
        return false;
    }

    /**
     * Inclusive bounds on all three axes.
     */
    private boolean isInsideArea(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        return pos.m_123341_() >= area.minX() && pos.m_123341_() <= area.maxX()
                && pos.m_123342_() >= area.minY() && pos.m_123342_() <= area.maxY()
                && pos.m_123343_() >= area.minZ() && pos.m_123343_() <= area.maxZ();
    }

    /**
     * Logs must lie in the tree reach volume, be loaded and not be a temporary pillar support, so
     * pillar supports are not collected as tree logs.
     */
    private List<BlockPos> collectConnectedLogs(ServerLevel level, BlockPos start, WorkAreaSavedData.WorkArea area) {
        return collectConnectedLogs(start, pos -> isInsideTreeReachVolume(area, pos)
                && level.m_46805_(pos)
                && !LumberjackPillar.isTemporarySupport(level, pos)
                && level.m_8055_(pos).m_204336_(BlockTags.f_13106_));
    }

    /**
     * Breadth-first flood over all 26 neighbours. The start is tested when dequeued and neighbours
     * before they are queued; each position is visited once. Collection stops once MAX_TREE_LOGS
     * results are held, so a 200-log cluster yields the first 192 reached in flood order from the
     * start.
     */
    static List<BlockPos> collectConnectedLogs(BlockPos start, Predicate<BlockPos> isAllowedLog) {
        List<BlockPos> result = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.m_7949_());
        visited.add(start);
        while (!queue.isEmpty() && result.size() < MAX_TREE_LOGS) {
            BlockPos pos = queue.removeFirst();
            if (!isAllowedLog.test(pos)) continue;
            result.add(pos);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos next = pos.m_7918_(dx, dy, dz);
                        if (visited.add(next) && isAllowedLog.test(next)) {
                            queue.addLast(next.m_7949_());
                        }
                    }
                }
            }
        }
        return result;
    }


    private boolean isInsideTreeReachVolume(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        // Same footprint as the area, but the top extends to treeScanTop so tall
        // crowns stay connected to their trunk.
        return pos.m_123341_() >= area.minX() && pos.m_123341_() <= area.maxX()
                && pos.m_123342_() >= area.minY() && pos.m_123342_() <= treeScanTop(area)
                && pos.m_123343_() >= area.minZ() && pos.m_123343_() <= area.maxZ();
    }

    /**
     * Example: baseY 64 and maxY 70 give max(70, 64 + 32 + 7) = 103.
     */
    static int treeScanTop(WorkAreaSavedData.WorkArea area) {
        // Scan at least 32 blocks plus the vertical reach above the area base so the
        // crowns of tall trees are included.
        return Math.max(area.maxY(), area.baseY() + 32 + NORMAL_VERTICAL_REACH);
    }

    /**
     * Ray half a block above feet level from the worker to the stand, against colliders only and
     * ignoring fluids; any hit means the walk segment is not clear.
     */
    private boolean hasClearWalkSegment(ServerLevel level, double x, double y, double z) {
        Vec3 from = new Vec3(recruit.m_20185_(), recruit.m_20186_() + 0.5, recruit.m_20189_());
        Vec3 to = new Vec3(x, y + 0.5, z);
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, recruit));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Scans down from the lowest log, but no higher than maxY, to area minY, and returns the feet
     * cell whose floor is neither log nor leaf and has a sturdy top face. Log and leaf floors are
     * passed through; an unloaded floor, or no ground within the area, gives null. For a trunk on
     * dirt this is the lowest log's own cell.
     */
    private BlockPos findTreeGround(ServerLevel level, WorkAreaSavedData.WorkArea area, BlockPos lowestLog) {
        for (int y = Math.min(lowestLog.m_123342_(), area.maxY()); y >= area.minY(); y--) {
            BlockPos feet = new BlockPos(lowestLog.m_123341_(), y, lowestLog.m_123343_());
            BlockPos floor = feet.m_7495_();
            if (!level.m_46805_(floor)) return null;
            BlockState state = level.m_8055_(floor);
            if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)) continue;
            if (state.m_60783_(level, floor, Direction.UP)) return feet;
        }
        return null;
    }

    /**
     * An empty list is rejected before any leaf scan runs.
     */
    private boolean isTreeLogCluster(ServerLevel level, List<BlockPos> logs) {
        return isTreeLogCluster(logs, !logs.isEmpty() && hasNearbyLeaves(level, logs));
    }

    /**
     * A cluster counts as a tree when leaves are nearby or when any two of its logs are stacked
     * vertically. A single log without leaves is not a tree; two logs one above the other are a
     * tree even with no leaves.
     */
    static boolean isTreeLogCluster(List<BlockPos> logs, boolean nearbyLeaves) {
        if (logs.isEmpty()) return false;
        if (nearbyLeaves) return true;
        Set<BlockPos> logSet = new HashSet<>(logs);
        for (BlockPos log : logs) {
            if (logSet.contains(log.m_7494_()) || logSet.contains(log.m_7495_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the last 16 logs of the list, the ones the flood fill found last, for a leaf in the
     * 5×5×5 cube around each; at most 16 × 125 = 2000 cells are read.
     */
    private boolean hasNearbyLeaves(ServerLevel level, List<BlockPos> logs) {
        int checkedLogs = 0;
        for (int i = logs.size() - 1; i >= 0 && checkedLogs < 16; i--, checkedLogs++) {
            BlockPos log = logs.get(i);
            for (BlockPos scan : BlockPos.m_121940_(log.m_7918_(-2, -2, -2), log.m_7918_(2, 2, 2))) {
                BlockPos pos = scan.m_7949_();
                if (level.m_46805_(pos) && level.m_8055_(pos).m_204336_(BlockTags.f_13035_)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gathers leaves inside the area within two blocks of any tree log, up to MAX_TREE_LEAVES,
     * then sorts them lowest first and then nearest the worker, so shearing works upward.
     */
    private void collectTreeLeaves(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        Set<BlockPos> leaves = new HashSet<>();
        for (BlockPos log : treeLogs) {
            for (BlockPos scan : BlockPos.m_121940_(log.m_7918_(-2, -2, -2), log.m_7918_(2, 2, 2))) {
                if (leaves.size() >= MAX_TREE_LEAVES) {
                    break;
                }
                BlockPos pos = scan.m_7949_();
                if (isInsideArea(area, pos) && level.m_46805_(pos) && level.m_8055_(pos).m_204336_(BlockTags.f_13035_)) {
                    leaves.add(pos);
                }
            }
            if (leaves.size() >= MAX_TREE_LEAVES) {
                break;
            }
        }
        treeLeaves.addAll(leaves);
        treeLeaves.sort(Comparator.comparingInt(BlockPos::m_123342_).thenComparingDouble(pos -> pos.m_123331_(recruit.m_20183_())));
    }

    /**
     * Drops listed leaves and logs that no longer match their tag, then picks the next target: the
     * first leaf while shearing is on and leaves remain, otherwise the first log. Any target
     * change resets the stand, the approach-scan cache and the action cycle. Returns false when no
     * target is left.
     */
    private boolean advanceChopTarget(ServerLevel level) {
        treeLeaves.removeIf(pos -> !level.m_46805_(pos) || !level.m_8055_(pos).m_204336_(BlockTags.f_13035_));
        treeLogs.removeIf(pos -> !level.m_46805_(pos) || !level.m_8055_(pos).m_204336_(BlockTags.f_13106_));
        if (activeConfig != null && activeConfig.shearLeaves() && !treeLeaves.isEmpty()) {
            workTarget = treeLeaves.get(0);
            chopStandPos = null;
            nextApproachLeafScanTick = 0;
            cachedApproachLeaf = null;
            actionTicks = 0;
            brokeBlockThisCycle = false;
            LOGGER.debug("[Lumberjack {}][CHOP-TARGET] selected LEAF target={} leavesRemaining={} logsRemaining={}",
                    recruit.m_20148_(), workTarget, treeLeaves.size(), treeLogs.size());
            return true;
        }
        // Once shearing is off or finished, the remaining leaves are dropped so logs are handled
        // next.
        treeLeaves.clear();
        if (!treeLogs.isEmpty()) {
            workTarget = treeLogs.get(0);
            chopStandPos = null;
            nextApproachLeafScanTick = 0;
            cachedApproachLeaf = null;
            actionTicks = 0;
            brokeBlockThisCycle = false;
            hasAxe();
            LOGGER.debug("[Lumberjack {}][CHOP-TARGET] selected LOG target={} relativeToBase={} logsRemaining={} workerPos={} withinReach={}",
                    recruit.m_20148_(),
                    workTarget,
                    treeBase != null ? workTarget.m_123342_() - treeBase.m_123342_() : -1,
                    treeLogs.size(),
                    recruit.m_20183_(),
                    isWithinChopReach(workTarget));
            return true;
        }
        workTarget = null;
        chopStandPos = null;
        return false;
    }

    /**
     * Either a log or a leaf is valid, since leaf targets exist in shearing mode.
     */
    private boolean isCurrentChopTargetValid(ServerLevel level) {
        if (workTarget == null || !level.m_46805_(workTarget)) return false;
        BlockState state = level.m_8055_(workTarget);
        return state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_);
    }

    /**
     * Both start 100 ticks in the past so the first log fires at once. The supply tick is shared
     * by the start check's 20-tick throttle and debugSupplyWait's 100-tick throttle.
     */
    private int lastSupplyDebugTick = -(SEARCH_COOLDOWN_TICKS * 5);
    private int lastStorageTraceTick = -(SEARCH_COOLDOWN_TICKS * 5);

    private void debugSupplyWait(WorkAreaSavedData.WorkArea area, LumberSaplingType sapling, int carried, int required) {
        if (recruit.f_19797_ - lastSupplyDebugTick < SEARCH_COOLDOWN_TICKS * 5) return;
        lastSupplyDebugTick = recruit.f_19797_;
        LOGGER.debug("[Lumberjack {}][SUPPLY-WAIT] Lumber Area #{} has an unplanted configured slot/group | sapling={} carried={} requiredForNextGroup={} -> yielding to Storage",
                recruit.m_20148_(), area.id(), sapling.displayName(), carried, required);
    }

    /**
     * Smallest number of saplings any still-open group needs, or 0 if there is none. Groups are
     * cluster × cluster squares on a grid laid along the area facing (NORTH when the facing is not
     * horizontal), starting one block in from the corner, every pitch blocks, one level above the
     * corner. A log makes a group growing and an unloaded or unplantable cell makes it blocked;
     * cells already holding the sapling are done.
     */
    private int requiredSaplingsForNextPlantTask(ServerLevel level,
                                                 WorkAreaSavedData.WorkArea area,
                                                 LumberSaplingType sapling) {
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        int length = forward.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int width = forward.m_122434_() == Direction.Axis.X ? area.sizeZ() : area.sizeX();
        int cluster = sapling.clusterSize();
        int pitch = sapling.groupPitch();
        BlockPos corner = WorkAreaService.lumberAreaCornerBlock(area);
        int best = Integer.MAX_VALUE;
        Block selectedBlock = Block.m_49814_(sapling.saplingItem());
        // Example: length 10, cluster 2, pitch 4 gives along = 1 and 5; 9 is excluded because 9 +
        // 1 is not below 10. The same rule applies across the width.
        for (int along = 1; along + cluster - 1 < length; along += pitch) {
            for (int across = 1; across + cluster - 1 < width; across += pitch) {
                int missing = 0;
                boolean blocked = false;
                boolean growingTree = false;
                for (int localForward = 0; localForward < cluster; localForward++) {
                    for (int localRight = 0; localRight < cluster; localRight++) {
                        BlockPos pos = corner.m_5484_(forward, along + localForward)
                                .m_5484_(right, across + localRight)
                                .m_7494_();
                        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7495_())) {
                            blocked = true;
                            continue;
                        }
                        BlockState state = level.m_8055_(pos);
                        if (state.m_204336_(BlockTags.f_13106_)) {
                            growingTree = true;
                        } else if (!state.m_60713_(selectedBlock)) {
                            if (canPlantAt(level, pos, sapling)) missing++;
                            else blocked = true;
                        }
                    }
                }
                if (!blocked && !growingTree && missing > 0) {
                    best = Math.min(best, missing);
                }
            }
        }
        // Integer.MAX_VALUE still in place means no group was open, reported as 0.
        return best == Integer.MAX_VALUE ? 0 : best;
    }

    /**
     * Same grid and group rules as requiredSaplingsForNextPlantTask, but it keeps only groups
     * whose missing cells fit the carried saplings. It returns the group whose nearest missing
     * cell is closest to the worker, or null.
     */
    private PlantTask findPlantTask(ServerLevel level, WorkAreaSavedData.WorkArea area, LumberSaplingType sapling) {
        int available = countSaplings(sapling.saplingItem());
        if (available <= 0) return null;
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        int length = forward.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int width = forward.m_122434_() == Direction.Axis.X ? area.sizeZ() : area.sizeX();
        int cluster = sapling.clusterSize();
        int pitch = sapling.groupPitch();
        BlockPos corner = WorkAreaService.lumberAreaCornerBlock(area);
        List<PlantTask> tasks = new ArrayList<>();
        for (int along = 1; along + cluster - 1 < length; along += pitch) {
            for (int across = 1; across + cluster - 1 < width; across += pitch) {
                List<BlockPos> missing = new ArrayList<>();
                boolean blocked = false;
                boolean growingTree = false;
                for (int localForward = 0; localForward < cluster; localForward++) {
                    for (int localRight = 0; localRight < cluster; localRight++) {
                        BlockPos pos = corner.m_5484_(forward, along + localForward)
                                .m_5484_(right, across + localRight)
                                .m_7494_();
                        BlockState state = level.m_8055_(pos);
                        if (state.m_204336_(BlockTags.f_13106_)) {
                            growingTree = true;
                        } else if (!state.m_60713_(Block.m_49814_(sapling.saplingItem()))) {
                            if (canPlantAt(level, pos, sapling)) missing.add(pos.m_7949_());
                            else blocked = true;
                        }
                    }
                }
                // Groups that are blocked, growing, complete or larger than the carried supply are
                // skipped.
                if (blocked || growingTree || missing.isEmpty() || missing.size() > available) continue;
                BlockPos target = missing.stream()
                        .min(Comparator.comparingDouble(pos -> pos.m_123331_(recruit.m_20183_())))
                        .orElse(missing.get(0));
                tasks.add(new PlantTask(target, List.copyOf(missing)));
            }
        }
        return tasks.stream()
                .min(Comparator.comparingDouble(task -> task.target().m_123331_(recruit.m_20183_())))
                .orElse(null);
    }

    /**
     * Both the cell and its floor must be loaded; the cell must pass the replaceable check and the
     * sapling's state the placement check there.
     */
    private boolean canPlantAt(ServerLevel level, BlockPos pos, LumberSaplingType sapling) {
        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7495_())) return false;
        BlockState state = level.m_8055_(pos);
        BlockState saplingState = sapling.saplingState();
        return state.m_247087_() && saplingState.m_60710_(level, pos);
    }

    private SaplingClearTask findSaplingGrowthClearTask(ServerLevel level, WorkAreaSavedData.WorkArea area, LumberSaplingType sapling) {
        List<BlockPos> configured = configuredSaplingPositions(area, sapling);
        if (configured.isEmpty()) return null;
        Set<BlockPos> protectedSaplings = new HashSet<>(configured);
        Block selectedBlock = Block.m_49814_(sapling.saplingItem());
        SaplingClearTask best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos saplingPos : configured) {
            if (!level.m_46805_(saplingPos) || !level.m_8055_(saplingPos).m_60713_(selectedBlock)) continue;
            Set<BlockPos> scan = new HashSet<>();
            for (int dy = 1; dy <= SAPLING_CLEAR_SIDE_HEIGHT; dy++) {
                for (int dx = -SAPLING_CLEAR_RADIUS; dx <= SAPLING_CLEAR_RADIUS; dx++) {
                    for (int dz = -SAPLING_CLEAR_RADIUS; dz <= SAPLING_CLEAR_RADIUS; dz++) {
                        scan.add(saplingPos.m_7918_(dx, dy, dz).m_7949_());
                    }
                }
            }
            for (int dy = 1; dy <= SAPLING_CLEAR_COLUMN_HEIGHT; dy++) {
                scan.add(saplingPos.m_6630_(dy).m_7949_());
            }
            for (BlockPos obstruction : scan) {
                if (protectedSaplings.contains(obstruction)) continue;
                if (!isInsideArea(area, obstruction)) continue;
                if (!isSaplingGrowthObstruction(level, saplingPos, obstruction)) continue;
                double distance = obstruction.m_123331_(recruit.m_20183_());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new SaplingClearTask(saplingPos.m_7949_(), obstruction.m_7949_());
                }
            }
        }
        return best;
    }

    private List<BlockPos> configuredSaplingPositions(WorkAreaSavedData.WorkArea area, LumberSaplingType sapling) {
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        int length = forward.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int width = forward.m_122434_() == Direction.Axis.X ? area.sizeZ() : area.sizeX();
        int cluster = sapling.clusterSize();
        int pitch = sapling.groupPitch();
        BlockPos corner = WorkAreaService.lumberAreaCornerBlock(area);
        List<BlockPos> positions = new ArrayList<>();
        for (int along = 1; along + cluster - 1 < length; along += pitch) {
            for (int across = 1; across + cluster - 1 < width; across += pitch) {
                for (int localForward = 0; localForward < cluster; localForward++) {
                    for (int localRight = 0; localRight < cluster; localRight++) {
                        positions.add(corner.m_5484_(forward, along + localForward)
                                .m_5484_(right, across + localRight)
                                .m_7494_()
                                .m_7949_());
                    }
                }
            }
        }
        return positions;
    }

    private boolean isSaplingGrowthObstruction(ServerLevel level, BlockPos saplingPos, BlockPos pos) {
        if (saplingPos == null || pos == null || pos.m_123342_() <= saplingPos.m_123342_()) return false;
        if (!level.m_46805_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        if (!state.m_60819_().m_76178_()) return false;
        if (isAnySaplingBlock(state)) return false;
        if (level.m_7702_(pos) != null) return false;
        if (state.m_60800_(level, pos) < 0.0F) return false;
        return state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13035_)
                || !state.m_60812_(level, pos).m_83281_();
    }

    private boolean isAnySaplingBlock(BlockState state) {
        for (LumberSaplingType type : LumberSaplingType.values()) {
            if (state.m_60713_(Block.m_49814_(type.saplingItem()))) return true;
        }
        return false;
    }

    private boolean clearSaplingGrowthObstruction(ServerLevel level, BlockPos saplingPos, BlockPos pos) {
        if (!isSaplingGrowthObstruction(level, saplingPos, pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (!state.canEntityDestroy(level, pos, recruit) || !ForgeEventFactory.onEntityDestroyBlock(recruit, pos, state)) {
            LOGGER.debug("[Lumberjack {}][SAPLING-CLEAR] denied sapling={} obstruction={} state={}",
                    recruit.m_20148_(), saplingPos, pos, state.m_60734_());
            return false;
        }
        boolean usingAxe = hasAxe();
        ItemStack tool = usingAxe ? recruit.m_21205_() : ItemStack.f_41583_;
        if (!FactionService.canModifyBlock(level, recruit, pos)) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, pos, blockEntity, recruit, tool));
        if (!level.m_46953_(pos, false, recruit)) return false;
        for (ItemStack drop : drops) {
            if (!drop.m_41619_()) recruit.spawnWorkDrop(level, pos, drop);
        }
        if (usingAxe && tool.m_41763_() && !recruit.rollSkill(RecruitSkill.LUMBER_TOOL_CARE)) {
            tool.m_41622_(1, recruit, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));
        }
        LOGGER.debug("[Lumberjack {}][SAPLING-CLEAR] sapling={} cleared={} state={} tool={}",
                recruit.m_20148_(), saplingPos, pos, state.m_60734_(), usingAxe ? tool.m_41720_() : "hand");
        return true;
    }

    /**
     * Follows obstructions toward the worker for up to eight hops: each hop traces from the eye to
     * the current leaf and moves to any leaf found before it. It stops when none is found or the
     * same leaf comes back.
     */
    private BlockPos resolveFrontmostBlockingLeaf(ServerLevel level, BlockPos leafPos) {
        BlockPos current = leafPos;
        for (int i = 0; i < 8 && current != null; i++) {
            BlockPos closer = findLeafBeforeTarget(level, current);
            if (closer == null || closer.equals(current)) {
                break;
            }
            current = closer;
        }
        return current;
    }

    /**
     * Same line test as the first half of findBlockingLeaf, for any target block: a ray hit on a
     * different leaf wins; otherwise the line is sampled and the first leaf returned, and a solid
     * non-leaf sample ends the search with null.
     */
    private BlockPos findLeafBeforeTarget(ServerLevel level, BlockPos targetPos) {
        if (targetPos == null || !level.m_46805_(targetPos)) return null;
        Vec3 eye = recruit.m_146892_();
        Vec3 target = Vec3.m_82512_(targetPos);
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, recruit));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos hitPos = hit.m_82425_();
            if (!hitPos.equals(targetPos) && level.m_46805_(hitPos) && level.m_8055_(hitPos).m_204336_(BlockTags.f_13035_)) {
                return hitPos.m_7949_();
            }
        }
        Vec3 delta = target.m_82546_(eye);
        // About four samples per block: a 3.1-block line gives ceil(12.4) = 13 steps, sampled at
        // 1/13 to 12/13, so neither end point is tested.
        int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() * 4.0));
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            BlockPos samplePos = BlockPos.m_274446_(eye.m_82549_(delta.m_82490_(t)));
            if (samplePos.equals(last) || samplePos.equals(targetPos) || !level.m_46805_(samplePos)) continue;
            last = samplePos;
            BlockState state = level.m_8055_(samplePos);
            if (state.m_204336_(BlockTags.f_13035_)) {
                return samplePos.m_7949_();
            }
            if (!state.m_60812_(level, samplePos).m_83281_()) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a leaf block obstructing the worker's interaction with targetLog, or null.
     * First casts a ray from the worker's eye to the log and samples the line densely;
     * if that is clear and the log is not yet reachable (or is raised), a throttled
     * approach scan looks for leaves blocking a stand near the log.
     */
    BlockPos findBlockingLeaf(ServerLevel level, BlockPos targetLog) {
        if (targetLog == null || !level.m_46805_(targetLog)) return null;
        // Only log targets are checked; a leaf target in shearing mode is hit directly.
        if (!level.m_8055_(targetLog).m_204336_(BlockTags.f_13106_)) return null;
        Vec3 eye = recruit.m_146892_();
        Vec3 target = Vec3.m_82512_(targetLog);
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, recruit));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos hitPos = hit.m_82425_();
            if (!hitPos.equals(targetLog)
                    && level.m_46805_(hitPos)
                    && level.m_8055_(hitPos).m_204336_(BlockTags.f_13035_)) {
                return hitPos.m_7949_();
            }
        }
        // Dense sampling along the line catches leaves the ray trace can miss.
        Vec3 delta = target.m_82546_(eye);
        int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() * 4.0));
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            Vec3 sample = eye.m_82549_(delta.m_82490_(t));
            BlockPos pos = BlockPos.m_274446_(sample);
            if (pos.equals(last) || pos.equals(targetLog)) continue;
            if (!level.m_46805_(pos)) continue;
            last = pos;
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(BlockTags.f_13035_)) {
                return pos.m_7949_();
            }
            // A solid non-leaf block blocks the line; leaves are not the problem.
            if (!state.m_60812_(level, pos).m_83281_()) {
                return null;
            }
        }
        // The line to the target is clear. Only look for approach obstructions when the
        // log is out of reach or raised enough that the worker must stand under it.
        boolean raisedLog = treeBase != null
                && targetLog.m_123342_() - treeBase.m_123342_() >= DIRECT_UNDER_FROM_LOG_INDEX;
        // A log that is in reach and not raised needs no approach scan, and the cache is dropped.
        boolean roomForApproach = isWithinChopReach(targetLog) && !raisedLog;
        if (roomForApproach) {
            cachedApproachLeaf = null;
            return null;
        }

        // On the pillar, approaching from the ground does not apply.
        if (recruit.getLumberjackPillar().isActive()) {
            cachedApproachLeaf = null;
            return null;
        }
        // The approach scan is throttled; between scans the cached result is reused.
        if (recruit.f_19797_ >= nextApproachLeafScanTick) {
            nextApproachLeafScanTick = recruit.f_19797_ + APPROACH_LEAF_SCAN_INTERVAL;
            cachedApproachLeaf = null;
            // Navigation counts as stalled when a stand was chosen and navigation has finished,
            // yet the log is still out of reach.
            boolean navigationStalled = chopStandPos != null
                    && recruit.m_21573_().m_26571_()
                    && !isWithinChopReach(targetLog);
            boolean needsApproach = !isWithinChopReach(targetLog)
                    && (navigationStalled || findGroundStandPosition(level, targetLog) == null);
            // Leaves are searched in two cases: the log is out of reach and either navigation
            // stalled or no ground stand exists, or a raised log has no under-stand.
            boolean needsUnderStand = raisedLog && findDirectlyUnderStandPosition(level, targetLog) == null;
            if (needsApproach || needsUnderStand) {
                cachedApproachLeaf = findApproachBlockingLeaf(level, targetLog);
            }
        }
        BlockPos cached = cachedApproachLeaf;
        // The cached leaf is returned only while it is still a loaded leaf; otherwise the cache is
        // dropped.
        if (cached != null && level.m_46805_(cached) && level.m_8055_(cached).m_204336_(BlockTags.f_13035_)) {
            return cached;
        }
        cachedApproachLeaf = null;
        return null;
    }

    /**
     * For raised logs it first looks in the column under the log for a leaf in a feet or head
     * cell, and returns the one nearest the worker. Otherwise it tests the 12 stand columns within
     * two blocks at three heights. A stand on a solid floor yields a leaf in its feet or head
     * cell, or, when both cells are empty, a leaf on the line from that stand's eye to the log.
     * Stands blocked by anything else are skipped.
     */
    BlockPos findApproachBlockingLeaf(ServerLevel level, BlockPos targetLog) {

        int standY = treeBase != null
                ? treeBase.m_123342_()
                : Math.max(activeArea != null ? activeArea.minY() + 1 : targetLog.m_123342_(), targetLog.m_123342_());
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        if (treeBase != null && targetLog.m_123342_() - treeBase.m_123342_() >= DIRECT_UNDER_FROM_LOG_INDEX) {
            int minY = activeArea != null ? activeArea.minY() : targetLog.m_123342_() - NORMAL_VERTICAL_REACH;
            for (int y = targetLog.m_123342_() - 1; y >= minY; y--) {
                BlockPos feet = new BlockPos(targetLog.m_123341_(), y, targetLog.m_123343_());
                for (BlockPos obstruction : new BlockPos[]{feet, feet.m_7494_()}) {
                    if (!level.m_46805_(obstruction) || !level.m_8055_(obstruction).m_204336_(BlockTags.f_13035_)) continue;
                    double distance = obstruction.m_123331_(recruit.m_20183_());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = obstruction.m_7949_();
                    }
                }
            }
            if (best != null) {
                LOGGER.debug("[Lumberjack {}][CHOP-LEAF] approach obstruction={} for raised target={} workerPos={}",
                        recruit.m_20148_(), best, targetLog, recruit.m_20183_());
                return best;
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (dx * dx + dz * dz > CHOP_HORIZONTAL_REACH_SQR) continue;
                for (int yOffset = -1; yOffset <= 1; yOffset++) {
                    BlockPos feet = new BlockPos(targetLog.m_123341_() + dx,
                            standY + yOffset,
                            targetLog.m_123343_() + dz);
                    if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7494_()) || !level.m_46805_(feet.m_7495_())) continue;
                    // A cell above a floor with no collision shape is not a stand.
                    if (level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) continue;
                    BlockState feetState = level.m_8055_(feet);
                    BlockState headState = level.m_8055_(feet.m_7494_());
                    BlockPos obstruction = null;
                    if (feetState.m_204336_(BlockTags.f_13035_)) {
                        obstruction = feet;
                    } else if (headState.m_204336_(BlockTags.f_13035_)) {
                        obstruction = feet.m_7494_();
                    } else if (feetState.m_60812_(level, feet).m_83281_() && headState.m_60812_(level, feet.m_7494_()).m_83281_()) {
                        obstruction = findLeafBlockingStandInteraction(level, feet, targetLog);
                    } else {
                        continue;
                    }
                    if (obstruction == null) continue;
                    double distance = obstruction.m_123331_(recruit.m_20183_());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = obstruction.m_7949_();
                    }
                }
            }
        }
        if (best != null) {
            LOGGER.debug("[Lumberjack {}][CHOP-LEAF-STAND] approach/ray obstruction={} for target={} workerPos={} withinCurrentReach={}",
                    recruit.m_20148_(),
                    best,
                    targetLog,
                    recruit.m_20183_(),
                    isWithinChopReach(best));
        }
        return best;
    }

    /**
     * Same leaf line test as findLeafBeforeTarget, but from the eye position a worker would have
     * on this stand: the stand centre raised by the recruit's eye height.
     */
    private BlockPos findLeafBlockingStandInteraction(ServerLevel level, BlockPos standFeet, BlockPos targetLog) {
        Vec3 eye = new Vec3(standFeet.m_123341_() + 0.5,
                standFeet.m_123342_() + recruit.m_20192_(),
                standFeet.m_123343_() + 0.5);
        Vec3 target = Vec3.m_82512_(targetLog);
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, recruit));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos hitPos = hit.m_82425_();
            if (!hitPos.equals(targetLog) && level.m_46805_(hitPos) && level.m_8055_(hitPos).m_204336_(BlockTags.f_13035_)) {
                return hitPos.m_7949_();
            }
        }
        Vec3 delta = target.m_82546_(eye);
        int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() * 4.0));
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(delta.m_82490_(t)));
            if (pos.equals(last) || pos.equals(targetLog) || !level.m_46805_(pos)) continue;
            last = pos;
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(BlockTags.f_13035_)) return pos.m_7949_();
            if (!state.m_60812_(level, pos).m_83281_()) return null;
        }
        return null;
    }

    /**
     * Breaks a blocking leaf in reach, with the axe if hasAxe succeeds, otherwise by hand. Drops
     * are computed before destruction; a leaf-forager roll adds one more of the first non-empty
     * drop's item. The tool's wear call runs unless the tool-care roll succeeds. The leaf leaves
     * treeLeaves once the permission checks pass.
     */
    private boolean clearBlockingLeaf(ServerLevel level, BlockPos leafPos) {
        if (leafPos == null || !level.m_46805_(leafPos)) return false;
        BlockState state = level.m_8055_(leafPos);
        if (!state.m_204336_(BlockTags.f_13035_) || !isWithinChopReach(leafPos)) {
            LOGGER.debug("[Lumberjack {}][CHOP-LEAF] cannot clear blocking leaf={} isLeaf={} withinReach={} workerPos={}",
                    recruit.m_20148_(),
                    leafPos,
                    state.m_204336_(BlockTags.f_13035_),
                    isWithinChopReach(leafPos),
                    recruit.m_20183_());
            return false;
        }
        if (!state.canEntityDestroy(level, leafPos, recruit) || !ForgeEventFactory.onEntityDestroyBlock(recruit, leafPos, state)) {
            LOGGER.debug("[Lumberjack {}] Blocking leaf destruction denied at {}", recruit.m_20148_(), leafPos);
            return false;
        }
        boolean usingAxe = hasAxe();
        ItemStack tool = usingAxe ? recruit.m_21205_() : ItemStack.f_41583_;
        BlockEntity blockEntity = level.m_7702_(leafPos);
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, leafPos, blockEntity, recruit, tool));
        if (recruit.rollSkill(RecruitSkill.LUMBER_LEAF_FORAGER) && !drops.isEmpty()) {
            ItemStack first = drops.stream().filter(stack -> !stack.m_41619_()).findFirst().orElse(ItemStack.f_41583_);
            if (!first.m_41619_()) drops.add(new ItemStack(first.m_41720_()));
        }
        if (!FactionService.canModifyBlock(level, recruit, leafPos)) {
            return false;
        }
        if (level.m_46953_(leafPos, false, recruit)) {
            LOGGER.debug("[Lumberjack {}][CHOP-LEAF] cleared blocking leaf={} tool={}", recruit.m_20148_(), leafPos, usingAxe ? tool.m_41720_() : "hand");
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            recruit.triggerWorkAnimation(recruit.adjustWorkTicks(CHOP_CYCLE_TICKS));
            for (ItemStack drop : drops) {
                if (!drop.m_41619_()) recruit.spawnWorkDrop(level, leafPos, drop);
            }
            if (tool.m_41763_() && !recruit.rollSkill(RecruitSkill.LUMBER_TOOL_CARE)) {
                tool.m_41622_(1, recruit, e -> e.m_21166_(EquipmentSlot.MAINHAND));
            }
        }
        treeLeaves.remove(leafPos);
        return true;
    }

    /**
     * Breaks the current leaf target in shearing mode. The leaf is removed from treeLeaves first,
     * so a denied break is not retried; every exit calls hasAxe for its main-hand handling before
     * the next target.
     */
    private void shearCurrentLeaf(ServerLevel level) {
        BlockPos pos = workTarget;
        if (pos == null) return;
        treeLeaves.remove(pos);
        BlockState state = level.m_8055_(pos);
        if (!state.m_204336_(BlockTags.f_13035_) || activeConfig == null || !activeConfig.shearLeaves()) {
            hasAxe();
            return;
        }
        if (!state.canEntityDestroy(level, pos, recruit) || !ForgeEventFactory.onEntityDestroyBlock(recruit, pos, state)) {
            hasAxe();
            return;
        }
        boolean usingAxe = hasAxe();
        ItemStack tool = usingAxe ? recruit.m_21205_() : ItemStack.f_41583_;
        BlockEntity blockEntity = level.m_7702_(pos);
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, pos, blockEntity, recruit, tool));
        if (state.m_204336_(BlockTags.f_13035_) && recruit.rollSkill(RecruitSkill.LUMBER_LEAF_FORAGER) && !drops.isEmpty()) {
            ItemStack first = drops.stream().filter(stack -> !stack.m_41619_()).findFirst().orElse(ItemStack.f_41583_);
            if (!first.m_41619_()) drops.add(new ItemStack(first.m_41720_()));
        }
        if (!FactionService.canModifyBlock(level, recruit, pos)) {
            hasAxe();
            return;
        }
        if (level.m_46953_(pos, false, recruit)) {
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            for (ItemStack drop : drops) {
                if (!drop.m_41619_()) recruit.spawnWorkDrop(level, pos, drop);
            }
            if (usingAxe && tool.m_41763_() && !recruit.rollSkill(RecruitSkill.LUMBER_TOOL_CARE)) {
                tool.m_41622_(1, recruit, e -> e.m_21166_(EquipmentSlot.MAINHAND));
            }
            LOGGER.debug("[Lumberjack {}][LEAF-CLEAR] cleared leaf={} tool={} shearLeaves=true",
                    recruit.m_20148_(),
                    pos,
                    usingAxe ? tool.m_41720_() : "hand");
        }
        hasAxe();
    }

    /**
     * Cuts the current log with the main-hand axe. The log leaves treeLogs before any check, so a
     * skipped block is not retried. A denial, a missing axe, a failed canModifyBlock or a failed
     * destroy empties treeLogs, which ends the task. On success it awards 2 experience and spawns
     * drops, one item extra on a timber-yield roll. The axe wears unless tool care is rolled, and
     * on the root layer an immediate replant is tried.
     */
    private void breakCurrentLog(ServerLevel level) {
        BlockPos pos = workTarget;
        if (pos == null) return;
        treeLogs.remove(pos);
        if (!level.m_46805_(pos)) return;
        BlockState state = level.m_8055_(pos);
        // A temporary pillar support is not cut here, even though the position was removed from
        // the list.
        if (LumberjackPillar.isTemporarySupport(level, pos)) return;
        if (!state.m_204336_(BlockTags.f_13106_)) {
            // Target was a log when picked but is something else now.
            LOGGER.debug("[Lumberjack {}][CHOP-BREAK] target={} is no longer a log; state={}",
                    recruit.m_20148_(), pos, state.m_60734_());
            return;
        }
        LOGGER.debug("[Lumberjack {}][CHOP-BREAK] attempting target={} workerPos={} vertical={} horizontalSqr={} withinReach={} mainHand={}",
                recruit.m_20148_(),
                pos,
                recruit.m_20183_(),
                pos.m_123342_() - recruit.m_20183_().m_123342_(),
                horizontalDistanceSqr(pos),
                isWithinChopReach(pos),
                recruit.m_21205_());
        if (!state.canEntityDestroy(level, pos, recruit) || !ForgeEventFactory.onEntityDestroyBlock(recruit, pos, state)) {
            LOGGER.debug("[Lumberjack {}] Block destruction denied at {}", recruit.m_20148_(), pos);
            treeLogs.clear();
            return;
        }
        // Refuse to chop logs without an axe in the main hand.
        if (!hasAxe()) {
            notifyMissingAxe();
            treeLogs.clear();
            return;
        }
        ItemStack axe = recruit.m_21205_();
        BlockEntity blockEntity = level.m_7702_(pos);
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, pos, blockEntity, recruit, axe));
        if (recruit.rollSkill(RecruitSkill.LUMBER_TIMBER_YIELD)) {
            for (ItemStack drop : List.copyOf(drops)) {
                if (!drop.m_41619_()) {
                    drops.add(new ItemStack(drop.m_41720_()));
                    break;
                }
            }
        }
        if (!FactionService.canModifyBlock(level, recruit, pos)) {
            treeLogs.clear();
            return;
        }
        if (!level.m_46953_(pos, false, recruit)) {
            LOGGER.debug("[Lumberjack {}][CHOP-BREAK] destroyBlock returned false for target={}", recruit.m_20148_(), pos);
            treeLogs.clear();
            return;
        }
        recruit.awardExperience(2, "work:log");
        LOGGER.debug("[Lumberjack {}][CHOP-BREAK] SUCCESS target={} logsRemainingAfterRemoval={}",
                recruit.m_20148_(), pos, treeLogs.size());
        for (ItemStack drop : drops) {
            if (!drop.m_41619_()) {
                recruit.spawnWorkDrop(level, pos, drop);
            }
        }
        if (axe.m_41763_() && !recruit.rollSkill(RecruitSkill.LUMBER_TOOL_CARE)) {
            axe.m_41622_(1, recruit, e -> e.m_21166_(EquipmentSlot.MAINHAND));
        }
        // A log at the base's Y is the root, so the freshly cleared cell may belong to the next
        // plant group.
        if (treeBase != null && pos.m_123342_() == treeBase.m_123342_()) {
            tryImmediateRootReplant(level, pos);
            hasAxe();
        }
    }

    /**
     * Strips the log in place when the area config asks for stripped logs. Returns true only when
     * the state changed, which makes the caller spend this impact on stripping and cut on the next
     * one; an already stripped log maps to itself and falls through to cutting.
     */
    private boolean stripCurrentLogBeforeCut(ServerLevel level) {
        if (activeConfig == null || !activeConfig.strippedLog() || workTarget == null || !level.m_46805_(workTarget)) {
            return false;
        }
        BlockState state = level.m_8055_(workTarget);
        if (!state.m_204336_(BlockTags.f_13106_)) return false;
        BlockState stripped = strippedState(state);
        if (stripped == null || stripped.equals(state)) return false;
        if (!FactionService.canModifyBlock(level, recruit, workTarget)) return false;
        if (!level.m_7731_(workTarget, stripped, 3)) return false;
        LOGGER.debug("[Lumberjack {}][CHOP-STRIP] SUCCESS target={} state={} -> {} | next axe cycle will cut",
                recruit.m_20148_(), workTarget, state.m_60734_(), stripped.m_60734_());
        return true;
    }

    /**
     * Maps each listed log block to its stripped counterpart and carries over the one listed
     * property when both states have it. Any block not in the table returns the input state
     * unchanged, which the caller reads as nothing to strip.
     */
    private BlockState strippedState(BlockState state) {
        Block strippedBlock = null;
        Block block = state.m_60734_();
        if (block == Blocks.f_49999_) strippedBlock = Blocks.f_50010_;
        else if (block == Blocks.f_50000_) strippedBlock = Blocks.f_50005_;
        else if (block == Blocks.f_50001_) strippedBlock = Blocks.f_50006_;
        else if (block == Blocks.f_50002_) strippedBlock = Blocks.f_50007_;
        else if (block == Blocks.f_50003_) strippedBlock = Blocks.f_50008_;
        else if (block == Blocks.f_50004_) strippedBlock = Blocks.f_50009_;
        else if (block == Blocks.f_271170_) strippedBlock = Blocks.f_271326_;
        else if (block == Blocks.f_220832_) strippedBlock = Blocks.f_220835_;
        else if (block == Blocks.f_50011_) strippedBlock = Blocks.f_50044_;
        else if (block == Blocks.f_50012_) strippedBlock = Blocks.f_50045_;
        else if (block == Blocks.f_50013_) strippedBlock = Blocks.f_50046_;
        else if (block == Blocks.f_50014_) strippedBlock = Blocks.f_50047_;
        else if (block == Blocks.f_50015_) strippedBlock = Blocks.f_50048_;
        else if (block == Blocks.f_50043_) strippedBlock = Blocks.f_50049_;
        else if (block == Blocks.f_271348_) strippedBlock = Blocks.f_271145_;
        else if (block == Blocks.f_220836_) strippedBlock = Blocks.f_220837_;
        if (strippedBlock == null) return state;
        BlockState stripped = strippedBlock.m_49966_();
        if (state.m_61138_(BlockStateProperties.f_61365_) && stripped.m_61138_(BlockStateProperties.f_61365_)) {
            stripped = stripped.m_61124_(BlockStateProperties.f_61365_, state.m_61143_(BlockStateProperties.f_61365_));
        }
        return stripped;
    }

    /**
     * Places every ready cell of the current group; cells already holding the sapling are skipped.
     * For a 2×2 sapling, the whole group is abandoned when any cell cannot be planted or has the
     * worker in its column, or when fewer saplings are carried than ready cells. A sapling is used
     * up per placement unless the sapling-saver roll succeeds, and an emptied stack clears the
     * hand.
     */
    private void plantConfiguredGroup(ServerLevel level) {
        if (selectedSapling == null || activeConfig == null || !activeConfig.replant()) return;
        List<BlockPos> readyToPlant = new ArrayList<>();
        Block selectedBlock = Block.m_49814_(selectedSapling.saplingItem());
        for (BlockPos pos : plantPositions) {
            if (level.m_8055_(pos).m_60713_(selectedBlock)) continue;
            if (!canPlantAt(level, pos, selectedSapling) || isWorkerInPlantColumn(pos)) {
                if (selectedSapling.clusterSize() == 2) {
                    return;
                }
                continue;
            }
            readyToPlant.add(pos);
        }
        if (readyToPlant.isEmpty()) {
            return;
        }
        if (selectedSapling.clusterSize() == 2
                && countSaplings(selectedSapling.saplingItem()) < readyToPlant.size()) {
            return;
        }
        int planted = 0;
        for (BlockPos pos : readyToPlant) {
            if (isWorkerInPlantColumn(pos)) continue;
            // If the cell no longer accepts a sapling or none can be put in hand, the
            // missing-sapling notice is raised and placement stops for the rest of the group.
            if (!canPlantAt(level, pos, selectedSapling) || !equipSelectedSapling()) {
                notifyMissingSapling();
                break;
            }
            BlockState saplingState = selectedSapling.saplingState();
            if (!FactionService.canModifyBlock(level, recruit, pos)) continue;
            if (level.m_7731_(pos, saplingState, 3)) {
                ItemStack held = recruit.m_21205_();
                if (!recruit.rollSkill(RecruitSkill.LUMBER_SAPLING_SAVER)) {
                    held.m_41774_(1);
                    if (held.m_41619_()) recruit.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                }
                planted++;
                recruit.awardExperience(1, "work:sapling");
                LOGGER.debug("[Lumberjack {}] Planted {} at {} in Lumber Area #{}",
                        recruit.m_20148_(), selectedSapling.displayName(), pos, activeArea.id());
            }
        }
        if (planted > 0) {
            // A successful placement re-arms the missing-sapling notice.
            missingSaplingNotified = false;
            recruit.triggerWorkAnimation(recruit.adjustWorkTicks(PLANT_ACTION_TICKS));
        }
    }

    /**
     * After the root log of a tree is broken, replant right away if the cleared spot
     * belongs to the next pending plant group, enough saplings are carried for the
     * whole group and the worker is not standing in any of its columns.
     */
    private void tryImmediateRootReplant(ServerLevel level, BlockPos clearedRoot) {
        if (activeArea == null || activeConfig == null || !activeConfig.replant()) return;
        LumberSaplingType sapling = LumberSaplingType.fromSaplingId(activeArea.selectedSeedId());
        if (sapling == null) return;
        // The group is recomputed from the world after the cut, so the cleared root cell can now
        // count as missing.
        PlantTask task = findPlantTask(level, activeArea, sapling);
        if (task == null) return;
        // Only act when the cleared spot is part of the next pending plant group.
        if (!task.positions().contains(clearedRoot)) return;
        int available = countSaplings(sapling.saplingItem());
        // The supply check is all-or-nothing: fewer saplings than group cells raises the notice
        // and plants nothing.
        if (available < task.positions().size()) {
            notifyMissingSapling();
            return;
        }
        for (BlockPos plantPos : task.positions()) {
            // If the worker stands in any column of the group, nothing is planted now and the
            // group is left for a later PLANT task.
            if (isWorkerInPlantColumn(plantPos)) return;
        }
        int planted = 0;
        Block selectedBlock = Block.m_49814_(sapling.saplingItem());
        for (BlockPos plantPos : task.positions()) {
            if (level.m_8055_(plantPos).m_60713_(selectedBlock)) continue;
            if (!canPlantAt(level, plantPos, sapling) || !recruit.ensureMainHandItem(sapling::matches)) {
                notifyMissingSapling();
                return;
            }
            if (!FactionService.canModifyBlock(level, recruit, plantPos)) continue;
            if (level.m_7731_(plantPos, sapling.saplingState(), 3)) {
                ItemStack held = recruit.m_21205_();
                if (!recruit.rollSkill(RecruitSkill.LUMBER_SAPLING_SAVER)) {
                    held.m_41774_(1);
                    if (held.m_41619_()) recruit.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                }
                planted++;
                recruit.awardExperience(1, "work:sapling");
            }
        }
        if (planted > 0) {
            missingSaplingNotified = false;
            LOGGER.debug("[Lumberjack {}][ROOT-REPLANT] planted={} sapling={} clearedRoot={} area=#{}",
                    recruit.m_20148_(), planted, sapling.displayName(), clearedRoot, activeArea.id());
        }
    }

    /**
     * Total of matching items in the main hand plus every storage slot.
     */
    private int countSaplings(Item item) {
        int count = recruit.m_21205_().m_150930_(item) ? recruit.m_21205_().m_41613_() : 0;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Counts sapling blocks of any known type in the lowest three layers of the area, or fewer if
     * the area is shorter. It stops at 11, since callers only ask whether more than ten exist.
     */
    private int countPlacedSaplings(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        int count = 0;
        int maxY = Math.min(area.maxY(), area.minY() + 2);
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                for (int y = area.minY(); y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.m_46805_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    for (LumberSaplingType type : LumberSaplingType.values()) {
                        if (state.m_60713_(Block.m_49814_(type.saplingItem()))) {
                            count++;
                            if (count > TOO_MANY_SAPLINGS) return count;
                            break;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Head chat when a tree is present but no axe can be used; said once per streak.
     */
    private void notifyMissingAxe() {
        if (!missingAxeNotified) {
            sendOwnerLine("Can't break down trees with my bare hands.");
            missingAxeNotified = true;
        }
    }

    /** Stows the main-hand item into storage if it is an axe, shears or any
     *  planting sapling. */
    private void stowIdleWorkItem() {
        recruit.stowMainHandItem(stack -> isAxeStack(stack)
                || stack.m_150930_(Items.f_42574_)
                || isAnySapling(stack));
    }

    private boolean isAnySapling(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        for (LumberSaplingType type : LumberSaplingType.values()) {
            if (type.matches(stack)) return true;
        }
        return false;
    }

    private void notifyMissingSapling() {
        if (!missingSaplingNotified) {
            sendOwnerLine("Trees don't grow magically from grass!");
            missingSaplingNotified = true;
        }
    }

    private void notifyTooManySaplings() {
        if (!tooManySaplingsNotified) {
            sendOwnerLine("This is too much log!");
            tooManySaplingsNotified = true;
        }
    }

    /**
     * All notices go to the recruit's head chat with a display argument of 90.
     */
    private void sendOwnerLine(String line) {
        recruit.showHeadChat(line, 90);
    }

    /**
     * Clears the notice flags so each line can be said again.
     */
    private void resetNotices() {
        missingAxeNotified = false;
        missingSaplingNotified = false;
        tooManySaplingsNotified = false;
    }

    /**
     * Drops every piece of task state, including stall tracking and the approach leaf cache; the
     * abandon blacklist and the notice flags survive.
     */
    private void clearTask() {
        treeLogs.clear();
        treeLeaves.clear();
        plantPositions.clear();
        activeArea = null;
        activeConfig = null;
        selectedSapling = null;
        treeBase = null;
        saplingAnchor = null;
        workTarget = null;
        chopStandPos = null;
        mode = null;
        actionTicks = 0;
        brokeBlockThisCycle = false;
        resetApproachStall();
        nextApproachLeafScanTick = 0;
        cachedApproachLeaf = null;
    }

    /** Reset all stall/abandon tracking. */
    private void resetApproachStall() {
        stallSamplePos = null;
        stallSampleTick = 0;
        noProgressTicks = 0;
        approachTicks = 0;
        failedActions = 0;
        repathedThisStall = false;
    }

    /** Per-tick stuck/abandon dispatch for the approach phase. Returns true when
     *  the worker has been declared unable to reach the current tree and should
     *  call {@link #abandonCurrentTree()}. */
    private boolean handleApproachStall(ServerLevel level) {
        approachTicks++;
        int now = recruit.f_19797_;
        // The first call of a streak only takes a sample.
        if (stallSamplePos == null) {
            stallSamplePos = recruit.m_20182_();
            stallSampleTick = now;
            return false;
        }
        // Progress is judged every 20 ticks: moving more than 0.4 blocks resets the streak and the
        // repath flag, otherwise the elapsed ticks are added. Example: a worker standing still
        // reaches 40 after two samples (unblock), 100 after five (one forced repath) and 240 after
        // twelve (abandon).
        if (now - stallSampleTick >= STALL_SAMPLE_TICKS) {
            double moved = recruit.m_20182_().m_82557_(stallSamplePos);
            if (moved > STALL_MOVE_EPSILON_SQR) {
                noProgressTicks = 0;
                repathedThisStall = false;
            } else {
                noProgressTicks += now - stallSampleTick;
            }
            stallSamplePos = recruit.m_20182_();
            stallSampleTick = now;

            if (noProgressTicks >= STALL_UNBLOCK_TICKS) {
                int cleared = clearObstructionsAroundWorker(level);
                // Anything cleared restarts the streak and forces a new stand, leaf probe and path
                // on the next tick.
                if (cleared > 0) {
                    noProgressTicks = 0;
                    nextApproachLeafScanTick = 0;
                    cachedApproachLeaf = null;
                    chopStandPos = null; // Force fresh leaf probe / stand selection in next tick.
                    recruit.m_21573_().m_26573_();
                }
            }
            // The repath runs once per streak, by dropping the stand, the leaf cache and the
            // current path.
            if (noProgressTicks >= STALL_REPATH_TICKS && !repathedThisStall) {
                repathedThisStall = true;
                chopStandPos = null;
                nextApproachLeafScanTick = 0;
                cachedApproachLeaf = null;
                recruit.m_21573_().m_26573_();
                LOGGER.debug("[Lumberjack {}][STALL-REPATH] workerPos={} target={} noProgress={}",
                        recruit.m_20148_(), recruit.m_20183_(), workTarget, noProgressTicks);
            }
        }
        // The hard cap applies even when the worker keeps moving, so circling near an unreachable
        // tree also ends after 900 approach ticks.
        if (noProgressTicks >= STALL_ABANDON_TICKS || approachTicks >= APPROACH_HARD_CAP_TICKS) {
            LOGGER.debug("[Lumberjack {}][STALL-ABANDON] workerPos={} target={} noProgress={} approachTicks={}",
                    recruit.m_20148_(), recruit.m_20183_(), workTarget, noProgressTicks, approachTicks);
            return true;
        }
        return false;
    }

    /** Declare the current tree+logs unreachable: blacklist them for a cooldown so the
     *  next task-scan doesn't immediately re-pick them, stop navigation and clear the
     *  chop targets. The worker says so in head chat. */
    private void abandonCurrentTree() {
        // Remove the pillar so no column is left behind.
        recruit.getLumberjackPillar().requestCleanup();
        // Every remaining log and the current target are blacklisted for 1200 ticks from now, so
        // findTreeInArea skips any cluster containing one of them.
        int until = recruit.f_19797_ + ABANDON_COOLDOWN_TICKS;
        for (BlockPos log : treeLogs) {
            abandonedLogsUntil.put(log.m_7949_(), until);
        }
        if (workTarget != null) {
            abandonedLogsUntil.put(workTarget.m_7949_(), until);
        }
        sendOwnerLine("I can't get to that tree.");
        recruit.m_21573_().m_26573_();
        treeLogs.clear();
        treeLeaves.clear();
        workTarget = null;
        chopStandPos = null;
        resetApproachStall();
    }

    /** True if any of the supplied log positions are still on cooldown from a recent
     *  abandon. Used by {@code findTreeInArea} to skip recently-stuck trees. Cleans up
     *  expired entries as a side effect so the map doesn't grow without bound. */
    private boolean isAbandoned(List<BlockPos> logs) {
        if (abandonedLogsUntil.isEmpty()) return false;
        int now = recruit.f_19797_;
        // Expired entries are pruned here on each lookup while the map is non-empty.
        abandonedLogsUntil.values().removeIf(until -> until <= now);
        for (BlockPos pos : logs) {
            if (abandonedLogsUntil.containsKey(pos)) return true;
        }
        return false;
    }

    /** Clears up to six leaves (within reach) and soft vegetation blocks around the
     *  worker, at the chop stand and along the line from the worker to the stand. */
    private int clearObstructionsAroundWorker(ServerLevel level) {
        // Insertion order sets priority: the worker's surrounding 3×3×2 cells come first, then the
        // stand's feet and head, then the corridor, and at most six blocks are cleared per call.
        Set<BlockPos> scan = new LinkedHashSet<>();
        BlockPos feet = recruit.m_20183_();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    scan.add(feet.m_7918_(dx, dy, dz));
                }
            }
        }
        if (chopStandPos != null) {
            scan.add(chopStandPos);
            scan.add(chopStandPos.m_7494_());
            // Also sample the path corridor from the worker to the stand.
            Vec3 from = recruit.m_20182_();
            Vec3 to = Vec3.m_82539_(chopStandPos);
            Vec3 delta = to.m_82546_(from);
            // About two samples per block along the line to the stand's centre, each adding its
            // cell and the one above.
            int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() * 2.0));
            for (int i = 1; i <= steps; i++) {
                BlockPos at = BlockPos.m_274446_(from.m_82549_(delta.m_82490_((double) i / steps)));
                scan.add(at);
                scan.add(at.m_7494_());
            }
        }
        int cleared = 0;
        for (BlockPos pos : scan) {
            if (cleared >= 6) break;
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(BlockTags.f_13035_)) {
                // Leaves are cleared only within chop reach and through clearBlockingLeaf; soft
                // vegetation must pass canModifyBlock, the destroy check and the Forge event.
                if (isWithinChopReach(pos) && clearBlockingLeaf(level, pos)) cleared++;
                continue;
            }
            if (!isSoftStandVegetation(state)) continue;
            if (!FactionService.canModifyBlock(level, recruit, pos)) continue;
            if (!state.canEntityDestroy(level, pos, recruit) || !ForgeEventFactory.onEntityDestroyBlock(recruit, pos, state)) continue;
            if (level.m_46953_(pos, false, recruit)) cleared++;
        }
        if (cleared > 0) {
            LOGGER.debug("[Lumberjack {}][STALL-UNBLOCK] cleared={} workerPos={} stand={} target={}",
                    recruit.m_20148_(), cleared, feet, chopStandPos, workTarget);
        }
        return cleared;
    }

    /**
     * Smart approach to the column of pos at tree-base height (the worker's Y without a base),
     * after giving passage handling the first chance; an accepted end point becomes the stand.
     */
    private void moveTowardSmart(BlockPos pos) {
        int y = treeBase != null ? treeBase.m_123342_() : recruit.m_20183_().m_123342_();
        if (WorkerPathing.servicePassage(recruit, new BlockPos(pos.m_123341_(), y, pos.m_123343_()))) {
            return;
        }
        RecruitPathingUtil.SmartPathResult result = RecruitPathingUtil.moveToSmart(
                recruit,
                new Vec3(pos.m_123341_() + 0.5, y, pos.m_123343_() + 0.5),
                0.6);
        if (result.accepted() && result.chosen() != null) {
            chopStandPos = result.chosen();
        }
    }

    /**
     * The box covers the cell with a 0.1 margin on each side and reaches 3 blocks up; any overlap
     * with the worker's box means the worker stands in the column. Example: for a cell at (10, 65,
     * 4) the box spans X 9.9 to 11.1, Y 64.9 to 68 and Z 3.9 to 5.1.
     */
    private boolean isWorkerInPlantColumn(BlockPos pos) {
        AABB column = new AABB(
                pos.m_123341_() - 0.1,
                pos.m_123342_() - 0.1,
                pos.m_123343_() - 0.1,
                pos.m_123341_() + 1.1,
                pos.m_123342_() + 3.0,
                pos.m_123343_() + 1.1);
        return recruit.m_20191_().m_82381_(column);
    }

    private boolean isWorkerInAnyPlantColumn() {
        for (BlockPos pos : plantPositions) {
            if (isWorkerInPlantColumn(pos)) return true;
        }
        return false;
    }

    /**
     * Looks for the best safe stand within three blocks and one level of the worker that lies
     * outside every planting column, here taken as one block around each cell horizontally and
     * from one below to three above. The score favours nearby cells and, at a quarter weight,
     * nearness to the target.
     */
    private void stepOutOfPlantColumns(ServerLevel level) {
        BlockPos origin = recruit.m_20183_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos candidate = origin.m_7918_(dx, dy, dz);
                    if (!isWalkableStand(level, candidate)) continue;
                    boolean inColumn = false;
                    for (BlockPos plant : plantPositions) {
                        if (Math.abs(candidate.m_123341_() - plant.m_123341_()) <= 1
                                && Math.abs(candidate.m_123343_() - plant.m_123343_()) <= 1
                                && candidate.m_123342_() >= plant.m_123342_() - 1
                                && candidate.m_123342_() <= plant.m_123342_() + 3) {
                            inColumn = true;
                            break;
                        }
                    }
                    if (inColumn) continue;
                    double score = candidate.m_123331_(origin)
                            + (workTarget != null ? candidate.m_123331_(workTarget) * 0.25 : 0.0);
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.m_7949_();
                    }
                }
            }
        }
        if (best != null) {
            recruit.m_21573_().m_26519_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5, 0.6);
            LOGGER.debug("[Lumberjack {}][PLANT-STEP-OUT] workerPos={} -> {}", recruit.m_20148_(), origin, best);
        }
    }

    /**
     * Acts only when the recruit's buried check passes. The eye cell is tried before the feet
     * cell, and at most one log or leaf that passes canModifyBlock is broken per tick. Unlike the
     * other break sites it passes true to the destroy call and spawns no drops itself.
     */
    private void rescueIfBuried(ServerLevel level) {
        if (!recruit.m_5830_()) return;
        BlockPos eye = BlockPos.m_274446_(recruit.m_146892_());
        for (BlockPos pos : new BlockPos[]{eye, recruit.m_20183_()}) {
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if ((state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_))
                    && FactionService.canModifyBlock(level, recruit, pos)) {
                level.m_46953_(pos, true, recruit);
                treeLogs.remove(pos);
                treeLeaves.remove(pos);
                LOGGER.debug("[Lumberjack {}][RESCUE-BURIED] removed {} at {} workerPos={}",
                        recruit.m_20148_(), state.m_60734_(), pos, recruit.m_20183_());
                return;
            }
        }
    }
}
