/*
 * Registers the /furiamemory command tree and turns MemoryManager's snapshot and clean results
 * into chat messages for the caller. The root node's permission check gates every subcommand.
 * Report is handed to FuriaMemoryReportCommand, and snapshot prints heap and deduplication
 * counters plus deltas against the previous snapshot. Clean formats a CleanResult whose fields
 * depend on whether a collection was requested. Clean returns 0 when the cooldown blocks it, and
 * every other path returns 1.
 */
package com.alrotro.furiamemory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "furiamemory")
public final class MemoryCommands {

    private MemoryCommands() {}

    private static boolean allowed(CommandSourceStack source) {
        // Passes when m_6761_(2) holds for the source, or when m_6982_ on the source's server is
        // false; either alone is enough.
        return source.m_6761_(2) || !source.m_81377_().m_6982_();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The requires() check sits on the root node, so every subcommand inherits it. Bare
        // /furiamemory prints usage, "clean" runs without requesting a collection and "clean gc"
        // also requests one.
        dispatcher.register(Commands.m_82127_("furiamemory").requires(MemoryCommands::allowed).executes(context -> {
            // Returning 1 marks the bare command as successful even though it only prints usage.
            sendUsage(context.getSource());
            return 1;
        }).then(Commands.m_82127_("clean").executes(context ->
            executeClean(context.getSource(), false))
            .then(Commands.m_82127_("gc").executes(MemoryCommands::cleanWithGc))
        ).then(Commands.m_82127_("snapshot").executes(context ->
            executeSnapshot(context.getSource())
        )).then(Commands.m_82127_("report").executes(context -> {
            FuriaMemoryReportCommand.printReport(context.getSource());
            return 1;
        })));
    }

    private static void sendUsage(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("[FuriaMemory] /furiamemory report | snapshot | clean"), false);
    }

    /**
     * The snapshot taken here becomes the baseline for the next call, so the deltas compare
     * against whichever snapshot was taken just before, by any caller.
     */
    private static int executeSnapshot(CommandSourceStack source) {
        MemoryManager.SnapshotResult result = MemoryManager.takeSnapshot();
        MemoryManager.Snapshot current = result.current();
        MemoryManager.Snapshot previous = result.previous();
        source.m_288197_(() -> Component.m_237113_("[FuriaMemory] Heap: " + current.usedHeapMB() + " MB used / "
            + current.committedHeapMB() + " MB committed."), false);
        source.m_288197_(() -> Component.m_237113_("[FuriaMemory] Deduplicated: strings "
            + current.stringTagHits() + "/" + current.stringTagRequests()
            + ", locations " + current.resourceHits() + "/" + current.resourceRequests()
            + ", vertices " + current.vertexHits() + "/" + current.vertexRequests()
            + " (vertex cache " + current.vertexLookupEntries()
            + ", peak " + current.vertexCachePeakEntries() + ")."), false);
        // The first snapshot has no predecessor, so only the baseline message is sent.
        if (previous == null) {
            source.m_288197_(() -> Component.m_237113_("[FuriaMemory] Baseline snapshot saved."
                + " Run again after F3+T or switching worlds."), false);
        } else {
            // Deltas go through signed(), so heap growth of 12 MB shows as +12, a drop keeps its
            // minus sign and no change prints plain 0.
            source.m_288197_(() -> Component.m_237113_("[FuriaMemory] Delta since last snapshot: heap "
                + signed(current.usedHeapMB() - previous.usedHeapMB()) + " MB"
                + "; hits: strings " + signed(current.stringTagHits() - previous.stringTagHits())
                + ", locations " + signed(current.resourceHits() - previous.resourceHits())
                + ", vertices " + signed(current.vertexHits() - previous.vertexHits()) + "."), false);
        }
        return 1;
    }

    private static int executeClean(CommandSourceStack source, boolean runGarbageCollector) {
        MemoryManager.CleanResult result = runGarbageCollector
            ? MemoryManager.forceCleanAndCollect()
            : MemoryManager.forceClean();
        // A cooldown skip is sent as an error and returns 0, so no cache counts are shown.
        if (result.skippedByCooldown()) {
            source.m_81352_(Component.m_237113_("[FuriaMemory] Wait "
                + result.cooldownRemainingSeconds() + " more second(s) before cleaning again."));
            return 0;
        }
        String text = "[FuriaMemory] Caches reset: " + result.resetInterners() + " interner(s), "
            + result.releasedVertexEntries() + " vertex and " + result.releasedBlockPosEntries()
            + " structure-position entries discarded. Modules reactivated: "
            + result.reactivatedModules() + ".";
        if (runGarbageCollector) {
            // gcEffective is true only when the collection ran in normal mode, so only then are
            // the before and after figures shown as freed memory.
            if (result.gcEffective()) {
                text += " Manual GC: heap used " + result.beforeMB() + " -> "
                    + result.afterMB() + " MB (freed " + result.freedMB() + " MB).";
                // Committed heap can shrink after a collection; e.g. 4096 -> 3072 MB gives 1024 MB
                // returned, while a zero or negative difference adds nothing.
                long returnedMB = result.committedBeforeMB() - result.committedAfterMB();
                if (returnedMB > 0L) {
                    text += " JVM reserved " + result.committedBeforeMB() + " -> "
                        + result.committedAfterMB() + " MB: " + returnedMB
                        + " MB returned to the OS (it grows again as you play).";
                }
            } else {
                text += " Manual GC requested.";
            }
        } else {
            text += " No GC requested; heap usage can stay the same until the JVM's next collection."
                + " Use '/furiamemory clean gc' to also request one.";
        }
        // The pause warning is added only for a gc request where m_6982_ on the server is true.
        if (runGarbageCollector && source.m_81377_().m_6982_()) {
            text += " (A manual GC pauses the whole server while it runs, so prefer a quiet moment.)";
        }
        if (result.note() != null) {
            text += " " + result.note();
        }
        // Copied into a final local because the lambda passed to m_288197_ cannot capture the
        // reassigned text.
        final String message = text;
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    private static String signed(long value) {
        return value > 0L ? "+" + value : String.valueOf(value);
    }

    private static int cleanWithGc(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return executeClean(context.getSource(), true);
    }
}
