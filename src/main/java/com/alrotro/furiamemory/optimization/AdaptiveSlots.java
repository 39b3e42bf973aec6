/*
 * Replaces an all-empty, fixed-size item list of 9 to 64 slots with a list that stores nothing
 * until a slot is filled. One filled slot is kept as a single reference, with its position packed
 * into state. A second filled slot switches to a full array, which is dropped once every slot is
 * empty again. Lists over 64 slots go to SparseItemStackList, and any other list comes back
 * unchanged.
 */
package com.alrotro.furiamemory.optimization;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

import net.minecraft.world.item.ItemStack;

public final class AdaptiveSlots extends AbstractList<ItemStack> implements RandomAccess {
    // Low 7 bits: size. Upper bits: index + 1 of the single filled slot, or the filled count once data is an array.
    private int state;
    private Object data;

    private AdaptiveSlots(final int size) {
        state = size;
    }

    /**
     * Accepts only the Arrays.asList backing class with the f_41583_ stack as the empty value, and
     * only when every slot holds that exact instance, compared by identity.
     */
    public static List<ItemStack> tryCompact(final List<ItemStack> source, final Object empty) {
        if (empty != ItemStack.f_41583_ || source == null
                || !source.getClass().getName().equals("java.util.Arrays$ArrayList")) {
            return source;
        }
        final int size = source.size();
        if (size < 9) {
            return source;
        }
        if (size > 64) {
            return SparseItemStackList.compactBackingIfWorthwhile(source);
        }
        for (int index = 0; index < size; index++) {
            if (source.get(index) != empty) {
                return source;
            }
        }
        return new AdaptiveSlots(size);
    }

    @Override
    public int size() {
        return state & 127;
    }

    @Override
    public ItemStack get(final int index) {
        Objects.checkIndex(index, size());
        if (data instanceof ItemStack[] stacks) {
            return stacks[index];
        }
        // With no owner the upper bits are 0, which never equals index + 1, so every slot reads as
        // f_41583_.
        return (state >>> 7) == index + 1 ? (ItemStack) data : ItemStack.f_41583_;
    }

    @Override
    public ItemStack set(final int index, final ItemStack stack) {
        final int size = size();
        Objects.checkIndex(index, size);
        final ItemStack empty = ItemStack.f_41583_;
        if (data instanceof ItemStack[] stacks) {
            final ItemStack previous = stacks[index];
            stacks[index] = stack;
            if (previous == empty && stack != empty) {
                // Each filled slot adds 128, one step in the count bits above the size.
                state += 128;
            } else if (previous != empty && stack == empty) {
                state -= 128;
                if ((state >>> 7) == 0) {
                    // A count of 0 leaves state equal to size, the same as a fresh list, so the
                    // single-slot path takes over again.
                    data = null;
                }
            }
            return previous;
        }

        // owner is -1 when no slot is filled.
        final int owner = (state >>> 7) - 1;
        if (owner == index) {
            final ItemStack previous = (ItemStack) data;
            if (stack == empty) {
                state = size;
                data = null;
            } else {
                data = stack;
            }
            return previous;
        }
        if (stack == empty) {
            return empty;
        }
        if (owner < 0) {
            // Example: with 27 slots, filling slot 5 gives 27 | (6 << 7) = 795.
            state = size | ((index + 1) << 7);
            data = stack;
            return empty;
        }

        // A second slot is filled: switch to a full array holding two stacks.
        final ItemStack[] expanded = new ItemStack[size];
        Arrays.fill(expanded, empty);
        expanded[owner] = (ItemStack) data;
        expanded[index] = stack;
        data = expanded;
        // The count of 2 sits above the size: 27 | 256 = 283 for 27 slots.
        state = size | 256;
        return empty;
    }
}
