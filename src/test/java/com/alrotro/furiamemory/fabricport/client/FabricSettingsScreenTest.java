package com.alrotro.furiamemory.fabricport.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.fabricport.PortSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FabricHost;

/** A3: the fabricport SettingsScreen's tabs, paged Status, Clean, Save and Cancel. */
class FabricSettingsScreenTest {
    private static final Path CONFIG = Path.of("config", "furiamemory-port.properties");

    @BeforeAll
    static void start() throws Exception {
        // Removing any leftover file first means the file checks below see only what these tests
        // write.
        Files.deleteIfExists(CONFIG);
        FabricHost.start();
    }

    private static List<String> open() throws Exception {
        FabricHost.command("key key.furiamemory.settings");
        FabricHost.command("tick");
        // The lines are read after the tick, once the key press has opened the screen.
        return shown();
    }

    private static List<String> shown() {
        return FabricHost.lines(Minecraft.getInstance().field_1755);
    }

    @Test
    void tabsStatusPagesCleanCancelAndSave() throws Exception {
        assertTrue(open().contains("  Text and name data - enabled"));
        FabricHost.command("click Tuning");
        FabricHost.command("slide Min hit rate 0.5");
        // Slider value 0.5 renders as 50%; Cancel later must leave the stored setting at 25.
        assertTrue(shown().contains("  [Min hit rate: 50%]"), shown().toString());
        FabricHost.command("click Cleanup");
        FabricHost.command("click Automatic cleanup");
        assertTrue(shown().containsAll(List.of("  [Automatic cleanup: ON]", "  [Clean at used heap: Off]", "  Clean may pause. Auto: no GC.")), shown().toString());
        FabricHost.command("click Status");
        // The page total is read from the screen, not fixed, so the test holds however many Status
        // pages there are.
        String pages = shown().stream().filter(line -> line.startsWith("  Status 1 / ")).findFirst().orElseThrow();
        FabricHost.command("click Next");
        // Next must show the same header with page 1 replaced by page 2.
        assertTrue(shown().contains(pages.replace(" 1 / ", " 2 / ")), shown().toString());
        FabricHost.command("click Previous");
        assertTrue(shown().contains(pages));
        FabricHost.command("click Clean");
        // Clean writes one GC result line, whose kind is observed, requested or concurrent.
        assertTrue(shown().stream().anyMatch(line -> line.matches("  GC (observed|requested|concurrent): .*")), shown().toString());
        FabricHost.command("click Cancel");
        assertNull(Minecraft.getInstance().field_1755);
        assertEquals(25, PortSettings.minHitRate);
        // Cancel discarded the edits: the setting is still 25 and no config file was written.
        assertFalse(Files.exists(CONFIG));

        assertTrue(open().contains("  [Modules] (inactive) [Tuning] [Cleanup] [Status]"));
        FabricHost.command("click Tuning");
        FabricHost.command("slide Min hit rate 0.5");
        // This time the same 50% edit is kept, so Save applies it, closes the screen and writes
        // the file.
        FabricHost.command("click Save");
        assertNull(Minecraft.getInstance().field_1755);
        assertEquals(50, PortSettings.minHitRate);
        // The slider's percent is stored as a whole number under minHitRatePercent.
        assertTrue(Files.readAllLines(CONFIG).contains("minHitRatePercent=50"));
        assertEquals("Saved", PortSettings.message);
        // Deleted so the other test and later runs start without a config file.
        Files.delete(CONFIG);
    }

    @Test
    void saveFailsWithAMessageWhenTheFileCannotBeWritten() throws Exception {
        Files.deleteIfExists(CONFIG);
        // A non-empty directory where the file belongs cannot be replaced.
        Files.createDirectories(CONFIG.resolve("blocker"));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream console = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            open();
            FabricHost.command("click Save");
        } finally {
            System.setErr(console);
            Files.delete(CONFIG.resolve("blocker"));
            Files.delete(CONFIG);
        }
        assertEquals("Save failed", PortSettings.message);
        // Only the package prefix of the logged exception is matched, so any java.nio.file
        // exception type passes.
        assertTrue(err.toString().contains("[Furia Memory] java.nio.file."), err.toString());
    }
}
