package com.alrotro.furiamemory.optimization;

import java.util.Arrays;

// Per-thread reuse of the 4096-entry scratch array of a section. The array handed out by take()
// is tracked by identity; it is kept for the next take() on the same thread only if storage()
// saw it go into a SimpleBitStorage or ZeroBitStorage before give() returned it. Any other array
// passes through untouched.
public final class SectionScratch {

    private SectionScratch() {
    }

    private static final ThreadLocal<Slot> LOCAL = ThreadLocal.withInitial(Slot::new);

    private static final class Slot {
        int[] free;
        int[] active;
        boolean eligible;
    }

    public static int[] take(final int size) {
        // Only 4096-entry arrays are pooled. Any other size is a fresh array each time.
        if (size != 4096) {
            return new int[size];
        }
        final Slot slot = LOCAL.get();
        int[] array = slot.free;
        slot.free = null;
        if (array == null) {
            array = new int[size];
        } else {
            // A reused array is zeroed, so the caller sees the same contents as a new one.
            Arrays.fill(array, 0);
        }
        slot.active = array;
        // Reset on each take. The array is kept only if storage() then confirms it.
        slot.eligible = false;
        return array;
    }

    public static void storage(final Object storage, final int[] array) {
        if (array.length != 4096) {
            return;
        }
        final Slot slot = LOCAL.get();
        if (slot.active != array) {
            return;
        }
        // Matching is by exact class name, so subclasses do not qualify.
        final String name = storage.getClass().getName();
        slot.eligible = name.equals("net.minecraft.util.SimpleBitStorage")
                || name.equals("net.minecraft.util.ZeroBitStorage");
    }

    public static void give(final int[] array) {
        if (array.length != 4096) {
            return;
        }
        final Slot slot = LOCAL.get();
        if (slot.active != array) {
            return;
        }
        // Each thread keeps at most one free array. A second eligible array is dropped.
        if (slot.eligible && slot.free == null) {
            slot.free = array;
        }
        // Cleared either way, so a repeated give() of the same array does nothing.
        slot.active = null;
        slot.eligible = false;
    }
}
