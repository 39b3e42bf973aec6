/*
 * Lends each thread one reusable 4096-int array. The array comes from take, the caller reports
 * which storage object received it through storage, and give returns it. An array goes back to the
 * thread's free slot only if storage saw it go to one of the two named classes. Calls must come in
 * that order on the same thread, because each step matches the exact array instance tracked in the
 * thread's slot. The free array sits behind a WeakReference, so the GC may reclaim it between
 * uses.
 */
package com.alrotro.furiamemory.fabricport.optimization;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

/** Guarded scratch storage for vanilla's predictable 16x16x16 section paletted containers. */
public final class SectionScratch {
    private static final ThreadLocal<Slot> LOCAL = ThreadLocal.withInitial(Slot::new);
    private static final LongAdder REUSED = new LongAdder();

    private SectionScratch() {}

    public static int[] take(int size) {
        if (size != 4096) return new int[size];
        Slot slot = LOCAL.get();
        // Taking clears the free slot, so one array is never handed out twice at once.
        int[] words = slot.free == null ? null : slot.free.get();
        slot.free = null;
        // Reused arrays are zero-filled so the caller sees the same contents as a new array.
        if (words == null) words = new int[size]; else { Arrays.fill(words, 0); REUSED.increment(); }
        slot.active = new WeakReference<>(words);
        slot.eligible = false;
        return words;
    }

    public static void storage(Object paletted, int[] words) {
        if (words.length != 4096) return;
        Slot slot = LOCAL.get();
        // Ignores arrays that this thread's latest take did not hand out, including arrays from an
        // earlier take that was later replaced.
        if (slot.active == null || slot.active.get() != words) return;
        // Only arrays handed to these two section storage classes may be reused.
        String name = paletted.getClass().getName();
        slot.eligible = name.equals("net.minecraft.class_3508") || name.equals("net.minecraft.class_6502");
    }

    public static void give(int[] words) {
        if (words.length != 4096) return;
        Slot slot = LOCAL.get();
        if (slot.active == null || slot.active.get() != words) return;
        // Arrays never marked eligible are just forgotten, so they are never reused.
        if (slot.eligible) slot.free = slot.active;
        slot.active = null;
        slot.eligible = false;
    }

    public static long reused() { return REUSED.sum(); }
    private static final class Slot { WeakReference<int[]> free, active; boolean eligible; }
}
