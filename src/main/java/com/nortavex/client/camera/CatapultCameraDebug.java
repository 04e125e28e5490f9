/*
 * Holds a client-side camera offset for a TrebuchetEntity, made of a height and a distance along
 * the catapult's facing, and moves a Camera to that point. The two offsets live in static fields
 * that every public reader and adjuster fills lazily from a properties file in the Forge config
 * directory, and each change writes the file back. apply looks up the Camera's position fields by
 * reflection once, then overwrites them, and any reflection failure disables it for the rest of
 * the session. The HUD flag sits beside the offsets but is never saved or loaded.
 */
package com.nortavex.client.camera;

import com.nortavex.NortaVex;
import com.nortavex.entity.TrebuchetEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

public final class CatapultCameraDebug {
    public static final float HEIGHT_STEP = 0.25F;
    public static final float TRANSLATION_STEP = 0.25F;

    /**
     * Bounds for the two offsets; both user adjustments and values read from disk are passed
     * through Mth.m_14036_ with these pairs.
     */
    private static final float MIN_HEIGHT = -4.0F;
    private static final float MAX_HEIGHT = 8.0F;
    private static final float MIN_TRANSLATION = -8.0F;
    private static final float MAX_TRANSLATION = 8.0F;
    /**
     * Used for a new file, an outdated preset, reset() and any unreadable value; with translation
     * -5.5 the camera sits 5.5 blocks against the catapult's forward vector and 7 blocks above it.
     */
    private static final float DEFAULT_HEIGHT = 7.0F;
    private static final float DEFAULT_TRANSLATION = -5.5F;

    private static final String HEIGHT_KEY = "height";
    private static final String TRANSLATION_KEY = "translation";
    private static final String PRESET_VERSION_KEY = "preset_version";
    /**
     * Files written with a lower preset_version, or with none (read as 1), are discarded and
     * rewritten with the defaults, so raising this number puts every player back on the current
     * defaults.
     */
    private static final int PRESET_VERSION = 2;
    private static final String SETTINGS_FILE_NAME = "nortavex-catapult-camera.properties";

    /**
     * Shared static state that only ensureLoaded fills from disk, which is why each reader calls
     * ensureLoaded first.
     */
    private static float heightOffset = DEFAULT_HEIGHT;
    private static float translationOffset = DEFAULT_TRANSLATION;
    /**
     * Set before any read is attempted, so a failed or partial load is never retried this session.
     */
    private static boolean settingsLoaded;
    private static boolean hudVisible;

    /**
     * resolved means the lookup has run once; failed turns apply into a no-op from then on,
     * whether the lookup or a later write went wrong.
     */
    private static boolean cameraFieldsResolved;
    private static boolean cameraReflectionFailed;
    private static Field cameraPositionField;
    private static Field cameraBlockPositionField;

    private CatapultCameraDebug() {
    }

    public static float getHeightOffset() {
        ensureLoaded();
        return heightOffset;
    }

    public static float getTranslationOffset() {
        ensureLoaded();
        return translationOffset;
    }

    public static boolean isHudVisible() {
        return hudVisible;
    }

    public static void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    /**
     * Adds amount, keeps the sum within MIN_HEIGHT..MAX_HEIGHT and saves at once: 7.75 plus one
     * HEIGHT_STEP gives 8.0, and a further step stays at 8.0.
     */
    public static void adjustHeight(float amount) {
        ensureLoaded();
        heightOffset = Mth.m_14036_(heightOffset + amount, MIN_HEIGHT, MAX_HEIGHT);
        save();
    }

    public static void adjustTranslation(float amount) {
        ensureLoaded();
        translationOffset = Mth.m_14036_(translationOffset + amount, MIN_TRANSLATION, MAX_TRANSLATION);
        save();
    }

    public static void reset() {
        ensureLoaded();
        heightOffset = DEFAULT_HEIGHT;
        translationOffset = DEFAULT_TRANSLATION;
        save();
    }

    /**
     * Values within 0.0001 of zero count as no offset; either offset beyond that makes this true,
     * so the defaults 7 and -5.5 count as an offset.
     */
    public static boolean hasOffset() {
        ensureLoaded();
        return Math.abs(heightOffset) > 0.0001F || Math.abs(translationOffset) > 0.0001F;
    }

    public static void apply(Camera camera, TrebuchetEntity catapult) {
        if (camera == null || catapult == null) {
            return;
        }

        // Settings and reflection are both resolved lazily, so the first call may read the disk.
        ensureLoaded();
        resolveCameraFields();
        if (cameraReflectionFailed || cameraPositionField == null) {
            return;
        }

        double yawRadians = Math.toRadians(catapult.m_146908_());
        // Horizontal forward vector derived from the catapult's yaw.
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);

        // Height goes straight onto Y while translation is spread along the forward vector: at yaw
        // 0 the vector is (0, 1) and -5.5 moves the camera 5.5 toward negative Z; at yaw 90 it is
        // (-1, 0) and the camera moves 5.5 toward positive X.
        Vec3 adjusted = new Vec3(
                catapult.m_20185_() + forwardX * translationOffset,
                catapult.m_20186_() + heightOffset,
                catapult.m_20189_() + forwardZ * translationOffset);

        try {
            // Replaces the Camera's Vec3; a block-position field, if found and holding a
            // MutableBlockPos, is updated in place from each coordinate through Mth.m_14107_ so it
            // follows the new position.
            cameraPositionField.set(camera, adjusted);
            if (cameraBlockPositionField != null) {
                Object value = cameraBlockPositionField.get(camera);
                if (value instanceof BlockPos.MutableBlockPos mutable) {
                    mutable.m_122178_(Mth.m_14107_(adjusted.f_82479_), Mth.m_14107_(adjusted.f_82480_),
                            Mth.m_14107_(adjusted.f_82481_));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // One failure disables apply for good rather than repeating the failure and the
            // warning on every later call.
            cameraReflectionFailed = true;
            NortaVex.LOGGER.warn("[CatapultCameraDebug] Failed to apply camera translation: {}", ex.toString());
        }
    }

    private static Path settingsPath() {
        return FMLPaths.CONFIGDIR.get().resolve(SETTINGS_FILE_NAME);
    }

    /**
     * A missing file is created from the current default values. An error reading the file as a
     * whole leaves defaults in memory and only logs, without rewriting the file.
     */
    private static void ensureLoaded() {
        if (settingsLoaded) {
            return;
        }
        settingsLoaded = true;
        Path path = settingsPath();
        if (!Files.isRegularFile(path)) {
            save();
            return;
        }

        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);

            // A missing or non-numeric preset_version reads as 1, below PRESET_VERSION, so such a
            // file is reset and overwritten.
            int presetVersion = parseInt(properties.getProperty(PRESET_VERSION_KEY), 1);
            if (presetVersion < PRESET_VERSION) {
                heightOffset = DEFAULT_HEIGHT;
                translationOffset = DEFAULT_TRANSLATION;
                save();
                return;
            }

            // Each key falls back to its own default, so a bad translation value does not discard
            // a good height.
            heightOffset = parseClamped(properties.getProperty(HEIGHT_KEY), DEFAULT_HEIGHT,
                    MIN_HEIGHT, MAX_HEIGHT);
            translationOffset = parseClamped(properties.getProperty(TRANSLATION_KEY), DEFAULT_TRANSLATION,
                    MIN_TRANSLATION, MAX_TRANSLATION);
        } catch (IOException | RuntimeException ex) {
            heightOffset = DEFAULT_HEIGHT;
            translationOffset = DEFAULT_TRANSLATION;
            NortaVex.LOGGER.warn("[CatapultCameraDebug] Failed to load client camera settings: {}",
                    ex.toString());
        }
    }

    /**
     * Null, blank or text Integer.parseInt rejects yields fallback; input is trimmed first, so " 2
     * " reads as 2.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Same shape as parseInt for floats, with the result kept within min..max: for height, "12"
     * becomes 8.0 and "abc" becomes 7.0.
     */
    private static float parseClamped(String raw, float fallback, float min, float max) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Mth.m_14036_(Float.parseFloat(raw.trim()), min, max);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Writes all three keys, always stamping the current PRESET_VERSION, and replaces the whole
     * file, creating the config directory if needed. Failures are only logged, so in-memory values
     * stay in effect unsaved.
     */
    private static void save() {
        Path path = settingsPath();
        Properties properties = new Properties();
        properties.setProperty(HEIGHT_KEY, Float.toString(heightOffset));
        properties.setProperty(TRANSLATION_KEY, Float.toString(translationOffset));
        properties.setProperty(PRESET_VERSION_KEY, Integer.toString(PRESET_VERSION));

        try {
            Files.createDirectories(path.getParent());
            try (OutputStream out = Files.newOutputStream(path)) {
                properties.store(out, "NortaVex Catapult camera - client-side only");
            }
        } catch (IOException | RuntimeException ex) {
            NortaVex.LOGGER.warn("[CatapultCameraDebug] Failed to save client camera settings: {}",
                    ex.toString());
        }
    }

    /**
     * The flag is set up front, so the lookup runs once even if it fails.
     */
    private static void resolveCameraFields() {
        if (cameraFieldsResolved) {
            return;
        }
        cameraFieldsResolved = true;

        try {
            // The first declared Vec3 field becomes the position field and the first field whose
            // type is MutableBlockPos or a subtype becomes the block-position field; later matches
            // are ignored.
            for (Field field : Camera.class.getDeclaredFields()) {
                if (field.getType() == Vec3.class && cameraPositionField == null) {
                    field.setAccessible(true);
                    cameraPositionField = field;
                } else if (BlockPos.MutableBlockPos.class.isAssignableFrom(field.getType())
                        && cameraBlockPositionField == null) {
                    field.setAccessible(true);
                    cameraBlockPositionField = field;
                }
            }

            // Without a Vec3 field nothing can be moved, so apply is disabled; a missing
            // block-position field is tolerated.
            if (cameraPositionField == null) {
                cameraReflectionFailed = true;
                NortaVex.LOGGER.warn("[CatapultCameraDebug] Camera Vec3 position field was not found.");
            }
        } catch (RuntimeException ex) {
            cameraReflectionFailed = true;
            NortaVex.LOGGER.warn("[CatapultCameraDebug] Failed to resolve camera fields: {}", ex.toString());
        }
    }
}
