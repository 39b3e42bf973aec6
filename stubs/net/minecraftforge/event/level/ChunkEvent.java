/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    private final Object level;

    ChunkEvent(Object level) {
        this.level = level;
    }

    /** A LevelAccessor in Forge: the server or client level the chunk belongs to. */
    public Object getLevel() {
        return level;
    }

    public static class Load extends ChunkEvent {
        public Load(Object level) {
            super(level);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Object level) {
            super(level);
        }
    }
}
