// Stand-in host glue: reads and writes ForgeConfigSpec values as a small TOML file.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Loads a ForgeConfigSpec from a TOML file and writes it back. load parses the text into dotted
 * keys, runs each spec value through correct (using the default when the key is absent) and stores
 * the result with set. It then calls write when the file was missing or empty, or when any value
 * was absent or changed, so the file then lists every value. Numbers compare by double value, so a
 * stored 5 against a corrected 5.0 does not force a rewrite.
 */
public final class TomlConfig {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("standin.config");

    private TomlConfig() {
    }

    /** Reads the file (when present) into the spec's values, then writes it back if anything was missing or corrected. */
    public static void load(ForgeConfigSpec spec, Path file) {
        Map<String, Object> raw = Files.exists(file) ? parse(read(file)) : Map.of();
        boolean rewrite = raw.isEmpty();
        for (ForgeConfigSpec.ConfigValue<?> value : spec.getValues()) {
            String key = String.join(".", value.getPath());
            Object found = raw.get(key);
            Object corrected = value.correct(found == null ? value.getDefault() : found);
            if (found == null || !sameValue(found, corrected)) {
                rewrite = true;
                if (found != null) {
                    LOGGER.warn("Config {}: {} = {} is invalid, corrected to {}", file.getFileName(), key, found, corrected);
                }
            }
            setRaw(value, corrected);
        }
        if (rewrite) {
            write(spec, file);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(ForgeConfigSpec.ConfigValue<T> value, Object v) {
        value.set((T) v);
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number na && b instanceof Number nb) {
            return na.doubleValue() == nb.doubleValue();
        }
        return Objects.equals(a, b);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every value with its comment and range, grouped in [section] tables. */
    public static void write(ForgeConfigSpec spec, Path file) {
        Map<List<String>, List<ForgeConfigSpec.ConfigValue<?>>> tables = new LinkedHashMap<>();
        tables.put(List.of(), new ArrayList<>());
        for (ForgeConfigSpec.ConfigValue<?> value : spec.getValues()) {
            List<String> path = value.getPath();
            List<String> table = path.subList(0, path.size() - 1);
            for (int i = 1; i <= table.size(); i++) {
                tables.computeIfAbsent(List.copyOf(table.subList(0, i)), k -> new ArrayList<>());
            }
            tables.get(List.copyOf(table)).add(value);
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<List<String>, List<ForgeConfigSpec.ConfigValue<?>>> table : tables.entrySet()) {
            List<String> path = table.getKey();
            String indent = "\t".repeat(Math.max(0, path.size() - 1));
            if (!path.isEmpty()) {
                String[] comment = spec.getSectionComments().get(path);
                if (comment != null) {
                    for (String line : comment) {
                        out.append(indent).append('#').append(line).append('\n');
                    }
                }
                out.append(indent).append('[').append(String.join(".", path.stream().map(TomlConfig::key).toList()))
                        .append("]\n");
            }
            String valueIndent = "\t".repeat(path.size());
            for (ForgeConfigSpec.ConfigValue<?> value : table.getValue()) {
                for (String line : value.getComment()) {
                    out.append(valueIndent).append('#').append(line).append('\n');
                }
                if (value.rangeComment() != null) {
                    out.append(valueIndent).append('#').append(value.rangeComment()).append('\n');
                }
                out.append(valueIndent).append(key(value.getPath().get(value.getPath().size() - 1)))
                        .append(" = ").append(format(value.get())).append('\n');
            }
            if (!path.isEmpty() || !table.getValue().isEmpty()) {
                out.append('\n');
            }
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String key(String key) {
        return key.matches("[A-Za-z0-9_-]+") ? key : quote(key);
    }

    private static String format(Object value) {
        if (value instanceof String s) {
            return quote(s);
        }
        if (value instanceof List<?> list) {
            return "[" + String.join(", ", list.stream().map(TomlConfig::format).toList()) + "]";
        }
        return String.valueOf(value);
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    /** Parses the TOML text into dotted keys and values (booleans, integers as Long, floats as Double, strings, arrays). */
    public static Map<String, Object> parse(String text) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<String> table = List.of();
        // Works one line at a time, so unlike TOML a multi-line array or string is not joined
        // across lines.
        for (String rawLine : text.split("\r?\n")) {
            String line = stripComment(rawLine).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                int end = line.lastIndexOf(']');
                table = splitKey(line.substring(1, end < 0 ? line.length() : end).trim());
                continue;
            }
            int eq = indexOutsideQuotes(line, '=');
            if (eq < 0) {
                continue;
            }
            List<String> path = new ArrayList<>(table);
            path.addAll(splitKey(line.substring(0, eq).trim()));
            result.put(String.join(".", path), parseValue(line.substring(eq + 1).trim()));
        }
        return result;
    }

    private static String stripComment(String line) {
        int hash = indexOutsideQuotes(line, '#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    private static int indexOutsideQuotes(String s, char c) {
        boolean inString = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' && (i == 0 || s.charAt(i - 1) != '\\')) {
                inString = !inString;
            } else if (ch == c && !inString) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitKey(String key) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inString = false;
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (ch == '"') {
                inString = !inString;
            } else if (ch == '.' && !inString) {
                parts.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        parts.add(current.toString().trim());
        return parts;
    }

    private static Object parseValue(String v) {
        if (v.equals("true") || v.equals("false")) {
            return Boolean.parseBoolean(v);
        }
        if (v.startsWith("\"")) {
            String body = v.substring(1, Math.max(1, v.lastIndexOf('"')));
            return body.replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
        }
        if (v.startsWith("'")) {
            return v.substring(1, Math.max(1, v.lastIndexOf('\'')));
        }
        if (v.startsWith("[")) {
            String body = v.substring(1, Math.max(1, v.lastIndexOf(']'))).trim();
            List<Object> list = new ArrayList<>();
            if (!body.isEmpty()) {
                for (String part : splitTopLevel(body)) {
                    list.add(parseValue(part.trim()));
                }
            }
            return list;
        }
        String number = v.replace("_", "");
        try {
            if (number.matches("[+-]?\\d+")) {
                return Long.parseLong(number);
            }
            if (number.matches("[+-]?inf")) {
                return number.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            }
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return v;
        }
    }

    private static List<String> splitTopLevel(String body) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean inString = false;
        StringBuilder current = new StringBuilder();
        for (char ch : body.toCharArray()) {
            if (ch == '"') {
                inString = !inString;
            } else if (!inString && ch == '[') {
                depth++;
            } else if (!inString && ch == ']') {
                depth--;
            } else if (!inString && depth == 0 && ch == ',') {
                parts.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        if (!current.toString().isBlank()) {
            parts.add(current.toString());
        }
        return parts;
    }
}
