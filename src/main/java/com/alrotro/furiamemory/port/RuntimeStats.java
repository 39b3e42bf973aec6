/*
 * Counts conversions that produced a new object. Each wrapper returns its result unchanged and
 * bumps a counter only when the result is non-null and a different reference from the input.
 * LongAdder keeps increments cheap across threads, and the getters return the sums for PortUi's
 * status lines.
 */
package com.alrotro.furiamemory.port;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

public final class RuntimeStats {
	private static final LongAdder inventories = new LongAdder(), structures = new LongAdder();
	private static final LongAdder names = new LongAdder(), faces = new LongAdder();
	private RuntimeStats() {}
	public static List<?> converted(List<?> result, List<?> input, int kind) {
		// Comparison is by reference. Kind 0 counts inventories, and any other kind counts
		// structures.
		if (result != null && result != input) { if (kind == 0) inventories.increment(); else structures.increment(); }
		return result;
	}
	public static String name(String result, String input) {
		if (result != null && result != input) names.increment(); return result;
	}
	public static boolean[] faces(boolean[] result, boolean[] input) {
		if (result != null && result != input) faces.increment(); return result;
	}
	public static long inventories() { return inventories.sum(); }
	public static long structures() { return structures.sum(); }
	public static long names() { return names.sum(); }
	public static long faces() { return faces.sum(); }
}
