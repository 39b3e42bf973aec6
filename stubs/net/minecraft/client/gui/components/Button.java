/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder(Component, OnPress) */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** builder(Component, OnPress) (Mojang) */
    public static Builder builder(Component message, OnPress onPress) {
        return m_253074_(message, onPress);
    }

    /** onPress() */
    public void m_5691_() {
        onPress.onPress(this);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds(int, int, int, int) */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** bounds (Mojang) */
        public Builder bounds(int x, int y, int width, int height) {
            return m_252987_(x, y, width, height);
        }

        /** build() (Mojang) */
        public Button build() {
            return m_253136_();
        }

        /** build() */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
