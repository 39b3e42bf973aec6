/*
 * Turns a mostly null Object[] of 32 to 2048 entries into a packed array. Its first element is a
 * private index of the non-null positions, followed by those values in order. at reads either form
 * transparently.
 */
package com.alrotro.furiamemory.optimization;

import java.util.Arrays;

public final class CellStorage {
	private CellStorage() {
	}

	public static Object[] pack(Object[] source) {
		if (source.length < 32 || source.length > 2048) {
			return source;
		}

		int size = 0;
		for (Object value : source) {
			if (value != null) {
				size++;
			}
		}

		// Only pack when the estimated saving is at least 64 bytes
		if (4L * source.length - (6L * size + 48L) < 64L) {
			return source;
		}

		short[] ids = new short[size];
		Object[] values = new Object[size + 1];
		values[0] = new Index(ids, source.length);
		int n = 0;
		for (int i = 0; i < source.length; i++) {
			if (source[i] != null) {
				ids[n] = (short) i;
				values[++n] = source[i];
			}
		}

		return values;
	}

	public static Object at(Object[] source, int index) {
		if (source.length > 0 && source[0] instanceof Index ids) {
			if (index < 0 || index >= ids.length) {
				throw new ArrayIndexOutOfBoundsException(index);
			}

			// Positions were stored in ascending order and fit a short because length is at most
			// 2048, so binary search finds them. A miss means the slot was null.
			int at = Arrays.binarySearch(ids.ids, (short) index);
			return at < 0 ? null : source[at + 1];
		}

		return source[index];
	}

	private static final class Index {
		final short[] ids;
		final int length;

		Index(short[] ids, int length) {
			this.ids = ids;
			this.length = length;
		}
	}
}
