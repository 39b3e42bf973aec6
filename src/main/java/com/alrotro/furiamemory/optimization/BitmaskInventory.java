/*
 * Holds an item list of up to 64 slots as a 64-bit mask of filled slots plus an array of only the
 * filled stacks, kept in slot order. A read finds a stack's array position by counting the mask
 * bits below its slot. Once a third of the slots are filled it switches to a full-length array,
 * and it returns to the compact form only when a quarter or fewer remain. Creation and each layout
 * change report to SparseInventoryStats.
 */
package com.alrotro.furiamemory.optimization;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

import net.minecraft.world.item.ItemStack;

final class BitmaskInventory extends AbstractList<ItemStack> implements RandomAccess {
    private static final ItemStack[] EMPTY = new ItemStack[0];

    private final int length;
    /**
     * Bit i is set when slot i holds a stack other than f_41583_; it is kept current in both
     * modes.
     */
    private long mask;
    /**
     * In sparse mode this holds the filled stacks in slot order, possibly with spare room at the
     * end; in dense mode it holds one entry per slot.
     */
    private ItemStack[] data;
    private boolean dense;
    /**
     * Stores the last reported savings estimates so that track can swap them for new ones.
     */
    private long lower;
    private long upper;

    private BitmaskInventory(final int length, final long mask, final ItemStack[] data) {
        this.length = length;
        this.mask = mask;
        this.data = data;
        SparseInventoryStats.recordCreated(length, Long.bitCount(mask));
        track();
    }

    /**
     * Returns null, not the source, whenever it declines: wrong list class, size outside
     * SparseItemStackList.MIN_SLOTS to 64, a null element, or a third or more of the slots filled.
     */
    static List<ItemStack> tryCompact(final List<ItemStack> source) {
        if (source == null || !source.getClass().getName().equals("java.util.Arrays$ArrayList")) {
            return null;
        }
        final int length = source.size();
        if (length < SparseItemStackList.MIN_SLOTS || length > 64) {
            return null;
        }
        long mask = 0L;
        for (int index = 0; index < length; index++) {
            final ItemStack stack = source.get(index);
            if (stack == null) {
                return null;
            }
            if (stack != ItemStack.f_41583_) {
                mask |= 1L << index;
            }
        }
        final int used = Long.bitCount(mask);
        // Example: a 27-slot list is accepted with at most 8 filled slots, since 9 * 3 = 27.
        if (used * 3 >= length) {
            return null;
        }
        final ItemStack[] data = used == 0 ? EMPTY : new ItemStack[used];
        int output = 0;
        // Clearing the lowest set bit on each pass visits the filled slots in ascending order.
        for (long remaining = mask; remaining != 0; remaining &= remaining - 1) {
            data[output++] = source.get(Long.numberOfTrailingZeros(remaining));
        }
        return new BitmaskInventory(length, mask, data);
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public ItemStack get(final int index) {
        Objects.checkIndex(index, length);
        if (dense) {
            return data[index];
        }
        final long bit = 1L << index;
        // Example: mask 0b10110 fills slots 1, 2 and 4; for get(4) the bits below it are 0b0110,
        // which counts 2, so it reads data[2].
        return (mask & bit) == 0 ? ItemStack.f_41583_ : data[Long.bitCount(mask & (bit - 1))];
    }

    @Override
    public ItemStack set(final int index, final ItemStack stack) {
        Objects.requireNonNull(stack, "ItemStack list elements cannot be null");
        Objects.checkIndex(index, length);
        final long bit = 1L << index;
        final boolean present = (mask & bit) != 0;
        final boolean add = stack != ItemStack.f_41583_;
        final int used = Long.bitCount(mask);

        if (dense) {
            final ItemStack previous = data[index];
            data[index] = stack;
            if (present != add) {
                mask = add ? mask | bit : mask & ~bit;
                // Dropping to a quarter or fewer filled returns to the compact form; for 27 slots
                // that is 6 or fewer, well below the 9 that made it dense.
                if (!add && Long.bitCount(mask) * 4 <= length) {
                    toSparse();
                }
            }
            return previous;
        }

        final int compact = Long.bitCount(mask & (bit - 1));
        final ItemStack previous = present ? data[compact] : ItemStack.f_41583_;
        // Replacing a filled stack, or clearing a slot that is already empty, leaves the layout
        // unchanged.
        if (present == add) {
            if (add) {
                data[compact] = stack;
            }
            return previous;
        }

        if (add) {
            // Once a third of the slots are filled, switch to a plain array.
            if ((used + 1) * 3 >= length) {
                final ItemStack[] expanded = new ItemStack[length];
                Arrays.fill(expanded, ItemStack.f_41583_);
                int output = 0;
                for (long remaining = mask; remaining != 0; remaining &= remaining - 1) {
                    expanded[Long.numberOfTrailingZeros(remaining)] = data[output++];
                }
                expanded[index] = stack;
                mask |= bit;
                data = expanded;
                dense = true;
                SparseInventoryStats.markDense();
                track();
                return previous;
            }
            if (data.length <= used) {
                // Grows to 1.5 times the count, with a floor of 4 and of used + 1, capped at
                // (length - 1) / 3. The cap is never below used + 1 here, because the dense switch
                // above handles any larger count. Example: length 27 with used 4 gives min(8, 6) =
                // 6.
                final int target = Math.min((length - 1) / 3, Math.max(used + 1, Math.max(4, used + (used / 2))));
                data = Arrays.copyOf(data, target);
            }
            // Shifts the later stacks right by one to open this slot's position.
            System.arraycopy(data, compact, data, compact + 1, used - compact);
            data[compact] = stack;
            mask |= bit;
        } else {
            System.arraycopy(data, compact + 1, data, compact, used - compact - 1);
            // Clears the freed tail entry so the array keeps no reference to the removed stack.
            data[used - 1] = null;
            mask &= ~bit;
            if (used == 1) {
                data = EMPTY;
            } else if (data.length > 4 && (used - 1) * 2 <= data.length) {
                data = Arrays.copyOf(data, used - 1);
            }
        }
        track();
        return previous;
    }

    private void toSparse() {
        final int used = Long.bitCount(mask);
        final ItemStack[] compact = used == 0 ? EMPTY : new ItemStack[used];
        int output = 0;
        for (long remaining = mask; remaining != 0; remaining &= remaining - 1) {
            compact[output++] = data[Long.numberOfTrailingZeros(remaining)];
        }
        data = compact;
        dense = false;
        SparseInventoryStats.markSparse();
        track();
    }

    // Estimated bytes saved against a plain array-backed list; nothing is saved while dense.
    private void track() {
        // The lower estimate charges 4 bytes per slot or array entry and the upper charges 8.
        // Example: 27 slots with 6 entries give 40 + 108 - 72 - 24 = 52 and 48 + 216 - 88 - 48 =
        // 128.
        final long newLower = dense ? 0 : Math.max(0, 40L + 4L * length - 72L - 4L * data.length);
        final long newUpper = dense ? 0 : Math.max(0, 48L + 8L * length - 88L - 8L * data.length);
        // Only the change is reported: the old figures come out and the new ones go in.
        if (newLower != lower || newUpper != upper) {
            SparseInventoryStats.replaceSavings(lower, upper, newLower, newUpper);
            lower = newLower;
            upper = newUpper;
        }
    }
}
