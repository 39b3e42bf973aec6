/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** PaletteStorage. */
public interface class_6490 {
    void method_39892(int[] out);
}
