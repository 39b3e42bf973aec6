/* Stand-in host launcher part: does Forge's part for the Forge 1.20.1 main program, then reads console lines. Not part of the mod. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Usage: Launcher client|server [--mods=id,id] [--level=N]. Console words: any command ("/" optional),
 * "level N" (console permission level, default 4), "stop". Edits to a config file are noticed before the
 * next line and fire ModConfigEvent.Reloading, as Forge's file watcher does.
 */
public final class ForgeHost {
    private static final String PACKAGE = "com.alrotro.furiamemory";
    /** The running server: dedicated in server mode, integrated in client mode. */
    public static MinecraftServer server;
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    public static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    /** Keys and resource-reload listeners the mod registered on the client. */
    public static final List<KeyMapping> KEYS = new ArrayList<>();
    public static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    private static final Map<ModConfig, String> LOADED = new HashMap<>();
    private static int level = 4;

    private ForgeHost() {
    }

    public static void main(String mode, String... args) throws Exception {
        start(mode, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && line(line); ) {
        }
    }

    /** Does Forge's part: mod list, mod construction, subscribers, configs, setup, server start, commands. */
    public static void start(String mode, String... args) throws Exception {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        boolean client = mode.equals("client");
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        List<String> peers = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--mods=")) {
                peers.addAll(Arrays.asList(arg.substring(7).split(",")));
            } else if (arg.startsWith("--level=")) {
                level = Integer.parseInt(arg.substring(8));
            }
        }
        List<ModContainer> mods = new ArrayList<>();
        // The game and Forge versions are fixed here; in Forge they come from the installed game
        // and loader.
        mods.add(mod("minecraft", "1.20.1"));
        mods.add(mod("forge", "47.4.0"));
        Config modsToml = TomlFormat.instance().createParser().parse(
                ForgeHost.class.getResource("/META-INF/mods.toml"));
        for (Config info : modsToml.<List<Config>>get("mods")) {
            mods.add(mod(info.get("modId"), info.get("version")));
        }
        for (String peer : peers) {
            // Each --mods id gets only a mod entry with version "0", unlike Forge, which lists a
            // mod from its discovered file and reads its real version there.
            mods.add(mod(peer.trim(), "0"));
        }
        LoadingModList.set(mods.stream().map(ModContainer::getModInfo).toList());
        // Mixin config plugins load once the mod files are known (LoadingModList), before any mod is constructed.
        MixinHost.run(mode);
        ModList.set(mods);

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Class<?>> classes = scan();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                ModLoadingContext.get().activeContainer = ModList.get().getModContainerById(mod.value()).orElseThrow();
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                constructor.newInstance();
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        for (ModConfig config : ModLoadingContext.get().configs) {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
            // All registered configs load here from the config folder at startup, server ones
            // included; Forge loads a SERVER config from the world's serverconfig folder when the
            // server starts.
            config.getSpec().load(file(config));
            LOADED.put(config, Files.readString(file(config)));
            modBus.post(new ModConfigEvent.Loading(config));
        }
        if (client) {
            modBus.post(new RegisterKeyMappingsEvent(KEYS));
            modBus.post(new RegisterClientReloadListenersEvent(RELOAD_LISTENERS));
        }
        // Only the common setup event is posted here; Forge then also posts FMLClientSetupEvent or
        // FMLDedicatedServerSetupEvent for the running side.
        modBus.post(new FMLCommonSetupEvent());

        // In client mode the integrated server starts at launch here; in the game it starts only
        // when a singleplayer world is opened.
        server = client ? new IntegratedServer() : new MinecraftServer(true);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (client) {
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(CLIENT_COMMANDS));
            ForgeClient.start();
        }
        System.out.println("[Host] Forge " + mode + " ready; console permission level " + level
                + ". Type a command (e.g. furiamemory), \"level N\" or \"stop\".");
    }

    /** One console line; false once the server has stopped. */
    public static boolean line(String line) throws IOException {
        line = line.trim();
        reloadChangedConfigs();
        if (line.isEmpty()) {
            return true;
        }
        if (FMLEnvironment.dist == Dist.CLIENT && ForgeClient.command(line)) {
            return true;
        }
        if (line.equals("stop")) {
            // Only ServerStoppedEvent is posted here; the game posts ServerStoppingEvent before
            // it.
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            return false;
        }
        if (line.startsWith("level ")) {
            level = Integer.parseInt(line.substring(6).trim());
            System.out.println("[Host] Console permission level " + level);
            return true;
        }
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = new CommandSourceStack(server, level, System.out);
        try {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                try {
                    CLIENT_COMMANDS.execute(command, source);
                    return true;
                } catch (CommandSyntaxException notClientCommand) {
                    // Forge hands lines that are no client command on to the server.
                }
            }
            COMMANDS.execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
        return true;
    }

    /** Runs the registered resource-reload listeners, as a resource reload (F3+T) does. */
    public static void reloadResources() {
        for (PreparableReloadListener listener : RELOAD_LISTENERS) {
            if (listener instanceof ResourceManagerReloadListener simple) {
                // Only ResourceManagerReloadListener instances run, each given null as the
                // resource manager; a real reload runs every listener with the game's resource
                // manager.
                simple.m_6213_(null);
            }
        }
    }

    private static void reloadChangedConfigs() throws IOException {
        for (Map.Entry<ModConfig, String> entry : LOADED.entrySet()) {
            Path file = file(entry.getKey());
            if (Files.isRegularFile(file) && !Files.readString(file).equals(entry.getValue())) {
                entry.getKey().getSpec().load(file);
                entry.setValue(Files.readString(file));
                FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(entry.getKey()));
            }
        }
    }

    private static Path file(ModConfig config) {
        return FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
    }

    private static ModContainer mod(String id, Object version) {
        return new ModContainer(new IModInfo() {
            @Override
            public String getModId() {
                return id;
            }

            @Override
            public Object getVersion() {
                return version;
            }
        });
    }

    /** The classes of the mod's package on the classpath (folders or jars), as Forge's scan finds them. */
    private static List<Class<?>> scan() throws IOException, URISyntaxException {
        Set<String> names = new LinkedHashSet<>();
        String dir = PACKAGE.replace('.', '/');
        for (URL url : Collections.list(ForgeHost.class.getClassLoader().getResources(dir))) {
            if (url.getProtocol().equals("jar")) {
                for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    if (entry.getName().startsWith(dir + "/") && entry.getName().endsWith(".class")) {
                        names.add(entry.getName());
                    }
                }
            } else {
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(dir + "/" + root.relativize(p).toString().replace('\\', '/')));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                        ForgeHost.class.getClassLoader());
                if (type.isAnnotationPresent(Mod.class) || type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                    classes.add(type);
                }
            } catch (LinkageError | ClassNotFoundException notForThisHost) {
                // classes of other versions whose host classes are not here
            }
        }
        return classes;
    }
}
