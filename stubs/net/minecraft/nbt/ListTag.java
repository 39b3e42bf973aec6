/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> f_128716_;
    private byte type;

    /** list (Mojang, 26.x): the same list as f_128716_. */
    private final List<Tag> list;

    /** ListTag(List) (26.x) */
    public ListTag(List<Tag> list) {
        this(list, (byte) 0);
    }

    public ListTag(List<Tag> list, byte type) {
        this.f_128716_ = list;
        this.list = list;
        this.type = type;
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(f_128716_.size());
        for (Tag tag : f_128716_) copied.add(tag.copy());
        return new ListTag(copied, type);
    }
}
