/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.item;

public class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(0);
    /** EMPTY, Mojang spelling of the same instance */
    public static final ItemStack EMPTY = f_41583_;

    public ItemStack(int count) {
    }
}
