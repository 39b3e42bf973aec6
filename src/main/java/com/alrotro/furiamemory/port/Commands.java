/*
 * Registers the /furiamemory command tree with Brigadier, and each leaf sends the text its action
 * returns back to the sender. Plain "clean" releases caches through PortUi.cleanCaches, while
 * "clean gc" also runs the collector through PortUi.cleanGc.
 */
package com.alrotro.furiamemory.port;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * /furiamemory report | clean | clean gc. net.minecraft.commands.Commands is written out in full
 * because this class hides its name.
 */
public final class Commands {
    private Commands() {}

    /**
     * The gc literal hangs off the clean node rather than the root, so its full form is "clean
     * gc".
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(net.minecraft.commands.Commands.literal("furiamemory")
            .then(net.minecraft.commands.Commands.literal("report").executes(context -> send(context.getSource(), Core.report())))
            .then(net.minecraft.commands.Commands.literal("clean").executes(context -> send(context.getSource(), PortUi.cleanCaches()))
                .then(net.minecraft.commands.Commands.literal("gc").executes(context -> send(context.getSource(), PortUi.cleanGc())))));
    }

    /**
     * Returning 1 counts as one success; false stops the message from also going to operators.
     */
    private static int send(CommandSourceStack source, String line) {
        source.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }
}
