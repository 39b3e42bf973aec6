/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** The client's player; its chat and action bar are the console. */
public class LocalPlayer extends Entity {
    public LocalPlayer(BlockPos position) {
        super(position);
    }

    /** displayClientMessage(Component, boolean actionBar) */
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
