/*
 * Lets generic boat-steering code recognise boats from the optional mod with id MOD_ID by their
 * registered entity type, report their passenger capacity and name, and steer or stop them through
 * public methods found by reflection. drive and brake check the entity type, fetch per-class
 * Method handles from a shared cache, and return false so the caller can use plain Boat handling
 * when the type is unknown, methods are missing or a call throws.
 */
package com.nortavex.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Small Ships boats extend Minecraft's Boat and expose dedicated control methods in their own entity.
 *
 * This bridge is soft-dependency only: the control methods are looked up by reflection
 * (setSailState, setForward, setBackward, setLeft, setRight, setRotSpeed, setSpeed, getSpeed).
 */
public final class SmallShipsCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ID = "smallships";
    /**
     * Keys are matched against id.m_135815_() of the entity type id; only listed types count for
     * isSmallShip, and the values are what passengerCapacity returns.
     */
    private static final Map<String, Integer> CAPACITIES = Map.of(
            "cog", 5,
            "galley", 9,
            "drakkar", 11,
            "brigg", 11
    );
    /**
     * Holds one entry per concrete entity class, UNSUPPORTED results included, so a class that
     * failed to resolve is not looked up again.
     */
    private static final Map<Class<?>, ShipMethods> METHODS = new ConcurrentHashMap<>();
    private static final ShipMethods UNSUPPORTED = new ShipMethods(null, null, null, null, null, null, null, null, false);

    private static volatile boolean loggedAvailable;
    /**
     * Set by both resolveMethods and logReflectionFailureOnce, so at most one of their two
     * warnings is ever printed.
     */
    private static volatile boolean loggedReflectionFailure;

    private SmallShipsCompat() {}

    /**
     * Any Throwable from ModList is reported as not loaded.
     */
    public static boolean isModLoaded() {
        try {
            return ModList.get().isLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null entity fails the instanceof test; a Boat also needs a type id whose m_135827_()
     * equals MOD_ID and whose m_135815_() is a CAPACITIES key.
     */
    public static boolean isSmallShip(@Nullable Entity entity) {
        if (!(entity instanceof Boat)) return false;
        ResourceLocation id = entityTypeId(entity);
        return id != null && MOD_ID.equals(id.m_135827_()) && CAPACITIES.containsKey(id.m_135815_());
    }

    /**
     * Gives fallback for null entities (entityTypeId turns the failure into null), for types
     * outside MOD_ID and for unlisted MOD_ID types; a type whose m_135815_() is "galley" gives 9.
     */
    public static int passengerCapacity(@Nullable Entity entity, int fallback) {
        ResourceLocation id = entityTypeId(entity);
        if (id == null || !MOD_ID.equals(id.m_135827_())) return fallback;
        return CAPACITIES.getOrDefault(id.m_135815_(), fallback);
    }

    public static String vehicleName(@Nullable Entity entity, String fallback) {
        ResourceLocation id = entityTypeId(entity);
        if (id != null && MOD_ID.equals(id.m_135827_())) return id.toString();
        return fallback;
    }

    /** Drives supported Small Ships using their own control methods. Returns false when unsupported or when control fails. */
    public static boolean drive(Boat boat, float desiredYawDegrees, float yawDeltaDegrees) {
        // Both checks run before any reflection, so vanilla boats and unsupported classes are left
        // untouched.
        if (!isSmallShip(boat)) return false;
        ShipMethods methods = methodsFor(boat);
        if (!methods.supported()) return false;
        try {
            // Turns sharper than 70 degrees either way select sail state 3, others 4: a delta of
            // 120 gives 3, a delta of 30 gives 4.
            byte sailState = (byte) (Math.abs(yawDeltaDegrees) > 70.0F ? 3 : 4);
            methods.setSailState.invoke(boat, sailState);
            methods.setForward.invoke(boat, true);
            methods.setBackward.invoke(boat, false);

            // A 1-degree dead band: 0.5 sets neither flag, 5 sets right, -5 sets left; the ship's
            // own rotation speed is then zeroed and the heading comes from the yaw written below.
            boolean right = yawDeltaDegrees > 1.0F;
            boolean left = yawDeltaDegrees < -1.0F;
            methods.setRight.invoke(boat, right);
            methods.setLeft.invoke(boat, left);
            methods.setRotSpeed.invoke(boat, 0.0F);

            // The delta goes to Mth.m_14036_ with bounds of plus or minus 5 when it exceeds 90
            // degrees and plus or minus 4 otherwise.
            float maxTurnPerTick = Math.abs(yawDeltaDegrees) > 90.0F ? 5.0F : 4.0F;
            float turnStep = Mth.m_14036_(yawDeltaDegrees, -maxTurnPerTick, maxTurnPerTick);
            float newYaw = Mth.m_14177_(boat.m_146908_() + turnStep);
            // Once the gap to the target, passed through Mth.m_14177_, is under 0.65, the target
            // heading is written directly.
            if (Math.abs(Mth.m_14177_(desiredYawDegrees - newYaw)) < 0.65F) {
                newYaw = Mth.m_14177_(desiredYawDegrees);
            }
            boat.m_146922_(newYaw);
            boat.m_5616_(newYaw);

            // Keep the current horizontal speed but point it along the new heading.
            double horizontalSpeed = boat.m_20184_().m_165924_();
            // Near-zero motion is left alone; otherwise the vector keeps its horizontal magnitude
            // and its vertical part f_82480_.
            if (horizontalSpeed > 0.0001D) {
                double yawRadians = Math.toRadians(newYaw);
                // At newYaw 0 the direction is (0, 1), along +Z; at 90 it is (-1, 0), along -X.
                double forwardX = -Math.sin(yawRadians);
                double forwardZ = Math.cos(yawRadians);
                boat.m_20334_(forwardX * horizontalSpeed,
                        boat.m_20184_().f_82480_,
                        forwardZ * horizontalSpeed);
            }

            logAvailableOnce(boat);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Exceptions thrown inside the ship's own methods arrive wrapped as
            // InvocationTargetException; only the first failure is logged.
            logReflectionFailureOnce(boat, ex);
            return false;
        }
    }

    /**
     * Returns false on the same conditions as drive; setSpeed is called only when the optional
     * handle was found.
     */
    public static boolean brake(Boat boat) {
        if (!isSmallShip(boat)) return false;
        ShipMethods methods = methodsFor(boat);
        if (!methods.supported()) return false;
        try {
            methods.setForward.invoke(boat, false);
            methods.setBackward.invoke(boat, false);
            methods.setLeft.invoke(boat, false);
            methods.setRight.invoke(boat, false);
            methods.setSailState.invoke(boat, (byte) 0);
            methods.setRotSpeed.invoke(boat, 0.0F);
            if (methods.setSpeed != null) methods.setSpeed.invoke(boat, 0.0F);
            // The current motion is passed through m_82542_ with 0.15 for both horizontal axes and
            // 1.0 for the vertical one, and the result is written back.
            boat.m_20256_(boat.m_20184_().m_82542_(0.15D, 1.0D, 0.15D));
            return true;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            logReflectionFailureOnce(boat, ex);
            return false;
        }
    }

    private static ShipMethods methodsFor(Boat boat) {
        return METHODS.computeIfAbsent(boat.getClass(), SmallShipsCompat::resolveMethods);
    }

    private static ShipMethods resolveMethods(Class<?> type) {
        // Classes outside this package resolve to UNSUPPORTED without any lookup, even when their
        // type id is in MOD_ID.
        if (!type.getName().startsWith("com.talhanation.smallships.")) return UNSUPPORTED;
        try {
            // getMethod finds public methods, inherited ones included; one missing required method
            // makes the whole class UNSUPPORTED.
            Method setSailState = type.getMethod("setSailState", byte.class);
            Method setForward = type.getMethod("setForward", boolean.class);
            Method setBackward = type.getMethod("setBackward", boolean.class);
            Method setLeft = type.getMethod("setLeft", boolean.class);
            Method setRight = type.getMethod("setRight", boolean.class);
            Method setRotSpeed = type.getMethod("setRotSpeed", float.class);
            Method setSpeed = null;
            try {
                setSpeed = type.getMethod("setSpeed", float.class);
            } catch (NoSuchMethodException ignored) {
                // setSpeed is optional.
            }
            // Unlike setSpeed, getSpeed is required.
            Method getSpeed = type.getMethod("getSpeed");
            return new ShipMethods(setSailState, setForward, setBackward, setLeft, setRight, setRotSpeed, setSpeed, getSpeed, true);
        } catch (ReflectiveOperationException ex) {
            if (!loggedReflectionFailure) {
                loggedReflectionFailure = true;
                LOGGER.warn("[SmallShipsCompat] Small Ships entity {} was detected but its expected 2.0.0-b1.4 control API was not available. " +
                        "Falling back to vanilla Boat steering.", type.getName());
            }
            return UNSUPPORTED;
        }
    }

    /**
     * Any Throwable, including the failure from a null entity, becomes null, which every caller
     * treats as not a mod type.
     */
    @Nullable
    private static ResourceLocation entityTypeId(Entity entity) {
        try {
            return ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prints once, on the first drive whose invocations all succeeded.
     */
    private static void logAvailableOnce(Boat boat) {
        if (loggedAvailable) return;
        loggedAvailable = true;
        ResourceLocation id = entityTypeId(boat);
        LOGGER.info("[SmallShipsCompat] Optional Small Ships support active. vessel={} capacity={} compileDependency=false",
                id, passengerCapacity(boat, 2));
    }

    /**
     * The vessel is named by its type id, or by class name outside MOD_ID.
     */
    private static void logReflectionFailureOnce(Boat boat, Throwable ex) {
        if (loggedReflectionFailure) return;
        loggedReflectionFailure = true;
        LOGGER.warn("[SmallShipsCompat] Failed to control vessel {}. NortaVex will continue with generic Boat steering. reason={}",
                vehicleName(boat, boat.getClass().getName()), ex.toString());
    }

    /**
     * supported is true only for records built by resolveMethods after every required handle was
     * found; setSpeed may still be null.
     */
    private record ShipMethods(
            @Nullable Method setSailState,
            @Nullable Method setForward,
            @Nullable Method setBackward,
            @Nullable Method setLeft,
            @Nullable Method setRight,
            @Nullable Method setRotSpeed,
            @Nullable Method setSpeed,
            @Nullable Method getSpeed,
            boolean supported
    ) {}
}
