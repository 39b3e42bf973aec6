/*
 * Keeps a fixed number of slots, 5 to 64, as a 64-bit occupancy mask plus one backing object whose
 * shape follows how many slots hold something other than the sentinel. get and set both work out
 * that shape from the dense flag and the mask's bit count. set is the only method here that
 * changes the shape. It switches to the full array when an insert would push the count past half
 * the length, and back to the packed form only when the count falls to a quarter or less, so a
 * list near one threshold does not convert on every call. The sentinel given to the constructor is
 * matched by reference, and a static counter records how many lists were built.
 */
package com.alrotro.furiamemory.fabricport.optimization;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.concurrent.atomic.LongAdder;

/**
 * Fixed-size list with an adaptive backing: an empty list holds nothing, a
 * sparse one keeps a bit mask of occupied slots plus the single value or a
 * compact array of values in slot order, and a list more than half full
 * switches to a plain array of all slots.
 */
public final class AdaptiveInventory<E> extends AbstractList<E> implements RandomAccess {
    /**
     * Counts constructions from all threads without a lock; created() returns the running sum.
     */
    private static final LongAdder created = new LongAdder();

    private final int length;
    private final E empty;
    /**
     * Bit i is set when slot i holds a non-sentinel value; set updates it in dense mode too, so
     * its bit count is the number of stored values in every mode.
     */
    private long bits;
    private Object data;
    private boolean dense;

    public AdaptiveInventory(int length, E empty) {
        // Occupancy lives in one long, so no more than 64 slots can be tracked.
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
        return length;
    }

    @Override
    public E get(int index) {
        Objects.checkIndex(index, length);
        if (dense) {
            return (E) ((Object[]) data)[index];
        }

        // A value's position in the packed array is the number of occupied slots below it: with
        // bits 0b10110 and index 4, bits & 0b01111 is 0b00110, so the value sits at position 2.
        long mask = 1L << index;
        if ((bits & mask) == 0) {
            return empty;
        }

        // With a single occupant the backing is the value itself, not an array.
        if (Long.bitCount(bits) == 1) {
            return (E) data;
        }
        return (E) ((Object[]) data)[Long.bitCount(bits & (mask - 1))];
    }

    @Override
    public E set(int index, E value) {
        Objects.checkIndex(index, length);
        long mask = 1L << index;
        boolean occupied = (bits & mask) != 0;
        // Only the exact sentinel instance clears a slot; an equal but distinct object is stored
        // as a value.
        boolean store = value != empty;
        int size = Long.bitCount(bits);
        long next = store ? bits | mask : bits & ~mask;

        if (dense) {
            Object[] array = (Object[]) data;
            E previous = (E) array[index];
            // Count after this write, taken from the mask instead of scanning the array.
            int after = size + (store ? 1 : 0) - (occupied ? 1 : 0);

            // Returns to the packed form at a quarter full, well below the half-full point that
            // made it dense; for length 20 that means 5 values or fewer.
            if (after <= length / 4) {
                Object compact = null;
                if (after == 1) {
                    int only = Long.numberOfTrailingZeros(next);
                    compact = only == index ? value : array[only];
                } else if (after > 1) {
                    Object[] fewer = new Object[after];
                    int at = 0;
                    // Clearing the lowest set bit each step visits slots from low to high, so the
                    // packed order matches slot order; the slot being written takes the new value
                    // rather than its old array entry.
                    for (long scan = next; scan != 0; scan &= scan - 1) {
                        int scanIndex = Long.numberOfTrailingZeros(scan);
                        fewer[at++] = scanIndex == index ? value : array[scanIndex];
                    }
                    compact = fewer;
                }
                data = compact;
                bits = next;
                dense = false;
            } else {
                // Dense arrays hold the sentinel in unoccupied slots, so writing the sentinel here
                // is also how a slot is cleared.
                array[index] = value;
                bits = next;
            }

            return previous;
        }

        int slot = Long.bitCount(bits & (mask - 1));
        if (occupied) {
            E previous = (E) (size == 1 ? data : ((Object[]) data)[slot]);
            if (store) {
                if (size == 1) {
                    data = value;
                } else {
                    ((Object[]) data)[slot] = value;
                }
                return previous;
            }

            if (size == 1) {
                data = null;
            } else if (size == 2) {
                // Two values become one: the survivor is the entry at the other position, and it
                // becomes the backing object itself.
                data = ((Object[]) data)[1 - slot];
            } else {
                Object[] packed = (Object[]) data;
                // Shifts in place unless the array is 6 or longer and at least three times the
                // remaining count; then it copies into an array with half again as much room. For
                // example, 12 slots holding 4 values leave 3, which gives a new array of 4.
                if (packed.length < 6 || (size - 1) * 3 > packed.length) {
                    System.arraycopy(packed, slot + 1, packed, slot, size - slot - 1);
                    // Clears the old last position so the array keeps no second reference to a
                    // value that has moved down.
                    packed[size - 1] = null;
                } else {
                    Object[] shrunk = new Object[Math.max(size - 1, size - 1 + (size - 1) / 2)];
                    System.arraycopy(packed, 0, shrunk, 0, slot);
                    System.arraycopy(packed, slot + 1, shrunk, slot, size - slot - 1);
                    data = shrunk;
                }
            }
            bits = next;
            return previous;
        }

        // Writing the sentinel to an empty slot changes nothing.
        if (!store) {
            return empty;
        }

        if (size == 0) {
            data = value;
            bits = next;
            return empty;
        }

        // An insert that would lift the count above half the length converts to the full array;
        // for length 10 the sixth value triggers it.
        if (size + 1 > length / 2) {
            Object[] full = new Object[length];
            Arrays.fill(full, empty);
            if (size == 1) {
                full[Long.numberOfTrailingZeros(bits)] = data;
            } else {
                int from = 0;
                // Packed values are in ascending slot order, so walking the set bits from low to
                // high gives each value's target in turn.
                for (long scan = bits; scan != 0; scan &= scan - 1) {
                    full[Long.numberOfTrailingZeros(scan)] = ((Object[]) data)[from++];
                }
            }
            full[index] = value;
            data = full;
            bits = next;
            dense = true;
            return empty;
        }

        if (size == 1) {
            // slot is 0 or 1 here: the new value's rank against the one existing occupant.
            Object[] pair = new Object[2];
            pair[slot] = value;
            pair[1 - slot] = data;
            data = pair;
        } else {
            Object[] packed = (Object[]) data;
            if (packed.length == size) {
                // Grows by half, capped at length / 2, which the check above proves is enough
                // room; 4 values in a full array of 4 grow to 6.
                Object[] grown = new Object[Math.min(length / 2, Math.max(size + 1, size + size / 2))];
                System.arraycopy(packed, 0, grown, 0, slot);
                System.arraycopy(packed, slot, grown, slot + 1, size - slot);
                grown[slot] = value;
                data = grown;
            } else {
                // Spare capacity: the tail shifts one place right to open the slot.
                System.arraycopy(packed, slot, packed, slot + 1, size - slot);
                packed[slot] = value;
            }
        }
        bits = next;
        return empty;
    }
}
