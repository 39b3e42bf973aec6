/*
 * Writes the peer mod's config with its neighbour lookup off and registers two mod ids in
 * LoadingModList. It then asks MixinHost for each server mixin decision, collecting one line per
 * mixin. The checks cover which mixins apply or skip, whether postApply changed each class, and
 * that the plugin logs each skip by feature once. The config file is deleted and the console
 * restored in finally whether or not the decisions succeed.
 */
package com.alrotro.furiamemory.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.junit.jupiter.api.Test;

import standin.MixinHost;

/** F12: the mixin host's part, with FerriteCore present and its neighbour lookup switched off in its config. */
class FuriaMixinPluginTest {
    /**
     * A minimal IModInfo that answers only the mod id and a version of "1", enough for the plugin
     * to see which peers are loaded.
     */
    private static IModInfo mod(String id) {
        return new IModInfo() {
            @Override
            public String getModId() {
                return id;
            }

            @Override
            public Object getVersion() {
                return "1";
            }
        };
    }

    @Test
    void pluginDecidesEachServerMixinFromThePeersAndTheirConfigs() throws Exception {
        Path config = Path.of("config", "ferritecore-mixin.toml");
        Files.createDirectories(config.getParent());
        // Turning off the peer's neighbour lookup keeps that feature with this mod, so its
        // neighbour mixin must still apply.
        Files.writeString(config, "[mixins]\nreplaceNeighborLookup = false\n");
        LoadingModList.set(List.of(mod("furiamemory"), mod("ferritecore")));
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Sets the log level to INFO so the plugin's skip messages reach the captured console.
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        System.setOut(new PrintStream(log, true));
        try {
            // lines::add receives one decision line per mixin.
            MixinHost.decide("server", lines::add);
        } finally {
            System.setOut(console);
            // Deleted in finally so no later test sees the peer's config.
            Files.delete(config);
        }
        // 24 decision lines; the joined text is shown if the count differs.
        assertEquals(24, lines.size(), String.join("\n", lines));
        String all = String.join("\n", lines);
        // A mixin is skipped only when every feature it touches is yielded: FerriteCore takes the
        // property maps, but the neighbour table stays ours.
        assertTrue(all.contains("BlockStatePropertyMapMixin -> net.minecraft.world.level.block.state.StateDefinition: skip"), all);
        assertTrue(all.contains("StateHolderFastMapMixin -> net.minecraft.world.level.block.state.StateHolder: apply"), all);
        assertTrue(all.contains("BlockStateNeighborMapMixin -> net.minecraft.world.level.block.state.StateDefinition: apply"), all);
        assertTrue(all.contains("VoxelShapeAccessMixin -> net.minecraft.world.phys.shapes.VoxelShape: skip"), all);
        // useSmallThreadingDetector unset counts as on for section packing.
        assertTrue(all.contains("SectionPackMixin -> net.minecraft.world.level.chunk.PalettedContainer: skip"), all);
        // Both apply, but postApply rewrites this class while StringTagInternMixin's target is
        // left as it was.
        assertTrue(all.contains("LightCopyMixin -> net.minecraft.world.level.chunk.DataLayer: apply, postApply changed the class"), all);
        assertTrue(all.contains("CompoundTagCompactMixin -> net.minecraft.nbt.CompoundTag: apply, postApply changed the class"), all);
        assertTrue(all.contains("StringTagInternMixin -> net.minecraft.nbt.StringTag: apply, postApply unchanged"), all);
        // One log line for each mixin the plugin skips by feature.
        assertEquals(1, log.toString().split("Not applying BlockStatePropertyMapMixin -> ", -1).length - 1, log.toString());
        assertEquals(1, log.toString().split("Not applying VoxelShapeAccessMixin -> ", -1).length - 1, log.toString());
        assertTrue(FuriaFailsafe.pluginLoaded());
    }
}
