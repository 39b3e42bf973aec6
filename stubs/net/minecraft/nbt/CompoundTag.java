/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.nbt;

import com.google.common.collect.Maps;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** copy() keeps the shape compat/NbtCopyTransform expects: newHashMap(transformValues(tags, Tag::copy)). */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public CompoundTag() {
        this(Maps.newHashMap());
    }

    /** readNamedTagName: reads a key as written by DataOutput.writeUTF. */
    static String readNamedTagName(DataInput input, NbtAccounter accounter) throws IOException {
        return input.readUTF();
    }

    /** put */
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    /** put (Mojang, 26.x) */
    public Tag put(String key, Tag value) {
        return m_128365_(key, value);
    }

    @Override
    public CompoundTag copy() {
        HashMap<String, Tag> copied = Maps.newHashMap(Maps.transformValues(this.tags, Tag::copy));
        return new CompoundTag(copied);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
