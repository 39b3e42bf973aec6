package com.alrotro.furiamemory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import standin.ForgeHost;

/** F1 on the game client and the F3 permission rule on its integrated server: anyone may clean. */
class IntegratedServerCommandsTest {

    @Test
    void clientStartsAndAnyoneMayUseTheCommands() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        ForgeHost.start("client", "--level=0");
        assertTrue(out.toString().contains("[FuriaMemory] Initialized on a game client."), out.toString());
        out.reset();
        ForgeHost.line("furiamemory clean");
        assertTrue(out.toString().contains("[FuriaMemory] Caches reset: "), out.toString());
    }
}
