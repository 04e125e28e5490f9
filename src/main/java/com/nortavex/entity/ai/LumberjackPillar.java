/*
 * Builds, holds and dismantles a single column of support blocks under a recruit so it can reach
 * high logs, and returns the used items afterwards. prepare chooses a stand and height and enters
 * APPROACH. tick walks the recruit to the stand, then in ASCEND plays a build animation and jumps,
 * placing one block per jump once its feet clear the new block's top face. WORK keeps it centred
 * until raiseToward adds height or requestCleanup switches to DESCEND, where tickDescent and
 * removeTop take blocks only from the end of the placed list. A static per-level SUPPORTS map
 * records each block with its owner for isTemporarySupport; save/load persist the column, and
 * registerLoadedSupports rebuilds the map after load.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.faction.FactionService;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.WorkAreaSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

/**
 * Reversible one-column pillar. Every block is tracked by position and material,
 * placed only after the recruit stands centered on it, and removed only from the
 * top of this column.
 */
public final class LumberjackPillar {
    /**
     * Caps the planned height in prepare and raiseToward, and the number of saved entries load
     * will accept.
     */
    public static final int MAX_HEIGHT = 32;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * DESCEND doubles as the idle value: reset sets it, and load starts from it so a restored
     * column is torn down.
     */
    private enum Phase { APPROACH, ASCEND, WORK, DESCEND }

    /**
     * One entry per placed block, ordered bottom to top, so entry i sits at base.m_6630_(i) and
     * only the last entry may be removed.
     */
    private record Placed(BlockPos position, ItemStack material) {}
    /**
     * The owner lets forgetSupport drop only this recruit's claims. The state is compared by
     * identity in isTemporarySupport.
     */
    private record Support(UUID owner, BlockState state) {}
    // 每个世界中由柱子临时放置的支撑方块及其所有者
    private static final Map<ServerLevel, Map<BlockPos, Support>> SUPPORTS = new WeakHashMap<>();

    /**
     * Index equals height above base: placement always targets base.m_6630_(placed.size()), and
     * load keeps this order.
     */
    private final List<Placed> placed = new ArrayList<>();
    /**
     * A non-null base is what marks the pillar as active.
     */
    private BlockPos base;
    /**
     * Level key text captured at planning time. tick, cleanupForRemoval and registerLoadedSupports
     * do nothing while the recruit is in a different level.
     */
    private String dimension = "";
    private Phase phase = Phase.DESCEND;
    /**
     * Target block count. When placed.size() reaches it, ASCEND switches to WORK.
     */
    private int wantedHeight;
    private int requiredMaterials;
    /**
     * Outside DESCEND, tick calls failBuild once phaseTicks exceeds 1200 or stepTicks exceeds 160.
     * Placing or clearing an obstruction resets stepTicks.
     */
    private int phaseTicks;
    private int stepTicks;
    /**
     * Ticks to wait before the next placement or break. It is set after each placement or removal
     * to the leftover animation time plus 4.
     */
    private int cooldown;
    /**
     * Counts down from buildAnimationDuration. The jump is requested once it reaches half the
     * duration.
     */
    private int buildAnimationTicks;
    private int buildAnimationDuration;
    private final BuildJump buildJump = new BuildJump();
    /**
     * Compared with recruit.f_19797_ by prepare and isBuildBackedOff. failBuild sets it 200 ticks
     * ahead.
     */
    private int nextBuildAttemptTick;
    /**
     * Only set through focusOn. During WORK the anchor leans 0.2 toward it.
     */
    private BlockPos workFocus;
    private BlockPos breakPosition; // 当前正在破坏的方块
    /**
     * Counts up each tick of the current break until the impact tick. breakStage holds the last
     * crack stage sent, with -1 meaning none.
     */
    private int breakAnimationTicks;
    private int breakAnimationDuration;
    private int breakStage = -1;

    /**
     * Follows one placement jump. The jump fails if the recruit lands after being airborne with no
     * reset from a placement, or after more than 20 observed ticks.
     */
    static final class BuildJump {
        private boolean requested;
        private boolean airborne;
        private int ticks;
        private double peakFeetY;

        /**
         * The starting feet height is the initial peak, so peakFeetY in the backoff log shows how
         * high the jump actually got.
         */
        void request(double feetY) {
            requested = true;
            airborne = false;
            ticks = 0;
            peakFeetY = feetY;
        }

        /**
         * Ignored until a jump is requested. airborne latches true on the first tick that reports
         * not being on the ground.
         */
        void observe(double feetY, boolean onGround) {
            if (!requested) return;
            ticks++;
            peakFeetY = Math.max(peakFeetY, feetY);
            airborne |= !onGround;
        }

        /**
         * tick calls observe before failed, and a successful placement calls reset. So landing
         * with airborne set and no block placed, or a 21st observed tick, counts as failure.
         */
        boolean failed(boolean onGround) {
            return requested && ((airborne && onGround) || ticks > 20);
        }

        boolean requested() { return requested; }

        void reset() {
            requested = false;
            airborne = false;
            ticks = 0;
            peakFeetY = 0;
        }
    }

    public boolean isActive() { return base != null; }
    public boolean isWorking() { return isActive() && phase == Phase.WORK; }
    public boolean isCleaning() { return isActive() && phase == Phase.DESCEND; }
    /** True while the backoff after a failed build is still in effect. */
    public boolean isBuildBackedOff(RecruitEntity recruit) {
        return recruit.f_19797_ < nextBuildAttemptTick;
    }
    /** Required vertical material count; zero means this is not a material shortage. */
    public int requiredMaterials() { return requiredMaterials; }

    /**
     * Besides non-null, a stack must not be m_41619_ or m_41782_, its item must be in one of the
     * two item tags, and its block's default state must fail m_155947_. Counting, picking,
     * reserving and loading all share this test.
     */
    public static boolean isBuildingMaterial(ItemStack stack) {
        return stack != null && !stack.m_41619_() && !stack.m_41782_()
                && (stack.m_204117_(ItemTags.f_13168_) || stack.m_204117_(ItemTags.f_13182_))
                && !Block.m_49814_(stack.m_41720_()).m_49966_().m_155947_();
    }

    /** True if the position holds a recorded pillar support, or is not loaded. */
    public static boolean isTemporarySupport(ServerLevel level, BlockPos position) {
        // A recorded position whose block no longer has the recorded state is not reported, but
        // its entry stays in the map until forgetSupport removes it.
        Map<BlockPos, Support> supports = SUPPORTS.get(level);
        Support support = supports == null ? null : supports.get(position);
        return support != null && (!level.m_46805_(position)
                || level.m_8055_(position) == support.state());
    }

    /** Rebuild this recruit's in-memory claims from its loaded save. */
    public void registerLoadedSupports(RecruitEntity recruit) {
        // An inactive pillar has an empty dimension, so it never matches and registers nothing.
        // Entries already at the same positions are overwritten with this recruit as owner.
        if (!(recruit.m_9236_() instanceof ServerLevel level)
                || !dimension.equals(level.m_46472_().m_135782_().toString())) return;
        Map<BlockPos, Support> supports = SUPPORTS.computeIfAbsent(level, ignored -> new HashMap<>());
        for (Placed block : placed) {
            supports.put(block.position(), new Support(recruit.m_20148_(),
                    Block.m_49814_(block.material().m_41720_()).m_49966_()));
        }
    }

    /**
     * Returning null from computeIfPresent deletes the mapping. Entries owned by another recruit
     * are kept.
     */
    private void forgetSupport(ServerLevel level, RecruitEntity recruit, BlockPos position) {
        Map<BlockPos, Support> supports = SUPPORTS.get(level);
        if (supports != null) {
            supports.computeIfPresent(position, (ignored, support) ->
                    support.owner().equals(recruit.m_20148_()) ? null : support);
        }
    }

    /** Pillar height needed so a log at logY is within reach from the top. */
    static int heightNeeded(int groundY, int logY) {
        // The column top must come within 7 blocks of the log. Example: ground 64 and log 75 give
        // 75-64-7 = 4 blocks, and any log at 71 or lower gives 0.
        return Math.max(0, logY - groundY - 7);
    }

    /**
     * The target must lie within horizontal radius 2 of the column (gap squared ≤ 4, so (2,0) and
     * (1,1) qualify but (2,1) does not). Its Y must be between 2 below and 7 above base Y plus the
     * current height. Example: base 64 with 4 blocks accepts Y 66 to 75.
     */
    public boolean canWorkAt(BlockPos target) {
        return isWorking() && target != null
                && horizontalGapSqr(base, target) <= 4
                && (target.m_123342_() - (base.m_123342_() + placed.size())) <= 7
                && (target.m_123342_() - (base.m_123342_() + placed.size())) >= -2;
    }

    /**
     * Rejected targets leave the previous workFocus unchanged.
     */
    public boolean focusOn(BlockPos target) {
        if (!canWorkAt(target)) return false;
        workFocus = target.m_7949_();
        return true;
    }

    /**
     * Returns the centre of the column's top surface at the given height. Example: a focus 3 east
     * and 4 south gives distance 5, so the anchor shifts by (0.12, 0, 0.16), still inside the 0.65
     * onColumn bounds.
     */
    static Vec3 workAnchor(BlockPos base, BlockPos focus, int height) {
        Vec3 center = new Vec3(base.m_123341_() + 0.5, base.m_123342_() + height, base.m_123343_() + 0.5);
        if (focus == null) return center;
        double dx = focus.m_123341_() - base.m_123341_();
        double dz = focus.m_123343_() - base.m_123343_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance == 0) return center;
        // Lean slightly toward the focused tree while staying on the column.
        return center.m_82520_(dx / distance * 0.2, 0, dz / distance * 0.2);
    }

    /**
     * Only grows a working column. Enough materials must be carried for the added blocks alone.
     * Example: 3 placed and a target needing 6 requires at least 3 items. Zeroed counters restart
     * the no-progress timeout.
     */
    public boolean raiseToward(RecruitEntity recruit, BlockPos target) {
        if (!isWorking() || horizontalGapSqr(base, target) > 4) return false;
        int height = heightNeeded(base.m_123342_(), target.m_123342_());
        if (height <= placed.size() || height > MAX_HEIGHT
                || countMaterials(recruit) < height - placed.size()) return false;
        wantedHeight = height;
        phase = Phase.ASCEND;
        stepTicks = 0;
        phaseTicks = 0;
        LOGGER.debug("[Lumberjack {}][PILLAR-RAISE] base={} height={} -> {} target={} materials={}",
                recruit.m_20148_(), base, placed.size(), wantedHeight, target, countMaterials(recruit));
        return true;
    }

    /**
     * Returns true at once for any active column, even one that is descending. requiredMaterials
     * becomes 0 when no stand is reachable, and the stand's planned height when one is reachable
     * but stock is short.
     */
    public boolean prepare(RecruitEntity recruit, ServerLevel level,
                           WorkAreaSavedData.WorkArea area, BlockPos treeBase, List<BlockPos> logs,
                           BlockPos target) {
        if (isActive()) return true;
        if (recruit.f_19797_ < nextBuildAttemptTick) return false;
        if (target == null || treeBase == null || !ForgeEventFactory.getMobGriefingEvent(level, recruit)) return false;

        // Collect stands near the target whose free column reaches the highest nearby log.
        List<BlockPos> candidates = new ArrayList<>();
        // The dx/dz filter keeps 13 horizontal offsets of radius 2 around the target, and dy adds
        // three heights around the tree base, giving 39 candidates.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (dx * dx + dz * dz > 4) continue;
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos candidate = new BlockPos(target.m_123341_() + dx, treeBase.m_123342_() + dy,
                        target.m_123343_() + dz);
                // A candidate needs inclusive area X/Z bounds, a navigable stand, and a block
                // below that is in neither tag f_13106_ nor f_13035_.
                if (candidate.m_123341_() < area.minX() || candidate.m_123341_() > area.maxX()
                        || candidate.m_123343_() < area.minZ() || candidate.m_123343_() > area.maxZ()
                        || !RecruitPathingUtil.isNavigableStand(level, candidate)
                        || level.m_8055_(candidate.m_7495_()).m_204336_(BlockTags.f_13106_)
                        || level.m_8055_(candidate.m_7495_()).m_204336_(BlockTags.f_13035_)) continue;
                // A height of at least 1 drops stands that need no pillar. The column check also
                // covers two blocks of headroom above the top.
                int height = plannedHeight(candidate, logs, target);
                if (height >= 1 && height <= MAX_HEIGHT && columnAvailable(level, candidate, height)) {
                    candidates.add(candidate);
                }
            }
        }
        // Sorted by squared distance from the recruit to each stand's centre, so
        // findReachableStand receives the nearest first.
        candidates.sort(Comparator.comparingDouble(pos -> recruit.m_20275_(pos.m_123341_() + 0.5,
                pos.m_123342_(), pos.m_123343_() + 0.5)));
        BlockPos selected = WorkerPathing.findReachableStand(recruit, candidates);
        if (selected == null) {
            requiredMaterials = 0;
            return false;
        }
        // The material check uses plannedHeight, which counts taller nearby logs. wantedHeight
        // below uses only the target, so the logged stockedHeight can exceed height.
        int height = plannedHeight(selected, logs, target);
        requiredMaterials = height;
        if (countMaterials(recruit) < height) {
            return false;
        }
        // State is committed only after every check passes, so a false return leaves the pillar
        // inactive.
        base = selected.m_7949_();
        dimension = level.m_46472_().m_135782_().toString();
        wantedHeight = heightNeeded(selected.m_123342_(), target.m_123342_());
        phase = Phase.APPROACH;
        stepTicks = 0;
        phaseTicks = 0;
        LOGGER.debug("[Lumberjack {}][PILLAR-PLAN] base={} height={} stockedHeight={} target={}",
                recruit.m_20148_(), base, wantedHeight, height, target);
        return true;
    }

    /**
     * Takes the highest Y among the target and every log within horizontal radius 2 of the
     * candidate. Example: a target at 70 and a nearby log at 78 from a stand at 64 give 78-64-7 =
     * 7.
     */
    private static int plannedHeight(BlockPos candidate, List<BlockPos> logs, BlockPos target) {
        int highest = target.m_123342_();
        for (BlockPos log : logs) {
            if (horizontalGapSqr(candidate, log) <= 4) {
                highest = Math.max(highest, log.m_123342_());
            }
        }
        return heightNeeded(candidate.m_123342_(), highest);
    }

    /**
     * Squared X/Z distance only. Y is ignored.
     */
    private static int horizontalGapSqr(BlockPos left, BlockPos right) {
        int dx = left.m_123341_() - right.m_123341_();
        int dz = left.m_123343_() - right.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Checks offsets 0 through height+2, which is the column plus two blocks above the top. Each
     * position must be loaded, must not be m_151570_, and must be m_60795_ or in tag f_13035_.
     */
    private static boolean columnAvailable(ServerLevel level, BlockPos base, int height) {
        for (int offset = 0; offset <= height + 2; offset++) {
            BlockPos position = base.m_6630_(offset);
            if (!level.m_46805_(position) || level.m_151570_(position)) return false;
            BlockState state = level.m_8055_(position);
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_)) return false;
        }
        return true;
    }

    /**
     * Sums every qualifying stack in both hands and all storage slots, whatever the item type, so
     * mixed materials add together.
     */
    public static int countMaterials(RecruitEntity recruit) {
        int count = isBuildingMaterial(recruit.m_21205_())
                ? recruit.m_21205_().m_41613_() : 0;
        if (isBuildingMaterial(recruit.m_21206_())) {
            count += recruit.m_21206_().m_41613_();
        }
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (isBuildingMaterial(stack)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Walks carried in order and handles each qualifying item type once, at its first stack. Each
     * type reserves the smaller of its total count and the budget still left. Example: [A×5, B×10,
     * A×3] with budget 10 reserves 8 for A, leaving 2 for B. A negative budget is treated as 0.
     */
    static int reservedFor(List<ItemStack> carried, ItemStack sought, int budget) {
        Set<Item> counted = new HashSet<>();
        int remaining = Math.max(0, budget);
        for (ItemStack stack : carried) {
            if (!isBuildingMaterial(stack) || !counted.add(stack.m_41720_())) continue;
            int total = carried.stream()
                    .filter(other -> isBuildingMaterial(other) && other.m_150930_(stack.m_41720_()))
                    .mapToInt(ItemStack::m_41613_).sum();
            int reserve = Math.min(remaining, total);
            if (stack.m_150930_(sought.m_41720_())) return reserve;
            remaining -= reserve;
        }
        return 0;
    }

    /** Request cleanup while preserving the current footprint. */
    public void requestCleanup() {
        // Counters reset only on entry to DESCEND, so repeated calls during a descent do not
        // restart its timing.
        requiredMaterials = 0;
        if (phase != Phase.DESCEND) {
            stepTicks = 0;
            phaseTicks = 0;
            phase = Phase.DESCEND;
        }
    }

    /** Clear the outstanding material request. */
    public void clearMaterialRequest() {
        requiredMaterials = 0;
    }

    /**
     * An inactive column, a non-server level, a level mismatch or an unloaded base freezes every
     * counter.
     */
    public void tick(RecruitEntity recruit) {
        if (!isActive() || !(recruit.m_9236_() instanceof ServerLevel level)
                || !dimension.equals(level.m_46472_().m_135782_().toString())
                || !level.m_46805_(base)) return;
        // These conditions switch to DESCEND but do not return, so descent logic may run in this
        // same tick.
        if (!recruit.canPerformWorkNow()
                || recruit.getRecruitProfession() != RecruitProfession.LUMBERJACK
                || recruit.isRecruitEatingMeal()
                || recruit.hasPerformanceCombatEmergency()) {
            requestCleanup();
        }
        phaseTicks++;
        stepTicks++;
        if (cooldown > 0) cooldown--;
        if (buildAnimationTicks > 0) buildAnimationTicks--;
        // failBuild switches to DESCEND, and the rest of this tick already follows the DESCEND
        // path.
        if (phase != Phase.DESCEND && (stepTicks > 160 || phaseTicks > 1_200)) {
            failBuild(recruit, "no-progress");
        }
        // A passage being serviced counts as progress.
        if (phase == Phase.APPROACH) {
            if (WorkerPathing.servicePassage(recruit, base)) {
                stepTicks = 0;
                return;
            }
            // 只有到达站位并落地后才开始上升。
            if (centered(recruit) && Math.abs(recruit.m_20186_() - base.m_123342_()) < 0.2 && recruit.m_20096_()) {
                // Ascent starts only when the recruit is centred, within 0.2 of base height in
                // m_20186_, and m_20096_.
                phase = Phase.ASCEND;
                stepTicks = 0;
                phaseTicks = 0;
            }
            else if (Math.abs(recruit.m_20186_() - base.m_123342_()) < 0.2
                    && recruit.m_20275_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5) < 2) {
                // Close but not centred: navigation stops and the move control steers straight to
                // the block centre for the final alignment.
                recruit.m_21573_().m_26573_();
                recruit.m_21566_().m_6849_(
                        base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5, 0.6);
                return;
            }
            else {
                // Re-issue the path periodically in case the navigator went idle
                // before the worker arrived.
                if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 20 == 0) {
                    // Also reissued every 20 ticks of f_19797_, not just when m_26571_ reports
                    // true.
                    WorkerPathing.moveToStand(recruit, base, 0.60D);
                }
                return;
            }
        }
        // Off the column while descending: a removal with supportingWorker false succeeds only if
        // the recruit's own box is clear of the support region.
        if (phase == Phase.DESCEND && !onColumn(recruit)) {
            clearBreakProgress(level, recruit); // 下降途中移开，立即中断破坏
            removeTop(level, recruit, false);
            return;
        }
        // Leaving the column during any other phase turns the build into a teardown.
        if (phase != Phase.DESCEND && !onColumn(recruit)) {
            // 离开柱子，转为拆除
            requestCleanup();
            return;
        }
        // From here on, only the move control and direct motion position the recruit.
        recruit.m_21573_().m_26573_();
        Vec3 centerAnchor = phase == Phase.WORK
                ? workAnchor(base, workFocus, placed.size())
                : workAnchor(base, null, placed.size());
        // When centred, the move target is the recruit's own spot at speed 0, and X/Z motion is
        // zeroed while vertical motion is kept, so jumps and falls continue.
        if (centeredAt(recruit, centerAnchor)) {
            recruit.m_21566_().m_6849_(
                    recruit.m_20185_(), recruit.m_20186_(), recruit.m_20189_(), 0.0D);
            recruit.m_20334_(0.0D, recruit.m_20184_().f_82480_, 0.0D);
        } else {
            // 未对准时水平移向锚点
            recruit.m_21566_().m_6849_(
                    centerAnchor.f_82479_, recruit.m_20186_(), centerAnchor.f_82481_, 0.6);
        }
        // Observed before the failure check, so a tick that lands is counted before failed is
        // judged.
        if (phase == Phase.ASCEND) {
            buildJump.observe(recruit.m_20191_().f_82289_, recruit.m_20096_());
            if (buildJump.failed(recruit.m_20096_())) {
                failBuild(recruit, "jump-did-not-place");
                return;
            }
        }
        // A recruit that is not centred neither builds nor breaks this tick, and a running break
        // animation is abandoned.
        if (!centeredAt(recruit, centerAnchor)) {
            if (phase == Phase.DESCEND) clearBreakProgress(level, recruit); // 没到中心，中断破坏
            return;
        }

        // Zeroing the counters every tick keeps the no-progress timeout from firing while working.
        if (phase == Phase.WORK) {
            phaseTicks = 0;
            stepTicks = 0;
            return;
        }
        if (phase == Phase.DESCEND) {
            tickDescent(level, recruit);
            return;
        }
        // Switches to WORK only once grounded and with the build animation finished, so the last
        // block's animation completes.
        if (placed.size() >= wantedHeight) {
            if (recruit.m_20096_() && buildAnimationTicks == 0) {
                phase = Phase.WORK;
                requiredMaterials = 0;
            }
            return;
        }

        // Always the next index, which keeps placed index equal to height above base.
        BlockPos next = base.m_6630_(placed.size());
        // 跳到顶部时，可能撞到头顶的树叶层，必须先挖开
        // 只检查下一层及其上方两格，绝不能顺着原木向上删除
        for (BlockPos obstruction : List.of(next, next.m_7494_(), next.m_6630_(2))) {
            // Checks the next position and the two above it. Only blocks in tag f_13035_ within 7
            // above the recruit are destroyed, and only after interaction, faction and event
            // checks. One clearing per tick counts as progress. Any other block, or a refused
            // destroy, aborts the build.
            BlockState state = level.m_8055_(obstruction);
            if (state.m_60795_()) continue;
            if (state.m_204336_(BlockTags.f_13035_)
                    && obstruction.m_123342_() - recruit.m_20183_().m_123342_() <= 7
                    && RecruitPathingUtil.hasClearBlockInteraction(level, recruit, obstruction)
                    && FactionService.canModifyBlock(level, recruit, obstruction)
                    && state.canEntityDestroy(level, obstruction, recruit)
                    && ForgeEventFactory.onEntityDestroyBlock(recruit, obstruction, state)
                    && level.m_46953_(obstruction, true, recruit)) {
                stepTicks = 0;
                return;
            }
            requestCleanup();
            return;
        }

        // Permission is re-checked before every placement, not only at planning time.
        if (!ForgeEventFactory.getMobGriefingEvent(level, recruit)
                || !FactionService.canModifyBlock(level, recruit, next)) {
            requestCleanup();
            return;
        }
        // The animation lasts at least 10 ticks whatever adjustWorkTicks returns.
        if (recruit.m_20096_() && !buildJump.requested() && buildAnimationTicks == 0 && cooldown == 0) {
            buildAnimationDuration = Math.max(10, recruit.adjustWorkTicks(10));
            buildAnimationTicks = buildAnimationDuration;
            recruit.triggerPillarBuildingAnimation(buildAnimationDuration);
        }
        // 先播放建造动画并在动画过半时起跳，脚部高于新方块顶面后才放置。
        if (recruit.m_20096_() && !buildJump.requested()
                && buildAnimationTicks > 0
                && buildAnimationTicks <= buildAnimationDuration / 2) {
            // Example: a 10-tick animation requests the jump once buildAnimationTicks is 5 or
            // lower.
            buildJump.request(recruit.m_20191_().f_82289_);
            recruit.m_21569_().m_24901_();
        }
        // Nothing below runs until a jump has been requested.
        if (!buildJump.requested()) {
            return;
        }
        // Checked every tick of the jump. Placement waits until the feet clear the block's top
        // face.
        if (!mayPlaceSupport(recruit.m_20191_().f_82289_, recruit.m_20184_().f_82480_, next.m_123342_())) return;
        // 其他实体占据目标方块时不放置
        AABB blockBox = new AABB(next);
        // An occupant only delays placement. If it stays, the jump times out or lands and
        // failBuild runs.
        if (!level.m_6249_(recruit, blockBox,
                entity -> blocksSupportPlacement(entity, blockBox)).isEmpty()) return;
        // materialStack can find nothing even though planning saw enough items, if they were used
        // or removed since.
        ItemStack source = materialStack(recruit);
        if (source.m_41619_()) {
            requestCleanup();
            return;
        }

        // Taken before the block is set so a denied placement can restore the prior block.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, next);
        BlockState support = Block.m_49814_(source.m_41720_()).m_49966_();
        // Placement uses flag 3. A false return backs off rather than retrying at once.
        if (!level.m_7731_(next, support, 3)) {
            failBuild(recruit, "placement-failed");
            return;
        }
        // A true result means the placement event was cancelled. The old block is restored and
        // nothing is recorded.
        if (ForgeEventFactory.onBlockPlace(recruit, snapshot, Direction.UP)) {
            snapshot.restore(true, false);
            failBuild(recruit, "placement-denied");
            return;
        }
        // The record is made before the source loses one item, and the SUPPORTS entry stores the
        // exact placed state for later identity checks.
        placed.add(new Placed(next.m_7949_(), source.m_255036_(1)));
        SUPPORTS.computeIfAbsent(level, ignored -> new HashMap<>())
                .put(next.m_7949_(), new Support(recruit.m_20148_(), support));
        source.m_41774_(1);
        // Waits out the rest of the animation plus 4 ticks before the next placement can start.
        cooldown = buildAnimationTicks + 4;
        buildJump.reset();
        // Reports the blocks still missing, not the total height.
        requiredMaterials = Math.max(0, wantedHeight - placed.size());
        stepTicks = 0;
        LOGGER.debug("[Lumberjack {}][PILLAR-PLACE] position={} material={} height={}/{} feetY={}",
                recruit.m_20148_(), next, support.m_60734_().m_5456_(), placed.size(),
                wantedHeight, recruit.m_20186_());
    }

    /**
     * The support block may only be placed once the worker's feet are at or
     * above its top face (blockY + 1). Non-finite state is refused.
     */
    static boolean mayPlaceSupport(double feetY, double verticalMotion, int blockY) {
        // Example: for a block at Y 66 the feet must be at 67.0 or higher. verticalMotion is
        // checked only for being finite.
        return Double.isFinite(feetY)
                && Double.isFinite(verticalMotion)
                && feetY >= blockY + 1.0;
    }

    /** Whether a living, building-blocking entity occupies the block box. */
    static boolean blocksSupportPlacement(Entity entity, AABB blockBox) {
        // Needs the entity's f_19850_, m_6084_ true and m_5833_ false, and its box overlapping the
        // block box.
        return entity.f_19850_ && entity.m_6084_() && !entity.m_5833_()
                && entity.m_20191_().m_82381_(blockBox);
    }

    private void failBuild(RecruitEntity recruit, String reason) {
        // Backoff counts in f_19797_ ticks. prepare refuses new columns until it passes.
        nextBuildAttemptTick = recruit.f_19797_ + 200;
        LOGGER.debug("[Lumberjack {}][PILLAR-BACKOFF] reason={} base={} height={}/{} feetY={} peakFeetY={} motionY={} materials={} retryAfterTick={}",
                recruit.m_20148_(), reason, base, placed.size(), wantedHeight, recruit.m_20186_(),
                buildJump.peakFeetY, recruit.m_20184_().f_82480_, countMaterials(recruit),
                nextBuildAttemptTick);
        requestCleanup();
    }

    /**
     * Uses the unleaned anchor at the current top, which is the position ascent starts from.
     */
    private boolean centered(RecruitEntity recruit) {
        return centeredAt(recruit, workAnchor(base, null, placed.size()));
    }

    /**
     * A squared tolerance of 0.025 is a radius of about 0.16 blocks.
     */
    private static boolean centeredAt(RecruitEntity recruit, Vec3 anchor) {
        double dx = recruit.m_20185_() - anchor.f_82479_, dz = recruit.m_20189_() - anchor.f_82481_;
        return dx * dx + dz * dz <= 0.025;
    }

    private boolean onColumn(RecruitEntity recruit) {
        // A square ±0.65 window around the centre, far looser than centeredAt, plus m_20186_ no
        // more than 0.2 below base. A recruit can be on the column yet not centred.
        return Math.abs(recruit.m_20185_() - (base.m_123341_() + 0.5)) < 0.65
                && Math.abs(recruit.m_20189_() - (base.m_123343_() + 0.5)) < 0.65
                && recruit.m_20186_() >= base.m_123342_() - 0.20;
    }

    /**
     * Checks storage slots first, then m_21206_, then m_21205_, and returns the live stack so the
     * caller's shrink consumes the item.
     */
    private static ItemStack materialStack(RecruitEntity recruit) {
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (isBuildingMaterial(stack)) return stack;
        }
        if (isBuildingMaterial(recruit.m_21206_())) return recruit.m_21206_();
        return isBuildingMaterial(recruit.m_21205_())
                ? recruit.m_21205_() : ItemStack.f_41583_;
    }

    void tickDescent(ServerLevel level, RecruitEntity recruit) {
        // An empty column is finished: reset makes it inactive.
        if (placed.isEmpty()) {
            clearBreakProgress(level, recruit);
            reset();
            return;
        }
        Placed top = placed.get(placed.size() - 1);
        // Waits while the top block is unloaded.
        if (!level.m_46805_(top.position())) { clearBreakProgress(level, recruit); return; }
        // A top block that changed or gained a block entity is only dropped from the record, never
        // broken.
        if (level.m_8055_(top.position()) != Block.m_49814_(top.material().m_41720_()).m_49966_()
                || level.m_7702_(top.position()) != null) {
            removeTop(level, recruit, false);
            return;
        }
        // Breaking needs the recruit grounded, within 0.2 of the top surface, past cooldown, and
        // safeToRemove. Otherwise any crack display is cleared.
        if (!recruit.m_20096_() || Math.abs(recruit.m_20186_() - (top.position().m_123342_() + 1.0)) >= 0.2
                || cooldown > 0 || !safeToRemove(level, recruit, top.position(), true)) {
            clearBreakProgress(level, recruit);
            return;
        }
        // A new top block starts a fresh animation lasting 12 to 40 ticks.
        if (!top.position().equals(breakPosition)) {
            clearBreakProgress(level, recruit);
            breakPosition = top.position();
            breakAnimationDuration = Math.min(40, Math.max(12, recruit.adjustWorkTicks(16)));
            recruit.triggerPillarBreakingAnimation(breakAnimationDuration);
        }
        // The impact tick is the ceiling of 70% of the duration, and cracks rise to stage 9 by
        // then. Example: 16 ticks gives (112+9)/10 = 12, and tick 6 shows stage 60/12 = 5.
        int impactTick = (breakAnimationDuration * 7 + 9) / 10;
        int stage = Math.min(9, breakAnimationTicks * 10 / impactTick);
        if (stage != breakStage) {
            level.m_6801_(recruit.m_19879_(), top.position(), stage);
            breakStage = stage;
        }
        // Post-increment: with impactTick 12 the method returns for counts 0 to 11 and removes on
        // the 13th qualifying tick.
        if (breakAnimationTicks++ < impactTick) return;
        // The rest of the animation after impact. With 16 ticks the recovery is 4, so a successful
        // removal waits 8 ticks.
        int recovery = breakAnimationDuration - impactTick;
        boolean removed = removeTop(level, recruit, true);
        clearBreakProgress(level, recruit);
        // removeTop may have reset an emptied column, which must keep cooldown at 0.
        if (isActive()) cooldown = removed ? recovery + 4 : 4;
    }

    private void clearBreakProgress(ServerLevel level, RecruitEntity recruit) {
        // Stage -1 clears the crack display at the old position.
        if (breakPosition != null) level.m_6801_(recruit.m_19879_(), breakPosition, -1);
        breakPosition = null;
        breakAnimationDuration = 0;
        breakAnimationTicks = 0;
        breakStage = -1;
    }

    private static boolean safeToRemove(ServerLevel level, RecruitEntity recruit,
                                        BlockPos position, boolean supportingWorker) {
        // The box is built from the position and m_82363_(0, 2, 0). Any LivingEntity passing
        // m_6084_ that m_6249_ finds there blocks removal.
        AABB supports = new AABB(position).m_82363_(0, 2, 0);
        if (!level.m_6249_(recruit, supports,
                entity -> entity instanceof LivingEntity && entity.m_6084_()).isEmpty()) return false;
        // With supportingWorker false, the recruit's own box must also be clear of the region
        // unless it fails m_6084_.
        return supportingWorker || !recruit.m_6084_() || !recruit.m_20191_().m_82381_(supports);
    }

    /**
     * True when a record was consumed or the column was already empty. False when nothing changed,
     * which ends the loop in cleanupForRemoval.
     */
    private boolean removeTop(ServerLevel level, RecruitEntity recruit, boolean supportingWorker) {
        if (placed.isEmpty()) {
            clearBreakProgress(level, recruit);
            reset();
            return true;
        }
        Placed top = placed.get(placed.size() - 1); // only ever current top
        // An unloaded top returns false and leaves the record.
        if (!level.m_46805_(top.position())) return false;
        BlockState expected = Block.m_49814_(top.material().m_41720_()).m_49966_();
        BlockState actual = level.m_8055_(top.position());
        // Identity comparison against the material's default state, the same state used when
        // placing.
        if (actual != expected || level.m_7702_(top.position()) != null) {
            // The block was changed by something else: drop the record without breaking it.
            clearBreakProgress(level, recruit);
            placed.remove(placed.size() - 1);
            forgetSupport(level, recruit, top.position());
            if (placed.isEmpty()) reset();
            return true;
        }
        if (!safeToRemove(level, recruit, top.position(), supportingWorker)) return false;
        // A failed replacement with f_50016_ returns false and keeps the record.
        if (!level.m_7731_(top.position(), Blocks.f_50016_.m_49966_(), 3)) return false;
        clearBreakProgress(level, recruit);
        level.m_46796_(2001, top.position(), Block.m_49956_(actual));
        placed.remove(placed.size() - 1);
        forgetSupport(level, recruit, top.position());

        // 退还材料到背包，放不下则掉落在地面。
        ItemStack refund = top.material().m_41777_();
        // The refund goes to storage only when m_6084_ is true. Whatever storage rejects is
        // dropped at base.
        ItemStack remainder = recruit.m_6084_() ? recruit.insertIntoStorage(refund) : refund;
        if (!remainder.m_41619_()) recruit.spawnWorkDrop(level, base, remainder);
        LOGGER.debug("[Lumberjack {}][PILLAR-REMOVE] position={} material={} returned={} dropped={} remainingHeight={}",
                recruit.m_20148_(), top.position(), refund.m_41720_(), refund.m_41613_() - remainder.m_41613_(),
                remainder.m_41613_(), placed.size());
        stepTicks = 0;
        // Removing the final block deactivates the pillar.
        if (placed.isEmpty()) reset();
        return true;
    }

    /** Remove every recorded support block of this column. */
    public void cleanupForRemoval(RecruitEntity recruit) {
        // Uses supportingWorker true so the recruit's own body does not block removal. The loop
        // stops early on an unloaded top, an occupied region or a failed set.
        if (!isActive() || !(recruit.m_9236_() instanceof ServerLevel level)
                || !dimension.equals(level.m_46472_().m_135782_().toString())) return;
        clearBreakProgress(level, recruit);
        while (!placed.isEmpty() && removeTop(level, recruit, true)) {
            // removeTop resets the column once its final support is gone.
        }
    }

    private void reset() {
        // SUPPORTS is not touched here. Entries leave it only through forgetSupport.
        base = null;
        dimension = "";
        placed.clear();
        cooldown = 0;
        stepTicks = 0;
        phaseTicks = 0;
        requiredMaterials = 0;
        wantedHeight = 0;
        buildAnimationDuration = 0;
        buildAnimationTicks = 0;
        buildJump.reset();
        workFocus = null;
        breakPosition = null;
        breakAnimationDuration = 0;
        breakAnimationTicks = 0;
        breakStage = -1;
        phase = Phase.DESCEND;
    }

    /**
     * An inactive column saves an empty tag, which load treats as nothing to restore.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (!isActive()) return tag;
        tag.m_128356_("Base", base.m_121878_());
        tag.m_128359_("Dimension", dimension);
        ListTag blocks = new ListTag();
        for (Placed block : placed) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Position", block.position().m_121878_());
            entry.m_128365_("Material", block.material().m_41739_(new CompoundTag()));
            blocks.add(entry);
        }
        tag.m_128365_("Blocks", blocks);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Resetting first means a tag without long Base (NBT type 4) and string Dimension (type 8)
        // leaves the pillar inactive.
        reset();
        if (!tag.m_128425_("Base", 4) || !tag.m_128425_("Dimension", 8)) return;
        base = BlockPos.m_122022_(tag.m_128454_("Base"));
        dimension = tag.m_128461_("Dimension");
        ListTag blocks = tag.m_128437_("Blocks", 10);
        // Accept only a contiguous column of single valid items, stopping at the first mismatch.
        for (int index = 0; index < Math.min(blocks.size(), MAX_HEIGHT); index++) {
            CompoundTag entry = blocks.m_128728_(index);
            BlockPos position = BlockPos.m_122022_(entry.m_128454_("Position"));
            ItemStack material = ItemStack.m_41712_(entry.m_128469_("Material"));
            if (position.equals(base.m_6630_(index)) && isBuildingMaterial(material)
                    && material.m_41613_() == 1) placed.add(new Placed(position, material));
            else break;
        }
        // The pillar is active even if no entries survived, and tickDescent then resets it.
        // SUPPORTS is filled only when registerLoadedSupports is called.
        phase = Phase.DESCEND; // 加载后先尝试拆除
    }
}
