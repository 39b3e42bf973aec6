package com.alrotro.furiamemory.lab;

/**
 * Sequential reader of the primitives {@link ContainerParser} consumes.
 */
public interface ByteSource {
    int readUnsignedByte();

    int readShort();

    /**
     * ContainerParser reads palette sizes, palette ids and the long count with this.
     */
    int readVarInt();

    long readLong();
}
