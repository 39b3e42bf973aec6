/* Stand-in host launcher part: the NeoForge 21.1 host for the NeoForge-version classes (mode "neo"). Not part of the mod. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.alrotro.furiamemory.FuriaConfig;
import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Does the NeoForge client's part: the mixin host's part for PortGuard, the mod bus and the game bus
 * (the real net.neoforged bus), the @EventBusSubscriber classes of mod id furiamemory registered on the
 * bus and for the dist their annotation names, RegisterKeyMappingsEvent, then console words:
 *   key NAME              press a registered key (e.g. key.furiamemory.settings)
 *   paused on|off         the game's paused state
 *   singleplayer on|off   a built-in server is running (singleplayer) or not
 *   tick [N]              N client ticks, 50 ms apart, each posting ClientTickEvent.Post on the game bus
 *   show | click LABEL | slide LABEL POSITION(0..1) | scroll DELTA   the open screen, as text (standin.Screens)
 *   quit
 * Options: --mods id,id (mods present besides this one), --shared-targets class,class (targets of
 * other mixin configurations, for PortGuard.acceptTargets).
 */
public final class NeoHost {
    private static IEventBus gameBus;
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    private NeoHost() {
    }

    /** A NeoForge game has no Fabric loader: the host runs in a class loader of the same class path that hides net.fabricmc. */
    public static void main(String... args) throws Exception {
        ClassLoader own = NeoHost.class.getClassLoader();
        List<URL> urls = new ArrayList<>();
        if (own instanceof URLClassLoader loader) urls.addAll(Arrays.asList(loader.getURLs()));
        else for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Paths.get(entry).toUri().toURL());
        ClassLoader parent = own instanceof URLClassLoader ? own.getParent() : ClassLoader.getPlatformClassLoader();
        ClassLoader game = new URLClassLoader(urls.toArray(URL[]::new), parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("net.fabricmc.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        Thread.currentThread().setContextClassLoader(game);
        try {
            game.loadClass(NeoHost.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException failure) {
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    public static void run(String... args) throws Exception {
        Set<String> others = new TreeSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--mods")) LoadingModList.MODS.addAll(Arrays.asList(args[i + 1].split(",")));
            if (args[i].equals("--shared-targets")) others.addAll(Arrays.asList(args[i + 1].split(",")));
        }
        PortGuardHost.run(PortGuardHost.ruled(false), others, false);
        // The common config the game loads from its config folder; the Neo screen saves its tuning into it.
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        FuriaConfig.SPEC.load(FMLPaths.CONFIGDIR.get().resolve("furiamemory-common.toml"));
        IEventBus modBus = BusBuilder.builder().build();
        gameBus = BusBuilder.builder().build();
        for (Class<?> type : subscribers("furiamemory", Dist.CLIENT)) {
            EventBusSubscriber.Bus bus = type.getAnnotation(EventBusSubscriber.class).bus();
            (bus == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
            System.out.println("[NeoHost] " + type.getName() + " registered on the " + bus + " bus");
        }
        KEYS.addAll(modBus.post(new RegisterKeyMappingsEvent()).mappings);
        for (KeyMapping key : KEYS) System.out.println("[NeoHost] key " + key.m_90860_() + " (" + key.m_90858_() + ")");
        System.out.println("[NeoHost] ready");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit") || line.equals("exit")) break;
            if (!line.isEmpty() && !command(line)) System.out.println("[NeoHost] unknown: " + line);
        }
    }

    /** One console word; false when it is not one of the host's words. */
    public static boolean command(String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "key" -> {
                for (KeyMapping key : KEYS) if (words.length > 1 && key.m_90860_().equals(words[1])) {
                    key.standinPress();
                    System.out.println("[NeoHost] pressed " + words[1]);
                    return true;
                }
                System.out.println("[NeoHost] no key " + (words.length > 1 ? words[1] : ""));
            }
            default -> {
                return Screens.word("NeoHost", line, () -> gameBus.post(new ClientTickEvent.Post()));
            }
        }
        return true;
    }

    /** The classes annotated with @EventBusSubscriber(modid) whose dists include the given one, as FML finds them in the mod's files. */
    static List<Class<?>> subscribers(String modId, Dist dist) throws Exception {
        ClassLoader loader = NeoHost.class.getClassLoader();
        List<Class<?>> found = new ArrayList<>();
        for (URL root : Collections.list(loader.getResources("com/alrotro/furiamemory"))) {
            if (!root.getProtocol().equals("file")) continue;
            Path base = Paths.get(root.toURI()).getParent().getParent().getParent();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(Paths.get(root.toURI()))) {
                files = walk.filter(path -> path.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : files) {
                ClassNode node = new ClassNode();
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                boolean annotated = false;
                if (node.visibleAnnotations != null) for (AnnotationNode annotation : node.visibleAnnotations)
                    annotated |= annotation.desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;");
                if (!annotated) continue;
                Class<?> type = Class.forName(base.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""), false, loader);
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(dist)) found.add(type);
            }
        }
        return found;
    }
}
