/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import net.minecraft.client.Minecraft;

/**
 * MinecraftClient. One class carries every spelling of the client, so its intermediary members
 * (field_1755, method_1493, method_1496, method_1507) are on net.minecraft.client.Minecraft.
 */
public class class_310 extends Minecraft {
    public static Minecraft method_1551() {
        return Minecraft.getInstance();
    }
}
