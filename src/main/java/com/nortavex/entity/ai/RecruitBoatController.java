/*
 * Runs recruits' use of boats on the server side: deciding when a recruit on foot should board a
 * nearby boat, steering the boat when that recruit is its elected helmsman, and putting the whole
 * recruit crew ashore near where they are headed. tickRecruit is the per-tick entry point: while
 * aboard, it tries a smart dismount and then a fallback dismount on scan ticks and otherwise
 * steers; while off a boat, it boards the owner's boat, a boat for a water crossing, or any boat
 * with a seat during a charge. handleMountedHorseWaterBoundary keeps a mounted recruit's horse out
 * of water and can hand the rider over to that boarding path. All per-recruit state sits in static
 * concurrent maps keyed by recruit UUID, and forgetRecruit clears every one of them.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.compat.SmallShipsCompat;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.faction.FactionService;
import com.nortavex.util.RecruitMountSafety;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class RecruitBoatController {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Used twice: as the growth of the recruit's box when searching for boats, and as the largest
     * distance at which attemptBoard still paths toward a boat. It is compared squared there (24 *
     * 24 = 576).
     */
    private static final double BOARD_SEARCH_RADIUS = 24.0;
    /**
     * Kept squared (12.25) so it can be compared directly with squared entity distances without a
     * square root.
     */
    private static final double BOARD_DISTANCE_SQR = 3.5 * 3.5;
    /**
     * Fallback capacity handed to SmallShipsCompat.passengerCapacity; it is used for any boat that
     * is not a small ship.
     */
    private static final int VANILLA_BOAT_CAPACITY = 2;
    private static final double BOAT_AI_ACCELERATION = 0.04;
    /**
     * A destination closer than 10 horizontal blocks never starts a smart crossing, whatever lies
     * between.
     */
    private static final double SMART_MIN_DESTINATION_DISTANCE = 10.0;
    /**
     * Scan intervals passed to DistantUnitOptimizer.isBoatSearchTick: 10 for boarding searches, 5
     * for dismount, ally and horse-shore checks.
     */
    private static final int SMART_SCAN_INTERVAL_TICKS = 10;
    private static final int SMART_DISEMBARK_SCAN_INTERVAL_TICKS = 5;
    private static final int DISEMBARK_SEARCH_RADIUS = 4;
    /**
     * A smart trip counts as near its destination once the chosen landing block is within 14
     * horizontal blocks of it.
     */
    private static final double DISEMBARK_NEAR_DESTINATION = 14.0;
    /**
     * Once a smart-trip boat is within this horizontal distance of its destination without having
     * unloaded, the destination is pushed further ahead.
     */
    private static final double SMART_HELM_REACH_DISTANCE = 1.75;
    /**
     * Each push moves the destination 8 blocks along the travel direction. After 12 pushes (96
     * blocks beyond the first target) the helm only brakes.
     */
    private static final double SMART_DESTINATION_EXTENSION = 8.0;
    private static final int SMART_MAX_DESTINATION_EXTENSIONS = 12;
    private static final int SMART_REMOUNT_COOLDOWN_TICKS = 60;
    /**
     * Fallback landings must lie within 14 blocks of the destination, or within 16 when the
     * destination is a followed owner.
     */
    private static final double FALLBACK_SHORE_DESTINATION_RADIUS = 14.0;
    private static final double FALLBACK_SHORE_OWNER_RADIUS = 16.0;
    /**
     * A ride without a smart trip must last at least 40 ticks of the recruit's f_19797_ counter
     * before a fallback landing is tried.
     */
    private static final int FALLBACK_SHORE_MIN_RIDE_TICKS = 40;
    /**
     * Recruit UUID to the f_19797_ value when its current boat ride began; read only by the
     * fallback-landing minimum ride check.
     */
    private static final Map<UUID, Integer> BOAT_RIDE_START_TICK = new ConcurrentHashMap<>();
    private static final double WAIT_FOR_ALLY_RADIUS = 16.0;
    private static final double WAIT_FOR_ALLY_BOARD_DISTANCE_SQR = 3.5 * 3.5;
    private static final int WAIT_LOG_INTERVAL_TICKS = 40;
    /**
     * The horse probes ahead in steps up to this distance; see waterAheadForHorse.
     */
    private static final double HORSE_WATER_AHEAD_DISTANCE = 2.75;
    /**
     * After a horse-to-boat transfer, isHorseRemountSuppressed reports true for 200 ticks.
     */
    private static final int HORSE_BOAT_TRANSFER_REMOUNT_BLOCK_TICKS = 200;
    private static final int HORSE_WATER_RETURN_SHORE_RADIUS = 8;

    /**
     * Active smart crossings: target boat, destination, starting distance, heading and extension
     * count. Every recruit passenger of one boat holds a copy that is kept in step.
     */
    private static final Map<UUID, SmartBoatTrip> SMART_TRIPS = new ConcurrentHashMap<>();
    /**
     * Recruit UUID to the f_19797_ value before which no new boarding is attempted after a
     * landing.
     */
    private static final Map<UUID, Integer> REMOUNT_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> HORSE_REMOUNT_BLOCK_UNTIL = new ConcurrentHashMap<>();
    /**
     * Last crossing verdict per recruit, reused by shouldUseBoatForCrossing while its RouteKey and
     * timing still match.
     */
    private static final Map<UUID, BoatTerrainProbe.CachedCrossing> CROSSING_CACHE = new ConcurrentHashMap<>();
    /**
     * Ally-wait windows of a helmsman, so braking continues between ally scans.
     */
    private static final Map<UUID, AllyWait> ALLY_WAIT = new ConcurrentHashMap<>();
    /**
     * Shore block a horse is currently pathing back to, kept between scan ticks.
     */
    private static final Map<UUID, HorseShore> HORSE_SHORE_RECOVERY = new ConcurrentHashMap<>();

    /**
     * Not instantiable; every member is static and all state lives in the shared maps above.
     */
    private RecruitBoatController() {
    }

    /**
     * Drops the recruit from all seven per-recruit maps. A null id is ignored. Without this call,
     * entries for a removed recruit stay in the static maps.
     */
    public static void forgetRecruit(UUID recruitId) {
        if (recruitId == null) {
            return;
        }
        BOAT_RIDE_START_TICK.remove(recruitId);
        SMART_TRIPS.remove(recruitId);
        REMOUNT_COOLDOWN_UNTIL.remove(recruitId);
        HORSE_REMOUNT_BLOCK_UNTIL.remove(recruitId);
        CROSSING_CACHE.remove(recruitId);
        ALLY_WAIT.remove(recruitId);
        HORSE_SHORE_RECOVERY.remove(recruitId);
    }

    /**
     * Any Boat instance counts, small ships included; passengers are not checked.
     */
    public static boolean isRecruitBoat(@Nullable Entity entity) {
        return entity instanceof Boat;
    }

    /**
     * Only living captains and admirals may helm small ships.
     */
    public static boolean canDriveSmallShip(@Nullable RecruitEntity recruit) {
        if (recruit == null || !recruit.m_6084_()) {
            return false;
        }
        RecruitCombatClass rank = recruit.getRecruitCombatClass();
        return rank == RecruitCombatClass.CAPTAIN || rank == RecruitCombatClass.ADMIRAL;
    }

    /**
     * The crew's elected helm. Rowing boats: the first passenger helms if it
     * is a recruit. Small ships: when a player is at the controls no recruit
     * helms; otherwise the first captain/admiral aboard does.
     */
    @Nullable
    private static RecruitEntity electedHelmsman(Boat boat) {
        if (boat == null || !boat.m_6084_()) {
            return null;
        }
        if (!SmallShipsCompat.isSmallShip(boat)) {
            return boat.m_146895_() instanceof RecruitEntity recruit ? recruit : null;
        }
        // A player as the ship's m_146895_ entity takes priority, so no recruit steers even if a
        // captain is aboard.
        if (boat.m_146895_() instanceof Player) {
            return null;
        }
        // Passenger list order decides between several eligible captains or admirals; the first
        // one found helms.
        for (Entity passenger : boat.m_20197_()) {
            if (passenger instanceof RecruitEntity recruit && canDriveSmallShip(recruit)) {
                return recruit;
            }
        }
        return null;
    }

    private static boolean isElectedHelmsman(RecruitEntity recruit, Boat boat) {
        // Identity comparison against the single elected recruit, so at most one recruit per boat
        // runs tickHelm in a tick.
        return electedHelmsman(boat) == recruit;
    }

    /**
     * May a recruit pathfind to and board this boat on its own? Rowing boats
     * are always free. A small ship driven by a player or with a
     * captain/admiral aboard is open to anyone as passenger. Otherwise only a
     * recruit that can drive it may board.
     */
    private static boolean canAutoBoard(RecruitEntity recruit, Boat boat) {
        if (!SmallShipsCompat.isSmallShip(boat)) {
            return true;
        }
        if (canDriveSmallShip(recruit)) {
            return true;
        }
        if (boat.m_146895_() instanceof Player) {
            return true;
        }
        // A recruit that cannot drive may board only when some eligible recruit aboard can already
        // helm the ship.
        return electedHelmsman(boat) != null;
    }

    /**
     * Returns true until the recruit's f_19797_ counter reaches the stored tick, and removes the
     * entry on the first check at or after that tick. Example: a block set at tick 1000 suppresses
     * remounting for ticks 1000 to 1199 and is cleared at 1200. Null recruits and recruits with no
     * entry are never suppressed.
     */
    public static boolean isHorseRemountSuppressed(RecruitEntity recruit) {
        if (recruit == null) {
            return false;
        }
        Integer until = HORSE_REMOUNT_BLOCK_UNTIL.get(recruit.m_20148_());
        if (until == null) {
            return false;
        }
        if (recruit.f_19797_ >= until) {
            HORSE_REMOUNT_BLOCK_UNTIL.remove(recruit.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Keeps a mounted recruit's horse out of open water: in water it heads back
     * to nearby land, at the shore it halts or transfers the rider to a boat.
     */
    public static boolean handleMountedHorseWaterBoundary(RecruitEntity recruit, Horse horse) {
        // Returns true when this method has halted or redirected the horse this tick, and false
        // when it leaves the horse's movement alone.
        if (recruit == null || horse == null || recruit.m_9236_().f_46443_
                || !horse.m_6084_()) {
            return false;
        }
        if (horse.m_146895_() != recruit) {
            return false;
        }

        BoatTerrainProbe terrain = BoatTerrainProbe.forLevel(recruit.m_9236_());
        BoatTerrainProbe.Water currentWater = terrain.waterAt(horse.m_20183_());
        // In-water branch: the horse is steered back to land and never crosses on its own.
        if (horse.m_20069_() || currentWater == BoatTerrainProbe.Water.WATER) {
            // Between scan ticks the stored shore path is kept only if it belongs to this horse
            // and level and its block is still safe ground. Otherwise the entry is dropped and the
            // horse is halted.
            if (!DistantUnitOptimizer.isBoatSearchTick(recruit, SMART_DISEMBARK_SCAN_INTERVAL_TICKS)) {
                HorseShore recovery = HORSE_SHORE_RECOVERY.get(recruit.m_20148_());
                if (recovery == null || !recovery.horseId().equals(horse.m_20148_())
                        || recovery.level() != recruit.m_9236_()
                        || !terrain.safeGround(recovery.shore())
                        || horse.m_21573_().m_26571_()) {
                    HORSE_SHORE_RECOVERY.remove(recruit.m_20148_());
                    haltHorseAtShore(horse);
                }
                return true;
            }
            // On scan ticks a fresh shore is searched ring by ring up to 8 blocks out from the
            // horse's block.
            BlockPos shore = findNearestHorseShore(terrain, horse.m_20183_(), HORSE_WATER_RETURN_SHORE_RADIUS);
            if (shore != null) {
                // When the horse's navigation accepts a path to the shore block's centre, the
                // shore is remembered for the ticks between scans. When no path is accepted, the
                // horse is halted instead.
                if (horse.m_21573_().m_26519_(shore.m_123341_() + 0.5, shore.m_123342_(),
                        shore.m_123343_() + 0.5, 1.05)) {
                    HORSE_SHORE_RECOVERY.put(recruit.m_20148_(),
                            new HorseShore(horse.m_20148_(), recruit.m_9236_(), shore));
                } else {
                    HORSE_SHORE_RECOVERY.remove(recruit.m_20148_());
                    haltHorseAtShore(horse);
                }
                if (recruit.f_19797_ % 40 == 0) {
                    LOGGER.debug("[HorseWater][RETURN-SHORE] recruit={} horse={} shore={} distance={}",
                            recruit.m_20148_(), horse.m_20148_(), shore,
                            round1(Math.sqrt(horse.m_20182_().m_82557_(Vec3.m_82512_(shore)))));
                }
            } else {
                HORSE_SHORE_RECOVERY.remove(recruit.m_20148_());
                haltHorseAtShore(horse);
            }
            return true;
        }
        // The horse is out of water, so any shore-return state is stale.
        HORSE_SHORE_RECOVERY.remove(recruit.m_20148_());
        // If the horse's own position cannot be classified, it holds still rather than risk
        // walking into water.
        if (currentWater == BoatTerrainProbe.Water.UNKNOWN) {
            haltHorseAtShore(horse);
            return true;
        }

        // With no destination there is no crossing to plan, so the cached verdict is dropped and
        // the horse keeps its normal movement.
        Vec3 destination = chooseDestination(recruit);
        if (destination == null) {
            CROSSING_CACHE.remove(recruit.m_20148_());
            return false;
        }
        BoatTerrainProbe.Water waterAhead = waterAheadForHorse(terrain, horse, destination);
        if (waterAhead == BoatTerrainProbe.Water.UNKNOWN) {
            // Terrain ahead cannot be classified: hold at the shore.
            haltHorseAtShore(horse);
            return true;
        }
        if (waterAhead == BoatTerrainProbe.Water.DRY) {
            CROSSING_CACHE.remove(recruit.m_20148_());
            return false;
        }
        // Water lies ahead, so the horse is halted on every tick, whether or not a boat is found
        // this tick.
        haltHorseAtShore(horse);
        UUID recruitId = recruit.m_20148_();
        boolean meaningfulCrossing = false;
        // A transfer needs both a reachable boat and a WATER crossing verdict, and is checked only
        // on boarding-scan ticks.
        if (DistantUnitOptimizer.isBoatSearchTick(recruit, SMART_SCAN_INTERVAL_TICKS)) {
            Boat boat = nearestBoatForSmartCrossing(recruit, destination);
            meaningfulCrossing = boat != null && shouldUseBoatForCrossing(recruit, destination);
            if (meaningfulCrossing) {
                horse.m_21573_().m_26573_();
                haltHorseAtShore(horse);
                recruit.m_8127_();
                recruit.m_21573_().m_26573_();
                // Blocking remounting for 200 ticks keeps the rider from being drawn back onto the
                // horse while it walks to the boat.
                HORSE_REMOUNT_BLOCK_UNTIL.put(recruitId,
                        recruit.f_19797_ + HORSE_BOAT_TRANSFER_REMOUNT_BLOCK_TICKS);
                CROSSING_CACHE.remove(recruitId);
                LOGGER.debug("[HorseWater][TRANSFER-TO-BOAT] recruit={} horse={} boat={} destination={} boatDistance={}",
                        recruitId, horse.m_20148_(), boat.m_20148_(), compact(destination),
                        round1(Math.sqrt(recruit.m_20280_(boat))));
                // The transfer goes straight into a smart boarding toward the same destination the
                // horse was heading for.
                attemptBoard(recruit, boat, true, destination);
                return true;
            }
        }
        // Without a transfer the horse holds at the shore, and this is logged once every 40 ticks.
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug("[HorseWater][HOLD-SHORE] recruit={} horse={} destination={} meaningfulCrossing={} reason={}",
                    recruitId, horse.m_20148_(), compact(destination), meaningfulCrossing,
                    "waiting-for-available-boat-and-loaded-crossing");
        }
        return true;
    }

    /**
     * Per-tick entry point. Expired crossing cache entries are removed first. Then the method
     * branches on whether the recruit is in a boat: aboard, it handles dismounting and helming;
     * off a boat, it clears ride state, respects the remount cooldown and, on scan ticks, picks a
     * boarding target.
     */
    public static void tickRecruit(RecruitEntity recruit) {
        if (recruit == null || recruit.m_9236_().f_46443_ || !recruit.m_6084_()) {
            return;
        }

        BoatTerrainProbe.CachedCrossing cached =
                CROSSING_CACHE.get(recruit.m_20148_());
        long now = recruit.m_9236_().m_46467_();
        // The entry is removed when level time is at or past its expiry, and also when time is
        // before its creation, which covers a level clock that jumped backwards. The two-argument
        // remove leaves a newer entry in place.
        if (cached != null && (now < cached.createdAt() || now >= cached.expiresAt())) {
            CROSSING_CACHE.remove(recruit.m_20148_(), cached);
        }

        Entity vehicle = recruit.m_20202_();
        if (vehicle instanceof Boat boat) {
            // putIfAbsent keeps the first tick of the ride across later ticks; attemptBoard and
            // ally boarding overwrite it directly.
            BOAT_RIDE_START_TICK.putIfAbsent(recruit.m_20148_(), recruit.f_19797_);
            // Dismounts are checked only on scan ticks. The smart landing goes first, and the
            // fallback landing itself skips any recruit that holds a smart trip.
            if (DistantUnitOptimizer.isBoatSearchTick(recruit,
                    SMART_DISEMBARK_SCAN_INTERVAL_TICKS)) {
                if (trySmartDismount(recruit, boat)) {
                    return;
                }
                if (tryFallbackShoreDismount(recruit, boat)) {
                    return;
                }
            }
            // Only the elected helmsman steers; other passengers just ride.
            if (isElectedHelmsman(recruit, boat)) {
                tickHelm(recruit, boat);
            } else if (SmallShipsCompat.isSmallShip(boat)
                    && boat.m_146895_() == recruit && recruit.f_19797_ % 100 == 0) {
                // First passenger of a small ship whose helm this recruit cannot hold.
                LOGGER.debug("[Boat][SHIP-PASSENGER-ONLY] recruit={} rank={} boat={} type={} reason=rank-cannot-helm eligibleRanks=CAPTAIN,ADMIRAL",
                        recruit.m_20148_(), recruit.getRecruitCombatClass(), boat.m_20148_(), vehicleName(boat));
            }
            return;
        }

        // The recruit is no longer in a boat, so its ride start, ally wait and any smart trip are
        // discarded.
        BOAT_RIDE_START_TICK.remove(recruit.m_20148_());
        ALLY_WAIT.remove(recruit.m_20148_());
        SmartBoatTrip stale = SMART_TRIPS.remove(recruit.m_20148_());
        if (stale != null) {
            LOGGER.debug("[Boat][SMART-TRIP-CANCEL] recruit={} reason=no-longer-passenger boat={}",
                    recruit.m_20148_(), stale.boatId());
        }
        if (recruit.m_20159_()) {
            return;
        }

        // After a landing, no boarding is tried until the cooldown tick passes; the entry is
        // removed lazily once it has.
        Integer remountUntil = REMOUNT_COOLDOWN_UNTIL.get(recruit.m_20148_());
        if (remountUntil != null) {
            if (recruit.f_19797_ < remountUntil) {
                return;
            }
            REMOUNT_COOLDOWN_UNTIL.remove(recruit.m_20148_());
        }
        if (!DistantUnitOptimizer.isBoatSearchTick(recruit, SMART_SCAN_INTERVAL_TICKS)) {
            return;
        }

        // A following recruit whose owner is in a boat boards that boat as a plain ride, with no
        // crossing check or trip.
        ServerPlayer owner = recruit.getOwnerPlayer();
        if (owner != null && recruit.getRecruitOrder() == RecruitOrder.FOLLOW
                && owner.m_20202_() instanceof Boat ownerBoat) {
            attemptBoard(recruit, ownerBoat, false, null);
            return;
        }

        Vec3 destination = chooseDestination(recruit);
        if (destination != null) {
            Boat boat = nearestBoatForSmartCrossing(recruit, destination);
            // A smart crossing needs a usable boat in range and a WATER verdict for the route to
            // the destination.
            if (boat != null && shouldUseBoatForCrossing(recruit, destination)) {
                attemptBoard(recruit, boat, true, destination);
                return;
            }
        } else {
            CROSSING_CACHE.remove(recruit.m_20148_());
        }
        // During a charge with an anchor or target, any boat with a seat nearby is boarded as a
        // plain ride.
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.CHARGE
                && (recruit.getTacticalAnchor() != null || recruit.m_5448_() != null)) {
            Boat boat = nearestBoatWithSeat(recruit);
            if (boat != null) {
                attemptBoard(recruit, boat, false, null);
            }
        }
    }

    /**
     * The checks run in a fixed order: seat free, boat at water, no foreign player (smart trips
     * only), and boarding allowed. Within 3.5 blocks the recruit mounts. Within 24 blocks it paths
     * toward the boat. Farther away nothing happens. Example: at 5 blocks the squared distance 25
     * exceeds 12.25 but not 576, so a smart trip paths at speed 0.95.
     */
    private static void attemptBoard(RecruitEntity recruit, Boat boat,
            boolean smartTrip, @Nullable Vec3 destination) {
        if (!boat.m_6084_() || !hasSeat(boat)) {
            return;
        }
        // Only boats that are at water can be boarded.
        if (!isBoatAtWater(recruit.m_9236_(), boat)) {
            return;
        }
        // Only smart trips avoid boats that carry a player other than the owner; owner-follow and
        // charge boardings do not check this.
        if (smartTrip && hasNonOwnerPlayerPassenger(recruit, boat)) {
            return;
        }
        if (!canAutoBoard(recruit, boat)) {
            return;
        }

        double distanceSqr = recruit.m_20280_(boat);
        if (distanceSqr <= BOARD_DISTANCE_SQR) {
            if (RecruitMountSafety.tryMount(recruit, boat, false,
                    smartTrip ? "BOAT_SMART" : "BOAT_AUTO")) {
                // A successful mount resets the ride start even if an older value is still stored.
                BOAT_RIDE_START_TICK.put(recruit.m_20148_(), recruit.f_19797_);
                if (smartTrip && destination != null) {
                    Vec3 travelDirection = horizontalDirection(recruit.m_20182_(), destination);
                    // The trip records the horizontal start distance, which trySmartDismount later
                    // uses to judge progress, and the heading used to extend the destination. The
                    // extension count starts at 0.
                    SMART_TRIPS.put(recruit.m_20148_(),
                            new SmartBoatTrip(boat.m_20148_(), destination,
                                    horizontalDistance(recruit.m_20182_(), destination),
                                    travelDirection, 0));
                    LOGGER.debug("[Boat][SMART-BOARD] recruit={} boat={} type={} destination={} startDistance={} passengers={}/{}",
                            recruit.m_20148_(), boat.m_20148_(), vehicleName(boat), compact(destination),
                            round1(horizontalDistance(recruit.m_20182_(), destination)),
                            boat.m_20197_().size(), boatCapacity(boat));
                } else {
                    LOGGER.debug("[Boat][BOARD] recruit={} boat={} type={} firstPassenger={} passengers={}/{}",
                            recruit.m_20148_(), boat.m_20148_(), vehicleName(boat),
                            boat.m_146895_() == recruit, boat.m_20197_().size(), boatCapacity(boat));
                }
            }
            return;
        }
        if (distanceSqr <= BOARD_SEARCH_RADIUS * BOARD_SEARCH_RADIUS) {
            // Speed 0.95 for smart trips and 0.82 for plain boardings; the path target is the boat
            // entity itself.
            recruit.getActiveNavigation().m_5624_(boat, smartTrip ? 0.95 : 0.82);
            if (smartTrip && recruit.f_19797_ % 40 == 0) {
                LOGGER.debug("[Boat][SMART-APPROACH] recruit={} boat={} type={} distance={}",
                        recruit.m_20148_(), boat.m_20148_(), vehicleName(boat),
                        round1(Math.sqrt(distanceSqr)));
            }
        }
    }

    /**
     * Returns true while the helm should hold for an ally. On scan ticks a real scan runs, and a
     * positive result is stored as valid until level time plus one scan interval plus one, so the
     * wait spans the gap to the next scan. Between scans the wait continues only while the same
     * boat stays in the same block.
     */
    private static boolean waitForNearbyAlly(RecruitEntity helmsman, Boat boat) {
        if (!hasSeat(boat)) {
            ALLY_WAIT.remove(helmsman.m_20148_());
            return false;
        }
        long now = helmsman.m_9236_().m_46467_();
        if (DistantUnitOptimizer.isBoatSearchTick(helmsman,
                SMART_DISEMBARK_SCAN_INTERVAL_TICKS)) {
            boolean waiting = scanForNearbyAlly(helmsman, boat);
            if (waiting) {
                ALLY_WAIT.put(helmsman.m_20148_(), new AllyWait(boat.m_20148_(),
                        boat.m_20183_(), now + DistantUnitOptimizer.boatSearchInterval(
                                helmsman, SMART_DISEMBARK_SCAN_INTERVAL_TICKS) + 1));
            } else {
                ALLY_WAIT.remove(helmsman.m_20148_());
            }
            return waiting;
        }

        AllyWait waiting = ALLY_WAIT.get(helmsman.m_20148_());
        if (waiting != null && waiting.boatId().equals(boat.m_20148_())
                && waiting.position().equals(boat.m_20183_()) && now < waiting.untilTick()) {
            brake(boat);
            return true;
        }
        ALLY_WAIT.remove(helmsman.m_20148_());
        return false;
    }

    /**
     * The scan runs only when the boat has a seat and has usable shore within 4 blocks. It picks
     * the eligible ally closest to the boat within 16 blocks of the boat's box. An ally within 3.5
     * blocks is mounted at once and the method returns false. A farther ally is pathed to the boat
     * and the helm keeps waiting.
     */
    private static boolean scanForNearbyAlly(RecruitEntity helmsman, Boat boat) {
        if (!hasSeat(boat)) {
            return false;
        }
        if (!(helmsman.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!isNearUsableShore(level, boat, 4)) {
            return false;
        }

        RecruitEntity ally = level.m_6443_(RecruitEntity.class,
                        boat.m_20191_().m_82400_(WAIT_FOR_ALLY_RADIUS),
                        candidate -> isWaitingAlly(helmsman, candidate)).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.m_20280_(boat)))
                .orElse(null);
        if (ally == null) {
            return false;
        }

        // Braking happens before the mount attempt, so the boat is slowed whether the ally boards
        // now or is still walking.
        brake(boat);
        double distanceSqr = ally.m_20280_(boat);
        if (distanceSqr <= WAIT_FOR_ALLY_BOARD_DISTANCE_SQR && hasSeat(boat)
                && RecruitMountSafety.tryMount(ally, boat, false, "BOAT_ALLY")) {
            BOAT_RIDE_START_TICK.put(ally.m_20148_(), ally.f_19797_);
            // The ally inherits the helmsman's trip for this boat, destination, heading and
            // extension count included, but with its own start distance.
            SmartBoatTrip trip = SMART_TRIPS.get(helmsman.m_20148_());
            if (trip != null && trip.boatId().equals(boat.m_20148_())) {
                SMART_TRIPS.put(ally.m_20148_(), new SmartBoatTrip(
                        boat.m_20148_(), trip.destination(),
                        horizontalDistance(ally.m_20182_(), trip.destination()),
                        trip.travelDirection(), trip.extensionCount()));
            }
            ally.getActiveNavigation().m_26573_();
            LOGGER.debug("[Boat][ALLY-BOARD] helmsman={} ally={} boat={} group={} passengers={}/{}",
                    helmsman.m_20148_(), ally.m_20148_(), boat.m_20148_(),
                    helmsman.getRecruitGroupId(), boat.m_20197_().size(), boatCapacity(boat));
            // False after a successful boarding lets the helm move on; any further seat is
            // considered at the next scan.
            return false;
        }

        ally.getActiveNavigation().m_5624_(boat, 0.95);
        if (helmsman.f_19797_ % WAIT_LOG_INTERVAL_TICKS == 0) {
            LOGGER.debug("[Boat][WAIT-ALLY] helmsman={} ally={} boat={} group={} allyDistance={} passengers={}/{}",
                    helmsman.m_20148_(), ally.m_20148_(), boat.m_20148_(), helmsman.getRecruitGroupId(),
                    round1(Math.sqrt(distanceSqr)), boat.m_20197_().size(), boatCapacity(boat));
        }
        return true;
    }

    /**
     * Candidates are rejected when they are the helmsman, fail the recruit checks on riding, water
     * or state, or hold a STAY, WORK or WANDER order. Allies are recruits with the same non-null
     * owner or faction combat allies. A group id of 0 or below matches any group. Example:
     * helmsman group 3 accepts groups 0 and 3 but not group 4.
     */
    private static boolean isWaitingAlly(RecruitEntity helmsman, RecruitEntity candidate) {
        if (candidate == null || candidate == helmsman || !candidate.m_6084_()
                || candidate.m_20159_() || candidate.m_20072_() || candidate.m_6069_()
                || candidate.getRecruitOrder() == RecruitOrder.STAY
                || candidate.getRecruitOrder() == RecruitOrder.WORK
                || candidate.getRecruitOrder() == RecruitOrder.WANDER) {
            return false;
        }
        UUID owner = helmsman.getOwnerUUID();
        UUID otherOwner = candidate.getOwnerUUID();
        boolean allied = owner != null && owner.equals(otherOwner);
        if (!allied) {
            allied = FactionService.areCombatAllies(helmsman, candidate);
        }
        if (!allied) {
            return false;
        }
        int helmsmanGroup = helmsman.getRecruitGroupId();
        int candidateGroup = candidate.getRecruitGroupId();
        return helmsmanGroup <= 0 || candidateGroup <= 0 || helmsmanGroup == candidateGroup;
    }

    /**
     * Any ally wait takes precedence over steering. The destination comes from a smart trip for
     * this very boat, otherwise from chooseDestination. Trips have no stop distance: reaching the
     * destination without having unloaded pushes the destination further out. Plain rides brake
     * inside stopDistance.
     */
    private static void tickHelm(RecruitEntity recruit, Boat boat) {
        SmartBoatTrip smartTrip = SMART_TRIPS.get(recruit.m_20148_());
        if (waitForNearbyAlly(recruit, boat)) {
            return;
        }
        Vec3 destination = smartTrip != null && smartTrip.boatId().equals(boat.m_20148_())
                ? smartTrip.destination() : chooseDestination(recruit);
        if (destination == null) {
            brake(boat);
            return;
        }

        double dx = destination.f_82479_ - boat.m_20185_();
        double dz = destination.f_82481_ - boat.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (smartTrip != null && smartTrip.boatId().equals(boat.m_20148_())) {
            // Extension happens only on dismount-scan ticks; in between, the boat brakes at the
            // reached point.
            if (distance <= SMART_HELM_REACH_DISTANCE) {
                if (!DistantUnitOptimizer.isBoatSearchTick(recruit,
                        SMART_DISEMBARK_SCAN_INTERVAL_TICKS)) {
                    brake(boat);
                    return;
                }
                if (smartTrip.extensionCount() >= SMART_MAX_DESTINATION_EXTENSIONS) {
                    brake(boat);
                    LOGGER.debug("[Boat][SMART-HOLD-NO-SHORE] recruit={} boat={} destination={} extensions={}",
                            recruit.m_20148_(), boat.m_20148_(), compact(destination),
                            smartTrip.extensionCount());
                    return;
                }
                Vec3 direction = smartTrip.travelDirection();
                // A zero heading, for example when the trip started at its own destination, is
                // replaced by the boat's facing from its yaw as (-sin, 0, cos).
                if (direction.m_82556_() < 1.0E-6) {
                    double yawRadians = Math.toRadians(boat.m_146908_());
                    direction = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
                }
                // Example: a destination at x 100 with heading (1, 0, 0) becomes x 108 with
                // extension count 1.
                Vec3 extended = destination.m_82549_(direction.m_82490_(
                        SMART_DESTINATION_EXTENSION));
                // Every recruit passenger's trip for this boat is updated, so the crew keeps
                // sharing one destination.
                updateSmartTripDestinationForBoat(boat, extended, direction,
                        smartTrip.extensionCount() + 1);
                LOGGER.debug("[Boat][SMART-EXTEND] recruit={} boat={} previous={} extended={} extension={}/{} reason=no-shore-at-captured-destination",
                        recruit.m_20148_(), boat.m_20148_(), compact(destination), compact(extended),
                        smartTrip.extensionCount() + 1, SMART_MAX_DESTINATION_EXTENSIONS);
                destination = extended;
                dx = destination.f_82479_ - boat.m_20185_();
                dz = destination.f_82481_ - boat.m_20189_();
                distance = Math.sqrt(dx * dx + dz * dz);
            }
        } else if (distance <= stopDistance(recruit)) {
            brake(boat);
            return;
        }

        // Heading to the target in degrees (57.2958 is 180/π), offset by 90 to match the forward
        // vector (-sin, 0, cos) used below. The wrapped error is clamped to at most 3 degrees of
        // turn per tick; an error of 40 degrees still turns only 3.
        float desiredYaw = (float) (Mth.m_14136_(dz, dx) * 57.29577951308232) - 90.0F;
        float delta = Mth.m_14177_(desiredYaw - boat.m_146908_());
        float turn = Mth.m_14036_(delta, -3.0F, 3.0F);
        // SmallShips are steered through their own driver input; all other
        // boats are steered by setting yaw and motion directly.
        boolean smallShipControlled = SmallShipsCompat.drive(boat, desiredYaw, delta);
        if (!smallShipControlled) {
            boat.m_146922_(boat.m_146908_() + turn);
            boat.m_5616_(boat.m_146908_());
            double yawRadians = Math.toRadians(boat.m_146908_());
            Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
            // Acceleration drops from 0.04 to 0.018 when the heading error exceeds 55 degrees, so
            // sharp turns happen at lower speed.
            double accel = BOAT_AI_ACCELERATION * (Math.abs(delta) > 55.0F ? 0.45 : 1.0);
            Vec3 current = boat.m_20184_();
            // Horizontal velocity is damped by 0.86 each tick before the push is added.
            // Straight-ahead speed levels off near 0.04 / (1 - 0.86), about 0.29 blocks per tick.
            // Vertical velocity is kept as it is.
            boat.m_20334_(current.f_82479_ * 0.86 + forward.f_82479_ * accel,
                    current.f_82480_, current.f_82481_ * 0.86 + forward.f_82481_ * accel);
        }
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug("[Boat][HELM] recruit={} rank={} boat={} type={} distance={} yawDelta={} order={} command={} smartTrip={} smallShipControlled={} passengers={}/{}",
                    recruit.m_20148_(), recruit.getRecruitCombatClass(), boat.m_20148_(), vehicleName(boat),
                    round1(distance), round1(delta), recruit.getRecruitOrder(),
                    recruit.getTacticalCommand(), smartTrip != null, smallShipControlled,
                    boat.m_20197_().size(), boatCapacity(boat));
        }
    }

    /**
     * Iterates over a copy of the passenger list and touches only riders whose trip already names
     * this boat. The start distance keeps the larger of the old value and the new distance, so the
     * progress check is never measured against a smaller baseline.
     */
    private static void updateSmartTripDestinationForBoat(Boat boat, Vec3 destination,
            Vec3 direction, int extensionCount) {
        for (Entity passenger : List.copyOf(boat.m_20197_())) {
            if (passenger instanceof RecruitEntity rider) {
                SmartBoatTrip old = SMART_TRIPS.get(rider.m_20148_());
                if (old != null && old.boatId().equals(boat.m_20148_())) {
                    SMART_TRIPS.put(rider.m_20148_(), new SmartBoatTrip(boat.m_20148_(), destination,
                            Math.max(old.startDistance(),
                                    horizontalDistance(rider.m_20182_(), destination)),
                            direction, extensionCount));
                }
            }
        }
    }

    /**
     * Scans a cube around the boat's block, (2r+1)² columns at five heights; radius 4 means up to
     * 405 probes. It returns on the first block that is safe ground next to water.
     */
    private static boolean isNearUsableShore(Level level, Boat boat, int radius) {
        BlockPos origin = boat.m_20183_();
        BoatTerrainProbe terrain = BoatTerrainProbe.forLevel(level);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos candidate = origin.m_7918_(dx, dy, dz);
                    if (terrain.safeGround(candidate)
                            && terrain.adjacentToWater(candidate)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void brake(Boat boat) {
        // A small ship brakes through SmallShipsCompat; any other boat has its velocity scaled by
        // 0.2, 1.0 and 0.2 per axis.
        if (SmallShipsCompat.brake(boat)) {
            return;
        }
        boat.m_20256_(boat.m_20184_().m_82542_(0.2, 1.0, 0.2));
    }

    /**
     * Landing for rides without a smart trip. The ride must have lasted 40 ticks (a missing start
     * tick passes). A following recruit targets its owner, unless the owner is in a boat or the
     * owner's m_20072_ check holds. The landing block must be within the allowed radius of the
     * target and the route from it must be all land. Only then is the whole crew landed.
     */
    private static boolean tryFallbackShoreDismount(RecruitEntity recruit, Boat boat) {
        if (SMART_TRIPS.containsKey(recruit.m_20148_())) {
            return false;
        }
        Integer rideStart = BOAT_RIDE_START_TICK.get(recruit.m_20148_());
        if (rideStart != null && recruit.f_19797_ - rideStart < FALLBACK_SHORE_MIN_RIDE_TICKS) {
            return false;
        }

        Vec3 destination = chooseDestination(recruit);
        ServerPlayer owner = recruit.getOwnerPlayer();
        if (recruit.getRecruitOrder() == RecruitOrder.FOLLOW && owner != null) {
            if (owner.m_20072_() || owner.m_20202_() instanceof Boat) {
                return false;
            }
            destination = owner.m_20182_();
        }
        if (destination == null) {
            return false;
        }

        // The empty set means nothing is reserved yet for this trigger check.
        BlockPos safe = findSafeDismount(recruit.m_9236_(), boat.m_20182_(), destination, Set.of());
        if (safe == null) {
            return false;
        }
        Vec3 safeCenter = new Vec3(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
        double destinationDistance = horizontalDistance(safeCenter, destination);
        double allowed = recruit.getRecruitOrder() == RecruitOrder.FOLLOW
                ? FALLBACK_SHORE_OWNER_RADIUS : FALLBACK_SHORE_DESTINATION_RADIUS;
        if (destinationDistance > allowed) {
            return false;
        }
        if (BoatTerrainProbe.forLevel(recruit.m_9236_()).remainingRoute(
                safeCenter, destination) != BoatTerrainProbe.Crossing.LAND) {
            return false;
        }

        LOGGER.debug("[Boat][FALLBACK-SHORE-DETECTED] recruit={} boat={} shore={} destination={} remaining={} smartTrip=false",
                recruit.m_20148_(), boat.m_20148_(), safe, compact(destination), round1(destinationDistance));
        return dismountFallbackCrew(recruit, boat, safe, destination);
    }

    /**
     * A non-smart crossing puts the whole recruit crew ashore together, each
     * with a remount cooldown, so they do not immediately board again.
     */
    private static boolean dismountFallbackCrew(RecruitEntity trigger, Boat boat,
            BlockPos triggerSafe, Vec3 triggerDestination) {
        List<RecruitEntity> crew = new ArrayList<>();
        // Passengers are copied first because the loop below takes riders off the boat.
        for (Entity passenger : List.copyOf(boat.m_20197_())) {
            if (passenger instanceof RecruitEntity rider) {
                crew.add(rider);
            }
        }
        if (crew.isEmpty()) {
            return false;
        }

        brake(boat);
        Set<BlockPos> reserved = new HashSet<>();
        int landed = 0;
        for (RecruitEntity rider : crew) {
            // Each rider picks its own destination, a walking owner when following, and the
            // trigger's destination as the last resort.
            Vec3 destination = chooseDestination(rider);
            ServerPlayer owner = rider.getOwnerPlayer();
            if (rider.getRecruitOrder() == RecruitOrder.FOLLOW && owner != null
                    && !owner.m_20072_() && !(owner.m_20202_() instanceof Boat)) {
                destination = owner.m_20182_();
            }
            if (destination == null) {
                destination = triggerDestination;
            }
            // Reserved blocks keep riders from choosing the same landing block. The trigger's
            // block is the fallback, and it is used without checking reservations.
            BlockPos safe = findSafeDismount(rider.m_9236_(), boat.m_20182_(), destination, reserved);
            if (safe == null) {
                safe = triggerSafe;
            }
            if (safe == null) {
                continue;
            }
            reserved.add(safe.m_7949_());
            Vec3 center = new Vec3(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
            rider.m_8127_();
            RecruitMountSafety.noteDismount(rider, "BOAT_FALLBACK");
            rider.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
            SMART_TRIPS.remove(rider.m_20148_());
            BOAT_RIDE_START_TICK.remove(rider.m_20148_());
            // A 60-tick cooldown stops tickRecruit from boarding this rider again right after
            // landing.
            REMOUNT_COOLDOWN_UNTIL.put(rider.m_20148_(), rider.f_19797_ + SMART_REMOUNT_COOLDOWN_TICKS);
            rider.getActiveNavigation().m_26573_();
            // Navigation is stopped and then restarted toward the rider's destination at speed
            // 0.95, so the walk begins at once.
            rider.getActiveNavigation().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.95);
            landed++;
            LOGGER.debug("[Boat][FALLBACK-DISEMBARK] recruit={} boat={} ground={} destination={} remaining={}",
                    rider.m_20148_(), boat.m_20148_(), safe, compact(destination),
                    round1(horizontalDistance(center, destination)));
        }

        if (landed > 0) {
            LOGGER.debug("[Boat][FALLBACK-DISEMBARK-CREW] trigger={} boat={} landed={} recruitPassengers={} remountCooldownTicks={}",
                    trigger.m_20148_(), boat.m_20148_(), landed, crew.size(), SMART_REMOUNT_COOLDOWN_TICKS);
        }
        return landed > 0;
    }

    /**
     * A trip that names another boat is discarded. Otherwise the best landing block toward the
     * trip destination is scored, and BoatTerrainProbe.maySmartDismount decides from three facts:
     * the remaining route type, whether the landing is within 14 blocks, and whether progress was
     * made. Progress needs the remaining distance plus 2 to be below the start distance: with a
     * start of 40, a remaining 37 counts (39 < 40) but 38 does not.
     */
    private static boolean trySmartDismount(RecruitEntity recruit, Boat boat) {
        SmartBoatTrip trip = SMART_TRIPS.get(recruit.m_20148_());
        if (trip == null) {
            return false;
        }
        if (!trip.boatId().equals(boat.m_20148_())) {
            SMART_TRIPS.remove(recruit.m_20148_());
            return false;
        }

        Vec3 destination = trip.destination();
        BlockPos triggerSafe = findSafeDismount(recruit.m_9236_(), boat.m_20182_(), destination, Set.of());
        if (triggerSafe == null) {
            return false;
        }
        Vec3 safeCenter = new Vec3(triggerSafe.m_123341_() + 0.5, triggerSafe.m_123342_(),
                triggerSafe.m_123343_() + 0.5);
        double remaining = horizontalDistance(safeCenter, destination);
        boolean nearDestination = remaining <= DISEMBARK_NEAR_DESTINATION;
        BoatTerrainProbe.Crossing remainingRoute = BoatTerrainProbe.forLevel(recruit.m_9236_())
                .remainingRoute(safeCenter, destination);
        boolean madeProgress = remaining + 2.0 < trip.startDistance();
        if (!BoatTerrainProbe.maySmartDismount(remainingRoute, nearDestination, madeProgress)) {
            return false;
        }

        return dismountSmartCrew(recruit, boat, triggerSafe);
    }

    /**
     * Releases every recruit passenger of the boat as one crew once a smart
     * trip may end, each heading for its own destination.
     */
    private static boolean dismountSmartCrew(RecruitEntity trigger, Boat boat,
            BlockPos triggerSafe) {
        List<RecruitEntity> crew = new ArrayList<>();
        for (Entity passenger : List.copyOf(boat.m_20197_())) {
            if (passenger instanceof RecruitEntity rider) {
                crew.add(rider);
            }
        }
        if (crew.isEmpty()) {
            return false;
        }

        brake(boat);
        Set<BlockPos> reserved = new HashSet<>();
        int landed = 0;
        for (RecruitEntity rider : crew) {
            SmartBoatTrip riderTrip = SMART_TRIPS.get(rider.m_20148_());
            // Each rider keeps its own trip destination for this boat. Without one it uses
            // chooseDestination, and failing that the trigger's position.
            Vec3 riderDestination = riderTrip != null && riderTrip.boatId().equals(boat.m_20148_())
                    ? riderTrip.destination() : chooseDestination(rider);
            if (riderDestination == null) {
                riderDestination = trigger.m_20182_();
            }
            BlockPos safe = findSafeDismount(rider.m_9236_(), boat.m_20182_(), riderDestination, reserved);
            if (safe == null) {
                safe = triggerSafe;
            }
            if (safe == null) {
                continue;
            }
            reserved.add(safe.m_7949_());
            Vec3 center = new Vec3(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
            rider.m_8127_();
            RecruitMountSafety.noteDismount(rider, "BOAT_SMART");
            rider.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
            SMART_TRIPS.remove(rider.m_20148_());
            BOAT_RIDE_START_TICK.remove(rider.m_20148_());
            REMOUNT_COOLDOWN_UNTIL.put(rider.m_20148_(),
                    rider.f_19797_ + SMART_REMOUNT_COOLDOWN_TICKS);
            rider.getActiveNavigation().m_26573_();
            rider.getActiveNavigation().m_26519_(riderDestination.f_82479_,
                    riderDestination.f_82480_, riderDestination.f_82481_, 0.95);
            landed++;
            LOGGER.debug("[Boat][SMART-DISEMBARK] recruit={} boat={} ground={} destination={} remaining={} bulk=true",
                    rider.m_20148_(), boat.m_20148_(), safe, compact(riderDestination),
                    round1(horizontalDistance(center, riderDestination)));
        }

        if (landed > 0) {
            LOGGER.debug("[Boat][SMART-DISEMBARK-CREW] trigger={} boat={} landed={} recruitPassengers={} remountCooldownTicks={}",
                    trigger.m_20148_(), boat.m_20148_(), landed, crew.size(),
                    SMART_REMOUNT_COOLDOWN_TICKS);
        }
        return landed > 0;
    }

    /**
     * Stops the horse's navigation, makes the m_6858_(false) call and zeroes horizontal motion
     * while keeping the vertical component.
     */
    private static void haltHorseAtShore(Horse horse) {
        horse.m_21573_().m_26573_();
        horse.m_6858_(false);
        Vec3 motion = horse.m_20184_();
        horse.m_20334_(0.0, motion.f_82480_, 0.0);
    }

    /**
     * Follows the next path node when it lies more than 0.2 blocks away, otherwise the
     * destination. It samples the surface at 0.75, 1.25, 1.75, 2.25 and 2.75 blocks ahead and
     * returns the first result that is not DRY. A missing surface height gives UNKNOWN. A zero
     * heading counts as DRY.
     */
    private static BoatTerrainProbe.Water waterAheadForHorse(BoatTerrainProbe terrain,
            Horse horse, Vec3 destination) {
        Vec3 guide = destination;
        Path path = horse.m_21573_().m_26570_();
        if (path != null && !path.m_77392_()) {
            Vec3 next = path.m_77380_(horse);
            if (horizontalDistance(horse.m_20182_(), next) > 0.2) {
                guide = next;
            }
        }
        Vec3 direction = horizontalDirection(horse.m_20182_(), guide);
        if (direction.m_82556_() < 1.0E-6) {
            return BoatTerrainProbe.Water.DRY;
        }
        // Probe a few blocks ahead along the heading, since the horse's body
        // reaches past its centre.
        for (double distance = 0.75; distance <= HORSE_WATER_AHEAD_DISTANCE; distance += 0.5) {
            double x = horse.m_20185_() + direction.f_82479_ * distance;
            double z = horse.m_20189_() + direction.f_82481_ * distance;
            BlockPos around = BlockPos.m_274561_(x, horse.m_20186_(), z);
            Integer y = terrain.surfaceY(around, Mth.m_14107_(horse.m_20186_()));
            if (y == null) {
                return BoatTerrainProbe.Water.UNKNOWN;
            }
            BoatTerrainProbe.Water water = terrain.waterAtOrBelow(
                    new BlockPos(around.m_123341_(), y, around.m_123343_()));
            if (water != BoatTerrainProbe.Water.DRY) {
                return water;
            }
        }
        return BoatTerrainProbe.Water.DRY;
    }

    /**
     * Searches square rings from radius 1 outward, checking only each ring's perimeter columns at
     * heights -2 to +3, so the horse's own column is never checked. Within the first ring that has
     * any safe shore block next to water, the candidate nearest by squared centre distance wins;
     * farther rings are never scanned after a hit. Ring 1 checks 8 columns at 6 heights, 48
     * blocks.
     */
    @Nullable
    private static BlockPos findNearestHorseShore(BoatTerrainProbe terrain,
            BlockPos origin, int radius) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    for (int dy = -2; dy <= 3; dy++) {
                        BlockPos candidate = origin.m_7918_(dx, dy, dz);
                        if (!terrain.safeGround(candidate)
                                || !terrain.adjacentToWater(candidate)) {
                            continue;
                        }
                        double distance = Vec3.m_82512_(candidate)
                                .m_82557_(Vec3.m_82512_(origin));
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = candidate.m_7949_();
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return best;
    }

    /**
     * Destinations under 10 blocks away are rejected. The cached verdict is reused only when it
     * passes its usable check for the same RouteKey, the current time and the loaded chunks; any
     * change of start block, destination block, order, command, target or owner builds a different
     * key. A fresh verdict is stored even when it is not WATER, so repeated scans reuse negative
     * results too.
     */
    private static boolean shouldUseBoatForCrossing(RecruitEntity recruit, Vec3 destination) {
        double distance = horizontalDistance(recruit.m_20182_(), destination);
        if (distance < SMART_MIN_DESTINATION_DISTANCE) {
            return false;
        }
        BoatTerrainProbe.RouteKey key = new BoatTerrainProbe.RouteKey(
                recruit.m_9236_(), recruit.m_20183_(), BlockPos.m_274446_(destination),
                recruit.getRecruitOrder(), recruit.getTacticalCommand(),
                recruit.m_5448_() == null ? null : recruit.m_5448_().m_20148_(),
                recruit.getOwnerUUID());
        long now = recruit.m_9236_().m_46467_();
        BoatTerrainProbe.CachedCrossing cached = CROSSING_CACHE.get(recruit.m_20148_());
        BoatTerrainProbe.Crossing crossing;
        if (cached != null && cached.usable(key, now,
                BoatTerrainProbe.loadedChunks(recruit.m_9236_()))) {
            crossing = cached.result();
        } else {
            BoatTerrainProbe terrain = BoatTerrainProbe.forLevel(recruit.m_9236_());
            crossing = terrain.crossing(recruit.m_20182_(), destination);
            CROSSING_CACHE.put(recruit.m_20148_(), terrain.remember(key, now, crossing));
        }
        if (crossing != BoatTerrainProbe.Crossing.WATER) {
            return false;
        }
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug("[Boat][SMART-WATER-DETECTED] recruit={} destination={} distance={} minWaterRun={}",
                    recruit.m_20148_(), compact(destination), round1(distance), 4);
        }
        return true;
    }

    /**
     * Candidates must have a seat, be at water, have no foreign player aboard and allow boarding.
     * The lowest score wins.
     */
    @Nullable
    private static Boat nearestBoatForSmartCrossing(RecruitEntity recruit, Vec3 destination) {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        return level.m_6443_(Boat.class, recruit.m_20191_().m_82400_(BOARD_SEARCH_RADIUS),
                        boat -> boat.m_6084_() && hasSeat(boat) && isBoatAtWater(level, boat)
                                && !hasNonOwnerPlayerPassenger(recruit, boat)
                                && canAutoBoard(recruit, boat)).stream()
                .min(Comparator.comparingDouble(boat -> smartBoatScore(recruit, boat, destination)))
                .orElse(null);
    }

    /**
     * Plain nearest seated boat by squared distance; unlike the smart search, a foreign player
     * aboard does not exclude it.
     */
    @Nullable
    private static Boat nearestBoatWithSeat(RecruitEntity recruit) {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        return level.m_6443_(Boat.class, recruit.m_20191_().m_82400_(BOARD_SEARCH_RADIUS),
                        boat -> boat.m_6084_() && hasSeat(boat) && isBoatAtWater(level, boat)
                                && canAutoBoard(recruit, boat)).stream()
                .min(Comparator.comparingDouble(recruit::m_20280_))
                .orElse(null);
    }

    /**
     * Mixes the squared distance to the recruit with 0.1 times the boat's linear distance to the
     * destination. Example: a boat 4 blocks away and 50 from the destination scores 16 + 5 = 21;
     * one 5 blocks away and 10 from the destination scores 25 + 1 = 26, so the first wins.
     */
    private static double smartBoatScore(RecruitEntity recruit, Boat boat, Vec3 destination) {
        double recruitDistance = recruit.m_20280_(boat);
        double destinationDistance = horizontalDistance(boat.m_20182_(), destination);
        return recruitDistance + destinationDistance * 0.1;
    }

    private static boolean hasNonOwnerPlayerPassenger(RecruitEntity recruit, Entity boat) {
        // With no owner player available, every player passenger counts as foreign.
        ServerPlayer owner = recruit.getOwnerPlayer();
        for (Entity passenger : boat.m_20197_()) {
            if (passenger instanceof Player player
                    && (owner == null || !player.m_20148_().equals(owner.m_20148_()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBoatAtWater(Level level, Boat boat) {
        BlockPos pos = boat.m_20183_();
        BoatTerrainProbe terrain = BoatTerrainProbe.forLevel(level);
        // Counts as at water when the boat's m_20069_ check holds, when water is at or below its
        // block, or when any of the four neighbouring blocks checked below holds water.
        return boat.m_20069_()
                || terrain.waterAtOrBelow(pos) == BoatTerrainProbe.Water.WATER
                || terrain.waterAt(pos.m_122012_()) == BoatTerrainProbe.Water.WATER
                || terrain.waterAt(pos.m_122019_()) == BoatTerrainProbe.Water.WATER
                || terrain.waterAt(pos.m_122029_()) == BoatTerrainProbe.Water.WATER
                || terrain.waterAt(pos.m_122024_()) == BoatTerrainProbe.Water.WATER;
    }

    private static boolean hasSeat(Boat boat) {
        // A seat is free while the passenger count is below capacity; a boat with 2 riders and
        // capacity 2 is full.
        return boat.m_20197_().size() < boatCapacity(boat);
    }

    /** Diagnostic name: vanilla type, or the SmallShips name when present. */
    private static String vehicleName(Boat boat) {
        String vanillaName = "vanilla_" + boat.m_28554_().m_7912_();
        return SmallShipsCompat.vehicleName(boat, vanillaName);
    }

    /**
     * Rowing boat: two. SmallShips: their own declared passenger capacity.
     */
    private static int boatCapacity(Boat boat) {
        return SmallShipsCompat.passengerCapacity(boat, VANILLA_BOAT_CAPACITY);
    }

    /**
     * Searches square rings of radius 1 to 4 around the boat's block, at heights -2 to +2, for
     * safe ground next to water that is not reserved. The score is the squared distance to the
     * destination plus 0.2 times the squared distance to the boat. The first ring with any
     * candidate ends the search, so a closer ring wins even when a farther block would lie nearer
     * the destination. Returns null when no ring has a candidate.
     */
    @Nullable
    private static BlockPos findSafeDismount(Level level, Vec3 boatPos, Vec3 destination,
            Set<BlockPos> reserved) {
        BlockPos origin = BlockPos.m_274446_(boatPos);
        BoatTerrainProbe terrain = BoatTerrainProbe.forLevel(level);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int radius = 1; radius <= DISEMBARK_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only blocks on the ring's edge, since inner rings were already
                    // scanned.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos candidate = origin.m_7918_(dx, dy, dz);
                        if (reserved.contains(candidate)
                                || !terrain.safeGround(candidate)
                                || !terrain.adjacentToWater(candidate)) {
                            continue;
                        }
                        double destinationScore = candidate.m_203198_(destination.f_82479_,
                                destination.f_82480_, destination.f_82481_);
                        double boatScore = candidate.m_203198_(boatPos.f_82479_,
                                boatPos.f_82480_, boatPos.f_82481_) * 0.2;
                        double score = destinationScore + boatScore;
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate.m_7949_();
                        }
                    }
                }
            }
            if (best != null) {
                break;
            }
        }
        return best;
    }

    /**
     * Priority order: HOLD_GROUND gives only its anchor, or null. FALL_BACK and RETREAT give the
     * anchor, else the owner. CHARGE and ENGAGE give the anchor when one is set. After that come a
     * target that passes its check, then null under STAY, then a followed owner, and finally the
     * anchor.
     */
    @Nullable
    private static Vec3 chooseDestination(RecruitEntity recruit) {
        RecruitTacticalCommand tactical = recruit.getTacticalCommand();
        BlockPos anchor = recruit.getTacticalAnchor();
        if (tactical == RecruitTacticalCommand.HOLD_GROUND) {
            return anchor == null ? null : Vec3.m_82512_(anchor);
        }
        if (tactical == RecruitTacticalCommand.FALL_BACK || tactical == RecruitTacticalCommand.RETREAT) {
            if (anchor != null) {
                return Vec3.m_82512_(anchor);
            }
            ServerPlayer owner = recruit.getOwnerPlayer();
            return owner == null ? null : owner.m_20182_();
        }
        if ((tactical == RecruitTacticalCommand.CHARGE || tactical == RecruitTacticalCommand.ENGAGE) && anchor != null) {
            return Vec3.m_82512_(anchor);
        }

        LivingEntity target = recruit.m_5448_();
        if (target != null && target.m_6084_()) {
            return target.m_20182_();
        }
        if (recruit.getRecruitOrder() == RecruitOrder.STAY) {
            return null;
        }
        ServerPlayer owner = recruit.getOwnerPlayer();
        if (owner != null && recruit.getRecruitOrder() == RecruitOrder.FOLLOW) {
            return owner.m_20182_();
        }
        return anchor == null ? null : Vec3.m_82512_(anchor);
    }

    /**
     * Plain rides brake within 4 blocks under HOLD_GROUND, 18 for a ranged class with a target, 6
     * for other classes with a target, and 8 otherwise.
     */
    private static double stopDistance(RecruitEntity recruit) {
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.HOLD_GROUND) {
            return 4.0;
        }
        if (recruit.m_5448_() != null && recruit.isRangedCombatClass()) {
            return 18.0;
        }
        if (recruit.m_5448_() != null) {
            return 6.0;
        }
        return 8.0;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Unit heading in the horizontal plane. Points less than 1.0E-6 apart give the zero vector,
     * which callers test by squared length.
     */
    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 delta = new Vec3(to.f_82479_ - from.f_82479_, 0.0, to.f_82481_ - from.f_82481_);
        double length = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        if (length < 1.0E-6) {
            return Vec3.f_82478_;
        }
        return new Vec3(delta.f_82479_ / length, 0.0, delta.f_82481_ / length);
    }

    /**
     * Rounds to one decimal for logs: 12.345 becomes 123.45, then 123, then 12.3.
     */
    private static double round1(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    private static String compact(Vec3 pos) {
        return "(" + round1(pos.f_82479_) + "," + round1(pos.f_82480_)
                + "," + round1(pos.f_82481_) + ")";
    }

    /**
     * Per-recruit smart crossing: the boat it applies to, the current destination, the largest
     * recorded start distance, the unit heading used for extensions, and how many extensions have
     * been made.
     */
    private record SmartBoatTrip(UUID boatId, Vec3 destination, double startDistance,
            Vec3 travelDirection, int extensionCount) {
    }

    /**
     * Helmsman's ally wait: valid only for this boat in this block position, until the level time
     * untilTick.
     */
    private record AllyWait(UUID boatId, BlockPos position, long untilTick) {
    }

    /**
     * Shore block a horse is pathing back to, tied to that horse and level so it is discarded if
     * either changes.
     */
    private record HorseShore(UUID horseId, Level level, BlockPos shore) {
    }
}
