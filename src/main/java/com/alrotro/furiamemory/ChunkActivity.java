/*
 * Counts chunk load and unload events in four LongAdders, split by whether the event's level is a
 * ServerLevel, and hands the running totals out through snapshot.
 */
package com.alrotro.furiamemory;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Counters for chunks loaded and unloaded, split between server levels and
 * any other level.
 */
@Mod.EventBusSubscriber(modid = FuriaMemoryMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChunkActivity {

    /**
     * LongAdder lets chunk events from different threads increment without locking; nothing here
     * resets them, so totals only grow.
     */
    private static final LongAdder SERVER_LOAD = new LongAdder();
    private static final LongAdder SERVER_UNLOAD = new LongAdder();
    private static final LongAdder OTHER_LOAD = new LongAdder();
    private static final LongAdder OTHER_UNLOAD = new LongAdder();

    private ChunkActivity() {
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load load) {
        count(load.getLevel() instanceof ServerLevel, true);
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload unload) {
        count(unload.getLevel() instanceof ServerLevel, false);
    }

    /**
     * Picks one adder from the two flags, for example count(false, true) increments OTHER_LOAD and
     * count(true, false) increments SERVER_UNLOAD.
     */
    static void count(boolean serverLevel, boolean load) {
        (serverLevel ? (load ? SERVER_LOAD : SERVER_UNLOAD)
                : (load ? OTHER_LOAD : OTHER_UNLOAD)).increment();
    }

    /** {@code [serverLoad, serverUnload, otherLevelLoad, otherLevelUnload]}. */
    static long[] snapshot() {
        // Each sum is read on its own, so the four numbers need not describe one single moment.
        return new long[]{SERVER_LOAD.sum(), SERVER_UNLOAD.sum(), OTHER_LOAD.sum(), OTHER_UNLOAD.sum()};
    }
}
