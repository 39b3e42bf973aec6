/*
 * Writes a plain-text snapshot of JVM memory and the mod's counters to logs/furia-runtime.txt,
 * replacing the previous one each time. It covers heap used, committed and max, the lowest heap
 * use seen, the total GC count, non-heap use and each buffer pool. It then adds the config values,
 * MixinAudit hook flags, several stats counters, and per-category FuriaDedup request, hit and
 * disable-reason figures. tick does this work on only one call in three, and keeps its counters in
 * static fields with no locking.
 */
package com.alrotro.furiamemory;

import com.alrotro.furiamemory.optimization.BlockStateFastMapStats;
import com.alrotro.furiamemory.optimization.BlockStatePropertyMapStats;
import com.alrotro.furiamemory.optimization.BlockStateShapeStats;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.MixinAudit;
import com.alrotro.furiamemory.optimization.PaletteLockStats;
import com.alrotro.furiamemory.optimization.SparseInventoryStats;
import com.alrotro.furiamemory.optimization.StructureStats;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

final class RuntimeReport {
    /**
     * min starts at Long.MAX_VALUE so the first sample always replaces it; ticks counts every
     * call, sampled or not.
     */
    private static long min = Long.MAX_VALUE; private static int ticks;
    /**
     * The post-increment tests the old value, so calls 1, 4, 7 and so on (counts 0, 3, 6) run and
     * the two calls in between return at once.
     */
    static void tick() {if (ticks++ % 3 != 0) return;
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean(); MemoryUsage heap = memory.getHeapMemoryUsage();
        // Only sampled calls update the minimum, so a lower value between samples is never
        // recorded.
        min = Math.min(min, heap.getUsed()); long gc = 0L;
        // A bean reports -1 when its count is undefined; clamping to 0 keeps it from reducing the
        // total.
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) gc += Math.max(0L, bean.getCollectionCount());
        // Integer division truncates, so values below 1 MiB print as 0, and a max of -1
        // (undefined) also prints as 0.
        StringBuilder out = new StringBuilder().append("Furia Memory RC16 | ").append(Instant.now())
                .append("\nHeap used / committed / max MiB: ").append(heap.getUsed() / MB).append(" / ")
                .append(heap.getCommitted() / MB).append(" / ").append(heap.getMax() / MB)
                .append("\nLowest sampled heap MiB: ").append(min / MB).append("\nGC count: ").append(gc)
                .append("\nNonheap used MiB: ").append(memory.getNonHeapMemoryUsage().getUsed() / MB).append('\n');
        // One line per platform buffer pool, e.g. the direct and mapped pools.
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
            out.append("Buffer ").append(pool.getName()).append(" MiB: ")
                    .append(pool.getMemoryUsed() / MB).append('\n');
        out.append("Auto clean enabled: ").append(FuriaConfig.autoCleanEnabled).append("; interval min: ")
                .append(FuriaConfig.cleanIntervalMinutes).append("; threshold %: ")
                .append(FuriaConfig.cleanOnPercentage).append('\n');
        // Each flag comes straight from MixinAudit; as the header line itself says, false does not
        // prove a hook is absent.
        out.append("Hooks observed (false may mean not used or delegated):\n")
                .append("StringTag: ").append(MixinAudit.stringTagApplied()).append("\nResourceLocation: ").append(MixinAudit.resourceLocationApplied())
                .append("\nCompoundTag: ").append(MixinAudit.compoundTagApplied()).append("\nNBT keys: ").append(MixinAudit.compoundTagKeyApplied())
                .append("\nListTag: ").append(MixinAudit.listTagApplied())
                .append("\nBakedQuad: ").append(MixinAudit.bakedQuadApplied())
                .append("\nStructure: ").append(MixinAudit.structureTemplateApplied())
                .append("\nStructure compact: ").append(MixinAudit.structureCompactApplied())
                .append("\nSparse inventory: ").append(MixinAudit.sparseItemStackListApplied())
                .append("\nBlock neighbor map: ").append(MixinAudit.blockStateNeighborMapApplied())
                .append("\nBlock property map: ").append(MixinAudit.blockStatePropertyMapApplied())
                .append("\nModel predicates: ").append(MixinAudit.modelPredicatesApplied())
                .append("\nMultipart models: ").append(MixinAudit.multipartModelsApplied())
                .append("\nModel resources: ").append(MixinAudit.modelResourceLocationApplied())
                .append("\nModel sides: ").append(MixinAudit.modelSidesApplied())
                .append("\nPalette lock: ").append(MixinAudit.paletteLockApplied())
                .append("\nShape cache: ").append(MixinAudit.blockStateShapeCacheApplied()).append('\n');
        // Raw counts from the stats classes, labelled in the output as counters rather than
        // savings.
        out.append("Counters (not measured savings):\n")
                .append("Block state neighbor maps: ").append(BlockStateFastMapStats.states()).append("\n")
                .append("Property maps replaced: ").append(BlockStatePropertyMapStats.mapsReplaced()).append("\n")
                .append("Shape hits: ").append(BlockStateShapeStats.shapeHits()).append("\n")
                .append("Sparse inventories: ").append(SparseInventoryStats.lists()).append("\n")
                .append("Palette containers: ").append(PaletteLockStats.containers()).append("\n")
                .append("Structure palettes: ").append(StructureStats.palettes()).append('\n');

        out.append("Dedup active / requests / hits / disabled reason:\n");
        // Each row holds name, active flag, requests, hits and disable reason, in the column order
        // announced by the header line above.
        String[][] rows = {
            {"Resource", String.valueOf(FuriaDedup.isResourceActive()), Long.toString(FuriaDedup.resourceRequests()), Long.toString(FuriaDedup.resourceHits()), FuriaDedup.resourceDisableReason()},
            {"StringTag", String.valueOf(FuriaDedup.isStringTagActive()), Long.toString(FuriaDedup.stringTagRequests()), Long.toString(FuriaDedup.stringTagHits()), FuriaDedup.stringTagDisableReason()},
            {"NBT key", String.valueOf(FuriaDedup.isNbtKeyActive()), Long.toString(FuriaDedup.nbtKeyRequests()), Long.toString(FuriaDedup.nbtKeyHits()), FuriaDedup.nbtKeyDisableReason()},
            {"Vertex", String.valueOf(FuriaDedup.isVertexActive()), Long.toString(FuriaDedup.vertexRequests()), Long.toString(FuriaDedup.vertexHits()), FuriaDedup.vertexDisableReason()},
            {"BlockPos", String.valueOf(FuriaDedup.isBlockPosActive()), Long.toString(FuriaDedup.blockPosRequests()), Long.toString(FuriaDedup.blockPosHits()), FuriaDedup.blockPosDisableReason()}
        };
        for (String[] r : rows) {
            // Joins the five cells with " / " to match that header, one category per line.
            out.append(r[0]).append(": ").append(r[1]).append(" / ").append(r[2]).append(" / ").append(r[3]).append(" / ").append(r[4]).append('\n');
        }
        out.append("Vertex lookup entries: ").append(FuriaDedup.vertexLookupEntries()).append('\n');

        // createDirectories does nothing if logs already exists; writeString with default options
        // creates or truncates the file, so it holds only the latest report.
        try {Path directory = Path.of("logs"); Files.createDirectories(directory);
            // The IOException is rethrown unchecked, so a failed write propagates to the caller of
            // tick.
            Files.writeString(directory.resolve("furia-runtime.txt"), out);} catch (IOException ex) {throw new UncheckedIOException(ex);} }
    /**
     * Same 1,048,576 bytes per mebibyte used for every division above.
     */
    private static final long MB = 1_048_576L;
}
