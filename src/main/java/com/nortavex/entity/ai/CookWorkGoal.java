/*
 * Runs a Cook recruit's work in the nearest Kitchen area it may use: raw food and fuel go into the
 * Kitchen's furnaces, cooked output and surplus go into chests, and, if the Kitchen config allows,
 * wheat becomes bread and food goes to villagers and hungry workers. m_8036_ spaces out searches
 * and calls chooseTask, which rescans the Kitchen and stores the first task found as a Mode with a
 * target block and stand, or a target entity. Each tick m_8037_ walks there, drops stalled tasks,
 * waits ACTION_TICKS in reach and runs performBlockAction, which may chain a follow-up task.
 * Tick-stamped maps back off failed chests, furnaces and recipients.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.WorkerChestUtil;
import com.nortavex.workarea.KitchenAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Path;

import org.slf4j.Logger;

public class CookWorkGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 115;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Ticks the recruit must spend in reach of its target before the block action or hand-over
     * fires; every use passes it through adjustWorkTicks first, so the real wait depends on the
     * recruit.
     */
    private static final int ACTION_TICKS = 10;
    /**
     * Used twice: scaled by adjustWorkTicks as the gap between task searches, and unscaled as the
     * modulus that re-issues a path every tenth tick while the recruit walks toward a target.
     */
    private static final int SEARCH_COOLDOWN = 10;
    /**
     * After a storage scan for one supply type finds no usable chest, that type is not scanned
     * again until this many ticks pass; fuel and non-fuel keep separate timers in
     * findStorageChestWith.
     */
    private static final int STORAGE_FALLBACK_RETRY_TICKS = 100;
    /**
     * Ticks without measurable progress toward the target, scaled by adjustWorkTicks, before a
     * block task or hand-over is abandoned and its target is backed off.
     */
    private static final int PATH_STALL_TICKS = 100;
    /**
     * 16 is 4 blocks squared, measured from the recruit or a candidate stand to the centre of the
     * target block.
     */
    private static final double BLOCK_REACH_SQR = 16.0D;
    /** 1.5 blocks. */
    private static final double PLANNED_STAND_ARRIVAL_SQR = 2.25D;
    /**
     * Squared distance must fall by more than this between ticks to count as progress; from 9.00
     * to 8.98 is a drop of 0.02, so that tick still counts toward PATH_STALL_TICKS.
     */
    private static final double PATH_PROGRESS_EPSILON = 0.04D;
    /**
     * 4 is 2 blocks squared; the recruit must be this close to a recipient, with a clear line to
     * it, before food is handed over.
     */
    private static final double ENTITY_GIVE_REACH_SQR = 4.0D;
    /**
     * 32 blocks squared. Compared with cookStorageReferenceDistanceSqr, which measures
     * horizontally between area centres, so Storage and Farm areas further than 32 blocks from the
     * Kitchen centre are ignored as sources or destinations.
     */
    private static final double MAX_STORAGE_DISTANCE_SQR = 32.0D * 32.0D;
    /**
     * Cap on fuel items the cook carries; CookInventoryBudget uses it both to limit fuel pickups
     * and to decide how much carried fuel counts as surplus.
     */
    private static final int MAX_CARRIED_FUEL_ITEMS = 32;

    /**
     * Items that may be placed in a furnace input slot and that count toward raw-food balancing;
     * f_42620_ is also in VILLAGER_FOODS, which is why the potato reserve logic exists.
     */
    private static final Set<Item> RAW_FOODS = Set.of(
            Items.f_42581_, Items.f_42579_, Items.f_42485_, Items.f_42658_,
            Items.f_42697_, Items.f_42526_, Items.f_42527_, Items.f_42620_,
            Items.f_41910_
    );

    /**
     * Items treated as finished output: stored by STORE_OUTPUT, shareable with workers, and never
     * counted as surplus.
     */
    private static final Set<Item> COOKED_FOODS = Set.of(
            Items.f_42582_, Items.f_42580_, Items.f_42486_, Items.f_42659_,
            Items.f_42698_, Items.f_42530_, Items.f_42531_, Items.f_42674_,
            Items.f_42576_
    );

    /**
     * Items counted as villager food; f_42406_ is worth four food points in the Kitchen counts,
     * every other entry one point.
     */
    private static final Set<Item> VILLAGER_FOODS = Set.of(
            Items.f_42406_, Items.f_42619_, Items.f_42620_, Items.f_42732_
    );

    /**
     * Items rejected by isFuel even when the furnace fuel test m_58399_ accepts them, so they are
     * never picked up or inserted as fuel.
     */
    private static final Set<Item> DISALLOWED_COOK_FUELS = Set.of(
            Items.f_42799_, Items.f_42800_, Items.f_42801_,
            Items.f_41826_, Items.f_41827_, Items.f_41828_,
            Items.f_271375_, Items.f_220175_
    );

    private final RecruitEntity recruit;
    /**
     * Re-resolved on every search by resolveKitchen; m_8045_ stops the goal while it is null, and
     * clearTask nulls it when the recruit stops cooking.
     */
    private WorkAreaSavedData.WorkArea kitchen;
    private KitchenAreaConfigSavedData.Config kitchenConfig;

    /**
     * The current task kind. GIVE_WORKER and GIVE_VILLAGER are run by tickEntityTask with
     * targetEntity set; all others are block tasks finished in performBlockAction once the recruit
     * has waited ACTION_TICKS beside workBlock.
     */
    private enum Mode {
        TAKE_KITCHEN_RAW,
        TAKE_KITCHEN_FUEL,
        INSERT_RAW,
        INSERT_FUEL,
        TAKE_OUTPUT,
        STORE_OUTPUT,
        STORE_SURPLUS,
        FETCH_STORAGE_RAW,
        FETCH_STORAGE_FUEL,
        TAKE_WANDER_FOOD,
        FETCH_KITCHEN_PRODUCE,
        STORE_VILLAGER_FOOD,
        MAKE_BREAD,
        GIVE_WORKER,
        GIVE_VILLAGER
    }

    /**
     * Rebuilt on each search and sorted by y, then z, then x, so a furnace keeps the same index
     * for balancedRawTargetForIndex between searches as long as the Kitchen does not change.
     */
    private final List<BlockPos> furnacePositions = new ArrayList<>();
    /**
     * Rebuilt on each search, one entry per single or double chest, sorted nearest first from
     * where the recruit stood during the scan.
     */
    private final List<BlockPos> kitchenChestPositions = new ArrayList<>();
    /**
     * Planned fuel fills keyed by furnace position; the linked map keeps the order
     * CookFuelBatch.plan returned, which is the order furnaces are visited. Entries leave when
     * inserted, when they stall, or when they no longer apply.
     */
    private final java.util.Map<BlockPos, CookFuelBatch.Fill> fuelBatch = new java.util.LinkedHashMap<>();
    /** Furnaces skipped for fueling until the stored tick, after a fuel task stalled. */
    private final java.util.Map<BlockPos, Integer> blockedFuelAppliancesUntil = new java.util.HashMap<>();
    /**
     * Kitchen id the fuel plan belongs to; when resolveKitchen picks a Kitchen with another id,
     * the plan is cleared so fills never point at another Kitchen's furnaces.
     */
    private int fuelBatchKitchenId = -1;
    /**
     * Furnace that a chained supply task will finish at, kept across TAKE_KITCHEN_RAW or
     * FETCH_STORAGE_RAW so the follow-up INSERT_RAW knows where to go.
     */
    private BlockPos furnacePos;
    private BlockPos kitchenChestPos;
    /**
     * Block the current block task acts on; standPos is where the recruit should stand for it, and
     * may be null when the current position is already usable.
     */
    private BlockPos workBlock;
    private BlockPos standPos;
    private Entity targetEntity;
    /**
     * Recipient remembered during TAKE_WANDER_FOOD while the recruit walks to a chest; once food
     * is taken it becomes targetEntity for the hand-over.
     */
    private Entity pendingGiveTarget;
    private Mode mode;
    private int actionTicks;
    private int nextSearchTick;
    private int nextWanderTick;
    /**
     * Earliest tick for the next farm or storage produce scan; 200 ticks after a scan, or 40 after
     * a successful fetch.
     */
    private int nextProduceScanTick;
    private int nextVisitorTick;
    /**
     * Recipient UUID mapped to the tick until which it is skipped as a food recipient; set after a
     * hand-over or a stalled approach, and pruned at the start of chooseFoodGivingTask.
     */
    private final java.util.Map<UUID, Integer> foodRecipientBackoff = new java.util.HashMap<>();
    private int nextDebugScanTick;
    private int nextRawStorageFallbackScanTick;
    private int nextFuelStorageFallbackScanTick;
    private int stalledPathTicks;
    /**
     * Squared distance seen on the previous walking tick; Double.MAX_VALUE makes the first tick of
     * a task always count as progress.
     */
    private double lastTargetDistanceSqr = Double.MAX_VALUE;
    /**
     * Ensures the near-stand debug message is written once per task; setBlockTaskKeepingEntity and
     * m_8056_ reset it.
     */
    private boolean loggedNearStandFallback;
    private Item plannedRawItem;
    /**
     * Items to put into furnacePos on the next INSERT_RAW; 1 is the reset value, and
     * insertRawBatchIntoFurnace never plans fewer than one.
     */
    private int plannedRawAmount = 1;
    /**
     * Chest currently shown open, so it can be closed when its action finishes, when another chest
     * is opened, or when the task ends.
     */
    private BlockPos openedChestPos;
    /**
     * Chest position mapped to the tick until which it is skipped by every chest search, Kitchen,
     * Farm and Storage alike; 100 ticks after an empty interaction, 200 after a stalled approach.
     */
    private final java.util.Map<BlockPos, Integer> blockedKitchenChestsUntil = new java.util.HashMap<>();

    public CookWorkGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // The goal is given the MOVE and LOOK flags.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Returns whether a task was set up. When the recruit stops cooking or is not on a server
     * level, clearTask drops all cached Kitchen state; otherwise chooseTask runs at most once per
     * scaled SEARCH_COOLDOWN.
     */
    public boolean m_8036_() {
        // Checked before anything else, so a recruit held back by DistantUnitOptimizer keeps its
        // cached Kitchen and planned task untouched.
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        if (!this.isCookWorking() || !(this.recruit.m_9236_() instanceof ServerLevel level)) {
            this.clearTask();
            return false;
        }
        if (this.recruit.f_19797_ < this.nextSearchTick) return false;
        // The next search time is set before chooseTask, so a search that finds nothing also waits
        // the full cooldown.
        this.nextSearchTick = this.recruit.f_19797_ + this.recruit.adjustWorkTicks(SEARCH_COOLDOWN);
        return this.chooseTask(level);
    }

    /**
     * Continues while a task is set, the Kitchen is still known and foodTaskEnabled holds, so
     * switching off wanderFood or feedVillager in the Kitchen config stops a food task on the next
     * check.
     */
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        return this.isCookWorking() && this.mode != null && this.kitchen != null && this.foodTaskEnabled();
    }

    /**
     * Resets the action and stall counters so stall detection starts fresh for the new task, then
     * starts walking toward its stand or recipient.
     */
    public void m_8056_() {
        this.actionTicks = 0;
        this.stalledPathTicks = 0;
        this.lastTargetDistanceSqr = Double.MAX_VALUE;
        this.loggedNearStandFallback = false;
        this.moveToCurrentTarget();
    }

    /**
     * Closes any chest shown open and stops moving; unlike finishTask it leaves pendingGiveTarget,
     * the planned raw fields and the stall counters as they are.
     */
    public void m_8041_() {
        if (this.recruit.m_9236_() instanceof ServerLevel level) {
            this.closeChestVisual(level);
        }
        this.recruit.m_21573_().m_26573_();
        this.actionTicks = 0;
        this.mode = null;
        this.workBlock = null;
        this.standPos = null;
        this.targetEntity = null;
    }

    /**
     * Entity tasks are handled entirely by tickEntityTask; a block task without workBlock cannot
     * continue and is dropped.
     */
    public void m_8037_() {
        if (!(this.recruit.m_9236_() instanceof ServerLevel level) || this.mode == null) return;
        if (this.targetEntity != null) {
            this.tickEntityTask(level);
            return;
        }
        if (this.workBlock == null) {
            this.mode = null;
            return;
        }

        // The gate helper is given the stand when one was planned, otherwise the work block
        // itself.
        BlockPos passageTarget = this.standPos != null ? this.standPos : this.workBlock;
        // Block work proceeds only when no worker passage is being managed and
        // ensurePassageOpenForWorkerTarget returns false; otherwise control falls to the end of
        // the method, which resets the action and stall counters so time spent at a gate never
        // counts as a stall.
        if (!AnimalFarmerGateGoal.isManagingWorkerPassage(this.recruit)
                && !AnimalFarmerGateGoal.ensurePassageOpenForWorkerTarget(this.recruit, passageTarget)) {
            this.recruit.m_21563_().m_24950_(
                    this.workBlock.m_123341_() + 0.5D,
                    this.workBlock.m_123342_() + 0.5D,
                    this.workBlock.m_123343_() + 0.5D,
                    20.0F,
                    this.recruit.m_8132_()
            );
            // Squared distance from the recruit to the centre of the work block, compared with
            // BLOCK_REACH_SQR and used to track progress.
            double targetDistanceSqr = this.recruit.m_20275_(
                    this.workBlock.m_123341_() + 0.5D,
                    this.workBlock.m_123342_() + 0.5D,
                    this.workBlock.m_123343_() + 0.5D
            );
            boolean close = targetDistanceSqr <= BLOCK_REACH_SQR;
            boolean clear = RecruitPathingUtil.hasClearBlockInteraction(level, this.recruit, this.workBlock);
            boolean nearValidatedStand = this.canInteractFromValidatedStand(level, this.workBlock);
            // Arrival beside the planned stand overrides the direct distance and line checks,
            // because canInteractFromValidatedStand has already confirmed reach and a clear
            // interaction from there.
            if (nearValidatedStand) {
                // Arrived at the planned stand, from which reach and line of sight
                // to the target have already been checked.
                close = true;
                clear = true;
                if (!this.loggedNearStandFallback) {
                    this.loggedNearStandFallback = true;
                    LOGGER.debug("[Cook {}][NEAR-STAND] mode={} target={} plannedStand={} workerPos={} navDone={} | accepting navigation arrival beside validated interaction stand",
                            this.recruit.m_20148_(),
                            this.mode,
                            this.workBlock,
                            this.standPos,
                            this.recruit.m_20183_(),
                            this.recruit.m_21573_().m_26571_());
                }
            }
            // Not yet able to act: the action counter restarts, and progress is judged against the
            // previous tick's squared distance, so only steady approach keeps stalledPathTicks at
            // zero.
            if (!close || !clear) {
                this.actionTicks = 0;
                if (targetDistanceSqr + PATH_PROGRESS_EPSILON < this.lastTargetDistanceSqr) {
                    this.stalledPathTicks = 0;
                } else {
                    this.stalledPathTicks++;
                }
                this.lastTargetDistanceSqr = targetDistanceSqr;
                // Once the stall limit is hit, a chest target is backed off for 200 ticks and a
                // fuel target leaves the batch and is backed off, so the next search picks another
                // chest or furnace.
                if (this.stalledPathTicks >= this.recruit.adjustWorkTicks(PATH_STALL_TICKS)) {
                    LOGGER.debug("[Cook {}][TASK-STALL] abandoning mode={} target={} stand={} distanceSqr={} clear={} navDone={} | will rescan Kitchen",
                            this.recruit.m_20148_(),
                            this.mode,
                            this.workBlock,
                            this.standPos,
                            targetDistanceSqr,
                            clear,
                            this.recruit.m_21573_().m_26571_());
                    // Skip this chest for a while so the next search does not pick it again.
                    if (this.workBlock != null && chestAt(level, this.workBlock) != null) {
                        this.blockedKitchenChestsUntil.put(this.workBlock.m_7949_(), this.recruit.f_19797_ + 200);
                        LOGGER.debug("[Cook {}][CHEST-BACKOFF] chest={} blockedUntilTick={} mode={} | another chest/appliance may be used meanwhile",
                                this.recruit.m_20148_(), this.workBlock, this.recruit.f_19797_ + 200, this.mode);
                    }
                    // A stalled fueling task drops that furnace from the batch and
                    // skips it for fueling for a while.
                    if (this.mode == Mode.INSERT_FUEL && this.workBlock != null) {
                        this.fuelBatch.remove(this.workBlock);
                        this.blockedFuelAppliancesUntil.put(
                                this.workBlock.m_7949_(), this.recruit.f_19797_ + 200);
                    }
                    this.finishTask();
                    return;
                }
                // A new path is requested only when navigation reports done or on every tenth
                // tick, which keeps pathfinding cost down while still correcting a drifting route.
                if (this.recruit.m_21573_().m_26571_() || this.recruit.f_19797_ % SEARCH_COOLDOWN == 0) {
                    this.moveToCurrentTarget();
                }
                return;
            }

            // In reach: movement stops, and stall tracking is reset so the next task starts from a
            // clean count.
            this.stalledPathTicks = 0;
            this.lastTargetDistanceSqr = targetDistanceSqr;
            this.recruit.m_21573_().m_26573_();
            int actionDuration = this.recruit.adjustWorkTicks(ACTION_TICKS);
            // With a scaled duration of 10, ticks 1 to 9 only wait; tick 1 also opens the chest
            // visually and starts the work animation, and the action runs on tick 10.
            if (++this.actionTicks < actionDuration) {
                if (this.actionTicks == 1) {
                    Container visuallyOpenedChest = chestAt(level, this.workBlock);
                    if (visuallyOpenedChest != null) this.openChestVisual(level, this.workBlock);
                    this.recruit.triggerWorkAnimation(this.recruit.adjustWorkTicks(12));
                }
                return;
            }
            this.actionTicks = 0;
            // performBlockAction may chain a new task and move workBlock, so the finished target
            // is kept to decide whether the chest shown open belongs to the action that just ran.
            BlockPos completedTarget = this.workBlock;
            this.performBlockAction(level);
            if (this.openedChestPos != null && this.openedChestPos.equals(completedTarget)) this.closeChestVisual(level);
            return;
        }

        // Reached only while a worker passage is being handled, so waiting at a gate never adds to
        // the stall count.
        this.actionTicks = 0;
        this.stalledPathTicks = 0;
        this.lastTargetDistanceSqr = Double.MAX_VALUE;
    }

    /**
     * Picks the first possible task in this order: Kitchen food stock, food giving (at most every
     * 40 ticks), surplus storage, furnace supply and output, then storing carried cooked food;
     * false when the Kitchen cannot be resolved or nothing applies.
     */
    private boolean chooseTask(ServerLevel level) {
        if (!this.resolveKitchen(level)) return false;
        if (this.kitchenConfig.feedVillager() && this.chooseKitchenFoodStockTask(level)) return true;
        if (this.recruit.f_19797_ >= this.nextWanderTick) {
            this.nextWanderTick = this.recruit.f_19797_ + 40;
            if (this.chooseFoodGivingTask(level)) return true;
        }

        // Surplus is checked before furnace work so fuel beyond the cap and other surplus items do
        // not keep filling the recruit's inventory.
        BlockPos surplusChest = this.findStorageChestAccepting(level, this.surplusStacks());
        if (surplusChest != null && this.setBlockTask(Mode.STORE_SURPLUS, surplusChest, level)) return true;

        if (this.chooseApplianceTask(level)) return true;

        ItemStack cooked = this.firstRecruitStack(stack -> COOKED_FOODS.contains(stack.m_41720_()));
        if (!cooked.m_41619_()) {
            // Cooked food goes to a Kitchen chest that can take the first carried cooked stack;
            // only when none can does the search widen to Storage chests that accept any carried
            // cooked stack.
            BlockPos destination = this.findNearestKitchenChestAccepting(level, cooked);
            if (destination == null) {
                destination = this.findStorageChestAccepting(
                        level, this.carriedStacks(stack -> COOKED_FOODS.contains(stack.m_41720_())));
            }
            if (destination != null) {
                this.kitchenChestPos = destination;
                if (this.setBlockTask(Mode.STORE_OUTPUT, this.kitchenChestPos, level)) return true;
            }
        }

        return false;
    }

    /**
     * Food task modes stay enabled only while their Kitchen is still assigned to this recruit and
     * owner and the matching config flag is on; every other mode is always enabled once the
     * Kitchen is known.
     */
    private boolean foodTaskEnabled() {
        if (this.kitchen == null || this.recruit.m_20194_() == null) return false;
        if (this.mode == Mode.GIVE_WORKER
                || this.mode == Mode.GIVE_VILLAGER
                || this.mode == Mode.TAKE_WANDER_FOOD
                || this.mode == Mode.FETCH_KITCHEN_PRODUCE
                || this.mode == Mode.STORE_VILLAGER_FOOD
                || this.mode == Mode.MAKE_BREAD) {
            // The owner may reconfigure or move the Kitchen while the worker is
            // already carrying out a food task. Do not let a stale WorkArea object
            // keep delivering from an area that is no longer assigned.
            boolean assigned = com.nortavex.workarea.WorkAreaSavedData.get(this.recruit.m_20194_())
                    .getAreas(this.kitchen.owner(), this.kitchen.dimension())
                    .stream()
                    .anyMatch(area -> area.equals(this.kitchen)
                            && area.allowsWorker(this.recruit.m_20148_())
                            && Objects.equals(area.owner(), this.recruit.getOwnerUUID()));
            if (!assigned) return false;
        }
        // Read fresh on every call rather than from kitchenConfig, so config changes apply while a
        // task is already running.
        var current = KitchenAreaConfigSavedData.get(this.recruit.m_20194_())
                .getOrCreate(this.kitchen.owner(), this.kitchen.id());
        return switch (this.mode) {
            case GIVE_WORKER -> current.wanderFood();
            case GIVE_VILLAGER, FETCH_KITCHEN_PRODUCE, STORE_VILLAGER_FOOD, MAKE_BREAD -> current.feedVillager();
            // TAKE_WANDER_FOOD serves either kind of recipient, so the flag checked depends on who
            // is waiting for the food.
            case TAKE_WANDER_FOOD -> this.pendingGiveTarget instanceof net.minecraft.world.entity.npc.Villager
                    ? current.feedVillager() : current.wanderFood();
            default -> true;
        };
    }

    /**
     * Each f_42406_ item counts four points and every other villager food one point; 3 of the
     * former plus 5 potatoes give 12 + 5 = 17 points.
     */
    private int kitchenFoodPoints(ServerLevel level) {
        int carts = this.countKitchenChestItems(level, s -> s.m_150930_(Items.f_42406_)) * 4;
        int meals = this.countKitchenChestItems(level,
                s -> this.isVillagerFood(s) && !s.m_150930_(Items.f_42406_));
        return carts + meals;
    }

    /**
     * Kitchen food points, with every three untagged wheat counted as one
     * bread worth four points.
     */
    private int kitchenProvisionPoints(ServerLevel level) {
        // Integer division drops leftover wheat: 7 untagged wheat give 7 / 3 = 2 breads, adding 8
        // points.
        return this.kitchenFoodPoints(level)
                + this.countKitchenChestItems(level, s -> s.m_150930_(Items.f_42405_)
                && !s.m_41782_()) / 3 * 4;
    }

    /**
     * Raw items in Kitchen chests that may be cooked. Example with feedVillager on: 20 raw
     * including 10 potatoes, and 14 food points of which 10 are potatoes, so other food is 4, the
     * reserve is 12 - 4 = 8, and 20 - 8 = 12 raw items may be cooked.
     */
    private int countKitchenRawForCooking(ServerLevel level) {
        // Potatoes are also villager food. When villagers are fed, hold back
        // enough potatoes to cover up to 12 food points not already provided
        // by other stocked food; the rest may be cooked.
        int raw = this.countKitchenChestItems(level, this::isRawFood);
        if (this.kitchenConfig == null || !this.kitchenConfig.feedVillager()) return raw;
        int potatoes = this.countKitchenChestItems(level, s -> s.m_150930_(Items.f_42620_));
        int existingFood = this.kitchenFoodPoints(level) - potatoes;
        int reserve = Math.max(0, 12 - existingFood);
        return raw - Math.min(potatoes, reserve);
    }

    /**
     * The potato reserve limits only potatoes taken from Kitchen chests when villagers are fed;
     * any other stack, or a chest outside the Kitchen, offers its full count. With 10 potatoes and
     * a reserve of 8, at most 2 may be taken.
     */
    private int kitchenCookingAvailability(ServerLevel level, BlockPos chest, ItemStack sample) {
        if (sample.m_150930_(Items.f_42620_) && this.kitchenConfig != null
                && this.kitchenConfig.feedVillager() && this.kitchenChestPositions.contains(chest)) {
            int potatoes = this.countKitchenChestItems(level, stack -> stack.m_150930_(Items.f_42620_));
            int reserve = Math.max(0, 12 - (this.kitchenFoodPoints(level) - potatoes));
            return Math.min(sample.m_41613_(), Math.max(0, potatoes - reserve));
        }
        return sample.m_41613_();
    }

    /**
     * Three stages: make bread in a Kitchen chest with at least three wheat while food points are
     * under 64; store produce the recruit carries; otherwise, at most every 200 ticks, fetch
     * produce from a Farm chest or, failing that, a permitted Storage chest.
     */
    private boolean chooseKitchenFoodStockTask(ServerLevel level) {
        for (BlockPos chestPos : this.kitchenChestPositions) {
            if (this.isKitchenChestTemporarilyBlocked(chestPos)) continue;
            Container chest = chestAt(level, chestPos);
            if (chest != null && KitchenFood.wheatCount(chest) >= 3
                    && this.kitchenFoodPoints(level) < 64
                    && containerCanAccept(chest, new ItemStack(Items.f_42406_))
                    && this.setBlockTask(Mode.MAKE_BREAD, chestPos, level)) return true;
        }
        // This cap counts wheat as future bread, unlike the bread check above, so stocking stops
        // once stored wheat alone would reach 64 points.
        if (this.kitchenProvisionPoints(level) >= 64) return false;
        ItemStack carried = this.firstRecruitStack(KitchenFood::isProduce);
        if (!carried.m_41619_()) {
            BlockPos destination = this.findNearestKitchenChestAccepting(level, carried);
            if (destination != null
                    && this.setBlockTask(Mode.STORE_VILLAGER_FOOD, destination, level)) return true;
        }
        if (this.recruit.f_19797_ < this.nextProduceScanTick) return false;
        this.nextProduceScanTick = this.recruit.f_19797_ + 200;
        BlockPos source = this.findFarmProduceChest(level);
        if (source == null) source = this.findStorageChestWith(level, KitchenFood::isProduce, "VILLAGER_FOOD");
        if (source == null) return false;
        Container chest = chestAt(level, source);
        // A fetch is only started when a Kitchen chest can take the first produce stack found, so
        // the recruit is not sent to collect food it could not store.
        ItemStack sample = firstContainerStack(chest, KitchenFood::isProduce);
        if (!sample.m_41619_() && this.findNearestKitchenChestAccepting(level, sample) != null) {
            return this.setBlockTask(Mode.FETCH_KITCHEN_PRODUCE, source, level);
        }
        return false;
    }

    /**
     * Searches the owner's Farm areas in this dimension within 32 blocks of the Kitchen, nearest
     * first, for an unblocked, reachable chest holding produce the recruit can still carry; null
     * without a server or owner.
     */
    private BlockPos findFarmProduceChest(ServerLevel level) {
        if (this.recruit.m_20194_() == null || this.recruit.getOwnerUUID() == null) return null;
        for (var area : WorkAreaSavedData.get(this.recruit.m_20194_())
                .getAreas(this.recruit.getOwnerUUID(), level.m_46472_().m_135782_().toString())
                .stream()
                .filter(a -> a.type() == WorkAreaType.FARM
                        && this.cookStorageReferenceDistanceSqr(a) <= MAX_STORAGE_DISTANCE_SQR)
                .sorted(Comparator.comparingDouble(this::cookStorageReferenceDistanceSqr)).toList()) {
            for (BlockPos chest : this.findChests(level, area)) {
                if (this.isKitchenChestTemporarilyBlocked(chest)) continue;
                Container container = chestAt(level, chest);
                if (container != null && findContainerSlot(container, stack ->
                        KitchenFood.isProduce(stack) && this.canPickUpSupply(stack)) >= 0
                        && this.canReachBlockTarget(level, chest)) return chest;
            }
        }
        return null;
    }

    /**
     * Rechecked when the recruit arrives: the chest must still lie inside one of the owner's areas
     * near the Kitchen that is a Farm or a Storage area allowing the Cook, since && binds tighter
     * than || in that type test.
     */
    private boolean isProduceSourceAllowed(ServerLevel level, BlockPos chest) {
        if (this.recruit.m_20194_() == null || this.recruit.getOwnerUUID() == null) return false;
        return WorkAreaSavedData.get(this.recruit.m_20194_())
                .getAreas(this.recruit.getOwnerUUID(), this.kitchen.dimension()).stream()
                .filter(a -> this.cookStorageReferenceDistanceSqr(a) <= MAX_STORAGE_DISTANCE_SQR)
                .anyMatch(a -> chest.m_123341_() >= a.minX() && chest.m_123341_() <= a.maxX()
                        && chest.m_123342_() >= a.minY() && chest.m_123342_() <= a.maxY()
                        && chest.m_123343_() >= a.minZ() && chest.m_123343_() <= a.maxZ()
                        && (a.type() == WorkAreaType.FARM || a.type() == WorkAreaType.STORAGE
                        && com.nortavex.workarea.StorageAreaConfigSavedData.get(
                        this.recruit.m_20194_()).getOrCreate(a.owner(), a.id())
                        .allows(com.nortavex.entity.RecruitProfession.COOK)));
    }

    /** A reachable stand beside a Kitchen chest, or the current position when already inside the Kitchen. */
    private BlockPos findKitchenServingStand(ServerLevel level) {
        // Only stands inside the Kitchen's renderBounds().m_82400_(1.0) box are used, so villagers
        // are not served from outside the Kitchen.
        for (BlockPos chest : this.kitchenChestPositions) {
            BlockPos stand = this.findReachableStand(level, chest);
            if (stand != null && this.kitchen.renderBounds().m_82400_(1.0)
                    .m_82393_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D))
                return stand;
        }
        return this.kitchen.renderBounds().m_82400_(1.0).m_82390_(this.recruit.m_20182_())
                ? this.recruit.m_20183_() : null;
    }

    /**
     * A stand assigned by KitchenVillagerVisitors takes precedence; a null result makes callers
     * drop the villager hand-over.
     */
    private BlockPos villagerServingStand(ServerLevel level, net.minecraft.world.entity.npc.Villager villager) {
        BlockPos assigned = KitchenVillagerVisitors.servingStand(level, villager);
        return assigned != null ? assigned : this.findKitchenServingStand(level);
    }

    /** Items of this kind needed to cover the missing food points; wheat counts three items per four points. */
    private int provisionPickupLimit(ItemStack sample, int pointsNeeded) {
        int points = KitchenFood.points(sample);
        // With 4-point items and 10 points needed, (10 + 3) / 4 gives 3 items; for wheat, worth 0
        // points here, (10 + 3) / 4 * 3 gives 9 wheat. A need of zero or less yields 0 in both
        // branches.
        return points > 0 ? Math.max(0, (pointsNeeded + points - 1) / points) : Math.max(0, (pointsNeeded + 3) / 4 * 3);
    }

    /**
     * Visits the main hand (slot 0) and then every storage slot; each stack's limit is recomputed
     * from current Kitchen provision points, so stock added from earlier slots lowers later
     * limits. A missing chest or nothing moved backs the chest off.
     */
    private void storeKitchenProduce(ServerLevel level, BlockPos chestPos) {
        Container chest = chestAt(level, chestPos);
        if (chest == null) {
            this.backOffChest(chestPos);
            return;
        }
        int moved = 0;
        for (int slot = 0; slot <= this.recruit.getStorage().getSlots(); slot++) {
            ItemStack held = this.carriedStack(slot);
            if (KitchenFood.isProduce(held)) {
                int supplyLimit = this.provisionPickupLimit(held, 64 - this.kitchenProvisionPoints(level));
                int finalSlot = slot;
                moved += KitchenFood.transfer(held, supplyLimit,
                        stack -> insertIntoContainer(chest, stack),
                        amount -> this.consumeCarried(finalSlot, amount));
            }
        }
        if (moved > 0) chest.m_6596_();
        else this.backOffChest(chestPos);
        LOGGER.debug("[Cook {}][KITCHEN-FOOD-STOCK] chest={} moved={} provisionPoints={}",
                this.recruit.m_20148_(), chestPos, moved, this.kitchenProvisionPoints(level));
    }

    /**
     * Takes at most 64 produce items in one visit; before each stack, points already in the
     * Kitchen plus points carried are subtracted from 64, so the take shrinks as the recruit fills
     * up and stops at zero need.
     */
    private int takeKitchenProduce(ServerLevel level, BlockPos chestPos) {
        Container chest = chestAt(level, chestPos);
        if (chest == null) return 0;
        int moved = 0;
        for (int slot = 0; slot < chest.m_6643_() && moved < 64; slot++) {
            ItemStack stack = chest.m_8020_(slot);
            if (!KitchenFood.isProduce(stack)) continue;
            int carriedProvisionPoints = this.countRecruit(s -> s.m_150930_(Items.f_42406_)) * 4
                    + this.countRecruit(s -> this.isVillagerFood(s) && !s.m_150930_(Items.f_42406_))
                    + this.countRecruit(s -> s.m_150930_(Items.f_42405_) && !s.m_41782_()) / 3 * 4;
            int request = Math.min(64 - moved,
                    this.provisionPickupLimit(stack,
                            64 - this.kitchenProvisionPoints(level) - carriedProvisionPoints));
            if (request <= 0) continue;
            // A one-item sample limits the take to stacks that m_150942_ treats as the same as
            // this slot's stack.
            ItemStack sample = stack.m_255036_(1);
            moved += this.takeMatchingFromChestUpTo(
                    level, chestPos, s -> ItemStack.m_150942_(s, sample), request);
        }
        return moved;
    }

    /**
     * Takes just enough food to bring the villager's inventory plus carried food to 12 points; at
     * 5 points, with nothing carried and a 4-point item in the chest, missing is 7 and (7 + 3) / 4
     * = 2 items are taken.
     */
    private int takeServingFood(ServerLevel level, BlockPos chestPos, net.minecraft.world.entity.npc.Villager villager) {
        Container chest = chestAt(level, chestPos);
        if (chest == null) return 0;
        int moved = 0;
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            ItemStack stack = chest.m_8020_(slot);
            int points = KitchenFood.points(stack);
            if (points == 0) continue;
            int carriedPoints = this.countRecruit(s -> s.m_150930_(Items.f_42406_)) * 4
                    + this.countRecruit(s -> this.isVillagerFood(s) && !s.m_150930_(Items.f_42406_));
            int missing = 12 - KitchenFood.foodPoints(villager.m_35311_()) - carriedPoints;
            if (missing <= 0) return moved;
            ItemStack sample = stack.m_255036_(1);
            moved += this.takeMatchingFromChestUpTo(
                    level, chestPos, s -> ItemStack.m_150942_(s, sample), (missing + points - 1) / points);
        }
        return moved;
    }

    /**
     * Supply wins because a furnace without input or fuel produces nothing, while finished output
     * can wait for a later search.
     */
    boolean chooseApplianceTask(ServerLevel level) {
        // Supplying furnaces comes before collecting finished output.
        return this.chooseApplianceSupplyTask(level) || this.chooseFinishedOutputTask(level);
    }

    /**
     * Steps in order: give empty furnaces their balanced share, top up furnaces below their share,
     * fetch one item per empty furnace from Storage when no raw food is carried or in the Kitchen,
     * run the planned fuel batch, then fetch fuel for an unlit furnace with raw input and no fuel.
     */
    boolean chooseApplianceSupplyTask(ServerLevel level) {
        // Computed once for both passes and includes raw items already in furnaces, so shares
        // reflect everything the Kitchen holds, not just what is waiting outside the furnaces.
        int totalRaw = this.totalRawForBalancing(level);

        // Spread raw food across the furnaces: empty furnaces first, then
        // furnaces holding less than their share.
        for (int index = 0; index < this.furnacePositions.size(); index++) {
            BlockPos furnacePos = this.furnacePositions.get(index);
            AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, furnacePos);
            int balancedTarget = this.balancedRawTargetForIndex(
                    totalRaw, this.furnacePositions.size(), index);
            if (furnace != null && furnace.m_8020_(0).m_41619_() && balancedTarget > 0
                    && this.prepareBalancedRawFill(level, furnacePos, balancedTarget)) return true;
        }
        for (int index = 0; index < this.furnacePositions.size(); index++) {
            BlockPos furnacePos = this.furnacePositions.get(index);
            AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, furnacePos);
            int balancedTarget = this.balancedRawTargetForIndex(
                    totalRaw, this.furnacePositions.size(), index);
            if (furnace != null && !furnace.m_8020_(0).m_41619_()
                    && this.isRawFood(furnace.m_8020_(0)) && balancedTarget > 0
                    && furnace.m_8020_(0).m_41613_() < balancedTarget
                    && this.prepareBalancedRawFill(level, furnacePos, balancedTarget)) return true;
        }

        // With no raw food carried or in the Kitchen, look for one item per
        // empty furnace elsewhere.
        if (this.countRecruit(this::isRawFood) + this.countKitchenRawForCooking(level) == 0) {
            for (BlockPos furnacePos : this.furnacePositions) {
                AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, furnacePos);
                if (furnace != null && furnace.m_8020_(0).m_41619_() && this.prepareBalancedRawFill(level, furnacePos, 1)) return true;
            }
        }

        // Divide carried fuel among furnaces that hold raw food.
        if (this.prepareFuelBatchTask(level)) return true;

        // Fallback when no planned fuel is carried: a Kitchen chest is tried first, then Storage.
        // Neither branch inserts fuel directly; the fetched fuel is placed on a later search
        // through prepareFuelBatchTask.
        for (BlockPos furnacePos : this.furnacePositions) {
            AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, furnacePos);
            if (furnace != null && this.isRawFood(furnace.m_8020_(0))
                    && furnace.m_8020_(1).m_41619_()
                    && !this.isFurnaceLit(level, furnacePos)
                    && !this.isFuelApplianceBackedOff(furnacePos)) {
                this.furnacePos = furnacePos;
                BlockPos chest = this.findNearestKitchenChestWith(level, this::isFuel);
                if (chest != null) {
                    this.kitchenChestPos = chest;
                    if (this.setBlockTask(Mode.TAKE_KITCHEN_FUEL, this.kitchenChestPos, level)) return true;
                }
                BlockPos fallbackChest = this.findStorageChestWith(level, this::isFuel, "FUEL");
                if (fallbackChest != null && this.setBlockTask(Mode.FETCH_STORAGE_FUEL, fallbackChest, level)) return true;
            }
        }

        return false;
    }

    /**
     * Builds a new plan only when the previous one is used up: furnaces with raw input that are
     * not backed off become eligible, their lit state is passed alongside, and each Fill's
     * appliance() is an index into those parallel lists.
     */
    private boolean prepareFuelBatchTask(ServerLevel level) {
        if (this.fuelBatch.isEmpty()) {
            List<AbstractFurnaceBlockEntity> eligible = new ArrayList<>();
            List<BlockPos> eligiblePositions = new ArrayList<>();
            for (BlockPos pos : this.furnacePositions) {
                AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, pos);
                if (furnace == null || !this.isRawFood(furnace.m_8020_(0))) continue;
                if (this.isFuelApplianceBackedOff(pos)) continue;
                eligible.add(furnace);
                eligiblePositions.add(pos);
            }
            boolean[] burning = new boolean[eligiblePositions.size()];
            for (int index = 0; index < eligiblePositions.size(); index++) {
                burning[index] = this.isFurnaceLit(level, eligiblePositions.get(index));
            }
            for (CookFuelBatch.Fill fill : CookFuelBatch.plan(eligible, burning, this.carriedStacks(this::isFuel))) {
                this.fuelBatch.put(eligiblePositions.get(fill.appliance()), fill);
            }
            if (!this.fuelBatch.isEmpty()) {
                LOGGER.debug("[Cook {}][FUEL-PLAN] activeAppliances={} carried={} batches={} | dividing carried stock",
                        this.recruit.m_20148_(), eligible.size(),
                        this.countRecruit(this::isFuel), this.fuelBatch.size());
            }
        }
        // Walks the plan in order and starts the first fill that still applies; entries whose
        // furnace is gone, no longer holds raw input, is backed off, lacks carried material, or
        // cannot be reached are removed.
        java.util.Iterator<java.util.Map.Entry<BlockPos, CookFuelBatch.Fill>> iterator = this.fuelBatch.entrySet().iterator();
        while (iterator.hasNext()) {
            java.util.Map.Entry<BlockPos, CookFuelBatch.Fill> entry = iterator.next();
            AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, entry.getKey());
            ItemStack material = entry.getValue().material();
            if (furnace != null && this.furnacePositions.contains(entry.getKey())
                    && this.isRawFood(furnace.m_8020_(0))
                    && !this.isFuelApplianceBackedOff(entry.getKey())
                    && this.hasInRecruit(stack -> ItemStack.m_150942_(stack, material))) {
                this.furnacePos = entry.getKey();
                if (this.setBlockTask(Mode.INSERT_FUEL, this.furnacePos, level)) return true;
            }
            iterator.remove();
        }
        return false;
    }

    /**
     * Furnace backoffs expire at the stored tick; resolveKitchen also prunes expired entries on
     * every search.
     */
    private boolean isFuelApplianceBackedOff(BlockPos appliance) {
        return this.blockedFuelAppliancesUntil.getOrDefault(appliance, 0) > this.recruit.f_19797_;
    }

    /**
     * Output slot 2 is collected only when the recruit can hold at least one item of it, so a full
     * inventory does not keep sending it to furnaces.
     */
    boolean chooseFinishedOutputTask(ServerLevel level) {
        for (BlockPos furnacePos : this.furnacePositions) {
            AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, furnacePos);
            if (furnace != null && !furnace.m_8020_(2).m_41619_()
                    && this.recruit.canStoreAtLeastOne(furnace.m_8020_(2))) {
                this.furnacePos = furnacePos;
                if (this.setBlockTask(Mode.TAKE_OUTPUT, this.furnacePos, level)) return true;
            }
        }
        return false;
    }

    /**
     * Plans raw food for one furnace up to maxItems, capped at 64. A furnace already holding a raw
     * item accepts only that item; with 5 inside and a target of 12, the refill is 7. Sources are
     * tried in order: carried, Kitchen chest, then Storage.
     */
    private boolean prepareBalancedRawFill(ServerLevel level, BlockPos furnacePos, int maxItems) {
        AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, furnacePos);
        if (furnace == null) return false;
        ItemStack currentInput = furnace.m_8020_(0);
        if (!currentInput.m_41619_() && !this.isRawFood(currentInput)) return false;

        int currentAmount = currentInput.m_41619_() ? 0 : currentInput.m_41613_();
        int refillAmount = Math.max(0, Math.min(64, maxItems) - currentAmount);
        if (refillAmount <= 0) return false;
        Item requiredItem = currentInput.m_41619_() ? null : currentInput.m_41720_();
        java.util.function.Predicate<ItemStack> rawPredicate = stack -> this.isRawFood(stack)
                && (requiredItem == null || stack.m_150930_(requiredItem));

        ItemStack carried = this.firstRecruitStack(rawPredicate);
        if (!carried.m_41619_()) {
            this.plannedRawItem = carried.m_41720_();
            // Limited to the refill and to what the recruit carries of that item, but never below
            // 1.
            this.plannedRawAmount = Math.max(1, Math.min(refillAmount,
                    this.countRecruit(s -> s.m_150930_(this.plannedRawItem))));
            this.furnacePos = furnacePos;
            LOGGER.debug("[Cook {}][RAW-PLAN] furnace={} current={} target={} item={} amount={} source=carried",
                    this.recruit.m_20148_(), this.furnacePos, currentAmount, maxItems,
                    this.plannedRawItem, this.plannedRawAmount);
            return this.setBlockTask(Mode.INSERT_RAW, this.furnacePos, level);
        }

        BlockPos chest = this.findNearestKitchenChestWith(level, rawPredicate, true);
        if (chest != null) {
            Container chestInventory = chestAt(level, chest);
            ItemStack observed = firstContainerStack(chestInventory, stack -> rawPredicate.test(stack) && this.canPickUpSupply(stack));
            if (!observed.m_41619_()) {
                this.plannedRawItem = observed.m_41720_();
                // The Kitchen plan is also limited by kitchenCookingAvailability, so reserved
                // potatoes are not planned for cooking.
                this.plannedRawAmount = Math.max(1, Math.min(refillAmount,
                        this.kitchenCookingAvailability(level, chest, observed)));
                this.furnacePos = furnacePos;
                this.kitchenChestPos = chest;
                LOGGER.debug("[Cook {}][RAW-PLAN] furnace={} current={} target={} item={} amount={} source=kitchenChest {}",
                        this.recruit.m_20148_(), this.furnacePos, currentAmount, maxItems,
                        this.plannedRawItem, this.plannedRawAmount, this.kitchenChestPos);
                return this.setBlockTask(Mode.TAKE_KITCHEN_RAW, this.kitchenChestPos, level);
            }
        }

        BlockPos storageChest = this.findStorageChestWith(level, rawPredicate, "RAW");
        if (storageChest != null) {
            // Storage contents are not counted here, so the plan asks for the whole refill; with
            // an empty furnace the item stays null and any raw food matches.
            this.plannedRawItem = requiredItem;
            this.plannedRawAmount = refillAmount;
            this.furnacePos = furnacePos;
            LOGGER.debug("[Cook {}][RAW-PLAN] furnace={} current={} target={} item={} amount={} source=Storage {} bulkPickup=true",
                    this.recruit.m_20148_(), this.furnacePos, currentAmount, maxItems,
                    this.plannedRawItem, this.plannedRawAmount, storageChest);
            return this.setBlockTask(Mode.FETCH_STORAGE_RAW, storageChest, level);
        }
        return false;
    }

    /**
     * Maintain a proportional raw-food reserve across all eligible
     * appliances. When there are fewer items than appliances, the first
     * appliances in deterministic position order receive one item each and
     * the remaining appliances wait for another source.
     */
    private int balancedRawTargetForIndex(int totalRaw, int applianceCount, int index) {
        // Example: 10 raw items over 3 furnaces gives base 3 and remainder 1, so index 0 gets 4
        // and indexes 1 and 2 get 3. With at least 3 * 64 = 192 items every furnace gets 64.
        if (totalRaw <= 0 || applianceCount <= 0 || index < 0 || index >= applianceCount) return 0;
        if (totalRaw >= applianceCount * 64) return 64;
        int base = totalRaw / applianceCount;
        int remainder = totalRaw % applianceCount;
        return Math.min(64, base + (index < remainder ? 1 : 0));
    }

    /**
     * Only used in the periodic debug message, as the base share per furnace.
     */
    private int balancedRawBaseTarget(ServerLevel level) {
        if (this.furnacePositions.isEmpty()) return 0;
        return Math.min(64, this.totalRawForBalancing(level) / this.furnacePositions.size());
    }

    /**
     * Also only for the debug message; the total is capped at 64 per furnace first, so the
     * reported remainder matches the capped shares.
     */
    private int balancedRawRemainder(ServerLevel level) {
        if (this.furnacePositions.isEmpty()) return 0;
        int totalRaw = Math.min(this.totalRawForBalancing(level), this.furnacePositions.size() * 64);
        return totalRaw % this.furnacePositions.size();
    }

    /**
     * Carried raw food plus Kitchen raw that may be cooked plus raw already in furnace inputs.
     */
    private int totalRawForBalancing(ServerLevel level) {
        return this.countRecruit(this::isRawFood)
                + this.countKitchenRawForCooking(level)
                + this.countFurnaceRawInput(level);
    }

    private int countFurnaceRawInput(ServerLevel level) {
        int total = 0;
        for (BlockPos pos : this.furnacePositions) {
            AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, pos);
            if (furnace == null) continue;
            ItemStack input = furnace.m_8020_(0);
            if (this.isRawFood(input)) total += input.m_41613_();
        }
        return total;
    }

    /**
     * With no planned item, any raw food matches.
     */
    private boolean matchesPlannedRaw(ItemStack stack) {
        return this.isRawFood(stack)
                && (this.plannedRawItem == null || stack.m_150930_(this.plannedRawItem));
    }

    /**
     * Returns the first non-empty matching stack, or the empty stack when the container is null or
     * has no match.
     */
    private static ItemStack firstContainerStack(Container container, java.util.function.Predicate<ItemStack> predicate) {
        if (container == null) return ItemStack.f_41583_;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && predicate.test(stack)) return stack;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Chooses the owner's Kitchen in this dimension that allows this recruit and whose centre at
     * minY + 1 is nearest, then refreshes its config, prunes expired backoffs and rescans its
     * furnaces and chests. Returns false without an owner, server or Kitchen.
     */
    private boolean resolveKitchen(ServerLevel level) {
        UUID ownerUuid = this.recruit.getOwnerUUID();
        if (ownerUuid == null || this.recruit.m_20194_() == null) return false;
        String dimension = level.m_46472_().m_135782_().toString();
        this.kitchen = WorkAreaSavedData.get(this.recruit.m_20194_())
                .getAreas(ownerUuid, dimension).stream()
                .filter(area -> area.type() == WorkAreaType.KITCHEN)
                .filter(area -> area.allowsWorker(this.recruit.m_20148_()))
                .min(Comparator.comparingDouble(area -> this.recruit.m_20275_(
                        area.centerX() + 0.5D, area.minY() + 1.0D, area.centerZ() + 0.5D)))
                .orElse(null);
        if (this.kitchen == null) return false;
        // A plan made for another Kitchen is discarded so its furnace positions are never visited
        // here.
        if (this.fuelBatchKitchenId != this.kitchen.id()) {
            this.fuelBatch.clear();
            this.fuelBatchKitchenId = this.kitchen.id();
        }
        this.kitchenConfig = KitchenAreaConfigSavedData.get(this.recruit.m_20194_())
                .getOrCreate(ownerUuid, this.kitchen.id());
        this.blockedKitchenChestsUntil.entrySet().removeIf(entry -> entry.getValue() <= this.recruit.f_19797_);
        this.blockedFuelAppliancesUntil.entrySet().removeIf(entry -> entry.getValue() <= this.recruit.f_19797_);

        this.furnacePositions.clear();
        this.furnacePositions.addAll(this.findFurnaces(level, this.kitchen));
        this.kitchenChestPositions.clear();
        this.kitchenChestPositions.addAll(this.findChests(level, this.kitchen));
        this.furnacePos = null;
        this.kitchenChestPos = null;

        // Diagnostic output is limited to once every 100 ticks because each scan counts all chest
        // and furnace contents.
        if (this.recruit.f_19797_ >= this.nextDebugScanTick) {
            this.nextDebugScanTick = this.recruit.f_19797_ + 100;
            LOGGER.debug("[Cook {}][KITCHEN-SCAN] Kitchen Area #{} bounds=({}, {}, {})..({}, {}, {}) furnaces={} chests={} rawCarried={} fuelCarried={} rawInKitchenChests={} fuelInKitchenChests={}",
                    this.recruit.m_20148_(), this.kitchen.id(),
                    this.kitchen.minX(), this.kitchen.minY(), this.kitchen.minZ(),
                    this.kitchen.maxX(), this.kitchen.maxY(), this.kitchen.maxZ(),
                    this.furnacePositions.size(), this.kitchenChestPositions.size(),
                    this.countRecruit(this::isRawFood), this.countRecruit(this::isFuel),
                    this.countKitchenChestItems(level, this::isRawFood), this.countKitchenChestItems(level, this::isFuel));
            LOGGER.debug("[Cook {}][RAW-RATIO] totalRaw={} appliances={} basePerAppliance={} extraOneForFirst={} existingFurnaceInput={} localUnloadedRaw={}",
                    this.recruit.m_20148_(), this.totalRawForBalancing(level), this.furnacePositions.size(),
                    this.balancedRawBaseTarget(level), this.balancedRawRemainder(level),
                    this.countFurnaceRawInput(level), this.countRecruit(this::isRawFood)
                            + this.countKitchenChestItems(level, this::isRawFood));
            for (BlockPos pos : this.furnacePositions) {
                AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, pos);
                if (furnace == null) continue;
                ItemStack input = furnace.m_8020_(0);
                ItemStack fuel = furnace.m_8020_(1);
                ItemStack output = furnace.m_8020_(2);
                LOGGER.debug("[Cook {}][FURNACE-STATE] pos={} lit={} input={}x{} fuel={}x{} output={}x{}",
                        this.recruit.m_20148_(), pos, this.isFurnaceLit(level, pos),
                        input.m_41619_() ? "empty" : input.m_41720_(), input.m_41613_(),
                        fuel.m_41619_() ? "empty" : fuel.m_41720_(), fuel.m_41613_(),
                        output.m_41619_() ? "empty" : output.m_41720_(), output.m_41613_());
            }
        }
        // A Kitchen is workable with at least one furnace, or with chests while feedVillager or
        // wanderFood is on; && binds tighter than ||.
        return !this.furnacePositions.isEmpty()
                || !this.kitchenChestPositions.isEmpty()
                && (this.kitchenConfig.feedVillager() || this.kitchenConfig.wanderFood());
    }

    /**
     * Picks a recipient: villagers at the Kitchen that need food and belong to this recruit's
     * group first, then hungry same-owner workers within 24 blocks of the Kitchen. If the recruit
     * already carries enough, the hand-over starts directly; otherwise a TAKE_WANDER_FOOD chest
     * visit is planned.
     */
    private boolean chooseFoodGivingTask(ServerLevel level) {
        this.foodRecipientBackoff.entrySet().removeIf(entry -> entry.getValue() <= this.recruit.f_19797_);
        // Villagers are invited at most every 20 ticks, and only when some Kitchen chest holds
        // villager food the recruit can pick up.
        if (this.kitchenConfig.feedVillager() && this.recruit.f_19797_ >= this.nextVisitorTick) {
            this.nextVisitorTick = this.recruit.f_19797_ + 20;
            if (this.findNearestKitchenChestWith(level, this::isVillagerFood) != null)
                KitchenVillagerVisitors.invite(level, this.recruit, this.kitchen,
                        this.kitchenChestPositions, this.findKitchenServingStand(level));
        }
        Entity best = null;
        boolean villagerRecipient = false;
        if (this.kitchenConfig.feedVillager()) {
            best = level.m_6443_(net.minecraft.world.entity.npc.Villager.class,
                    this.kitchen.renderBounds().m_82400_(1.0D), villager ->
                    KitchenVillagerVisitors.needsFood(villager)
                    && KitchenVillagerVisitors.atKitchen(this.kitchen, villager)
                            && KitchenVillagerVisitors.belongsTo(level, villager, this.recruit)
                            && !this.foodRecipientBackoff.containsKey(villager.m_20148_())).stream()
                    .min(Comparator.comparingDouble(this.recruit::m_20280_)).orElse(null);
            villagerRecipient = best != null;
        }
        // Workers qualify at hunger 70 or lower, alive, not m_5803_, without safe food already
        // stored and not backed off; the nearest one is chosen.
        if (best == null && this.kitchenConfig.wanderFood())
            best = level.m_6443_(com.nortavex.entity.RecruitEntity.class,
                    this.kitchen.renderBounds().m_82400_(24.0D), other -> other != this.recruit
                            && other.m_6084_()
                            && this.kitchen.renderBounds().m_82400_(24.0D).m_82390_(other.m_20182_())
                            && this.recruit.getOwnerUUID() != null
                            && this.recruit.getOwnerUUID().equals(other.getOwnerUUID())
                            && other.getHunger() <= 70
                            && !other.m_5803_()
                            && !other.hasSafeFoodInStorage()
                            && !this.foodRecipientBackoff.containsKey(other.m_20148_())).stream()
                    .min(Comparator.comparingDouble(this.recruit::m_20280_)).orElse(null);
        if (best == null) return false;
        java.util.function.Predicate<ItemStack> wanted = villagerRecipient ? this::isVillagerFood : this::isShareableFood;
        // Example: a villager at 4 points needs 8; carrying one f_42406_ and 3 potatoes gives 4 +
        // 3 = 7, short by one, so the recruit first fetches food from a chest.
        int canCarry = this.countRecruit(s -> s.m_150930_(Items.f_42406_)) * 4
                + this.countRecruit(s -> this.isVillagerFood(s) && !s.m_150930_(Items.f_42406_));
        int required = villagerRecipient ? Math.max(0, 12 - KitchenFood.foodPoints(((net.minecraft.world.entity.npc.Villager) best).m_35311_())) : 0;
        if (this.hasInRecruit(wanted) && (!villagerRecipient || canCarry >= required)) {
            this.targetEntity = best;
            this.mode = villagerRecipient ? Mode.GIVE_VILLAGER : Mode.GIVE_WORKER;
            this.workBlock = null;
            this.standPos = villagerRecipient
                    ? this.villagerServingStand(level, (net.minecraft.world.entity.npc.Villager) best) : null;
            // A villager hand-over needs a serving stand; without one the half-set task is cleared
            // and the search continues.
            if (villagerRecipient && this.standPos == null) {
                this.targetEntity = null;
                this.mode = null;
                return false;
            }
            return true;
        }
        BlockPos chestPos = this.findNearestKitchenChestWith(level, wanted);
        if (chestPos == null) return false;
        this.kitchenChestPos = chestPos;
        this.pendingGiveTarget = best;
        this.targetEntity = null;
        return this.setBlockTask(Mode.TAKE_WANDER_FOOD, chestPos, level);
    }

    /**
     * The task ends when the recipient dies, the food flag turns off, the villager no longer needs
     * food or has left the Kitchen, or the worker has eaten, has safe food, is beyond 24 blocks of
     * the Kitchen or has another owner.
     */
    private void tickEntityTask(ServerLevel level) {
        if (this.targetEntity == null || !this.targetEntity.m_6084_() || !this.foodTaskEnabled()
                || this.mode == Mode.GIVE_VILLAGER && this.targetEntity instanceof net.minecraft.world.entity.npc.Villager villager
                && (!KitchenVillagerVisitors.needsFood(villager) || !KitchenVillagerVisitors.atKitchen(this.kitchen, villager))
                || this.mode == Mode.GIVE_WORKER && this.targetEntity instanceof com.nortavex.entity.RecruitEntity worker
                && (worker.getHunger() > 70 || worker.hasSafeFoodInStorage() || !this.kitchen.renderBounds().m_82400_(24.0D).m_82390_(worker.m_20182_())
                || !java.util.Objects.equals(worker.getOwnerUUID(), this.recruit.getOwnerUUID()))) {
            this.finishTask();
            return;
        }
        // Villagers are served at their fixed stand; workers are followed to their current block.
        BlockPos stand = this.mode == Mode.GIVE_VILLAGER ? this.standPos : this.targetEntity.m_20183_();
        if (stand == null) { this.finishTask(); return; }
        // While WorkerPathing is handling a passage toward the stand, counters reset so the wait
        // never counts as a stall.
        if (WorkerPathing.servicePassage(this.recruit, stand)) {
            this.actionTicks = 0;
            this.stalledPathTicks = 0;
            return;
        }
        this.recruit.m_21563_().m_24960_(this.targetEntity, 20.0F, this.recruit.m_8132_());
        // Handing over needs both reach and a clear line to the recipient.
        if (this.recruit.m_20280_(this.targetEntity) > ENTITY_GIVE_REACH_SQR
                || !RecruitPathingUtil.hasClearPointInteraction(level, this.recruit,
                this.targetEntity.m_20191_().m_82399_())) {
            this.actionTicks = 0;
            double entityDistance = this.recruit.m_20280_(this.targetEntity);
            // Same progress rule as block tasks; after the scaled stall limit the recipient is
            // backed off for 200 ticks so the next search chooses someone else.
            if (entityDistance + PATH_PROGRESS_EPSILON < this.lastTargetDistanceSqr) this.stalledPathTicks = 0;
            else this.stalledPathTicks++;
            this.lastTargetDistanceSqr = entityDistance;
            if (this.stalledPathTicks >= this.recruit.adjustWorkTicks(PATH_STALL_TICKS)) {
                this.foodRecipientBackoff.put(this.targetEntity.m_20148_(), this.recruit.f_19797_ + 200);
                this.finishTask();
                return;
            }
            // Re-path only when navigation is done or every ten ticks.
            if (this.recruit.m_21573_().m_26571_() || this.recruit.f_19797_ % SEARCH_COOLDOWN == 0) {
                WorkerPathing.moveToStand(this.recruit, stand, 0.6D);
            }
            return;
        }
        this.recruit.m_21573_().m_26573_();
        int actionDuration = this.recruit.adjustWorkTicks(ACTION_TICKS);
        if (++this.actionTicks < actionDuration) {
            if (this.actionTicks == 1) this.recruit.triggerWorkAnimation(this.recruit.adjustWorkTicks(12));
            return;
        }
        this.actionTicks = 0;
        // After the hand-over the recipient is backed off for 200 ticks and wander-food searches
        // wait 40 ticks, even when no item could be moved.
        if (this.mode == Mode.GIVE_WORKER && this.targetEntity instanceof com.nortavex.entity.RecruitEntity worker) this.giveFoodToWorker(worker);
        else if (this.mode == Mode.GIVE_VILLAGER && this.targetEntity instanceof net.minecraft.world.entity.npc.Villager villager) this.giveFoodToVillager(villager);
        this.foodRecipientBackoff.put(this.targetEntity.m_20148_(), this.recruit.f_19797_ + 200);
        this.nextWanderTick = this.recruit.f_19797_ + 40;
        this.finishTask();
    }

    /**
     * Runs the finished action for the current block task; most branches end with finishTask,
     * while TAKE_KITCHEN_RAW, TAKE_KITCHEN_FUEL, TAKE_WANDER_FOOD and FETCH_STORAGE_RAW may switch
     * to a follow-up task instead.
     */
    private void performBlockAction(ServerLevel level) {
        switch (this.mode) {
            case FETCH_KITCHEN_PRODUCE -> {
                if (!this.isProduceSourceAllowed(level, this.workBlock)) {
                    // The chest is no longer inside a farm or a storage area open
                    // to the Cook; give up without backing off the chest.
                    this.finishTask();
                    break;
                }
                int moved = this.takeKitchenProduce(level, this.workBlock);
                if (moved == 0) this.backOffChest(this.workBlock);
                // An empty fetch backs off the chest and waits 200 ticks before scanning again; a
                // fetch that moved items allows another scan after 40.
                this.nextProduceScanTick = this.recruit.f_19797_ + (moved == 0 ? 200 : 40);
                this.finishTask();
            }
            case STORE_VILLAGER_FOOD -> {
                this.storeKitchenProduce(level, this.workBlock);
                this.finishTask();
            }
            case MAKE_BREAD -> {
                Container chest = chestAt(level, this.workBlock);
                // Bread is limited to what still fits under 64 Kitchen food points; a missing
                // chest or no bread made backs the chest off.
                int made = chest == null ? 0 : KitchenFood.makeBread(chest, 
                        stack -> insertIntoContainer(chest, stack), 64 - this.kitchenFoodPoints(level));
                if (made == 0) this.backOffChest(this.workBlock);
                LOGGER.debug("[Cook {}][KITCHEN-BREAD] chest={} bread={} wheatConsumed={}",
                        this.recruit.m_20148_(), this.workBlock, made, made * 3);
                this.finishTask();
            }
            case TAKE_WANDER_FOOD -> {
                Entity waitingRecipient = this.pendingGiveTarget;
                if (waitingRecipient == null || !waitingRecipient.m_6084_() || !this.foodTaskEnabled()) {
                    this.finishTask();
                    break;
                }
                boolean villagerRecipient = waitingRecipient instanceof net.minecraft.world.entity.npc.Villager;
                java.util.function.Predicate<ItemStack> matcher = villagerRecipient
                        ? this::isVillagerFood : this::isShareableFood;
                // Villagers receive enough items to reach 12 points through takeServingFood;
                // workers get a single item.
                int requested = villagerRecipient ? 12 : 1;
                int moved = villagerRecipient
                        ? this.takeServingFood(level, this.kitchenChestPos,
                        (net.minecraft.world.entity.npc.Villager) waitingRecipient)
                        : this.takeMatchingFromChestUpTo(level, this.kitchenChestPos, matcher, requested);
                if (moved > 0) {
                    this.targetEntity = waitingRecipient;
                    this.pendingGiveTarget = null;
                    this.mode = villagerRecipient ? Mode.GIVE_VILLAGER : Mode.GIVE_WORKER;
                    this.workBlock = null;
                    this.standPos = villagerRecipient
                            ? this.villagerServingStand(level,
                            (net.minecraft.world.entity.npc.Villager) waitingRecipient) : null;
                    if (villagerRecipient && this.standPos == null) {
                        this.finishTask();
                        break;
                    }
                    this.moveToCurrentTarget();
                } else {
                    // No matching food was left in the chest. Pause wander-food
                    // searches for a while.
                    this.nextWanderTick = this.recruit.f_19797_ + 200;
                    LOGGER.debug("[Cook {}][WANDER-FOOD-BACKOFF] chest={} target={} villagerTarget={} | no matching food remained; retryAfterTick={}",
                            this.recruit.m_20148_(), this.kitchenChestPos,
                            waitingRecipient == null ? null : waitingRecipient.m_20148_(),
                            villagerRecipient, this.nextWanderTick);
                    this.finishTask();
                }
            }
            case TAKE_KITCHEN_RAW -> {
                // Takes planned raw food plus fuel within the cap; when planned raw is now carried
                // the chain continues straight to INSERT_RAW at furnacePos, otherwise a Storage
                // chest is tried for the same item.
                int moved = this.takeCookSuppliesFromChest(level, this.kitchenChestPos, true);
                if (moved > 0 && this.hasInRecruit(this::matchesPlannedRaw)) {
                    this.setBlockTask(Mode.INSERT_RAW, this.furnacePos, level);
                } else {
                    LOGGER.debug("[Cook {}][KITCHEN-SUPPLY-MISS] type=RAW chest={} | rerouting to nearby general Storage",
                            this.recruit.m_20148_(), this.kitchenChestPos);
                    BlockPos fallback = this.findStorageChestWith(level, this::matchesPlannedRaw, "RAW");
                    if (fallback != null) this.setBlockTask(Mode.FETCH_STORAGE_RAW, fallback, level);
                    else this.finishTask();
                }
            }
            // A fuel pickup finishes the task; the carried fuel is used by the fuel batch on a
            // later search.
            case TAKE_KITCHEN_FUEL -> {
                int moved = this.takeCookSuppliesFromChest(level, this.kitchenChestPos, false);
                if (moved > 0 && this.hasInRecruit(this::isFuel)) {
                    this.finishTask();
                } else {
                    LOGGER.debug("[Cook {}][KITCHEN-SUPPLY-MISS] type=FUEL chest={} | rerouting to nearby general Storage",
                            this.recruit.m_20148_(), this.kitchenChestPos);
                    BlockPos fallback = this.findStorageChestWith(level, this::isFuel, "FUEL");
                    if (fallback != null) this.setBlockTask(Mode.FETCH_STORAGE_FUEL, fallback, level);
                    else this.finishTask();
                }
            }
            case INSERT_RAW -> {
                this.insertRawBatchIntoFurnace(level);
                this.finishTask();
            }
            case INSERT_FUEL -> {
                this.insertFuelBatchIntoFurnace(level);
                this.finishTask();
            }
            case TAKE_OUTPUT -> {
                this.takeFurnaceOutput(level);
                this.finishTask();
            }
            case STORE_OUTPUT -> {
                this.putRecruitItemsIntoChest(level, this.kitchenChestPos,
                        stack -> COOKED_FOODS.contains(stack.m_41720_()));
                this.finishTask();
            }
            case STORE_SURPLUS -> {
                this.storeSurplus(level, this.workBlock);
                this.finishTask();
            }
            // Resumes the pending furnace fill only when items moved, a furnace is still recorded
            // and planned raw food is now carried.
            case FETCH_STORAGE_RAW -> {
                int moved = this.takeCookSuppliesFromChest(level, this.workBlock, true);
                if (moved > 0 && this.furnacePos != null && this.hasInRecruit(this::matchesPlannedRaw)) {
                    LOGGER.debug("[Cook {}][STORAGE-RETURN] type=RAW chest={} -> furnace={} | resuming pending Kitchen task",
                            this.recruit.m_20148_(), this.workBlock, this.furnacePos);
                    this.setBlockTask(Mode.INSERT_RAW, this.furnacePos, level);
                } else {
                    this.finishTask();
                }
            }
            case FETCH_STORAGE_FUEL -> {
                int moved = this.takeCookSuppliesFromChest(level, this.workBlock, false);
                if (moved > 0 && this.furnacePos != null && this.hasInRecruit(this::isFuel)) {
                    LOGGER.debug("[Cook {}][STORAGE-RETURN] type=FUEL chest={} -> furnace={} | resuming pending Kitchen task",
                            this.recruit.m_20148_(), this.workBlock, this.furnacePos);
                    this.finishTask();
                } else {
                    this.finishTask();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Block tasks never keep an entity target, so m_8037_ handles them as block work.
     */
    private boolean setBlockTask(Mode newMode, BlockPos target, ServerLevel level) {
        this.targetEntity = null;
        return this.setBlockTaskKeepingEntity(newMode, target, level, null);
    }

    /**
     * Accepts the target when a reachable stand exists or the current position already has reach
     * and a clear interaction; when neither holds, nothing is changed and false is returned, so
     * callers can try the next option.
     */
    private boolean setBlockTaskKeepingEntity(Mode newMode, BlockPos target, ServerLevel level, Entity keepEntity) {
        if (target == null) return false;
        BlockPos stand = this.findReachableStand(level, target);
        boolean currentRange = this.isCurrentPositionUsable(level, target);
        if (stand == null && !currentRange) {
            LOGGER.debug("[Cook {}][UNREACHABLE] mode={} target={} workerPos={} kitchen=#{}",
                    this.recruit.m_20148_(), newMode, target, this.recruit.m_20183_(),
                    this.kitchen != null ? this.kitchen.id() : -1);
            return false;
        }
        this.mode = newMode;
        this.workBlock = target.m_7949_();
        this.standPos = stand;
        this.targetEntity = keepEntity;
        this.loggedNearStandFallback = false;
        LOGGER.debug("[Cook {}][TASK] mode={} target={} stand={} alreadyUsable={} rawCarried={} fuelCarried={}",
                this.recruit.m_20148_(), newMode, target, stand, currentRange,
                this.countRecruit(this::isRawFood), this.countRecruit(this::isFuel));
        return true;
    }

    /**
     * Accepts arrival when navigation is done, the recruit is within 1.5 blocks of the stand, the
     * stand is within 4 blocks of the target, the recruit is within 4.5 blocks (20.25 squared) of
     * it and the interaction is clear.
     */
    private boolean canInteractFromValidatedStand(ServerLevel level, BlockPos target) {
        if (this.standPos == null || target == null || !this.recruit.m_21573_().m_26571_()) return false;
        double xDelta = this.standPos.m_123341_() + 0.5D - this.recruit.m_20185_();
        double yDelta = this.standPos.m_123342_() - this.recruit.m_20186_();
        double zDelta = this.standPos.m_123343_() + 0.5D - this.recruit.m_20189_();
        if ((xDelta * xDelta) + (yDelta * yDelta) + (zDelta * zDelta) > PLANNED_STAND_ARRIVAL_SQR) return false;
        double plannedDistance = this.standPos.m_203198_(
                target.m_123341_() + 0.5D,
                target.m_123342_() + 0.5D,
                target.m_123343_() + 0.5D);
        if (plannedDistance > BLOCK_REACH_SQR) return false;
        double standDistance = this.recruit.m_20275_(
                target.m_123341_() + 0.5D,
                target.m_123342_() + 0.5D,
                target.m_123343_() + 0.5D);
        return standDistance <= 20.25D
                && RecruitPathingUtil.hasClearBlockInteraction(level, this.recruit, target);
    }

    /**
     * Walks toward the stand, or for a worker hand-over toward the worker's current block; a
     * villager task without a stand does not move.
     */
    private void moveToCurrentTarget() {
        if (this.targetEntity != null && (this.mode == Mode.GIVE_WORKER || this.mode == Mode.GIVE_VILLAGER)) {
            // Villagers are served from their fixed Kitchen stand rather than chased.
            if (this.mode == Mode.GIVE_VILLAGER) {
                if (this.standPos != null) WorkerPathing.moveToStand(this.recruit, this.standPos, 0.6D);
            } else {
                WorkerPathing.moveToStand(this.recruit, this.targetEntity.m_20183_(), 0.6D);
            }
            return;
        }
        if (this.standPos != null) WorkerPathing.moveToStand(this.recruit, this.standPos, 0.6D);
    }

    /**
     * For the two furnace block types, the cell in front of the block's facing direction and up to
     * two cells below are tried first and accepted only if a path m_77403_ reports true exists.
     * Otherwise cells up to 2 blocks out and 2 below, within reach and with a clear interaction,
     * are sorted nearest first for WorkerPathing.findReachableStand.
     */
    private BlockPos findReachableStand(ServerLevel level, BlockPos target) {
        List<BlockPos> candidates = new ArrayList<>();
        if (level.m_46805_(target)
                && (level.m_8055_(target).m_60713_(Blocks.f_50094_)
                || level.m_8055_(target).m_60713_(Blocks.f_50619_))
                && level.m_8055_(target).m_61138_(BlockStateProperties.f_61374_)) {
            Direction facing = level.m_8055_(target).m_61143_(BlockStateProperties.f_61374_);
            BlockPos front = target.m_121945_(facing);
            for (int yOff = 0; yOff >= -2; yOff--) {
                BlockPos stand = front.m_7918_(0, yOff, 0);
                if (RecruitPathingUtil.isNavigableStand(level, stand)
                        && RecruitPathingUtil.hasClearBlockInteractionFromStand(level, this.recruit, stand, target)) {
                    Path path = this.recruit.m_21573_().m_7864_(stand, 0);
                    if (path != null && path.m_77403_()) return stand.m_7949_();
                }
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (Math.max(Math.abs(dx), Math.abs(dz)) > 2) continue;
                for (int dy = 0; dy >= -2; dy--) {
                    BlockPos stand = target.m_7918_(dx, dy, dz);
                    if (stand.m_203198_(target.m_123341_() + 0.5D, target.m_123342_() + 0.5D, target.m_123343_() + 0.5D) > BLOCK_REACH_SQR) continue;
                    if (RecruitPathingUtil.isNavigableStand(level, stand)
                            && RecruitPathingUtil.hasClearBlockInteractionFromStand(level, this.recruit, stand, target)) {
                        candidates.add(stand.m_7949_());
                    }
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(pos ->
                this.recruit.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D)));
        return WorkerPathing.findReachableStand(this.recruit, candidates);
    }

    /**
     * Reach is measured from the recruit to the block centre, and the line of interaction must be
     * clear as well.
     */
    private boolean isCurrentPositionUsable(ServerLevel level, BlockPos target) {
        return this.recruit.m_20275_(target.m_123341_() + 0.5D, target.m_123342_() + 0.5D, target.m_123343_() + 0.5D) <= BLOCK_REACH_SQR
                && RecruitPathingUtil.hasClearBlockInteraction(level, this.recruit, target);
    }

    /**
     * Checks every block of the area, so the cost grows with area volume; the y, z, x sort keeps
     * furnace indexes stable for balancing.
     */
    private List<BlockPos> findFurnaces(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        List<BlockPos> result = new ArrayList<>();
        forEachAreaBlock(area, pos -> {
            if (this.furnaceAt(level, pos) != null) result.add(pos.m_7949_());
        });
        result.sort(Comparator.comparingInt(BlockPos::m_123342_)
                .thenComparingInt(BlockPos::m_123343_).thenComparingInt(BlockPos::m_123341_));
        return result;
    }

    /**
     * Each double chest is listed once: adding a chest queues its connected half, so that half is
     * skipped when the scan reaches it, whichever half comes first.
     */
    private List<BlockPos> findChests(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        List<BlockPos> result = new ArrayList<>();
        java.util.Set<BlockPos> queued = new java.util.HashSet<>();
        forEachAreaBlock(area, pos -> {
            if (!queued.add(pos.m_7949_()) || chestAt(level, pos) == null) return;
            result.add(pos.m_7949_());
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof ChestBlock)) return;
            BlockPos partnerPos = pos.m_121945_(ChestBlock.m_51584_(state));
            if (level.m_46805_(partnerPos) && RecruitPathingUtil.isConnectedChestHalf(
                    state, pos, level.m_8055_(partnerPos), partnerPos)) queued.add(partnerPos.m_7949_());
        });
        result.sort(Comparator.comparingDouble(pos ->
                this.recruit.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D)));
        return result;
    }

    private BlockPos findNearestKitchenChestWith(ServerLevel level, java.util.function.Predicate<ItemStack> predicate) {
        return this.findNearestKitchenChestWith(level, predicate, false);
    }

    /** Nearest reachable Kitchen chest holding a matching stack the cook can pick up. */
    private BlockPos findNearestKitchenChestWith(ServerLevel level, java.util.function.Predicate<ItemStack> predicate, boolean cookingSupply) {
        int matchingChests = 0;
        for (BlockPos chestPos : this.kitchenChestPositions) {
            if (this.isKitchenChestTemporarilyBlocked(chestPos)) continue;
            Container chest = chestAt(level, chestPos);
            if (chest == null) continue;
            // With cookingSupply set, a chest counts only if the potato reserve still leaves at
            // least one matching item available for cooking.
            if (findContainerSlot(chest, stack -> predicate.test(stack)
                    && this.canPickUpSupply(stack)
                    && (!cookingSupply || this.kitchenCookingAvailability(level, chestPos, stack) > 0)) < 0) continue;
            matchingChests++;
            if (this.canReachBlockTarget(level, chestPos)) return chestPos;
        }
        // Logged only when matching chests exist but none has a reachable stand, to separate that
        // case from a Kitchen with no stock.
        if (matchingChests > 0) {
            LOGGER.debug("[Cook {}][KITCHEN-CHEST] {} chest(s) contain requested material but none has a reachable interaction stand | workerPos={}",
                    this.recruit.m_20148_(), matchingChests, this.recruit.m_20183_());
        }
        return null;
    }

    /** Return a reachable Kitchen chest that can take at least part of the stack. */
    private BlockPos findNearestKitchenChestAccepting(ServerLevel level, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        for (BlockPos pos : this.kitchenChestPositions) {
            if (this.isKitchenChestTemporarilyBlocked(pos)) continue;
            Container container = chestAt(level, pos);
            if (container != null && containerCanAccept(container, stack)
                    && this.canReachBlockTarget(level, pos)) return pos;
        }
        return null;
    }

    /**
     * With a matching carried stack, the search uses real insertion room; otherwise any unblocked,
     * reachable chest with an empty slot or a matching stack below its limit qualifies.
     */
    private BlockPos findNearestKitchenChestWithSpaceFor(ServerLevel level, java.util.function.Predicate<ItemStack> predicate) {
        ItemStack sample = this.firstRecruitStack(predicate);
        if (!sample.m_41619_()) return this.findNearestKitchenChestAccepting(level, sample);
        for (BlockPos pos : this.kitchenChestPositions) {
            if (this.isKitchenChestTemporarilyBlocked(pos)) continue;
            Container chest = chestAt(level, pos);
            if (chest == null || !this.canReachBlockTarget(level, pos)) continue;
            for (int slot = 0; slot < chest.m_6643_(); slot++) {
                ItemStack stored = chest.m_8020_(slot);
                if (stored.m_41619_()) return pos;
                if (predicate.test(stored) && stored.m_41613_() < Math.min(stored.m_41741_(), chest.m_6893_()))
                    return pos;
            }
        }
        return null;
    }

    /**
     * A chest with no entry or an expired tick is not blocked.
     */
    private boolean isKitchenChestTemporarilyBlocked(BlockPos chestPos) {
        if (chestPos == null) return false;
        Integer until = this.blockedKitchenChestsUntil.get(chestPos);
        return until != null && until > this.recruit.f_19797_;
    }

    /**
     * Counts every Kitchen chest, including backed-off ones, so totals reflect all stock rather
     * than only reachable chests.
     */
    private int countKitchenChestItems(ServerLevel level, java.util.function.Predicate<ItemStack> predicate) {
        int total = 0;
        for (BlockPos chestPos : this.kitchenChestPositions) {
            Container chest = chestAt(level, chestPos);
            if (chest == null) continue;
            for (int slot = 0; slot < chest.m_6643_(); slot++) {
                ItemStack stack = chest.m_8020_(slot);
                if (!stack.m_41619_() && predicate.test(stack)) total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * May run pathfinding through findReachableStand, so it is called only after cheaper content
     * checks pass.
     */
    private boolean canReachBlockTarget(ServerLevel level, BlockPos target) {
        return this.isCurrentPositionUsable(level, target) || this.findReachableStand(level, target) != null;
    }

    /**
     * Searches Storage areas that allow the Cook and lie within 32 blocks of the Kitchen, nearest
     * first, for an unblocked reachable chest with a matching stack the recruit can pick up.
     * "FUEL" uses its own retry timer; any other type, such as "RAW" or "VILLAGER_FOOD", shares
     * the raw timer.
     */
    private BlockPos findStorageChestWith(ServerLevel level,
            java.util.function.Predicate<ItemStack> predicate,
            String supplyType) {
        UUID ownerUuid = this.recruit.getOwnerUUID();
        if (ownerUuid == null || this.recruit.m_20194_() == null) return null;
        boolean fuelSupply = "FUEL".equals(supplyType);
        int earliestNextScan = fuelSupply
                ? this.nextFuelStorageFallbackScanTick
                : this.nextRawStorageFallbackScanTick;
        if (this.recruit.f_19797_ < earliestNextScan) return null;
        LOGGER.debug("[Cook {}][SUPPLY-FALLBACK] type={} kitchenSupply=false | checking nearby general Storage",
                this.recruit.m_20148_(), supplyType);
        String dimension = level.m_46472_().m_135782_().toString();
        com.nortavex.workarea.StorageAreaConfigSavedData storageConfigs =
                com.nortavex.workarea.StorageAreaConfigSavedData.get(this.recruit.m_20194_());
        List<WorkAreaSavedData.WorkArea> allStorage = WorkAreaSavedData.get(this.recruit.m_20194_())
                .getAreas(ownerUuid, dimension).stream()
                .filter(area -> area.type() == WorkAreaType.STORAGE).toList();
        List<WorkAreaSavedData.WorkArea> areas = allStorage.stream()
                .filter(area -> storageConfigs.getOrCreate(ownerUuid, area.id())
                        .allows(com.nortavex.entity.RecruitProfession.COOK))
                .toList();
        List<WorkAreaSavedData.WorkArea> orderedAreas = areas.stream()
                .filter(area -> this.cookStorageReferenceDistanceSqr(area) <= MAX_STORAGE_DISTANCE_SQR)
                .sorted(Comparator.comparingDouble(this::cookStorageReferenceDistanceSqr))
                .toList();
        int matchingChests = 0;
        int unreachableMatches = 0;
        for (WorkAreaSavedData.WorkArea area : orderedAreas) {
            for (BlockPos chestPos : this.findChests(level, area)) {
                if (this.isKitchenChestTemporarilyBlocked(chestPos)) continue;
                Container chest = chestAt(level, chestPos);
                if (chest == null) continue;
                int slot = findContainerSlot(chest, stack -> predicate.test(stack)
                        && this.canPickUpSupply(stack));
                if (slot < 0) continue;
                matchingChests++;
                if (!this.canReachBlockTarget(level, chestPos)) {
                    unreachableMatches++;
                    continue;
                }
                LOGGER.debug("[Cook {}][STORAGE-FALLBACK] type={} storageArea=#{} chest={} distance={} | Kitchen supply unavailable; using general Storage",
                        this.recruit.m_20148_(), supplyType, area.id(), chestPos,
                        Math.sqrt(this.cookStorageReferenceDistanceSqr(area)));
                return chestPos;
            }
        }
        // The retry delay is set only after a miss, so a successful scan can run again on the next
        // search.
        int retryTick = this.recruit.f_19797_ + STORAGE_FALLBACK_RETRY_TICKS;
        if (fuelSupply) this.nextFuelStorageFallbackScanTick = retryTick;
        else this.nextRawStorageFallbackScanTick = retryTick;
        LOGGER.debug("[Cook {}][STORAGE-FALLBACK-MISS] type={} allStorageAreas={} permittedForCook={} nearbyWithin32={} matchingChests={} unreachableMatching={} kitchen=#{} workerPos={} retryInTicks={}",
                this.recruit.m_20148_(), supplyType, allStorage.size(), areas.size(),
                orderedAreas.size(), matchingChests, unreachableMatches,
                this.kitchen != null ? this.kitchen.id() : -1,
                this.recruit.m_20183_(), STORAGE_FALLBACK_RETRY_TICKS);
        return null;
    }

    /**
     * Horizontal squared distance between area centres, ignoring height; without a Kitchen it is
     * measured from the recruit to the area centre offset by half a block.
     */
    private double cookStorageReferenceDistanceSqr(WorkAreaSavedData.WorkArea area) {
        if (this.kitchen != null) {
            double dx = area.centerX() - this.kitchen.centerX();
            double dz = area.centerZ() - this.kitchen.centerZ();
            return dx * dx + dz * dz;
        }
        double dx = area.centerX() + 0.5D - this.recruit.m_20185_();
        double dz = area.centerZ() + 0.5D - this.recruit.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Returns null unless the position passes m_46805_, holds one of the two furnace block types
     * and has an AbstractFurnaceBlockEntity.
     */
    private AbstractFurnaceBlockEntity furnaceAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return null;
        if (!level.m_8055_(pos).m_60713_(Blocks.f_50094_)
                && !level.m_8055_(pos).m_60713_(Blocks.f_50619_)) return null;
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof AbstractFurnaceBlockEntity furnace ? furnace : null;
    }

    Container chestAt(ServerLevel level, BlockPos pos) {
        return WorkerChestUtil.getChestContainer(level, pos);
    }

    /**
     * Repeats passes until one moves nothing: the primary supply is taken (planned raw in full, or
     * fuel up to the cap), then the secondary, and in raw mode any other raw food once planned raw
     * is carried. A visit that moves nothing backs off the chest.
     */
    private int takeCookSuppliesFromChest(ServerLevel level, BlockPos chestPos, boolean rawFirst) {
        java.util.function.Predicate<ItemStack> primary =
                rawFirst ? this::matchesPlannedRaw : this::isFuel;
        java.util.function.Predicate<ItemStack> secondary =
                rawFirst ? this::isFuel : this::isRawFood;
        int primaryMoved = 0;
        int secondaryMoved = 0;
        int moved;
        do {
            int firstMoved;
            int secondMoved;
            if (rawFirst) {
                firstMoved = this.takeAllMatchingFromChest(level, chestPos, primary);
                // Fuel pickup stays within the carried-fuel cap.
                secondMoved = this.takeMatchingFromChestUpTo(
                        level, chestPos, secondary, this.remainingFuelPickupCapacity());
            } else {
                firstMoved = this.takeMatchingFromChestUpTo(
                        level, chestPos, primary, this.remainingFuelPickupCapacity());
                secondMoved = this.takeAllMatchingFromChest(level, chestPos, secondary);
            }
            int freshRaw = rawFirst && this.hasInRecruit(this::matchesPlannedRaw)
                    ? this.takeAllMatchingFromChest(level, chestPos, this::isRawFood) : 0;
            primaryMoved += firstMoved + freshRaw;
            secondaryMoved += secondMoved;
            moved = firstMoved + secondMoved + freshRaw;
        } while (moved > 0);
        int rawMoved = rawFirst ? primaryMoved : secondaryMoved;
        int fuelMoved = rawFirst ? secondaryMoved : primaryMoved;
        int totalMoved = rawMoved + fuelMoved;
        if (totalMoved == 0) this.backOffChest(chestPos);
        LOGGER.debug("[Cook {}][CHEST-BULK-SUPPLY] chest={} priority={} rawMoved={} fuelMoved={} totalMoved={} rawCarried={} fuelCarried={}",
                this.recruit.m_20148_(), chestPos, rawFirst ? "RAW" : "FUEL",
                rawMoved, fuelMoved, totalMoved, this.countRecruit(this::isRawFood),
                this.countRecruit(this::isFuel));
        return totalMoved;
    }

    /**
     * Delegates to CookInventoryBudget with the current carried fuel count and the 32-item cap.
     */
    private int remainingFuelPickupCapacity() {
        return CookInventoryBudget.remainingFuelCapacity(
                this.countRecruit(this::isFuel), MAX_CARRIED_FUEL_ITEMS);
    }

    /**
     * A stack is worth picking up only if it is non-empty, fuel still fits under the cap, and the
     * recruit can hold at least one item of it.
     */
    private boolean canPickUpSupply(ItemStack stack) {
        return !stack.m_41619_()
                && (!this.isFuel(stack) || this.remainingFuelPickupCapacity() > 0)
                && this.recruit.canStoreAtLeastOne(stack);
    }
    /**
     * Surplus per carried slot, index 0 being the main hand and index i storage slot i - 1. Raw
     * and cooked food are never surplus; fuel, villager food and safe rations keep the amount the
     * budget allows; any other item is surplus in full.
     */
    private int[] surplusCounts() {
        int[] counts = new int[this.recruit.getStorage().getSlots() + 1];
        CookInventoryBudget budget = new CookInventoryBudget(MAX_CARRIED_FUEL_ITEMS, 12, 8);
        for (int slot = 0; slot < counts.length; slot++) {
            ItemStack stack = this.carriedStack(slot);
            if (stack.m_41619_() || this.isRawFood(stack)
                    || COOKED_FOODS.contains(stack.m_41720_())) continue;
            if (this.isFuel(stack)) counts[slot] = budget.surplusFuel(stack.m_41613_());
            else if (this.isVillagerFood(stack))
                counts[slot] = budget.surplusShareable(stack.m_41613_());
            else if (this.recruit.isSafeFoodItem(stack))
                counts[slot] = budget.surplusRations(stack.m_41613_());
            else counts[slot] = stack.m_41613_();
        }
        return counts;
    }

    /**
     * Slot 0 is the main hand; slot n reads storage slot n - 1, the layout shared by surplusCounts
     * and consumeCarried.
     */
    private ItemStack carriedStack(int slot) {
        return slot == 0 ? this.recruit.m_21205_() : this.recruit.getStorage().getStackInSlot(slot - 1);
    }

    /**
     * Each copy carries only the surplus count, so chest acceptance is tested against what would
     * actually be stored.
     */
    private List<ItemStack> surplusStacks() {
        int[] counts = this.surplusCounts();
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < counts.length; slot++) {
            if (counts[slot] <= 0) continue;
            ItemStack copy = this.carriedStack(slot).m_41777_();
            copy.m_41764_(counts[slot]);
            result.add(copy);
        }
        return result;
    }

    private List<ItemStack> carriedStacks(java.util.function.Predicate<ItemStack> predicate) {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot <= this.recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = this.carriedStack(slot);
            if (!stack.m_41619_() && predicate.test(stack)) result.add(stack);
        }
        return result;
    }

    /**
     * Storage areas that allow the Cook within 32 blocks of the Kitchen are tried nearest first; a
     * chest qualifies when it is unblocked, reachable and accepts at least one of the given
     * stacks.
     */
    private BlockPos findStorageChestAccepting(ServerLevel level, List<ItemStack> stacks) {
        UUID ownerUuid = this.recruit.getOwnerUUID();
        if (stacks.isEmpty() || ownerUuid == null || this.recruit.m_20194_() == null) return null;
        com.nortavex.workarea.StorageAreaConfigSavedData config =
                com.nortavex.workarea.StorageAreaConfigSavedData.get(this.recruit.m_20194_());
        String dimension = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> areas = WorkAreaSavedData.get(this.recruit.m_20194_())
                .getAreas(ownerUuid, dimension).stream()
                .filter(area -> area.type() == WorkAreaType.STORAGE)
                .filter(area -> config.getOrCreate(ownerUuid, area.id())
                        .allows(com.nortavex.entity.RecruitProfession.COOK))
                .filter(area -> this.cookStorageReferenceDistanceSqr(area) <= MAX_STORAGE_DISTANCE_SQR)
                .sorted(Comparator.comparingDouble(this::cookStorageReferenceDistanceSqr))
                .toList();
        for (WorkAreaSavedData.WorkArea area : areas) {
            for (BlockPos chestPos : this.findChests(level, area)) {
                if (this.isKitchenChestTemporarilyBlocked(chestPos)) continue;
                Container chest = chestAt(level, chestPos);
                if (chest != null && stacks.stream().anyMatch(stack -> containerCanAccept(chest, stack))
                        && this.canReachBlockTarget(level, chestPos))
                    return chestPos;
            }
        }
        return null;
    }

    /**
     * Each slot offers a copy trimmed to its surplus; only what the chest took is removed from the
     * recruit. If nothing moved, or the chest is missing, it is backed off.
     */
    private void storeSurplus(ServerLevel level, BlockPos chestPos) {
        Container chest = chestAt(level, chestPos);
        int total = 0;
        if (chest != null) {
            int[] counts = this.surplusCounts();
            for (int slot = 0; slot < counts.length; slot++) {
                if (counts[slot] <= 0) continue;
                ItemStack carried = this.carriedStack(slot);
                ItemStack offered = carried.m_41777_();
                offered.m_41764_(counts[slot]);
                ItemStack remainder = insertIntoContainer(chest, offered);
                int moved = counts[slot] - remainder.m_41613_();
                if (moved <= 0) continue;
                if (slot == 0) this.recruit.m_21205_().m_41774_(moved);
                else this.recruit.getStorage().extractItem(slot - 1, moved, false);
                total += moved;
            }
            if (total > 0) chest.m_6596_();
        }
        if (total == 0) this.backOffChest(chestPos);
        LOGGER.debug("[Cook {}][SURPLUS-STORE] chest={} moved={} fuelCarried={} remainingSurplus={}",
                this.recruit.m_20148_(), chestPos, total, this.countRecruit(this::isFuel),
                java.util.Arrays.stream(this.surplusCounts()).sum());
    }

    /**
     * A 100-tick block, half the 200 ticks applied after a stalled approach.
     */
    private void backOffChest(BlockPos chestPos) {
        if (chestPos != null) {
            this.blockedKitchenChestsUntil.put(
                    chestPos.m_7949_(), this.recruit.f_19797_ + 100);
        }
    }

    private int takeAllMatchingFromChest(ServerLevel level, BlockPos chestPos,
            java.util.function.Predicate<ItemStack> predicate) {
        return this.takeMatchingFromChestUpTo(level, chestPos, predicate, Integer.MAX_VALUE);
    }

    /**
     * Pulls matching stacks slot by slot until maximumItems is reached; asking for 20 from slots
     * of 12 and 16 takes 12 then 8. Whatever the recruit cannot hold goes back to the same slot,
     * merges with a matching stack, or spreads to other slots.
     */
    private int takeMatchingFromChestUpTo(ServerLevel level, BlockPos chestPos,
            java.util.function.Predicate<ItemStack> predicate, int maximumItems) {
        if (maximumItems <= 0) return 0;
        Container chest = chestAt(level, chestPos);
        if (chest == null) {
            LOGGER.debug("[Cook {}][CHEST] no container at {}", this.recruit.m_20148_(), chestPos);
            return 0;
        }
        int total = 0;
        for (int slot = 0; slot < chest.m_6643_() && total < maximumItems; slot++) {
            ItemStack source = chest.m_8020_(slot);
            if (source.m_41619_() || !predicate.test(source)) continue;
            int request = Math.min(source.m_41613_(), maximumItems - total);
            // During Kitchen supply tasks each pull also respects the potato reserve.
            if (this.mode == Mode.TAKE_KITCHEN_RAW || this.mode == Mode.TAKE_KITCHEN_FUEL)
                request = Math.min(request, this.kitchenCookingAvailability(level, chestPos, source));
            if (request <= 0) continue;
            ItemStack pulled = chest.m_7407_(slot, request);
            if (pulled.m_41619_()) continue;

            int requested = pulled.m_41613_();
            ItemStack remainder = this.recruit.insertIntoStorage(pulled);
            int moved = requested - remainder.m_41613_();
            total += moved;
            if (!remainder.m_41619_()) {
                ItemStack existing = chest.m_8020_(slot);
                if (existing.m_41619_()) {
                    chest.m_6836_(slot, remainder);
                } else if (ItemStack.m_150942_(existing, remainder)) {
                    existing.m_41769_(remainder.m_41613_());
                } else {
                    ItemStack unfitted = remainder.m_41777_();
                    for (int replacement = 0; replacement < chest.m_6643_()
                            && !unfitted.m_41619_(); replacement++) {
                        ItemStack replacementStack = chest.m_8020_(replacement);
                        if (replacementStack.m_41619_()) {
                            chest.m_6836_(replacement, unfitted);
                            unfitted = ItemStack.f_41583_;
                        } else if (ItemStack.m_150942_(replacementStack, unfitted)) {
                            int room = Math.min(replacementStack.m_41741_(), chest.m_6893_()) - replacementStack.m_41613_();
                            if (room > 0) {
                                int transfer = Math.min(room, unfitted.m_41613_());
                                replacementStack.m_41769_(transfer);
                                unfitted.m_41774_(transfer);
                            }
                        }
                    }
                }
            }
        }
        if (total > 0) chest.m_6596_();
        return total;
    }

    /**
     * Takes up to amount from the first matching slot; an unstored remainder is returned only to
     * that slot, either into an empty slot or onto a matching stack.
     */
    private boolean takeFromChest(ServerLevel level, BlockPos chestPos,
            java.util.function.Predicate<ItemStack> predicate, int amount) {
        Container chest = chestAt(level, chestPos);
        if (chest == null) { LOGGER.debug("[Cook {}][CHEST] no container at {}", this.recruit.m_20148_(), chestPos); return false; }
        int slot = findContainerSlot(chest, predicate);
        if (slot < 0) { LOGGER.debug("[Cook {}][CHEST] no matching material at {}", this.recruit.m_20148_(), chestPos); return false; }
        ItemStack source = chest.m_8020_(slot);
        int taken = Math.min(amount, source.m_41613_());
        ItemStack pulled = chest.m_7407_(slot, taken);
        if (pulled.m_41619_()) return false;
        ItemStack remainder = this.recruit.insertIntoStorage(pulled);
        if (!remainder.m_41619_()) {
            ItemStack existing = chest.m_8020_(slot);
            if (existing.m_41619_()) chest.m_6836_(slot, remainder);
            else if (ItemStack.m_150942_(existing, remainder)) existing.m_41769_(remainder.m_41613_());
        }
        chest.m_6596_();
        int moved = pulled.m_41613_() - remainder.m_41613_();
        LOGGER.debug("[Cook {}][CHEST-TAKE] chest={} item={} moved={} requested={}", this.recruit.m_20148_(), chestPos, pulled.m_41720_(), moved, amount);
        return moved > 0;
    }

    /**
     * Refuses when the input holds food that is not raw or differs from the planned item. A
     * successful COOK_BATCH_COOKING roll adds one extra item. The main hand is used first, then
     * storage slots, until the planned count or the furnace capacity is reached.
     */
    private void insertRawBatchIntoFurnace(ServerLevel level) {
        AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, this.furnacePos);
        if (furnace == null) return;
        ItemStack currentInput = furnace.m_8020_(0);
        if (!currentInput.m_41619_() && (!this.isRawFood(currentInput)
                || (this.plannedRawItem != null && !currentInput.m_150930_(this.plannedRawItem)))) return;

        int requested = Math.max(1, this.plannedRawAmount);
        if (this.recruit.rollSkill(RecruitSkill.COOK_BATCH_COOKING)) requested++;
        int inserted = 0;
        ItemStack held = this.recruit.m_21205_();
        if (!held.m_41619_() && this.matchesPlannedRaw(held) && furnace.m_7013_(0, held))
            inserted += this.moveRawStackIntoFurnaceInput(furnace, held, requested - inserted);
        for (int slot = 0; slot < this.recruit.getStorage().getSlots() && inserted < requested; slot++) {
            ItemStack stack = this.recruit.getStorage().getStackInSlot(slot);
            if (stack.m_41619_() || !this.matchesPlannedRaw(stack) || !furnace.m_7013_(0, stack)) continue;
            int capacity = this.furnaceInputCapacity(furnace, stack);
            int toMove = Math.min(requested - inserted, Math.min(stack.m_41613_(), capacity));
            if (toMove <= 0) continue;
            ItemStack existing = furnace.m_8020_(0);
            if (existing.m_41619_()) {
                ItemStack moving = stack.m_41777_();
                moving.m_41764_(toMove);
                furnace.m_6836_(0, moving);
            } else {
                existing.m_41769_(toMove);
            }
            this.recruit.getStorage().extractItem(slot, toMove, false);
            inserted += toMove;
        }
        if (inserted > 0) {
            furnace.m_6596_();
            LOGGER.debug("[Cook {}][FURNACE-RAW-BATCH] furnace={} item={} moved={} planned={} finalInput={}x{}",
                    this.recruit.m_20148_(), this.furnacePos, this.plannedRawItem, inserted,
                    requested, furnace.m_8020_(0).m_41720_(), furnace.m_8020_(0).m_41613_());
        } else {
            LOGGER.debug("[Cook {}][FURNACE-RAW-BATCH] failed furnace={} item={} planned={} rawCarried={}",
                    this.recruit.m_20148_(), this.furnacePos, this.plannedRawItem, requested, this.countRecruit(this::isRawFood));
        }
    }

    /**
     * Shrinks the source stack itself, which is how the main-hand stack is consumed without an
     * extraction call.
     */
    private int moveRawStackIntoFurnaceInput(AbstractFurnaceBlockEntity furnace, ItemStack source, int requested) {
        if (requested <= 0 || source.m_41619_()) return 0;
        int capacity = this.furnaceInputCapacity(furnace, source);
        int toMove = Math.min(requested, Math.min(source.m_41613_(), capacity));
        if (toMove <= 0) return 0;
        ItemStack existing = furnace.m_8020_(0);
        if (existing.m_41619_()) {
            ItemStack moving = source.m_41777_();
            moving.m_41764_(toMove);
            furnace.m_6836_(0, moving);
        } else {
            existing.m_41769_(toMove);
        }
        source.m_41774_(toMove);
        return toMove;
    }

    /**
     * A different item in the input slot leaves no room; with 60 of the same item and a slot limit
     * of 64, 4 more fit.
     */
    private int furnaceInputCapacity(AbstractFurnaceBlockEntity furnace, ItemStack stack) {
        ItemStack existing = furnace.m_8020_(0);
        if (!existing.m_41619_() && !ItemStack.m_150942_(existing, stack)) return 0;
        int slotMax = Math.min(stack.m_41741_(), furnace.m_6893_());
        return Math.max(0, slotMax - (existing.m_41619_() ? 0 : existing.m_41613_()));
    }

    /**
     * The planned fill is removed before any check, so a fill is attempted at most once even if
     * the furnace has changed. The main hand is used first, then storage, with each move allowed a
     * COOK_FUEL_SAVER roll.
     */
    private void insertFuelBatchIntoFurnace(ServerLevel level) {
        CookFuelBatch.Fill planned = this.fuelBatch.remove(this.furnacePos);
        AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, this.furnacePos);
        if (planned == null || furnace == null || !this.isRawFood(furnace.m_8020_(0))) return;

        int inserted = 0;
        ItemStack held = this.recruit.m_21205_();
        if (this.isFuel(held) && ItemStack.m_150942_(held, planned.material())) {
            inserted += CookFuelBatch.moveStack(
                    furnace, held, planned.amount(),
                    () -> this.recruit.rollSkill(RecruitSkill.COOK_FUEL_SAVER),
                    held::m_41774_);
        }
        for (int slot = 0; slot < this.recruit.getStorage().getSlots() && inserted < planned.amount(); slot++) {
            ItemStack stack = this.recruit.getStorage().getStackInSlot(slot);
            if (!this.isFuel(stack) || !ItemStack.m_150942_(stack, planned.material())) continue;
            int extractedSlot = slot;
            inserted += CookFuelBatch.moveStack(
                    furnace, stack, planned.amount() - inserted,
                    () -> this.recruit.rollSkill(RecruitSkill.COOK_FUEL_SAVER),
                    count -> this.recruit.getStorage().extractItem(extractedSlot, count, false));
        }

        LOGGER.debug("[Cook {}][FURNACE-INSERT] furnace={} slot=1 item={} count={} planned={} fuelCarried={} batch=true",
                this.recruit.m_20148_(), this.furnacePos, planned.material().m_41720_(),
                inserted, planned.amount(), this.countRecruit(this::isFuel));
    }

    /**
     * False for unloaded positions and for block states without the lit property.
     */
    private boolean isFurnaceLit(ServerLevel level, BlockPos pos) {
        if (pos == null || !level.m_46805_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_61138_(BlockStateProperties.f_61443_)
                && state.m_61143_(BlockStateProperties.f_61443_);
    }

    /**
     * Inserts a copy of the output and removes only what the recruit held, so a full inventory
     * leaves the rest in the furnace. Experience is the amount taken clamped to 1 to 3, and a
     * COOK_MEAL_YIELD roll adds one bonus item, dropped if it does not fit.
     */
    private void takeFurnaceOutput(ServerLevel level) {
        AbstractFurnaceBlockEntity furnace = this.furnaceAt(level, this.furnacePos);
        if (furnace == null) return;
        ItemStack output = furnace.m_8020_(2);
        if (output.m_41619_()) return;
        ItemStack copy = output.m_41777_();
        ItemStack remainder = this.recruit.insertIntoStorage(copy);
        int taken = copy.m_41613_() - remainder.m_41613_();
        if (taken > 0) {
            furnace.m_7407_(2, taken);
            // Experience per collection is capped at 3.
            this.recruit.awardExperience(Math.max(1, Math.min(3, taken)), "work:cooking");
            if (this.recruit.rollSkill(RecruitSkill.COOK_MEAL_YIELD)) {
                ItemStack bonus = output.m_41777_();
                bonus.m_41764_(1);
                ItemStack bonusRemainder = this.recruit.insertIntoStorage(bonus);
                if (!bonusRemainder.m_41619_()) this.recruit.spawnWorkDrop(level, this.furnacePos, bonusRemainder);
            }
            furnace.m_6596_();
        }
    }

    /**
     * Offers copies of the main hand and each matching storage stack, removing only what the chest
     * took; a missing chest or nothing stored backs the chest off.
     */
    private void putRecruitItemsIntoChest(ServerLevel level, BlockPos chestPos, java.util.function.Predicate<ItemStack> predicate) {
        Container chest = chestAt(level, chestPos);
        if (chest == null) {
            this.backOffChest(chestPos);
            return;
        }
        int moved = 0;
        ItemStack held = this.recruit.m_21205_();
        if (!held.m_41619_() && predicate.test(held)) {
            ItemStack remainder = insertIntoContainer(chest, held.m_41777_());
            int stored = held.m_41613_() - remainder.m_41613_();
            if (stored > 0) {
                held.m_41774_(stored);
                moved += stored;
            }
        }
        for (int slot = 0; slot < this.recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = this.recruit.getStorage().getStackInSlot(slot);
            if (stack.m_41619_() || !predicate.test(stack)) continue;
            ItemStack remainder = insertIntoContainer(chest, stack.m_41777_());
            int stored = stack.m_41613_() - remainder.m_41613_();
            if (stored <= 0) continue;
            this.recruit.getStorage().extractItem(slot, stored, false);
            moved += stored;
        }
        if (moved > 0) {
            chest.m_6596_();
            LOGGER.debug("[Cook {}][CHEST-BATCH-STORE] chest={} moved={} in one interaction",
                    this.recruit.m_20148_(), chestPos, moved);
        } else {
            this.backOffChest(chestPos);
        }
    }

    /**
     * Works on a copy and returns what did not fit: empty slots take up to the stack or container
     * limit, matching stacks are topped up, and slots that reject the item are skipped.
     */
    private static ItemStack insertIntoContainer(Container container, ItemStack stack) {
        ItemStack remaining = stack.m_41777_();
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            if (!container.m_7013_(slot, remaining)) continue;
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) {
                int moveCount = Math.min(remaining.m_41613_(), Math.min(remaining.m_41741_(), container.m_6893_()));
                ItemStack placed = remaining.m_41777_();
                placed.m_41764_(moveCount);
                container.m_6836_(slot, placed);
                remaining.m_41774_(moveCount);
            } else if (ItemStack.m_150942_(existing, remaining)) {
                int maximum = Math.min(existing.m_41741_(), container.m_6893_());
                int moveCount = Math.min(remaining.m_41613_(), maximum - existing.m_41613_());
                if (moveCount > 0) {
                    existing.m_41769_(moveCount);
                    remaining.m_41774_(moveCount);
                }
            }
        }
        return remaining;
    }

    /** Return true when at least one item of the stack fits into the container. */
    private static boolean containerCanAccept(Container container, ItemStack stack) {
        if (container == null || stack == null || stack.m_41619_()) return false;
        ItemStack remainder = insertIntoContainerSimulation(container, stack.m_41777_());
        return remainder.m_41613_() < stack.m_41613_();
    }

    /**
     * Mirrors insertIntoContainer step by step without changing the container, so acceptance
     * checks match a real insertion.
     */
    private static ItemStack insertIntoContainerSimulation(Container container, ItemStack stack) {
        ItemStack remaining = stack.m_41777_();
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            if (!container.m_7013_(slot, remaining)) continue;
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) {
                int moveCount = Math.min(remaining.m_41613_(), Math.min(remaining.m_41741_(), container.m_6893_()));
                remaining.m_41774_(moveCount);
            } else if (ItemStack.m_150942_(existing, remaining)) {
                int maximum = Math.min(existing.m_41741_(), container.m_6893_());
                remaining.m_41774_(Math.max(0, Math.min(remaining.m_41613_(), maximum - existing.m_41613_())));
            }
        }
        return remaining;
    }

    /**
     * Returns -1 when the container is null or no non-empty stack matches.
     */
    private int findContainerSlot(Container container, java.util.function.Predicate<ItemStack> predicate) {
        if (container == null) return -1;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && predicate.test(stack)) return slot;
        }
        return -1;
    }


    private boolean hasInRecruit(java.util.function.Predicate<ItemStack> predicate) {
        return this.recruit.hasMainHandOrStorageItem(predicate);
    }

    /**
     * The main hand wins over storage; the empty stack means no match.
     */
    private ItemStack firstRecruitStack(java.util.function.Predicate<ItemStack> predicate) {
        ItemStack main = this.recruit.m_21205_();
        if (!main.m_41619_() && predicate.test(main)) return main;
        int slot = this.recruit.findStorageSlot(predicate);
        return slot < 0 ? ItemStack.f_41583_ : this.recruit.getStorage().getStackInSlot(slot);
    }

    /**
     * Adds the main hand and every storage slot.
     */
    private int countRecruit(java.util.function.Predicate<ItemStack> predicate) {
        int total = 0;
        ItemStack main = this.recruit.m_21205_();
        if (!main.m_41619_() && predicate.test(main)) total += main.m_41613_();
        for (int slot = 0; slot < this.recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = this.recruit.getStorage().getStackInSlot(slot);
            if (!stack.m_41619_() && predicate.test(stack)) total += stack.m_41613_();
        }
        return total;
    }

    private boolean isRawFood(ItemStack stack) { return stack != null && !stack.m_41619_() && RAW_FOODS.contains(stack.m_41720_()); }
    /**
     * A fuel item must pass the furnace fuel test m_58399_ and not be in DISALLOWED_COOK_FUELS.
     */
    private boolean isFuel(ItemStack stack) { return stack != null && !stack.m_41619_() && !DISALLOWED_COOK_FUELS.contains(stack.m_41720_()) && net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.m_58399_(stack); }
    /**
     * Workers may receive cooked foods as well as villager foods.
     */
    private boolean isShareableFood(ItemStack stack) { return stack != null && !stack.m_41619_() && (COOKED_FOODS.contains(stack.m_41720_()) || VILLAGER_FOODS.contains(stack.m_41720_())); }
    private boolean isVillagerFood(ItemStack stack) { return stack != null && !stack.m_41619_() && VILLAGER_FOODS.contains(stack.m_41720_()); }

    /** Hand one item of shareable food to the worker, from the first carried stack that transfers. */
    private void giveFoodToWorker(com.nortavex.entity.RecruitEntity recipient) {
        for (int slot = 0; slot <= this.recruit.getStorage().getSlots(); slot++) {
            ItemStack candidate = this.carriedStack(slot);
            if (!this.isShareableFood(candidate)) continue;
            Item shared = candidate.m_41720_();
            int finalSlot = slot;
            // Only one item is moved per hand-over; the loop stops at the first stack that
            // transfers.
            int moved = KitchenFood.transfer(candidate, 1,
                    recipient::insertIntoStorage,
                    amount -> this.consumeCarried(finalSlot, amount));
            if (moved > 0) {
                this.recruit.triggerWorkAnimation(this.recruit.adjustWorkTicks(10));
                LOGGER.debug("[Cook {}][UNIT-FOOD] recipient={} item={} amount={}",
                        this.recruit.m_20148_(), recipient.m_20148_(), shared, moved);
                return;
            }
        }
    }

    /** Offer every carried stack to the villager's inventory. */
    private void giveFoodToVillager(net.minecraft.world.entity.npc.Villager recipient) {
        int moved = 0;
        for (int slot = 0; slot <= this.recruit.getStorage().getSlots(); slot++) {
            int finalSlot = slot;
            moved += KitchenFood.giveVillager(this.carriedStack(slot),
                    recipient.m_35311_(), recipient.m_35311_()::m_19173_,
                    amount -> this.consumeCarried(finalSlot, amount));
        }
        if (moved > 0) {
            this.recruit.triggerWorkAnimation(this.recruit.adjustWorkTicks(10));
            LOGGER.debug("[Cook {}][VILLAGER-FOOD] recipient={} amount={} foodPoints={} breedingReady={}",
                    this.recruit.m_20148_(), recipient.m_20148_(), moved,
                    KitchenFood.foodPoints(recipient.m_35311_()),
                    recipient.m_35506_());
        }
        // Reported served even when nothing moved, so KitchenVillagerVisitors can update the
        // villager's visit either way.
        if (recipient.m_9236_() instanceof ServerLevel level)
            KitchenVillagerVisitors.served(level, recipient);
    }

    /**
     * Uses the same slot layout as carriedStack: 0 for the main hand, n for storage slot n - 1.
     */
    private void consumeCarried(int slot, int amount) {
        if (slot == 0) this.recruit.m_21205_().m_41774_(amount);
        else this.recruit.getStorage().extractItem(slot - 1, amount, false);
    }

    /**
     * Only for the two chest block types checked here; a different chest shown open is closed
     * first, and reopening the same chest does nothing. Each part gets a block event with value 1
     * and an open sound.
     */
    private void openChestVisual(ServerLevel level, BlockPos pos) {
        if (pos == null || !level.m_46805_(pos)) return;
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50325_)) return;
        if (this.openedChestPos != null && !this.openedChestPos.equals(pos)) this.closeChestVisual(level);
        if (this.openedChestPos != null && this.openedChestPos.equals(pos)) return;
        this.openedChestPos = pos.m_7949_();
        for (BlockPos part : this.chestVisualParts(level, pos)) {
            BlockState partState = level.m_8055_(part);
            level.m_7696_(part, partState.m_60734_(), 1, 1);
        }
        level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 0.9F + this.recruit.m_217043_().m_188501_() * 0.1F);
        LOGGER.debug("[Cook {}][CHEST-OPEN] chest={} mode={}", this.recruit.m_20148_(), pos, this.mode);
    }

    /**
     * The field is cleared before the checks, so a chest that was removed or unloaded is not
     * closed again later.
     */
    private void closeChestVisual(ServerLevel level) {
        if (this.openedChestPos == null) return;
        BlockPos pos = this.openedChestPos;
        this.openedChestPos = null;
        if (!level.m_46805_(pos)) return;
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50325_)) return;
        for (BlockPos part : this.chestVisualParts(level, pos)) {
            BlockState partState = level.m_8055_(part);
            level.m_7696_(part, partState.m_60734_(), 1, 0);
        }
        level.m_5594_(null, pos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5F, 0.9F + this.recruit.m_217043_().m_188501_() * 0.1F);
        LOGGER.debug("[Cook {}][CHEST-CLOSE] chest={}", this.recruit.m_20148_(), pos);
    }

    /**
     * The chest itself plus the first horizontal neighbour with the same block, so both halves of
     * a double chest animate.
     */
    private List<BlockPos> chestVisualParts(ServerLevel level, BlockPos pos) {
        List<BlockPos> parts = new ArrayList<>();
        parts.add(pos.m_7949_());
        BlockState state = level.m_8055_(pos);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos other = pos.m_121945_(side);
            if (!level.m_46805_(other)) continue;
            BlockState otherState = level.m_8055_(other);
            if (otherState.m_60734_() != state.m_60734_()) continue;
            parts.add(other.m_7949_());
            break;
        }
        return parts;
    }

    /**
     * Requires a living recruit with the COOK profession, a WORK order and permission to work
     * right now.
     */
    private boolean isCookWorking() {
        return this.recruit.m_6084_()
                && this.recruit.getRecruitProfession() == RecruitProfession.COOK
                && this.recruit.getRecruitOrder() == RecruitOrder.WORK
                && this.recruit.canPerformProfessionWorkNow();
    }

    /**
     * Ends the current task: closes the chest visual, stops moving, clears task, recipient and
     * planned raw fields, and delays the next search by the scaled cooldown. The Kitchen, furnace
     * lists and fuel plan are kept.
     */
    private void finishTask() {
        if (this.recruit.m_9236_() instanceof ServerLevel level) this.closeChestVisual(level);
        this.recruit.m_21573_().m_26573_();
        this.mode = null;
        this.workBlock = null;
        this.standPos = null;
        this.targetEntity = null;
        this.pendingGiveTarget = null;
        this.actionTicks = 0;
        this.stalledPathTicks = 0;
        this.lastTargetDistanceSqr = Double.MAX_VALUE;
        this.plannedRawItem = null;
        this.plannedRawAmount = 1;
        this.nextSearchTick = this.recruit.f_19797_ + this.recruit.adjustWorkTicks(SEARCH_COOLDOWN);
    }

    /**
     * Drops everything tied to the Kitchen, including cached positions and the fuel plan, so the
     * next search starts from a fresh resolveKitchen.
     */
    private void clearTask() {
        if (this.recruit.m_9236_() instanceof ServerLevel level) this.closeChestVisual(level);
        this.kitchen = null;
        this.kitchenConfig = null;
        this.furnacePositions.clear();
        this.kitchenChestPositions.clear();
        this.fuelBatch.clear();
        this.fuelBatchKitchenId = -1;
        this.furnacePos = null;
        this.kitchenChestPos = null;
        this.mode = null;
        this.workBlock = null;
        this.standPos = null;
        this.targetEntity = null;
        this.pendingGiveTarget = null;
        this.plannedRawItem = null;
        this.plannedRawAmount = 1;
        this.stalledPathTicks = 0;
        this.lastTargetDistanceSqr = Double.MAX_VALUE;
    }

    /**
     * Visits every block of the inclusive bounds; a 10 by 5 by 10 area means 500 positions for
     * each call.
     */
    private static void forEachAreaBlock(WorkAreaSavedData.WorkArea area, java.util.function.Consumer<BlockPos> consumer) {
        for (int x = area.minX(); x <= area.maxX(); x++) for (int y = area.minY(); y <= area.maxY(); y++)
            for (int z = area.minZ(); z <= area.maxZ(); z++) consumer.accept(new BlockPos(x, y, z));
    }
}
