package com.alrotro.furiamemory.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.client.ClientMemoryOptimizations;
import com.alrotro.furiamemory.compat.ThrowawayLoader;
import com.google.common.base.Splitter;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.DataFixerBuilder;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** F14: the helpers the mixin handlers call, on stand-in objects (duck mixins merged where a helper needs them). */
class FuriaOptimizationsTest {
    /**
     * This must see the flags before the data fixer test installs a mod list with ModList.set.
     */
    @BeforeAll
    static void flagsBeforeAnyModList() {
        // The FuriaConfig flags are taken once, while no mod list exists, so nothing is yielded.
        assertTrue(FuriaConfig.compoundTagKeyDedup && FuriaConfig.stringTagDedup && FuriaConfig.structureBlockPosDedup);
    }

    /**
     * A fresh loader on each call gives each scenario its own copies of the owned classes and
     * their static state; owns adds the Minecraft classes the merged mixins edit.
     */
    private static Object run(Class<?> scenario, Predicate<String> owns, String... mixins) throws Exception {
        // The whole optimization package, so package-private members stay reachable.
        return new ThrowawayLoader(name -> name.startsWith("com.alrotro.furiamemory.optimization.") || owns.test(name),
                ThrowawayLoader.ducks(mixins)).run(scenario);
    }

    @Test
    void poolsHandBackTheFirstEqualValue() {
        // Each new String is a distinct object, so assertSame can only pass when the pool hands
        // back the instance it stored first.
        StringTag tag = StringTag.valueOf(new String("minecraft:stone"));
        // The pool stores a value on its first sighting: the first tag comes back unchanged and
        // the equal second tag is replaced by it.
        assertSame(tag, FuriaDedup.internStringTag(tag));
        assertSame(tag, FuriaDedup.internStringTag(StringTag.valueOf(new String("minecraft:stone"))));
        String path = FuriaDedup.internResourceString(new String("block/stone"));
        assertSame(path, FuriaDedup.internResourceString(new String("block/stone")));
        String key = FuriaDedup.internNbtKey(new String("Count"));
        assertSame(key, FuriaDedup.internNbtKey(new String("Count")));
        // Vertex arrays are pooled by content, so a second array with the same eight ints comes
        // back as the first array.
        int[] vertices = FuriaDedup.internVertexData(new int[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertSame(vertices, FuriaDedup.internVertexData(new int[] {1, 2, 3, 4, 5, 6, 7, 8}));
        BlockPos pos = FuriaDedup.internBlockPos(new BlockPos(1, 64, -3));
        assertSame(pos, FuriaDedup.internBlockPos(new BlockPos(1, 64, -3)));
        // Each repeated lookup above was a hit, so these counters are above zero.
        assertTrue(FuriaDedup.stringTagHits() > 0 && FuriaDedup.nbtKeyHits() > 0 && FuriaDedup.blockPosHits() > 0);
    }

    @Test
    void aPoolSwitchesItselfOffUnderTheMinimumHitRate() {
        // 100,000 distinct keys never repeat, so no lookup hits, the hit rate falls to 0% and the
        // pool switches itself off.
        for (int i = 0; i < 100_000; i++) FuriaDedup.internNbtKey("key" + i);
        assertFalse(FuriaDedup.isNbtKeyActive());
        assertTrue(FuriaDedup.nbtKeyDisableReason().startsWith("hit rate 0%"), FuriaDedup.nbtKeyDisableReason());
        String fresh = new String("Count");
        // A switched-off pool hands its argument straight back, so the fresh string is not
        // replaced.
        assertSame(fresh, FuriaDedup.internNbtKey(fresh));
        // A clean (FuriaDedup.reset) brings an auto-disabled pool back.
        assertTrue(FuriaDedup.reset().reactivatedModules() >= 1);
        // The pool is active again right after reset, with no warm-up.
        assertTrue(FuriaDedup.isNbtKeyActive());
    }

    @Test
    void nbtMapsCompactOnlyExactSmallHashMaps() {
        // An exact HashMap with three entries qualifies, and the result is a CompactTagMap that
        // equals the source.
        Map<String, Integer> source = new HashMap<>(Map.of("a", 1, "b", 2, "c", 3));
        Map<String, Integer> compact = CompactTagMap.compact(source);
        assertTrue(compact instanceof CompactTagMap);
        assertEquals(source, compact);
        // The compact map stays writable: a fourth entry can be added and read back.
        compact.put("d", 4);
        assertEquals(4, compact.get("d"));
        LinkedHashMap<String, Integer> linked = new LinkedHashMap<>(source);
        // LinkedHashMap extends HashMap yet comes back as the same object, so only the exact
        // HashMap class is compacted.
        assertSame(linked, CompactTagMap.compact(linked));
    }

    @Test
    void structurePalettesArePackedAndReadBack() {
        BlockState stone = new BlockState(new Block(), com.google.common.collect.ImmutableMap.of());
        CompoundTag chest = new CompoundTag();
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        // 40 entries at (i % 4, i / 16, i % 16), all the same stone state, with an NBT tag only on
        // entry 7.
        for (int i = 0; i < 40; i++) blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(i % 4, i / 16, i % 16), stone, i == 7 ? chest : null));
        CompactBlockList packed = CompactBlockList.tryCreate(blocks);
        assertNotNull(packed);
        // Iterating the packed list gives back all 40 entries, equal and in their original order.
        assertEquals(blocks, new ArrayList<>(packed));
        // With only 10 entries tryCreate returns null, so that list stays unpacked.
        assertNull(CompactBlockList.tryCreate(blocks.subList(0, 10)));
    }

    @Test
    void emptyItemListsBecomeSparse() {
        ItemStack empty = ItemStack.f_41583_;
        List<ItemStack> chest = Arrays.asList(new ItemStack[27]);
        chest.replaceAll(s -> empty);
        // A 27-slot list with every slot empty becomes an AdaptiveSlots list.
        List<ItemStack> slots = AdaptiveSlots.tryCompact(chest, empty);
        assertTrue(slots instanceof AdaptiveSlots);
        ItemStack sword = new ItemStack(1);
        slots.set(4, sword);
        slots.set(9, new ItemStack(2));
        // Written slots return the stored stack and untouched slots return the same empty stack
        // that was passed in.
        assertSame(sword, slots.get(4));
        assertSame(empty, slots.get(5));
        List<ItemStack> large = Arrays.asList(new ItemStack[100]);
        large.replaceAll(s -> empty);
        // A 100-slot empty list also gets a custom list class instead of a java.util one, and it
        // stays writable up to the last index.
        List<ItemStack> sparse = AdaptiveSlots.tryCompact(large, empty);
        assertFalse(sparse.getClass().getName().startsWith("java.util"));
        sparse.set(99, sword);
        assertSame(sword, sparse.get(99));
        assertEquals(1, SparseInventoryStats.lists());
    }

    @Test
    void modelPredicatesAndVariantsAreShared() {
        BooleanProperty lit = new BooleanProperty("lit") { };
        StateDefinition<Block, BlockState> definition = new StateDefinition<>(new Block(), BlockState::new, Map.of("lit", lit));
        Splitter pipe = Splitter.on('|');
        var on = ClientMemoryOptimizations.keyValuePredicate(definition, "lit", "true", pipe);
        // Asking again with the same definition, key and value returns the identical predicate
        // object.
        assertSame(on, ClientMemoryOptimizations.keyValuePredicate(definition, "lit", "true", pipe));
        BlockState litState = definition.m_61056_().stream().filter(s -> s.m_61143_(lit)).findFirst().orElseThrow();
        assertTrue(on.test(litState));
        // A leading ! inverts the match, so the lit state fails the negated predicate.
        assertFalse(ClientMemoryOptimizations.keyValuePredicate(definition, "lit", "!true", pipe).test(litState));
        var both = ClientMemoryOptimizations.combine(new ArrayList<>(List.of(on, on)), true);
        // Each call gets a new ArrayList, so the shared result comes from the predicate pool, not
        // from reusing the list.
        assertSame(both, ClientMemoryOptimizations.combine(new ArrayList<>(List.of(on, on)), true));
        String variant = ClientMemoryOptimizations.deduplicateVariant(new String("facing=north"));
        assertSame(variant, ClientMemoryOptimizations.deduplicateVariant(new String("facing=north")));
        // The repeated predicate, combine and variant lookups all count as hits, so at least two
        // are recorded.
        assertTrue(ClientMemoryOptimizations.predicateHits() >= 2);
    }

    @Test
    void blockStatesShareOneTableAndCompactPropertyMaps() throws Exception {
        // The owned set covers the block state package so that BlockState carries the merged
        // StateHolderFastMapMixin.
        run(StateTable.class, name -> name.startsWith("net.minecraft.world.level.block.state."), "StateHolderFastMapMixin");
    }

    /**
     * Loaded through the ThrowawayLoader, so BlockState here has the merged mixin and can be cast
     * to FastStateHolderAccess.
     */
    public static final class StateTable implements Callable<Object> {
        @Override
        public Object call() {
            BooleanProperty lit = new BooleanProperty("lit") { };
            IntegerProperty age = new IntegerProperty("age", 0, 2) { };
            StateDefinition<Block, BlockState> definition = new StateDefinition<>(new Block(), BlockState::new,
                    Map.of("lit", lit, "age", age));
            // Two values for lit and three for age give 2 × 3 = 6 states.
            List<BlockState> states = definition.m_61056_();
            // Each state's property map is copied before tryInstall replaces it, so the new maps
            // can be compared with these copies.
            List<Map<Property<?>, Comparable<?>>> vanilla = states.stream().map(s -> Map.copyOf(s.m_61148_())).toList();
            // What BlockStateNeighborMapMixin does on the definition's first populateNeighbours call.
            assertTrue(FastStateTable.tryInstall(states, true, true));
            BlockState first = states.get(0);
            // After the install each state's property map is the FuriaStateValues class, yet every
            // map still equals its copy.
            assertEquals("com.google.common.collect.FuriaStateValues", first.m_61148_().getClass().getName());
            for (int i = 0; i < states.size(); i++) assertEquals(vanilla.get(i), states.get(i).m_61148_());
            FastStateHolderAccess access = (FastStateHolderAccess) first;
            // Through the shared table, the state at this index with age set to 2 keeps this
            // state's lit value.
            BlockState older = access.furia$getFastStateTable().with(access.furia$getFastStateIndex(), age, 2);
            assertEquals(2, older.m_61143_(age));
            assertEquals(first.m_61143_(lit), older.m_61143_(lit));
            // This loader has its own copy of the stats class, which has seen only this one
            // definition, so the count is exactly 1.
            assertEquals(1, BlockStatePropertyMapStats.definitions());
            return null;
        }
    }

    @Test
    void equalBlockShapesShareOneInstance() throws Exception {
        // Besides the shapes package, the owned set takes the nested Cache class so that it gets
        // the merged BlockStateCacheAccessMixin.
        run(Shapes.class, name -> name.startsWith("net.minecraft.world.phys.shapes.")
                        || name.equals(BlockBehaviour.class.getName() + "$BlockStateBase$Cache"),
                "VoxelShapeAccessMixin", "ArrayVoxelShapeAccessMixin", "DiscreteVoxelShapeAccessMixin",
                "BitSetVoxelShapeAccessMixin", "BlockStateCacheAccessMixin");
    }

    /**
     * Runs inside the ThrowawayLoader, where the shape classes and Cache carry the duck accessor
     * interfaces.
     */
    public static final class Shapes implements Callable<Object> {
        static VoxelShape cube() {
            // A 1 × 1 × 1 filled voxel grid with bounds 0 to 1 on each axis; every call builds new
            // but equal objects.
            return new ArrayVoxelShape(new BitSetDiscreteVoxelShape(1, 1, 1, 0, 0, 0, 1, 1, 1),
                    DoubleArrayList.wrap(new double[] {0, 1}), DoubleArrayList.wrap(new double[] {0, 1}), DoubleArrayList.wrap(new double[] {0, 1}));
        }

        @Override
        public Object call() {
            VoxelShape a = cube();
            VoxelShape b = cube();
            // The two Caches are built from the separate but equal shapes a and b, and from equal
            // occlusion and sturdiness arrays.
            BlockStateCacheAccess first = (BlockStateCacheAccess) new BlockBehaviour.BlockStateBase.Cache(a, new VoxelShape[] {a, a}, new boolean[] {true, false});
            BlockStateCacheAccess second = (BlockStateCacheAccess) new BlockBehaviour.BlockStateBase.Cache(b, new VoxelShape[] {b, b}, new boolean[] {true, false});
            // What BlockStateShapeDedupMixin does at the end of each Cache constructor.
            BlockStateShapeDeduplicator.compact(first);
            BlockStateShapeDeduplicator.compact(second);
            // After compact, the second Cache's collision shape is a, the equal shape that was
            // seen first.
            assertSame(a, second.furia$getCollisionShape());
            assertSame(first.furia$getOcclusionShapes(), second.furia$getOcclusionShapes());
            assertSame(first.furia$getFaceSturdy(), second.furia$getFaceSturdy());
            // The voxel grids inside a and b are shared too, so the sharing reaches below the
            // shape objects.
            assertSame(((VoxelShapeAccess) a).furia$getShape(), ((VoxelShapeAccess) b).furia$getShape());
            // Once compact has run, the audit reports the block state shape cache as applied.
            assertTrue(MixinAudit.blockStateShapeCacheApplied());
            return null;
        }
    }

    /** DataFixerLazyMixin's handler, merged into the stand-in builder: the unoptimized fixer, unless ModernFix is present. */
    @Test
    void lazyDataFixerStepsBackForModernFix() throws Exception {
        String builder = DataFixerBuilder.class.getName();
        // The builder class is loaded directly, and owns also takes its nested classes, whose
        // names start with the same string.
        Class<?> merged = new ThrowawayLoader(name -> name.startsWith(builder), ThrowawayLoader.ducks("DataFixerLazyMixin")).loadClass(builder);
        Method handler = merged.getDeclaredMethod("furia$skipOptimization", Set.class, Executor.class, CallbackInfoReturnable.class);
        // setAccessible is needed because the merged handler method may not be public.
        handler.setAccessible(true);
        Object instance = merged.getConstructor().newInstance();
        CallbackInfoReturnable<DataFixer> lazy = new CallbackInfoReturnable<>("buildOptimized", true);
        // With no mod list set, the handler cancels and supplies its own fixer as the return
        // value.
        handler.invoke(instance, Set.of(), null, lazy);
        assertTrue(lazy.isCancelled() && lazy.getReturnValue() != null);
        // Installs a mod list holding one mod with the id modernfix and version 5.
        net.minecraftforge.fml.ModList.set(List.of(new net.minecraftforge.fml.ModContainer(new net.minecraftforge.forgespi.language.IModInfo() {
            @Override
            public String getModId() {
                return "modernfix";
            }

            @Override
            public Object getVersion() {
                return "5";
            }
        })));
        CallbackInfoReturnable<DataFixer> optimized = new CallbackInfoReturnable<>("buildOptimized", true);
        handler.invoke(instance, Set.of(), null, optimized);
        // With that mod present the handler leaves the callback alone, so the original build runs.
        assertFalse(optimized.isCancelled());
    }
}
