/*
 * Each test defines one game class in a ThrowawayLoader, runs FuriaMixinPlugin.postApply on it for
 * its mixin, and runs a scenario class in that loader. Because the scenarios are defined by the
 * same loader, they call the rewritten class and not the one on the test class path. Each scenario
 * builds real objects, runs the rewritten method once, and reads private fields by reflection to
 * see what the rewrite stored. The last test calls each transform directly, checking that it
 * rewrites a fresh class once, declines a second time without changing a byte, and declines an
 * unrelated class.
 */
package com.alrotro.furiamemory.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.optimization.CompactTagMap;
import com.alrotro.furiamemory.optimization.LazyLayerMap;
import com.alrotro.furiamemory.optimization.SectionScratch;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;

import standin.MixinHost;

/** F13: each stand-in target goes through FuriaMixinPlugin.postApply, is defined anew and its rewritten method runs once. */
class FuriaTransformsTest {
    /**
     * Package prefix; postApply gets the full mixin class name built from it.
     */
    private static final String MIXINS = "com.alrotro.furiamemory.mixin.vanilla.";

    /** Defines target (and the classes in also) with the plugin's postApply for mixin, then runs the scenario there. */
    private static void run(String target, String mixin, Class<?> scenario, String... also) throws Exception {
        // A new plugin for each run, so no state carries over between targets.
        FuriaMixinPlugin plugin = new FuriaMixinPlugin();
        // The loader defines the target, this test's nested classes and the extra names, so
        // scenarios and helpers link against the rewritten target.
        Predicate<String> owns = name -> name.equals(target) || name.startsWith(FuriaTransformsTest.class.getName() + "$")
                || List.of(also).contains(name);
        new ThrowawayLoader(owns, (name, node) -> {
            // Only the target is transformed; the other owned classes are defined as read.
            if (name.equals(target)) plugin.postApply(target, node, MIXINS + mixin, null);
        }).run(scenario);
    }

    /** Base of the scenarios, which run inside the throwaway loader. */
    public abstract static class Scenario implements Callable<Object> {
        /**
         * getDeclaredField looks only at the object's runtime class, so the field must be declared
         * there, not in a superclass.
         */
        static Object field(Object owner, String name) throws ReflectiveOperationException {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
    }

    @Test
    void sectionPackPacksInTheThreadsScratchArrayAndHandsItBack() throws Exception {
        run("net.minecraft.world.level.chunk.PalettedContainer", "SectionPackMixin", SectionPack.class);
    }

    public static final class SectionPack extends Scenario {
        @Override
        public Object call() {
            int[] ids = new int[4096];
            // Of the 4096 ids, every third one from 0 is 2 (1366 of them) and the rest are 5;
            // palette positions 2 and 5 hold stone and log.
            for (int i = 0; i < ids.length; i++) ids[i] = i % 3 == 0 ? 2 : 5;
            PalettedContainer<String> container = new PalettedContainer<>(List.of("air", "dirt", "stone", "sand", "clay", "log"),
                    new SimpleBitStorage(4, 4096, ids));
            // Taking, filling and giving back one array leaves it as the free scratch array that
            // pack will take next.
            int[] scratch = SectionScratch.take(4096);
            SectionScratch.storage(new SimpleBitStorage(4, 4096, ids), scratch);
            SectionScratch.give(scratch);
            PalettedContainerRO.PackedData<String> packed = container.m_188064_(null, new PalettedContainer.Strategy(4) { });
            // Only the two used values remain, in order of first appearance: stone then log.
            assertEquals(List.of("stone", "log"), packed.paletteEntries());
            long[] raw = packed.storage().orElseThrow().toArray();
            // Bits 4 to 7 of the first long hold the second entry: id 5 became palette index 1,
            // while entry 0 (id 2) is 0.
            assertEquals(1, raw[0] >>> 4 & 15);
            // pack took the free array, unpacked and swapped into it, and gave it back.
            assertEquals(1, scratch[1]);
            // Getting the same array back shows pack returned it to the free slot.
            assertSame(scratch, SectionScratch.take(4096));
            return null;
        }
    }

    @Test
    void lightCopyOfAUniformLayerKeepsNoArray() throws Exception {
        run("net.minecraft.world.level.chunk.DataLayer", "LightCopyMixin", LightCopyScenario.class,
                "com.alrotro.furiamemory.optimization.LightCopy");
    }

    public static final class LightCopyScenario extends Scenario {
        @Override
        public Object call() throws Exception {
            // 2048 bytes of 0x77 make every nibble 7, a uniform layer whose copy keeps no array.
            byte[] uniform = new byte[2048];
            Arrays.fill(uniform, (byte) 0x77);
            assertNull(field(new DataLayer(uniform).m_62569_(), "data"));
            byte[] mixed = uniform.clone();
            // 0x17 mixes nibbles 7 and 1, so the copy must hold its own equal array.
            mixed[5] = 0x17;
            byte[] copied = (byte[]) field(new DataLayer(mixed).m_62569_(), "data");
            assertNotSame(mixed, copied);
            assertArrayEquals(mixed, copied);
            return null;
        }
    }

    @Test
    void chunkBuffersAreCreatedOnFirstUse() throws Exception {
        run("net.minecraft.client.renderer.ChunkBufferBuilderPack", "ChunkBufferLazyMixin", ChunkBuffers.class);
    }

    public static final class ChunkBuffers extends Scenario {
        @Override
        public Object call() throws Exception {
            ChunkBufferBuilderPack pack = new ChunkBufferBuilderPack();
            // Read by its field name; after the rewrite it holds a LazyLayerMap.
            Map<?, ?> builders = (Map<?, ?>) field(pack, "f_108836_");
            assertTrue(builders instanceof LazyLayerMap);
            // No builder exists until a layer is asked for.
            assertEquals(0, LazyLayerMap.allocatedValues(builders).size());
            RenderType solid = RenderType.m_110506_().get(0);
            BufferBuilder builder = pack.m_108839_(solid);
            // Asking again for the same layer returns the builder already made.
            assertSame(builder, pack.m_108839_(solid));
            pack.m_108838_();
            pack.m_108841_();
            // After the two pack-wide calls, still only the one requested builder exists.
            assertEquals(1, LazyLayerMap.allocatedValues(builders).size());
            // The map still reports all 5 layers, although only 1 has a builder.
            assertEquals(5, builders.size());
            return null;
        }
    }

    /** The copy is compact only while compoundTagCompact holds, like CompoundTagCompactMixin. */
    @Test
    void compoundTagCopyBuildsACompactMapOnlyWithTheSettingOn() throws Exception {
        run("net.minecraft.nbt.CompoundTag", "CompoundTagCompactMixin", NbtCopy.class);
    }

    public static final class NbtCopy extends Scenario {
        @Override
        public Object call() throws Exception {
            CompoundTag inner = new CompoundTag();
            inner.m_128365_("id", StringTag.valueOf("stone"));
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("block", inner);
            tag.m_128365_("name", StringTag.valueOf("x"));
            CompoundTag copy = tag.copy();
            assertEquals(tag, copy);
            Map<?, ?> tags = (Map<?, ?>) field(copy, "tags");
            assertTrue(tags instanceof CompactTagMap);
            // The copy is deep: the nested compound is a new object.
            assertNotSame(inner, tags.get("block"));
            copy.m_128365_("more", StringTag.valueOf("y"));
            // The field is the copy's live map, so the put through the tag shows up here as a
            // third entry.
            assertEquals(3, tags.size());
            FuriaConfig.compoundTagCompact = false;
            try {
                assertEquals(HashMap.class, field(tag.copy(), "tags").getClass());
            } finally {
                // Restored in finally so a failed assertion does not leave the setting off.
                FuriaConfig.compoundTagCompact = true;
            }
            return null;
        }
    }

    /** A class whose method no longer has the shape a transform expects (here: already rewritten) is left as it is. */
    @Test
    void anUnexpectedShapeIsLeftUnchanged() throws Exception {
        // Each target class mapped to its transform, called directly without the plugin.
        Map<String, Predicate<ClassNode>> transforms = Map.of(
                "net.minecraft.world.level.chunk.PalettedContainer", SectionPackTransform::transform,
                "net.minecraft.world.level.chunk.DataLayer", LightCopyTransform::transform,
                "net.minecraft.client.renderer.ChunkBufferBuilderPack", ChunkBufferTransform::transform,
                "net.minecraft.nbt.CompoundTag", NbtCopyTransform::apply);
        for (Map.Entry<String, Predicate<ClassNode>> transform : transforms.entrySet()) {
            ClassNode node = MixinHost.read(transform.getKey());
            // A fresh class has the expected shape, so the transform rewrites it.
            assertTrue(transform.getValue().test(node), transform.getKey());
            byte[] once = MixinHost.write(node);
            // The rewritten method no longer matches, so a second pass declines.
            assertFalse(transform.getValue().test(node), transform.getKey());
            // Declining leaves the class byte-for-byte as after the first pass.
            assertArrayEquals(once, MixinHost.write(node), transform.getKey());
            // A class the transform does not target is declined as well.
            assertFalse(transform.getValue().test(MixinHost.read("net.minecraft.nbt.StringTag")), transform.getKey());
        }
    }
}
