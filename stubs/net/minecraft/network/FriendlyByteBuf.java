/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The game's network buffer over a real netty ByteBuf, with its VarInt and long-array codecs. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** readVarInt() */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeVarInt(int) */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** writeLongArray(long[]): length as VarInt, then the longs. */
    public FriendlyByteBuf m_130091_(long[] values) {
        m_130130_(values.length);
        for (long value : values) source.writeLong(value);
        return this;
    }

    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    public short readShort() {
        return source.readShort();
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeShort(int value) {
        source.writeShort(value);
        return this;
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }
}
