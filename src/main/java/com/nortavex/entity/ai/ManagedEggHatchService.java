package com.nortavex.entity.ai;

import com.nortavex.workarea.AnimalPenAnimalType;
import com.nortavex.workarea.AnimalPenConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Eggs an animal farmer throws into a chicken pen. Each egg holds one slot of its pen from the
 * throw until it leaves the level, so eggs in flight count toward the pen's cap. A managed egg
 * that lands inside its pen while the pen has room hatches exactly one chick; otherwise it hatches
 * none. Chicks that a managed egg would hatch the vanilla way are let in only under the same cap.
 */
public final class ManagedEggHatchService {
    public static final int VFH_PROTECTED_PATCH_REVISION = 122;

    /**
     * Kept in the egg's persistent data, so a managed egg saved in an unloaded chunk gets its slot
     * back when it loads again.
     */
    private static final String EGG_TAG = "NortaVexManagedEgg";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_AREA = "AreaId";
    /**
     * A baby chicken joining this close to a managed egg is taken as hatched from it.
     */
    private static final double HATCH_MATCH_DISTANCE_SQR = 1.0D;

    private static final class Reservation {
        final UUID owner;
        final int areaId;
        boolean landed;

        Reservation(UUID owner, int areaId) {
            this.owner = owner;
            this.areaId = areaId;
        }

        boolean isFor(WorkAreaSavedData.WorkArea pen) {
            return pen.id() == areaId && pen.owner().equals(owner);
        }
    }

    /**
     * Window counters plus two gauges taken at consume time: eggs still flying and slots held.
     */
    public record CounterSnapshot(int throwsAllowed, int throwsBlocked, int managedImpacts, int hatchesAllowed,
            int hatchesBlocked, int reservationsRestored, int inFlight, int reservedSlots) {
    }

    /**
     * Reservations by dimension, then by egg UUID.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, Reservation>> RESERVATIONS = new HashMap<>();
    private static int throwsAllowed;
    private static int throwsBlocked;
    private static int managedImpacts;
    private static int hatchesAllowed;
    private static int hatchesBlocked;
    private static int reservationsRestored;
    /**
     * Set while this service adds its own chick, so denyHatch lets that chick in.
     */
    private static boolean spawningChick;

    private ManagedEggHatchService() {
    }

    /**
     * Takes a slot in the pen for an egg about to be thrown. Refused when the area is not an animal
     * pen, or has no room left: live chickens, pending births and slots already held must stay
     * below the pen's cap. Which animal the pen keeps is not checked here.
     */
    public static boolean reserve(ServerLevel level, WorkAreaSavedData.WorkArea pen, ThrownEgg egg) {
        if (level == null || pen == null || egg == null || pen.type() != WorkAreaType.ANIMAL_PEN) {
            throwsBlocked++;
            return false;
        }
        Map<UUID, Reservation> eggs = RESERVATIONS.computeIfAbsent(level.m_46472_(), key -> new HashMap<>());
        if (eggs.containsKey(egg.m_20148_()) || freeSlots(level, pen, 0) <= 0) {
            throwsBlocked++;
            return false;
        }
        eggs.put(egg.m_20148_(), new Reservation(pen.owner(), pen.id()));
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(TAG_OWNER, pen.owner());
        tag.m_128405_(TAG_AREA, pen.id());
        egg.getPersistentData().m_128365_(EGG_TAG, tag);
        throwsAllowed++;
        return true;
    }

    public static int reservedSlots(ServerLevel level, WorkAreaSavedData.WorkArea pen) {
        if (level == null || pen == null) return 0;
        Map<UUID, Reservation> eggs = RESERVATIONS.get(level.m_46472_());
        if (eggs == null) return 0;
        int count = 0;
        for (Reservation reservation : eggs.values()) {
            if (reservation.isFor(pen)) count++;
        }
        return count;
    }

    public static boolean isManaged(ThrownEgg egg) {
        return egg != null && reservation(egg.m_9236_().m_46472_(), egg) != null;
    }

    /**
     * Replaces the vanilla egg impact for a managed egg: one chick at the impact point when it is
     * inside the pen and the pen has room beside this egg's own slot, then the egg is gone.
     */
    public static void impact(ThrownEgg egg, ServerLevel level, HitResult hit) {
        if (egg == null || level == null) return;
        managedImpacts++;
        Reservation reservation = reservation(level.m_46472_(), egg);
        Vec3 at = hit != null ? hit.m_82450_() : egg.m_20182_();
        if (reservation != null) {
            reservation.landed = true;
            WorkAreaSavedData.WorkArea pen = findPen(level, reservation);
            if (pen != null && pen.renderBounds().m_82390_(at) && freeSlots(level, pen, 1) > 0) {
                if (spawnChick(level, egg, at)) {
                    hatchesAllowed++;
                } else {
                    hatchesBlocked++;
                }
            } else {
                hatchesBlocked++;
            }
        }
        release(egg, level);
        egg.m_146870_();
    }

    /**
     * True for a baby chicken hatched from a managed egg (joining where that egg is) while the
     * egg's pen has no room. Chicks this service adds itself, and every other entity, pass.
     */
    public static boolean denyHatch(Entity entity, ServerLevel level) {
        if (spawningChick || !(entity instanceof Chicken chick) || !chick.m_6162_() || level == null) return false;
        Map<UUID, Reservation> eggs = RESERVATIONS.get(level.m_46472_());
        if (eggs == null || eggs.isEmpty()) return false;
        for (ThrownEgg egg : level.m_6443_(ThrownEgg.class, chick.m_20191_().m_82400_(1.5D),
                candidate -> eggs.containsKey(candidate.m_20148_()))) {
            if (egg.m_20238_(chick.m_20182_()) > HATCH_MATCH_DISTANCE_SQR) continue;
            Reservation reservation = eggs.get(egg.m_20148_());
            WorkAreaSavedData.WorkArea pen = findPen(level, reservation);
            if (pen != null && pen.renderBounds().m_82390_(chick.m_20182_()) && freeSlots(level, pen, 1) > 0) {
                hatchesAllowed++;
                return false;
            }
            hatchesBlocked++;
            return true;
        }
        return false;
    }

    /**
     * Gives the slot back. The egg's tag stays, so an egg that only left with its chunk is
     * restored when it loads again.
     */
    public static void release(ThrownEgg egg, ServerLevel level) {
        if (egg == null || level == null) return;
        Map<UUID, Reservation> eggs = RESERVATIONS.get(level.m_46472_());
        if (eggs != null) eggs.remove(egg.m_20148_());
    }

    /**
     * Takes the slot again for a tagged egg that joins the level untracked, as after a chunk
     * reload, if its pen still exists here. A tag naming no pen is dropped.
     */
    public static void restore(ThrownEgg egg, ServerLevel level) {
        if (egg == null || level == null || !egg.getPersistentData().m_128441_(EGG_TAG)) return;
        Map<UUID, Reservation> eggs = RESERVATIONS.computeIfAbsent(level.m_46472_(), key -> new HashMap<>());
        if (eggs.containsKey(egg.m_20148_())) return;
        CompoundTag tag = egg.getPersistentData().m_128469_(EGG_TAG);
        if (!tag.m_128403_(TAG_OWNER)) {
            egg.getPersistentData().m_128473_(EGG_TAG);
            return;
        }
        Reservation reservation = new Reservation(tag.m_128342_(TAG_OWNER), tag.m_128451_(TAG_AREA));
        if (findPen(level, reservation) == null) {
            egg.getPersistentData().m_128473_(EGG_TAG);
            return;
        }
        eggs.put(egg.m_20148_(), reservation);
        reservationsRestored++;
    }

    public static void unload(ServerLevel level) {
        if (level != null) RESERVATIONS.remove(level.m_46472_());
    }

    public static void clear() {
        RESERVATIONS.clear();
        throwsAllowed = 0;
        throwsBlocked = 0;
        managedImpacts = 0;
        hatchesAllowed = 0;
        hatchesBlocked = 0;
        reservationsRestored = 0;
        spawningChick = false;
    }

    /**
     * Returns the counters since the last call and starts a new window. The gauges are not reset.
     */
    public static CounterSnapshot consumeCounters() {
        int inFlight = 0;
        int reserved = 0;
        for (Map<UUID, Reservation> eggs : RESERVATIONS.values()) {
            for (Reservation reservation : eggs.values()) {
                reserved++;
                if (!reservation.landed) inFlight++;
            }
        }
        CounterSnapshot snapshot = new CounterSnapshot(throwsAllowed, throwsBlocked, managedImpacts,
                hatchesAllowed, hatchesBlocked, reservationsRestored, inFlight, reserved);
        throwsAllowed = 0;
        throwsBlocked = 0;
        managedImpacts = 0;
        hatchesAllowed = 0;
        hatchesBlocked = 0;
        reservationsRestored = 0;
        return snapshot;
    }

    private static Reservation reservation(ResourceKey<Level> dimension, ThrownEgg egg) {
        Map<UUID, Reservation> eggs = RESERVATIONS.get(dimension);
        return eggs == null ? null : eggs.get(egg.m_20148_());
    }

    /**
     * The reservation's pen, if it is still an Animal Pen of its owner in this level's dimension.
     */
    private static WorkAreaSavedData.WorkArea findPen(ServerLevel level, Reservation reservation) {
        if (reservation == null || level.m_7654_() == null) return null;
        WorkAreaSavedData.WorkArea pen = WorkAreaSavedData.get(level.m_7654_()).findArea(reservation.owner, reservation.areaId);
        if (pen == null || pen.type() != WorkAreaType.ANIMAL_PEN
                || !pen.dimension().equals(level.m_46472_().m_135782_().toString())) {
            return null;
        }
        return pen;
    }

    /**
     * The pen's cap less its effective chicken population and the slots held, not counting
     * ownSlots of them (the asking egg's own). Example: cap 8, 5 chickens, 1 pending birth and 2
     * held slots of which 1 is the asker's gives 8 - 6 - 1 = 1.
     */
    private static int freeSlots(ServerLevel level, WorkAreaSavedData.WorkArea pen, int ownSlots) {
        if (level.m_7654_() == null) return 0;
        AnimalPenConfigSavedData.Config config = AnimalPenConfigSavedData.get(level.m_7654_()).getOrCreate(pen.owner(), pen.id());
        List<Animal> chickens = level.m_6443_(Animal.class, pen.renderBounds(),
                animal -> animal.m_6084_() && !animal.m_213877_()
                        && AnimalPenAnimalType.CHICKEN.matches(animal)
                        && pen.renderBounds().m_82390_(animal.m_20182_()));
        int held = Math.max(0, reservedSlots(level, pen) - ownSlots);
        return AnimalPenConfigSavedData.effectiveMaxAnimals(config)
                - AnimalFarmerWorkGoal.effectiveChickenPopulation(chickens) - held;
    }

    private static boolean spawnChick(ServerLevel level, ThrownEgg egg, Vec3 at) {
        Chicken chick = EntityType.f_20555_.m_20615_(level);
        if (chick == null) return false;
        chick.m_146762_(-24000);
        chick.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, egg.m_146908_(), 0.0F);
        spawningChick = true;
        try {
            return level.m_7967_(chick);
        } finally {
            spawningChick = false;
        }
    }
}
