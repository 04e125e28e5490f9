/*
 * Keeps combat Recruits supplied with food, a weapon for their class, a shield where their class
 * requires one, and armor, all taken from containers inside the owner's upkeep work areas. The
 * Recruit only starts when it is out of combat and has no tactical command. A scan runs at most
 * every 20 ticks. It first equips armor and shields already in storage, works out what is still
 * missing, then picks the nearest container in range that holds a matching item, plus a standing
 * spot beside it. Standing spots are claimed in a static map shared by every instance; a claim
 * lapses unless it is refreshed each tick. While travelling, the goal repaths, swaps stands after
 * path failures or stalls, and abandons with a backoff. On arrival it waits a few ticks, withdraws
 * items, and then either moves on to another container for what is still missing or ends.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.RecruitWeaponCompat;
import com.nortavex.util.WorkerChestUtil;
import com.nortavex.workarea.UpkeepAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class RecruitUpkeepGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 96;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One flag per supply type. The same value filters the container search and is compared before
     * and after servicing to detect whether anything was accepted.
     */
    private record Needs(boolean food, boolean weapon, boolean shield, boolean head, boolean chest, boolean legs, boolean feet) {
        boolean any() {
            return food || weapon || shield || head || chest || legs || feet;
        }
    }
    /**
     * The area id is kept so hasTargetAccess can recheck that the area still exists and still
     * allows this Recruit while it travels.
     */
    private record Target(int areaId, BlockPos container, BlockPos stand) {}
    private record StandSelection(BlockPos stand, boolean canReach) {}
    /**
     * The dimension string is part of the key, so equal coordinates in different dimensions never
     * share a claim.
     */
    private record ReservationKey(String dimension, long standPos) {}
    /**
     * expiresAtTick is compared against level.m_46467_(), not against the Recruit's own tick
     * counter used elsewhere in this goal.
     */
    private record Reservation(UUID recruitId, long expiresAtTick) {}
    private static final int SCAN_INTERVAL_TICKS = 20;
    private static final int INTERACT_TICKS = 8;
    private static final int RESERVATION_TTL_TICKS = 100;
    private static final int PATH_FAILURES_BEFORE_RESELECT = 2;
    private static final int FAILED_PATH_BACKOFF_TICKS = 40;
    private static final int FOOD_TARGET_COUNT = 8;
    /**
     * Compared with a horizontal squared distance to an area's center, so an area counts as in
     * range within 96 blocks on X/Z whatever its height.
     */
    private static final double MAX_UPKEEP_DISTANCE_SQR = 96.0D * 96.0D;
    /**
     * 16 is 4 squared: the Recruit and every candidate stand must be within 4 blocks of the
     * container's center.
     */
    private static final double CONTAINER_REACH_SQR = 16.0D;
    private static final int STALL_SAMPLE_TICKS = 20;
    /**
     * 0.09 is 0.3 squared: moving less than 0.3 blocks between two samples counts as no progress.
     */
    private static final double STALL_MOVE_EPSILON_SQR = 0.09D;
    /**
     * With samples every 20 ticks, 60 means three stalled samples in a row before another stand is
     * tried, and 140 means seven before the trip is abandoned.
     */
    private static final int STALL_RESELECT_TICKS = 60;
    private static final int STALL_ABANDON_TICKS = 140;
    /**
     * 1200 ticks of being out of reach ends a trip even if the Recruit keeps moving.
     */
    private static final int TRIP_HARD_CAP_TICKS = 60 * 20;
    private static final int ABANDON_BACKOFF_TICKS = 400;
    /**
     * Per-instance backoff list: packed container position mapped to the Recruit tick until which
     * the container is skipped. Entries are removed lazily in isTemporarilyUnreachable.
     */
    private final Map<Long, Integer> unreachableUntil = new HashMap<>();
    private Vec3 stallSamplePos;
    private int stallSampleTick;
    private int noProgressTicks;
    private int tripTicks;
    /**
     * Static and shared by all Recruits, so one Recruit's claim blocks every other instance from
     * choosing the same stand.
     */
    private static final Map<ReservationKey, Reservation> STAND_RESERVATIONS = new HashMap<>();
    private final RecruitEntity recruit;
    /**
     * Recruit tick before which the start check refuses to scan; the failure and stop paths push
     * it forward to create backoffs.
     */
    private int nextScanTick;
    private Target target;
    private int interactionTicks;
    private int repathTicks;
    private int consecutivePathFailures;

    /**
     * Drops every claim held by the given id at once, so its stands become free before the
     * time-to-live runs out. Does nothing on a null id.
     */
    public static void forgetRecruit(UUID recruitId) {
        if (recruitId == null || STAND_RESERVATIONS.isEmpty()) {
            return;
        }
        STAND_RESERVATIONS.entrySet().removeIf(entry -> recruitId.equals(entry.getValue().recruitId()));
    }

    public RecruitUpkeepGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Spreads first scans across ticks 1 to 20 so Recruits don't all scan on the same tick.
        // floorMod stays non-negative for negative hashes: a hash of -7 gives 13, so the first
        // scan is at tick 14.
        this.nextScanTick = 1 + Math.floorMod(recruit.m_20148_().hashCode(), SCAN_INTERVAL_TICKS);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Start check: cheap state tests first, then the workload gate, then the costly search
        // only if something is missing.
        if (!(recruit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Riding is allowed only on a Horse; any other vehicle blocks the goal. The 40-tick combat
        // window here is stricter than the 20 ticks required to keep going.
        if (recruit.m_20194_() == null
                || recruit.getOwnerUUID() == null
                || !recruit.getRecruitProfession().isCombat()
                || !recruit.m_6084_()
                || recruit.m_5803_()
                || recruit.m_20202_() != null && !(recruit.m_20202_() instanceof Horse)
                || !recruit.isOutOfCombatFor(40)
                || recruit.getTacticalCommand() != RecruitTacticalCommand.NONE
                || recruit.f_19797_ < nextScanTick) {
            return false;
        }
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.STORAGE)) {
            return false;
        }
        // The next scan time is set before searching, so a search that finds nothing still waits
        // the full interval rather than retrying every tick.
        nextScanTick = recruit.f_19797_ + SCAN_INTERVAL_TICKS;
        // Equipping before computing needs means armor already carried goes straight onto the body
        // and does not start a trip.
        equipExistingStoredSupplies();
        Needs needs = currentNeeds();
        if (!needs.any()) {
            return false;
        }
        Target candidate = findUsefulTarget(level, needs);
        // A candidate whose stand another Recruit holds is not retried with another container now;
        // the next scan tries again.
        if (candidate == null || !reserveTarget(candidate)) {
            return false;
        }
        target = candidate;
        LOGGER.debug("[Upkeep {}][START] rank={} needs={} container={} stand={}",
                recruit.m_20148_(), recruit.getRecruitCombatClass(), needs, target.container(), target.stand());
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The reservation is refreshed even when the remaining checks then fail, and stop releases
        // it right after.
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.STORAGE)) {
            return false;
        }
        if (target != null) {
            refreshReservation();
        }
        // Ends the trip once nothing is missing, when the area stops allowing this Recruit, or
        // when the container block is gone.
        return target != null
                && recruit.m_6084_()
                && !recruit.m_5803_()
                && recruit.getRecruitProfession().isCombat()
                && (recruit.m_20202_() == null || recruit.m_20202_() instanceof Horse)
                && recruit.isOutOfCombatFor(20)
                && recruit.getTacticalCommand() == RecruitTacticalCommand.NONE
                && currentNeeds().any()
                && recruit.m_9236_() instanceof ServerLevel level
                && hasTargetAccess()
                && containerAt(level, target.container()) != null;
    }

    @Override
    public void m_8056_() {
        // Counters are reset here because the same goal instance is reused for every trip.
        interactionTicks = 0;
        repathTicks = 0;
        consecutivePathFailures = 0;
        resetStall();
        moveToTarget();
    }

    @Override
    public void m_8041_() {
        // Stops navigation and releases the claim before clearing target, since releaseReservation
        // needs target to find its key. The next scan waits at least 10 more ticks.
        recruit.getActiveNavigation().m_26573_();
        releaseReservation();
        target = null;
        interactionTicks = 0;
        repathTicks = 0;
        consecutivePathFailures = 0;
        resetStall();
        nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + 10);
    }

    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || target == null) {
            return;
        }
        refreshReservation();
        // Looks at the container's block center while walking and while interacting.
        recruit.m_21563_().m_24946_(target.container().m_123341_() + 0.5D, target.container().m_123342_() + 0.5D, target.container().m_123343_() + 0.5D);
        // Out of reach: the interaction countdown restarts from zero, so the full delay is served
        // again after any interruption.
        if (!canInteract(level, target)) {
            interactionTicks = 0;
            if (handleStall(level)) {
                return;
            }
            // Repaths when navigation has finished or, failing that, every 20 ticks. moveToTarget
            // may clear target through its own backoff.
            if (recruit.getActiveNavigation().m_26571_() || ++repathTicks >= 20) {
                repathTicks = 0;
                moveToTarget();
            }
            return;
        }

        // In reach: stop walking and clear stall tracking so time spent here never counts as a
        // stall.
        recruit.getActiveNavigation().m_26573_();
        resetStall();
        // The animation is triggered once, on the first in-reach tick, and lasts INTERACT_TICKS.
        if (++interactionTicks == 1) {
            recruit.triggerWorkAnimation(INTERACT_TICKS);
        }
        // Items move only on the 8th consecutive in-reach tick.
        if (interactionTicks < INTERACT_TICKS) {
            return;
        }

        Container container = containerAt(level, target.container());
        if (container != null) {
            // Needs and food are taken before and after, because a partial food top-up can leave
            // the food flag true while still being progress.
            Needs before = currentNeeds();
            int foodBefore = safeFoodCount();
            serviceContainer(container, before);
            container.m_6596_();
            equipExistingStoredSupplies();
            Needs after = currentNeeds();
            LOGGER.debug("[Upkeep {}][SERVICE] rank={} before={} after={} container={}",
                    recruit.m_20148_(), recruit.getRecruitCombatClass(), before, after, target.container());
            // Nothing changed, for example a sword is found but the main hand is full and storage
            // has no room. The trip ends and scanning waits at least 60 ticks instead of looping
            // on the same container.
            if (before.equals(after) && safeFoodCount() <= foodBefore) {
                LOGGER.debug("[Upkeep {}][NO-MOVE] container={} had matching supplies but Recruit could not accept them; backing off",
                        recruit.m_20148_(), target.container());
                nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + 60);
                releaseReservation();
                target = null;
                return;
            }
        }

        // After servicing, anything still missing starts a new search from the current position.
        // The claim is released first so the old stand is free, and reserveTarget below claims the
        // next one.
        interactionTicks = 0;
        repathTicks = 0;
        Needs remaining = currentNeeds();
        if (remaining.any()) {
            releaseReservation();
            Target next = findUsefulTarget(level, remaining);
            if (next != null && reserveTarget(next)) {
                target = next;
                consecutivePathFailures = 0;
                moveToTarget();
                return;
            }
        }
        releaseReservation();
        target = null;
    }

    /**
     * Food is wanted whenever fewer than FOOD_TARGET_COUNT safe food items are stored. Under a
     * STAY order only food is wanted.
     */
    private Needs currentNeeds() {
        RecruitCombatClass rank = recruit.getRecruitCombatClass();
        boolean food = safeFoodCount() < FOOD_TARGET_COUNT;
        if (recruit.getRecruitOrder() == RecruitOrder.STAY) {
            return new Needs(food, false, false, false, false, false, false);
        }

        // A weapon counts if the main hand or storage holds one matching the class's combat style.
        boolean weapon = !recruit.hasMainHandOrStorageItem(this::isWeaponForRank);
        // Shields are needed only by classes that require them; a shield in the off hand or in
        // storage satisfies the need.
        boolean shield = rank.requiresShield() && !hasShieldAvailable();
        return new Needs(food,
                weapon,
                shield,
                armorMissing(EquipmentSlot.HEAD),
                armorMissing(EquipmentSlot.CHEST),
                armorMissing(EquipmentSlot.LEGS),
                armorMissing(EquipmentSlot.FEET));
    }

    /**
     * A slot is missing armor only if it is empty and storage holds no piece for that slot, since
     * stored pieces get equipped without a trip.
     */
    private boolean armorMissing(EquipmentSlot slot) {
        if (!recruit.m_6844_(slot).m_41619_()) {
            return false;
        }
        return findStoredArmor(slot) < 0;
    }

    private int findStoredArmor(EquipmentSlot slot) {
        return recruit.findStorageSlot(stack -> armorFitsSlot(stack, slot));
    }

    private boolean hasShieldAvailable() {
        return RecruitWeaponCompat.isShield(recruit.m_21206_())
                || recruit.findStorageSlot(RecruitWeaponCompat::isShield) >= 0;
    }

    /**
     * Counts items, not stacks: stacks of 3 and 4 make 7, which is below 8, so food is still
     * needed.
     */
    private int safeFoodCount() {
        int count = 0;
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (recruit.isSafeFoodItem(stack)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private void equipExistingStoredSupplies() {
        // Only empty armor slots are filled from storage; an occupied slot is never replaced.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (recruit.m_6844_(slot).m_41619_()) {
                int storageSlot = findStoredArmor(slot);
                if (storageSlot >= 0) {
                    // Takes one item for real; if extraction returns empty, the slot stays empty
                    // and nothing is equipped.
                    ItemStack stack = recruit.getStorage().extractItem(storageSlot, 1, false);
                    if (!stack.m_41619_()) {
                        recruit.m_8061_(slot, stack);
                    }
                }
            }
        }
        // Off-hand shields are handled by the Recruit only when the class allows shields and the
        // off hand is empty.
        if (recruit.getRecruitCombatClass().allowsShield() && recruit.m_21206_().m_41619_()) {
            recruit.ensureOffhandItem(RecruitWeaponCompat::isShield);
        }
    }

    /**
     * The selected target stays usable only while its area is still an upkeep area of this
     * owner in the Recruit's dimension and the area's config allows this Recruit's class and group.
     */
    private boolean hasTargetAccess() {
        // Without a target, server, or owner, access is denied, which ends the goal through the
        // continue check.
        if (target == null || recruit.m_20194_() == null || recruit.getOwnerUUID() == null) {
            return false;
        }
        WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(recruit.m_20194_())
                .findArea(recruit.getOwnerUUID(), target.areaId());
        // The dimension is compared as the string form of the level's key, the same form used to
        // list areas in findUsefulTarget.
        if (area == null
                || area.type() != WorkAreaType.UPKEEP
                || !area.dimension().equals(recruit.m_9236_().m_46472_().m_135782_().toString())) {
            return false;
        }
        return UpkeepAreaConfigSavedData.get(recruit.m_20194_())
                .getOrCreate(recruit.getOwnerUUID(), target.areaId())
                .allows(recruit.getRecruitCombatClass(), recruit.getRecruitGroupId());
    }

    /**
     * Looks through the allowed upkeep areas within range, nearest first, for a container
     * holding something the Recruit needs. A container with a fully reachable stand is
     * returned at once; otherwise the first one with a useful partial path is the fallback.
     */
    private Target findUsefulTarget(ServerLevel level, Needs needs) {
        // Areas are filtered by type, by config allowance for class and group, and by horizontal
        // distance to their center, then sorted nearest first.
        UUID owner = recruit.getOwnerUUID();
        if (owner == null || recruit.m_20194_() == null) {
            return null;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        UpkeepAreaConfigSavedData configs = UpkeepAreaConfigSavedData.get(recruit.m_20194_());
        RecruitCombatClass rank = recruit.getRecruitCombatClass();
        int groupId = recruit.getRecruitGroupId();
        List<WorkAreaSavedData.WorkArea> areas = new ArrayList<>();
        for (WorkAreaSavedData.WorkArea area : WorkAreaSavedData.get(recruit.m_20194_()).getAreas(owner, dimension)) {
            if (area.type() != WorkAreaType.UPKEEP || !configs.getOrCreate(owner, area.id()).allows(rank, groupId)) {
                continue;
            }
            // The +0.5 measures to the middle of the center block; the Y coordinate is ignored.
            double dx = area.centerX() + 0.5D - recruit.m_20185_();
            double dz = area.centerZ() + 0.5D - recruit.m_20189_();
            if (dx * dx + dz * dz <= MAX_UPKEEP_DISTANCE_SQR) {
                areas.add(area);
            }
        }
        // The distance is recomputed in the comparator rather than cached, so sorting costs
        // repeated arithmetic per comparison.
        areas.sort(Comparator.comparingDouble(sortArea -> {
            double sortDx = sortArea.centerX() + 0.5D - recruit.m_20185_();
            double sortDz = sortArea.centerZ() + 0.5D - recruit.m_20189_();
            return sortDx * sortDx + sortDz * sortDz;
        }));

        Target progressFallback = null;

        for (WorkAreaSavedData.WorkArea area : areas) {
            // Within an area, containers are tried in order of 3D squared distance from the
            // Recruit to their centers.
            List<BlockPos> containers = containerPositions(level, area);
            containers.sort(Comparator.comparingDouble(pos -> recruit.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D)));
            for (BlockPos pos : containers) {
                Container container = containerAt(level, pos);
                if (container != null && containerUseful(container, needs)) {
                    // Skip containers that recently failed reachability.
                    if (isTemporarilyUnreachable(pos)) {
                        continue;
                    }
                    StandSelection selection = findReachableStand(level, pos, null);
                    if (selection == null) {
                        continue;
                    }
                    Target candidate = new Target(area.id(), pos.m_7949_(), selection.stand());
                    if (selection.canReach()) {
                        return candidate;
                    }
                    // Only the first partial-path candidate is kept, which is the nearest by area
                    // order, then container order.
                    if (progressFallback == null) {
                        progressFallback = candidate;
                    }
                }
            }
        }
        return progressFallback;
    }

    /**
     * Checks every block in the area's box, so the cost grows with volume: a 10 by 5 by 10 area
     * means 500 lookups per area per search.
     */
    private List<BlockPos> containerPositions(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        List<BlockPos> result = new ArrayList<>();
        for (int y = area.minY(); y <= area.maxY(); y++) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (containerAt(level, pos) != null) {
                        result.add(pos);
                    }
                }
            }
        }
        return result;
    }

    /**
     * True as soon as any non-empty slot matches any flagged need; the order of the checks only
     * affects speed.
     */
    private boolean containerUseful(Container container, Needs needs) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            if (needs.food() && recruit.isSafeFoodItem(stack)) {
                return true;
            }
            if (needs.weapon() && isWeaponForRank(stack)) {
                return true;
            }
            if (needs.shield() && RecruitWeaponCompat.isShield(stack)) {
                return true;
            }
            if (needs.head() && armorFitsSlot(stack, EquipmentSlot.HEAD)) {
                return true;
            }
            if (needs.chest() && armorFitsSlot(stack, EquipmentSlot.CHEST)) {
                return true;
            }
            if (needs.legs() && armorFitsSlot(stack, EquipmentSlot.LEGS)) {
                return true;
            }
            if (needs.feet() && armorFitsSlot(stack, EquipmentSlot.FEET)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Weapon, shield, and armor each move at most one item per visit; food can move several.
     */
    private void serviceContainer(Container container, Needs needs) {
        if (needs.weapon()) {
            withdrawOne(container, this::isWeaponForRank, EquipmentSlot.MAINHAND, true);
        }
        if (needs.shield()) {
            withdrawOne(container, RecruitWeaponCompat::isShield, EquipmentSlot.OFFHAND, true);
        }
        if (needs.head()) {
            withdrawOne(container, stack -> armorFitsSlot(stack, EquipmentSlot.HEAD), EquipmentSlot.HEAD, false);
        }
        if (needs.chest()) {
            withdrawOne(container, stack -> armorFitsSlot(stack, EquipmentSlot.CHEST), EquipmentSlot.CHEST, false);
        }
        if (needs.legs()) {
            withdrawOne(container, stack -> armorFitsSlot(stack, EquipmentSlot.LEGS), EquipmentSlot.LEGS, false);
        }
        if (needs.feet()) {
            withdrawOne(container, stack -> armorFitsSlot(stack, EquipmentSlot.FEET), EquipmentSlot.FEET, false);
        }
        if (needs.food()) {
            withdrawFood(container);
        }
    }

    /**
     * Uses only the first matching stack and returns even if it could not be moved, so later
     * matching stacks are not tried this visit. An item goes into the preferred slot when that
     * slot is empty. Otherwise it goes to storage only when allowStorage is set, which is never
     * the case for armor.
     */
    private void withdrawOne(Container container, Predicate<ItemStack> predicate, EquipmentSlot preferredSlot, boolean allowStorage) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack source = container.m_8020_(slot);
            if (source.m_41619_() || !predicate.test(source)) {
                continue;
            }
            // One copy is moved so the source stack shrinks by exactly one, and only after the
            // move succeeds.
            ItemStack one = source.m_41777_();
            one.m_41764_(1);
            boolean moved = false;
            if (recruit.m_6844_(preferredSlot).m_41619_()) {
                recruit.m_8061_(preferredSlot, one);
                moved = true;
            } else if (allowStorage) {
                ItemStack remainder = recruit.insertIntoStorage(one);
                moved = remainder.m_41619_();
            }
            if (moved) {
                source.m_41774_(1);
                // The shrunk stack is written back through the container so it registers the
                // change.
                container.m_6836_(slot, source);
            }
            return;
        }
    }

    private void withdrawFood(Container container) {
        // Worked example: 5 safe food stored and a source stack of 10 gives offered 3. If storage
        // takes only 2, moved is 2, the source drops to 8, wanted becomes 1, and the loop goes on
        // to later slots.
        int wanted = Math.max(0, FOOD_TARGET_COUNT - safeFoodCount());
        if (wanted <= 0) {
            return;
        }
        for (int slot = 0; slot < container.m_6643_() && wanted > 0; slot++) {
            ItemStack source = container.m_8020_(slot);
            if (source.m_41619_() || !recruit.isSafeFoodItem(source)) {
                continue;
            }
            int offered = Math.min(wanted, source.m_41613_());
            ItemStack candidate = source.m_41777_();
            candidate.m_41764_(offered);
            ItemStack remainder = recruit.insertIntoStorage(candidate);
            int moved = offered - remainder.m_41613_();
            if (moved > 0) {
                source.m_41774_(moved);
                container.m_6836_(slot, source);
                wanted -= moved;
            }
        }
    }

    /**
     * SWORD and SHIELD styles take any melee weapon; FLEX accepts melee, bow, or crossbow.
     */
    private boolean isWeaponForRank(ItemStack stack) {
        return switch (recruit.getRecruitCombatClass().combatStyle()) {
            case SWORD, SHIELD -> RecruitWeaponCompat.isMeleeWeapon(stack);
            case BOW -> RecruitWeaponCompat.isBow(stack);
            case CROSSBOW -> RecruitWeaponCompat.isCrossbow(stack);
            case FLEX -> RecruitWeaponCompat.isMeleeWeapon(stack)
                    || RecruitWeaponCompat.isBow(stack)
                    || RecruitWeaponCompat.isCrossbow(stack);
        };
    }

    /**
     * Matches only armor items whose own equipment slot equals the requested one, so a helmet
     * never fills the chest slot.
     */
    private boolean armorFitsSlot(ItemStack stack, EquipmentSlot slot) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot;
    }

    /**
     * Collects stands around the container that are within reach, navigable, not reserved by
     * another Recruit and have a clear interaction line to the container, then lets the
     * navigation choose one of them.
     */
    private StandSelection findReachableStand(ServerLevel level, BlockPos targetPos, BlockPos excludedStand) {
        // Candidates form a 5 by 5 ring around the container, excluding its own column, from one
        // block above to three below. That is up to 24 columns of 5 heights each, before the reach
        // filter.
        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                for (int dy = 1; dy >= -3; dy--) {
                    BlockPos stand = targetPos.m_7918_(dx, dy, dz);
                    if (stand.m_203198_(targetPos.m_123341_() + 0.5D, targetPos.m_123342_() + 0.5D, targetPos.m_123343_() + 0.5D) > CONTAINER_REACH_SQR) {
                        continue;
                    }
                    // Lets the caller force a different stand when the current one has failed.
                    if (excludedStand != null && excludedStand.equals(stand)) {
                        continue;
                    }
                    // Stands claimed by another Recruit are skipped here, so reserveTarget later
                    // rarely fails for a freshly chosen stand.
                    if (!RecruitPathingUtil.isNavigableStand(level, stand) || isReservedByOther(level, stand)) {
                        continue;
                    }
                    if (RecruitPathingUtil.hasClearBlockInteractionFromStand(level, recruit, stand, targetPos)) {
                        candidates.add(stand.m_7949_());
                    }
                }
            }
        }
        // No candidate means this container is skipped during search, or the stand is kept during
        // reselect.
        if (candidates.isEmpty()) {
            return null;
        }

        candidates.sort(Comparator.comparingDouble(pos ->
                recruit.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D)));
        return findReachableStandFromCandidates(candidates);
    }

    /**
     * Paths to the nearest reachable candidate. A full path is preferred; a partial path is
     * accepted only when it is still useful for getting to its end stand.
     */
    private StandSelection findReachableStandFromCandidates(List<BlockPos> candidates) {
        // One pathfinding call covers the whole candidate set with accuracy 0; the stand is taken
        // from wherever the returned path ends.
        Path path = recruit.getActiveNavigation().m_26548_(new HashSet<>(candidates), 0);
        if (path == null || path.m_77395_() == null) {
            return null;
        }
        // A path that reaches its target yields canReach true, which findUsefulTarget accepts
        // immediately.
        if (path.m_77403_()) {
            return new StandSelection(path.m_77406_(), true);
        }
        BlockPos stand = path.m_77406_();
        // A partial path is kept only if RecruitPathingUtil judges it useful toward its end stand;
        // otherwise the container gets no stand.
        if (!RecruitPathingUtil.isUsefulPartialPath(recruit, path, stand)) {
            return null;
        }
        return new StandSelection(stand, false);
    }

    /**
     * Interaction needs both the 4-block reach and a clear interaction line to the container;
     * being on the stand itself is not required.
     */
    private boolean canInteract(ServerLevel level, Target current) {
        double chestDistance = recruit.m_20275_(
                current.container().m_123341_() + 0.5D,
                current.container().m_123342_() + 0.5D,
                current.container().m_123343_() + 0.5D);
        return chestDistance <= CONTAINER_REACH_SQR
                && RecruitPathingUtil.hasClearBlockInteraction(level, recruit, current.container());
    }

    private void moveToTarget() {
        if (target == null) {
            return;
        }
        // If the destination or the corridor to it is not loaded, it stops and returns without
        // counting a path failure.
        if (!(recruit.m_9236_() instanceof ServerLevel serverLevel)
                || !DistantUnitOptimizer.isAiDestinationLoaded(serverLevel, target.stand())
                || !DistantUnitOptimizer.isAiPathCorridorLoaded(serverLevel, recruit.m_20183_(), target.stand())) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        // An exact path is used only when it is complete; otherwise it falls back to
        // RecruitPathingUtil's smarter move.
        Path exactPath = recruit.getActiveNavigation().m_7864_(target.stand(), 0);
        if (exactPath != null && exactPath.m_77403_()
                && recruit.getActiveNavigation().m_26536_(exactPath, recruit.getActiveNavigationSpeed(0.6D))) {
            consecutivePathFailures = 0;
            refreshReservation();
            return;
        }
        RecruitPathingUtil.SmartPathResult result = RecruitPathingUtil.moveToSmart(recruit, new Vec3(target.stand().m_123341_() + 0.5D, target.stand().m_123342_(), target.stand().m_123343_() + 0.5D), 0.6D);
        if (result.accepted()) {
            consecutivePathFailures = 0;
            refreshReservation();
            return;
        }
        // The first failure just returns and waits for the next repath; the second, with
        // PATH_FAILURES_BEFORE_RESELECT at 2, tries another stand.
        if (++consecutivePathFailures < PATH_FAILURES_BEFORE_RESELECT || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos oldStand = target.stand();
        // The old claim is released before searching, and the old stand is passed as excluded so
        // it cannot be chosen again.
        releaseReservation();
        StandSelection alternate = findReachableStand(level, target.container(), oldStand);
        if (alternate != null) {
            Target replacement = new Target(target.areaId(), target.container(), alternate.stand());
            // If the replacement stand was claimed by someone else in the meantime, the code falls
            // through to the backoff below.
            if (reserveTarget(replacement)) {
                target = replacement;
                consecutivePathFailures = 0;
                LOGGER.debug("[Upkeep {}][RESELECT-STAND] container={} oldStand={} newStand={}",
                        recruit.m_20148_(), target.container(), oldStand, alternate.stand());
                RecruitPathingUtil.moveToSmart(recruit, new Vec3(alternate.stand().m_123341_() + 0.5D, alternate.stand().m_123342_(), alternate.stand().m_123343_() + 0.5D), 0.6D);
                return;
            }
        }

        // Put the container on a temporary reachability backoff so the next rescan
        // picks another one, then wait before scanning again.
        LOGGER.debug("[Upkeep {}][PATH-BACKOFF] container={} stand={} failures={}",
                recruit.m_20148_(), target.container(), oldStand, consecutivePathFailures);
        unreachableUntil.put(target.container().m_121878_(), recruit.f_19797_ + ABANDON_BACKOFF_TICKS);
        recruit.getActiveNavigation().m_26573_();
        target = null;
        consecutivePathFailures = 0;
        // The 40-tick scan delay is shorter than the 400-tick container backoff, so later scans
        // run while this container is still skipped and pick another one.
        nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + FAILED_PATH_BACKOFF_TICKS);
    }

    /**
     * A claim is refused only if another Recruit holds it and it has not expired. An expired claim
     * or this Recruit's own claim is overwritten with a fresh 100-tick expiry.
     */
    private boolean reserveTarget(Target candidate) {
        if (candidate == null || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        pruneExpiredReservations(level);
        ReservationKey key = reservationKey(level, candidate.stand());
        Reservation existing = STAND_RESERVATIONS.get(key);
        long now = level.m_46467_();
        if (existing != null && !existing.recruitId().equals(recruit.m_20148_()) && existing.expiresAtTick() >= now) {
            return false;
        }
        STAND_RESERVATIONS.put(key, new Reservation(recruit.m_20148_(), now + RESERVATION_TTL_TICKS));
        return true;
    }

    /**
     * Extends the claim only when it is free or already this Recruit's; an unpruned claim of
     * another Recruit is left alone.
     */
    private void refreshReservation() {
        if (target == null || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ReservationKey key = reservationKey(level, target.stand());
        Reservation existing = STAND_RESERVATIONS.get(key);
        if (existing == null || existing.recruitId().equals(recruit.m_20148_())) {
            STAND_RESERVATIONS.put(key, new Reservation(recruit.m_20148_(), level.m_46467_() + RESERVATION_TTL_TICKS));
        }
    }

    /**
     * Removes the entry only when this Recruit holds it, so releasing never frees another
     * Recruit's stand.
     */
    private void releaseReservation() {
        if (target == null || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ReservationKey key = reservationKey(level, target.stand());
        Reservation existing = STAND_RESERVATIONS.get(key);
        if (existing != null && existing.recruitId().equals(recruit.m_20148_())) {
            STAND_RESERVATIONS.remove(key);
        }
    }

    private boolean isReservedByOther(ServerLevel level, BlockPos stand) {
        pruneExpiredReservations(level);
        Reservation existing = STAND_RESERVATIONS.get(reservationKey(level, stand));
        return existing != null && !existing.recruitId().equals(recruit.m_20148_()) && existing.expiresAtTick() >= level.m_46467_();
    }

    /**
     * Expiry is strict: a claim expiring exactly at the current game time still counts as held by
     * both checks.
     */
    private void pruneExpiredReservations(ServerLevel level) {
        if (STAND_RESERVATIONS.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        STAND_RESERVATIONS.entrySet().removeIf(entry -> entry.getValue().expiresAtTick() < now);
    }

    private ReservationKey reservationKey(ServerLevel level, BlockPos stand) {
        return new ReservationKey(level.m_46472_().m_135782_().toString(), stand.m_121878_());
    }

    private void resetStall() {
        stallSamplePos = null;
        stallSampleTick = 0;
        noProgressTicks = 0;
        tripTicks = 0;
    }

    /**
     * Stale entries are cleared on lookup using the Recruit's own tick counter, matching how the
     * entries were written.
     */
    private boolean isTemporarilyUnreachable(BlockPos container) {
        if (unreachableUntil.isEmpty()) {
            return false;
        }
        int now = recruit.f_19797_;
        unreachableUntil.values().removeIf(until -> until <= now);
        return unreachableUntil.containsKey(container.m_121878_());
    }

    private boolean handleStall(ServerLevel level) {
        // Samples the Recruit's position to measure progress. After a short stall another
        // stand is selected; after a longer stall, or when the trip takes too long, the trip
        // is abandoned and the container is put on a backoff.
        tripTicks++;
        // tripTicks counts only out-of-reach ticks since the last reset, so time spent interacting
        // never adds to the hard cap.
        int now = recruit.f_19797_;
        if (stallSamplePos == null) {
            stallSamplePos = recruit.m_20182_();
            stallSampleTick = now;
        } else if (now - stallSampleTick >= STALL_SAMPLE_TICKS) {
            // Progress resets the stall count fully; otherwise the whole sample interval is added,
            // usually 20 ticks.
            if (recruit.m_20182_().m_82557_(stallSamplePos) > STALL_MOVE_EPSILON_SQR) {
                noProgressTicks = 0;
            } else {
                noProgressTicks += now - stallSampleTick;
            }
            stallSamplePos = recruit.m_20182_();
            stallSampleTick = now;

            // noProgressTicks is not reset after a reselect, so a further stand is tried at each
            // sample while the count is 60, 80, 100, or 120, up to four attempts before 140
            // abandons.
            if (noProgressTicks >= STALL_RESELECT_TICKS && noProgressTicks < STALL_ABANDON_TICKS && target != null) {
                BlockPos oldStand = target.stand();
                StandSelection alternate = findReachableStand(level, target.container(), oldStand);
                if (alternate != null) {
                    // Release comes only after an alternate is found, so a failed search keeps the
                    // current claim.
                    releaseReservation();
                    Target replacement = new Target(target.areaId(), target.container(), alternate.stand());
                    if (reserveTarget(replacement)) {
                        target = replacement;
                        recruit.getActiveNavigation().m_26573_();
                        moveToTarget();
                        // moveToTarget may have abandoned through its own backoff and cleared
                        // target; returning true stops the tick from repathing a null target.
                        if (target == null) {
                            return true;
                        }
                        LOGGER.debug("[Upkeep {}][STALL-RESELECT] container={} oldStand={} newStand={} noProgress={}",
                                recruit.m_20148_(), target.container(), oldStand, alternate.stand(), noProgressTicks);
                    }
                }
            }
        }

        // Abandoning puts the container on the 400-tick backoff and delays the next scan by at
        // least 40 ticks, as the path-failure branch does.
        if (noProgressTicks >= STALL_ABANDON_TICKS || tripTicks >= TRIP_HARD_CAP_TICKS) {
            LOGGER.debug("[Upkeep {}][STALL-ABANDON] container={} stand={} pos={} noProgress={} tripTicks={}",
                    recruit.m_20148_(), target != null ? target.container() : null, target != null ? target.stand() : null,
                    recruit.m_20183_(), noProgressTicks, tripTicks);
            if (target != null) {
                unreachableUntil.put(target.container().m_121878_(), recruit.f_19797_ + ABANDON_BACKOFF_TICKS);
            }
            recruit.getActiveNavigation().m_26573_();
            releaseReservation();
            target = null;
            nextScanTick = Math.max(nextScanTick, recruit.f_19797_ + FAILED_PATH_BACKOFF_TICKS);
            return true;
        }
        return false;
    }

    /**
     * A null result means no usable container at that position; callers treat it as "skip" or "end
     * trip".
     */
    private static Container containerAt(ServerLevel level, BlockPos pos) {
        return WorkerChestUtil.getChestContainer(level, pos);
    }

}
