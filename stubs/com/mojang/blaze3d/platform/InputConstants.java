/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** UNKNOWN: the key of an unbound mapping. */
    public static final Key f_84822_ = new Key("key.keyboard.unknown");

    /** 26.x: the kind of key code a KeyMapping is built with. */
    public enum Type {
        KEYSYM, KEYBOARD
    }

    public static class Key {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
