/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** ItemStack: only the shared empty stack. */
public class class_1799 {
    public static final class_1799 field_8037 = new class_1799();
}
