// Stand-in host glue: texture lookups, checked against assets/<ns>/<path> on the classpath.
package standin;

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
        return FOUND.computeIfAbsent(path, p -> {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Textures.class.getClassLoader();
            }
            return loader.getResource(p) != null;
        });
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

    /** Every missing texture reported so far, in the order first seen. */
    public static List<String> missing() {
        return Collections.unmodifiableList(new ArrayList<>(MISSING));
    }
}
