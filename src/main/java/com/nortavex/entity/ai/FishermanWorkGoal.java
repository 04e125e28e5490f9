/*
 * Drives a fisherman recruit through one fishing cycle at a time. It picks the nearest owned
 * Fishing work area with valid water, finds a reachable stand beside it and a cast point further
 * out, walks there and winds up. It then casts a visual bobber, waits a random time and rolls loot
 * that is thrown back toward the worker. The start check searches for the area and spot and fills
 * waterPosition, standPosition, activeArea and waterProfile; the per-tick method reads them and
 * the stop method clears them. A reel-in sets cycleFinished, which ends the run, so each start
 * covers at most one cast, while nextSearchTick throttles searches and once-only flags limit the
 * owner head-chat lines.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFishingBobberEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class FishermanWorkGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 72;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int SEARCH_COOLDOWN_TICKS = 16;
    /**
     * Squared distance, so the worker counts as at the stand within 1.2 blocks (1.2 × 1.2 = 1.44);
     * the same radius lets canPathToStand skip pathfinding.
     */
    private static final double AT_STAND_SQR = 1.44D;
    /**
     * Consecutive out-of-range ticks with the navigation query returning true before the stand is
     * given up.
     */
    private static final int APPROACH_STALL_LIMIT = 30;
    /**
     * Base windup before the bobber appears, passed through adjustWorkTicks both for the animation
     * length and for the tick that triggers beginCast.
     */
    private static final int CAST_WINDUP_TICKS = 8;
    /**
     * Inclusive bounds of the random base wait: beginCast draws 50 + nextInt(61), so 50 to 110
     * ticks before the enchantment and area adjustments.
     */
    private static final int MIN_WAIT_TICKS = 50;
    private static final int MAX_WAIT_TICKS = 110;
    /**
     * Minimum ticks between two diagnostic log lines; messages raised in between are dropped, not
     * queued.
     */
    private static final int DIAGNOSTIC_INTERVAL = 80;

    private final RecruitEntity recruit;
    private BlockPos waterPosition;
    private BlockPos standPosition;
    private WorkAreaSavedData.WorkArea activeArea;
    private WorkAreaService.FishingWaterProfile waterProfile;
    private int castTicks;
    private int waitTicks;
    /**
     * Ticks the current cast waits before reelIn, fixed once per cast in beginCast and never below
     * 24.
     */
    private int requiredWaitTicks;
    private int approachStallTicks;
    /**
     * Tick before which the start check returns false without searching; pushed forward on each
     * search attempt, on reel-in and on stop.
     */
    private int nextSearchTick;
    /**
     * Starts far in the past so the first diagnostic call passes the interval check at once.
     */
    private int lastDiagnosticTick = -1073741824;
    /**
     * False during the windup and true once beginCast has spawned the bobber; the tick method
     * branches on it.
     */
    private boolean castStarted;
    /**
     * Set by reelIn, by an abandoned approach or by a blocked cast; the continue check then
     * returns false, so the run ends and stop resets the state.
     */
    private boolean cycleFinished;
    /**
     * Kept so discardVisualBobber can remove the bobber on a new cast, on reel-in and on stop.
     */
    private RecruitFishingBobberEntity visualBobber;
    /**
     * Once-only flags so each owner line shows a single time until its condition clears; the two
     * rod flags reset whenever a rod is equipped at start.
     */
    private boolean missingRodNotified;
    private boolean brokenRodNotified;
    private boolean smallWaterNotified;
    private boolean noFishNotified;
    /**
     * Pulls in a row without any fish, empty pulls included; any pull with fish resets it.
     */
    private int consecutiveNonFishPulls;

    public FishermanWorkGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Claims the movement and look flags, so other goals using the same flags do not steer the
        // worker while this one runs.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Start check: throttled by nextSearchTick, then finds the area, equips a rod, validates the
     * water and searches for a spot. Returns true only when findFishingSpot has set both
     * waterPosition and standPosition.
     */
    @Override
    public boolean m_8036_() {
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) {
            return false;
        }
        if (!this.isFishermanWorking() || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (recruit.isWorkStorageFull()) {
            diagnostic("cannot start: worker storage is full; waiting to deposit catch");
            return false;
        }
        if (recruit.f_19797_ < this.nextSearchTick) {
            return false;
        }
        // The cooldown is set before the search, so a failed search still waits a full cooldown
        // before the area scan runs again.
        this.nextSearchTick = recruit.f_19797_ + adjustedSearchCooldownTicks();

        this.activeArea = this.findAssignedFishingArea(level);
        if (this.activeArea == null) {
            // With no usable area the rod goes back to storage instead of staying in hand.
            recruit.stowMainHandItem(stack -> stack.m_41720_() instanceof FishingRodItem);
            diagnostic("cannot start: no valid assigned Fishing Area");
            return false;
        }
        if (!recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof FishingRodItem)) {
            diagnostic("cannot start: no fishing rod in Main Hand or 3x3 storage");
            notifyMissingRod();
            return false;
        }
        // A rod is now in hand, so both rod lines may show again the next time the rod is missing
        // or breaks.
        missingRodNotified = false;
        brokenRodNotified = false;

        this.waterProfile = WorkAreaService.analyzeFishingWater(level, this.activeArea);
        if (!this.waterProfile.valid()) {
            recruit.stowMainHandItem(stack -> stack.m_41720_() instanceof FishingRodItem);
            diagnostic("Fishing Area #" + this.activeArea.id()
                + " water body is below the 3 x 3 minimum");
            return false;
        }
        // Water at least 5 by 5 re-arms the small-water line; valid but smaller water shows it
        // once without stopping work.
        if (waterProfile.spanX() >= 5 && waterProfile.spanZ() >= 5) {
            smallWaterNotified = false;
        } else {
            notifySmallWater();
        }

        boolean found = this.findFishingSpot(level, this.activeArea);
        if (!found) {
            recruit.stowMainHandItem(stack -> stack.m_41720_() instanceof FishingRodItem);
            diagnostic("Fishing Area #" + this.activeArea.id()
                + " has valid water but no reachable shoreline");
        }
        return found;
    }

    /**
     * Keeps running only while every condition the start check established still holds, rechecked
     * on each call: profession and order, free storage, a rod in the main hand, the worker still
     * allowed in the area, and both the water surface and the stand still valid in the world.
     */
    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK)) {
            return false;
        }
        return this.isFishermanWorking()
            && !recruit.isWorkStorageFull()
            && !cycleFinished
            && waterPosition != null
            && standPosition != null
            && activeArea != null
            && activeArea.allowsWorker(recruit.m_20148_())
            && waterProfile != null
            && waterProfile.valid()
            && recruit.m_21205_().m_41720_() instanceof FishingRodItem
            && recruit.m_9236_() instanceof ServerLevel level
            && isWaterSurface(level, waterPosition)
            && isSafeStandPosition(level, standPosition);
    }

    /**
     * Resets the per-cycle counters, logs the chosen spot and water profile, and issues the first
     * move toward the stand; the spot fields stay as the start check left them.
     */
    @Override
    public void m_8056_() {
        castTicks = 0;
        waitTicks = 0;
        requiredWaitTicks = 0;
        approachStallTicks = 0;
        castStarted = false;
        cycleFinished = false;
        LOGGER.debug("[Fisherman {}] Starting cycle area=#{} water={} stand={} surface={} span={}x{} avgDepth={} maxDepth={} speedBonus={} luckBonus={}%",
            recruit.m_20148_(),
            activeArea != null ? activeArea.id() : -1,
            waterPosition, standPosition,
            waterProfile != null ? waterProfile.surfaceBlocks() : 0,
            waterProfile != null ? waterProfile.spanX() : 0,
            waterProfile != null ? waterProfile.spanZ() : 0,
            waterProfile != null ? waterProfile.averageDepth() : 0.0,
            waterProfile != null ? waterProfile.maxDepth() : 0,
            waterProfile != null ? waterProfile.speedBonusPercent() : 0,
            waterProfile != null ? waterProfile.luckBonusPercent() : 0);
        this.moveToStandPosition();
    }

    /**
     * Stops navigation, clears the spot and cycle state, and removes any bobber. The next search
     * stays at least 12 ticks away, or later if a cooldown set by reelIn already runs further.
     */
    @Override
    public void m_8041_() {
        recruit.m_21573_().m_26573_();
        waterPosition = null;
        standPosition = null;
        activeArea = null;
        waterProfile = null;
        castTicks = 0;
        waitTicks = 0;
        requiredWaitTicks = 0;
        approachStallTicks = 0;
        castStarted = false;
        cycleFinished = false;
        discardVisualBobber();
        nextSearchTick = Math.max(nextSearchTick, recruit.f_19797_ + 12);
    }

    /**
     * Per-tick phases: approach the stand, wind up, wait, then reel in. Each phase returns early,
     * so only one phase advances per call.
     */
    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || waterPosition == null || standPosition == null) {
            return;
        }
        // When WorkerPathing.servicePassage returns true nothing else runs this tick and the stall
        // counter restarts, so those ticks never count as stalling.
        if (WorkerPathing.servicePassage(recruit, standPosition)) {
            approachStallTicks = 0;
            return;
        }

        // Looks at a point just above the centre of the cast block on every tick, from the
        // approach onward.
        recruit.m_21563_().m_24946_(
            waterPosition.m_123341_() + 0.5D,
            waterPosition.m_123342_() + 0.75D,
            waterPosition.m_123343_() + 0.5D);

        double distanceToStand = recruit.m_20275_(
            standPosition.m_123341_() + 0.5D,
            standPosition.m_123342_(),
            standPosition.m_123343_() + 0.5D);
        // Out of range: a true navigation query counts a stalled tick and re-issues the move,
        // while a false one clears the counter, so only 30 consecutive stalled ticks give up the
        // stand.
        if (distanceToStand > AT_STAND_SQR) {
            if (recruit.m_21573_().m_26571_()) {
                approachStallTicks++;
                if (approachStallTicks >= APPROACH_STALL_LIMIT) {
                    LOGGER.debug("[Fisherman {}] Abandoning unreachable shoreline stand={}",
                        recruit.m_20148_(), standPosition);
                    cycleFinished = true;
                    return;
                }
                this.moveToStandPosition();
            } else {
                approachStallTicks = 0;
            }
            return;
        }
        approachStallTicks = 0;
        // In range: halting navigation keeps the worker in place for the windup and the wait.
        recruit.m_21573_().m_26573_();

        Vec3 castTargetPoint = new Vec3(
            waterPosition.m_123341_() + 0.5D,
            waterPosition.m_123342_() + 0.92D,
            waterPosition.m_123343_() + 0.5D);
        // Line of sight is rechecked on every tick from the worker's current position, so a block
        // placed between worker and water ends the cycle without loot.
        if (!RecruitPathingUtil.hasClearPointInteraction(level, recruit, castTargetPoint)) {
            LOGGER.debug("[Fisherman {}] Cast blocked by solid obstruction | stand={} water={} workerPos={}",
                recruit.m_20148_(), standPosition, waterPosition, recruit.m_20183_());
            cycleFinished = true;
            return;
        }
        if (!castStarted) {
            castTicks++;
            // The swing, animation and sound play only on the first windup tick; later windup
            // ticks just count.
            if (castTicks == 1) {
                LOGGER.debug("[Fisherman {}] At shoreline; beginning cast toward {}",
                    recruit.m_20148_(), waterPosition);
                recruit.m_6674_(InteractionHand.MAIN_HAND);
                recruit.triggerWorkAnimation(recruit.adjustWorkTicks(CAST_WINDUP_TICKS));
                level.m_5594_(null, recruit.m_20183_(), SoundEvents.f_11941_,
                    SoundSource.NEUTRAL, 0.7F, 1.0F);
            }
            // Example: if adjustWorkTicks returns 8, the swing happens on tick 1 and beginCast
            // runs on tick 8; castStarted then sends later ticks to the wait phase.
            if (castTicks >= recruit.adjustWorkTicks(CAST_WINDUP_TICKS)) {
                beginCast(level);
            }
            return;
        }

        waitTicks++;
        // Ambient particles on every 16th waiting tick.
        if (waitTicks % 16 == 0) {
            level.m_8767_(ParticleTypes.f_123795_,
                waterPosition.m_123341_() + 0.5D, waterPosition.m_123342_() + 0.90D, waterPosition.m_123343_() + 0.5D,
                3, 0.22D, 0.03D, 0.22D, 0.01D);
            level.m_8767_(ParticleTypes.f_123816_,
                waterPosition.m_123341_() + 0.5D, waterPosition.m_123342_() + 0.92D, waterPosition.m_123343_() + 0.5D,
                2, 0.35D, 0.01D, 0.35D, 0.01D);
        }
        // Bite cue 14 ticks before reel-in, clamped to tick 1. With requiredWaitTicks 38 it plays
        // on wait tick 24, and because requiredWaitTicks is at least 24 it always falls inside the
        // wait.
        if (waitTicks == Math.max(1, requiredWaitTicks - 14)) {
            level.m_5594_(null, waterPosition, SoundEvents.f_11940_,
                SoundSource.NEUTRAL, 0.65F, 1.2F);
            level.m_8767_(ParticleTypes.f_123769_,
                waterPosition.m_123341_() + 0.5D, waterPosition.m_123342_() + 0.92D, waterPosition.m_123343_() + 0.5D,
                8, 0.28D, 0.05D, 0.28D, 0.05D);
        }
        if (waitTicks >= requiredWaitTicks) {
            reelIn(level);
        }
    }

    /**
     * All four checks must pass; both the start and continue checks use it.
     */
    private boolean isFishermanWorking() {
        return recruit.m_6084_()
            && recruit.getRecruitProfession() == RecruitProfession.FISHERMAN
            && recruit.getRecruitOrder() == RecruitOrder.WORK
            && recruit.canPerformProfessionWorkNow();
    }

    /**
     * Rate-limited per goal instance across all messages: only the first message in each 80-tick
     * window is written.
     */
    private void diagnostic(String message) {
        if (recruit.f_19797_ - lastDiagnosticTick >= DIAGNOSTIC_INTERVAL) {
            lastDiagnosticTick = recruit.f_19797_;
            LOGGER.debug("[Fisherman {}] {}", recruit.m_20148_(), message);
        }
    }


    private void moveToStandPosition() {
        if (standPosition != null) {
            WorkerPathing.moveToStand(recruit, standPosition, 0.6D);
        }
    }

    /**
     * Returns null without an owner or server. Otherwise returns the owner's Fishing area in this
     * dimension that admits the worker and has valid water, nearest by squared distance to the
     * point one block above its centre column at maxY. analyzeFishingWater runs for every
     * candidate here and again for the chosen area in the start check.
     */
    private WorkAreaSavedData.WorkArea findAssignedFishingArea(ServerLevel level) {
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) {
            return null;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        return WorkAreaSavedData.get(recruit.m_20194_())
            .getAreas(recruit.getOwnerUUID(), dimension)
            .stream()
            .filter(area -> area.type() == WorkAreaType.FISHING)
            .filter(area -> area.allowsWorker(recruit.m_20148_()))
            .filter(area -> WorkAreaService.analyzeFishingWater(level, area).valid())
            .min(Comparator.comparingDouble(area -> recruit.m_20275_(
                area.centerX() + 0.5D, area.maxY() + 1.0D, area.centerZ() + 0.5D)))
            .orElse(null);
    }

    /**
     * Scans each column of the area at maxY for a water surface and tries the blocks nearest the
     * worker first, each with its stands nearest first. The first stand that is reachable and has
     * a cast point wins, and waterPosition becomes that cast point, not the shoreline block. On
     * failure both fields stay null.
     */
    private boolean findFishingSpot(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        waterPosition = null;
        standPosition = null;
        BlockPos origin = recruit.m_20183_();
        List<BlockPos> waterCandidates = new ArrayList<>();
        int surfaceY = area.maxY();
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                BlockPos pos = new BlockPos(x, surfaceY, z);
                if (WorkAreaService.isWaterSurface(level, pos)) {
                    waterCandidates.add(pos);
                }
            }
        }
        waterCandidates.sort(Comparator.comparingDouble(pos -> pos.m_123331_(origin)));

        // Counts every stand examined, so a stand shared by two water blocks counts twice; it only
        // feeds the log lines.
        int safeStandCount = 0;
        for (BlockPos water : waterCandidates) {
            List<BlockPos> safeStands = findSafeStandPositions(level, water);
            for (BlockPos stand : safeStands) {
                safeStandCount++;
                if (!canPathToStand(stand)) {
                    continue;
                }
                BlockPos castWater = chooseCastWater(level, stand, water, area);
                if (castWater == null) {
                    continue;
                }
                waterPosition = castWater.m_7949_();
                standPosition = stand.m_7949_();
                LOGGER.debug("[Fisherman {}] Found Fishing Area #{} spot water={} stand={} castDistance={} waterCandidates={} safeStands={}",
                    recruit.m_20148_(), area.id(), waterPosition, standPosition,
                    horizontalDistance(standPosition, waterPosition),
                    waterCandidates.size(), safeStandCount);
                return true;
            }
        }
        if (!waterCandidates.isEmpty()) {
            LOGGER.debug("[Fisherman {}] Fishing Area #{} has water but no reachable dry shoreline | waterCandidates={} safeStands={}",
                recruit.m_20148_(), area.id(), waterCandidates.size(), safeStandCount);
        }
        return false;
    }

    /**
     * Picks the cast direction from stand toward shoreline water along the axis with the larger
     * offset, with ties going to X. Example: stand (0,64,0) and water (1,64,0) give dx 1 and dz 0,
     * so EAST; it tries (3,64,0), then (2,64,0). Each must lie in the area, be loaded, be a water
     * surface and be clear from the stand; returns null when neither qualifies.
     */
    private BlockPos chooseCastWater(ServerLevel level, BlockPos stand, BlockPos shorelineWater,
                                     WorkAreaSavedData.WorkArea area) {
        int dx = shorelineWater.m_123341_() - stand.m_123341_();
        int dz = shorelineWater.m_123343_() - stand.m_123343_();
        Direction outward;
        if (Math.abs(dx) >= Math.abs(dz)) {
            outward = dx >= 0 ? Direction.EAST : Direction.WEST;
        } else {
            outward = dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        }

        // Offsets are two blocks, then one block, beyond the shoreline water, so the farther cast
        // is preferred.
        BlockPos threeBlocksOut = shorelineWater.m_5484_(outward, 2);
        if (isInsideFishingArea(area, threeBlocksOut)
            && level.m_46805_(threeBlocksOut)
            && isWaterSurface(level, threeBlocksOut)
            && hasClearCastFromStand(level, stand, threeBlocksOut)) {
            return threeBlocksOut;
        }

        BlockPos twoBlocksOut = shorelineWater.m_5484_(outward, 1);
        if (isInsideFishingArea(area, twoBlocksOut)
            && level.m_46805_(twoBlocksOut)
            && isWaterSurface(level, twoBlocksOut)
            && hasClearCastFromStand(level, stand, twoBlocksOut)) {
            return twoBlocksOut;
        }
        return null;
    }

    /**
     * Aims at the same point near the top of the block that the tick method and the bobber use,
     * but tests from the stand rather than the worker's current position, since the worker may not
     * be there yet.
     */
    private boolean hasClearCastFromStand(ServerLevel level, BlockPos stand, BlockPos water) {
        Vec3 targetPoint = new Vec3(
            water.m_123341_() + 0.5D,
            water.m_123342_() + 0.92D,
            water.m_123343_() + 0.5D);
        return RecruitPathingUtil.hasClearPointInteractionFromStand(level, recruit, stand, targetPoint);
    }

    /**
     * Bounds are inclusive, and Y must equal maxY, the level at which findFishingSpot collects
     * water.
     */
    private static boolean isInsideFishingArea(WorkAreaSavedData.WorkArea area, BlockPos pos) {
        return pos.m_123341_() >= area.minX()
            && pos.m_123341_() <= area.maxX()
            && pos.m_123343_() >= area.minZ()
            && pos.m_123343_() <= area.maxZ()
            && pos.m_123342_() == area.maxY();
    }

    /**
     * The half-block offsets cancel, so this is the plain X/Z distance; (0,0) to (3,4) gives 5.
     * Only log lines use it.
     */
    private static double horizontalDistance(BlockPos a, BlockPos b) {
        double dx = b.m_123341_() + 0.5D - (a.m_123341_() + 0.5D);
        double dz = b.m_123343_() + 0.5D - (a.m_123343_() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A stand within 1.2 blocks of the worker is accepted without asking the pathfinder.
     */
    private boolean canPathToStand(BlockPos stand) {
        if (recruit.m_20182_().m_82531_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D) <= AT_STAND_SQR) {
            return true;
        }
        return WorkerPathing.canReachStand(recruit, stand);
    }

    private boolean isWaterSurface(ServerLevel level, BlockPos pos) {
        return WorkAreaService.isWaterSurface(level, pos);
    }

    /**
     * Checks the four horizontal neighbours of the water at three heights each, up to 12
     * candidates. Duplicates are skipped and the safe ones are sorted nearest the worker first.
     */
    private List<BlockPos> findSafeStandPositions(ServerLevel level, BlockPos water) {
        List<BlockPos> stands = new ArrayList<>();
        Direction[] horizontal = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (Direction direction : horizontal) {
            BlockPos adjacent = water.m_121945_(direction);
            // Check one above, level with and one below the block beside the water
            BlockPos[] candidates = {
                adjacent.m_7494_(),
                adjacent,
                adjacent.m_7495_()
            };
            for (BlockPos candidate : candidates) {
                BlockPos immutable = candidate.m_7949_();
                if (isSafeStandPosition(level, immutable) && !stands.contains(immutable)) {
                    stands.add(immutable);
                }
            }
        }
        stands.sort(Comparator.comparingDouble(pos -> pos.m_123331_(recruit.m_20183_())));
        return stands;
    }

    private boolean isSafeStandPosition(ServerLevel level, BlockPos pos) {
        return RecruitPathingUtil.isSafeStand(level, pos);
    }

    /**
     * Wait example: a base draw of 80 with enchantment level 2 gives 80 − 32 = 48; a 20% speed
     * bonus gives 48 × 0.8 = 38.4, rounded to 38. The multiplier never drops below 0.75, so
     * bonuses above 25% add nothing, and both steps floor at 24 ticks.
     */
    private void beginCast(ServerLevel level) {
        ItemStack rod = recruit.m_21205_();
        int lure = EnchantmentHelper.m_44916_(rod);
        int baseWait = MIN_WAIT_TICKS + recruit.m_217043_().m_188503_(MAX_WAIT_TICKS - MIN_WAIT_TICKS + 1);
        int vanillaAdjusted = Math.max(24, baseWait - lure * 16);
        int areaSpeedBonus = waterProfile == null ? 0 : waterProfile.speedBonusPercent();
        double waitMultiplier = Math.max(0.75D, 1.0D - areaSpeedBonus / 100.0D);
        requiredWaitTicks = Math.max(24, (int) Math.round(vanillaAdjusted * waitMultiplier));
        waitTicks = 0;
        castStarted = true;

        // Removes any leftover bobber before spawning the new one, so the goal holds only one at a
        // time.
        discardVisualBobber();
        Vec3 bobberTarget = new Vec3(
            waterPosition.m_123341_() + 0.5D,
            waterPosition.m_123342_() + 0.92D,
            waterPosition.m_123343_() + 0.5D);
        visualBobber = new RecruitFishingBobberEntity(level, recruit, bobberTarget);
        level.m_7967_(visualBobber);

        level.m_8767_(ParticleTypes.f_123769_,
            waterPosition.m_123341_() + 0.5D, waterPosition.m_123342_() + 0.90D, waterPosition.m_123343_() + 0.5D,
            5, 0.20D, 0.05D, 0.20D, 0.04D);
        LOGGER.debug("[Fisherman {}] Cast visible bobber entity={} at {} | stand={} | distance={} | lure={} | areaSpeedBonus={}% | waitTicks={}",
            recruit.m_20148_(), visualBobber.m_19879_(), waterPosition, standPosition,
            horizontalDistance(standPosition, waterPosition), lure, areaSpeedBonus, requiredWaitTicks);
    }

    /**
     * Rolls loot, awards experience, tracks fishless pulls, throws each stack toward the worker,
     * damages the rod and ends the cycle. If the rod left the main hand during the wait, the
     * bobber is removed and the cycle ends with no loot.
     */
    private void reelIn(ServerLevel level) {
        ItemStack rod = recruit.m_21205_();
        if (!(rod.m_41720_() instanceof FishingRodItem)) {
            LOGGER.debug("[Fisherman {}] Reel cancelled: fishing rod no longer equipped", recruit.m_20148_());
            discardVisualBobber();
            cycleFinished = true;
            return;
        }
        int luck = EnchantmentHelper.m_44904_(rod);
        int areaLuckBonusPercent = waterProfile == null ? 0 : waterProfile.luckBonusPercent();
        // The area bonus maps percent to luck at 3 per 100%, so a 50% bonus adds 1.5; it is summed
        // with the rod enchantment level and the skill bonus into one luck value for the roll.
        float areaLootLuck = areaLuckBonusPercent / 100.0F * 3.0F;
        float skillLootLuck = (float) recruit.getSkillBonus(RecruitSkill.FISH_TREASURE_SENSE);
        float effectiveLuck = luck + areaLootLuck + skillLootLuck;

        LootParams lootParams = new LootParams.Builder(level)
            .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(waterPosition))
            .m_287286_(LootContextParams.f_81463_, rod)
            .m_287286_(LootContextParams.f_81455_, recruit)
            .m_287239_(effectiveLuck)
            .m_287235_(LootContextParamSets.f_81414_);
        LootTable fishingTable = level.m_7654_().m_278653_()
            .m_278676_(BuiltInLootTables.f_78720_);
        List<ItemStack> catches = new ArrayList<>(fishingTable.m_287195_(lootParams));

        // A successful double-catch roll appends one extra item copied from the first fish stack
        // with its count forced to 1; pulls without fish gain nothing.
        if (recruit.rollSkill(RecruitSkill.FISH_DOUBLE_CATCH)) {
            ItemStack fishBonus = catches.stream()
                .filter(this::isFishCatch)
                .findFirst()
                .orElse(ItemStack.f_41583_);
            if (!fishBonus.m_41619_()) {
                ItemStack oneMoreFish = fishBonus.m_41777_();
                oneMoreFish.m_41764_(1);
                catches.add(oneMoreFish);
            }
        }

        boolean caughtFish = catches.stream().anyMatch(this::isFishCatch);
        // Experience is 2 with fish, 1 with other loot only, and none for an empty pull.
        if (!catches.isEmpty()) {
            recruit.awardExperience(caughtFish ? 2 : 1, "work:fishing");
        }
        if (caughtFish) {
            consecutiveNonFishPulls = 0;
            noFishNotified = false;
        } else {
            consecutiveNonFishPulls++;
            // From the fifth fishless pull in a row the no-fish line is requested; its flag keeps
            // it to one showing until fish is caught again.
            if (consecutiveNonFishPulls >= 5) {
                notifyNoFish();
            }
        }
        discardVisualBobber();
        recruit.m_6674_(InteractionHand.MAIN_HAND);
        recruit.triggerWorkAnimation(8);
        level.m_5594_(null, waterPosition, SoundEvents.f_11939_,
            SoundSource.NEUTRAL, 0.8F, 1.0F);
        level.m_8767_(ParticleTypes.f_123769_,
            waterPosition.m_123341_() + 0.5D, waterPosition.m_123342_() + 0.90D, waterPosition.m_123343_() + 0.5D,
            10, 0.30D, 0.08D, 0.30D, 0.08D);

        // Each non-empty stack spawns as a copy one block above the cast point.
        for (ItemStack catchStack : catches) {
            if (catchStack.m_41619_()) {
                continue;
            }
            ItemEntity drop = new ItemEntity(level,
                waterPosition.m_123341_() + 0.5D,
                waterPosition.m_123342_() + 1.0D,
                waterPosition.m_123343_() + 0.5D,
                catchStack.m_41777_());
            Vec3 towardRecruit = recruit.m_20182_().m_82546_(drop.m_20182_());
            double horizontal = Math.sqrt(towardRecruit.f_82479_ * towardRecruit.f_82479_ + towardRecruit.f_82481_ * towardRecruit.f_82481_);
            // Horizontal speed is normalised to 0.22 toward the worker, plus 0.30 upward; when the
            // worker is within 0.001 horizontally the drop only rises.
            double scale = horizontal > 0.001D ? 0.22D / horizontal : 0.0D;
            drop.m_20334_(towardRecruit.f_82479_ * scale, 0.30D, towardRecruit.f_82481_ * scale);
            drop.m_32060_();
            recruit.markAsProfessionWorkDrop(drop);
            level.m_7967_(drop);
        }

        // After the damage call, the pull counts as breaking the rod when the held stack is empty
        // or the main hand no longer holds a rod.
        boolean brokeThisPull = false;
        if (rod.m_41763_()) {
            rod.m_41622_(1, recruit, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));
            brokeThisPull = rod.m_41619_() || !(recruit.m_21205_().m_41720_() instanceof FishingRodItem);
        }
        // The broken-rod line shows only when no other rod is left in hand or storage.
        if (brokeThisPull && !hasAnyFishingRod()) {
            notifyBrokenRod();
        }
        LOGGER.debug("[Fisherman {}] Reeled catch at {} | stacks={} | rodLuck={} | areaLootLuck={} | effectiveLuck={} | rodDamage={}/{}",
            recruit.m_20148_(), waterPosition, catches.size(),
            luck, areaLootLuck, effectiveLuck,
            rod.m_41619_() ? 0 : rod.m_41773_(),
            rod.m_41619_() ? 0 : rod.m_41776_());

        // Every reel-in ends the cycle, and the next search waits a full adjusted cooldown.
        cycleFinished = true;
        nextSearchTick = recruit.f_19797_ + adjustedSearchCooldownTicks();
    }

    /**
     * Shortens 16 ticks by the steady-cast skill fraction, keeps at least 1, then passes the
     * result through adjustWorkTicks; a 0.25 bonus gives round(16 × 0.75) = 12 before that step.
     */
    private int adjustedSearchCooldownTicks() {
        double steady = recruit.getSkillBonus(RecruitSkill.FISH_STEADY_CAST);
        int base = Math.max(1, (int) Math.round(SEARCH_COOLDOWN_TICKS * (1.0D - steady)));
        return recruit.adjustWorkTicks(base);
    }

    private boolean hasAnyFishingRod() {
        return recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof FishingRodItem);
    }

    private boolean isFishCatch(ItemStack stack) {
        return stack != null && !stack.m_41619_()
            && (stack.m_150930_(Items.f_42526_)
            || stack.m_150930_(Items.f_42527_)
            || stack.m_150930_(Items.f_42528_)
            || stack.m_150930_(Items.f_42529_));
    }

    /**
     * Skipped while the broken-rod line is marked, so a break is not followed by the missing-rod
     * line.
     */
    private void notifyMissingRod() {
        if (!missingRodNotified && !brokenRodNotified) {
            sendOwnerLine("It's hard to catch fish by hand!");
            missingRodNotified = true;
        }
    }

    /**
     * Also marks the missing-rod line, so failed starts after a break stay quiet until a rod is
     * equipped again.
     */
    private void notifyBrokenRod() {
        if (!brokenRodNotified) {
            sendOwnerLine("Damn it broke! Where we can buy a new one?");
            brokenRodNotified = true;
            missingRodNotified = true;
        }
    }

    private void notifyNoFish() {
        if (!noFishNotified) {
            sendOwnerLine("Do really have fish here?");
            noFishNotified = true;
        }
    }

    private void notifySmallWater() {
        if (!smallWaterNotified) {
            sendOwnerLine("Is that a well?");
            smallWaterNotified = true;
        }
    }

    private void sendOwnerLine(String line) {
        recruit.showHeadChat(line, 90);
    }

    /**
     * Removes the bobber only while it is still alive, but always drops the reference.
     */
    private void discardVisualBobber() {
        if (visualBobber != null && visualBobber.m_6084_()) {
            visualBobber.m_146870_();
        }
        visualBobber = null;
    }
}
