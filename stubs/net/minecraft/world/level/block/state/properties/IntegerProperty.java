/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.block.state.properties;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    private final ImmutableSet<Integer> values;

    protected IntegerProperty(String name, int min, int max) {
        super(name);
        // Unlike the game, nothing checks that min is at least 0 and max above min.
        this.values = IntStream.rangeClosed(min, max).boxed().collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public Collection<Integer> m_6908_() {
        return values;
    }

    @Override
    public Optional<Integer> m_6215_(String value) {
        try {
            Integer parsed = Integer.valueOf(value);
            return values.contains(parsed) ? Optional.of(parsed) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
