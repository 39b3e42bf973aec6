/*
 * Counts structure palette compaction in LongAdder totals that any thread can update: compacted
 * palettes, their blocks and bytes after compaction, skipped ones and those without access. The
 * byte estimate before compaction is blocks times CompactBlockList.VANILLA_BYTES_PER_BLOCK, and
 * the saving is that figure minus bytes after.
 */
package com.alrotro.furiamemory.optimization;

import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

public final class StructureStats {
	private static final LongAdder PALETTES = new LongAdder();
	private static final LongAdder BLOCKS = new LongAdder();
	private static final LongAdder BYTES_AFTER = new LongAdder();
	private static final LongAdder SKIPPED = new LongAdder();
	private static final LongAdder NO_ACCESS = new LongAdder();
	private StructureStats() {}
	public static void recordCompacted(int blocks, long bytesAfter) {
		PALETTES.increment();
		BLOCKS.add(blocks);
		BYTES_AFTER.add(bytesAfter);
		// Each compaction is also reported to MixinAudit.
		MixinAudit.markStructureCompact();
	}
	public static void recordSkipped() {
		SKIPPED.increment();
	}
	public static void recordNoAccess() {
		NO_ACCESS.increment();
	}
	public static long palettes() {
		return PALETTES.sum();
	}
	public static long noAccess() {
		return NO_ACCESS.sum();
	}

	public static long blocks() {return BLOCKS.sum();}	public static long skipped() {
		return SKIPPED.sum();
	}
	public static long estimatedBytesBefore() {
		return BLOCKS.sum() * CompactBlockList.VANILLA_BYTES_PER_BLOCK;
	}
	public static long estimatedBytesAfter() {
		return BYTES_AFTER.sum();
	}
	public static long estimatedSavedBytes() {
		// Clamped so a larger after total reports zero.
		return Math.max(0L, estimatedBytesBefore() - estimatedBytesAfter());
	}
	public static String savedMegabytes() {
		// Divides by 2^20; Locale.ROOT keeps a dot separator, so 3_145_728 bytes gives "3.0".
		return String.format(Locale.ROOT, "%.1f", estimatedSavedBytes() / 1_048_576.0D);
	}
}
