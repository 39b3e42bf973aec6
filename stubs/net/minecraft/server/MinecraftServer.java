/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.server;

public class MinecraftServer {
    private final boolean dedicated;

    /** A dedicated server, or the integrated server of a game client. */
    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    /** isDedicatedServer */
    public boolean m_6982_() {
        return dedicated;
    }
}
