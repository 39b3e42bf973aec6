/*
 * Runs /furialab before and after joining a world and checks the report text and the file each run
 * saves, then /furialab api and its file. It then swaps in a player whose position call types a
 * second /furialab and then throws. This checks that the nested scan is refused while the first
 * holds the guard and that a failed scan releases the guard for the next one.
 */
package com.alrotro.furiamemory.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import standin.ForgeClient;
import standin.ForgeHost;

/** F11: /furialab outside and inside a world, its report files, /furialab api, and the single-scan guard. */
class FuriaLabTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private String run(String line) throws Exception {
        out.reset();
        ForgeHost.line(line);
        return out.toString();
    }

    /**
     * Takes everything after "Saved: " (7 characters) to the end of the output, trimmed, so the
     * path must be the last thing the command prints.
     */
    private static Path saved(String output) {
        return Path.of(output.substring(output.indexOf("Saved: ") + 7).trim());
    }

    @Test
    void scansTheLoadedChunksWritesReportsAndRunsOneScanAtATime() throws Exception {
        ForgeHost.start("client");
        System.setOut(new PrintStream(out, true));
        assertTrue(run("/furialab").contains("[FuriaLab] Join a world first"), out.toString());

        ForgeClient.command("join");
        String scan = run("/furialab");
        // 25 chunks with 24 sections each give the 600 sections.
        assertTrue(scan.contains("=== Furia Lab ===\n  Scanned 25 chunks / 600 sections (this client's copy).\n"), scan);
        // 600 arrays of 2048 bytes come to 1,228,800 bytes, shown as 1.2 MB.
        assertTrue(scan.contains("  Light sky:   600 layers: 0 without array, 600 arrays = 1.2 MB"), scan);
        Path lab = saved(scan);
        // The file name carries a date and a time stamp as lab-8digits-6digits.txt, inside a
        // furialab folder.
        assertTrue(lab.getFileName().toString().matches("lab-\\d{8}-\\d{6}\\.txt") && lab.getParent().endsWith("furialab"), lab.toString());
        assertTrue(Files.readString(lab).contains("Dimension: minecraft:overworld   render distance: 12   scan radius: 14 chunks around 0, 0"));

        String api = run("/furialab api");
        assertTrue(api.contains("=== Furia Lab API ===\n  Shape checks: "), api);
        assertTrue(Files.readString(saved(api)).contains("[OK]      DataLayer has exactly one byte[] field"));

        // A second /furialab typed while the first one measures is refused; a failed scan frees the guard.
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(new BlockPos(8, 70, 8)) {
            // The scan calls this override, so the nested /furialab runs while the first scan is
            // still measuring; the throw then makes that first scan fail.
            @Override
            public BlockPos m_20183_() {
                try {
                    ForgeHost.line("/furialab");
                } catch (java.io.IOException e) {
                    // The override cannot throw a checked IOException, so it is wrapped in an
                    // unchecked one.
                    throw new java.io.UncheckedIOException(e);
                }
                throw new IllegalStateException("player gone");
            }
        };
        // The refusal prints before the failure because the nested command runs inside the first
        // scan.
        assertTrue(run("/furialab").contains("[FuriaLab] A scan is already running.\n[FuriaLab] The scan failed: java.lang.IllegalStateException: player gone"), out.toString());
        // A normal player again; the full report that follows shows the failed scan released the
        // guard.
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(new BlockPos(8, 70, 8));
        assertTrue(run("/furialab").contains("=== Furia Lab ==="), out.toString());
    }
}
