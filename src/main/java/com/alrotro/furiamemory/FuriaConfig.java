/*
 * Defines the Forge common config spec and mirrors its values into volatile static fields that
 * other code reads without touching the spec. The static block first seeds those fields from
 * CompatPolicy, then builds three sections (heapReturn, autoClean, tuning) and the SPEC that
 * FuriaMemoryMod registers. Loading and Reloading events, and the settings screen through
 * applyFromScreen, all end in syncValues. It copies the spec values over, takes the module
 * switches from CompatPolicy rather than the spec, pins heapReturnEnabled and autoCleanRunGc to
 * false and finally calls HeapReturn.apply.
 */
package com.alrotro.furiamemory;

import com.alrotro.furiamemory.compat.CompatPolicy;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common config: heap return and automatic cleanup sections, plus the fine
 * tuning of the memory modules.
 */
@Mod.EventBusSubscriber(modid = FuriaMemoryMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FuriaConfig {

    private static final Logger LOGGER = LogManager.getLogger("furiamemory");
    /**
     * Built once at the end of the static block; sync compares each config event against this
     * instance by identity.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle is assigned while the builder is inside the matching push/pop section, which
     * fixes its path in the file.
     */
    private static final ForgeConfigSpec.BooleanValue CFG_HEAP_RETURN;
    private static final ForgeConfigSpec.IntValue CFG_HEAP_RETURN_SECONDS;
    private static final ForgeConfigSpec.IntValue CFG_HEAP_RETURN_MAX_FREE;
    private static final ForgeConfigSpec.BooleanValue CFG_AUTO_CLEAN;
    private static final ForgeConfigSpec.IntValue CFG_CLEAN_ON_PERCENTAGE;
    private static final ForgeConfigSpec.IntValue CFG_CLEAN_INTERVAL_MINUTES;
    private static final ForgeConfigSpec.BooleanValue CFG_AUTO_CLEAN_GC;

    private static final ForgeConfigSpec.IntValue CFG_MIN_HIT_RATE;
    private static final ForgeConfigSpec.IntValue CFG_VERTEX_CACHE_CAP;
    private static final ForgeConfigSpec.IntValue CFG_MAX_STRING_LEN;
    private static final ForgeConfigSpec.IntValue CFG_CLEAN_COOLDOWN;

    /**
     * Module switches are true unless CompatPolicy reports the feature as yielded, and they are
     * never read from the spec; these initializers run before the static block because they come
     * first in the class.
     */
    public static volatile boolean stringTagDedup = effective(CompatPolicy.Feature.STRING_TAG);
    public static volatile boolean resourceLocationDedup = effective(CompatPolicy.Feature.RESOURCE_LOCATION);
    public static volatile boolean compoundTagCompact = effective(CompatPolicy.Feature.COMPOUND_COMPACT);
    public static volatile boolean compoundTagKeyDedup = effective(CompatPolicy.Feature.NBT_KEY);
    public static volatile boolean listTagTrim = effective(CompatPolicy.Feature.LIST_TRIM);
    public static volatile boolean vertexDedup = effective(CompatPolicy.Feature.VERTEX);
    public static volatile boolean structureBlockPosDedup = effective(CompatPolicy.Feature.STRUCTURE_POS);
    public static volatile boolean structureCompaction = effective(CompatPolicy.Feature.STRUCTURE_COMPACT);

    /**
     * Until a config load replaces them from the spec, the tuning values hold what
     * CompatPolicy.ownInt returns, given the same defaults the spec declares.
     */
    public static volatile int minHitRatePercent = CompatPolicy.ownInt("minHitRatePercent", 25);
    public static volatile int vertexCacheCap = CompatPolicy.ownInt("vertexCacheCap", 200_000);
    public static volatile int maxInternedStringLength = CompatPolicy.ownInt("maxInternedStringLength", 256);
    public static volatile int cleanCooldownSeconds = CompatPolicy.ownInt("cleanCooldownSeconds", 30);
    /**
     * These fields have no initializer and are set in the static block; heapReturnEnabled and
     * autoCleanRunGc are false after every assignment this class makes.
     */
    public static volatile boolean heapReturnEnabled;
    public static volatile int heapReturnIntervalSeconds;
    public static volatile int heapReturnMaxFreeRatio;
    public static volatile boolean autoCleanEnabled;
    public static volatile int cleanOnPercentage;
    public static volatile int cleanIntervalMinutes;
    public static volatile boolean autoCleanRunGc;

    static {
        // Heap return and the explicit GC are legacy settings: read, but always kept off.
        CompatPolicy.ownBoolean("heapReturnEnabled", true);
        heapReturnEnabled = false;
        // Interval and free ratio are still stored and shown on the settings screen even though
        // the switch stays off.
        heapReturnIntervalSeconds = CompatPolicy.ownInt("heapReturnIntervalSeconds", 60);
        heapReturnMaxFreeRatio = CompatPolicy.ownInt("heapReturnMaxFreeRatio", 50);
        // Auto clean is off by default both here and in the spec, so nothing changes until a
        // loaded config turns it on.
        autoCleanEnabled = CompatPolicy.ownBoolean("autoCleanEnabled", false);
        cleanOnPercentage = CompatPolicy.ownInt("cleanOnPercentage", 85);
        cleanIntervalMinutes = CompatPolicy.ownInt("cleanIntervalMinutes", 30);
        CompatPolicy.ownBoolean("autoCleanRunGc", false);
        autoCleanRunGc = false;

        // Each push opens a TOML section and must be matched by a pop before the next section,
        // otherwise later keys would nest under the previous one.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment(
                "Gives unused heap memory back to the operating system while the game is idle.",
                "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.",
                "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.",
                "does nothing with ZGC/Shenandoah or when -Xms equals -Xmx, and does not reduce live objects.")
                .push("heapReturn");
        // Its stored value is read in syncValues only to be discarded; it round-trips through
        // applyFromScreen so the file keeps what the user chose.
        CFG_HEAP_RETURN = b
                .comment(
                        "Enable idle heap return. ON by default: G1 may return unused committed heap to the OS while idle.",
                        "This can reduce process memory shown by the operating system, but does not remove live game data.",
                        "Turn it off if you prefer to keep a larger heap committed for faster resume after idle periods.",
                        "The same effect is available, at your choice, with the JVM arguments",
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.")
                .define("heapReturnEnabled", true);
        // Values in the file outside 5 to 3600 seconds fail the spec's range check.
        CFG_HEAP_RETURN_SECONDS = b
                .comment(
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.",
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.")
                .defineInRange("heapReturnIntervalSeconds", 60, 5, 3600);
        // Range is 0 to 90 percent.
        CFG_HEAP_RETURN_MAX_FREE = b
                .comment(
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.",
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.",
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.")
                .defineInRange("heapReturnMaxFreeRatio", 50, 0, 90);
        b.pop();

        b.comment(
                "Optional automatic cleanup. OFF by default.",
                "Runs on a background thread, never on the game thread. It does the same as",
                "'/furiamemory clean': releases Furia Memory's own caches and re-enables modules that",
                "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.")
                .push("autoClean");

        // AutoCleaner.start does not read this flag, so the scheduler runs either way and the flag
        // only matters to whatever reads autoCleanEnabled.
        CFG_AUTO_CLEAN = b
                .comment("Opt-in automatic cache cleanup and GC. Off by default.")
                .define("autoCleanEnabled", false);
        // 0 turns the heap trigger off, and the upper bound of 99 keeps the threshold below the
        // full maximum heap; the five minute limit matches the spacing constant in AutoCleaner.
        CFG_CLEAN_ON_PERCENTAGE = b
                .comment(
                        "Clean when the currently used heap",
                        "reaches this percent of the maximum heap. 0 = off.",
                        "At most once every 5 minutes.")
                .defineInRange("cleanOnPercentage", 85, 0, 99);
        // 0 turns the timed clean off; the upper bound of 1440 minutes is one day.
        CFG_CLEAN_INTERVAL_MINUTES = b
                .comment("Clean every N minutes. 0 = off.")
                .defineInRange("cleanIntervalMinutes", 30, 0, 1440);
        // Like heapReturnEnabled, this value only round-trips through the file; autoCleanRunGc is
        // set to false after each read.
        CFG_AUTO_CLEAN_GC = b
                .comment(
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.",
                        "Legacy setting retained for config compatibility; no GC or JVM tuning is requested.")
                .define("autoCleanRunGc", false);
        b.pop();

        b.comment(
                "Fine tuning. The memory modules themselves need no setting: they run on their own,",
                "step aside when another mod (FerriteCore, ModernFix...) already does the same job,",
                "and pause themselves when they stop paying off.")
                .push("tuning");
        // Range is 0 to 99 percent.
        CFG_MIN_HIT_RATE = b
                .comment("Minimum hit rate required to keep a pool active.")
                .defineInRange("minHitRatePercent", 25, 0, 99);
        // The lower bound of 1000 entries means the cap can never be set to zero.
        CFG_VERTEX_CACHE_CAP = b
                .comment("Maximum number of entries in the vertex cache (client only).")
                .defineInRange("vertexCacheCap", 200_000, 1000, 5_000_000);
        // Range is 16 to 8192 characters.
        CFG_MAX_STRING_LEN = b
                .comment("Strings longer than this are not added to the pool.")
                .defineInRange("maxInternedStringLength", 256, 16, 8192);
        // Range is 0 seconds to one hour.
        CFG_CLEAN_COOLDOWN = b
                .comment("Cooldown, in seconds, for the clean command.")
                .defineInRange("cleanCooldownSeconds", 30, 0, 3600);
        b.pop();

        // build() fixes the layout, and the handles above stay bound to this spec, so any new
        // option must be defined before this line.
        SPEC = b.build();
    }

    private FuriaConfig() {
    }

    /**
     * Load and reload both go through sync, so a file edited while the game runs takes effect the
     * same way as the first load.
     */
    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        sync(event);
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        sync(event);
    }

    private static void sync(ModConfigEvent event) {
        // Config events arrive for every config the mod registers; the identity check keeps
        // another spec from overwriting these fields.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        syncValues();
    }

    /**
     * It only runs from config events and applyFromScreen, that is after Forge has loaded the
     * spec, so each get() below reads file values.
     */
    private static void syncValues() {
        // Module switches are refreshed from CompatPolicy, not from the file, so each reload
        // re-evaluates which features yield to other mods.
        stringTagDedup = effective(CompatPolicy.Feature.STRING_TAG);
        resourceLocationDedup = effective(CompatPolicy.Feature.RESOURCE_LOCATION);
        compoundTagCompact = effective(CompatPolicy.Feature.COMPOUND_COMPACT);
        compoundTagKeyDedup = effective(CompatPolicy.Feature.NBT_KEY);
        listTagTrim = effective(CompatPolicy.Feature.LIST_TRIM);
        vertexDedup = effective(CompatPolicy.Feature.VERTEX);

        structureBlockPosDedup = effective(CompatPolicy.Feature.STRUCTURE_POS);

        structureCompaction = effective(CompatPolicy.Feature.STRUCTURE_COMPACT);

        // For example, a file with minHitRatePercent = 40 replaces the startup value here with 40.
        minHitRatePercent = CFG_MIN_HIT_RATE.get();
        vertexCacheCap = CFG_VERTEX_CACHE_CAP.get();
        maxInternedStringLength = CFG_MAX_STRING_LEN.get();
        cleanCooldownSeconds = CFG_CLEAN_COOLDOWN.get();
        // The get() result is thrown away and the field is pinned to false, so heap return stays
        // off whatever the file holds.
        CFG_HEAP_RETURN.get();
        heapReturnEnabled = false;
        heapReturnIntervalSeconds = CFG_HEAP_RETURN_SECONDS.get();
        heapReturnMaxFreeRatio = CFG_HEAP_RETURN_MAX_FREE.get();
        autoCleanEnabled = CFG_AUTO_CLEAN.get();
        cleanOnPercentage = CFG_CLEAN_ON_PERCENTAGE.get();
        cleanIntervalMinutes = CFG_CLEAN_INTERVAL_MINUTES.get();
        // Same as heap return: the stored GC flag is read and ignored.
        CFG_AUTO_CLEAN_GC.get();
        autoCleanRunGc = false;
        // Called after every field has been assigned, so anything HeapReturn reads from this class
        // is already current.
        HeapReturn.apply();
    }

    /**
     * Inverts CompatPolicy.isYielded: a feature yielded to another mod is reported as disabled.
     */
    private static boolean effective(CompatPolicy.Feature feature) {
        return !CompatPolicy.isYielded(feature);
    }

    /** Effective configuration values, read in one shot for the settings screen. */
    public static final class Values {
        /**
         * Plain mutable holder; the screen edits these fields and passes the object back to
         * applyFromScreen.
         */
        public boolean heapReturn;
        public int heapReturnSeconds;
        public int heapReturnMaxFree;
        public boolean autoClean;
        public boolean autoCleanGc;
        public int cleanOnPercentage;
        public int cleanIntervalMinutes;
        public int minHitRate;
        public int vertexCacheCap;
        public int maxStringLength;
        public int cleanCooldown;

        /**
         * Each volatile field is read on its own, so a sync running at the same time can leave the
         * copy with a mix of old and new values.
         */
        public static Values capture() {
            Values v = new Values();
            v.heapReturn = heapReturnEnabled;
            v.heapReturnSeconds = heapReturnIntervalSeconds;
            v.heapReturnMaxFree = heapReturnMaxFreeRatio;
            v.autoClean = autoCleanEnabled;
            // autoCleanGc, like heapReturn above, is always false here because the live fields are
            // pinned off.
            v.autoCleanGc = autoCleanRunGc;
            v.cleanOnPercentage = FuriaConfig.cleanOnPercentage;
            v.cleanIntervalMinutes = FuriaConfig.cleanIntervalMinutes;
            v.minHitRate = minHitRatePercent;
            v.vertexCacheCap = FuriaConfig.vertexCacheCap;
            v.maxStringLength = maxInternedStringLength;
            v.cleanCooldown = cleanCooldownSeconds;
            return v;
        }
    }

    /**
     * Writes the values from the config screen, saves them and applies them
     * the same way a config reload does.
     */
    public static void applyFromScreen(Values v) {
        // Setters change the in-memory config, SPEC.save writes the file, and syncValues refreshes
        // the static fields so the change applies without waiting for a reload event.
        try {
            CFG_HEAP_RETURN.set(v.heapReturn);
            CFG_HEAP_RETURN_SECONDS.set(v.heapReturnSeconds);
            CFG_HEAP_RETURN_MAX_FREE.set(v.heapReturnMaxFree);
            CFG_AUTO_CLEAN.set(v.autoClean);
            CFG_CLEAN_ON_PERCENTAGE.set(v.cleanOnPercentage);
            CFG_CLEAN_INTERVAL_MINUTES.set(v.cleanIntervalMinutes);
            CFG_AUTO_CLEAN_GC.set(v.autoCleanGc);
            CFG_MIN_HIT_RATE.set(v.minHitRate);
            CFG_VERTEX_CACHE_CAP.set(v.vertexCacheCap);
            CFG_MAX_STRING_LEN.set(v.maxStringLength);
            CFG_CLEAN_COOLDOWN.set(v.cleanCooldown);
            SPEC.save();
            syncValues();
        } catch (RuntimeException e) {
            // Any RuntimeException from a setter, the save or the sync is logged and swallowed;
            // setters that already ran stay applied in memory, and syncValues is skipped when an
            // earlier step throws.
            LOGGER.warn("[FuriaMemory] Could not save the settings", e);
        }
    }
}
