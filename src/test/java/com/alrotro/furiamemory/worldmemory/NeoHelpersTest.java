/*
 * Calls the helpers that the neo and world handlers use, directly on plain objects. It covers
 * PortableCore's variant pool, list trimming and counters, and AdaptiveInventory's sparse slots.
 * It also covers WorldMemory's compact table copy and uniform light check, and SmallMemory's
 * shared property maps. hits, retainedEntries and expanded are static, so each assertion depends
 * on the calls made before it in this one method.
 */
package com.alrotro.furiamemory.worldmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alrotro.furiamemory.optimization.AdaptiveInventory;
import com.alrotro.furiamemory.optimization.PortableCore;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Table;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** N5: what the portable/neo and worldmixins handlers call, on stand-in objects. */
class NeoHelpersTest {
    @Test
    void poolsTrimsInventoriesTablesLightAndMaps() {
        // new String gives a distinct instance, so getting the same object back from the second
        // call shows the value is pooled.
        String variant = PortableCore.variant(new String("minecraft:block/oak_log#axis=y"));
        assertSame(variant, PortableCore.variant(new String("minecraft:block/oak_log#axis=y")));
        ArrayList<Object> faces = new ArrayList<>(64);
        faces.add("quad");
        // A list with room for 64 but holding one element, trimmed under module 8.
        PortableCore.trim(8, faces);
        assertEquals(1, PortableCore.hits());
        assertEquals(1, PortableCore.retainedEntries());
        assertEquals("Extra: 2 | Sparse inventories: 0", PortableCore.expanded());

        AdaptiveInventory<ItemStack> slots = new AdaptiveInventory<>(27, ItemStack.EMPTY);
        ItemStack stone = new ItemStack(1);
        slots.set(5, stone);
        assertEquals(List.of(ItemStack.EMPTY, stone), List.of(slots.get(4), slots.get(5)));
        // Setting one slot of the 27 counts the inventory as sparse, and unset slots read as the
        // empty value.
        assertEquals("Extra: 2 | Sparse inventories: 1", PortableCore.expanded());

        ArrayTable<String, Integer, String> table = ArrayTable.create(List.of("age", "lit"), List.of(0, 1, 2));
        table.put("age", 2, "aged");
        table.put("lit", 1, "lit");
        Table<String, Integer, String> compact = WorldMemory.compact(table);
        assertNotSame(table, compact);
        // The compact copy keeps both set cells and reports size 6, the full 2 by 3 grid of rows
        // and columns.
        assertEquals(List.of("aged", "lit", 6), List.of(compact.get("age", 2), compact.get("lit", 1), compact.size()));
        assertEquals(1, WorldMemory.stateCount());

        byte[] light = new byte[2048];
        Arrays.fill(light, (byte) 0x33);
        // Each byte 0x33 holds 3 in both halves, so the array is uniform and 3 is returned; one
        // zero byte makes the result -1.
        assertEquals(3, WorldMemory.uniform(light));
        light[7] = 0;
        assertEquals(-1, WorldMemory.uniform(light));

        Map<Object, Object> first = new LinkedHashMap<>(), second = new LinkedHashMap<>();
        for (Map<Object, Object> map : List.of(first, second)) { map.put("facing", "north"); map.put("lit", Boolean.TRUE); }
        // The first map seen becomes the shared instance, and the equal second map is answered
        // with it.
        assertSame(first, SmallMemory.properties(first));
        assertSame(first, SmallMemory.properties(second));
        Map<Object, Object> empty = new HashMap<>();
        // An empty map is replaced by a new one and counted in chunkMaps.
        assertNotSame(empty, SmallMemory.small(empty));
        assertEquals(1, SmallMemory.chunkMaps());
        SmallMemory.sweep();
        // first is still referenced here, so the sweep keeps it.
        assertSame(first, SmallMemory.properties(second), "a sweep keeps live maps");
        // The pooled variant still holds the text it was created from.
        assertEquals("minecraft:block/oak_log#axis=y", variant);
    }
}
