/*
 * Builds and queries a 32-slot open-addressing byte index over the keys at even positions of a
 * flat key/value array. Each slot stores an entry position plus one, so zero means empty. find
 * probes from the same hashed slot that build used.
 */
package com.alrotro.furiamemory.review;

public final class SmallIndex {

	private static final byte[] UNSUPPORTED = new byte[0];

	private SmallIndex() {

	}

	public static Object invalidate(Object id, int mode) {
		return (mode == 1) ? id : null;
	}

	public static int capacityLimit(int size) {
		return size < 12 ? 24 : 32;
	}

	private static int slot(Object key) {
		int h = key == null ? 0 : key.hashCode();
		// Folds the high hash bits into the low ones and keeps 5 bits, giving slots 0 to 31.
		return (h ^ (h >>> 16)) & 31;
	}

	/**
	 * The size must be at most 32 so that probing always finds a free slot. The empty UNSUPPORTED
	 * array marks non-String keys.
	 */
	public static byte[] build(Object[] data, int size) {
		byte[] index = new byte[32];

		for (int i = 0; i < size; i++) {
			Object key = data[i * 2];

			if (key != null && !(key instanceof String)) {
				return UNSUPPORTED;
			}

			int slot = slot(key);

			while (index[slot] != 0) {
				slot = (slot + 1) & 31;
			}

			index[slot] = (byte)(i + 1);
		}

		return index;
	}

	// Returns the entry position, -1 if the key is absent, or -2 if the index cannot answer for this key.
	public static int find(Object[] data, byte[] index, Object key) {
		if (index.length == 0) {
			return -2;
		}

		if (key != null && !(key instanceof String)) {
			return -2;
		}

		int slot = slot(key);

		while (true) {
			// An empty slot gives -1 and ends the probe chain, so the key is absent.
			int value = index[slot] - 1;

			if (value < 0) {
				return -1;
			}

			Object foundKey = data[value * 2];

			if (key == foundKey || (key != null && key.equals(foundKey))) {
				return value;
			}

			slot = (slot + 1) & 31;
		}
	}
}
