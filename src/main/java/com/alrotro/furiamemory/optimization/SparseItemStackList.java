/*
 * Replaces a fixed-size item list with a sparse one when few slots hold anything other than
 * ItemStack.f_41583_, which the sparse storage treats as unoccupied and compares by identity. The
 * BitmaskInventory.tryCompact result wins when it is non-null. Otherwise only an
 * Arrays.asList-backed list of at least MIN_SLOTS slots, with no null element and under a third
 * occupied, is converted. SparseSlots keeps occupied slots in sorted parallel arrays searched by
 * binary search. It switches to a full dense array once a third of the slots are occupied, and
 * back to sparse at a quarter. Each change in mode or array capacity is reported to
 * SparseInventoryStats.
 */
package com.alrotro.furiamemory.optimization;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

import net.minecraft.world.item.ItemStack;

public final class SparseItemStackList {
	/**
	 * Lists shorter than this are returned unchanged.
	 */
	public static final int MIN_SLOTS = 24;
	/**
	 * Shared zero-length arrays, so a list with nothing stored allocates no arrays.
	 */
	private static final int[] EMPTY_INDICES = new int[0];
	private static final ItemStack[] EMPTY_STACKS = new ItemStack[0];

	private SparseItemStackList() {}

	public static List<ItemStack> compactBackingIfWorthwhile(List<ItemStack> source) {
		List<ItemStack> bitmask = BitmaskInventory.tryCompact(source);
		if (bitmask != null) {
			return bitmask;
		}
		// Matching the exact class name accepts only the JDK's Arrays.asList list, so any other
		// list type, including subclasses, is returned as is.
		if (source == null || !isVanillaFixedSizeList(source)) {
			return source;
		}
		int length = source.size();
		if (length < MIN_SLOTS) {
			return source;
		}

		int occupied = 0;
		for (int index = 0; index < length; index++) {
			ItemStack stack = source.get(index);
			// A null element cancels the conversion, so the sparse list never holds null.
			if (stack == null) {
				return source;
			}
			if (stack != ItemStack.f_41583_) {
				occupied++;
			}
		}
		// The long product avoids overflow; with 27 slots, 9 occupied gives 27 >= 27 and is kept,
		// while 8 gives 24 and is converted.
		if (occupied * 3L >= length) {
			return source;
		}

		// The first pass sized the arrays exactly; this pass adds in ascending slot order, which
		// keeps indices sorted for binary search.
		SparseSlots sparse = new SparseSlots(length, occupied);
		for (int index = 0; index < length; index++) {
			ItemStack stack = source.get(index);
			if (stack != ItemStack.f_41583_) {
				sparse.putInitial(index, stack);
			}
		}
		sparse.startTracking(occupied);
		return sparse;
	}

	private static boolean isVanillaFixedSizeList(List<?> source) {
		return "java.util.Arrays$ArrayList".equals(source.getClass().getName());
	}

	private static final class SparseSlots extends AbstractList<ItemStack> implements RandomAccess {
		/**
		 * Slot positions ascending; only the first occupied entries are valid, and stacks holds
		 * the item for the same position.
		 */
		private final int length;
		private int[] indices;
		private ItemStack[] stacks;
		/**
		 * Non-null means dense mode; indices and stacks are then empty and occupied still counts
		 * filled slots.
		 */
		private ItemStack[] dense;
		private int occupied;
		/**
		 * The estimates last reported, so replaceSavings can swap them for new ones.
		 */
		private long trackedSavingsLower;
		private long trackedSavingsUpper;
		private boolean trackedSparse;

		private SparseSlots(int length, int capacity) {
			this.length = length;
			occupied = 0;
			this.indices = capacity == 0 ? EMPTY_INDICES : new int[capacity];
			this.stacks = capacity == 0 ? EMPTY_STACKS : new ItemStack[capacity];
		}

		private void startTracking(int initialOccupied) {
			// Set before refreshing so a new list is not also counted by markSparse; recordCreated
			// accounts for it.
			trackedSparse = true;
			SparseInventoryStats.recordCreated(length, initialOccupied);
			refreshTrackedSavings();
		}

		private void putInitial(int slot, ItemStack stack) {
			// No bounds or capacity check: callers must add in ascending slot order and at most
			// capacity times.
			indices[occupied++] = slot;
			stacks[occupied - 1] = stack;
		}

		@Override
		public int size() {
			return length;
		}

		@Override
		public ItemStack get(int slot) {
			Objects.checkIndex(slot, size());
			if (dense != null) {
				return dense[slot];
			}
			// A miss in the occupied prefix means the slot holds the unoccupied marker.
			int search = Arrays.binarySearch(indices, 0, occupied, slot);
			return search >= 0 ? stacks[search] : ItemStack.f_41583_;
		}

		@Override
		public ItemStack set(int slot, ItemStack element) {
			Objects.requireNonNull(element, "ItemStack list elements cannot be null");
			Objects.checkIndex(slot, size());
			if (dense != null) {
				ItemStack previous = dense[slot];
				// Only changes between unoccupied and occupied alter the count.
				if (previous == ItemStack.f_41583_ && element != ItemStack.f_41583_) {
					occupied++;
				} else if (previous != ItemStack.f_41583_ && element == ItemStack.f_41583_) {
					occupied--;
				}
				dense[slot] = element;
				// Switching back at a quarter, not a third, avoids flipping on every write near
				// the threshold; with 48 slots it goes dense at 16 occupied and sparse again at
				// 12.
				if (occupied * 4L <= length) {
					compactDenseBacking();
				}
				return previous;
			}

			int search = Arrays.binarySearch(indices, 0, occupied, slot);
			ItemStack previous = search >= 0 ? stacks[search] : ItemStack.f_41583_;

			// Storing the marker deletes the entry; if the slot was already unoccupied nothing
			// changes.
			if (element == ItemStack.f_41583_) {
				if (search >= 0) {
					int tail = occupied - search - 1;
					if (tail > 0) {
						System.arraycopy(indices, search + 1, indices, search, tail);
						System.arraycopy(stacks, search + 1, stacks, search, tail);
					}
					occupied--;
					// Arrays are released only when emptied; otherwise capacity stays and the
					// vacated last cell is cleared so it holds no stack.
					if (occupied == 0) {
						indices = EMPTY_INDICES;
						stacks = EMPTY_STACKS;
					} else {
						indices[occupied] = 0;
						stacks[occupied] = null;
					}
					refreshTrackedSavings();
				}
				return previous;
			}

			if (search >= 0) {
				stacks[search] = element;
				return previous;
			}

			// Converts binarySearch's negative result to the insertion point.
			int insertion = -search - 1;
			ensureCapacity(occupied + 1);
			int tail = occupied - insertion;
			if (tail > 0) {
				System.arraycopy(indices, insertion, indices, insertion + 1, tail);
				System.arraycopy(stacks, insertion, stacks, insertion + 1, tail);
			}
			indices[insertion] = slot;
			stacks[insertion] = element;
			occupied++;
			// With 30 slots, inserting the 10th occupied slot makes 30 >= 30 and switches to
			// dense.
			if (occupied * 3L >= length) {
				materializeDense();
			}
			return previous;
		}

		@Override
		public void add(int index, ItemStack element) {
			// Size is fixed; AbstractList's add(E) goes through here and throws as well.
			throw new UnsupportedOperationException("This list has a fixed size");
		}

		@Override
		public ItemStack remove(int index) {
			throw new UnsupportedOperationException("This list has a fixed size");
		}

		private void ensureCapacity(int required) {
			if (required <= indices.length) {
				return;
			}
			// Grows by half, at least to 4: from empty to 4, from 6 to 9.
			int next = Math.max(required, Math.max(4, indices.length + (indices.length >> 1)));
			indices = Arrays.copyOf(indices, next);
			stacks = Arrays.copyOf(stacks, next);
			// Savings estimates depend on array capacity, so each growth is reported.
			refreshTrackedSavings();
		}

		private void materializeDense() {
			if (dense != null) {
				return;
			}
			ItemStack[] materialized = new ItemStack[length];
			// Slots with no entry get the marker, matching what get returned before.
			Arrays.fill(materialized, ItemStack.f_41583_);
			for (int index = 0; index < occupied; index++) {
				materialized[indices[index]] = stacks[index];
			}
			dense = materialized;
			indices = EMPTY_INDICES;
			stacks = EMPTY_STACKS;
			refreshTrackedSavings();
		}

		private void compactDenseBacking() {
			if (dense == null) {
				return;
			}
			// Exactly occupied entries, written in ascending slot order, so the arrays stay
			// sorted.
			int[] nextIndices = occupied == 0 ? EMPTY_INDICES : new int[occupied];
			ItemStack[] nextStacks = occupied == 0 ? EMPTY_STACKS : new ItemStack[occupied];
			int writeIndex = 0;
			for (int slot = 0; slot < length; slot++) {
				ItemStack stack = dense[slot];
				if (stack != ItemStack.f_41583_) {
					nextIndices[writeIndex] = slot;
					nextStacks[writeIndex] = stack;
					writeIndex++;
				}
			}
			dense = null;
			indices = nextIndices;
			stacks = nextStacks;
			refreshTrackedSavings();
		}

		/**
		 * Marks mode changes, then recomputes estimates from length and array capacity, not
		 * occupancy; dense mode reports zero, and replaceSavings receives the old and new pairs so
		 * shared totals stay consistent.
		 */
		private void refreshTrackedSavings() {
			boolean sparse = dense == null;
			if (trackedSparse != sparse) {
				if (sparse) {
					SparseInventoryStats.markSparse();
				} else {
					SparseInventoryStats.markDense();
				}
				trackedSparse = sparse;
			}
			long nextLower = sparse ? SparseInventoryStats.estimateLower(length, indices.length) : 0L;
			long nextUpper = sparse ? SparseInventoryStats.estimateUpper(length, indices.length) : 0L;
			SparseInventoryStats.replaceSavings(trackedSavingsLower, trackedSavingsUpper, nextLower, nextUpper);
			trackedSavingsLower = nextLower;
			trackedSavingsUpper = nextUpper;
		}
	}
}
