// Stand-in host glue: texture lookups, checked against assets/<ns>/<path> on the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderers and screens name textures by ResourceLocation. Vanilla ("minecraft") textures are
 * taken as present; any other one must exist as assets/ns/path on the classpath, else it is
 * reported once in the log and kept in the missing list.
 */
public final class Textures {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.Textures");
    private static final Set<String> MISSING = new LinkedHashSet<>();
    private static final Map<String, Boolean> FOUND = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> SPRITES = new ConcurrentHashMap<>();

    private Textures() {
    }

    public static boolean exists(ResourceLocation location) {
        if (location == null) {
            return false;
        }
        if ("minecraft".equals(location.m_135827_())) {
            return true;
        }
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        return FOUND.computeIfAbsent(path, p -> loader().getResource(p) != null);
    }

    /** Checks one texture use; a missing texture is logged the first time it is seen. */
    public static boolean check(ResourceLocation location, String usedBy) {
        if (exists(location)) {
            return true;
        }
        String key = String.valueOf(location);
        if (MISSING.add(key)) {
            LOGGER.warn("Missing texture {} (used by {}): no assets/{} on the classpath", key, usedBy,
                    location == null ? "?" : location.m_135827_() + "/" + location.m_135815_());
        }
        return false;
    }

    /**
     * The sprite an item's model draws with: for a mod item, layer0 of its
     * assets/ns/models/item/path.json (model and texture are checked); vanilla items use
     * minecraft:item/path.
     */
    public static ResourceLocation itemSprite(ResourceLocation itemId) {
        ResourceLocation fallback = new ResourceLocation(itemId.m_135827_(), "item/" + itemId.m_135815_());
        if ("minecraft".equals(itemId.m_135827_())) {
            return fallback;
        }
        return SPRITES.computeIfAbsent(itemId.toString(), key -> {
            String modelPath = "assets/" + itemId.m_135827_() + "/models/item/" + itemId.m_135815_() + ".json";
            ResourceLocation sprite = fallback;
            try (InputStream in = loader().getResourceAsStream(modelPath)) {
                if (in == null) {
                    if (MISSING.add(modelPath)) {
                        LOGGER.warn("Missing item model {} for item {}", modelPath, itemId);
                    }
                } else {
                    Object json = MiniJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (json instanceof Map<?, ?> model && model.get("textures") instanceof Map<?, ?> textures
                            && textures.get("layer0") instanceof String layer0) {
                        sprite = layer0.contains(":") ? new ResourceLocation(layer0)
                                : new ResourceLocation("minecraft", layer0);
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.warn("Unreadable item model {}: {}", modelPath, e.toString());
            }
            check(new ResourceLocation(sprite.m_135827_(), "textures/" + sprite.m_135815_() + ".png"), "item model " + itemId);
            return sprite;
        });
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Textures.class.getClassLoader();
    }

    /** Every missing texture (or item model) reported so far, in the order first seen. */
    public static List<String> missing() {
        return Collections.unmodifiableList(new ArrayList<>(MISSING));
    }
}
