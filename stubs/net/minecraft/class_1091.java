/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** ModelIdentifier. */
public record class_1091(class_2960 id, String variant) {
}
