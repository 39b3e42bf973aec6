/*
 * Builds the seven status lines and colors for the Modules tab from mixin names reported through
 * applied, plus counters from RuntimeStats and CacheDetails. Writers and readers share static
 * state under the class lock. A newly reported name marks the cached lines stale; otherwise the
 * lines are rebuilt at most once per second. Two cleanup entry points forward to Cleanup.
 */
package com.alrotro.furiamemory.port;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class PortUi {
	/**
	 * Each row holds a label followed by the simple class names of its mixins; the row index is
	 * the status line it fills.
	 */
	private static final String[][] GROUPS = {
		{"Text and name data", "StringTagMixin", "NbtKeyMixin", "IdentifierMixin"},
		{"Stored data", "NbtMapMixin", "ListTrimMixin"},
		{"World data", "SparseInventoryPortMixin", "PropertyNamePortMixin", "FaceCachePortMixin"},
		{"Rendering data", "EntityModelCapacityPortMixin"},
		{"Structure data", "StructurePaletteTrimPortMixin", "StructurePackFabricMixin"}
	};
	private static final Set<String> APPLIED = new HashSet<>();
	private static final String[] LINES = new String[7];
	private static final int[] COLORS = new int[7];
	/**
	 * Time of the last rebuild in nanoTime units; Long.MIN_VALUE forces the next read to rebuild.
	 */
	private static long refreshed = Long.MIN_VALUE;
	/**
	 * Missing list from the last rebuild, so a log line is written only when the list changes.
	 */
	private static String lastMissing = "";

	public static synchronized void applied(String mixinClass) {
		// Keeps only the part after the last dot, e.g. a.b.NbtKeyMixin becomes NbtKeyMixin, and a
		// name without a dot is kept whole. Only a newly added name invalidates the cache.
		if (mixinClass != null && APPLIED.add(mixinClass.substring(mixinClass.lastIndexOf('.') + 1)))
			refreshed = Long.MIN_VALUE;
	}

	private static synchronized void refresh() {
		long now = System.nanoTime();
		if (refreshed != Long.MIN_VALUE && now - refreshed < 1_000_000_000L) return;
		refreshed = now;
		java.util.List<String> missing = new ArrayList<>();
		for (int i = 0; i < GROUPS.length; i++) {
			int done = 0;
			for (int j = 1; j < GROUPS[i].length; j++) {
				if (APPLIED.contains(GROUPS[i][j])) done++; else missing.add(GROUPS[i][j]);
			}
			int total = GROUPS[i].length - 1;
			// For a group of 3 mixins, 0 seen is waiting, 1 or 2 is partial and 3 is ready; ready
			// is green, while waiting and partial are yellow.
			String state = total == 0 ? "unavailable" : done == 0 ? "waiting"
				: done < total ? "partial" : "ready";
			LINES[i] = GROUPS[i][0] + ": " + state;
			COLORS[i] = total == 0 ? 0xffaaaaaa : done == total ? 0xff55ff55 : 0xffffff55;
		}
		// Appends only the text before the first " | " separator of the activity string.
		LINES[0] += " | " + CacheDetails.activity().split(" \\| ", 2)[0];
		LINES[2] += " | inventories: " + RuntimeStats.inventories();
		LINES[3] += " | face reuse: " + RuntimeStats.faces();
		LINES[4] += " | packed: " + RuntimeStats.structures();
		// Index 5 is not a group, so it is replaced with a plain counter line.
		LINES[5] = "Property names reused: " + RuntimeStats.names();
		COLORS[5] = 0xffcccccc;
		String missingText = String.join(", ", missing);
		if (!missingText.equals(lastMissing)) {
			lastMissing = missingText;
			if (!missingText.isEmpty())
				System.getLogger("FuriaMemory").log(System.Logger.Level.INFO,
					"Mixins not yet observed: " + missingText);
		}
		LINES[6] = missing.isEmpty() ? "Hooks ready; counts are not MiB saved"
			: missing.size() + " hooks not seen; see log";
		COLORS[6] = missing.isEmpty() ? 0xffcccccc : 0xffffff55;
	}
	/**
	 * Valid indices are 0..6; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static synchronized String moduleLine(int i) { refresh(); return LINES[i]; }
	public static synchronized int moduleColor(int i) { refresh(); return COLORS[i]; }

	public static String cleanCaches() { return Cleanup.cleanCaches(); }

	public static String cleanGc() {
		// Failures are logged and turned into a message instead of reaching the caller.
		try { return Cleanup.clean(); }
		catch (RuntimeException | LinkageError error) {
			Core.log("manual GC cleanup", error);
			return "Cleanup failed; see log.";
		}
	}
}
