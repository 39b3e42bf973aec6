/*
 * Builds a colored chat status report for the memory-saving modules and sends it to a command
 * source, one component per line. printReport sums a 1 or 0 from publicActive for each feature in
 * a group and hands that count to publicGroup, which compares it with a fixed total. The detail
 * printers use stateOf to rank the client-only, partner, failure and enabled states. Each detail
 * printer writes a section title followed by counters or a status tag. All output goes through
 * send and the header, section, kv and tagged formatting helpers.
 */
package com.alrotro.furiamemory;

import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.BlockStateFastMapStats;
import com.alrotro.furiamemory.optimization.BlockStatePropertyMapStats;
import com.alrotro.furiamemory.optimization.BlockStateShapeStats;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.JvmAdvisor;
import com.alrotro.furiamemory.optimization.MixinAudit;
import com.alrotro.furiamemory.optimization.PaletteLockStats;
import com.alrotro.furiamemory.optimization.SparseInventoryStats;
import com.alrotro.furiamemory.optimization.StructureStats;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class FuriaMemoryReportCommand {
    /**
     * Maximum number of entries requested from FuriaDedup.topNamespaces. Fewer may come back, and
     * an empty list prints a placeholder line instead.
     */
    private static final int TOP_NAMESPACES_SHOWN = 5;

    /* Effective state of one module for the status report. */
    enum ModuleState {
        ACTIVE,     // running normally
        AUTO_OFF,   // turned off by its own hit-rate check
        YIELDED,    // a partner mod covers it; this mod leaves it alone
        CLIENT_ONLY,// client-side module on a dedicated server
        FAILED      // switched off at runtime after an unexpected error
    }

    /**
     * Private constructor: everything here is static.
     */
    private FuriaMemoryReportCommand() {
    }

    /**
     * Prints the header and then one summary line per group, never per-module numbers. The total
     * passed to each publicGroup call must equal the number of publicActive terms summed for it,
     * or that group can never read as fully active.
     */
    public static void printReport(CommandSourceStack source) {
        send(source, header("Furia Memory - Status"));
        // The & operator on booleans evaluates every accessor instead of stopping at the first
        // false. A feature counts only if its mixin applied, its config flag is set and its dedup
        // switch reports active.
        publicGroup(source, "Text and name data",
            publicActive(CompatPolicy.Feature.STRING_TAG, MixinAudit.stringTagApplied()
                & FuriaConfig.stringTagDedup & FuriaDedup.isStringTagActive())
                + publicActive(CompatPolicy.Feature.RESOURCE_LOCATION, MixinAudit.resourceLocationApplied()
                & FuriaConfig.resourceLocationDedup & FuriaDedup.isResourceActive()), 2);
        publicGroup(source, "Stored data",
            publicActive(CompatPolicy.Feature.COMPOUND_COMPACT, MixinAudit.compoundTagApplied()
                & FuriaConfig.compoundTagCompact)
                + publicActive(CompatPolicy.Feature.NBT_KEY, MixinAudit.compoundTagKeyApplied()
                & FuriaConfig.compoundTagKeyDedup & FuriaDedup.isNbtKeyActive())
                + publicActive(CompatPolicy.Feature.LIST_TRIM, MixinAudit.listTagApplied()
                & FuriaConfig.listTagTrim), 3);
        // World data features are gated on mixin application alone, with no config flag or dedup
        // switch.
        publicGroup(source, "World data",
            publicActive(CompatPolicy.Feature.INVENTORY_SLOTS, MixinAudit.sparseItemStackListApplied())
                + publicActive(CompatPolicy.Feature.BLOCKSTATE_NEIGHBORS,
                MixinAudit.blockStateNeighborMapApplied())
                + publicActive(CompatPolicy.Feature.BLOCKSTATE_PROPERTIES,
                MixinAudit.blockStatePropertyMapApplied())
                + publicActive(CompatPolicy.Feature.BLOCKSTATE_CACHE, MixinAudit.blockStateShapeCacheApplied())
                + publicActive(CompatPolicy.Feature.PALETTE_LOCK, MixinAudit.paletteLockApplied()), 5);
        // When m_6982_ on the object from m_81377_ returns true, the rendering group is not
        // counted and a gray not applicable line is printed. These are the same five features that
        // stateOf reports as CLIENT_ONLY.
        if (source.m_81377_().m_6982_()) {
            send(source, tagged("Rendering data", "not applicable", ChatFormatting.GRAY));
        } else {
            publicGroup(source, "Rendering data",
                publicActive(CompatPolicy.Feature.VERTEX, MixinAudit.bakedQuadApplied()
                    & FuriaConfig.vertexDedup & FuriaDedup.isVertexActive())
                    + publicActive(CompatPolicy.Feature.MODEL_PREDICATES, MixinAudit.modelPredicatesApplied())
                    + publicActive(CompatPolicy.Feature.MODEL_MULTIPART, MixinAudit.multipartModelsApplied())
                    + publicActive(CompatPolicy.Feature.MODEL_RESOURCE_LOCATION,
                    MixinAudit.modelResourceLocationApplied())
                    + publicActive(CompatPolicy.Feature.MODEL_SIDES, MixinAudit.modelSidesApplied()), 5);
        }
        publicGroup(source, "Structure data",
            publicActive(CompatPolicy.Feature.STRUCTURE_POS, MixinAudit.structureTemplateApplied()
                & FuriaConfig.structureBlockPosDedup & FuriaDedup.isBlockPosActive())
                + publicActive(CompatPolicy.Feature.STRUCTURE_COMPACT, MixinAudit.structureCompactApplied()
                & FuriaConfig.structureCompaction), 2);
    }

    /* Decides the effective state of a module. */
    static ModuleState stateOf(CompatPolicy.Feature feature, boolean dedicated, boolean enabled) {
        // The checks run in a fixed order and the first match wins. On a dedicated run the five
        // rendering features report CLIENT_ONLY even if they are also yielded or tripped; after
        // that, a partner yield beats a failsafe trip, and enabled is consulted only when none of
        // these applies. For example, a yielded and tripped STRUCTURE_COMPACT reports YIELDED,
        // while PALETTE_LOCK with neither condition and enabled false reports AUTO_OFF.
        if (dedicated) {
            switch (feature) {
                case VERTEX, MODEL_PREDICATES, MODEL_MULTIPART, MODEL_RESOURCE_LOCATION, MODEL_SIDES:
                    return ModuleState.CLIENT_ONLY;
                // Every other feature falls through to the shared checks, even on a dedicated run.
                default:
                    break;
            }
        }
        if (CompatPolicy.isYielded(feature)) {
            return ModuleState.YIELDED;
        }
        if (FuriaFailsafe.isTripped(feature)) {
            return ModuleState.FAILED;
        }
        return enabled ? ModuleState.ACTIVE : ModuleState.AUTO_OFF;
    }

    /**
     * Writes the module's section title and a body chosen by stateOf, then returns that state to
     * the caller. requests, hits and hookObserved are read only in the ACTIVE case, and
     * disableReason only in AUTO_OFF.
     */
    private static ModuleState printModule(CommandSourceStack src, CompatPolicy.Feature feature,
            String title, boolean dedicated, boolean enabled, boolean hookObserved,
            long requests, long hits, String disableReason) {
        send(src, section(title));
        ModuleState state = stateOf(feature, dedicated, enabled);
        switch (state) {
            case ACTIVE:
                send(src, kv("Processed", String.valueOf(requests)));
                // percent guards a zero request count, so 0 hits of 0 prints 0 (0%) and 250 hits
                // of 1000 prints 250 (25.0%).
                send(src, kv("Deduplicated", hits + " (" + percent(hits, requests) + ")"));
                if (!hookObserved) {
                    // If the hook never ran after a world loaded, its target
                    // was not found in this Minecraft version.
                    send(src, tagged("[NO HOOK] ",
                        "its hook has not fired yet. If this stays so after loading a world, "
                            + "the hook was not found in this Minecraft version.",
                        ChatFormatting.YELLOW));
                }
                break;
            case AUTO_OFF:
                send(src, tagged("[AUTO-OFF] ",
                    disableReason != null ? disableReason : "turned off by its own hit-rate check",
                    ChatFormatting.YELLOW));
                break;
            case YIELDED:
                // The decision is fetched only in this branch, after isYielded has already
                // returned true inside stateOf.
                CompatPolicy.Decision decision = CompatPolicy.decision(feature);
                send(src, tagged("[PARTNER] ",
                    "handled by " + decision.partner() + " - " + decision.reason(),
                    ChatFormatting.GREEN));
                break;
            case FAILED:
                send(src, tagged("[ERROR] ",
                    "switched off after an error: " + FuriaFailsafe.reason(feature)
                        + " (see latest.log)", ChatFormatting.RED));
                break;
            case CLIENT_ONLY:
                send(src, tagged("[N/A] ", "client-side module, not used on a dedicated server",
                    ChatFormatting.GRAY));
                break;
        }
        return state;
    }

    /**
     * Lists up to TOP_NAMESPACES_SHOWN namespace counts, in the order FuriaDedup returns them,
     * each on its own indented line.
     */
    private static void printTopNamespaces(CommandSourceStack src) {
        java.util.List<java.util.Map.Entry<String, Long>> top = FuriaDedup.topNamespaces(TOP_NAMESPACES_SHOWN);
        if (top.isEmpty()) {
            send(src, Component.m_237113_("  Top namespaces: (no data yet)")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        send(src, Component.m_237113_("  Top namespaces by unique paths seen:")
                .m_130940_(ChatFormatting.GRAY));
        for (java.util.Map.Entry<String, Long> e : top) {
            send(src, Component.m_237113_("    " + e.getKey() + ": " + e.getValue())
                    .m_130940_(ChatFormatting.WHITE));
        }
    }

    private static void printStructureCompaction(CommandSourceStack src, boolean dedicated) {
        send(src, section("Structure Compaction Module"));
        // enabled is passed as true, so stateOf can only give YIELDED, FAILED or ACTIVE here,
        // because this feature is not in the client-only list.
        ModuleState state = stateOf(CompatPolicy.Feature.STRUCTURE_COMPACT, dedicated, true);
        switch (state) {
            case YIELDED:
                CompatPolicy.Decision decision = CompatPolicy.decision(CompatPolicy.Feature.STRUCTURE_COMPACT);
                send(src, tagged("[PARTNER] ",
                    "handled by " + decision.partner() + " - " + decision.reason(),
                    ChatFormatting.GREEN));
                return;
            case FAILED:
                send(src, tagged("[ERROR] ",
                    "switched off after an error: "
                        + FuriaFailsafe.reason(CompatPolicy.Feature.STRUCTURE_COMPACT)
                        + " (see latest.log)", ChatFormatting.RED));
                return;
            // ACTIVE falls through to the structure counters.
            default:
                break;
        }
        long palettes = StructureStats.palettes();
        // The waiting line needs all three counters at zero. A run that only skipped palettes, or
        // could not reach them, still prints the packed line showing 0 palettes.
        if (palettes == 0 && StructureStats.skipped() == 0 && StructureStats.noAccess() == 0) {
            send(src, tagged("[WAITING] ", "no structure template has been loaded yet",
                ChatFormatting.YELLOW));
            return;
        }
        send(src, kv("Palettes packed", palettes + " (" + StructureStats.blocks() + " blocks)"));
        send(src, kv("Estimated heap saved", StructureStats.savedMegabytes() + " MB"));
        // The skipped and unpatched counts appear only when nonzero, and each is read again from
        // StructureStats at print time.
        if (StructureStats.skipped() > 0) {
            send(src, kv("Left as vanilla",
                StructureStats.skipped() + " (too small, too wide or unusual)"));
        }
        if (StructureStats.noAccess() > 0) {
            send(src, tagged("[NO HOOK] ",
                StructureStats.noAccess() + " palettes could not be packed: "
                    + "the palette hook is not applied in this Minecraft version.",
                ChatFormatting.YELLOW));
        }
    }

    /**
     * Only the partner yield is checked before the counters; the failsafe state is not read on
     * this path.
     */
    private static void printBlockStateNeighborMap(CommandSourceStack src) {
        send(src, section("BlockState Neighbor Table Compaction"));
        if (CompatPolicy.isYielded(CompatPolicy.Feature.BLOCKSTATE_NEIGHBORS)) {
            CompatPolicy.Decision d = CompatPolicy.decision(CompatPolicy.Feature.BLOCKSTATE_NEIGHBORS);
            send(src, tagged("[PARTNER] ", "handled by " + d.partner()
                + " - " + d.reason(), ChatFormatting.GREEN));
            return;
        }
        long definitions = BlockStateFastMapStats.definitions();
        // Zero compacted definitions means there is nothing to report yet, so the state-count and
        // saving lines are not printed.
        if (definitions == 0) {
            send(src, tagged("[WAITING] ",
                "no eligible multi-property state definitions were compacted",
                ChatFormatting.YELLOW));
            return;
        }
        send(src, kv("Definitions / states",
            definitions + " / " + BlockStateFastMapStats.states()));
        send(src, kv("Estimated retained heap saved",
            BlockStateFastMapStats.estimatedRangeMb()
                + " (object-layout estimate, not a heap-dump measurement)"));
        if (BlockStateFastMapStats.skippedDefinitions() > 0) {
            send(src, kv("Kept vanilla",
                BlockStateFastMapStats.skippedDefinitions()
                    + " small or unusual definitions"));
        }
    }

    private static void printBlockStatePropertyMaps(CommandSourceStack src) {
        send(src, section("BlockState Property Map Compaction"));
        if (CompatPolicy.isYielded(CompatPolicy.Feature.BLOCKSTATE_PROPERTIES)) {
            CompatPolicy.Decision d = CompatPolicy.decision(CompatPolicy.Feature.BLOCKSTATE_PROPERTIES);
            send(src, tagged("[PARTNER] ", "handled by " + d.partner()
                + " - " + d.reason(), ChatFormatting.GREEN));
            return;
        }
        long maps = BlockStatePropertyMapStats.mapsReplaced();
        // The gate is the count of replaced maps rather than of definitions. Definitions whose
        // layouts were all skipped therefore still print the waiting line.
        if (maps == 0) {
            send(src, tagged("[WAITING] ", "no eligible state property maps have been compacted",
                ChatFormatting.YELLOW));
            return;
        }
        send(src, kv("Definitions / states / maps", BlockStatePropertyMapStats.definitions()
            + " / " + BlockStatePropertyMapStats.states() + " / " + maps));
        send(src, kv("Estimated retained heap saved", BlockStatePropertyMapStats.estimatedRangeMb()
            + " (object-layout estimate, not a heap-dump measurement)"));
        if (BlockStatePropertyMapStats.skippedDefinitions() > 0) {
            send(src, kv("Kept vanilla", BlockStatePropertyMapStats.skippedDefinitions()
                + " definitions with unsupported or unavailable map layouts"));
        }
    }

    private static void printPaletteLock(CommandSourceStack src) {
        send(src, section("PalettedContainer Thread Detector"));
        if (CompatPolicy.isYielded(CompatPolicy.Feature.PALETTE_LOCK)) {
            CompatPolicy.Decision d = CompatPolicy.decision(CompatPolicy.Feature.PALETTE_LOCK);
            send(src, tagged("[PARTNER] ", "handled by " + d.partner()
                + " - " + d.reason(), ChatFormatting.GREEN));
            return;
        }
        // Here the mixin application flag, not a counter, decides between the waiting line and the
        // container count.
        if (!MixinAudit.paletteLockApplied()) {
            send(src, tagged("[WAITING] ", "no PalettedContainer has reached the optimized constructor yet",
                ChatFormatting.YELLOW));
            return;
        }
        send(src, kv("Containers using compact detector", String.valueOf(PaletteLockStats.containers())));
        send(src, Component.m_237113_("  detector reports the same threading violation with a lazy crash report")
            .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static void printClientModelCaches(CommandSourceStack src, boolean dedicated) {
        send(src, section("Client Model Cache Activity"));
        if (dedicated) {
            send(src, tagged("[N/A] ", "client model caches are unavailable on a dedicated server",
                ChatFormatting.GRAY));
            return;
        }
        // The client class is looked up by name with initialization turned off, and this class
        // holds no compile-time reference to it. A missing class or method ends in the catch and
        // prints N/A.
        try {
            Class<?> metrics = Class.forName("com.alrotro.furiamemory.client.ClientMemoryOptimizations",
                false, FuriaMemoryReportCommand.class.getClassLoader());
            send(src, kv("Predicate cache hits / requests", metric(metrics, "predicateHits")
                + " / " + metric(metrics, "predicateRequests")));
            send(src, kv("Multipart model hits / requests / entries", metric(metrics, "multipartHits")
                + " / " + metric(metrics, "multipartRequests")
                + " / " + metric(metrics, "multipartEntries")));
            send(src, kv("Variant string hits / requests / entries", metric(metrics, "variantHits")
                + " / " + metric(metrics, "variantRequests")
                + " / " + metric(metrics, "variantEntries")));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            send(src, tagged("[N/A] ", "client model cache counters could not be read",
                ChatFormatting.GRAY));
        }
    }

    /**
     * Calls a public no-argument static method by name with a null receiver and widens its Number
     * result to long. A missing or inaccessible method raises a ReflectiveOperationException,
     * which the caller catches.
     */
    private static long metric(Class<?> k, String name) throws ReflectiveOperationException {
        return ((Number) k.getMethod(name).invoke(null)).longValue();
    }

    private static void printSparseInventorySavings(CommandSourceStack src) {
        send(src, section("Sparse ItemStack Inventory Backing"));
        long lists = SparseInventoryStats.lists();
        // This module has no partner or failsafe check; zero compacted lists is its only early
        // exit.
        if (lists == 0) {
            send(src, tagged("[WAITING] ", "no large, sparse NonNullList<ItemStack> inventories compacted yet",
                ChatFormatting.YELLOW));
            return;
        }
        send(src, kv("Lists compacted / still sparse by last transition",
            lists + " / " + SparseInventoryStats.activeSparseLists()));
        send(src, kv("Slots seen / occupied at first compaction",
            SparseInventoryStats.slots() + " / " + SparseInventoryStats.occupied()));
        send(src, kv("Estimated retained heap saved",
            SparseInventoryStats.estimatedRangeMb()
                + " (cumulative structural estimate; temporary lists may still be counted)"));
    }

    private static void printBlockStateShapeCache(CommandSourceStack src) {
        send(src, section("BlockState Shape Sharing"));
        if (CompatPolicy.isYielded(CompatPolicy.Feature.BLOCKSTATE_CACHE)) {
            CompatPolicy.Decision d = CompatPolicy.decision(CompatPolicy.Feature.BLOCKSTATE_CACHE);
            send(src, tagged("[PARTNER] ", "handled by " + d.partner() + " - " + d.reason(),
                ChatFormatting.GREEN));
            return;
        }
        long shapes = BlockStateShapeStats.shapeHits();
        long arrays = BlockStateShapeStats.occlusionArrayHits();
        long faceArrays = BlockStateShapeStats.faceArrayHits();
        // The waiting line appears only when all three sharing counters are zero; a single hit of
        // any kind shows the full breakdown.
        if (shapes + arrays + faceArrays == 0) {
            send(src, tagged("[WAITING] ", "no duplicate collision, render or support shapes have been found yet",
                ChatFormatting.YELLOW));
            return;
        }
        send(src, kv("Shared shapes / render arrays / face arrays", shapes + " / " + arrays + " / " + faceArrays));
        send(src, kv("Estimated retained heap saved",
            BlockStateShapeStats.estimatedRangeMb() + " (object-layout estimate, not a heap-dump measurement)"));
    }

    private static void printJvmAdvice(CommandSourceStack src, boolean dedicated) {
        send(src, section("JVM advice"));
        // Each advice entry prints a colored title line followed by an indented dark gray detail
        // line.
        java.util.List<JvmAdvisor.Advice> advice = JvmAdvisor.advise(dedicated);
        if (advice.isEmpty()) {
            send(src, Component.m_237113_("  nothing to suggest").m_130940_(ChatFormatting.GRAY));
            return;
        }
        for (JvmAdvisor.Advice a : advice) {
            // Exhaustive switch: a new severity level breaks the build until it
            // gets an explicit color.
            ChatFormatting color = switch (a.level()) {
                case WARN -> ChatFormatting.YELLOW;
                case TIP -> ChatFormatting.GREEN;
                case INFO -> ChatFormatting.GRAY;
            };
            send(src, tagged("[" + a.level() + "] ", a.title(), color));
            send(src, Component.m_237113_("    " + a.detail())
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    private static void printHeapReturn(CommandSourceStack src) {
        send(src, section("Idle Heap Return (JVM)"));
        HeapReturn.Status status = HeapReturn.status();
        // Each named state gets its own tag and color. Any other state is matched by default and
        // prints INACTIVE in gray, along with the status detail.
        switch (status.state()) {
            case ACTIVE -> send(src, tagged("[ACTIVE] ", status.detail(), ChatFormatting.GREEN));
            case NOT_APPLIED -> send(src, tagged("[WAITING] ", status.detail(), ChatFormatting.YELLOW));
            case FAILED -> send(src, tagged("[ERROR] ", status.detail(), ChatFormatting.RED));
            default -> send(src, tagged("[INACTIVE] ", status.detail(), ChatFormatting.GRAY));
        }
    }

    private static void printMixin(CommandSourceStack src, CompatPolicy.Feature feature, boolean applied,
            boolean dedicated) {
        // With enabled fixed at true, stateOf never returns AUTO_OFF here. The final branch
        // therefore covers only ACTIVE, and applied decides between executed in green and not
        // observed yet in yellow.
        ModuleState state = stateOf(feature, dedicated, true);
        String line;
        ChatFormatting color;
        String name = feature.label;
        if (state == ModuleState.YIELDED) {
            line = "  " + name + ": not applied ("
                    + CompatPolicy.decision(feature).partner() + " covers it)";
            color = ChatFormatting.GRAY;
        } else if (state == ModuleState.FAILED) {
            line = "  " + name + ": switched off after an error";
            color = ChatFormatting.RED;
        } else if (state == ModuleState.CLIENT_ONLY) {
            line = "  " + name + ": n/a on a dedicated server";
            color = ChatFormatting.GRAY;
        } else {
            line = "  " + name + ":";
            line += applied ? " executed" : " not observed yet";
            color = applied ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
        }
        send(src, Component.m_237113_(line).m_130940_(color));
    }

    private static void send(CommandSourceStack source, Component message) {
        // The prebuilt component is handed over through a supplier that returns the same object on
        // every call.
        source.m_288197_(() -> message, false);
    }

    /**
     * Gold bold title framed as "=== text ===".
     */
    private static MutableComponent header(String text) {
        return Component.m_237113_("=== " + text + " ===")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    private static MutableComponent section(String text) {
        return Component.m_237113_("[" + text + "]").m_130940_(ChatFormatting.AQUA);
    }

    /**
     * Two appended components keep the key gray and the value white, for example "  Processed:
     * 42".
     */
    private static MutableComponent kv(String key, String value) {
        return Component.m_237113_("  " + key + ": ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(value).m_130940_(ChatFormatting.WHITE));
    }

    /**
     * Puts ": " after the tag, so a bracketed tag ending in a space reads "  [N/A] : text", while
     * publicGroup labels read "  World data: active".
     */
    private static MutableComponent tagged(String tag, String text, ChatFormatting color) {
        return Component.m_237113_("  " + tag + ": " + text).m_130940_(color);
    }

    /**
     * A whole of zero or less returns 0% before any division. Locale.ROOT fixes the decimal point,
     * so 1 of 3 gives 33.3%.
     */
    static String percent(long part, long whole) {
        if (whole <= 0) {
            return "0%";
        }
        return String.format(java.util.Locale.ROOT, "%.1f%%", part * 100.0 / whole);
    }

    /**
     * Returns an int so the report can sum features: 1 only when enabled holds and the feature is
     * neither yielded nor tripped.
     */
    private static int publicActive(CompatPolicy.Feature feature, boolean enabled) {
        return enabled && !CompatPolicy.isYielded(feature) && !FuriaFailsafe.isTripped(feature) ? 1 : 0;
    }

    private static void publicGroup(CommandSourceStack source, String label, int active, int total) {
        // With a total of 2, one active feature gives partially active in yellow, zero gives not
        // observed / inactive in gray, and two gives active in green. A total of 0 with 0 active
        // also counts as active.
        String value = active == total ? "active" : active != 0 ? "partially active" : "not observed / inactive";
        ChatFormatting color = active == total ? ChatFormatting.GREEN
            : active != 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
        send(source, tagged(label, value, color));
    }
}
