/*
 * Registers two read-only client commands. The scan walks a square of chunk columns around the
 * player's chunk and writes each section into one reused buffer. It parses the block and biome
 * containers back through a ByteSource wrapper, and an optional LightReader classifies each
 * column's sky and block light layers. All counts go into one LabAccumulator, from which a full
 * report is built, saved under the game directory's furialab folder and summarized in chat with a
 * clickable file link. The API dump loads a fixed list of classes without initializing them, runs
 * field and constructor shape checks, lists declared members and saves that too; only the scan is
 * guarded by the single-flight flag.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.HeapMetrics;
import com.alrotro.furiamemory.MemoryManager;
import com.alrotro.furiamemory.lab.ByteSource;
import com.alrotro.furiamemory.lab.ContainerParser;
import com.alrotro.furiamemory.lab.LabAccumulator;
import com.alrotro.furiamemory.optimization.JvmAdvisor;
import com.alrotro.furiamemory.optimization.ModCompat;
import com.alrotro.furiamemory.optimization.StructureStats;
import com.mojang.brigadier.CommandDispatcher;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only, client-only measuring instruments.
 *
 * <ul>
 *   <li>{@code /furialab} — scans the chunks this client has loaded around the player,
 *       serializes each section through vanilla's network write path and classifies the
 *       block and biome containers and the light layers; writes a report file and prints
 *       a summary.
 *   <li>{@code /furialab api} — dumps the fields, constructors and methods of the classes
 *       the optimization work depends on, in the names this game is running, plus a set
 *       of shape checks.
 * </ul>
 *
 * A single-flight guard keeps two scans from running at once.
 */
public final class FuriaLab {

    /**
     * Used only to record failures of the scan, the API dump and report saving.
     */
    private static final Logger LOGGER = LogManager.getLogger("furiamemory");
    /**
     * Set by compareAndSet when a scan starts and cleared in its finally block, so a scan that
     * throws still releases it; dumpApi never touches it.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /** How far around the player, in chunks, a scan reaches. */
    private static final int MAX_RADIUS = 40;

    /** Wall-clock budget for the measuring pass. Exhausting it yields partial, labelled numbers. */
    private static final long BUDGET_NANOS = 6_000_000_000L;

    /**
     * Mod ids of light-engine replacements. When one is loaded the report notes that the
     * vanilla light storage measured may not be what is really in use.
     */
    private static final String[] LIGHT_REPLACERS = {"starlight", "scalablelux", "phosphor", "radium"};

    /** The classes whose members the API dump lists. */
    private static final String[] API_CLASSES = {
            /* storage and palette */
            "net.minecraft.world.level.chunk.PalettedContainer",
            "net.minecraft.world.level.chunk.PalettedContainer$Data",
            "net.minecraft.world.level.chunk.PalettedContainer$Configuration",
            "net.minecraft.world.level.chunk.PalettedContainer$Strategy",
            "net.minecraft.world.level.chunk.PalettedContainerRO",
            "net.minecraft.world.level.chunk.Palette",
            "net.minecraft.world.level.chunk.LinearPalette",
            "net.minecraft.world.level.chunk.HashMapPalette",
            "net.minecraft.world.level.chunk.SingleValuePalette",
            "net.minecraft.util.BitStorage",
            "net.minecraft.util.SimpleBitStorage",
            "net.minecraft.util.ZeroBitStorage",
            /* sections and chunks */
            "net.minecraft.world.level.chunk.LevelChunkSection",
            "net.minecraft.world.level.chunk.LevelChunk",
            "net.minecraft.world.level.chunk.ChunkAccess",
            /* light */
            "net.minecraft.world.level.chunk.DataLayer",
            "net.minecraft.world.level.lighting.LevelLightEngine",
            "net.minecraft.world.level.lighting.LayerLightEventListener",
            "net.minecraft.world.level.lighting.LayerLightEngine",
            "net.minecraft.world.level.lighting.LayerLightSectionStorage",
            "net.minecraft.world.level.lighting.DataLayerStorageMap",
            "net.minecraft.world.level.lighting.BlockLightSectionStorage",
            "net.minecraft.world.level.lighting.SkyLightSectionStorage",
            "net.minecraft.server.level.ThreadedLevelLightEngine",
            /* client chunk cache */
            "net.minecraft.client.multiplayer.ClientChunkCache",
            "net.minecraft.client.multiplayer.ClientChunkCache$Storage",
            /* templates */
            "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate$Palette",
            "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate$StructureBlockInfo",
    };

    /**
     * Static members only; the class is never instantiated.
     */
    private FuriaLab() {
    }

    /** Registers {@code /furialab} and {@code /furialab api} as client commands. */
    public static void registerCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The root literal runs scan when given no argument, and its child literal "api" runs
        // dumpApi. Both handlers return 1 after printing their results and 0 on any failure, and
        // that value becomes the command result.
        dispatcher.register(Commands.m_82127_("furialab")
                .executes(ctx -> scan(ctx.getSource()))
                .then(Commands.m_82127_("api")
                        .executes(ctx -> dumpApi(ctx.getSource()))));
    }

    // ---------------------------------------------------------------------- /furialab

    /** Result of one scan: the accumulator plus where and how far it looked. */
    private record Scan(LabAccumulator acc, int radius, int centerX, int centerZ, boolean partial) {
    }

    /**
     * Checks for a world, takes the single-flight flag, measures, builds and saves the report,
     * then prints the summary. Returns 0 when there is no world, when another scan holds the flag,
     * or when anything in the try block throws.
     */
    private static int scan(CommandSourceStack source) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // measure takes its origin from f_91074_ and reads chunks from the level, so both must be
        // present before any work starts.
        if (level == null || mc.f_91074_ == null) {
            source.m_81352_(Component.m_237113_("[FuriaLab] Join a world first: the Lab measures the chunks this client has loaded."));
            return 0;
        }
        // Only one caller can win the swap from false to true. A loser returns here, before the
        // try, so its finally never runs and cannot clear the flag the running scan holds.
        if (!RUNNING.compareAndSet(false, true)) {
            source.m_81352_(Component.m_237113_("[FuriaLab] A scan is already running."));
            return 0;
        }
        try {
            long started = System.nanoTime();
            Scan scan = measure(mc, level);
            // Integer division truncates to whole milliseconds, so 2,345,678,900 ns becomes 2345
            // ms. The time covers measure only, not report building or saving.
            long took = (System.nanoTime() - started) / 1_000_000L;
            LabAccumulator acc = scan.acc();

            // Singleplayer is assumed whenever m_91092_ returns non-null. The flag changes only
            // the report wording and one chat line, never what is measured.
            boolean singleplayer = mc.m_91092_() != null;
            List<String> replacers = installedLightReplacers();
            // Runs only when light was actually measured. The assignment replaces any note measure
            // left, such as its count of unreadable layers.
            if (!replacers.isEmpty() && acc.lightMeasured) {
                acc.lightNote = "a light-engine replacement mod is installed ("
                        + String.join(", ", replacers)
                        + "); the vanilla light storage measured here may not be what is really in use";
            }

            /* Build the whole report before printing anything: any single line can throw
             * and lose what was measured. The file is written first for the same reason. */
            List<String> file = new ArrayList<>();
            // The file order is header, environment, accumulator details, structure template
            // counts and JVM advice; the chat summary uses other, shorter lines.
            file.add("Furia Lab report");
            file.add("================");
            file.addAll(environment(level, mc, scan, took, singleplayer, replacers));
            file.add("");
            file.addAll(acc.details());
            file.add("");
            file.add("== Structure templates ==");
            // Locale.ROOT fixes the grouping separator to a comma whatever the user's locale, so
            // 12345 prints as 12,345; savedMegabytes goes through %s and prints as its own string
            // form.
            file.add(String.format(Locale.ROOT,
                    "  packed palettes %,d (%,d blocks), left as vanilla %,d, estimated saved %s MB",
                    StructureStats.palettes(), StructureStats.blocks(),
                    StructureStats.skipped(), StructureStats.savedMegabytes()));
            file.add("");
            file.add("== JVM advice ==");
            List<String> advice = JvmAdvisor.asLines(JvmAdvisor.advise());
            // An empty advice list still gets a line, so the section heading is never left bare.
            if (advice.isEmpty()) {
                file.add("  nothing to suggest");
            } else {
                for (String line : advice) file.add("  " + line);
            }

            // save returns null on any failure. The chat summary below still prints, just without
            // the link line.
            Path saved = save("lab", file);

            send(source, Component.m_237113_("=== Furia Lab ===")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // Every summary line is indented and grey, below the gold heading.
            for (String line : acc.summary()) {
                send(source, Component.m_237113_("  " + line).m_130940_(ChatFormatting.GRAY));
            }
            // Heap figures are read now, after measuring, so they show memory at print time rather
            // than during the scan.
            send(source, Component.m_237113_("  Heap: " + MemoryManager.describeHeap()
                            + ", live after last GC: " + HeapMetrics.liveHeapPercent() + "%")
                    .m_130940_(ChatFormatting.GRAY));
            if (singleplayer) {
                send(source, Component.m_237113_("  Singleplayer: the built-in server keeps its own copy of these sections too,"
                                + " and this scan does not count it.")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            // A note set while the reader failed to open is not printed here, because
            // lightMeasured is false in that case.
            if (acc.lightMeasured && !acc.lightNote.isEmpty()) {
                send(source, Component.m_237113_("  Note: " + acc.lightNote).m_130940_(ChatFormatting.YELLOW));
            }
            // Partial means the deadline passed before every column in the square was visited.
            if (scan.partial()) {
                send(source, Component.m_237113_("  The scan stopped early (time limit); numbers cover part of the view.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
            send(source, Component.m_237113_("  Scan time: " + took + " ms").m_130940_(ChatFormatting.DARK_GRAY));
            // The link is shown only when the report reached disk.
            if (saved != null) send(source, fileLink(saved));
            return 1;
        } catch (RuntimeException | LinkageError error) {
            // RuntimeException and LinkageError are caught, so a member missing at run time is
            // reported in chat rather than escaping the command. The error's toString goes into
            // the chat message and the full trace into the log.
            LOGGER.error("[FuriaLab] Scan failed", error);
            source.m_81352_(Component.m_237113_("[FuriaLab] The scan failed: " + error + " (see latest.log)"));
            return 0;
        } finally {
            // Runs on success and after the catch alike, so the next scan can start.
            RUNNING.set(false);
        }
    }

    /**
     * Fills one accumulator from a square of columns centred on the player's chunk. Each column is
     * checked against the time budget first, then its non-null sections are scanned, then its
     * light layers.
     */
    private static Scan measure(Minecraft mc, ClientLevel level) {
        LabAccumulator acc = new LabAccumulator();
        net.minecraft.core.BlockPos origin = mc.f_91074_.m_20183_();
        // An arithmetic shift floors toward negative infinity, so block x = -17 gives chunk -2,
        // where division by 16 would give -1 and point at the wrong column.
        int centerX = origin.m_123341_() >> 4;
        int centerZ = origin.m_123343_() >> 4;
        // Render distance plus two, clamped to [2, MAX_RADIUS].
        int radius = Math.max(2, Math.min(MAX_RADIUS,
                mc.f_91066_.m_231984_().m_231551_() + 2));

        // One heap buffer, starting at 16 KiB, is reused for every section. Netty grows it on
        // demand, so a larger section still fits. bytes wraps this same buffer, so its reads see
        // exactly what the section write just put in.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer(16 * 1024));
        ByteSource bytes = new BufferSource(buffer);
        // open returns null when light cannot be read. The lightMeasured flag is recorded before
        // the loop and later decides whether light notes are printed.
        LightReader light = LightReader.open(level, acc);
        acc.lightMeasured = light != null;
        // The deadline is checked once per column before that column's work, so the last column
        // started can run past the budget.
        long deadline = System.nanoTime() + BUDGET_NANOS;
        boolean partial = false;

        columns:
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (System.nanoTime() > deadline) {
                    partial = true;
                    // The labelled break leaves both loops at once, so no further columns are
                    // counted after the budget runs out.
                    break columns;
                }
                int cx = centerX + dx;
                int cz = centerZ + dz;
                // A null result skips the column without counting it, so acc.chunks counts only
                // the columns returned here.
                LevelChunk chunk = level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
                if (chunk == null) continue;   // only chunks this client actually holds
                acc.chunks++;
                // Null sections are skipped. Each remaining section is scanned on its own, so one
                // failure does not stop the others in the column.
                for (LevelChunkSection section : chunk.m_7103_()) {
                    if (section == null) continue;
                    scanSection(section, buffer, bytes, acc);
                }
                // Light is read for every returned column, whether or not its sections parsed.
                if (light != null) light.scanColumn(cx, cz, acc);
            }
        }
        if (light != null && light.failures > 0) {
            // Set after the loop, so it reports the total. scan may still replace it with the
            // replacement-mod note.
            acc.lightNote = light.failures + " light layers could not be read";
        }
        return new Scan(acc, radius, centerX, centerZ, partial);
    }

    /**
     * Serializes one section through vanilla's network write, then parses the block and
     * biome containers back from those bytes. A section that fails is counted as failed.
     */
    private static void scanSection(LevelChunkSection section, FriendlyByteBuf buffer,
                                    ByteSource bytes, LabAccumulator acc) {
        // Sections that throw add only to failedSections; they never reach addSection.
        try {
            // Resets both read and write positions to zero, so the previous section's bytes are
            // overwritten rather than read again; the old contents are not zeroed.
            buffer.clear();
            section.m_63011_(buffer);         // the real network layout for this version
            // The value is discarded; the read only moves the position onto the block container.
            bytes.readShort();                // non-empty block count
            ContainerParser.ContainerInfo blocks = ContainerParser.parse(bytes, true);
            // Biomes are read from wherever the block parse stopped, so they are parsed only when
            // the block container came back valid; otherwise INVALID is recorded for them.
            ContainerParser.ContainerInfo biomes = blocks.valid()
                    ? ContainerParser.parse(bytes, false)
                    : ContainerParser.ContainerInfo.INVALID;
            acc.addSection(blocks, biomes);
        } catch (RuntimeException error) {
            // Covers runtime errors such as a read past the end of the buffer. Nothing else is
            // recorded for that section.
            acc.failedSections++;
        }
    }

    /**
     * Counts light layers per section. Reads the one {@code byte[]} inside
     * {@link DataLayer} through reflection; if no single such field exists or access
     * fails, this instrument disables itself and the block/biome numbers are produced
     * regardless.
     */
    private static final class LightReader {

        /**
         * Together with count, this sets which section indices scanColumn reads: minSection
         * through minSection + count - 1. For example, -4 and 24 cover -4 to 19.
         */
        private final int minSection;
        private final int count;
        /**
         * Fetched once when the reader opens and reused for every column.
         */
        private final LayerLightEventListener sky;
        private final LayerLightEventListener block;
        /**
         * Comes from findArrayField, already made accessible, and typed exactly byte[].
         */
        private final java.lang.reflect.Field array;
        /**
         * Counts layers whose read threw, not absent layers. measure reads it after the loop to
         * build its note.
         */
        int failures;

        private LightReader(int minSection, int count, LayerLightEventListener sky,
                            LayerLightEventListener block, java.lang.reflect.Field array) {
            this.minSection = minSection;
            this.count = count;
            this.sky = sky;
            this.block = block;
            this.array = array;
        }

        /**
         * The reflective field is looked up first, so a missing field disables the reader without
         * touching the light engine. Each failure writes its reason to acc.lightNote and returns
         * null.
         */
        static LightReader open(ClientLevel level, LabAccumulator acc) {
            java.lang.reflect.Field array = findArrayField(DataLayer.class);
            if (array == null) {
                acc.lightNote = "DataLayer has no single byte[] field to read";
                return null;
            }
            try {
                // Inside the try, so a renamed or missing engine member, which shows up as a
                // LinkageError, disables light measuring instead of failing the whole scan.
                LevelLightEngine engine = level.m_5518_();
                return new LightReader(engine.m_164447_(), engine.m_164446_(),
                        engine.m_75814_(LightLayer.SKY), engine.m_75814_(LightLayer.BLOCK), array);
            } catch (RuntimeException | LinkageError error) {
                acc.lightNote = "light engine not readable: " + error;
                return null;
            }
        }

        /**
         * Each section index gives two reads, sky then block, so a column yields 2 × count light
         * entries, each counted as absent, classified or failed.
         */
        void scanColumn(int chunkX, int chunkZ, LabAccumulator acc) {
            for (int i = 0; i < count; i++) {
                SectionPos pos = SectionPos.m_123173_(chunkX, minSection + i, chunkZ);
                read(sky.m_8079_(pos), LabAccumulator.Light.SKY, acc);
                read(block.m_8079_(pos), LabAccumulator.Light.BLOCK, acc);
            }
        }

        private void read(DataLayer layer, LabAccumulator.Light kind, LabAccumulator acc) {
            // A null layer is counted as absent, kept apart from layers that failed to read.
            if (layer == null) {
                acc.addLightAbsent(kind);
                return;
            }
            try {
                // The cast holds because findArrayField accepts only fields whose declared type is
                // exactly byte[].
                byte[] bytes = (byte[]) array.get(layer);
                acc.addLight(kind, LabAccumulator.classify(bytes));
            } catch (IllegalAccessException | RuntimeException error) {
                // IllegalAccessException is a checked exception from Field.get. Like runtime
                // errors, it is counted and the scan moves on to the next layer.
                failures++;
            }
        }
    }

    /** The single {@code byte[]} declared directly on {@code owner}, made accessible; {@code null} if there is not exactly one or access fails. */
    private static java.lang.reflect.Field findArrayField(Class<?> owner) {
        // Only non-static fields declared on owner itself count. One byte[] field is returned;
        // none gives null because found stays null; a second match returns null at once.
        java.lang.reflect.Field found = null;
        for (java.lang.reflect.Field field : owner.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            if (field.getType() != byte[].class) continue;
            if (found != null) return null;   // ambiguous: better to not measure than to measure the wrong field
            found = field;
        }
        if (found != null) {
            try {
                // Module rules can make this throw InaccessibleObjectException, a
                // RuntimeException, which the catch below turns into null.
                found.setAccessible(true);
            } catch (RuntimeException cannot) {
                return null;   // e.g. module access denied -> disable, do not crash
            }
        }
        return found;
    }

    /** {@link ByteSource} over vanilla's own {@link FriendlyByteBuf}, so parsing goes through the real {@code readVarInt} and byte layout. */
    private static final class BufferSource implements ByteSource {

        /**
         * Every read advances this shared buffer's reader index: scanSection writes into it,
         * clears it and reads it back through this wrapper.
         */
        private final FriendlyByteBuf buffer;

        BufferSource(FriendlyByteBuf buffer) {
            this.buffer = buffer;
        }

        @Override
        public int readUnsignedByte() {
            // Returns 0 to 255.
            return buffer.readUnsignedByte();
        }

        @Override
        public int readShort() {
            // The signed 16-bit value is widened to int, so 0xFFFF reads as -1.
            return buffer.readShort();
        }

        @Override
        public int readVarInt() {
            // Delegates to the buffer's m_130242_, so decoding matches the buffer that wrote the
            // section.
            return buffer.m_130242_();
        }

        @Override
        public long readLong() {
            // Netty reads eight bytes in big-endian order.
            return buffer.readLong();
        }
    }

    // ------------------------------------------------------------------- environment lines

    private static List<String> environment(ClientLevel level, Minecraft mc, Scan scan, long took,
                                            boolean singleplayer, List<String> replacers) {
        // The timestamp, versions and heap figures are read at call time, after the scan has
        // finished.
        List<String> out = new ArrayList<>();
        out.add("Generated: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)));
        out.add("Furia Memory: " + modVersion("furiamemory"));
        out.add("Minecraft: " + SharedConstants.m_183709_().m_132493_() + "   Forge: "
                + modVersion("forge") + "   Mods loaded: " + ModList.get().size());
        out.add("JVM: " + MemoryManager.describeJvm());
        out.add("Heap: " + MemoryManager.describeHeap() + "   live after last GC: "
                + HeapMetrics.liveHeapPercent() + "%");
        // The render distance is read again here. It differs from the radius whenever the clamp
        // applied: 45 prints beside a radius of 40.
        out.add("Dimension: " + level.m_46472_().m_135782_()
                + "   render distance: " + mc.f_91066_.m_231984_().m_231551_()
                + "   scan radius: " + scan.radius() + " chunks around "
                + scan.centerX() + ", " + scan.centerZ()
                + "   scan time: " + took + " ms" + (scan.partial() ? " (stopped early)" : ""));
        out.add("Singleplayer (built-in server running): " + (singleplayer ? "yes" : "no"));
        out.add("Light-engine replacement mods: " + (replacers.isEmpty() ? "none" : String.join(", ", replacers)));
        out.add("Compatibility: " + ModCompat.describe());
        return out;
    }

    /**
     * Gives "?" when the id is not loaded or ModList throws, so a version lookup never breaks the
     * report.
     */
    private static String modVersion(String modId) {
        try {
            return ModList.get().getModContainerById(modId)
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("?");
        } catch (RuntimeException | LinkageError error) {
            return "?";
        }
    }

    /** The ids from {@link #LIGHT_REPLACERS} that are loaded. */
    private static List<String> installedLightReplacers() {
        // Each id is checked on its own, so an error on one id drops only that id. The result
        // keeps LIGHT_REPLACERS order.
        List<String> found = new ArrayList<>();
        for (String id : LIGHT_REPLACERS) {
            try {
                if (ModList.get().isLoaded(id)) found.add(id);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return found;
    }

    // --------------------------------------------------------------------- /furialab api

    private static int dumpApi(CommandSourceStack source) {
        // Not guarded by RUNNING and usable without a world; only the runtime-class section needs
        // one. Every line is built before the file is saved and anything is printed.
        try {
            List<String> out = new ArrayList<>();
            out.add("Furia Lab API dump");
            out.add("==================");
            out.add("Generated: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)));
            out.add("Furia Memory: " + modVersion("furiamemory"));
            out.add("Minecraft: " + SharedConstants.m_183709_().m_132493_() + "   Forge: " + modVersion("forge"));
            out.add("Names below are the names this game is running with: in a development workspace they are the official names, in a normal install many are generated ones (m_123_ / f_123_).");
            out.add("Members containing '$' that are not lambdas were added by a mixin (usually another mod's).");
            out.add("");

            // Classes are resolved through the loader that loaded FuriaLab. With initialize set to
            // false, no static initializer runs.
            ClassLoader loader = FuriaLab.class.getClassLoader();

            out.add("== Runtime classes in use ==");
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null) {
                try {
                    LevelLightEngine engine = mc.f_91073_.m_5518_();
                    // getClass().getName() records each object's concrete runtime class rather
                    // than its declared type.
                    out.add("  chunk source: " + mc.f_91073_.m_7726_().getClass().getName());
                    out.add("  light engine: " + engine.getClass().getName());
                    out.add("  sky listener: " + engine.m_75814_(LightLayer.SKY).getClass().getName());
                    out.add("  block listener: " + engine.m_75814_(LightLayer.BLOCK).getClass().getName());
                } catch (RuntimeException | LinkageError error) {
                    out.add("  (could not read: " + error + ")");
                }
            } else {
                out.add("  (join a world to include the chunk source and light engine classes)");
            }
            out.add("");

            out.add("== Shape checks (what the next version would rely on) ==");
            out.addAll(shapeChecks(loader));

            // Classes are handled one at a time, so a missing one adds a note and the rest are
            // still dumped.
            for (String name : API_CLASSES) {
                out.add("");
                out.add("## " + name);
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    describe(type, out);
                } catch (ClassNotFoundException | LinkageError error) {
                    out.add("  (not found in this version)");
                }
            }

            Path saved = save("api", out);
            send(source, Component.m_237113_("=== Furia Lab API ===")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // Only shape-check lines can start with these prefixes: runtime lines and class
            // headers use other text after the two spaces, and member lines are indented further.
            // With 11 checks, ok + missing is always 11.
            int ok = 0, missing = 0;
            for (String line : out) {
                if (line.startsWith("  [OK]")) ok++;
                if (line.startsWith("  [MISSING]")) missing++;
            }
            send(source, Component.m_237113_("  Shape checks: " + ok + " ok, " + missing + " missing.")
                    .m_130940_(ChatFormatting.GRAY));
            if (saved != null) send(source, fileLink(saved));
            return 1;
        } catch (RuntimeException | LinkageError error) {
            LOGGER.error("[FuriaLab] API dump failed", error);
            source.m_81352_(Component.m_237113_("[FuriaLab] The API dump failed: " + error + " (see latest.log)"));
            return 0;
        }
    }

    /**
     * The facts the next optimization stands on, each phrased as the assumption being
     * tested. A failed check marks an assumption that needs verifying.
     */
    private static List<String> shapeChecks(ClassLoader loader) {
        // Every class comes from load, which yields null when a class is absent, and each
        // condition tests for null first. A missing class therefore reads as [MISSING] instead of
        // throwing.
        List<String> out = new ArrayList<>();

        Class<?> dataLayer = load(loader, "net.minecraft.world.level.chunk.DataLayer");
        // Uses the same exact-type, non-static rule as findArrayField, though findArrayField can
        // still fail later on setAccessible.
        check(out, "DataLayer has exactly one byte[] field",
                dataLayer != null && countFields(dataLayer, byte[].class) == 1);
        check(out, "DataLayer has an int field (a default value for layers without an array)",
                dataLayer != null && countFields(dataLayer, int.class) >= 1);
        // With no parameter types given, the empty varargs array matches only a constructor with
        // zero parameters.
        check(out, "DataLayer has a no-argument constructor",
                dataLayer != null && hasConstructor(dataLayer));
        check(out, "DataLayer has a constructor taking an int",
                dataLayer != null && hasConstructor(dataLayer, int.class));
        check(out, "DataLayer has a constructor taking a byte[]",
                dataLayer != null && hasConstructor(dataLayer, byte[].class));

        Class<?> container = load(loader, "net.minecraft.world.level.chunk.PalettedContainer");
        Class<?> data = load(loader, "net.minecraft.world.level.chunk.PalettedContainer$Data");
        Class<?> storage = load(loader, "net.minecraft.util.BitStorage");
        Class<?> palette = load(loader, "net.minecraft.world.level.chunk.Palette");
        // countFields matches the exact type, so a field typed as a subtype of Data would not
        // count.
        check(out, "PalettedContainer holds one PalettedContainer$Data field",
                container != null && data != null && countFields(container, data) == 1);
        // countAssignable also counts fields whose type is a subtype of BitStorage or Palette.
        check(out, "PalettedContainer$Data holds a BitStorage and a Palette",
                data != null && storage != null && palette != null
                        && countAssignable(data, storage) >= 1
                        && countAssignable(data, palette) >= 1);

        Class<?> simple = load(loader, "net.minecraft.util.SimpleBitStorage");
        check(out, "SimpleBitStorage has exactly one long[] field",
                simple != null && countFields(simple, long[].class) == 1);

        Class<?> section = load(loader, "net.minecraft.world.level.chunk.LevelChunkSection");
        check(out, "LevelChunkSection holds a PalettedContainer for block states",
                section != null && container != null && countAssignable(section, container) >= 1);
        check(out, "LevelChunkSection has a short field (non-empty block count)",
                section != null && countFields(section, short.class) >= 1);

        Class<?> templatePalette = load(loader,
                "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate$Palette");
        // Passes for any non-static field whose type is List or a subtype of it.
        check(out, "StructureTemplate$Palette holds its block list in a List field",
                templatePalette != null && countAssignable(templatePalette, List.class) >= 1);

        return out;
    }

    private static void check(List<String> out, String what, boolean ok) {
        // Both prefixes are ten characters wide ("[OK]" plus six spaces, "[MISSING]" plus one), so
        // the descriptions line up.
        out.add((ok ? "  [OK]      " : "  [MISSING] ") + what);
    }

    private static Class<?> load(ClassLoader loader, String name) {
        try {
            // initialize is false; a missing class or a linkage error gives null instead of an
            // exception.
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError error) {
            return null;
        }
    }

    /**
     * Counts non-static fields declared on owner itself, not inherited ones, whose type equals
     * type exactly.
     */
    private static int countFields(Class<?> owner, Class<?> type) {
        int count = 0;
        for (java.lang.reflect.Field field : owner.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            if (field.getType() == type) count++;
        }
        return count;
    }

    /**
     * Like countFields, but any field type assignable to type counts.
     */
    private static int countAssignable(Class<?> owner, Class<?> type) {
        int count = 0;
        for (java.lang.reflect.Field field : owner.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            if (type.isAssignableFrom(field.getType())) count++;
        }
        return count;
    }

    /**
     * Arrays.equals compares the parameter types in order. Non-public constructors are included
     * because getDeclaredConstructors lists them.
     */
    private static boolean hasConstructor(Class<?> owner, Class<?>... parameters) {
        for (java.lang.reflect.Constructor<?> constructor : owner.getDeclaredConstructors()) {
            if (java.util.Arrays.equals(constructor.getParameterTypes(), parameters)) return true;
        }
        return false;
    }

    private static void describe(Class<?> type, List<String> out) {
        // isInterface is tested first, so annotation types are labelled as interfaces; enum is
        // tested before record.
        String kind = type.isInterface() ? "interface" : type.isEnum() ? "enum"
                : type.isRecord() ? "record" : "class";
        // Clearing the Modifier.INTERFACE bit stops toString from printing
        // "interface" a second time next to kind. The abstract bit stays, so an interface reads as
        // "public abstract interface".
        StringBuilder head = new StringBuilder("  ")
                .append(java.lang.reflect.Modifier.toString(type.getModifiers() & ~java.lang.reflect.Modifier.INTERFACE))
                .append(' ').append(kind).append(' ').append(type.getName());
        // Object is left out of the header; interfaces and primitives have a null superclass, so
        // they print no extends part.
        if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
            head.append(" extends ").append(type.getSuperclass().getName());
        }
        // Lists only interfaces declared directly on type, in declaration order, not inherited
        // ones.
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces.length > 0) {
            head.append(" implements ");
            for (int i = 0; i < interfaces.length; i++) {
                head.append(i == 0 ? "" : ", ").append(interfaces[i].getName());
            }
        }
        out.add(head.toString());

        /* toGenericString keeps the type parameters of each member. */
        List<String> fields = new ArrayList<>();
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            // Synthetic members are skipped throughout, so bridge methods and compiler-added
            // fields stay out of the listing.
            if (field.isSynthetic()) continue;
            fields.add(mark(field.getName(), field.toGenericString()));
        }
        section(out, "fields", fields);

        List<String> constructors = new ArrayList<>();
        for (java.lang.reflect.Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isSynthetic()) continue;
            constructors.add(constructor.toGenericString());
        }
        section(out, "constructors", constructors);

        List<String> methods = new ArrayList<>();
        for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
            if (method.isSynthetic()) continue;
            // Names starting lambda$ or access$ are dropped here, so mark only has to tag the
            // remaining names that contain '$'.
            if (method.getName().startsWith("lambda$") || method.getName().startsWith("access$")) continue;
            methods.add(mark(method.getName(), method.toGenericString()));
        }
        section(out, "methods", methods);
    }

    /** Prefixes members whose names contain '$' and are not lambdas or accessors with {@code [mixin]}. */
    private static String mark(String name, String declaration) {
        // For example, a method named handler$abc gets the tag, while lambda$run$0 never would.
        boolean foreign = name.indexOf('$') >= 0 && !name.startsWith("lambda$") && !name.startsWith("access$");
        return foreign ? "[mixin] " + declaration : declaration;
    }

    private static void section(List<String> out, String title, List<String> lines) {
        // An empty list prints nothing, not even its heading.
        if (lines.isEmpty()) return;
        // Sorts in place by the full declaration text, so lines group by their leading modifiers,
        // e.g. every "private" line before every "public" one.
        java.util.Collections.sort(lines);
        out.add("    " + title + ":");
        for (String line : lines) out.add("      " + line);
    }

    // --------------------------------------------------------------------- output helpers

    private static Path save(String prefix, List<String> lines) {
        try {
            // Creates the folder, and any missing parents, on first use.
            Path dir = FMLPaths.GAMEDIR.get().resolve("furialab");
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT));
            // The stamp has one-second resolution. Files.write truncates an existing file by
            // default, so two saves with the same prefix in the same second leave only the later
            // one.
            Path file = dir.resolve(prefix + "-" + stamp + ".txt");
            // Lines are written in UTF-8, each followed by the platform line separator.
            Files.write(file, lines, StandardCharsets.UTF_8);
            return file;
        } catch (IOException | RuntimeException error) {
            LOGGER.error("[FuriaLab] Could not save the report", error);
            return null;
        }
    }

    private static Component fileLink(Path file) {
        // The absolute, normalized path is both the visible text and the OPEN_FILE target, so the
        // player clicks exactly what they see.
        String path = file.toAbsolutePath().normalize().toString();
        return Component.m_237113_("  Saved: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(path)
                        .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                                .m_131162_(true)
                                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.OPEN_FILE, path))));
    }

    private static void send(CommandSourceStack source, Component line) {
        // The same line object is given for every call; false is passed for every message this
        // class sends.
        source.m_288197_(() -> line, false);
    }
}
