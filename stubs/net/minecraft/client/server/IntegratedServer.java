/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The built-in server of a singleplayer game. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer() {
        super(false);
    }
}
