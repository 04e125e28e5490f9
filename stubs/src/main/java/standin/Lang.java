// Stand-in host glue: English translations from assets/<ns>/lang/en_us.json on the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Lang {
    private static Map<String, String> table;

    private Lang() {
    }

    /** The English text for a key, or the key itself when no lang file has it. */
    public static String get(String key) {
        String v = table().get(key);
        return v != null ? v : key;
    }

    public static boolean has(String key) {
        return table().containsKey(key);
    }

    /** The translation with %s / %d / %1$s arguments filled in (a bad pattern gives the raw text). */
    public static String format(String key, Object... args) {
        String pattern = get(key);
        if (args.length == 0) return pattern;
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            // A bad pattern gives back the bare pattern here, while the game's I18n.get returns it
            // with "Format error: " in front.
            return pattern;
        }
    }

    private static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            try {
                load();
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Could not read lang files", e);
            }
        }
        return table;
    }

    // Every "assets" root on the classpath (folders and jars); each <ns>/lang/en_us.json found is merged.
    private static void load() throws IOException, URISyntaxException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Lang.class.getClassLoader();
        Enumeration<URL> roots = loader.getResources("assets");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                Path dir = Paths.get(root.toURI());
                try (Stream<Path> namespaces = Files.list(dir)) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path file = ns.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(file)) merge(Files.readString(file, StandardCharsets.UTF_8));
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) root.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry e = entries.nextElement();
                        String n = e.getName();
                        if (n.startsWith("assets/") && n.endsWith("/lang/en_us.json") && n.split("/").length == 4) {
                            try (InputStream in = jar.getInputStream(e)) {
                                merge(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void merge(String json) {
        if (MiniJson.parse(json) instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                if (v instanceof String s) table.put(String.valueOf(k), s);
            });
        }
    }
}
