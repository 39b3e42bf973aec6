/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, WHITE, GOLD, YELLOW, GREEN, AQUA, RED, BOLD
}
