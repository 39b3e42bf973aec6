/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

/** A config spec on a night-config TOML file: load() corrects and writes it, values read through it. */
public class ForgeConfigSpec {
    private final Map<List<String>, String> sectionComments;
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(Map<List<String>, String> sectionComments, List<ConfigValue<?>> values) {
        this.sectionComments = sectionComments;
        this.values = values;
    }

    /**
     * Opens (or creates) the file, puts defaults in place of missing, mistyped or out-of-range
     * values, writes the comments, and saves the file when anything had to be corrected.
     */
    public synchronized void load(Path file) {
        // Forge's own spec has no load(Path): its loader opens the file and hands the config to
        // the spec, while this stub builds its own night-config file once and reloads that same
        // object on later calls.
        if (config == null) {
            config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        }
        config.load();
        boolean corrected = false;
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            corrected |= comment(section.getKey(), section.getValue());
        }
        for (ConfigValue<?> value : values) {
            if (!value.valid(config.get(value.path))) {
                config.set(value.path, value.defaultValue);
                corrected = true;
            }
            corrected |= comment(value.path, value.comment);
        }
        if (corrected) {
            config.save();
        }
    }

    private boolean comment(List<String> path, String comment) {
        if (comment == null || comment.equals(config.getComment(path))) {
            return false;
        }
        config.setComment(path, comment);
        return true;
    }

    public synchronized void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save config value before config is loaded");
        }
        config.save();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) {
                sectionComments.put(List.copyOf(path), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue, null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(min, max), name, defaultValue, "Range: " + min + " ~ " + max);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, String range) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            value.path = List.copyOf(full);
            value.defaultValue = defaultValue;
            value.comment = comment == null ? range : range == null ? comment : comment + "\n" + range;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(sectionComments, List.copyOf(values));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }
    }

    public static class ConfigValue<T> {
        ForgeConfigSpec spec;
        List<String> path;
        T defaultValue;
        String comment;

        boolean valid(Object stored) {
            return stored != null && stored.getClass() == defaultValue.getClass();
        }

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            // Reads the loaded file on every call, with no cache, whereas Forge's ConfigValue
            // keeps a cached value.
            return (T) spec.config.get(path);
        }

        public void set(T value) {
            if (spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded");
            }
            spec.config.set(path, Objects.requireNonNull(value));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Object stored) {
            return stored instanceof Integer i && i >= min && i <= max;
        }
    }
}
