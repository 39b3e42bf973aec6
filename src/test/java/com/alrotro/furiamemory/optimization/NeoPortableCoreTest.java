/*
 * Checks two PortableCore rules. A module whose trim throws is switched off after that first
 * failure while other modules keep working. A second clean within the configured cooldown is
 * refused with the seconds left.
 */
package com.alrotro.furiamemory.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alrotro.furiamemory.PortSettings;
import org.junit.jupiter.api.Test;

/** The rules under N3/N5: a module is switched off after its first failure; a clean inside the cooldown is refused. */
class NeoPortableCoreTest {
    @Test
    void moduleOffAfterFirstFailureAndCleanCooldown() {
        // values() throws, so trimValues fails for module 9, and that module is then counted by
        // failures().
        Map<Object, Object> broken = new AbstractMap<>() {
            @Override public Set<Entry<Object, Object>> entrySet() { return Set.of(); }
            @Override public Collection<Object> values() { throw new IllegalStateException("broken"); }
        };
        PortableCore.trimValues(9, broken);
        assertEquals("Runtime disabled core modules: 1", PortableCore.failures());
        PortableCore.trim(9, new ArrayList<>(List.of("a")));
        PortableCore.trim(10, new ArrayList<>(List.of("a")));
        // Module 9's later trim adds nothing because the module is off; only module 10's trim
        // reaches the Extra count.
        assertEquals("Extra: 1 | Sparse inventories: 0", PortableCore.expanded(), "module 9 stays off, module 10 works");

        PortSettings.cooldown = 30;
        assertTrue(PortableCore.clean().startsWith("Released "));
        // The second clean falls inside the 30-second cooldown; 29 is accepted in case a second
        // passes between the two calls.
        assertTrue(PortableCore.clean().matches("Cleanup cooldown: (30|29) s"));
    }
}
