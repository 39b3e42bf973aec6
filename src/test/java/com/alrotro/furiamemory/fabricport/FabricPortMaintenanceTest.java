package com.alrotro.furiamemory.fabricport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.FabricHost;

/** A1: FabricPort starts the 60 s maintenance, whose automatic clean follows config/furiamemory-port.properties. */
class FabricPortMaintenanceTest {
    @Test
    void maintenanceRunsAfterSixtySecondsWithTheConfiguredAutomaticClean() throws Exception {
        Path config = Path.of("config", "furiamemory-port.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "autoCleanEnabled=true\ncleanIntervalMinutes=1\n");
        // The mixins reach the pools while the game starts.
        PortableCore.key(new String("Count"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            FabricHost.start();
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Furia Memory maintenance") && t.isDaemon()));
            assertEquals(0, PortableCore.cacheCooldownLeft());
            // The first run is due 60 s after the start; its automatic clean starts the cache cooldown.
            for (int second = 0; second < 90 && PortableCore.cacheCooldownLeft() == 0; second++) Thread.sleep(1_000L);
        } finally {
            System.setOut(console);
            Files.delete(config);
        }
        assertTrue(out.toString().contains("[Furia Memory] Fabric memory trend (MiB): heap used="), out.toString());
        assertTrue(PortableCore.cacheCooldownLeft() > 0);
        assertEquals(0, PortableCore.retainedEntries());
    }
}
