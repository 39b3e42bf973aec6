/* Stand-in for Minecraft 1.21 (not the real game): only the members this mod's transforms reach. */
package net.minecraft.world.ticks;

import java.util.Comparator;

import it.unimi.dsi.fastutil.Hash;

public class ScheduledTick<T> {
    public final T type;
    public final long triggerTick;

    public ScheduledTick(T type, long triggerTick) {
        this.type = type;
        this.triggerTick = triggerTick;
    }

    public static final Comparator<ScheduledTick<?>> DRAIN_ORDER = Comparator.comparingLong(tick -> tick.triggerTick);

    /**
     * The game also keys on position; here any two ticks of one type match.
     */
    public static final Hash.Strategy<ScheduledTick<?>> UNIQUE_TICK_HASH = new Hash.Strategy<>() {
        public int hashCode(ScheduledTick<?> tick) {
            return tick == null ? 0 : tick.type.hashCode();
        }

        public boolean equals(ScheduledTick<?> first, ScheduledTick<?> second) {
            return first == second || first != null && second != null && first.type == second.type;
        }
    };
}
