/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** NbtElement. */
public interface class_2520 {
}
