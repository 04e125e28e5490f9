// Stand-in for Forge 47: net.minecraftforge.common.ForgeConfigSpec, only what the mod calls.
package net.minecraftforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.TomlConfig;

/**
 * A built config layout: values at dotted paths with defaults, comments and ranges. The host binds
 * it to a TOML file (defaults written on first load, read back later); until then every value
 * reads as its default.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> sectionComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> sectionComments) {
        this.values = Collections.unmodifiableList(values);
        this.sectionComments = Collections.unmodifiableMap(sectionComments);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public Map<List<String>, String[]> getSectionComments() {
        return sectionComments;
    }

    /** Loads the values from the TOML file, writing it (defaults, corrected values) when needed. */
    public void load(Path path) {
        TomlConfig.load(this, path);
    }

    /** Forgets the loaded values: every value reads as its default again. */
    public void unload() {
        for (ConfigValue<?> value : values) {
            value.clear();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];
        private ForgeConfigSpec built;

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder push(String name) {
            currentPath.addAll(Arrays.asList(name.split("\\.")));
            if (comment.length > 0) {
                sectionComments.put(List.copyOf(currentPath), comment);
            }
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("pop() called with no section open");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(pathOf(path), defaultValue, comment));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(path), defaultValue, comment, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(path), defaultValue, comment, min, max));
        }

        private List<String> pathOf(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (built != null) {
                throw new IllegalStateException("The spec is already built; no more values can be added");
            }
            for (ConfigValue<?> other : values) {
                if (other.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("The config key " + String.join(".", value.getPath()) + " is defined twice");
                }
            }
            values.add(value);
            comment = new String[0];
            return value;
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Section " + currentPath + " was never closed with pop()");
            }
            built = new ForgeConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
            return built;
        }
    }

    /** One value of the spec: path, default, comment and (for numbers) its range. */
    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private T value;
        private boolean loaded;

        ConfigValue(List<String> path, T defaultValue, String[] comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public String[] getComment() {
            return comment;
        }

        /** The loaded value, or the default while the config is not loaded. */
        public T get() {
            return loaded ? value : defaultValue;
        }

        public void set(T newValue) {
            // Unlike Forge, whose set stores the value as given, this stub passes it through
            // correct, so an out-of-range number is clamped and a wrong type becomes the default.
            value = correct(newValue);
            loaded = true;
        }

        void clear() {
            value = null;
            loaded = false;
        }

        /** The line after the comment in the file, like "Range: 0 ~ 10"; null when none. */
        public abstract String rangeComment();

        /** Turns a value read from the file into a valid value: converted, clamped, or the default. */
        public abstract T correct(Object raw);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment);
        }

        @Override
        public String rangeComment() {
            return null;
        }

        @Override
        public Boolean correct(Object raw) {
            return raw instanceof Boolean b ? b : getDefault();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String[] comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        public String rangeComment() {
            // Always "min ~ max" in this stub; Forge writes "> min" when max is Integer.MAX_VALUE
            // and "< max" when min is Integer.MIN_VALUE.
            return "Range: " + min + " ~ " + max;
        }

        @Override
        public Integer correct(Object raw) {
            if (!(raw instanceof Number n)) {
                return getDefault();
            }
            long v = n.longValue();
            return (int) Math.max(min, Math.min(max, v));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, String[] comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        public String rangeComment() {
            return "Range: " + min + " ~ " + max;
        }

        @Override
        public Double correct(Object raw) {
            if (!(raw instanceof Number n) || Double.isNaN(n.doubleValue())) {
                return getDefault();
            }
            return Math.max(min, Math.min(max, n.doubleValue()));
        }
    }
}
