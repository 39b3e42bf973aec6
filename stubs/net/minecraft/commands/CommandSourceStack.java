/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** A command source whose feedback is printed, as the server console does. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final PrintStream out;

    public CommandSourceStack(MinecraftServer server, int permissionLevel, PrintStream out) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.out = out;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        out.println(message.get().getString());
    }

    /** Mojang name of m_288197_ (Fabric 26.x). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        m_288197_(message, broadcastToOps);
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        out.println(message.getString());
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }
}
