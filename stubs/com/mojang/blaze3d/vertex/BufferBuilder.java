/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder {
    private ByteBuffer buffer;

    public BufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocateDirect(capacity);
    }

    /** clear */
    public void m_85729_() {
        buffer.clear();
    }

    /** discard */
    public void m_85730_() {
        buffer.clear();
    }
}
