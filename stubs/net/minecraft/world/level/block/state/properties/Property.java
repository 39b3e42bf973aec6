/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    /** Property(String, Class) (26.x): the value class is not kept. */
    protected Property(String name, Class<T> valueClass) {
        this(name);
    }

    /** getPossibleValues */
    public abstract Collection<T> m_6908_();

    /** getValue(String) */
    public abstract Optional<T> m_6215_(String value);

    @Override
    public String toString() {
        return name;
    }
}
