/*
 * Runs a courier recruit's daily trade routes: each search picks one job, the tick handlers carry
 * it out, and the goal ends once that job sets mode back to NONE. A search first sends any carried
 * Items.f_42616_ (the payment the villager offers must return) to storage. It then cycles the
 * routes from routineCursor, choosing one of three jobs: trading carried input to the nearest
 * villager with a fitting offer, fetching more input from an owned storage chest, or returning
 * input once a route's quota is spent. selectStorageTarget scans permitted storage areas within 32
 * blocks and leaves chestPos, standPos and a prepared path, which prepareStorageInteraction and
 * repathStorage use while walking there. Two backoff maps, one per chest and one per storage
 * request, stop repeated failures from rescanning every search, and rate-limited log lines explain
 * why a route is idle.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.util.CourierSupplyTransfer;
import com.nortavex.util.CourierTradeAmounts;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.WorkerChestUtil;
import com.nortavex.workarea.StorageAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.pathfinder.Path;

import org.slf4j.Logger;

public class CourierTradeGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 116;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double VILLAGER_SEARCH_RADIUS = 48.0D;
    /**
     * Also the largest Y difference isVillagerWithinTradeHeight accepts, so a villager caught by
     * the query box is still rejected past 5 blocks up or down, and a running TRADE ends when its
     * target moves past it.
     */
    private static final double VILLAGER_VERTICAL_RANGE = 5.0D;
    /**
     * Compared against squared entity distances: 7 is about 2.65 blocks to a villager before
     * trading can happen, and 16 is 4 blocks to the chest centre with a clear interaction.
     */
    private static final double VILLAGER_INTERACT_SQR = 7.0D;
    private static final double STORAGE_INTERACT_SQR = 16.0D;
    /**
     * 4.5 blocks: the looser chest reach, accepted only while the recruit is also within 1.5
     * blocks (2.25 squared) of the chosen stand.
     */
    private static final double STORAGE_NEAR_STAND_REACH_SQR = 20.25D;
    private static final double STORAGE_STAND_TOLERANCE_SQR = 2.25D;
    /**
     * 32 blocks squared, measured horizontally to an area's footprint by horizontalStorageGapSqr;
     * farther areas are ignored and produce the outside-32-block-service-range reason.
     */
    private static final double MAX_STORAGE_DISTANCE_SQR = 1024.0D;
    /**
     * Base ticks between route searches, before the COURIER_ROUTE_MEMORY bonus shortens it in
     * adjustedSearchInterval.
     */
    private static final int SEARCH_INTERVAL = 20;
    private static final int TRADE_ANIMATION_TICKS = 16;
    private static final int TRADE_COOLDOWN_TICKS = 20;
    /**
     * An approach whose chest distance makes no progress for this many ticks, or a trip older than
     * STORAGE_TRIP_MAX_TICKS, is abandoned and the chest backed off for FAILED_CHEST_RETRY_TICKS
     * of level time.
     */
    private static final int STORAGE_STALL_TICKS = 100;
    private static final int STORAGE_TRIP_MAX_TICKS = 1200;
    private static final int FAILED_CHEST_RETRY_TICKS = 200;
    /**
     * How long, in recruit ticks, a storage request is skipped after it found chests but none
     * stocked or with room.
     */
    private static final int FAILED_STOCK_RETRY_TICKS = 60;
    /**
     * Minimum gap between path requests, applied separately to villager and storage movement.
     */
    private static final int PATH_RETRY_TICKS = 20;

    private final RecruitEntity recruit;
    /**
     * Current job; NONE means idle, and each tick handler returns to NONE after finishing or
     * failing, which makes the continue check end the goal.
     */
    private Mode mode = Mode.NONE;
    private Villager targetVillager;
    private BlockPos chestPos;
    private BlockPos standPos;
    /**
     * Recruit tick before which a search returns false at once; it is advanced on every search,
     * whether it succeeds or not.
     */
    private int nextSearchTick;
    /**
     * Counts down once per tick and is set to TRADE_COOLDOWN_TICKS after each trade, so
     * consecutive trades with one villager are at least 20 ticks apart.
     */
    private int actionCooldown;
    /**
     * Index into getCourierTradeRoutines() of the route being served; -1 while depositing the
     * payment item or idle, which makes activeRoutine() return null.
     */
    private int activeRoutineIndex = -1;
    /**
     * Start position for the next round-robin route search; it may equal the list size, and
     * Math.floorMod wraps it back to 0.
     */
    private int routineCursor;
    /**
     * Rate limit for the ROUTE-HOLD and ROUTE-NO-STOCK debug lines and the quota hint path, one
     * per 100 ticks.
     */
    private int nextIdleRouteDebugTick;
    /**
     * Last quota-hint key shown per route index, so explainQuotaBlock repeats a hint only when the
     * day, item, remainder or price changes.
     */
    private final Map<Integer, String> quotaNotices = new HashMap<>();
    /**
     * Tracks chest distance across ticks; stalledTicks() feeds the STORAGE_STALL_TICKS abandon
     * rule.
     */
    private final RecruitStorageGoal.ChestApproachProgress storageProgress = new RecruitStorageGoal.ChestApproachProgress();
    /**
     * Chest positions mapped to the level clock value (from m_46467_) when they may be tried
     * again; entries that have expired are removed at the start of every selectStorageTarget call.
     */
    private final Map<BlockPos, Long> failedChests = new HashMap<>();
    /**
     * Storage requests that recently found no stocked or roomy chest, with the recruit tick until
     * which they are skipped; refreshStorageRetryState clears all of them when the recruit's
     * situation changes.
     */
    private final Map<StorageRequest, StockRetry> failedStockRequests = new HashMap<>();
    /**
     * Last snapshot compared by refreshStorageRetryState; null at first, so the first comparison
     * always counts as a change.
     */
    private StorageRetryState storageRetryState;
    /**
     * Recruit tick when the current trip began, used for the STORAGE_TRIP_MAX_TICKS limit.
     */
    private int storageTripStartTick;
    private int nextStorageScanDebugTick;
    /**
     * Shared rate limit for info-level STORAGE-SCAN, STORAGE-ACCESS and STORAGE-ABANDON lines, one
     * per 1200 ticks; reports in between go to debug.
     */
    private int nextStorageFailureInfoTick;
    private int nextStoragePathTick;
    private int nextVillagerPathTick;
    /**
     * Path found by selectStorageTarget for the chosen stand; repathStorage uses it once and
     * clears it, so that search is not repeated on the first move.
     */
    private Path preparedStoragePath;

    /**
     * FETCH_INPUT and DEPOSIT_EMERALDS are set by selectStorageTarget, RETURN_INPUT and TRADE by
     * the search itself.
     */
    private enum Mode { NONE, FETCH_INPUT, TRADE, DEPOSIT_EMERALDS, RETURN_INPUT }
    /**
     * Backoff key: the same item asked for by another route index, or with other withdraw/deposit
     * flags, gets its own retry entry.
     */
    private record StorageRequest(int routine, Item item, boolean withdraw, boolean deposit) {}
    /**
     * untilTick is in recruit ticks; reason is shown in the deferred-scan diagnostic.
     */
    private record StockRetry(int untilTick, String reason) {}
    /**
     * Item, count and tag copy of one storage slot; part of the retry snapshot, so any cargo
     * change lifts the stock backoffs.
     */
    private record CargoSlot(Item item, int count, CompoundTag tag) {}
    private record StoragePermission(WorkAreaSavedData.WorkArea area, boolean allowed) {}
    /**
     * Everything a storage scan depends on: owner, dimension, block position, routes, cargo and
     * per-area permission; any difference from the last snapshot means cached stock failures no
     * longer apply.
     */
    private record StorageRetryState(UUID owner, String dimension, BlockPos position,
                                     List<RecruitEntity.CourierTradeRoutine> routines,
                                     List<CargoSlot> cargo, List<StoragePermission> storage) {}

    /** Counts of storage areas, chests and matching items for diagnostics. */
    record StorageStock(int allAreas, int permittedAreas, int nearbyAreas, int chests,
                        int itemChests, int itemCount) {
        /**
         * Used in the ROUTE-HOLD debug text only when a fresh storage count was taken.
         */
        String summary() {
            return "storage{areas=" + allAreas + ",permitted=" + permittedAreas + ",inRange="
                    + nearbyAreas + ",chests=" + chests + ",matchingChests=" + itemChests
                    + ",itemCount=" + itemCount + "}";
        }
    }

    public CourierTradeGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Both checks run before nextSearchTick is advanced, so a non-working or non-server
        // recruit does not consume a search slot.
        if (!isWorking() || !(recruit.m_9236_() instanceof ServerLevel level)) return false;
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        if (recruit.f_19797_ < nextSearchTick) return false;
        // Scheduled before any work so a failed search also waits a full adjusted interval.
        nextSearchTick = recruit.f_19797_ + adjustedSearchInterval();
        // Refreshes route progress against the current m_46468_ value before any remaining() is
        // read below.
        recruit.refreshCourierTradeDay(level.m_46468_());
        List<RecruitEntity.CourierTradeRoutine> routines = recruit.getCourierTradeRoutines();
        if (routines.isEmpty()) return false;
        // Payment items go to storage before any route is served; with needCapacity true
        // selectStorageTarget sets DEPOSIT_EMERALDS, and -1 marks the deposit as belonging to no
        // route.
        if (hasItem(Items.f_42616_) && selectStorageTarget(level, Items.f_42616_, false, true)) {
            activeRoutineIndex = -1;
            return true;
        }

        int size = routines.size();
        for (int offset = 0; offset < size; offset++) {
            // Routes are tried in a wrapping order from routineCursor: with 3 routes and cursor 4,
            // indexes 1, 2, 0 are tried.
            int index = Math.floorMod(routineCursor + offset, size);
            RecruitEntity.CourierTradeRoutine routine = routines.get(index);
            Item selected = routine.item();
            if (selected == null) continue;
            // Set before the storage calls below because selectStorageTarget keys its backoff by
            // this index.
            activeRoutineIndex = index;

            if (routine.remaining() <= 0) {
                // Quota spent but input still carried: selectStorageTarget sets DEPOSIT_EMERALDS,
                // which is overwritten to RETURN_INPUT so tickDeposit returns this route's item;
                // the cursor moves past this route.
                if (countItem(selected) > 0 && selectStorageTarget(level, selected, false, true)) {
                    mode = Mode.RETURN_INPUT;
                    routineCursor = index + 1;
                    return true;
                }
                continue;
            }

            int carried = countItem(selected);
            if (carried > 0) {
                // A buyer returned here already passed matchingOffer, so its offer fits the
                // carried count, the daily limit and free storage; the cursor stays on this route
                // so trading resumes here next time.
                Villager buyer = findVillagerBuyer(level, selected, routine);
                if (buyer != null) {
                    mode = Mode.TRADE;
                    targetVillager = buyer;
                    routineCursor = index;
                    LOGGER.debug("[Courier {}][ROUTE-TRADE] route={} item={} carried={} remaining={} villager={}",
                            recruit.m_20148_(), index, selected, carried, routine.remaining(), buyer.m_20148_());
                    return true;
                }
                // Cheapest payment offer ignoring quota; -1 means no buyer and never counts as
                // blocked. With remaining 3 and cheapest 5 the top-up is skipped; with remaining
                // 8, cheapest 5 and carried 4 a top-up is tried.
                int cheapestTrade = minimumPotentialTradeCost(level, selected, routine, false);
                boolean quotaBlocked = !routine.tradeAll() && cheapestTrade > routine.remaining();
                // Top up only when the remaining daily quota still allows a buyer's trade.
                if (!quotaBlocked && (routine.tradeAll() || carried < routine.remaining())
                        && selectStorageTarget(level, selected, true, false)) {
                    routineCursor = index;
                    LOGGER.debug("[Courier {}][ROUTE-TOP-UP] route={} item={} carried={} minimumTradeCost={} remaining={} chest={}",
                            recruit.m_20148_(), index, selected, carried, cheapestTrade,
                            routine.remaining(), chestPos);
                    return true;
                }
                // This route is not executable right now; move on to the next one.
                if (recruit.f_19797_ >= nextIdleRouteDebugTick) {
                    // Diagnostics for held routes run at most once per 100 ticks, since
                    // buyerDiagnosticSummary may scan every block of the storage areas.
                    nextIdleRouteDebugTick = recruit.f_19797_ + 100;
                    explainQuotaBlock(level, selected, routine);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[Courier {}][ROUTE-HOLD] route={} item={} carried={} remaining={} | no currently executable buyer; retaining cargo and yielding to idle roam | {}",
                                recruit.m_20148_(), index, selected, carried, routine.remaining(),
                                buyerDiagnosticSummary(level, selected, routine));
                    }
                }
                continue;
            }

            // No input carried: the cheapest price is read without the quota so a blocked route
            // can be explained instead of fetched for.
            int fetchBuyPrice = minimumPotentialTradeCost(level, selected, routine, false);
            if (!routine.tradeAll() && fetchBuyPrice > routine.remaining()) {
                // The cheapest buyer needs more than today's remaining quota; do not fetch.
                explainQuotaBlock(level, selected, routine);
            } else if (selectStorageTarget(level, selected, true, false)) {
                routineCursor = index;
                LOGGER.debug("[Courier {}][ROUTE-FETCH] route={} item={} remaining={} chest={} stand={}",
                        recruit.m_20148_(), index, selected, routine.remaining(), chestPos, standPos);
                return true;
            } else if (recruit.f_19797_ >= nextIdleRouteDebugTick) {
                nextIdleRouteDebugTick = recruit.f_19797_ + 100;
                LOGGER.debug("[Courier {}][ROUTE-NO-STOCK] route={} item={} remaining={} | no usable supply chest; see STORAGE-SCAN for stock, capacity and access",
                        recruit.m_20148_(), index, selected, routine.remaining());
            }
        }
        // Nothing started: clear the route and shift the cursor by one so the next search starts
        // elsewhere, e.g. cursor 2 with 3 routes becomes 0.
        activeRoutineIndex = -1;
        routineCursor = size == 0 ? 0 : Math.floorMod(routineCursor + 1, size);
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!isWorking() || mode == Mode.NONE) return false;
        // A trade target that moves beyond the vertical range ends the goal.
        if (mode == Mode.TRADE && !isVillagerWithinTradeHeight(targetVillager)) return false;
        return DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK);
    }

    /**
     * Runs after a successful search has set mode and targets; throttles are zeroed so the first
     * path request fires at once, and the trip clock and stall tracker restart from the current
     * chest distance, MAX_VALUE when no chest is set.
     */
    @Override
    public void m_8056_() {
        actionCooldown = 0;
        nextStoragePathTick = 0;
        nextVillagerPathTick = 0;
        storageTripStartTick = recruit.f_19797_;
        storageProgress.reset(storageChestDistanceSqr());
        moveTowardCurrentTarget();
    }

    /**
     * Clears every per-trip field and stops navigation; tickTrade also calls it directly. Backoff
     * maps, routineCursor and quotaNotices are kept for later searches.
     */
    @Override
    public void m_8041_() {
        recruit.getActiveNavigation().m_26573_();
        mode = Mode.NONE;
        targetVillager = null;
        chestPos = null;
        standPos = null;
        preparedStoragePath = null;
        nextStoragePathTick = 0;
        nextVillagerPathTick = 0;
        actionCooldown = 0;
        activeRoutineIndex = -1;
        storageProgress.reset(Double.MAX_VALUE);
    }

    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        // The cooldown drops every tick, including ticks spent walking, so a long approach already
        // covers it.
        if (actionCooldown > 0) actionCooldown--;
        switch (mode) {
            case FETCH_INPUT -> tickFetch(level);
            case DEPOSIT_EMERALDS -> tickDeposit(level, Items.f_42616_);
            case RETURN_INPUT -> {
                // The item to return is recovered from the active route; a route list that shrank
                // since the search gives null and ends the job.
                RecruitEntity.CourierTradeRoutine routine = activeRoutine();
                Item inputToReturn = routine == null ? null : routine.item();
                if (inputToReturn == null) mode = Mode.NONE;
                else tickDeposit(level, inputToReturn);
            }
            case TRADE -> tickTrade(level);
            default -> {}
        }
    }

    /**
     * Withdraws route input once at the chest; until then prepareStorageInteraction moves the
     * recruit and returns false, and this handler runs again next tick.
     */
    private void tickFetch(ServerLevel level) {
        RecruitEntity.CourierTradeRoutine routine = activeRoutine();
        Item inputItem = routine == null ? null : routine.item();
        if (inputItem == null || chestPos == null || standPos == null) { mode = Mode.NONE; return; }
        if (!prepareStorageInteraction(level)) return;
        Container chest = chestAt(level, chestPos);
        if (chest == null) { mode = Mode.NONE; return; }
        int before = countItem(inputItem);
        // Only what the quota still lacks is requested: remaining 10 with 4 carried asks for 6; a
        // trade-all route asks for as much as fits.
        int wanted = routine.tradeAll() ? Integer.MAX_VALUE : Math.max(0, routine.remaining() - before);
        withdrawItem(chest, inputItem, wanted);
        // The moved amount is measured by recounting cargo after withdrawItem, which reports
        // nothing back.
        int moved = Math.max(0, countItem(inputItem) - before);
        if (moved > 0) {
            recruit.triggerWorkAnimation(12);
            level.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 1.1F);
            LOGGER.debug("[Courier {}][FETCH] route={} item={} moved={} dailyRemaining={} chest={}",
                    recruit.m_20148_(), activeRoutineIndex, inputItem, moved, routine.remaining(), chestPos);
        }
        // Mode resets even when nothing moved, ending the goal; the next search decides whether to
        // trade or look again.
        mode = Mode.NONE;
    }

    /**
     * Shared by DEPOSIT_EMERALDS and RETURN_INPUT: once at the chest, every carried stack of the
     * item that fits is moved, then the job ends.
     */
    private void tickDeposit(ServerLevel level, Item itemToDeposit) {
        if (chestPos == null || standPos == null) { mode = Mode.NONE; return; }
        if (!prepareStorageInteraction(level)) return;
        Container chest = chestAt(level, chestPos);
        if (chest == null) { mode = Mode.NONE; return; }
        int moved = depositItem(chest, itemToDeposit);
        if (moved > 0) {
            recruit.triggerWorkAnimation(12);
            level.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 1.1F);
            LOGGER.debug("[Courier {}][DEPOSIT] item={} moved={} chest={}",
                    recruit.m_20148_(), itemToDeposit, moved, chestPos);
        }
        mode = Mode.NONE;
    }

    /**
     * Walks to the villager, then makes one trade per cooldown: the offer is looked up again, then
     * price, daily limit, carried count and payment room are checked, the input taken, the payment
     * stored, and only then progress recorded.
     */
    private void tickTrade(ServerLevel level) {
        // m_8041_ clears targets and path state as well, not only mode.
        if (!isVillagerWithinTradeHeight(targetVillager)) { m_8041_(); return; }
        RecruitEntity.CourierTradeRoutine routine = activeRoutine();
        if (routine == null || targetVillager == null || !targetVillager.m_6084_()
                || targetVillager.m_6162_() || targetVillager.m_7962_() != null) { mode = Mode.NONE; return; }
        recruit.m_21563_().m_24960_(targetVillager, 30.0F, 30.0F);
        targetVillager.m_21563_().m_24960_(recruit, 30.0F, 30.0F);
        // Beyond about 2.65 blocks keep walking; moveToVillager limits path requests to one per 20
        // ticks.
        if (recruit.m_20280_(targetVillager) > VILLAGER_INTERACT_SQR) {
            moveToVillager(level, targetVillager);
            return;
        }
        // Navigation is stopped once close so the recruit doesn't push into the villager while
        // trading.
        if (!recruit.m_21573_().m_26571_()) recruit.m_21573_().m_26573_();
        if (actionCooldown > 0) return;

        Item input = routine.item();
        if (input == null) { mode = Mode.NONE; return; }
        // Looked up again each trade because carried count, remaining quota and free storage
        // change after every trade.
        MerchantOffer offer = matchingOffer(targetVillager, input, routine);
        if (offer == null) { mode = Mode.NONE; return; }
        ItemStack cost = offer.m_45358_();
        if (cost.m_41619_() || cost.m_41613_() <= 0) { mode = Mode.NONE; return; }
        if (!CourierTradeAmounts.fitsDailyLimit(routine.tradeAll(), routine.remaining(), cost.m_41613_())) {
            // Guard; matchingOffer already applies the same daily limit.
            mode = Mode.NONE;
            return;
        }
        // The offer may ask for more than is carried after earlier trades used up input.
        if (countItem(input) < cost.m_41613_()) { mode = Mode.NONE; return; }

        // Payment must be Items.f_42616_ and fit entirely before any input is taken.
        ItemStack result = offer.m_45368_().m_41777_();
        if (result.m_41619_() || !result.m_150930_(Items.f_42616_) || !canInsertFully(result)) {
            mode = Mode.NONE;
            return;
        }
        // Input is removed before payment is inserted; if fewer than the cost could be taken the
        // trade is not made.
        int consumed = consumeItem(input, cost.m_41613_());
        if (consumed != cost.m_41613_()) { mode = Mode.NONE; return; }
        ItemStack remaining = recruit.insertIntoStorage(result.m_41777_());
        // If the payment still does not fully fit, the taken input is put back and nothing is
        // recorded.
        if (!remaining.m_41619_()) {
            recruit.insertIntoStorage(new ItemStack(input, consumed));
            mode = Mode.NONE;
            return;
        }
        // The offer goes to m_6996_ and route progress rises by the input count only after the
        // payment is stored.
        targetVillager.m_6996_(offer);
        recruit.addCourierTradeProgress(activeRoutineIndex, consumed);
        recruit.triggerWorkAnimation(TRADE_ANIMATION_TICKS);
        targetVillager.m_6674_(InteractionHand.MAIN_HAND);
        level.m_8767_(ParticleTypes.f_123748_, targetVillager.m_20185_(), targetVillager.m_20186_() + 1.0,
                targetVillager.m_20189_(), 4, 0.25D, 0.25D, 0.25D, 0.02D);
        actionCooldown = TRADE_COOLDOWN_TICKS;
        RecruitEntity.CourierTradeRoutine afterTrade = activeRoutine();
        LOGGER.debug("[Courier {}][TRADE] route={} villager={} input={}x{} emeralds={} progress={}/{} all={}",
                recruit.m_20148_(), activeRoutineIndex, targetVillager.m_20148_(), input, consumed,
                result.m_41613_(), afterTrade == null ? 0 : afterTrade.progress(),
                afterTrade == null ? routine.amount() : afterTrade.amount(), routine.tradeAll());
        // && binds tighter than ||: the trade job ends when the refreshed route has no remaining
        // quota, or when no input is left.
        if (afterTrade != null && afterTrade.remaining() <= 0 || countItem(input) <= 0) {
            mode = Mode.NONE;
        }
    }

    /**
     * Re-read from the recruit each call rather than cached; an index of -1 or past a shortened
     * list gives null.
     */
    private RecruitEntity.CourierTradeRoutine activeRoutine() {
        List<RecruitEntity.CourierTradeRoutine> routines = recruit.getCourierTradeRoutines();
        return activeRoutineIndex >= 0 && activeRoutineIndex < routines.size()
                ? routines.get(activeRoutineIndex)
                : null;
    }

    /**
     * Checked both when searching and when continuing, so losing the profession, the WORK order or
     * working hours ends a job in progress.
     */
    private boolean isWorking() {
        return recruit.m_6084_() && !recruit.m_5803_()
                && recruit.getRecruitProfession() == RecruitProfession.COURIER
                && recruit.getRecruitOrder() == RecruitOrder.WORK
                && recruit.canPerformProfessionWorkNow();
    }

    /**
     * A 0.25 bonus gives round(20 × 0.75) = 15 ticks; a 0.9 bonus would give 2 but is held at the
     * floor of 5.
     */
    private int adjustedSearchInterval() {
        double memoryBonus = recruit.getSkillBonus(RecruitSkill.COURIER_ROUTE_MEMORY);
        return Math.max(5, (int) Math.round(SEARCH_INTERVAL * (1.0D - memoryBonus)));
    }

    /**
     * A COURIER_LONG_HAUL bonus of 0.5 gives a speed of 0.6 × 1.5 = 0.9.
     */
    private double courierSpeed() {
        return 0.6D * (1.0D + recruit.getSkillBonus(RecruitSkill.COURIER_LONG_HAUL));
    }

    /**
     * Builds a funnel of counts explaining why a carried item has no buyer: nearby villagers,
     * those passing the state checks, those in loaded areas, then offers for the item, offers
     * still enabled, single-input payment offers, and those blocked by the daily limit.
     */
    private String buyerDiagnosticSummary(ServerLevel level, Item selected, RecruitEntity.CourierTradeRoutine routine) {
        int nearby = 0;
        int adultFree = 0;
        int loaded = 0;
        int selectedOffers = 0;
        int enabledSelectedOffers = 0;
        int enabledEmeraldBuyers = 0;
        int singleTradeBlocked = 0;
        int minimumPresenceCost = Integer.MAX_VALUE;
        int readyNow = 0;
        int minimumAffordableCost = Integer.MAX_VALUE;
        int carried = countItem(selected);
        double nearestVillager = Double.POSITIVE_INFINITY;
        List<Villager> villagers = level.m_6443_(Villager.class,
                recruit.m_20191_().m_82377_(VILLAGER_SEARCH_RADIUS, VILLAGER_VERTICAL_RANGE,
                        VILLAGER_SEARCH_RADIUS),
                villager -> villager != recruit && !(villager instanceof RecruitEntity)
                        && villager.m_6084_() && isVillagerWithinTradeHeight(villager));
        for (Villager villager : villagers) {
            nearby++;
            nearestVillager = Math.min(nearestVillager, Math.sqrt(recruit.m_20280_(villager)));
            // Villagers failing these checks still count toward nearby and the nearest distance.
            if (villager.m_6162_() || villager.m_7962_() != null) continue;
            adultFree++;
            if (!DistantUnitOptimizer.isAiDestinationLoaded(level, villager.m_20183_())) continue;
            loaded++;
            for (MerchantOffer offer : villager.m_6616_()) {
                if (offer == null) continue;
                ItemStack cost = offer.m_45358_();
                if (cost.m_41619_() || !cost.m_150930_(selected)) continue;
                selectedOffers++;
                if (offer.m_45380_()) continue;
                enabledSelectedOffers++;
                if (!offer.m_45364_().m_41619_()) continue;
                ItemStack result = offer.m_45368_();
                if (result.m_41619_() || !result.m_150930_(Items.f_42616_)) continue;
                enabledEmeraldBuyers++;
                // minimumPresenceCost covers every enabled payment offer; minimumAffordableCost
                // only those that fit the daily limit; readyNow those also covered by carried
                // input and free storage.
                minimumPresenceCost = Math.min(minimumPresenceCost, cost.m_41613_());
                if (!CourierTradeAmounts.fitsDailyLimit(routine.tradeAll(), routine.remaining(),
                        cost.m_41613_())) {
                    singleTradeBlocked++;
                    continue;
                }
                minimumAffordableCost = Math.min(minimumAffordableCost, cost.m_41613_());
                if (cost.m_41613_() <= carried && canInsertFully(result)) readyNow++;
            }
        }
        String nearest = Double.isFinite(nearestVillager)
                ? String.format(Locale.ROOT, "%.1f", nearestVillager) : "none";
        int presenceCost = minimumAffordableCost == Integer.MAX_VALUE ? -1 : minimumAffordableCost;
        int offerCost = minimumPresenceCost == Integer.MAX_VALUE ? -1 : minimumPresenceCost;
        // Input still missing for the cheapest offer, ignoring the quota: cheapest 5 with 2
        // carried gives 3; no buyer gives 0.
        int topUpShortfall = offerCost > 0 ? Math.max(0, offerCost - carried) : 0;
        List<StoragePermission> storagePermissions = ownedStorageAreas(level).stream()
                .map(area -> new StoragePermission(area, storageAllowsCourier(area))).toList();
        // Side effect: a changed snapshot here clears every stock backoff, just as in a real
        // storage search.
        refreshStorageRetryState(level, storagePermissions);
        StockRetry retry = failedStockRequests.get(new StorageRequest(activeRoutineIndex, selected, true, false));
        // When this route's fetch request is backed off, the block scan is skipped and the summary
        // shows the reason and the ticks left.
        StorageStock storageStock = retry == null ? storageStock(level, selected) : null;
        String supplyAvailable = storageStock == null
                ? "unknown" : Boolean.toString(topUpShortfall > 0 && storageStock.itemCount() > 0);
        String storageSummary = storageStock == null
                ? "storage{scan=deferred,reason=" + retry.reason()
                + ",retryTicks=" + (retry.untilTick() - recruit.f_19797_) + "}"
                : storageStock.summary();
        return "buyers{nearby=" + nearby + ",adultFree=" + adultFree + ",loaded=" + loaded
                + ",itemOffers=" + selectedOffers + ",availableItemOffers=" + enabledSelectedOffers
                + ",emeraldBuyOffers=" + enabledEmeraldBuyers
                + ",quotaBlockedOffers=" + singleTradeBlocked
                + ",minimumBuyerCost=" + (minimumPresenceCost == Integer.MAX_VALUE ? -1 : minimumPresenceCost)
                + ",affordableNow=" + readyNow
                + ",minTradeCost=" + presenceCost
                + ",shortfall=" + topUpShortfall
                + ",topUpStock=" + supplyAvailable
                + ",topUpAllowedByQuota=" + (topUpShortfall > 0 && presenceCost > 0)
                + ",nearest=" + nearest + "} " + storageSummary;
    }

    /**
     * Diagnostics only: visits every block of each permitted area in range, so the cost grows with
     * area volume.
     */
    private StorageStock storageStock(ServerLevel level, Item selected) {
        List<WorkAreaSavedData.WorkArea> allAreas = ownedStorageAreas(level);
        int permittedAreas = 0, nearbyAreas = 0, chests = 0, itemChests = 0, itemCount = 0;
        Set<BlockPos> inspected = new HashSet<>();
        for (WorkAreaSavedData.WorkArea area : allAreas) {
            if (!storageAllowsCourier(area)) continue;
            permittedAreas++;
            if (storageAreaDistanceSqr(area) > MAX_STORAGE_DISTANCE_SQR) continue;
            nearbyAreas++;
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int y = area.minY(); y <= area.maxY(); y++) {
                    for (int z = area.minZ(); z <= area.maxZ(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!inspected.add(pos)) continue;
                        Container chest = chestAt(level, pos);
                        if (chest == null) continue;
                        // A CompoundContainer spans two blocks; the position derived from the
                        // block state is also marked inspected, so its contents are counted once.
                        if (chest instanceof CompoundContainer) {
                            inspected.add(pos.m_121945_(ChestBlock.m_51584_(
                                    level.m_8055_(pos))));
                        }
                        chests++;
                        int matching = 0;
                        for (int slot = 0; slot < chest.m_6643_(); slot++) {
                            ItemStack stack = chest.m_8020_(slot);
                            if (!stack.m_41619_() && stack.m_150930_(selected)) {
                                matching += stack.m_41613_();
                            }
                        }
                        if (matching > 0) itemChests++;
                        itemCount += matching;
                    }
                }
            }
        }
        return new StorageStock(allAreas.size(), permittedAreas, nearbyAreas, chests, itemChests, itemCount);
    }

    private List<WorkAreaSavedData.WorkArea> ownedStorageAreas(ServerLevel level) {
        // Empty when the recruit has no owner or no server; otherwise only STORAGE areas the owner
        // registered in this level's dimension.
        if (recruit.getOwnerUUID() == null || recruit.m_20194_() == null) return List.of();
        return WorkAreaSavedData.get(recruit.m_20194_())
                .getAreas(recruit.getOwnerUUID(), level.m_46472_().m_135782_().toString()).stream()
                .filter(area -> area.type() == WorkAreaType.STORAGE).toList();
    }

    private boolean storageAllowsCourier(WorkAreaSavedData.WorkArea area) {
        // getOrCreate means an area without saved config is checked against freshly created
        // settings.
        return StorageAreaConfigSavedData.get(recruit.m_20194_())
                .getOrCreate(recruit.getOwnerUUID(), area.id())
                .allows(RecruitProfession.COURIER);
    }

    private boolean isVillagerWithinTradeHeight(Villager villager) {
        // Compares the Y values from m_20186_; null never qualifies.
        return villager != null && Math.abs(villager.m_20186_() - recruit.m_20186_())
                <= VILLAGER_VERTICAL_RANGE;
    }

    /**
     * Picks the nearest villager with a matching offer; the loaded-destination check runs after
     * the entity query, and the order is by squared distance.
     */
    private Villager findVillagerBuyer(ServerLevel level, Item input, RecruitEntity.CourierTradeRoutine routine) {
        List<Villager> villagers = level.m_6443_(Villager.class,
                recruit.m_20191_().m_82377_(VILLAGER_SEARCH_RADIUS, VILLAGER_VERTICAL_RANGE,
                        VILLAGER_SEARCH_RADIUS),
                villager -> villager != recruit
                        && !(villager instanceof RecruitEntity)
                        && villager.m_6084_()
                        && isVillagerWithinTradeHeight(villager)
                        && !villager.m_6162_()
                        && villager.m_7962_() == null
                        && matchingOffer(villager, input, routine) != null);
        return villagers.stream()
                .filter(villager -> DistantUnitOptimizer.isAiDestinationLoaded(level,
                        villager.m_20183_()))
                .min(Comparator.comparingDouble(recruit::m_20280_))
                .orElse(null);
    }

    /** Cheapest emerald-buying offer for the item that fits the daily quota, or -1. */
    private int minimumPotentialTradeCost(ServerLevel level, Item input,
                                         RecruitEntity.CourierTradeRoutine routine) {
        return minimumPotentialTradeCost(level, input, routine, true);
    }

    /**
     * With enforceQuota false the cheapest payment offer is reported even when it exceeds the
     * remaining quota, which callers compare against remaining() themselves.
     */
    private int minimumPotentialTradeCost(ServerLevel level, Item input,
                                         RecruitEntity.CourierTradeRoutine routine,
                                         boolean enforceQuota) {
        int remaining = routine.remaining();
        // A spent fixed quota returns -1 at once; trade-all routes are never stopped here.
        if (!routine.tradeAll() && remaining <= 0) return -1;
        int minimumCost = Integer.MAX_VALUE;
        List<Villager> villagers = level.m_6443_(Villager.class,
                recruit.m_20191_().m_82377_(VILLAGER_SEARCH_RADIUS, VILLAGER_VERTICAL_RANGE,
                        VILLAGER_SEARCH_RADIUS),
                villager -> villager != recruit && !(villager instanceof RecruitEntity)
                        && villager.m_6084_() && isVillagerWithinTradeHeight(villager)
                        && !villager.m_6162_() && villager.m_7962_() == null);
        for (Villager villager : villagers) {
            // Skip villagers outside the loaded AI area.
            if (!DistantUnitOptimizer.isAiDestinationLoaded(level, villager.m_20183_())) continue;
            for (MerchantOffer offer : villager.m_6616_()) {
                if (offer == null || offer.m_45380_()) continue;
                ItemStack cost = offer.m_45358_();
                // Offers with a second input are skipped, matching matchingOffer.
                if (cost.m_41619_() || !cost.m_150930_(input) || !offer.m_45364_().m_41619_()) {
                    continue;
                }
                ItemStack result = offer.m_45368_();
                if (!result.m_41619_() && result.m_150930_(Items.f_42616_)
                        && (!enforceQuota || CourierTradeAmounts.fitsDailyLimit(
                        routine.tradeAll(), remaining, cost.m_41613_()))) {
                    minimumCost = Math.min(minimumCost, cost.m_41613_());
                }
            }
        }
        return minimumCost == Integer.MAX_VALUE ? -1 : minimumCost;
    }

    /**
     * Shows a head-chat hint when the cheapest buyer needs more than today's remaining quota; no
     * buyer (-1) or a trade-all route shows nothing.
     */
    private void explainQuotaBlock(ServerLevel level, Item input,
                                  RecruitEntity.CourierTradeRoutine routine) {
        int cheapest = minimumPotentialTradeCost(level, input, routine, false);
        if (routine.tradeAll() || cheapest <= 0 || cheapest <= routine.remaining()) {
            return;
        }
        // Deduplicate per day by the quota facts so the hint is shown once.
        String key = Math.floorDiv(level.m_46468_(), 24_000L) + ":" + input + ":"
                + routine.remaining() + ":" + cheapest;
        // put returns the previous key for this route; equality means the same hint was already
        // shown.
        if (key.equals(quotaNotices.put(activeRoutineIndex, key))) return;
        recruit.showHeadChat("Buyers need " + cheapest + " "
                + input.m_41466_().getString() + "; only " + routine.remaining()
                + " allowed today. Waiting for tomorrow.", 120);
        LOGGER.debug("[Courier {}][ROUTE-QUOTA] item={} dailyAmount={} progress={} remaining={} minimumBuyerCost={} | strict daily limit retained",
                recruit.m_20148_(), input, routine.amount(), routine.progress(),
                routine.remaining(), cheapest);
    }

    /**
     * Returns the first offer in the villager's list that passes every check, not the cheapest
     * one.
     */
    private MerchantOffer matchingOffer(Villager villager, Item input,
                                        RecruitEntity.CourierTradeRoutine routine) {
        if (!isVillagerWithinTradeHeight(villager) || input == null || routine == null) return null;
        // Carried count and remainder are read once before the offer loop.
        int carried = countItem(input);
        int remaining = routine.remaining();
        for (MerchantOffer offer : villager.m_6616_()) {
            if (offer == null || offer.m_45380_()) continue;
            ItemStack first = offer.m_45358_();
            ItemStack second = offer.m_45364_();
            ItemStack result = offer.m_45368_();
            if (!first.m_41619_() && first.m_150930_(input) && second.m_41619_()
                    && !result.m_41619_() && result.m_150930_(Items.f_42616_)
                    && first.m_41613_() <= carried
                    && CourierTradeAmounts.fitsDailyLimit(
                    routine.tradeAll(), remaining, first.m_41613_())
                    && canInsertFully(result)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Dispatches the first movement after start; storage jobs go through repathStorage, which also
     * honours the prepared path.
     */
    private void moveTowardCurrentTarget() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        if (mode == Mode.TRADE && targetVillager != null) {
            moveToVillager(level, targetVillager);
        } else if ((mode == Mode.FETCH_INPUT || mode == Mode.DEPOSIT_EMERALDS
                || mode == Mode.RETURN_INPUT) && standPos != null) {
            repathStorage();
        }
    }

    private void moveToVillager(ServerLevel level, Villager villager) {
        if (!isVillagerWithinTradeHeight(villager)) {
            recruit.m_21573_().m_26573_();
            return;
        }
        // Requests a new path at most once per PATH_RETRY_TICKS, even if the villager moves.
        if (recruit.f_19797_ < nextVillagerPathTick) return;
        nextVillagerPathTick = recruit.f_19797_ + PATH_RETRY_TICKS;
        if (recruit.m_20280_(villager) <= VILLAGER_INTERACT_SQR) return;
        BlockPos targetPos = villager.m_20183_();
        // Paths are issued only when both the villager's block and the corridor to it are loaded;
        // otherwise the recruit stops rather than walking toward unloaded ground.
        if (DistantUnitOptimizer.isAiDestinationLoaded(level, targetPos)
                && DistantUnitOptimizer.isAiPathCorridorLoaded(level, recruit.m_20183_(), targetPos)) {
            recruit.m_21573_().m_5624_(villager, courierSpeed());
        } else {
            recruit.m_21573_().m_26573_();
        }
    }

    /**
     * Scans permitted storage areas within range for a chest that has the item (needStock) or room
     * for it (needCapacity), keeps the best reachable one in chestPos, standPos and
     * preparedStoragePath, and sets FETCH_INPUT or DEPOSIT_EMERALDS. Returns false with chestPos
     * null when nothing qualifies.
     */
    private boolean selectStorageTarget(ServerLevel level, Item item, boolean needStock, boolean needCapacity) {
        // Targets are cleared first so a failed search never leaves an older chest selected.
        chestPos = null; standPos = null; preparedStoragePath = null;
        // Chest backoff runs on the level clock (m_46467_), while stock backoff runs on recruit
        // ticks.
        failedChests.entrySet().removeIf(entry -> entry.getValue() <= level.m_46467_());
        List<WorkAreaSavedData.WorkArea> allAreas = ownedStorageAreas(level);
        List<StoragePermission> permissions = allAreas.stream()
                .map(area -> new StoragePermission(area, storageAllowsCourier(area))).toList();
        refreshStorageRetryState(level, permissions);
        StorageRequest request = new StorageRequest(activeRoutineIndex, item, needStock, needCapacity);
        StockRetry retry = failedStockRequests.get(request);
        // A backed-off request fails without scanning at all.
        if (retry != null && recruit.f_19797_ < retry.untilTick()) return false;
        // Areas are scanned nearest first, though the best chest is still chosen across all of
        // them.
        List<WorkAreaSavedData.WorkArea> areas = permissions.stream()
                .filter(StoragePermission::allowed).map(StoragePermission::area)
                .filter(area -> storageAreaDistanceSqr(area) <= MAX_STORAGE_DISTANCE_SQR)
                .sorted(Comparator.comparingDouble(this::storageAreaDistanceSqr)).toList();
        double bestDistance = Double.MAX_VALUE;
        boolean bestCompletePath = false;
        boolean bestDirect = false;
        int chestBlocks = 0;
        int withItem = 0;
        int withCapacity = 0;
        int failedIssuedChests = 0;
        int approachable = 0;

        // Approach traces are built only when a report may be logged, and at most six are
        // collected.
        boolean includeDiagnostics = recruit.f_19797_ >= nextStorageFailureInfoTick
                || LOGGER.isDebugEnabled() && recruit.f_19797_ >= nextStorageScanDebugTick;
        List<String> approachRejections = new ArrayList<>();
        int omittedRejections = 0;

        Set<BlockPos> scannedChests = new HashSet<>();
        for (WorkAreaSavedData.WorkArea area : areas) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int y = area.minY(); y <= area.maxY(); y++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                BlockPos candidate = new BlockPos(x, y, z);
                // Overlapping areas would otherwise scan and count the same block twice.
                if (!scannedChests.add(candidate)) continue;
                Container chest = chestAt(level, candidate);
                if (chest == null) continue;
                chestBlocks++;
                // withItem and withCapacity count every chest when their check is off, so the
                // reason chain below stays meaningful for both kinds of request.
                if (needStock && !containerHasItem(chest, item)) continue;
                withItem++;
                // A chest holding the item still fails when none of it can be taken into the
                // recruit's storage.
                if (needStock && !CourierSupplyTransfer.hasFittingSupply(
                        chest, item, recruit.getStorage())) continue;
                if (needCapacity && !containerCanAccept(chest, new ItemStack(item))) continue;
                withCapacity++;
                // Chests still in their retry window are counted as backed off and skipped without
                // a path search.
                if (failedChests.containsKey(candidate)) {
                    failedIssuedChests++;
                    omittedRejections++;
                    if (includeDiagnostics && approachRejections.size() < 6) {
                        approachRejections.add("area=#" + area.id() + " chest=" + candidate + " retry-backoff");
                    }
                    continue;
                }
                RecruitStorageGoal.ChestApproachTrace trace = includeDiagnostics
                        && approachRejections.size() < 6
                        ? new RecruitStorageGoal.ChestApproachTrace() : null;
                RecruitStorageGoal.ChestApproach approach =
                        RecruitStorageGoal.findReachableApproachFor(level, recruit, candidate, trace);
                if (approach == null) {
                    // An unreachable chest is backed off for 200 level ticks so later searches
                    // skip its costly approach search.
                    failedChests.put(candidate.m_7949_(), level.m_46467_() + FAILED_CHEST_RETRY_TICKS);
                    omittedRejections++;
                    if (trace != null) {
                        approachRejections.add("area=#" + area.id() + " chest=" + candidate
                                + " " + trace.rejectionSummary());
                    }
                    continue;
                }
                BlockPos stand = approach.stand();
                approachable++;
                Path path = approach.path();
                // A direct interaction counts as complete at distance 0, so it beats any stand
                // that needs walking.
                boolean complete = approach.directInteraction()
                        || path != null && path.m_77403_();
                double distance = approach.directInteraction() ? 0.0D
                        : recruit.m_20275_(stand.m_123341_() + 0.5D, stand.m_123342_(),
                        stand.m_123343_() + 0.5D);
                // Complete paths always beat partial ones; among equals the nearer stand wins. A
                // partial path at 3 blocks loses to a complete one at 10.
                if (chestPos == null || complete && !bestCompletePath
                        || complete == bestCompletePath && distance < bestDistance) {
                    bestDistance = distance;
                    bestCompletePath = complete;
                    bestDirect = approach.directInteraction();
                    chestPos = candidate.m_7949_();
                    standPos = stand.m_7949_();
                    preparedStoragePath = path;
                }
            }}}
        }

        // Failure reports go to info at most once per 1200 ticks; otherwise a debug scan line
        // every 100 ticks.
        boolean shouldReport = chestPos == null && recruit.f_19797_ >= nextStorageFailureInfoTick;
        if (shouldReport || recruit.f_19797_ >= nextStorageScanDebugTick) {
            nextStorageScanDebugTick = recruit.f_19797_ + 100;
            // Reasons are tested in funnel order, so the first empty stage names the cause;
            // backoff is blamed only when every fitting chest was backed off.
            String reason = chestPos != null ? "ready"
                    : allAreas.isEmpty() ? "no-owned-storage-area"
                    : permissions.stream().noneMatch(StoragePermission::allowed)
                    ? "courier-not-permitted"
                    : areas.isEmpty() ? "outside-32-block-service-range"
                    : chestBlocks == 0 ? "no-loaded-chest-inside-storage-volume"
                    : withItem == 0 ? "configured-item-not-in-chests"
                    : withCapacity == 0 ? storageCapacityFailureReason(needStock, needCapacity)
                    : failedIssuedChests >= withCapacity ? "temporary-path-retry-backoff"
                    : "no-reachable-chest-interaction-point";
            String summary = "[Courier {}][STORAGE-SCAN] item={} withdraw={} deposit={} areas={} permitted={} " +
                            "inRange={} chestBlocks={} stocked={} fitting={} backedOff={} approachable={} " +
                            "selected={} stand={} completePath={} directInteraction={} reason={} workerPos={}";
            Object[] details = new Object[]{recruit.m_20148_(), item, needStock, needCapacity,
                    allAreas.size(), permissions.stream().filter(StoragePermission::allowed).count(),
                    areas.size(), chestBlocks, withItem, withCapacity, failedIssuedChests,
                    approachable, chestPos, standPos, bestCompletePath && !bestDirect, bestDirect,
                    reason, recruit.m_20183_()};
            if (shouldReport) {
                nextStorageFailureInfoTick = recruit.f_19797_ + 1200;
                LOGGER.info(summary, details);
                LOGGER.info("[Courier {}][STORAGE-ACCESS] checkedAreas={} rejected={} omitted={}",
                        recruit.m_20148_(), areas.stream().limit(8)
                                .map(a -> "#" + a.id() + "(" + a.minX() + "," + a.minY() + ","
                                        + a.minZ() + ".." + a.maxX() + "," + a.maxY() + ","
                                        + a.maxZ() + ")").toList(), approachRejections,
                        Math.max(0, omittedRejections - approachRejections.size()));
            } else {
                LOGGER.debug(summary, details);
            }
        }
        if (chestPos == null) {
            // Only missing stock or space sets a stock backoff; path failures rely on the
            // per-chest backoff instead.
            if (chestBlocks > 0 && (withItem == 0 || withCapacity == 0)) {
                failedStockRequests.put(request, new StockRetry(recruit.f_19797_ + FAILED_STOCK_RETRY_TICKS,
                        withItem == 0 ? "configured-item-not-in-chests"
                                : storageCapacityFailureReason(needStock, needCapacity)));
            }
            return false;
        }
        // A success clears this request's backoff so a later failure starts a fresh retry window.
        failedStockRequests.remove(request);
        // Callers that need RETURN_INPUT overwrite this mode afterwards.
        mode = needStock ? Mode.FETCH_INPUT : Mode.DEPOSIT_EMERALDS;
        return true;
    }

    /**
     * Rebuilds the snapshot of owner, dimension, block position, routes, cargo and permissions;
     * any change clears all stock backoffs, and otherwise only expired ones are dropped.
     */
    private void refreshStorageRetryState(ServerLevel level,
                                          List<StoragePermission> permissions) {
        // Tags are copied into the snapshot so later changes to the live stacks cannot alter it.
        List<CargoSlot> cargo = new ArrayList<>(recruit.getStorage().getSlots());
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            cargo.add(new CargoSlot(stack.m_41720_(), stack.m_41613_(),
                    stack.m_41782_() ? stack.m_41783_().m_6426_() : null));
        }
        StorageRetryState current = new StorageRetryState(recruit.getOwnerUUID(),
                level.m_46472_().m_135782_().toString(), recruit.m_20183_().m_7949_(),
                recruit.getCourierTradeRoutines(), List.copyOf(cargo), permissions);
        // The first call compares against null and so always clears and stores a snapshot.
        if (!current.equals(storageRetryState)) {
            failedStockRequests.clear();
            storageRetryState = current;
        } else {
            failedStockRequests.entrySet().removeIf(entry -> entry.getValue().untilTick() <= recruit.f_19797_);
        }
    }

    /** Reason reported when no chest fits the requested transfer. */
    static String storageCapacityFailureReason(boolean needStock, boolean needCapacity) {
        return needStock ? "cargo-cannot-accept-configured-item"
                : needCapacity ? "deposit-space-unavailable" : "storage-operation-not-configured";
    }

    private double storageAreaDistanceSqr(WorkAreaSavedData.WorkArea area) {
        return horizontalStorageGapSqr(area, recruit.m_20185_(), recruit.m_20189_());
    }

    /**
     * Converts integer-inclusive work-area coordinates to its continuous footprint and
     * ignores vertical separation.
     */
    static double horizontalStorageGapSqr(WorkAreaSavedData.WorkArea area, double x, double z) {
        // Area blocks 10..12 occupy x from 10 to 13: at x = 14 the gap is 1, at x = 11 it is 0, at
        // x = 8 it is 2; the Z gap works the same.
        double gapX = Math.max(area.minX() - x, Math.max(0.0D, x - (area.maxX() + 1.0D)));
        double gapZ = Math.max(area.minZ() - z, Math.max(0.0D, z - (area.maxZ() + 1.0D)));
        return gapX * gapX + gapZ * gapZ;
    }

    private double storageChestDistanceSqr() {
        // Measured to the chest's block centre; MAX_VALUE with no chest makes the stall tracker
        // start from no progress.
        return chestPos == null ? Double.MAX_VALUE : recruit.m_20275_(chestPos.m_123341_() + 0.5D,
                chestPos.m_123342_() + 0.5D, chestPos.m_123343_() + 0.5D);
    }

    /**
     * Returns true only when the recruit can use the chest now; otherwise it abandons the trip,
     * waits for a gate passage, or moves closer, and the caller tries again next tick.
     */
    private boolean prepareStorageInteraction(ServerLevel level) {
        // The chest must still lie inside a permitted in-range storage area, so revoking
        // permission or walking the recruit away mid-trip cancels it.
        boolean targetStillPermitted = chestPos != null && ownedStorageAreas(level).stream()
                .anyMatch(area -> storageAllowsCourier(area)
                        && storageAreaDistanceSqr(area) <= MAX_STORAGE_DISTANCE_SQR
                        && chestPos.m_123341_() >= area.minX()
                        && chestPos.m_123341_() <= area.maxX()
                        && chestPos.m_123342_() >= area.minY()
                        && chestPos.m_123342_() <= area.maxY()
                        && chestPos.m_123343_() >= area.minZ()
                        && chestPos.m_123343_() <= area.maxZ());
        if (!targetStillPermitted || chestAt(level, chestPos) == null) {
            abandonStorageTrip(level, "chest removed, unloaded or no longer permitted");
            return false;
        }
        // While a gate passage toward the stand is in progress the stall tracker is reset, so
        // waiting at a gate is not seen as stalling.
        if (AnimalFarmerGateGoal.continuePassageForWorkerTarget(recruit, standPos)) {
            storageProgress.reset(storageChestDistanceSqr());
            return false;
        }
        if (atStorageInteractionPoint(level)) {
            recruit.getActiveNavigation().m_26573_();
            return true;
        }
        // Progress is measured toward the chest, not the stand.
        storageProgress.update(storageChestDistanceSqr());
        if (storageProgress.stalledTicks() >= STORAGE_STALL_TICKS
                || recruit.f_19797_ - storageTripStartTick >= STORAGE_TRIP_MAX_TICKS) {
            abandonStorageTrip(level, "approach stalled or trip expired");
            return false;
        }
        repathStorage();
        return false;
    }

    /**
     * Backs off the chest, and for a CompoundContainer the block derived from its state too, for
     * FAILED_CHEST_RETRY_TICKS, logs why, stops navigation and ends the job.
     */
    private void abandonStorageTrip(ServerLevel level, String reason) {
        if (chestPos != null) {
            long retryAt = level.m_46467_() + FAILED_CHEST_RETRY_TICKS;
            failedChests.put(chestPos.m_7949_(), retryAt);
            if (chestAt(level, chestPos) instanceof CompoundContainer) {
                failedChests.put(chestPos.m_121945_(ChestBlock
                        .m_51584_(level.m_8055_(chestPos))), retryAt);
            }
        }
        String summary = "[Courier {}][STORAGE-ABANDON] mode={} chest={} stand={} worker={} stalled={} | {}";
        Object[] details = new Object[]{recruit.m_20148_(), mode, chestPos, standPos, recruit.m_20183_(),
                storageProgress.stalledTicks(), reason};
        if (recruit.f_19797_ >= nextStorageFailureInfoTick) {
            nextStorageFailureInfoTick = recruit.f_19797_ + 1200;
            LOGGER.info(summary, details);
        } else {
            LOGGER.debug(summary, details);
        }
        recruit.getActiveNavigation().m_26573_();
        // The next search waits a full adjusted interval after an abandoned trip.
        nextSearchTick = recruit.f_19797_ + adjustedSearchInterval();
        mode = Mode.NONE;
    }

    /**
     * Two ways to count as arrived: within 4 blocks of the chest centre, or within 4.5 blocks
     * while standing within 1.5 blocks of the stand; both require a clear interaction.
     */
    private boolean atStorageInteractionPoint(ServerLevel level) {
        if (chestPos == null || standPos == null) return false;
        double chestDistanceSqr = recruit.m_20275_(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 0.5D,
                chestPos.m_123343_() + 0.5D);
        // Close to the chest with a clear line of interaction.
        if (chestDistanceSqr <= STORAGE_INTERACT_SQR
                && RecruitPathingUtil.hasClearBlockInteraction(level, recruit, chestPos)) {
            return true;
        }
        // Otherwise the worker must be at the selected stand and still within reach of the chest.
        if (chestDistanceSqr > STORAGE_NEAR_STAND_REACH_SQR) return false;
        // The stand is measured at its base Y with no half-block offset.
        double standDistanceSqr = recruit.m_20275_(standPos.m_123341_() + 0.5D,
                standPos.m_123342_(), standPos.m_123343_() + 0.5D);
        return standDistanceSqr <= STORAGE_STAND_TOLERANCE_SQR
                && RecruitPathingUtil.hasClearBlockInteraction(level, recruit, chestPos);
    }

    /**
     * Called every tick while walking to storage, but it requests a path at most once per
     * PATH_RETRY_TICKS; arrival is checked before that limit so navigation stops without delay.
     */
    private void repathStorage() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || standPos == null) return;
        if (!AnimalFarmerGateGoal.isManagingWorkerPassage(recruit)
                && atStorageInteractionPoint(level)) {
            preparedStoragePath = null;
            if (!recruit.getActiveNavigation().m_26571_()) {
                recruit.getActiveNavigation().m_26573_();
            }
            return;
        }
        if (recruit.f_19797_ < nextStoragePathTick) return;
        nextStoragePathTick = recruit.f_19797_ + PATH_RETRY_TICKS;
        if (AnimalFarmerGateGoal.continuePassageForWorkerTarget(recruit, standPos)) {
            return;
        }
        if (DistantUnitOptimizer.isAiDestinationLoaded(level, standPos)
                && DistantUnitOptimizer.isAiPathCorridorLoaded(level, recruit.m_20183_(), standPos)) {
            // The prepared path is taken and cleared, so it is used at most once.
            Path path = preparedStoragePath;
            preparedStoragePath = null;
            // The stand is checked again because blocks may have changed since it was chosen.
            boolean standUsable = RecruitPathingUtil.isNavigableStand(level, standPos)
                    && RecruitPathingUtil.hasClearBlockInteractionFromStand(
                    level, recruit, standPos, chestPos);
            if (standUsable && path == null) {
                // A usable stand without a prepared path gets a fresh path to it.
                path = recruit.getActiveNavigation().m_7864_(standPos, 0);
            }
            if (!standUsable || !usableStoragePath(path)) {
                // Stand or path no longer usable; look for a new approach to the same chest.
                RecruitStorageGoal.ChestApproach repaired =
                        RecruitStorageGoal.findReachableApproachFor(level, recruit, chestPos);
                if (repaired != null) {
                    standPos = repaired.stand();
                    path = repaired.path();
                } else path = null;
            }
            // While a gate passage is being opened along the path, no path is issued this round.
            if (AnimalFarmerGateGoal.ensurePassageOpenForWorkerTarget(recruit, standPos, path)) {
                return;
            }
            if (usableStoragePath(path)) {
                // The navigation speed is derived from courierSpeed() through the recruit's own
                // speed method.
                recruit.getActiveNavigation().m_26536_(path, recruit.getActiveNavigationSpeed(courierSpeed()));
            } else {
                recruit.getActiveNavigation().m_26573_();
            }
        } else {
            recruit.getActiveNavigation().m_26573_();
        }
    }

    private boolean usableStoragePath(Path path) {
        // Accepts complete paths, and partial paths that RecruitPathingUtil judges still useful
        // toward the stand.
        return path != null && (path.m_77403_()
                || RecruitPathingUtil.isUsefulPartialPath(recruit, path, standPos));
    }

    private static Container chestAt(ServerLevel level, BlockPos pos) {
        return WorkerChestUtil.getChestContainer(level, pos);
    }

    private static boolean containerHasItem(Container container, Item item) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(item)) return true;
        }
        return false;
    }

    /**
     * True when some slot the container allows is empty, or holds a same-item, same-tag stack
     * below the smaller of the item's stack size and the container's limit.
     */
    private static boolean containerCanAccept(Container container, ItemStack stack) {
        for (int i = 0; i < container.m_6643_(); i++) {
            if (!container.m_7013_(i, stack)) continue;
            ItemStack existing = container.m_8020_(i);
            if (existing.m_41619_()) return true;
            if (ItemStack.m_150942_(existing, stack)
                    && existing.m_41613_() < Math.min(existing.m_41741_(),
                    container.m_6893_())) {
                return true;
            }
        }
        return false;
    }

    private void withdrawItem(Container container, Item item, int wanted) {
        // Withdrawn stacks go into recruit storage through insertIntoStorage; tickFetch measures
        // the result by recounting.
        CourierSupplyTransfer.withdraw(container, item, wanted, recruit::insertIntoStorage);
    }

    /**
     * Each matching stack is copied and inserted for real into the chest; the same number of items
     * is then extracted from recruit storage, so the two sides stay equal.
     */
    private int depositItem(Container container, Item item) {
        int moved = 0;
        for (int i = 0; i < recruit.getStorage().getSlots(); i++) {
            ItemStack stored = recruit.getStorage().getStackInSlot(i);
            if (stored.m_41619_() || !stored.m_150930_(item)) continue;
            ItemStack simulation = stored.m_41777_();
            ItemStack remainder = insertIntoContainer(container, simulation);
            int amount = stored.m_41613_() - remainder.m_41613_();
            if (amount > 0) {
                recruit.getStorage().extractItem(i, amount, false);
                moved += amount;
            }
        }
        // Called once after the loop, and only when something moved.
        if (moved > 0) container.m_6596_();
        return moved;
    }

    /**
     * Fills permitted slots in order: empty slots take up to the smaller of the stack size and the
     * container limit; matching stacks are topped up. Existing 60 of 64 with 10 incoming takes 4
     * and moves on with 6.
     */
    private static ItemStack insertIntoContainer(Container target, ItemStack input) {
        ItemStack remaining = input.m_41777_();
        for (int i = 0; i < target.m_6643_() && !remaining.m_41619_(); i++) {
            if (!target.m_7013_(i, remaining)) continue;
            ItemStack existing = target.m_8020_(i);
            if (existing.m_41619_()) {
                int amount = Math.min(remaining.m_41613_(), Math.min(remaining.m_41741_(),
                        target.m_6893_()));
                ItemStack inserted = remaining.m_41777_();
                inserted.m_41764_(amount);
                target.m_6836_(i, inserted);
                remaining.m_41774_(amount);
            } else if (ItemStack.m_150942_(existing, remaining)) {
                int allowed = Math.min(existing.m_41741_(), target.m_6893_());
                int amount = Math.min(remaining.m_41613_(), Math.max(0, allowed - existing.m_41613_()));
                if (amount > 0) {
                    existing.m_41769_(amount);
                    remaining.m_41774_(amount);
                }
            }
        }
        return remaining;
    }

    /**
     * Probes each storage slot with insertItem(..., true), carrying the leftover forward; true
     * only when nothing is left over.
     */
    private boolean canInsertFully(ItemStack stack) {
        ItemStack remaining = stack.m_41777_();
        for (int i = 0; i < recruit.getStorage().getSlots() && !remaining.m_41619_(); i++) {
            remaining = recruit.getStorage().insertItem(i, remaining, true);
        }
        return remaining.m_41619_();
    }

    /**
     * Sums every stack of the item across all slots.
     */
    private int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < recruit.getStorage().getSlots(); i++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    private boolean hasItem(Item item) {
        return countItem(item) > 0;
    }

    /**
     * Takes from the lowest slots first and returns the amount taken; a count of zero or less
     * takes nothing.
     */
    private int consumeItem(Item item, int count) {
        int left = Math.max(0, count);
        int moved = 0;
        for (int i = 0; i < recruit.getStorage().getSlots() && left > 0; i++) {
            ItemStack stored = recruit.getStorage().getStackInSlot(i);
            if (stored.m_41619_() || !stored.m_150930_(item)) continue;
            int amount = Math.min(left, stored.m_41613_());
            recruit.getStorage().extractItem(i, amount, false);
            moved += amount;
            left -= amount;
        }
        return moved;
    }
}
