// Stand-in host glue: sound event lookups, checked against assets/<ns>/sounds.json and its sound files on the classpath.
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
 * As the game's sound manager does when a sound is played: the event's id must have an entry in
 * its namespace's sounds.json, and each sound that entry names must exist as
 * assets/ns/sounds/path.ogg. Vanilla ("minecraft") sounds are taken as present; a missing entry or
 * file is reported once in the log and kept in the missing list.
 */
public final class Sounds {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.Sounds");
    private static final Set<String> MISSING = new LinkedHashSet<>();
    private static final Map<String, Map<?, ?>> SOUNDS_JSON = new ConcurrentHashMap<>();

    private Sounds() {
    }

    /** Checks one played sound event; true when its entry and files are all there. */
    public static boolean check(ResourceLocation event) {
        if (event == null || "minecraft".equals(event.m_135827_())) {
            return event != null;
        }
        Map<?, ?> entries = SOUNDS_JSON.computeIfAbsent(event.m_135827_(), Sounds::read);
        if (!(entries.get(event.m_135815_()) instanceof Map<?, ?> entry) || !(entry.get("sounds") instanceof List<?> sounds)) {
            return report(event + " (no entry in assets/" + event.m_135827_() + "/sounds.json)");
        }
        boolean ok = true;
        for (Object sound : sounds) {
            Object name = sound instanceof Map<?, ?> m ? m.get("name") : sound;
            ResourceLocation file = new ResourceLocation(String.valueOf(name).contains(":") ? String.valueOf(name)
                    : event.m_135827_() + ":" + name);
            String path = "assets/" + file.m_135827_() + "/sounds/" + file.m_135815_() + ".ogg";
            if (loader().getResource(path) == null) {
                ok = report(event + " (no " + path + ")");
            }
        }
        return ok;
    }

    private static boolean report(String what) {
        if (MISSING.add(what)) {
            LOGGER.warn("Missing sound {}", what);
        }
        return false;
    }

    private static Map<?, ?> read(String namespace) {
        try (InputStream in = loader().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            if (in != null && MiniJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)) instanceof Map<?, ?> map) {
                return map;
            }
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Unreadable assets/{}/sounds.json: {}", namespace, e.toString());
        }
        return Map.of();
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Sounds.class.getClassLoader();
    }

    /** Every missing sound entry or file reported so far, in the order first seen. */
    public static List<String> missing() {
        return Collections.unmodifiableList(new ArrayList<>(MISSING));
    }
}
