/*
 * Runs an animal-pen work routine for one recruit. m_8036_ rate-limits a scan of the owner's
 * animal pens, nearest first, and picks a single task: cull another species, breed, thin the herd,
 * milk, shear or throw an egg. It stores that task in the active fields and in mode. m_8056_
 * equips the tool or stages feed and starts the approach; m_8037_ walks, counts action ticks and
 * then fires one action method, while m_8045_ re-checks pen, config, target and supplies between
 * calls. m_8041_ puts held items away and clears the task; a stalled or overlong task puts the
 * animal, and sometimes the pen, on a retry list that later scans skip until it expires.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.AnimalPenAnimalType;
import com.nortavex.workarea.AnimalPenConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * One instance per recruit, holding at most one task at a time: one pen, one config, one animal
 * type, one mode and at most one target animal.
 */
public class AnimalFarmerWorkGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 122;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Compared against squared distances: 6.25 is 2.5 squared, so the recruit only acts on a
     * target within 2.5 units.
     */
    private static final double INTERACT_REACH_SQR = 6.25D;
    /**
     * Squared radius for mate checks: 64 is 8 squared, so only animals within 8 units of a
     * candidate count as its possible mates.
     */
    private static final double BREED_MATE_SEARCH_SQR = 64.0D;
    /**
     * Squared radius 4, that is 2 units around the cached work stand or pen center, at which
     * feeding starts and eggs may be thrown.
     */
    private static final double PEN_CENTER_READY_SQR = 4.0D;
    /**
     * These base counts go through recruit.adjustWorkTicks wherever they set action length or
     * search cooldown, so the effective count can differ per recruit.
     */
    private static final int ACTION_TICKS = 10;
    private static final int SEARCH_COOLDOWN_TICKS = 10;
    /**
     * The task is abandoned once the recruit has not moved 0.5 units for more than this many
     * counter steps.
     */
    private static final int WORK_STALL_TIMEOUT_TICKS = 200;
    /**
     * Upper bound on time spent approaching; it restarts whenever the recruit is in reach, so it
     * only limits time spent not yet able to act.
     */
    private static final int WORK_TASK_TIMEOUT_TICKS = 1200;
    /**
     * How long a blocked animal or pen is skipped after a task on it is abandoned.
     */
    private static final int BLOCKED_TASK_RETRY_TICKS = 200;
    /**
     * 20 * 60 = 1200; canMilk compares this against the difference between level.m_46467_ and the
     * stored milk time.
     */
    private static final long MILK_COOLDOWN_TICKS = 20L * 60L;
    /**
     * Key in the animal's persistent data that holds the level time of its last milking.
     */
    private static final String LAST_MILK_TIME = "NortaVexLastMilkTime";

    private final RecruitEntity recruit;
    /**
     * Animal UUID mapped to the counter value from which the animal may be picked again;
     * findPenTask drops entries whose value is reached.
     */
    private final Map<java.util.UUID, Integer> blockedAnimalRetryTicks = new HashMap<>();
    /**
     * Pen id mapped to the counter value from which the whole pen may be scanned again; it expires
     * the same way as the animal map.
     */
    private final Map<Integer, Integer> blockedPenRetryTicks = new HashMap<>();
    /**
     * The task fields are set together by setTask or setEggTask and cleared in m_8041_;
     * targetAnimal stays null in THROW_EGG mode.
     */
    private Animal targetAnimal;
    private WorkAreaSavedData.WorkArea activePen;
    private AnimalPenConfigSavedData.Config activeConfig;
    private AnimalPenAnimalType activeAnimalType;
    private Mode mode;
    /**
     * Consecutive in-reach calls counted towards the adjusted ACTION_TICKS; it is reset to 0
     * whenever reach or a clear line is lost.
     */
    private int actionTicks;
    /**
     * Counter value before which m_8036_ refuses to scan; each finished action pushes it forward
     * by the adjusted SEARCH_COOLDOWN_TICKS.
     */
    private int nextSearchTick;
    /**
     * Breeding runs in two phases: walk to the pen center with feed stowed, then equip feed and
     * approach the animal. This flag is true in the second phase.
     */
    private boolean feedingStartedAtCenter;
    /**
     * Set when the task is done or has to stop; m_8045_ then returns false.
     */
    private boolean taskFinished;
    /**
     * Cached standing block near the pen center, chosen by moveTowardPenCenter; it is cleared when
     * the pen record changes or a task starts.
     */
    private BlockPos penWorkStand;
    /**
     * Last position at which movement was seen, with the counter value of that moment, used for
     * the stall timeout.
     */
    private Vec3 lastProgressPosition;
    private int lastProgressTick;
    /**
     * Counter value when the task started or when the recruit was last in reach, used for
     * WORK_TASK_TIMEOUT_TICKS.
     */
    private int taskStartTick;
    // Storage slot that holds the previous main-hand item while feed is held for breeding;
    // -1 when no slot is reserved.
    private int feedingSourceSlot = -1;

    /**
     * Returns feedingSourceSlot, the storage slot currently holding the swapped-out main-hand
     * item, or -1 while no swap is outstanding.
     */
    public int getReservedStorageSlot() {
        return feedingSourceSlot;
    }
    /**
     * Starts at -100 so the first SUPPLY-WAIT log is allowed as soon as the counter is at 0 or
     * above; later logs are at least 100 apart.
     */
    private int lastSupplyDebugTick = -100;

    /**
     * One-shot flags: each complaint is shown once and may only repeat after a scan no longer sees
     * its cause, or after resetNotices.
     */
    private boolean missingFoodNotified;
    private boolean missingAxeNotified;
    private boolean missingBucketNotified;
    private boolean missingShearsNotified;
    private boolean overcrowdedNotified;
    /**
     * Throttles the BREED-CAP debug line in the same way as lastSupplyDebugTick.
     */
    private int lastBreedCapDebugTick = -100;

    /**
     * Declares MOVE and LOOK through m_7021_, the flag set this goal passes for itself.
     */
    public AnimalFarmerWorkGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The DistantUnitOptimizer gate comes first, so a throttled recruit neither scans nor
        // resets its notices.
        if (!com.nortavex.diagnostic.DistantUnitOptimizer.shouldRun(recruit, com.nortavex.diagnostic.DistantUnitOptimizer.Workload.WORK))
            return false;
        // While the recruit is not a working animal farmer, or is not in a ServerLevel, the
        // notices are reset so each complaint can show again once work resumes.
        if (!isAnimalFarmerWorking() || !(recruit.m_9236_() instanceof ServerLevel level)) {
            this.resetNotices();
            return false;
        }
        // Scans happen at most once per adjusted cooldown; the next allowed time is set before the
        // scan, so a scan that finds nothing also waits.
        if (recruit.f_19797_ < this.nextSearchTick) return false;
        this.nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
        return this.findPenTask(level);
    }

    @Override
    public boolean m_8045_() {
        // Re-checked between calls; any false here ends the task, and m_8041_ then clears it.
        if (!com.nortavex.diagnostic.DistantUnitOptimizer.mayContinue(recruit, com.nortavex.diagnostic.DistantUnitOptimizer.Workload.WORK))
            return false;
        if (!this.isAnimalFarmerWorking() || !(recruit.m_9236_() instanceof ServerLevel level)) return false;
        // All task fields must be set; a task marked finished or half-cleared ends here.
        if (this.taskFinished || activePen == null || activeConfig == null || activeAnimalType == null || mode == null)
            return false;
        // Reloads the pen record and its config, so removing the pen, dropping the worker,
        // changing the animal type or turning off the mode's toggle ends the task.
        if (!this.refreshActivePen(level)) return false;
        // Egg mode has no target animal, so it only needs a chicken pen with product enabled and
        // an egg in hand or storage.
        if (mode == Mode.THROW_EGG) {
            return activeAnimalType == AnimalPenAnimalType.CHICKEN && activeConfig.product() && this.hasEggAvailable();
        }
        // The target must still be inside the pen and pass m_6084_; a breed, milk or shear target
        // must also still match the pen's animal type.
        if (targetAnimal == null || !isInside(activePen, targetAnimal) || !targetAnimal.m_6084_()) return false;
        if (mode != Mode.SLAUGHTER && !activeAnimalType.matches(targetAnimal)) return false;
        // While the worker is still outside the pen, only its supply for the mode is checked; the
        // target rules are checked again once it is inside.
        if (!AnimalFarmerGateGoal.isWorkerInsideArea(recruit, activePen)) {
            return switch (mode) {
                case BREED -> this.hasFoodAvailable(targetAnimal);
                case SLAUGHTER -> this.hasAxeAvailable();
                case MILK -> this.hasBucketAvailable();
                case SHEAR -> this.hasShearsAvailable();
                case THROW_EGG -> this.hasEggAvailable();
            };
        }
        // Inside the pen every mode also re-checks its target rules, for example a breed target
        // must still have a mate nearby, and a cow must still be off its milk cooldown.
        return switch (mode) {
            case BREED -> this.isValidBreedTarget(level, activePen, activeAnimalType, targetAnimal)
                    && this.hasFoodAvailable(targetAnimal);
            case SLAUGHTER -> this.isValidSlaughterTarget(level, targetAnimal) && this.hasAxeAvailable();
            case MILK -> this.isAdult(targetAnimal) && this.canMilk(level, targetAnimal) && this.hasBucketAvailable();
            case SHEAR -> targetAnimal instanceof Sheep sheep && this.isAdult(sheep) && sheep.m_6220_()
                    && this.hasShearsAvailable();
            case THROW_EGG -> true;
        };
    }

    @Override
    public void m_8056_() {
        // Per-task timing and phase state starts fresh, and the stall and overall timers both
        // start at the current counter value.
        this.actionTicks = 0;
        this.feedingStartedAtCenter = false;
        this.taskFinished = false;
        this.penWorkStand = null;
        this.lastProgressPosition = recruit.m_20182_();
        this.lastProgressTick = recruit.f_19797_;
        this.taskStartTick = recruit.f_19797_;
        // If the worker is outside the pen this only starts the entry and returns; m_8037_ keeps
        // retrying entry on later calls.
        if (!this.ensureInsideActivePenForWork()) return;
        if (mode == Mode.THROW_EGG) {
            // Eggs are stowed for the walk; equipEgg only runs once the recruit stands at the pen
            // center.
            recruit.stowMainHandItem(stack -> stack.m_150930_(Items.f_42521_));
            this.moveTowardPenCenter();
            return;
        }
        if (targetAnimal == null) return;
        if (mode == Mode.BREED) {
            // Feed is also stowed for the first phase; m_8037_ equips it only once the pen center
            // is reached.
            this.stowFeedingMaterial();
            this.moveTowardPenCenter();
            return;
        }
        // Slaughter, milk and shear equip their tool at once and head straight for the target.
        switch (mode) {
            case SLAUGHTER -> this.equipAxe();
            case MILK -> this.equipBucket();
            case SHEAR -> this.equipShears();
            default -> {
            }
        }
        this.moveToTarget();
    }

    @Override
    public void m_8041_() {
        recruit.m_21573_().m_26573_();
        // Releases any gate passage the gate goal was handling for this pen.
        if (activePen != null) AnimalFarmerGateGoal.cancelPenEntry(recruit, activePen.id());
        // Only a breed task stages feed in the main hand.
        if (this.mode == Mode.BREED) this.stowFeedingMaterial();
        // Puts away any axe, bucket, shears, egg or configured feed still held.
        this.stowIdleWorkItem();
        this.targetAnimal = null;
        this.activePen = null;
        this.activeConfig = null;
        this.activeAnimalType = null;
        this.mode = null;
        this.actionTicks = 0;
        this.feedingStartedAtCenter = false;
        this.taskFinished = false;
        this.penWorkStand = null;
        this.lastProgressPosition = null;
        // The swap was undone above, so the reservation is cleared.
        this.feedingSourceSlot = -1;
        // Keeps at least 5 counter steps before the next scan, without shortening a longer
        // cooldown that an action already set.
        this.nextSearchTick = Math.max(this.nextSearchTick, recruit.f_19797_ + 5);
    }

    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level))
        {return;}
        // A task that is finished or whose pen no longer checks out is marked finished, and
        // m_8045_ then ends it.
        if (this.taskFinished || !this.refreshActivePen(level)) {
            this.taskFinished = true;
            return;
        }
        // Moving at least 0.5 units (0.25 squared) resets the stall timer. A recruit that shifts
        // only 0.3 units between checks is still counted as stalled.
        if (this.lastProgressPosition == null || recruit.m_20182_().m_82557_(this.lastProgressPosition) >= 0.25D) {
            this.lastProgressPosition = recruit.m_20182_();
            this.lastProgressTick = recruit.f_19797_;
        }
        // Example: with taskStartTick at 1000, the task is abandoned at counter value 2201,
        // because 1201 > 1200, unless reach reset the start time before then.
        if (recruit.f_19797_ - this.lastProgressTick > WORK_STALL_TIMEOUT_TICKS
                || recruit.f_19797_ - this.taskStartTick > WORK_TASK_TIMEOUT_TICKS) {
            // The pen is also put on the retry list when the worker never got inside, when
            // throwing eggs, or when breeding had not yet reached the center. Otherwise only the
            // animal is skipped.
            this.abandonBlockedTask(!AnimalFarmerGateGoal.isWorkerInsideArea(recruit, activePen)
                    || mode == Mode.THROW_EGG
                    || (mode == Mode.BREED && !feedingStartedAtCenter));
            return;
        }
        // Work is deferred each call until the worker is inside the pen and no gate passage is in
        // progress.
        if (!this.ensureInsideActivePenForWork()) return;
        if (mode == Mode.THROW_EGG) {
            this.tickThrowEgg(level);
            return;
        }
        if (targetAnimal == null) return;
        // First breeding phase: keep feed stowed and walk to the center or the cached stand.
        // Navigation is only reissued when m_26571_ reports true or on every 10th counter value.
        if (mode == Mode.BREED && !feedingStartedAtCenter) {
            this.stowFeedingMaterial();
            if (!this.isAtPenCenter()) {
                this.actionTicks = 0;
                if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 10 == 0) this.moveTowardPenCenter();
                return;
            }
            // The center was reached but no feed is found in hand or storage.
            if (!this.equipFoodFor(targetAnimal)) {
                this.notifyMissingFood();
                LOGGER.debug("[Animal Farmer {}][FEED-DEPLETED] ran out of feed after reaching "
                                + "Animal Pen #{} center | target={} -> yielding for supply scan",
                        recruit.m_20148_(),
                        activePen != null ? activePen.id() : -1,
                        targetAnimal != null ? targetAnimal.m_20148_() : null);
                // Drop the target so the next search can look for feed again.
                targetAnimal = null;
                return;
            }
            // Second phase starts: feed is held and the recruit heads for the target animal on
            // this same call.
            feedingStartedAtCenter = true;
            this.moveToTarget();
        }
        // Tools are re-equipped every call because the hand can change; if the tool is gone, the
        // target is dropped and m_8045_ then fails.
        boolean equipped = switch (mode) {
            case BREED, THROW_EGG -> true;
            case SLAUGHTER -> this.equipAxe();
            case MILK -> this.equipBucket();
            case SHEAR -> this.equipShears();
        };
        if (!equipped) {
            targetAnimal = null;
            return;
        }
        recruit.m_21563_().m_24960_(targetAnimal, 10.0F, recruit.m_8132_());
        // Acting needs both reach and a clear interaction line. When breeding from inside the pen,
        // fenceBreeding is passed through to hasClearEntityInteraction.
        boolean inReach = recruit.m_20280_(targetAnimal) <= INTERACT_REACH_SQR;
        boolean fenceBreeding = mode == Mode.BREED && AnimalFarmerGateGoal.isWorkerInsideArea(recruit, activePen);
        boolean clearInteraction = RecruitPathingUtil.hasClearEntityInteraction(level, recruit, targetAnimal, fenceBreeding);
        // Out of reach or blocked: the action count restarts and the path is refreshed at the same
        // rate as in the first phase.
        if (!inReach || !clearInteraction) {
            this.actionTicks = 0;
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 10 == 0) this.moveToTarget();
            return;
        }
        // Both timers restart while in reach, so the timeouts only measure time spent failing to
        // get in reach.
        this.lastProgressTick = recruit.f_19797_;
        this.taskStartTick = recruit.f_19797_;
        recruit.m_21573_().m_26573_();
        // Example: if adjustWorkTicks(10) returns 10, the animation starts on the 1st in-reach
        // call and the action fires on the 10th.
        int actionTicks = recruit.adjustWorkTicks(ACTION_TICKS);
        if (++this.actionTicks < actionTicks) {
            if (this.actionTicks == 1) {
                recruit.triggerWorkAnimation(recruit.adjustWorkTicks(12));
            }
            return;
        }
        this.actionTicks = 0;
        // THROW_EGG never reaches this switch because egg mode returns earlier through
        // tickThrowEgg.
        switch (mode) {
            case BREED -> this.feedTarget(level);
            case SLAUGHTER -> this.slaughterTarget(level);
            case MILK -> this.milkTarget(level);
            case SHEAR -> this.shearTarget(level);
        }
    }

    /**
     * All four conditions must hold: the recruit passes m_6084_, is an animal farmer, has the WORK
     * order, and canPerformProfessionWorkNow allows it.
     */
    private boolean isAnimalFarmerWorking() {
        return recruit.m_6084_()
                && recruit.getRecruitProfession() == RecruitProfession.ANIMAL_FARMER
                && recruit.getRecruitOrder() == RecruitOrder.WORK
                && recruit.canPerformProfessionWorkNow();
    }

    /**
     * Walks the allowed pens nearest first and returns on the first task found. Per pen the order
     * is: cull other species, breed, thin over-cap adults, then the product task. When a tool or
     * feed is missing and a permitted storage holds it, the rest of that pen is skipped.
     */
    private boolean findPenTask(ServerLevel level) {
        java.util.UUID ownerId = recruit.getOwnerUUID();
        // No owner or no server means no pen data can be read.
        if (ownerId == null || recruit.m_20194_() == null) {return false;}
        String dimensionId = level.m_46472_().m_135782_().toString();
        // Expired retry entries are dropped here, so skipped animals and pens come back on the
        // first scan after their time.
        blockedAnimalRetryTicks.entrySet().removeIf(entry -> entry.getValue() <= recruit.f_19797_);
        blockedPenRetryTicks.entrySet().removeIf(entry -> entry.getValue() <= recruit.f_19797_);
        List<WorkAreaSavedData.WorkArea> pens = new ArrayList<>();
        // Only animal pens that list this worker and are not on the retry list are kept.
        for (WorkAreaSavedData.WorkArea pen : WorkAreaSavedData.get(recruit.m_20194_()).getAreas(ownerId, dimensionId)) {
            if (pen.type() == WorkAreaType.ANIMAL_PEN && pen.allowsWorker(recruit.m_20148_())
                    && !blockedPenRetryTicks.containsKey(pen.id())) {
                pens.add(pen);
            }
        }
        // Sorted by squared distance from the recruit to a point one above the pen's base, at the
        // center of its center column.
        pens.sort(java.util.Comparator.comparingDouble(this::distanceToAreaSqr));
        // Each flag records whether a notice cause was seen anywhere in this scan; flags never
        // seen are cleared after the loop.
        boolean missingFoodSeen = false;
        boolean missingAxeSeen = false;
        boolean missingBucketSeen = false;
        boolean missingShearsSeen = false;
        boolean overcrowdedSeen = false;
        AnimalPenConfigSavedData configData = AnimalPenConfigSavedData.get(recruit.m_20194_());
        for (WorkAreaSavedData.WorkArea pen : pens) {
            AnimalPenConfigSavedData.Config config = configData.getOrCreate(ownerId, pen.id());
            int effectiveMaxAnimals = AnimalPenConfigSavedData.effectiveMaxAnimals(config);
            AnimalPenAnimalType animalType = AnimalPenAnimalType.byId(config.selectedAnimalId());
            List<Animal> all = this.allAnimalsInPen(level, pen);
            // configured holds every live animal in the pen that matches the pen's type, and
            // adults holds those that pass isAdult.
            List<Animal> configured = all.stream().filter(animalType::matches).toList();
            List<Animal> adults = configured.stream().filter(animalType::matches).filter(AnimalFarmerWorkGoal::isAdult).toList();
            int adultCount = adults.size();
            // Overcrowding only shows a notice and does not change the task. Example: with a cap
            // of 4, eight or more adults trigger it.
            if (adultCount >= effectiveMaxAnimals * 2) {
                overcrowdedSeen = true;
                this.notifyOvercrowded();
            }
            // Culling picks the nearest adult of another type that fails m_27593_ and is not on
            // the retry list.
            if (config.slaughter()) {
                Animal wrongAnimal = all.stream()
                        .filter(AnimalFarmerWorkGoal::isAdult)
                        .filter(animal -> !animalType.matches(animal))
                        .filter(animal -> !animal.m_27593_())
                        .filter(this::isAvailableTaskTarget)
                        .min(java.util.Comparator.comparingDouble(recruit::m_20280_)).orElse(null);
                if (wrongAnimal != null) {
                    if (this.hasAxeAvailable()) {
                        missingAxeNotified = false;
                        setTask(pen, config, animalType, Mode.SLAUGHTER, wrongAnimal);
                        return true;
                    }
                    // With no axe, and none in a permitted storage either, the scan falls through
                    // to breeding and the other tasks of the same pen.
                    missingAxeSeen = true;
                    this.notifyMissingAxe();
                    // A permitted storage still holds an axe: move on to the next pen.
                    if (RecruitStorageGoal.hasPermittedStorageItem(level, recruit,
                            stack -> stack.m_41720_() instanceof AxeItem)) { continue; }
                }
            }
            // Example: 6 configured chickens with 4 passing m_27593_ give 6 + 2 = 8, plus any
            // slots ManagedEggHatchService has reserved for the pen.
            final int chickenPopulation = animalType == AnimalPenAnimalType.CHICKEN
                    ? effectiveChickenPopulation(configured)
                            + ManagedEggHatchService.reservedSlots(level, pen)
                    : 0;
            boolean chickenBreedingCapped = animalType == AnimalPenAnimalType.CHICKEN
                    && chickenPopulation >= effectiveMaxAnimals;
            // The cap log is throttled to one line per 100 counter steps; its pendingBirths value
            // is computed again for the log only.
            if (chickenBreedingCapped
                    && recruit.f_19797_ - lastBreedCapDebugTick >= 100) {
                lastBreedCapDebugTick = recruit.f_19797_;
                LOGGER.debug("[Animal Farmer {}][BREED-CAP] "
                        + "Animal Pen #{} chickenPopulation={} pendingBirths={} effectivePopulation={} "
                        + "cap={} -> breeding paused",
                        recruit.m_20148_(),
                        pen.id(),
                        configured.size(),
                        pendingChickenBirths(configured),
                        chickenPopulation,
                        effectiveMaxAnimals);
            }
            // Chickens are judged by their effective population; other types pass
            // configured.size(), which breedingAllowed does not use for them.
            if (breedingAllowed(animalType, config.breed(), config.slaughter(),
                    adultCount, animalType == AnimalPenAnimalType.CHICKEN
                            ? chickenPopulation : configured.size(),
                    effectiveMaxAnimals)) {
                // Candidates that already have a mate passing m_27593_ nearby sort first, since
                // false sorts before true; ties go to the nearest.
                List<Animal> mateableTargets = adults.stream()
                        .filter(animal -> isValidBreedTarget(pen, animalType, animal, configured))
                    .filter(this::isAvailableTaskTarget)
                    .sorted(java.util.Comparator
                            .comparing((Animal animal) -> !hasInLoveMateNearby(animalType, animal, configured))
                            .thenComparingDouble(recruit::m_20280_)).toList();
                if (!mateableTargets.isEmpty()) {
                    // The first candidate, in that order, for which feed is in hand or storage
                    // becomes the breed target.
                    Animal food = mateableTargets.stream().filter(this::hasFoodAvailable).findFirst().orElse(null);
                    if (food != null) {
                        missingFoodNotified = false;
                        setTask(pen, config, animalType, Mode.BREED, food);
                        return true;
                    }
                    missingFoodSeen = true;
                    this.notifyMissingFood();
                    // A permitted storage still holds feed for the first candidate: move on to the next pen.
                    final Animal supplyProbe = mateableTargets.get(0);
                    final boolean carriedFeedSeen = RecruitStorageGoal.hasPermittedStorageItem(level, recruit,
                            supplyProbe::m_6898_);
                    // The supply log is throttled to one line per 100 counter steps.
                    if (recruit.f_19797_ - lastSupplyDebugTick >= 100) {
                        lastSupplyDebugTick = recruit.f_19797_;
                        LOGGER.debug("[Animal Farmer {}][SUPPLY-WAIT] "
                                        + "Animal Pen #{} breeding candidates={} no carried feed | "
                                        + "storageHasReachableFeed={}",
                                recruit.m_20148_(), pen.id(), mateableTargets.size(),
                                carriedFeedSeen);
                    }
                    // When no storage holds feed for the first candidate, the scan goes on to
                    // thinning and product tasks in this pen.
                    if (carriedFeedSeen) { continue; }
                }
            }
            // Thinning only runs when slaughter is enabled and the adult count is over the cap; it
            // takes the nearest eligible adult.
            if (config.slaughter() && adultCount > effectiveMaxAnimals) {
                Animal target = adults.stream()
                        .filter(animal -> !animal.m_27593_())
                    .filter(this::isAvailableTaskTarget)
                        .min(java.util.Comparator.comparingDouble(recruit::m_20280_)).orElse(null);
                if (target != null) {
                    if (this.hasAxeAvailable()) {
                        missingAxeNotified = false;
                        setTask(pen, config, animalType, Mode.SLAUGHTER, target);
                        return true;
                    }
                    missingAxeSeen = true;
                    this.notifyMissingAxe();
                    // A permitted storage still holds an axe: move on to the next pen.
                    if (RecruitStorageGoal.hasPermittedStorageItem(level, recruit,
                            stack -> stack.m_41720_() instanceof AxeItem)) { continue; }
                }
            }
            if (config.product()) {
                // Milking is chosen by the type's product label rather than by the enum value; the
                // candidate must be an adult off its milk cooldown.
                if (animalType.productLabel().equals("Milk")) {
                    Animal cow = adults.stream().filter(animal -> this.canMilk(level, animal))
                            .filter(this::isAvailableTaskTarget)
                            .min(java.util.Comparator.comparingDouble(recruit::m_20280_)).orElse(null);
                    if (cow != null) {
                        if (this.hasBucketAvailable()) {
                            missingBucketNotified = false;
                            setTask(pen, config, animalType, Mode.MILK, cow);
                            return true;
                        }
                        missingBucketSeen = true;
                        this.notifyMissingBucket();
                    }
                } else if (animalType == AnimalPenAnimalType.SHEEP) {
                    // Only adult sheep whose m_6220_ returns true are shearing candidates.
                    Animal sheep = adults.stream().filter(animal -> animal instanceof Sheep s && s.m_6220_())
                            .filter(this::isAvailableTaskTarget)
                            .min(java.util.Comparator.comparingDouble(recruit::m_20280_)).orElse(null);
                    if (sheep != null) {
                        if (this.hasShearsAvailable()) {
                            missingShearsNotified = false;
                            setTask(pen, config, animalType, Mode.SHEAR, sheep);
                            return true;
                        }
                        missingShearsSeen = true;
                        this.notifyMissingShears();
                    }
                } else if (animalType == AnimalPenAnimalType.CHICKEN
                        && !chickenBreedingCapped
                        && this.hasEggAvailable()) {
                    setEggTask(pen, config);
                    return true;
                }
            }
        }
        // A notice that was not seen in this scan is re-armed, so it can show again if its cause
        // returns.
        if (!missingFoodSeen) {
            missingFoodNotified = false;
        }
        if (!missingAxeSeen) {
            missingAxeNotified = false;
        }
        if (!missingBucketSeen) {
            missingBucketNotified = false;
        }
        if (!missingShearsSeen) {
            missingShearsNotified = false;
        }
        if (!overcrowdedSeen) {
            overcrowdedNotified = false;
        }
        return false;
    }

    /** Begin a single egg-throwing action into a chicken-product pen. */
    private void setEggTask(WorkAreaSavedData.WorkArea pen,
            AnimalPenConfigSavedData.Config config) {
        this.activePen = pen;
        this.activeConfig = config;
        this.activeAnimalType = AnimalPenAnimalType.CHICKEN;
        this.mode = Mode.THROW_EGG;
        // Egg mode acts on the pen, not on an animal, so no target is stored.
        this.targetAnimal = null;
        LOGGER.debug("[Animal Farmer {}] THROW_EGG in Animal Pen #{}", recruit.m_20148_(), pen.id());
    }

    /**
     * Stores a task aimed at one animal; the caller has already checked the tool or feed.
     */
    private void setTask(
            WorkAreaSavedData.WorkArea pen,
            AnimalPenConfigSavedData.Config config,
            AnimalPenAnimalType animalType,
            Mode mode,
            Animal target
    ) {
        this.activePen = pen;
        this.activeConfig = config;
        this.activeAnimalType = animalType;
        this.mode = mode;
        this.targetAnimal = target;
        LOGGER.debug("[Animal Farmer {}] {} target {} at {} in Animal Pen #{}",
                recruit.m_20148_(), mode, target.m_6095_(), target.m_20183_(), pen.id());
    }

    /**
     * Distance to the point one block above the pen's base, centered in its center column, is used
     * to order pens.
     */
    private double distanceToAreaSqr(WorkAreaSavedData.WorkArea pen) {
        return recruit.m_20275_(pen.centerX() + 0.5D, pen.baseY() + 1.0D, pen.centerZ() + 0.5D);
    }

    /**
     * An animal is available unless it is still on the retry list.
     */
    private boolean isAvailableTaskTarget(Animal animal) {
        return !blockedAnimalRetryTicks.containsKey(animal.m_20148_());
    }

    /**
     * Called when a timeout fires. The animal, and the pen when penBlocked is true, are skipped
     * for BLOCKED_TASK_RETRY_TICKS; the task is marked finished and the next scan waits one search
     * cooldown.
     */
    private void abandonBlockedTask(boolean penBlocked) {
        int retryTick = recruit.f_19797_ + BLOCKED_TASK_RETRY_TICKS;
        if (targetAnimal != null) blockedAnimalRetryTicks.put(targetAnimal.m_20148_(), retryTick);
        if (penBlocked && activePen != null) blockedPenRetryTicks.put(activePen.id(), retryTick);
        LOGGER.debug("[Animal Farmer {}][WORK-BLOCKED] pen=#{} mode={} target={} workerPos={} | retry after tick {}",
                recruit.m_20148_(), activePen != null ? activePen.id() : -1, mode,
                targetAnimal != null ? targetAnimal.m_20148_() : null, recruit.m_20183_(), retryTick);
        taskFinished = true;
        targetAnimal = null;
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
    }

    /**
     * Reloads the pen by id and fails if it is gone, is no longer an animal pen, no longer allows
     * this worker, or lies in another dimension.
     */
    private boolean refreshActivePen(ServerLevel level) {
        java.util.UUID ownerId = recruit.getOwnerUUID();
        if (ownerId == null || recruit.m_20194_() == null || activePen == null || mode == null) {return false;}
        WorkAreaSavedData.WorkArea latest = WorkAreaSavedData.get(recruit.m_20194_()).findArea(ownerId, activePen.id());
        if (latest == null || latest.type() != WorkAreaType.ANIMAL_PEN
                || !latest.allowsWorker(recruit.m_20148_())
                || !latest.dimension().equals(level.m_46472_().m_135782_().toString())) {
            return false;
        }
        AnimalPenConfigSavedData.Config config = AnimalPenConfigSavedData.get(recruit.m_20194_())
                .getOrCreate(ownerId, latest.id());
        // A change of the pen's selected animal type ends the task, since the target and the feed
        // rules were chosen for the old type.
        if (AnimalPenAnimalType.byId(config.selectedAnimalId()) != activeAnimalType) return false;
        // A changed pen record may have moved, so the cached stand is no longer trusted.
        if (!latest.equals(activePen)) this.penWorkStand = null;
        this.activePen = latest;
        this.activeConfig = config;
        // The mode's toggle must still be on: breed for BREED, slaughter for SLAUGHTER, and
        // product for the three product modes.
        return switch (mode) {
            case BREED -> activeConfig.breed();
            case SLAUGHTER -> activeConfig.slaughter();
            case MILK, SHEAR, THROW_EGG -> activeConfig.product();
        };
    }

    /**
     * Needs slaughter enabled and an adult inside the pen that passes m_6084_ and fails m_213877_
     * and m_27593_.
     */
    private boolean isValidSlaughterTarget(ServerLevel level, Animal animal) {
        if (activePen == null || activeConfig == null || activeAnimalType == null
                || !activeConfig.slaughter() || animal == null || !animal.m_6084_()
                || animal.m_213877_() || !isInside(activePen, animal) || !isAdult(animal)
                || animal.m_27593_()) {
            return false;
        }
        // An animal of another type may always be culled. One of the pen's own type only while the
        // matching adult count is above the cap: for example 5 adults against a cap of 4.
        if (!activeAnimalType.matches(animal)) return true;
        return configuredAnimalsInPen(level, activePen, activeAnimalType).stream()
                .filter(AnimalFarmerWorkGoal::isAdult)
                .count() > AnimalPenConfigSavedData.effectiveMaxAnimals(activeConfig);
    }

    /**
     * Queries animals in the pen's renderBounds and keeps those passing m_6084_, failing m_213877_
     * and passing isInside.
     */
    private List<Animal> allAnimalsInPen(ServerLevel level, WorkAreaSavedData.WorkArea pen) {
        return level.m_6443_(Animal.class, pen.renderBounds(),
                animal -> animal.m_6084_() && !animal.m_213877_() && isInside(pen, animal));
    }

    /**
     * Same query as allAnimalsInPen, narrowed to animals that match the given type.
     */
    private List<Animal> configuredAnimalsInPen(
            ServerLevel level, WorkAreaSavedData.WorkArea pen, AnimalPenAnimalType animalType) {
        return level.m_6443_(Animal.class, pen.renderBounds(),
                animal -> animal.m_6084_() && !animal.m_213877_()
                        && animalType.matches(animal) && isInside(pen, animal));
    }

    /**
     * Counts pairs of in-love adults as births that have not happened yet.
     */
    private static int pendingChickenBirths(List<Animal> chickens) {
        // Only chickens passing m_6084_, failing m_213877_ and m_6162_, and passing m_27593_ are
        // counted.
        if (chickens == null || chickens.isEmpty()) return 0;
        int inLove = 0;
        for (Animal chicken : chickens) {
            if (chicken != null && chicken.m_6084_() && !chicken.m_213877_()
                    && !chicken.m_6162_() && chicken.m_27593_()) inLove++;
        }
        // Integer division: 5 qualifying chickens give 2 pending births, and the odd one has no
        // partner.
        return inLove / 2;
    }

    static int effectiveChickenPopulation(List<Animal> chickens) {
        if (chickens == null || chickens.isEmpty()) return 0;
        // Example: 6 chickens with 3 qualifying give 6 + 1 = 7.
        return chickens.size() + pendingChickenBirths(chickens);
    }

    /**
     * Example: breed and slaughter on, 5 adults, cap 4, so the answer is false. For chickens an
     * effective population of 4 against cap 4 is also false, while 3 is true.
     */
    static boolean breedingAllowed(AnimalPenAnimalType type, boolean breed,
            boolean slaughter, int adultCount, int effectivePopulation, int maxPerPen) {
        return breed
                && (!slaughter || adultCount <= maxPerPen)
                && (type != AnimalPenAnimalType.CHICKEN
                    || effectivePopulation < maxPerPen);
    }

    /**
     * Same cap test findPenTask uses, recomputed from the live pen just before feeding a chicken.
     */
    private boolean chickenBreedingAtCap(
            ServerLevel level,
            WorkAreaSavedData.WorkArea pen,
            AnimalPenConfigSavedData.Config config) {
        if (level == null || pen == null || config == null) return false;
        List<Animal> chickens = configuredAnimalsInPen(level, pen, AnimalPenAnimalType.CHICKEN);
        int effectivePopulation = effectiveChickenPopulation(chickens)
                + ManagedEggHatchService.reservedSlots(level, pen);
        return effectivePopulation >= AnimalPenConfigSavedData.effectiveMaxAnimals(config);
    }

    private static boolean isInside(WorkAreaSavedData.WorkArea pen, Animal animal) {
        // Tests the animal's position against the pen's renderBounds.
        return pen.renderBounds().m_82390_(animal.m_20182_());
    }

    private static boolean isAdult(Animal animal) {
        // A null animal is never an adult; otherwise the m_6162_ check decides.
        return animal != null && !animal.m_6162_();
    }

    /**
     * Convenience wrapper that collects the pen's configured animals first; a null level, pen or
     * type gives false.
     */
    private boolean isValidBreedTarget(
            ServerLevel level,
            WorkAreaSavedData.WorkArea pen,
            AnimalPenAnimalType animalType,
            Animal animal
    ) {
        if (level == null || pen == null || animalType == null) return false;
        return isValidBreedTarget(
                pen,
                animalType,
                animal,
                configuredAnimalsInPen(level, pen, animalType));
    }

    static boolean isValidBreedTarget(
            WorkAreaSavedData.WorkArea pen,
            AnimalPenAnimalType animalType,
            Animal animal,
            List<Animal> configuredAnimals
    ) {
        // The animal must match the type, be an inside adult, have m_146764_ equal to 0, fail
        // m_27593_, pass m_5957_, and have a possible mate nearby.
        return animal != null && animal.m_6084_() && !animal.m_213877_() && animalType.matches(animal)
                && isInside(pen, animal) && isAdult(animal) && animal.m_146764_() == 0
                && !animal.m_27593_()
                && animal.m_5957_() && hasPotentialMateNearby(animalType, animal, configuredAnimals);
    }

    /**
     * A mate counts if it is another animal with the same m_6095_ within 8 units, matching and
     * adult, with m_146764_ equal to 0 and passing either m_27593_ or m_5957_.
     */
    private static boolean hasPotentialMateNearby(AnimalPenAnimalType animalType, Animal animal,
            List<Animal> configuredAnimals) {
        if (animal == null || configuredAnimals == null || configuredAnimals.isEmpty()) return false;
        for (Animal candidate : configuredAnimals) {
            if (candidate == animal || !candidate.m_6084_() || candidate.m_213877_()) continue;
            if (candidate.m_6095_() != animal.m_6095_()) continue;
            if (candidate.m_20280_(animal) > BREED_MATE_SEARCH_SQR) continue;
            if (!animalType.matches(candidate) || !isAdult(candidate)) continue;
            if (candidate.m_146764_() == 0 && (candidate.m_27593_() || candidate.m_5957_())) return true;
        }
        return false;
    }

    /**
     * Stricter than hasPotentialMateNearby: the nearby mate must already pass m_27593_.
     * findPenTask only uses it to order candidates.
     */
    private boolean hasInLoveMateNearby(AnimalPenAnimalType animalType, Animal animal,
            List<Animal> configuredAnimals) {
        if (animal == null || configuredAnimals == null || configuredAnimals.isEmpty()) return false;
        for (Animal candidate : configuredAnimals) {
            if (candidate == animal || !candidate.m_6084_() || candidate.m_213877_()) continue;
            if (candidate.m_6095_() != animal.m_6095_()) continue;
            if (candidate.m_20280_(animal) > BREED_MATE_SEARCH_SQR) continue;
            if (!animalType.matches(candidate) || !isAdult(candidate)) continue;
            if (candidate.m_146764_() == 0 && candidate.m_27593_()) return true;
        }
        return false;
    }

    /**
     * Returns the first non-empty storage slot that m_6898_ accepts for this animal, or -1.
     */
    private int findFoodSlot(Animal animal) {
        if (animal == null) return -1;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (!stack.m_41619_() && animal.m_6898_(stack)) return slot;
        }
        return -1;
    }

    /**
     * Feed counts if it is already held or anywhere in storage.
     */
    private boolean hasFoodAvailable(Animal animal) {
        if (animal == null) return false;
        ItemStack mainHand = recruit.m_21205_();
        if (!mainHand.m_41619_() && animal.m_6898_(mainHand)) return true;
        return this.findFoodSlot(animal) >= 0;
    }

    /**
     * Swaps the feed slot with the main hand. Example: slot 3 holds 12 feed and the hand holds a
     * tool, so afterwards the hand holds the 12 feed, slot 3 holds the tool, and feedingSourceSlot
     * is 3.
     */
    private boolean equipFoodFor(Animal animal) {
        if (animal == null) return false;
        ItemStack mainHand = recruit.m_21205_();
        // Feed already in hand needs no swap, and feedingSourceSlot stays as it is.
        if (!mainHand.m_41619_() && animal.m_6898_(mainHand)) return true;
        int slot = this.findFoodSlot(animal);
        if (slot < 0) return false;
        // Both stacks are copied before being placed, so neither slot ends up sharing an object
        // with the other.
        ItemStack food = recruit.getStorage().getStackInSlot(slot).m_41777_();
        ItemStack previousMainHand = mainHand.m_41777_();
        recruit.getStorage().setStackInSlot(slot, previousMainHand);
        recruit.m_21008_(InteractionHand.MAIN_HAND, food);
        this.feedingSourceSlot = slot;
        return true;
    }

    /**
     * Undoes equipFoodFor. Continuing the example, the 11 remaining feed go back into slot 3 and
     * the tool returns to the hand; an empty remainder is placed back the same way.
     */
    private void stowFeedingMaterial() {
        // Leave the hand alone while the recruit is eating a meal.
        if (recruit.isRecruitEatingMeal()) return;
        // The bounds check covers a storage that has fewer slots than when the swap was made.
        if (feedingSourceSlot >= 0 && feedingSourceSlot < recruit.getStorage().getSlots()) {
            ItemStack remaining = recruit.m_21205_().m_41777_();
            ItemStack previous = recruit.getStorage().getStackInSlot(feedingSourceSlot).m_41777_();
            recruit.getStorage().setStackInSlot(feedingSourceSlot, remaining);
            recruit.m_21008_(InteractionHand.MAIN_HAND, previous);
            feedingSourceSlot = -1;
            return;
        }
        // With no swap recorded, any configured feed in hand is stowed through the recruit.
        recruit.stowMainHandItem(this::isConfiguredFeed);
    }

    /**
     * Fixed feed items per animal type, used for stowing and counting. The switch expression has
     * no default, so it must list every AnimalPenAnimalType constant.
     */
    private boolean isConfiguredFeed(ItemStack stack) {
        if (stack == null || stack.m_41619_() || activeAnimalType == null) return false;
        return switch (activeAnimalType) {
            case COW, SHEEP, GOAT -> stack.m_150930_(Items.f_42405_);
            case PIG -> stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42620_)
                    || stack.m_150930_(Items.f_42732_);
            case CHICKEN -> stack.m_150930_(Items.f_42404_) || stack.m_150930_(Items.f_42733_)
                    || stack.m_150930_(Items.f_42578_) || stack.m_150930_(Items.f_42577_);
            case RABBIT -> stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42677_)
                    || stack.m_150930_(Items.f_41939_);
            case CAMEL -> stack.m_150930_(Items.f_41982_);
            case HORSE -> stack.m_150930_(Items.f_42501_) || stack.m_150930_(Items.f_42405_)
                    || stack.m_150930_(Items.f_42410_) || stack.m_150930_(Items.f_42677_)
                    || stack.m_150930_(Items.f_42436_) || stack.m_150930_(Items.f_42129_);
        };
    }

    /**
     * Adds up configured feed in hand and storage; only the FED debug line uses it.
     */
    private int countConfiguredFeed() {
        int total = 0;
        ItemStack mainHand = recruit.m_21205_();
        if (this.isConfiguredFeed(mainHand)) total += mainHand.m_41613_();
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (this.isConfiguredFeed(stack)) total += stack.m_41613_();
        }
        return total;
    }

    /**
     * The has-checks look at the hand and the storage, while the equip methods rely on
     * ensureMainHandItem to bring a match into the hand.
     */
    private boolean hasAxeAvailable() {
        return recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof AxeItem);
    }

    private boolean equipAxe() {
        return recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof AxeItem);
    }

    private boolean hasBucketAvailable() {
        return recruit.hasMainHandOrStorageItem(stack -> stack.m_150930_(Items.f_42446_));
    }

    private boolean equipBucket() {
        return recruit.ensureMainHandItem(stack -> stack.m_150930_(Items.f_42446_));
    }

    private boolean hasShearsAvailable() {
        return recruit.hasMainHandOrStorageItem(stack -> stack.m_150930_(Items.f_42574_));
    }

    private boolean equipShears() {
        return recruit.ensureMainHandItem(stack -> stack.m_150930_(Items.f_42574_));
    }

    private boolean hasEggAvailable() {
        return recruit.hasMainHandOrStorageItem(stack -> stack.m_150930_(Items.f_42521_));
    }

    private boolean equipEgg() {
        return recruit.ensureMainHandItem(stack -> stack.m_150930_(Items.f_42521_));
    }

    /**
     * Asks the gate goal to get the worker inside first and returns while it is not ready.
     * Otherwise it paths to the cached stand, or else to the center.
     */
    private void moveTowardPenCenter() {
        if (activePen == null) return;
        BlockPos penTarget = this.activePenCenterTarget();
        if (!AnimalFarmerGateGoal.ensureWorkerInsideAreaForTask(recruit, activePen, penTarget)) return;
        var target = this.penWorkStand != null ? this.penWorkStand : penTarget;
        RecruitPathingUtil.SmartPathResult result =
                RecruitPathingUtil.moveToSmart(recruit, Vec3.m_82539_(target), 0.6D);
        BlockPos moved = result.chosen();
        // The block that moveToSmart chose is cached as the stand only if it lies in the pen
        // bounds, within squared distance 18 of the center target (about 4.24 units), and is
        // navigable.
        if (moved != null && recruit.m_9236_() instanceof ServerLevel nearbyServerLevel
                && activePen.renderBounds().m_82390_(Vec3.m_82539_(moved))
                && moved.m_123331_(penTarget) <= 18.0D
                && RecruitPathingUtil.isNavigableStand(nearbyServerLevel, moved)) {
            this.penWorkStand = moved.m_7949_();
        }
    }

    /**
     * Without an active pen, the recruit's own block is returned.
     */
    private BlockPos activePenCenterTarget() {
        if (activePen == null) return recruit.m_20183_();
        return BlockPos.m_274561_(activePen.centerX() + 0.5D,
                activePen.baseY() + 1.0D, activePen.centerZ() + 0.5D);
    }

    /**
     * Returns true only when the worker is inside the pen and the gate goal is not managing its
     * passage. Otherwise it starts or continues entry and returns false.
     */
    private boolean ensureInsideActivePenForWork() {
        if (activePen == null) return false;
        if (AnimalFarmerGateGoal.isWorkerInsideArea(recruit, activePen)) {
            AnimalFarmerGateGoal.ensureWorkerInsideAreaForTask(
                    recruit, activePen, this.activePenCenterTarget());
            return !AnimalFarmerGateGoal.isManagingWorkerPassage(recruit);
        }
        actionTicks = 0;
        // Leaving the pen during breeding restarts the center phase and puts the feed back.
        if (mode == Mode.BREED) {
            feedingStartedAtCenter = false;
            stowFeedingMaterial();
        }
        BlockPos entry = this.activePenCenterTarget();
        AnimalFarmerGateGoal.ensureWorkerInsideAreaForTask(recruit, activePen, entry);
        // The entry log is written only on counter values divisible by 20.
        if (recruit.f_19797_ % 20 == 0) {
            LOGGER.debug("[Animal Farmer {}][WORK-AREA-ENTRY] Animal Pen #{} mode={} workerPos={} "
                            + "entryTarget={} passageManaged={} | work deferred until inside",
                    recruit.m_20148_(), activePen.id(), mode, recruit.m_20183_(), entry,
                    AnimalFarmerGateGoal.isManagingWorkerPassage(recruit));
        }
        return false;
    }

    private boolean isAtPenCenter() {
        if (activePen == null) return false;
        // Uses the cached stand when there is one, and the pen center otherwise.
        BlockPos target = penWorkStand != null ? penWorkStand : this.activePenCenterTarget();
        return recruit.m_20238_(Vec3.m_82539_(target)) <= PEN_CENTER_READY_SQR;
    }

    /**
     * Walks to the pen center and throws one egg item into the chicken pen.
     */
    private void tickThrowEgg(ServerLevel level) {
        // Without any egg, the call does nothing; m_8045_ then ends the task.
        if (activePen == null || !this.hasEggAvailable()) return;
        if (!this.isAtPenCenter()) {
            recruit.stowMainHandItem(stack -> stack.m_150930_(Items.f_42521_));
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 20 == 0) {
                this.moveTowardPenCenter();
            }
            return;
        }
        if (!this.equipEgg()) return;
        Vec3 eggAim = new Vec3(activePen.centerX() + 0.5D,
                activePen.baseY() + 1.25D, activePen.centerZ() + 0.5D);
        // If the center aim point is not clear from here, aim 0.25 above the cached stand instead.
        if (!RecruitPathingUtil.hasClearPointInteraction(level, recruit, eggAim)
                && penWorkStand != null) {
            eggAim = Vec3.m_82539_(penWorkStand).m_82520_(0.0D, 0.25D, 0.0D);
        }
        recruit.m_21563_().m_24950_(eggAim.f_82479_, eggAim.f_82480_, eggAim.f_82481_,
                20.0F, recruit.m_8132_());
        // Still no clear line: the action count restarts and the recruit keeps moving toward the
        // center.
        if (!RecruitPathingUtil.hasClearPointInteraction(level, recruit, eggAim)) {
            this.actionTicks = 0;
            if (recruit.m_21573_().m_26571_() || recruit.f_19797_ % 10 == 0) {
                this.moveTowardPenCenter();
            }
            return;
        }
        // From here the recruit stands and both timers restart; the throw fires after the adjusted
        // ACTION_TICKS.
        recruit.m_21573_().m_26573_();
        this.lastProgressTick = recruit.f_19797_;
        this.taskStartTick = recruit.f_19797_;
        int actionTicks = recruit.adjustWorkTicks(ACTION_TICKS);
        if (++this.actionTicks < actionTicks) {
            if (this.actionTicks == 1) recruit.triggerWorkAnimation(recruit.adjustWorkTicks(12));
            return;
        }
        this.actionTicks = 0;
        this.throwEggIntoPen(level, eggAim);
    }

    private void throwEggIntoPen(ServerLevel level, Vec3 target) {
        // The pen is re-checked just before throwing, because the config may have changed since
        // the last call.
        if (!this.refreshActivePen(level) || activePen == null || activeConfig == null
                || !activeConfig.product() || activeAnimalType != AnimalPenAnimalType.CHICKEN) {
            taskFinished = true;
            return;
        }
        if (!this.equipEgg()) return;
        ItemStack egg = recruit.m_21205_();
        if (!egg.m_150930_(Items.f_42521_)) return;
        ThrownEgg thrownEgg = new ThrownEgg(level, recruit);
        // A hatch slot is reserved before the egg is added to the level. If none is free, the egg
        // stays in inventory and the task ends.
        if (!ManagedEggHatchService.reserve(level, activePen, thrownEgg)) {
            recruit.stowMainHandItem(stack -> stack.m_150930_(Items.f_42521_));
            taskFinished = true;
            return;
        }
        // The aim arcs upward by 0.15 per unit of horizontal distance. Example: 4 units away and 1
        // below gives dy = -1 + 0.6 = -0.4.
        double dx = target.f_82479_ - thrownEgg.m_20185_();
        double dz = target.f_82481_ - thrownEgg.m_20189_();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        double dy = target.f_82480_ - thrownEgg.m_20186_() + horizontalDistance * 0.15D;
        thrownEgg.m_6686_(dx, dy, dz, 1.1F, 0.0F);
        // If the level does not accept the egg, the reservation is released and nothing is
        // consumed.
        if (!level.m_7967_(thrownEgg)) {
            ManagedEggHatchService.release(thrownEgg, level);
            recruit.stowMainHandItem(stack -> stack.m_150930_(Items.f_42521_));
            taskFinished = true;
            return;
        }
        // One egg is taken only after the throw succeeded; leftover eggs are stowed, and an empty
        // stack is replaced by ItemStack.f_41583_.
        egg.m_41774_(1);
        if (egg.m_41619_()) recruit.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        else recruit.stowMainHandItem(stack -> stack.m_150930_(Items.f_42521_));
        recruit.triggerWorkAnimation(recruit.adjustWorkTicks(12));
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
    }

    /**
     * While the gate goal reports it is opening a gate toward the target, no path is issued.
     */
    private void moveToTarget() {
        if (targetAnimal == null) return;
        if (activePen != null
                && AnimalFarmerGateGoal.ensureGateOpenForPenTarget(recruit, activePen, targetAnimal.m_20183_())) {
            return;
        }
        RecruitPathingUtil.moveToSmart(recruit, targetAnimal, 0.6D);
    }

    /**
     * Re-validates everything just before the action, because the animal or the pen may have
     * changed while the action count ran.
     */
    private void feedTarget(ServerLevel level) {
        if (!this.ensureInsideActivePenForWork()) return;
        if (activePen == null || activeAnimalType == null
                || !this.isValidBreedTarget(level, activePen, activeAnimalType, targetAnimal)) {
            targetAnimal = null;
            return;
        }
        // A chicken pen that reached its cap during the approach ends the feed without using any
        // item.
        if (activeAnimalType == AnimalPenAnimalType.CHICKEN
                && chickenBreedingAtCap(level, activePen, activeConfig)) {
            this.stowFeedingMaterial();
            feedingStartedAtCenter = false;
            targetAnimal = null;
            nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
            return;
        }
        if (!this.equipFoodFor(targetAnimal)) {
            this.notifyMissingFood();
            targetAnimal = null;
            return;
        }
        // The held stack is checked again after equipping, in case the hand still holds something
        // m_6898_ rejects.
        ItemStack held = recruit.m_21205_();
        if (held.m_41619_() || !targetAnimal.m_6898_(held)) {
            targetAnimal = null;
            return;
        }
        // One feed item is used unless the ANIMAL_FEED_SAVER roll succeeds; an emptied stack is
        // replaced by ItemStack.f_41583_.
        if (!recruit.rollSkill(RecruitSkill.ANIMAL_FEED_SAVER)) {
            held.m_41774_(1);
            if (held.m_41619_()) recruit.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        // m_27595_ is called on the target with the owner player, and the recruit earns 1
        // experience.
        targetAnimal.m_27595_(recruit.getOwnerPlayer());
        recruit.awardExperience(1, "work:feed");
        recruit.triggerWorkAnimation(recruit.adjustWorkTicks(12));
        LOGGER.debug("[Animal Farmer {}][FED] Animal Pen #{} target={} remainingConfiguredFeed={}",
                recruit.m_20148_(), activePen != null ? activePen.id() : -1,
                targetAnimal.m_20148_(), countConfiguredFeed());
        // Feed goes back before the target is dropped, and the breed phase restarts for the next
        // task.
        this.stowFeedingMaterial();
        feedingStartedAtCenter = false;
        targetAnimal = null;
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
    }

    private void slaughterTarget(ServerLevel level) {
        if (!this.ensureInsideActivePenForWork()) return;
        // The pen and the slaughter rules are re-checked so a herd that fell back to the cap is
        // not thinned further.
        if (!this.refreshActivePen(level) || !this.isValidSlaughterTarget(level, targetAnimal)) {
            targetAnimal = null;
            return;
        }
        if (!this.equipAxe()) {
            this.notifyMissingAxe();
            targetAnimal = null;
            return;
        }
        recruit.triggerWorkAnimation(recruit.adjustWorkTicks(12));
        // The target is kept in a local so the bonus check still has the animal after the m_6469_
        // call.
        Animal doomed = targetAnimal;
        targetAnimal.m_6469_(level.m_269111_().m_269333_(recruit), 1000.0F);
        // Butcher's yield skill: chance of one extra meat drop on top of the normal loot.
        if (!doomed.m_6084_() && recruit.rollSkill(RecruitSkill.ANIMAL_BUTCHERS_YIELD)) {
            ItemStack token = bonusMeatFor(doomed);
            if (!token.m_41619_()) {
                recruit.spawnWorkDrop(level, doomed.m_20185_(), doomed.m_20186_() + 0.4D, doomed.m_20189_(), token, null);
            }
        }
        // Calls m_41622_ with 1 on a held axe, with a callback for the main-hand slot.
        ItemStack mainHand = recruit.m_21205_();
        if (!mainHand.m_41619_() && mainHand.m_41720_() instanceof AxeItem) {
            mainHand.m_41622_(1, recruit, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));
        }
        targetAnimal = null;
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
    }

    /**
     * A stored value of 0 or less counts as never milked. Example: milked at time 5000, it may be
     * milked again from time 6200.
     */
    private boolean canMilk(ServerLevel level, Animal animal) {
        long lastMilk = animal.getPersistentData().m_128454_(LAST_MILK_TIME);
        return lastMilk <= 0L || level.m_46467_() - lastMilk >= MILK_COOLDOWN_TICKS;
    }

    /**
     * After the usual checks, one bucket is used, the result is stored or dropped, and the time is
     * stamped on the cow.
     */
    private void milkTarget(ServerLevel level) {
        if (!this.ensureInsideActivePenForWork()) return;
        if (targetAnimal == null || !targetAnimal.m_6084_()
                || !this.isAdult(targetAnimal) || !this.canMilk(level, targetAnimal)) {
            targetAnimal = null;
            return;
        }
        if (!this.equipBucket()) {
            this.notifyMissingBucket();
            targetAnimal = null;
            return;
        }
        ItemStack bucket = recruit.m_21205_();
        bucket.m_41774_(1);
        if (bucket.m_41619_()) recruit.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Whatever insertIntoStorage cannot hold is dropped 0.5 above the animal, so the product
        // is never lost.
        ItemStack remaining = recruit.insertIntoStorage(new ItemStack(Items.f_42455_));
        if (!remaining.m_41619_()) {
            recruit.spawnWorkDrop(level, targetAnimal.m_20185_(), targetAnimal.m_20186_() + 0.5D,
                    targetAnimal.m_20189_(), remaining, null);
        }
        // Stamping the current level time starts the 1200 cooldown checked by canMilk.
        targetAnimal.getPersistentData().m_128356_(LAST_MILK_TIME, level.m_46467_());
        recruit.awardExperience(2, "work:milk");
        recruit.triggerWorkAnimation(recruit.adjustWorkTicks(12));
        targetAnimal = null;
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
    }

    private void shearTarget(ServerLevel level) {
        if (!this.ensureInsideActivePenForWork()) return;
        // The target must still be a Sheep that passes m_6084_ and m_6220_ and is an adult.
        if (!(targetAnimal instanceof Sheep sheep) || !sheep.m_6084_() || !this.isAdult(sheep) || !sheep.m_6220_()) {
            targetAnimal = null;
            return;
        }
        if (!this.equipShears()) {
            this.notifyMissingShears();
            targetAnimal = null;
            return;
        }
        // m_5851_ is called on the sheep with SoundSource.PLAYERS; a successful
        // ANIMAL_SHEPHERDS_HAND roll adds one wool drop of the sheep's color.
        sheep.m_5851_(SoundSource.PLAYERS);
        recruit.awardExperience(2, "work:shear");
        // Shepherd's hand skill: chance of one extra wool drop.
        if (recruit.rollSkill(RecruitSkill.ANIMAL_SHEPHERDS_HAND)) {
            recruit.spawnWorkDrop(level, sheep.m_20185_(), sheep.m_20186_() + 0.5D,
                    sheep.m_20189_(), woolFor(sheep), null);
        }
        // Calls m_41622_ with 1 on the held shears, with a callback for the main-hand slot.
        ItemStack shears = recruit.m_21205_();
        shears.m_41622_(1, recruit, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));
        recruit.triggerWorkAnimation(recruit.adjustWorkTicks(12));
        targetAnimal = null;
        nextSearchTick = recruit.f_19797_ + recruit.adjustWorkTicks(SEARCH_COOLDOWN_TICKS);
    }

    /** One meat item for the slaughtered species, or an empty stack. */
    private static ItemStack bonusMeatFor(Animal animal) {
        if (animal instanceof Cow) return new ItemStack(Items.f_42579_);
        if (animal instanceof Pig) return new ItemStack(Items.f_42485_);
        if (animal instanceof Chicken) return new ItemStack(Items.f_42581_);
        if (animal instanceof Sheep) return new ItemStack(Items.f_42658_);
        if (animal instanceof Rabbit) return new ItemStack(Items.f_42697_);
        return ItemStack.f_41583_;
    }

    /**
     * Maps the color returned by m_29874_ to one item; any value not listed falls to the default.
     */
    private static ItemStack woolFor(Sheep sheep) {
        return new ItemStack(switch (sheep.m_29874_()) {
            case ORANGE -> Items.f_41871_;
            case MAGENTA -> Items.f_41872_;
            case LIGHT_BLUE -> Items.f_41873_;
            case YELLOW -> Items.f_41874_;
            case LIME -> Items.f_41875_;
            case PINK -> Items.f_41876_;
            case GRAY -> Items.f_41877_;
            case LIGHT_GRAY -> Items.f_41878_;
            case CYAN -> Items.f_41932_;
            case PURPLE -> Items.f_41933_;
            case BLUE -> Items.f_41934_;
            case BROWN -> Items.f_41935_;
            case GREEN -> Items.f_41936_;
            case RED -> Items.f_41937_;
            case BLACK -> Items.f_41938_;
            default -> Items.f_41870_;
        });
    }

    /**
     * Stows every item this goal may have put into the hand: an axe, bucket, shears, egg or
     * configured feed.
     */
    private void stowIdleWorkItem() {
        recruit.stowMainHandItem(stack -> stack.m_41720_() instanceof AxeItem
                || stack.m_150930_(Items.f_42446_)
                || stack.m_150930_(Items.f_42574_)
                || stack.m_150930_(Items.f_42521_)
                || this.isConfiguredFeed(stack));
    }

    private void notifyMissingFood() {
        if (!missingFoodNotified) {
            this.sendOwnerLine("What I'm going to feed them?");
            missingFoodNotified = true;
        }
    }

    private void notifyMissingAxe() {
        if (!missingAxeNotified) {
            this.sendOwnerLine("Should I just punch them?");
            missingAxeNotified = true;
        }
    }

    private void notifyMissingBucket() {
        if (!missingBucketNotified) {
            this.sendOwnerLine("It's hard to hold the milk by hand.");
            missingBucketNotified = true;
        }
    }

    private void notifyMissingShears() {
        if (!missingShearsNotified) {
            this.sendOwnerLine("They won't survive if I grab their wool.");
            missingShearsNotified = true;
        }
    }

    private void notifyOvercrowded() {
        if (!overcrowdedNotified) {
            this.sendOwnerLine("I'm going to level up this way!");
            overcrowdedNotified = true;
        }
    }

    /**
     * Each notice is shown above the recruit's head with 90 as the duration argument.
     */
    private void sendOwnerLine(String line) {
        recruit.showHeadChat(line, 90);
    }

    /**
     * Re-arms all five notices at once, used when the recruit stops being a working animal farmer.
     */
    private void resetNotices() {
        missingFoodNotified = false;
        missingAxeNotified = false;
        missingBucketNotified = false;
        missingShearsNotified = false;
        overcrowdedNotified = false;
    }

    /**
     * The work kinds; refreshActivePen ties each kind to the config toggle that must stay enabled
     * for it.
     */
    enum Mode {
        BREED,
        SLAUGHTER,
        MILK,
        SHEAR,
        THROW_EGG
    }
}
