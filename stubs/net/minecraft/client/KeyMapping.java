/* Stand-in for Minecraft 1.20.1 with Forge's additions (not the real game): only the members this mod calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private final String name;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Key key, String category) {
        this.name = name;
        this.category = category;
    }

    /** 1.21 (NeoForge): KeyMapping(String, int, String); code -1 leaves the mapping unbound. */
    public KeyMapping(String name, int code, String category) {
        this(name, null, code == -1 ? InputConstants.f_84822_ : new InputConstants.Key("key.keyboard." + code), category);
    }

    /** 26.x: KeyMapping(String, InputConstants.Type, int, Category); the category is kept by its name. */
    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this(name, null, new InputConstants.Key(type + ":" + code), category.toString());
    }

    /** 26.x: key categories are registered by Identifier. */
    public static class Category {
        private final net.minecraft.resources.Identifier id;

        private Category(net.minecraft.resources.Identifier id) {
            this.id = id;
        }

        public static Category register(net.minecraft.resources.Identifier id) {
            return new Category(id);
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }

    /** consumeClick(): one queued press, or false. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Mojang name of m_90859_. */
    public boolean consumeClick() {
        return m_90859_();
    }

    /** getName() */
    public String m_90860_() {
        return name;
    }

    /** getCategory() */
    public String m_90858_() {
        return category;
    }

    /** What the game does when the bound key goes down: queues one press. */
    public void standinPress() {
        clickCount++;
    }
}
