/*
 * Starts the Fabric main entry point once for the class, after registering the Minecraft version
 * and removing any old settings file. It then replays the command-registration callbacks into a
 * local dispatcher. The first test checks what start-up leaves behind: the settings file with four
 * keys, two cleanup threads and the root command. The second sends furiamemory subcommands through
 * the dispatcher and reads the replies from the source's print stream. Its steps depend on the
 * cooldown that each earlier clean starts.
 */
package com.alrotro.furiamemory.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** B1 and B2: the main entry point as Fabric runs it, then the commands it registered. */
class PortEntrypointTest {
    /**
     * Shared by both tests and filled once, in start(), by the registered callbacks.
     */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static final Path SETTINGS = Path.of("config", "furiamemory-port.properties");

    @BeforeAll
    static void start() throws Exception {
        // Deleting first makes the entry point write a fresh file, so the key check reads what
        // this start wrote.
        Files.deleteIfExists(SETTINGS);
        FabricLoader.getInstance().addMod("minecraft", "26.1");
        new Entrypoint().onInitialize();
        // Callbacks registered by onInitialize only add their commands when invoked here; the
        // other two arguments are passed as null.
        CommandRegistrationCallback.EVENT.each(callback -> callback.register(DISPATCHER, null, null));
    }

    @Test
    void startWritesTheSettingsSchedulesCleanupAndRegistersCommands() throws Exception {
        String settings = Files.readString(SETTINGS);
        for (String key : new String[]{"autoCleanEnabled=", "cleanOnPercentage=", "cleanIntervalMinutes=", "cleanCooldownSeconds="})
            assertTrue(settings.contains(key), settings);
        Set<String> threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).collect(Collectors.toSet());
        assertTrue(threads.containsAll(Set.of("Furia Memory automatic cleanup", "Furia Memory weak-cache maintenance")), threads.toString());
        assertTrue(DISPATCHER.knows("furiamemory"));
    }

    @Test
    void commandsReportCleanAndRefuseDuringTheCooldown() throws Exception {
        assertTrue(run("report").startsWith("Furia Memory: heap used="));
        assertEquals("Cache cleanup only (no GC).", run("clean"));
        // The plain clean just before started the cooldown, so clean gc is refused.
        assertTrue(run("clean gc").startsWith("Cleanup cooldown active; wait "));
        // All values off or zero, including the cooldown, so the next clean gc runs and reports
        // heap figures.
        Cleanup.applySettings(false, 0, 0, 0);
        assertTrue(run("clean gc").contains(" MiB; committed "));
    }

    /**
     * Runs one subcommand at permission level 4 and returns what the source printed, trimmed of
     * its final newline.
     */
    private static String run(String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DISPATCHER.execute("furiamemory " + command, new CommandSourceStack(null, 4, new PrintStream(out, true)));
        return out.toString().trim();
    }
}
