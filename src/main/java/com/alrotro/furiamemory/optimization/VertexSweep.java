/*
 * Clears weak references whose arrays were collected, lowers the shared used count by the number
 * cleared and copies it into total. Returns null when no live reference remains, so the caller can
 * drop the array.
 */
package com.alrotro.furiamemory.optimization;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

final class VertexSweep {
	static WeakReference<?>[] prune(
		WeakReference<?>[] entries,
		AtomicInteger used,
		AtomicInteger total
	) {
		if (entries == null) {
			return null;
		}
		int removed = 0;
		int live = 0;
		for (int i = 0; i < entries.length; i++) {
			WeakReference<?> ref = entries[i];
			if (ref == null) {
				continue;
			}
			// refersTo checks for clearing without creating a strong reference to the array.
			if (ref.refersTo(null)) {
				entries[i] = null;
				removed++;
			} else {
				live++;
			}
		}
		if (removed != 0) {
			total.set(used.addAndGet(-removed));
		}
		// An array holding only null slots also yields null.
		return live == 0 ? null : entries;
	}
}
