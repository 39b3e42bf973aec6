/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Cycles through its values on each click; its label reads "name: VALUE". */
public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final List<String> labels;
    private final OnValueChange<T> onValueChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, List<String> labels,
                int index, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.labels = labels;
        this.index = index;
        this.onValueChange = onValueChange;
        m_93666_(Component.m_237113_(name.getString() + ": " + labels.get(index)));
    }

    /** onOffBuilder(boolean) */
    public static Builder<Boolean> m_168916_(boolean initial) {
        return new Builder<>(List.of(true, false), List.of("ON", "OFF"), initial ? 0 : 1);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Each click always steps forward and wraps around at the end of the list, while the real
        // CycleButton steps backward when Shift is held.
        index = (index + 1) % values.size();
        m_93666_(Component.m_237113_(name.getString() + ": " + labels.get(index)));
        onValueChange.onValueChange(this, values.get(index));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final List<T> values;
        private final List<String> labels;
        private final int index;

        Builder(List<T> values, List<String> labels, int index) {
            this.values = values;
            this.labels = labels;
            this.index = index;
        }

        /** create(int, int, int, int, Component, OnValueChange) */
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, labels, index, onValueChange);
        }
    }
}
