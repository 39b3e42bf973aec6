/*
 * A fixed-size list of 5 to 64 slots in which slots holding the shared empty instance take no
 * storage. A long bitmap marks the occupied slots. In sparse mode, data holds the occupied values
 * in slot order, and get turns a slot into a position by counting the set bits below it. set
 * rebuilds the form as occupancy changes: it goes dense (a full-length array) when more than half
 * the slots are filled, and back to sparse at a quarter or less. A static counter tallies
 * instances for the stats output.
 */
package com.alrotro.furiamemory.optimization;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.concurrent.atomic.LongAdder;

public final class AdaptiveInventory<E> extends AbstractList<E> implements RandomAccess {
	private static final LongAdder created = new LongAdder();

	private final int length;
	private final E empty;
	/**
	 * Bit i set means slot i is occupied. The bitmap is kept current in dense mode too, where it
	 * only supplies the occupancy count.
	 */
	private long bits;
	/**
	 * Sparse forms: null when nothing is stored, the element itself for one, otherwise an Object[]
	 * in slot order that may end in null spare capacity. Dense form: an array of length entries.
	 */
	private Object data;
	private boolean dense;

	public AdaptiveInventory(int length, E empty) {
		if (length < 5 || length > 64) {
			throw new IllegalArgumentException();
		}

		this.length = length;
		this.empty = Objects.requireNonNull(empty);
		created.increment();
	}

	public static long created() {
		return created.sum();
	}

	@Override
	public int size() {
		return this.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int slot) {
		Objects.checkIndex(slot, this.length);

		if (this.dense) {
			return (E) ((Object[]) this.data)[slot];
		}

		long mask = 1L << slot;

		if ((this.bits & mask) == 0L) {
			return this.empty;
		}

		// mask - 1L binds before &, so the index counts occupied slots below this one. For
		// example, bits 0b1011 and slot 3 give bitCount(0b0011) = 2.
		return Long.bitCount(this.bits) == 1
			? (E) this.data
			: (E) ((Object[]) this.data)[Long.bitCount(this.bits & mask - 1L)];
	}

	@Override
	@SuppressWarnings("unchecked")
	public E set(int slot, E newValue) {
		Objects.checkIndex(slot, this.length);

		long mask = 1L << slot;
		boolean occupied = (this.bits & mask) != 0;
		// Occupancy is by identity, so an equal but distinct object still counts as occupied.
		boolean newOccupied = newValue != this.empty;
		int count = Long.bitCount(this.bits);
		long newBits = newOccupied ? this.bits | mask : this.bits & ~mask;

		if (this.dense) {
			Object[] values = (Object[]) this.data;
			E old = (E) values[slot];
			int nextCount = count + (newOccupied ? 1 : 0) - (occupied ? 1 : 0);

			// Leaving dense mode at a quarter while entering it above half stops one toggled slot
			// from rebuilding every time. For length 36, the list goes dense at 19 occupied and
			// sparse again at 9.
			if (nextCount <= this.length / 4) {
				Object next = null;
				if (nextCount == 1) {
					int filled = Long.numberOfTrailingZeros(newBits);
					next = (filled == slot) ? newValue : values[filled];
				} else if (nextCount > 1) {
					Object[] compact = new Object[nextCount];
					int n = 0;
					for (long b = newBits; b != 0; b &= b - 1) {
						int filled = Long.numberOfTrailingZeros(b);
						compact[n++] = (filled == slot) ? newValue : values[filled];
					}
					next = compact;
				}
				this.data = next;
				this.bits = newBits;
				this.dense = false;
			} else {
				values[slot] = newValue;
				this.bits = newBits;
			}

			return old;
		}

		int index = Long.bitCount(this.bits & mask - 1L);

		if (occupied) {
			E old = count == 1 ? (E) this.data : (E) ((Object[]) this.data)[index];

			if (newOccupied) {
				if (count == 1) {
					this.data = newValue;
				} else {
					((Object[]) this.data)[index] = newValue;
				}

				return old;
			}

			if (count == 1) {
				this.data = null;
			} else if (count == 2) {
				this.data = ((Object[]) this.data)[1 - index];
			} else {
				Object[] values = (Object[]) this.data;
				// The array is replaced only when it is at least 6 long and a third full or less.
				// For example, length 9 with 4 entries becomes max(3, 3 + 1) = 4. Otherwise the
				// tail shifts left and the freed last entry is nulled.
				if (values.length >= 6 && (count - 1) * 3 <= values.length) {
					Object[] compact = new Object[Math.max(count - 1, count - 1 + (count - 1) / 2)];
					System.arraycopy(values, 0, compact, 0, index);
					System.arraycopy(values, index + 1, compact, index, count - index - 1);
					this.data = compact;
				} else {
					System.arraycopy(values, index + 1, values, index, count - index - 1);
					values[count - 1] = null;
				}
			}

			this.bits = newBits;
			return old;
		}

		if (!newOccupied) {
			return this.empty;
		}

		if (count == 0) {
			this.data = newValue;
			this.bits = newBits;
			return this.empty;
		}

		if (count + 1 > this.length / 2) {
			Object[] values = new Object[this.length];
			Arrays.fill(values, this.empty);

			if (count == 1) {
				values[Long.numberOfTrailingZeros(this.bits)] = this.data;
			} else {
				int compactIndex = 0;
				for (long existing = this.bits; existing != 0L; existing &= existing - 1L) {
					values[Long.numberOfTrailingZeros(existing)] = ((Object[]) this.data)[compactIndex++];
				}
			}

			values[slot] = newValue;
			this.data = values;
			this.bits = newBits;
			this.dense = true;
			return this.empty;
		}

		if (count == 1) {
			Object[] values = new Object[2];
			values[index] = newValue;
			values[1 - index] = this.data;
			this.data = values;
		} else {
			Object[] values = (Object[]) this.data;
			if (values.length == count) {
				// Capacity grows by about half, capped at length / 2, which count + 1 cannot
				// exceed here. For example, count 4 with length 20 gives min(10, max(5, 6)) = 6.
				Object[] compact = new Object[Math.min(this.length / 2, Math.max(count + 1, count + count / 2))];
				System.arraycopy(values, 0, compact, 0, index);
				System.arraycopy(values, index, compact, index + 1, count - index);
				compact[index] = newValue;
				this.data = compact;
			} else {
				// Spare capacity exists, so the tail shifts right in place to open the sorted
				// position.
				System.arraycopy(values, index, values, index + 1, count - index);
				values[index] = newValue;
			}
		}

		this.bits = newBits;
		return this.empty;
	}
}
