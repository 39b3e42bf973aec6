package com.alrotro.furiamemory.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.NeoHostRun;

/** N1: the settings key opens SettingsScreen when no screen is open; a singleplayer pause of 3 s cleans once. */
class NeoSettingsKeyTest {
    @Test
    void keyOpensSettingsAndPauseCleansOnce() throws Exception {
        String out = NeoHostRun.run(new String[0],
                "tick 1", "key key.furiamemory.settings", "tick 1",
                "singleplayer on", "paused on", "tick 70",
                "paused off", "tick 1", "paused on", "tick 70");
        assertTrue(out.contains("SettingsKey registered on the MOD bus"), out);
        assertTrue(out.contains("SettingsKey$Tick registered on the GAME bus"), out);
        assertTrue(out.contains("1 ticks (paused=false, singleplayer=false), screen: none"), out);
        assertTrue(out.contains("1 ticks (paused=false, singleplayer=false), screen: SettingsScreen"), out);
        // Two pauses of 3.5 s: the first cleans, the second is inside the 120 s gap.
        assertEquals(1, out.split("Neo pause Clean: used ", -1).length - 1, out);
    }
}
