package com.alrotro.furiamemory.optimization;

import com.google.common.collect.Interner;

/**
 * Supplies a fresh interner to replace an existing one, or null when there is
 * no current interner.
 */
final class NativePoolReset {
	private NativePoolReset() {}

	/**
	 * A which of 0 yields the resources pool, 1 yields tags, and anything else yields keys. The
	 * cast is unchecked, so which must match T.
	 */
	static <T> Interner<T> freshIfPresent(Interner<T> current, int which) {
		if (current == null) {
			return null;
		}

		Interner<?> pool;
		switch (which) {
			case 0 -> pool = BoundedPool.resources();
			case 1 -> pool = BoundedPool.tags();
			default -> pool = BoundedPool.keys();
		}
		@SuppressWarnings("unchecked")
		Interner<T> typed = (Interner<T>) pool;
		return typed;
	}
}
