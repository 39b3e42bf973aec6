/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    protected Tooltip(Component message) {
    }

    /** create(Component) */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** create(Component) (Mojang) */
    public static Tooltip create(Component message) {
        return m_257550_(message);
    }
}
