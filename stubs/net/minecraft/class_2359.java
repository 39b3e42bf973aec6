/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** IndexedIterable: raw ids of values. */
public interface class_2359<T> {
    int method_10206(T value);
}
