/*
 * Decides, per Feature, whether one of this mod's optimizations should stand down because another
 * installed mod already covers that area, and answers lookups into this mod's own config file. The
 * decision, partner, describe and own-config queries go through state(), which runs compute().
 * compute() reads the own config, lists which KNOWN_PARTNERS ids are loaded, then has evaluate()
 * apply fixed rules that read peer config files and record Decisions through give(). The result is
 * cached only once the mod list can be queried, so earlier queries repeat the whole detection. The
 * allow* methods check loaded mods on every call and read the own config through state().
 */
package com.alrotro.furiamemory.compat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runtime discovery of the other optimization mods installed next to us, and the decision of
 * which of our transforms yield to them.
 *
 * <p>Detection reads the other mods' config files with plain string scanning; their options are
 * never changed. Files that do not exist read as empty, so the peer's defaults apply.
 */
public final class CompatPolicy {

    private static final Logger LOGGER = LogManager.getLogger("furiamemory");
    private static final String OWN_CONFIG = "furiamemory-common.toml";

    /** Optimization areas we may cede to a peer — what a module asks and what it logs. */
    public enum Feature {
        /**
         * Constant order is the order describe() lists yielded features in, and each label is
         * printed before the partner name there.
         */
        STRING_TAG("StringTag"),
        NBT_KEY("CompoundTag Key"),
        RESOURCE_LOCATION("ResourceLocation"),
        COMPOUND_COMPACT("CompoundTag"),
        LIST_TRIM("ListTag"),
        VERTEX("BakedQuad vertices"),
        STRUCTURE_POS("Structure BlockPos"),
        STRUCTURE_COMPACT("Structure compaction"),
        INVENTORY_SLOTS("Sparse ItemStack inventories"),
        BLOCKSTATE_NEIGHBORS("BlockState neighbor table"),
        BLOCKSTATE_PROPERTIES("BlockState property maps"),
        BLOCKSTATE_CACHE("BlockState shape cache"),
        PALETTE_LOCK("PalettedContainer threading detector"),
        MODEL_PREDICATES("multipart predicates"),
        MODEL_MULTIPART("multipart model instances"),
        MODEL_RESOURCE_LOCATION("ModelResourceLocation strings"),
        MODEL_SIDES("simple model face lists");

        public final String label;

        Feature(final String label) {
            this.label = label;
        }
    }

    /** Why a module yielded, for the startup summary. */
    public record Decision(boolean yielded, String partner, String reason) {
        /**
         * Returned for features with no recorded decision, so callers get yielded() false with a
         * null partner and reason instead of a null Decision.
         */
        static final Decision NONE = new Decision(false, null, null);
    }

    /** Optimization mods reported as detected: mod id to display name. */
    private static final Map<String, String> KNOWN_PARTNERS = new LinkedHashMap<>();

    /** Only set once detection ran with the mod list available. */
    private static volatile State cached;

    /**
     * One snapshot of a detection run; complete records whether the mod list was queryable when it
     * ran, which is what state() checks before caching.
     */
    private static final class State {
        final Map<String, String> own;
        final Map<Feature, Decision> decisions;
        final List<String> partners;
        final boolean complete;

        State(
                final Map<String, String> own,
                final Map<Feature, Decision> decisions,
                final List<String> partners,
                final boolean complete) {
            this.own = own;
            this.decisions = decisions;
            this.partners = partners;
            this.complete = complete;
        }
    }

    /**
     * Reads the volatile field once so the null check and the return use the same snapshot. An
     * incomplete result goes back to the caller but is not stored, so the next call recomputes;
     * once a complete result is stored, later calls reuse it without re-reading config files.
     */
    private static State state() {
        var state = cached;
        if (state == null) {
            state = compute();
            if (state.complete) {
                cached = state;
            }
        }
        return state;
    }

    static {
        // Insertion order here fixes the order of detectedPartners() and describe(). Some display
        // names appear under two ids, and each id is checked on its own.
        KNOWN_PARTNERS.put("ferritecore", "FerriteCore");
        KNOWN_PARTNERS.put("modernfix", "ModernFix");
        KNOWN_PARTNERS.put("leanobject", "Lean Object");
        KNOWN_PARTNERS.put("lean_object", "Lean Object");
        KNOWN_PARTNERS.put("fastnbt", "Fast NBT");
        KNOWN_PARTNERS.put("fast_nbt", "Fast NBT");
        KNOWN_PARTNERS.put("datastructium", "DataStructium");
        KNOWN_PARTNERS.put("saturn", "Saturn");
        KNOWN_PARTNERS.put("memoryleakfix", "Memory Leak Fix");
        KNOWN_PARTNERS.put("alltheleaks", "AllTheLeaks");
        KNOWN_PARTNERS.put("lazydfu", "LazyDFU");
        KNOWN_PARTNERS.put("sodium", "Sodium");
        KNOWN_PARTNERS.put("embeddium", "Embeddium");
        KNOWN_PARTNERS.put("iris", "Iris");
        KNOWN_PARTNERS.put("lithium", "Lithium");
        KNOWN_PARTNERS.put("radium", "Radium");
        KNOWN_PARTNERS.put("moonrise", "Moonrise");
        KNOWN_PARTNERS.put("c2me", "C2ME");
        KNOWN_PARTNERS.put("immediatelyfast", "ImmediatelyFast");
        KNOWN_PARTNERS.put("entityculling", "Entity Culling");
        KNOWN_PARTNERS.put("spark", "spark");
        KNOWN_PARTNERS.put("structure_layout_optimizer", "Structure Layout Optimizer");
        KNOWN_PARTNERS.put("structurelayoutoptimizer", "Structure Layout Optimizer");
    }

    private CompatPolicy() {}

    /** The decision for one module; frozen once the mod list is available. */
    public static Decision decision(final Feature feature) {
        // A feature that no rule claimed falls back to Decision.NONE, which means its module stays
        // on.
        return state().decisions.getOrDefault(feature, Decision.NONE);
    }

    public static boolean isYielded(final Feature feature) {
        return decision(feature).yielded();
    }

    /** Friendly names of the detected peers, for the startup summary. */
    public static List<String> detectedPartners() {
        return state().partners;
    }

    /** Reads a boolean out of our own config file, or the fallback when absent or unparseable. */
    public static boolean ownBoolean(final String key, final boolean fallback) {
        // Example: the own line chunkBufferLazy = FALSE gives false, while "yes" or a missing key
        // gives the fallback.
        return bool(state().own, key, fallback);
    }

    /** Reads an integer out of our own config file. */
    public static int ownInt(final String key, final int fallback) {
        // Values have already passed through cleanValue, so quotes and trailing comments are gone.
        // For example, "64" gives 64, while "64k" or an empty value gives the fallback.
        final var value = state().own.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    /** One line for the startup log: who was found and what we are ceding because of them. */
    public static String describe() {
        // Taken once so the partners and decisions printed come from the same snapshot.
        var state = state();
        var sb = new StringBuilder();
        sb.append(
                state.partners.isEmpty()
                        ? "no other optimization mod detected"
                        : String.join(", ", state.partners));
        var yielding = new ArrayList<String>();
        // Iterating Feature.values() rather than the map keeps enum order and skips features with
        // no decision or a non-yielding one. Example output: "FerriteCore | yielding: BakedQuad
        // vertices -> FerriteCore".
        for (var feature : Feature.values()) {
            var d = state.decisions.get(feature);
            if (d != null && d.yielded()) {
                yielding.add(feature.label + " -> " + d.partner());
            }
        }
        if (!yielding.isEmpty()) {
            sb.append(" | yielding: ").append(String.join("; ", yielding));
        }
        return sb.toString();
    }

    /**
     * own starts as an empty map, so a failure before readConfig returns still leaves ownBoolean
     * and ownInt answering with their fallbacks.
     */
    private static State compute() {
        Map<String, String> own = Map.of();
        var decisions = new EnumMap<Feature, Decision>(Feature.class);
        var partners = new ArrayList<String>();
        try {
            // Read first, so if a later step throws, the own config already read is still kept in
            // the returned State.
            own = readConfig(OWN_CONFIG);
            for (var known : KNOWN_PARTNERS.entrySet()) {
                if (isLoaded(known.getKey())) {
                    partners.add(known.getValue());
                }
            }
            // evaluate writes straight into decisions. A throw here or in the partner scan lands
            // in the catch, which empties decisions even if some rules already recorded claims.
            evaluate(decisions);
        } catch (final Throwable t) {
            // Fail open: with no decisions every module stays on.
            LOGGER.warn("[FuriaMemory] Compat detection failed, all modules stay on", t);
            decisions.clear();
        }
        // complete is sampled after detection, so a State built before the mod list exists is
        // handed back but not cached by state(). partners is copied to an unmodifiable list.
        return new State(own, decisions, List.copyOf(partners), modListAvailable());
    }

    /**
     * Rules run in a fixed order and give() keeps the first claim, so earlier blocks win shared
     * features: FerriteCore before Radium/Lithium, ModernFix before Lean Object, DataStructium
     * last. For example, with ModernFix's nbt_memory_usage on and DataStructium installed,
     * COMPOUND_COMPACT is credited to ModernFix.
     */
    private static void evaluate(final Map<Feature, Decision> out) {
        // VERTEX goes to FerriteCore whenever it is loaded, without reading its config, so
        // FerriteCore also wins VERTEX over ModernFix's dynamic_resources rule below.
        if (isLoaded("ferritecore")) {
            give(
                    out,
                    Feature.VERTEX,
                    "FerriteCore",
                    "FerriteCore owns the BakedQuad path; its disabled state may be a compatibility workaround");
            // A missing or unreadable file gives an empty map, so each option below takes the
            // default passed in its bool call.
            var ferrite = readConfig("ferritecore-mixin.toml");
            // Kept in a local because it drives two decisions: the neighbor table here and the
            // property maps below.
            final var ferriteNeighborLookup = bool(ferrite, "replaceNeighborLookup", true);
            if (ferriteNeighborLookup) {
                give(out, Feature.BLOCKSTATE_NEIGHBORS, "FerriteCore", "FerriteCore replaceNeighborLookup is enabled");
            }
            if (bool(ferrite, "blockstateCacheDeduplication", true)) {
                give(
                        out,
                        Feature.BLOCKSTATE_CACHE,
                        "FerriteCore",
                        "FerriteCore blockstateCacheDeduplication is enabled");
            }
            // Property maps are ceded when either replacePropertyMap or replaceNeighborLookup is
            // on. When the neighbor lookup is on, its reason text is used regardless of
            // replacePropertyMap.
            if (bool(ferrite, "replacePropertyMap", true) || ferriteNeighborLookup) {
                give(
                        out,
                        Feature.BLOCKSTATE_PROPERTIES,
                        "FerriteCore",
                        ferriteNeighborLookup
                                ? "FerriteCore's StateHolder mixin owns the property field layout"
                                : "FerriteCore replacePropertyMap is enabled");
            }
            // Unlike the other FerriteCore options, this one defaults to false, so PALETTE_LOCK is
            // ceded only when the file sets it true. sectionFerriteConflict reads the same key
            // with a default of true.
            if (bool(ferrite, "useSmallThreadingDetector", false)) {
                give(out, Feature.PALETTE_LOCK, "FerriteCore", "FerriteCore useSmallThreadingDetector is enabled");
            }
            if (bool(ferrite, "cacheMultipartPredicates", true)) {
                give(out, Feature.MODEL_PREDICATES, "FerriteCore", "FerriteCore cacheMultipartPredicates is enabled");
            }
            if (bool(ferrite, "multipartDeduplication", true)) {
                give(out, Feature.MODEL_MULTIPART, "FerriteCore", "FerriteCore multipartDeduplication is enabled");
            }
            if (bool(ferrite, "modelResourceLocations", true)) {
                give(
                        out,
                        Feature.MODEL_RESOURCE_LOCATION,
                        "FerriteCore",
                        "FerriteCore modelResourceLocations is enabled");
            }
            if (bool(ferrite, "modelSides", true)) {
                give(out, Feature.MODEL_SIDES, "FerriteCore", "FerriteCore modelSides is enabled");
            }
        }
        // Runs after the FerriteCore block, so with replaceNeighborLookup enabled the neighbor and
        // property features stay credited to FerriteCore. Radium is named over Lithium when both
        // are loaded.
        if (isLoaded("radium") || isLoaded("lithium")) {
            give(
                    out,
                    Feature.BLOCKSTATE_NEIGHBORS,
                    isLoaded("radium") ? "Radium" : "Lithium",
                    "the installed Lithium-family optimization changes BlockState neighbor lookup");
            give(
                    out,
                    Feature.BLOCKSTATE_PROPERTIES,
                    isLoaded("radium") ? "Radium" : "Lithium",
                    "the shared StateHolder mixin is yielded to avoid overlapping transforms");
        }
        // The named partner follows the priority Moonrise, Radium, Lithium, C2ME; if FerriteCore
        // already claimed PALETTE_LOCK, this claim is dropped.
        if (isLoaded("moonrise")
                || isLoaded("radium")
                || isLoaded("lithium")
                || isLoaded("c2me")) {
            give(
                    out,
                    Feature.PALETTE_LOCK,
                    isLoaded("moonrise")
                            ? "Moonrise"
                            : isLoaded("radium") ? "Radium" : isLoaded("lithium") ? "Lithium" : "C2ME",
                    "the installed chunk optimization owns PalettedContainer access");
        }
        if (isLoaded("modernfix")) {
            // dynamic_resources and deduplicate_location default to false, so they need the file
            // to enable them, while nbt_memory_usage yields when its key is absent. Keys are
            // looked up by their full dotted names.
            var modernfix = readConfig("modernfix-mixins.properties");
            if (bool(modernfix, "mixin.perf.dynamic_resources", false)) {
                give(
                        out,
                        Feature.VERTEX,
                        "ModernFix",
                        "dynamic_resources evicts baked models; a vertex pool would keep them alive");
            }
            if (bool(modernfix, "mixin.perf.deduplicate_location", false)) {
                give(
                        out,
                        Feature.RESOURCE_LOCATION,
                        "ModernFix",
                        "ModernFix deduplicate_location is enabled");
            }
            // One option cedes both COMPOUND_COMPACT and NBT_KEY to ModernFix.
            if (bool(modernfix, "mixin.perf.nbt_memory_usage", true)) {
                give(
                        out,
                        Feature.COMPOUND_COMPACT,
                        "ModernFix",
                        "ModernFix nbt_memory_usage replaces the CompoundTag map");
                give(
                        out,
                        Feature.NBT_KEY,
                        "ModernFix",
                        "ModernFix nbt_memory_usage already deduplicates NBT keys");
            }
        }
        if (isLoaded("leanobject") || isLoaded("lean_object")) {
            // The same file name is read whichever of the two ids is loaded.
            var lean = readConfig("leanobject.toml");
            // With the global switch off there is nothing left to cede.
            if (bool(lean, "enabled", true)) {
                // featureEnabled matches any key ending in ".enabled" that contains the token. For
                // example, a "[vanilla.nbt]" table with enabled = false parses to
                // vanilla.nbt.enabled and blocks the nbt group below.
                if (featureEnabled(lean, "location")) {
                    give(out, Feature.RESOURCE_LOCATION, "Lean Object", "Lean Object interns ResourceLocation");
                }
                if (featureEnabled(lean, "nbt")) {
                    give(
                            out,
                            Feature.COMPOUND_COMPACT,
                            "Lean Object",
                            "Lean Object replaces the maps/lists inside NBT tags");
                    // NBT_KEY and LIST_TRIM share the COMPOUND_COMPACT condition and reason, and
                    // each is kept by ModernFix if it claimed first.
                    give(out, Feature.NBT_KEY, "Lean Object", "Lean Object replaces the maps/lists inside NBT tags");
                    give(out, Feature.LIST_TRIM, "Lean Object", "Lean Object replaces the maps/lists inside NBT tags");
                }
            }
        }
        // Checked last and without reading any config, so it only gets COMPOUND_COMPACT or NBT_KEY
        // when neither ModernFix nor Lean Object claimed them.
        if (isLoaded("datastructium")) {
            give(
                    out,
                    Feature.COMPOUND_COMPACT,
                    "DataStructium",
                    "DataStructium swaps CompoundTag's backing map");
            give(
                    out,
                    Feature.NBT_KEY,
                    "DataStructium",
                    "DataStructium interns CompoundTag keys");
        }
    }

    /** The first partner to claim a feature keeps it. */
    private static void give(
            final Map<Feature, Decision> out, final Feature feature, final String partner, final String reason) {
        // A later give for the same feature changes neither the partner nor the reason.
        out.putIfAbsent(feature, new Decision(true, partner, reason));
    }

    /**
     * Whether the mod list can be queried yet.
     *
     * @return whether this decision is worth caching
     */
    private static boolean modListAvailable() {
        // Any Throwable counts as not available, including errors from loader classes that are not
        // ready. LoadingModList is tried first, then ModList.
        try {
            if (LoadingModList.get() != null) {
                return true;
            }
        } catch (final Throwable ignored) {
            // fall through to ModList
        }
        try {
            return ModList.get() != null;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    private static boolean isLoaded(final String modId) {
        try {
            // The mod is looked up by file id in LoadingModList; if that is null or throws,
            // ModList.isLoaded decides, and a failure there reports the mod as absent so its rules
            // are skipped.
            var loading = LoadingModList.get();
            if (loading != null) {
                return loading.getModFileById(modId) != null;
            }
        } catch (final Throwable ignored) {
            // fall through to ModList
        }
        try {
            var list = ModList.get();
            return list != null && list.isLoaded(modId);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    private static Path configDir() {
        try {
            // null on any failure, which readConfig treats as no config directory and answers with
            // an empty map.
            return FMLPaths.CONFIGDIR.get();
        } catch (final Throwable t) {
            return null;
        }
    }

    /**
     * Reads a flat TOML or properties file into {@code key → value} strings. Table headers prefix
     * their keys as {@code table.key}, and keys are also stored bare. Returns an empty map for a
     * missing or unreadable file.
     */
    static Map<String, String> readConfig(final String fileName) {
        var dir = configDir();
        if (dir == null) {
            return Map.of();
        }
        var file = dir.resolve(fileName);
        // A missing path and a directory both read as empty rather than as an error.
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try {
            return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (final IOException | RuntimeException e) {
            LOGGER.debug("[FuriaMemory] Could not read {}: {}", fileName, e.toString());
            return Map.of();
        }
    }

    /**
     * Example: the lines "[mixin.perf]" then "nbt_memory_usage = false" store both
     * "mixin.perf.nbt_memory_usage" and "nbt_memory_usage" with the value "false".
     */
    static Map<String, String> parse(final List<String> lines) {
        var out = new LinkedHashMap<String, String>();
        var table = "";
        for (var raw : lines) {
            var line = raw.strip();
            // '#' starts a comment line in TOML and properties, and '!' does so in properties.
            if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == '!') {
                continue;
            }
            if (line.charAt(0) == '[') {
                // The table name is everything up to the last ']' with all brackets removed, so
                // "[[a.b]]" gives "a.b". A lone "[" has no closing bracket, so the line is skipped
                // and the previous table stays current.
                final var end = line.lastIndexOf(']');
                if (end > 0) {
                    table = line.substring(0, end + 1).replace("[", "").replace("]", "").strip();
                }
                continue;
            }
            final var eq = line.indexOf('=');
            // Lines with no '=' or starting with '=' are ignored. Only the first '=' splits, so
            // later ones stay in the value.
            if (eq <= 0) {
                continue;
            }
            final var key = line.substring(0, eq).strip();
            final var value = cleanValue(line.substring(eq + 1));
            // A repeated qualified key takes the later value, but the bare alias keeps the first
            // value seen. A bare lookup of a key present in several tables therefore returns the
            // earliest.
            out.put(table.isEmpty() ? key : table + "." + key, value);
            out.putIfAbsent(key, value);
        }
        return out;
    }

    /** Strips a trailing comment ({@code enabled = false # note}) and surrounding quotes. */
    private static String cleanValue(final String rawValue) {
        var s = rawValue.strip();
        // A double-quoted value ends at the next quote, so "a#b" # note gives a#b with the hash
        // kept; backslash escapes are not interpreted.
        if (s.startsWith("\"")) {
            final var close = s.indexOf('"', 1);
            if (close > 0) {
                return s.substring(1, close);
            }
        }
        // Without a closed double quote, the text is cut at the first '#', so false # off gives
        // false.
        final var hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(0, hash).strip();
        }
        // Single quotes come off only after comment stripping, so 'x' # note gives x, while a lone
        // ' is left unchanged.
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    static boolean bool(final Map<String, String> map, final String key, final boolean fallback) {
        final var value = map.get(key);
        if (value == null) {
            return fallback;
        }
        // Only a case-insensitive true or false counts; "1", "yes" or an empty value return the
        // fallback.
        if ("true".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return false;
        }
        return fallback;
    }

    /** True unless a key such as {@code vanilla.location.enabled = false} explicitly disables it. */
    static boolean featureEnabled(final Map<String, String> map, final String token) {
        // One disabling entry anywhere is enough, and the token matches as a substring. A bare
        // "enabled" key stored by parse never ends with ".enabled", so a global switch does not
        // count here.
        for (var entry : map.entrySet()) {
            final var path = entry.getKey().toLowerCase(Locale.ROOT);
            if (path.endsWith(".enabled") && path.contains(token)) {
                if ("false".equalsIgnoreCase(entry.getValue().trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether lazy chunk buffers may be used: only once the mod list is known, with none of the
     * listed rendering mods present, and when {@code chunkBufferLazy} is enabled.
     */
    public static boolean allowChunkBuffers() {
        // Returns false until the mod list exists and caches nothing, so the answer can change as
        // loading progresses.
        if (!modListAvailable()) {
            return false;
        }
        // Every id is rechecked through isLoaded on each call. ModernFix being present is enough
        // to disable this, whatever its own config says.
        final var installed =
                isLoaded("embeddium")
                        || isLoaded("rubidium")
                        || isLoaded("sodium")
                        || isLoaded("oculus")
                        || isLoaded("iris")
                        || isLoaded("optifine")
                        || isLoaded("modernfix")
                        || isLoaded("immediatelyfast")
                        || isLoaded("vulkanmod")
                        || isLoaded("nvidium")
                        || isLoaded("canvas")
                        || isLoaded("fastload");
        // The own chunkBufferLazy setting is consulted only when none of the listed mods is
        // present, and an absent key counts as true.
        return !installed && ownBoolean("chunkBufferLazy", true);
    }

    /**
     * Whether light copies may be compacted: only once the mod list is known, with none of the
     * listed lighting and chunk mods present, and when {@code lightCopyCompact} is enabled.
     */
    public static boolean allowLightCopies() {
        if (!modListAvailable()) {
            return false;
        }
        // Same pattern as allowChunkBuffers, but with lighting and chunk mods, so Lean Object or
        // ModernFix alone also turns light copy compaction off.
        final var installed =
                isLoaded("starlight")
                        || isLoaded("phosphor")
                        || isLoaded("moonrise")
                        || isLoaded("c2me")
                        || isLoaded("c2meforge")
                        || isLoaded("modernfix")
                        || isLoaded("radium")
                        || isLoaded("lithium")
                        || isLoaded("canary")
                        || isLoaded("leonid")
                        || isLoaded("leanobject")
                        || isLoaded("scalablelux")
                        || isLoaded("betterchunkloading");
        return !installed && ownBoolean("lightCopyCompact", true);
    }

    /**
     * Whether section packing may use scratch arrays: only once the mod list is known, with none
     * of the listed lighting and chunk mods present, no FerriteCore conflict, and when
     * {@code sectionPackScratch} is enabled.
     */
    public static boolean allowSectionPack() {
        // The list matches allowLightCopies plus the FerriteCore check, which rereads
        // ferritecore-mixin.toml on every call when FerriteCore is loaded.
        if (!modListAvailable()) {
            return false;
        }
        final var installed =
                isLoaded("starlight")
                        || isLoaded("phosphor")
                        || isLoaded("moonrise")
                        || isLoaded("c2me")
                        || isLoaded("c2meforge")
                        || isLoaded("modernfix")
                        || isLoaded("radium")
                        || isLoaded("lithium")
                        || isLoaded("canary")
                        || isLoaded("leonid")
                        || isLoaded("leanobject")
                        || sectionFerriteConflict()
                        || isLoaded("scalablelux")
                        || isLoaded("betterchunkloading");
        return !installed && ownBoolean("sectionPackScratch", true);
    }

    /**
     * FerriteCore conflicts with section packing when its {@code useSmallThreadingDetector}
     * option is enabled; an unset or unreadable option counts as enabled.
     */
    private static boolean sectionFerriteConflict() {
        // Short-circuit evaluation means the FerriteCore config file is read only when FerriteCore
        // is loaded.
        return isLoaded("ferritecore")
                && bool(readConfig("ferritecore-mixin.toml"), "useSmallThreadingDetector", true);
    }
}
