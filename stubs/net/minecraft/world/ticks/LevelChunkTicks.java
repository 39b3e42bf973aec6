/* Stand-in for Minecraft 1.21 (not the real game): the chunk's tick storage, as SmallTickQueueMixin and CapacityPort see it. */
package net.minecraft.world.ticks;

import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

public class LevelChunkTicks<T> {
    private final Queue<ScheduledTick<T>> tickQueue = new PriorityQueue<>(ScheduledTick.DRAIN_ORDER);
    private List<ScheduledTick<T>> pendingTicks;
    private final Set<ScheduledTick<?>> ticksPerPosition = new ObjectOpenCustomHashSet<>(ScheduledTick.UNIQUE_TICK_HASH);

    public LevelChunkTicks() {
    }

    public LevelChunkTicks(List<ScheduledTick<T>> pendingTicks) {
        this.pendingTicks = pendingTicks;
        for (ScheduledTick<T> tick : pendingTicks) if (ticksPerPosition.add(tick)) tickQueue.add(tick);
    }
}
