/*
 * Decides whether SectionPackMixin or UniformLightCopyMixin is skipped and formats skipped mixins
 * for reporting. conflict first yields to any loaded chunk-pipeline mod, then consults the rule's
 * own key in furiamemory-common.toml. That file is found in the config directory obtained
 * reflectively from Fabric or NeoForge. details lists only mixins whose state starts with
 * "Skipped".
 */
package com.alrotro.furiamemory.portguard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

public final class ParityRules {
    private ParityRules() {}

    /**
     * List order decides which loaded id is named in the message.
     */
    private static final List<String> CHUNK_PIPELINE = List.of(
            "starlight", "phosphor", "moonrise", "c2me", "c2meforge", "modernfix",
            "radium", "lithium", "canary", "leonid", "leanobject", "scalablelux",
            "betterchunkloading");

    /* Both rules yield to any loaded chunk pipeline mod and can be switched off
       through their own config key. */
    public static String conflict(String mixin, Predicate<String> loaded) {
        String toggle;
        if (mixin.equals("SectionPackMixin")) toggle = "sectionPackScratch";
        else if (mixin.equals("UniformLightCopyMixin")) toggle = "lightCopyCompact";
        else return null;
        for (String id : CHUNK_PIPELINE) if (loaded.test(id))
            return "yielded to " + id + " (GOAT chunk compatibility)";
        // ownEnabled locates and rereads the config file on every call.
        return ownEnabled(toggle) ? null : "disabled in config: " + toggle;
    }

    private static Path configDir() {
        try {
            // Looked up reflectively so neither loader's API is needed to compile; NeoForge is
            // tried only when the Fabric class is absent.
            Class<?> fabric = Class.forName("net.fabricmc.loader.api.FabricLoader");
            return (Path) fabric.getMethod("getConfigDir").invoke(
                    fabric.getMethod("getInstance").invoke(null));
        } catch (ClassNotFoundException ignored) {
            try {
                Class<?> neo = Class.forName("net.neoforged.fml.loading.FMLPaths");
                return (Path) neo.getMethod("get").invoke(neo.getField("CONFIGDIR").get(null));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignoredNeo) {
                return null;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /* A missing, oversized or unreadable config keeps the default of true;
       otherwise the last explicit true or false for the key wins. */
    static boolean enabled(Path config, String key) {
        if (config == null) return true;
        try {
            // Files over 1 MiB are not read.
            if (!Files.isRegularFile(config) || Files.size(config) > 1024 * 1024) return true;
            boolean value = true;
            for (String line : Files.readAllLines(config)) {
                // Everything after the first '#' is dropped, including inside quoted values.
                int comment = line.indexOf('#');
                if (comment >= 0) line = line.substring(0, comment);
                int separator = line.indexOf('=');
                if (separator < 0) continue;
                // Section headers are not tracked, so the key matches in any table. Example:
                // "sectionPackScratch = false # off" sets false.
                if (!line.substring(0, separator).trim().equals(key)) continue;
                String literal = line.substring(separator + 1).trim();
                // Any other literal, such as a quoted "false", leaves the current value unchanged.
                if (literal.equalsIgnoreCase("false")) value = false;
                else if (literal.equalsIgnoreCase("true")) value = true;
            }
            return value;
        } catch (IOException | RuntimeException ignored) {
            return true;
        }
    }

    private static boolean ownEnabled(String key) {
        Path directory = configDir();
        return enabled(directory == null ? null : directory.resolve("furiamemory-common.toml"), key);
    }

    /**
     * Names from both sources are merged into a sorted set, so rows come out alphabetically by
     * full name. Names absent from applied have a null state and are dropped. Example:
     * "a.fabricport.SectionPackMixin" with state "Skipped: x" gives "SectionPack: Skipped: x" when
     * fabricPort is true.
     */
    public static List<String> details(Properties own, Map<String, String> applied, boolean fabricPort) {
        List<String> rows = new ArrayList<>();
        Set<String> names = new TreeSet<>(own.stringPropertyNames());
        names.addAll(applied.keySet());
        for (String mixin : names) {
            if (mixin.contains(".fabricport.") != fabricPort) continue;
            String state = applied.get(mixin);
            if (state == null || !state.startsWith("Skipped")) continue;
            // replace strips every "Mixin" occurrence, not only a trailing one.
            rows.add(mixin.substring(mixin.lastIndexOf('.') + 1).replace("Mixin", "") + ": " + state);
        }
        return List.copyOf(rows);
    }
}
