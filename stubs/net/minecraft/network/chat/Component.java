/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, without formatting. */
    String getString();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** Mojang name of m_237113_. */
    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** translatable */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
