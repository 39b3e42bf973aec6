/* Stand-in host launcher part: the Fabric loader's and Mod Menu's part for the 26.x classes (port/). Not part of the mod. */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.alrotro.furiamemory.optimization.PortPack;
import com.alrotro.furiamemory.optimization.PortPools;
import com.alrotro.furiamemory.port.Core;
import com.alrotro.furiamemory.port.Entrypoint;
import com.alrotro.furiamemory.port.Guard;
import com.alrotro.furiamemory.port.IdentifierPool;
import com.alrotro.furiamemory.port.ModMenuEntry;
import com.alrotro.furiamemory.port.PortKeybinds;
import com.alrotro.furiamemory.port.PortUi;
import com.alrotro.furiamemory.port.RuntimeStats;
import com.alrotro.furiamemory.port.world.WorldGuard;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import org.objectweb.asm.tree.ClassNode;

/**
 * port &lt;minecraft version&gt; [other mod ids]: the "minecraft" mod has that version (26.1, 26.2,
 * 26.3, or another to see the refusal), the other ids are loaded mods the plugins yield to. The
 * mixin plugins decide first (port.Guard for port.mixin, port.world.WorldGuard for
 * port.worldmixins), then the main, command and client entry points run and Mod Menu opens the
 * config screen over its mods list. Console words: /command, key &lt;name&gt;, paused on|off,
 * singleplayer on|off, tick [n] (50 ms apart), show, click &lt;label&gt;, slide &lt;label&gt;
 * &lt;0..1&gt;, esc, mods, helpers, quit.
 */
public final class PortHost {
    private static final String PORT = "com.alrotro.furiamemory.port.";
    /** The port's mixin configurations: plugin port.Guard for port.mixin, port.world.WorldGuard for port.worldmixins. */
    private static final String[] MIXINS = {"EntityModelCapacityPortMixin", "FaceCachePortMixin", "IdentifierMixin",
        "ListTrimMixin", "NbtKeyMixin", "NbtMapMixin", "PropertyNamePortMixin", "SparseInventoryPortMixin",
        "StringTagMixin", "StructurePackFabricMixin", "StructurePaletteTrimPortMixin"};
    private static final String WORLD_MIXIN = PORT + "worldmixins.ChunkCapacityMarker";
    static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    private PortHost() {
    }

    public static void main(String... args) throws Exception {
        String version = args.length > 0 ? args[0] : "26.1";
        FabricLoader loader = FabricLoader.getInstance();
        // The real Fabric loader has no addMod: it finds mods and their versions on its own. Here
        // the "minecraft" version and each extra id, all at version "1", come only from the
        // arguments.
        loader.addMod("minecraft", version);
        for (int i = 1; i < args.length; i++) loader.addMod(args[i], "1");
        System.out.println("[PortHost] Minecraft " + version + " (stand-in), other mods: " + Arrays.toString(Arrays.copyOfRange(args, Math.min(1, args.length), args.length)));
        mixins();
        new Entrypoint().onInitialize();
        // Fabric API hands each command callback the dispatcher, a registry-access context and the
        // registration environment; here the last two are always null, where the real game passes
        // non-null values.
        CommandRegistrationCallback.EVENT.each(callback -> callback.register(DISPATCHER, null, null));
        Path settings = loader.getConfigDir().resolve("furiamemory-port.properties");
        System.out.println("[PortHost] " + settings + (Files.isRegularFile(settings) ? ":\n" + Files.readString(settings).trim() : " missing"));
        System.out.println("[PortHost] commands: " + (DISPATCHER.knows("furiamemory") ? "/furiamemory registered" : "none"));
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Furia Memory")) System.out.println("[PortHost] scheduled thread: " + thread.getName());
        new PortKeybinds().onInitializeClient();
        for (KeyMapping key : KeyMappingHelper.MAPPINGS) System.out.println("[PortHost] key " + key.m_90860_() + " (" + key.m_90858_() + ")");
        Minecraft.getInstance().setScreen(new ModsScreen());
        System.out.println(Screens.click(Minecraft.getInstance().screen, "Configure Furia Memory"));
        Screens.lines(Minecraft.getInstance().screen).forEach(System.out::println);
        System.out.println("[PortHost] ready");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit") || line.equals("exit")) break;
            if (!line.isEmpty() && !command(line)) System.out.println("[PortHost] unknown: " + line);
        }
    }

    /** Mod Menu's part: the mods list whose config button asks the mod's ModMenuApi for a screen with this parent. */
    static final class ModsScreen extends Screen {
        ModsScreen() {
            super(Component.literal("Mods"));
        }

        @Override
        protected void init() {
            addRenderableWidget(Button.builder(Component.literal("Configure Furia Memory"),
                button -> Minecraft.getInstance().setScreen(new ModMenuEntry().getModConfigScreenFactory().create(this))).bounds(20, 30, 200, 20).build());
        }
    }

    /** Each mixin's own @Mixin target through its plugin; postApply on the stand-in target's class bytes. */
    public static void mixins() throws Exception {
        ClassBytesService.install();
        // Real Mixin calls acceptTargets on the plugin before applying anything and calls preApply
        // ahead of each postApply. This method calls neither, so Guard and WorldGuard see only
        // onLoad, shouldApplyMixin and postApply.
        Guard guard = new Guard();
        guard.onLoad(PORT + "mixin");
        for (String name : MIXINS) {
            String mixin = PORT + "mixin." + name;
            for (String target : PortGuardHost.targets(mixin)) {
                boolean apply = guard.shouldApplyMixin(target, mixin);
                // The mixin itself is never applied, and each target is read fresh from the class
                // path for every mixin. Real Mixin shares one ClassNode between the mixins of a
                // class. Any change made here is thrown away unverified, unlike the WorldGuard
                // pass below.
                if (apply) guard.postApply(target, PortGuardHost.node(target), mixin, null);
                System.out.println("[PortHost] Guard " + name + " -> " + target + ": " + (apply ? "applied" : "skipped"));
            }
        }
        WorldGuard world = new WorldGuard();
        world.onLoad(PORT + "worldmixins");
        for (String target : PortGuardHost.targets(WORLD_MIXIN)) {
            boolean apply = world.shouldApplyMixin(target, WORLD_MIXIN);
            System.out.println("[PortHost] WorldGuard ChunkCapacityMarker -> " + target + ": " + (apply ? "applied" : "skipped"));
            if (!apply) continue;
            ClassNode node = PortGuardHost.node(target);
            world.postApply(target, node, WORLD_MIXIN, null);
            org.objectweb.asm.ClassWriter writer = new org.objectweb.asm.ClassWriter(0);
            node.accept(writer);
            System.out.println("[PortHost] " + target + " after postApply: " + PortGuardHost.verify(target, writer.toByteArray()));
        }
        modules();
    }

    private static void modules() {
        for (int i = 0; i < 7; i++) System.out.println("[PortHost] module " + PortUi.moduleLine(i));
    }

    /** What the port mixins hand their targets, on stand-in objects: each value twice, so the second is a reuse. */
    public static void helpers() throws ReflectiveOperationException, InterruptedException {
        for (int i = 0; i < 2; i++) {
            Core.tag("minecraft:stone", new String("minecraft:stone"));
            Core.key(new String("Count"));
            IdentifierPool.namespace(new String("minecraft"));
            IdentifierPool.path(new String("block/stone"));
            PortPools.faces(new boolean[]{true, true, false, false, true, true});
            PortPools.name(new String("facing"));
        }
        Map<String, Object> tags = new HashMap<>(Map.of("id", "minecraft:chest", "x", 1));
        System.out.println("[PortHost] Core.compact(HashMap of 2) -> " + Core.compact(tags).getClass().getSimpleName());
        List<Object> list = new ArrayList<>(64);
        list.add("entry");
        Core.trimList(list);
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        BlockState stone = new BlockState(new Block(), ImmutableMap.of());
        for (int i = 0; i < 40; i++) blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(i % 8, i / 8, 0), stone, null));
        System.out.println("[PortHost] PortPack.pack(40 blocks) -> " + PortPack.pack(blocks).getClass().getSimpleName());
        // The static handlers of the two mixins that hand a new list to their target's constructor.
        java.lang.reflect.Method sparse = Class.forName(PORT + "mixin.SparseInventoryPortMixin").getDeclaredMethod("furia$sparse", List.class, Object.class);
        sparse.setAccessible(true);
        Object empty = new Object();
        Object[] slots = new Object[27];
        Arrays.fill(slots, empty);
        System.out.println("[PortHost] SparseInventoryPortMixin(27 empty slots) -> " + sparse.invoke(null, Arrays.asList(slots), empty).getClass().getSimpleName());
        System.out.println("[PortHost] " + Core.report());
        System.out.println("[PortHost] RuntimeStats: inventories=" + RuntimeStats.inventories() + " structures=" + RuntimeStats.structures()
            + " names=" + RuntimeStats.names() + " faces=" + RuntimeStats.faces());
        Thread.sleep(1000L); // PortUi rebuilds its lines at most once a second
        modules();
    }

    /** One console word; false when it is not one of the host's words. */
    public static boolean command(String line) throws Exception {
        String[] words = line.split("\\s+");
        Minecraft client = Minecraft.getInstance();
        if (line.startsWith("/")) {
            try {
                DISPATCHER.execute(line.substring(1), new CommandSourceStack(null, 4, System.out));
            } catch (CommandSyntaxException error) {
                System.out.println("[PortHost] " + error.getMessage());
            }
            return true;
        }
        switch (words[0]) {
            case "key" -> {
                for (KeyMapping key : KeyMappingHelper.MAPPINGS) if (words.length > 1 && key.m_90860_().equals(words[1])) {
                    key.standinPress();
                    System.out.println("[PortHost] pressed " + words[1]);
                    return command("tick");
                }
                System.out.println("[PortHost] no key " + (words.length > 1 ? words[1] : ""));
            }
            case "esc" -> {
                if (client.screen != null) client.screen.onClose();
                System.out.println("[PortHost] closed; screen: " + title(client));
            }
            case "mods" -> client.setScreen(new ModsScreen());
            case "helpers" -> helpers();
            default -> {
                return Screens.word("PortHost", line, () -> ClientTickEvents.END_CLIENT_TICK.each(handler -> handler.onEndTick(client)));
            }
        }
        return true;
    }

    private static String title(Minecraft client) {
        return client.screen == null ? "none" : client.screen.m_96636_().getString() + " (" + client.screen.getClass().getSimpleName() + ")";
    }
}
