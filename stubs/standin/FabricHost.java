/* Stand-in host launcher part: the Fabric 1.21.1 host for the fabricport classes (mode "fabric"). Not part of the mod. */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import com.alrotro.furiamemory.compat.FabricSectionPackTransform;
import com.alrotro.furiamemory.fabricport.FabricPort;
import com.alrotro.furiamemory.fabricport.client.SettingsKey;
import com.alrotro.furiamemory.fabricport.optimization.CompactTagMap;
import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.fabricport.optimization.SectionScratch;
import com.alrotro.furiamemory.fabricport.worldmemory.SmallMemory;
import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;
import com.google.common.collect.ImmutableMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1093;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2688;
import net.minecraft.class_2791;
import net.minecraft.class_2841;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3508;
import net.minecraft.class_357;
import net.minecraft.class_437;
import net.minecraft.class_7522;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Does the Fabric loader's part for Minecraft 1.21.1: the mod list, the mixin host's part for
 * PortGuard (the .fabricport. rules), the main entry point FabricPort and the client entry point
 * fabricport.client.SettingsKey, then console words:
 *   key NAME              press a registered key (e.g. key.furiamemory.settings)
 *   paused on|off         the game's paused state
 *   singleplayer on|off   a built-in server is running (singleplayer) or not
 *   tick [N]              N client ticks, 50 ms apart, each running END_CLIENT_TICK
 *   show | click LABEL | slide LABEL POSITION(0..1)   the open screen, as text
 *   wait SECONDS          let the background maintenance run
 *   helpers               the fabricport mixin handlers' helpers on stand-in objects (not run for a mixin PortGuard skipped)
 *   section               FabricSectionPackTransform on the stand-in section-pack class, then the rewritten serialize run twice
 *                         (not run when PortGuard skipped SectionPackMixin)
 *   quit
 * Options: --mods id,id (mods present besides this one), --shared-targets class,class (targets of
 * other mixin configurations, for PortGuard.acceptTargets).
 */
public final class FabricHost {
    private FabricHost() {
    }

    public static void main(String... args) throws Exception {
        start(args);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit") || line.equals("exit")) break;
            if (!line.isEmpty() && !command(line)) System.out.println("[FabricHost] unknown: " + line);
        }
    }

    /** The loader's part up to the console. */
    public static void start(String... args) throws Exception {
        Set<String> others = new TreeSet<>();
        FabricLoader loader = FabricLoader.getInstance();
        loader.addMod("minecraft", "1.21.1");
        loader.addMod("furiamemory", "1.2.2");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--mods")) for (String id : args[i + 1].split(",")) loader.addMod(id, "1.0");
            if (args[i].equals("--shared-targets")) others.addAll(Arrays.asList(args[i + 1].split(",")));
        }
        PortGuardHost.run(PortGuardHost.ruled(true), others, true);
        new FabricPort().onInitialize();
        new SettingsKey().onInitializeClient();
        for (class_304 key : KeyBindingHelper.KEYS) System.out.println("[FabricHost] key " + key.name());
        System.out.println("[FabricHost] ready");
    }

    /** One console word; false when it is not one of the host's words. */
    public static boolean command(String line) throws Exception {
        String[] words = line.split("\\s+");
        Minecraft client = Minecraft.getInstance();
        switch (words[0]) {
            case "key" -> {
                for (class_304 key : KeyBindingHelper.KEYS) if (words.length > 1 && key.name().equals(words[1])) {
                    key.press();
                    System.out.println("[FabricHost] pressed " + words[1]);
                    return true;
                }
                System.out.println("[FabricHost] no key " + (words.length > 1 ? words[1] : ""));
            }
            case "paused" -> client.standinPaused = words.length > 1 && words[1].equals("on");
            case "singleplayer" -> client.standinSingleplayerServer = words.length > 1 && words[1].equals("on") ? new IntegratedServer() : null;
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    if (i > 0) Thread.sleep(50L);
                    ClientTickEvents.END_CLIENT_TICK.each(handler -> handler.onEndTick(client));
                }
                System.out.println("[FabricHost] " + count + " ticks (paused=" + client.method_1493() + ", singleplayer="
                        + client.method_1496() + "), screen: " + name(client.field_1755));
            }
            case "show" -> lines(client.field_1755).forEach(System.out::println);
            case "click" -> {
                class_339 widget = find(client.field_1755, line.substring(5).trim());
                if (widget != null) {
                    String label = widget.getMessage().getString();
                    widget.click();
                    System.out.println(widget.field_22763 ? "[FabricHost] clicked [" + label + "], screen: " + name(client.field_1755) : "[" + label + "] is inactive");
                }
            }
            case "slide" -> {
                int cut = line.lastIndexOf(' ');
                if (find(client.field_1755, line.substring(5, cut).trim()) instanceof class_357 slider) {
                    slider.method_25347(Double.parseDouble(line.substring(cut + 1)));
                    System.out.println("[" + slider.getMessage().getString() + "]");
                } else System.out.println("[FabricHost] no slider " + line.substring(5, cut).trim());
            }
            case "wait" -> {
                Thread.sleep(Long.parseLong(words[1]) * 1000L);
                System.out.println("[FabricHost] waited " + words[1] + " s; cache reset cooldown: " + PortableCore.cacheCooldownLeft()
                        + " s; cache entries: " + PortableCore.retainedEntries());
            }
            case "helpers" -> helpers().forEach(System.out::println);
            case "section" -> section().forEach(System.out::println);
            default -> {
                return false;
            }
        }
        return true;
    }

    private static String name(class_437 screen) {
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    /** The title, then what render drew, one line per row (top to bottom). */
    public static List<String> lines(class_437 screen) {
        List<String> out = new ArrayList<>();
        if (screen == null) {
            out.add("(no screen open)");
            return out;
        }
        out.add("== " + screen.method_25440().getString() + " (" + screen.getClass().getSimpleName() + ") ==");
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0.0F);
        Map<Integer, List<class_332.Drawn>> rows = new TreeMap<>();
        for (class_332.Drawn drawn : context.drawn) if (!drawn.text().isEmpty()) rows.computeIfAbsent(drawn.y(), y -> new ArrayList<>()).add(drawn);
        for (List<class_332.Drawn> row : rows.values()) {
            row.sort(Comparator.comparingInt(class_332.Drawn::x));
            StringBuilder text = new StringBuilder(" ");
            for (class_332.Drawn drawn : row) text.append(' ').append(drawn.text());
            out.add(text.toString());
        }
        return out;
    }

    /** The widget labelled {@code label}, else the first whose label starts with it (sliders and toggles show "label: value"). */
    public static class_339 find(class_437 screen, String label) {
        class_339 prefix = null;
        if (screen != null) for (class_339 widget : screen.method_25396()) {
            String text = widget.getMessage().getString();
            if (text.equals(label)) return widget;
            if (prefix == null && text.startsWith(label)) prefix = widget;
        }
        if (prefix == null) System.out.println("[FabricHost] no widget labelled \"" + label + "\"");
        return prefix;
    }

    /** "not run" with PortGuard's own row when it skipped the fabricport mixin {@code name} (simple name less "Mixin"), else null. */
    private static String skipped(String name) {
        for (String row : PortGuard.details(true)) if (row.startsWith(name + ": ")) return "not run, PortGuard skipped " + row;
        return null;
    }

    /** One line: what the helpers called by the mixin's handler give, or the skip PortGuard recorded. */
    private static String reach(String name, Supplier<String> helpers) {
        String skip = skipped(name);
        return skip != null ? skip : name + ": " + helpers.get();
    }

    /** Three equal values through one pool helper: the third is the second instance once pooled. */
    private static String pooled(Supplier<Object> value) {
        Object[] got = {value.get(), value.get(), value.get()};
        return "third equal value is the second instance " + (got[2] == got[1]);
    }

    /**
     * The helpers that the fabricport mixin handlers call, on stand-in objects, one line per mixin.
     * The handlers themselves are Mixin's to weave, so what only they do (ListMixin's trim, the
     * sparse inventory, the light copy and their counters) is not shown here.
     */
    static List<String> helpers() {
        List<String> out = new ArrayList<>();
        out.add(reach("StringPool", () -> pooled(() -> PortableCore.tag("stone", class_2519.method_23256("stone")))));
        out.add(reach("Compound", () -> {
            Map<String, class_2520> entries = new HashMap<>();
            for (String key : new String[]{"id", "Count", "Slot"}) entries.put(key, class_2519.method_23256(key));
            Map<String, class_2520> compacted = CompactTagMap.compact(new class_2487(entries).field_11515);
            return "key " + pooled(() -> PortableCore.key(new String("Count"))) + "; map " + compacted.getClass().getSimpleName()
                    + " with " + compacted.size() + " entries, equal " + compacted.equals(entries);
        }));
        out.add(reach("Resource", () -> pooled(() -> PortableCore.resource(new class_2960(new String("minecraft"), new String("stone")).field_13355))));
        out.add(reach("ModelVariant", () -> pooled(() -> PortableCore.variant(new String("facing=north")))));
        out.add(reach("StructurePosition", () -> pooled(() -> PortableCore.position(new class_2338(1, 64, 1)))));
        out.add(reach("BakedModelLists", () -> {
            class_1093 model = new class_1093(new ArrayList<>(List.of("quad")), new HashMap<>(Map.of("up", new ArrayList<>(List.of("quad")))));
            PortableCore.trim(8, model.field_5411);
            PortableCore.trimValues(8, model.field_5414);
            return PortableCore.expanded();
        }));
        String[] trims = {"StructurePalette", "StructureMetadata", "BlockModelLists", "MultipartLists", "WeightedVariant", "ItemOverrideLists"};
        int[] modules = {5, 7, 9, 10, 11, 12};
        for (int i = 0; i < trims.length; i++) {
            int module = modules[i];
            out.add(reach(trims[i], () -> {
                PortableCore.trim(module, new ArrayList<>(List.of(module)));
                return PortableCore.expanded();
            }));
        }
        Object lit = "lit";
        ImmutableMap<Object, Comparable<?>> off = ImmutableMap.of(lit, false, "facing", "north"), on = ImmutableMap.of(lit, true, "facing", "north");
        class_2688 first = new class_2688(off), second = new class_2688(on);
        first.method_28496(Map.of(off, first, on, second));
        out.add(reach("CompactStateNeighbors", () -> WorldMemory.stateEnabled()
                ? "state table " + WorldMemory.compact(first.field_24741).getClass().getSimpleName() : "state tables disabled"));
        out.add(reach("ImmutableStateProperties", () -> "equal property maps shared "
                + ((Object) SmallMemory.properties(ImmutableMap.of(lit, false, "facing", "north")) == SmallMemory.properties(off))));
        out.add(reach("SmallChunkMaps", () -> {
            class_2791 chunk = new class_2791();
            return SmallMemory.smallPrivate(chunk.field_34552).getClass().getSimpleName() + ", " + SmallMemory.small(chunk.field_34542).getClass().getSimpleName()
                    + ", " + SmallMemory.small(chunk.field_34543).getClass().getSimpleName() + "; small maps " + SmallMemory.chunkMaps();
        }));
        out.add(reach("UniformLightCopy", () -> {
            byte[] light = new byte[2048];
            Arrays.fill(light, (byte) 0x55);
            return "uniform nibble " + WorldMemory.uniform(light) + ", non-uniform " + WorldMemory.uniform(new byte[2047]) + "; " + WorldMemory.stats();
        }));
        out.add("PortableCore: " + PortableCore.nbt() + " | " + PortableCore.expanded() + " | " + PortableCore.stats());
        return out;
    }

    /** Rewrites the stand-in section-pack class, loads it alone and serializes one section twice with the rewritten method. */
    static List<String> section() throws Exception {
        List<String> out = new ArrayList<>();
        String skip = skipped("SectionPack");
        if (skip != null) return List.of(skip);
        String name = "net.minecraft.class_2841";
        ClassNode node = PortGuardHost.node(name);
        boolean changed = FabricSectionPackTransform.transform(node);
        out.add("FabricSectionPackTransform.transform: " + changed);
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        byte[] bytes = writer.toByteArray();
        Class<?> rewritten = PortGuardHost.defining(name, bytes).loadClass(name);
        List<String> palette = List.of("air", "stone", "dirt", "granite");
        int[] indexes = new int[4096];
        Random random = new Random(7);
        for (int i = 0; i < indexes.length; i++) indexes[i] = random.nextInt(palette.size());
        class_2841<String> original = new class_2841<>(palette, new class_3508(4, 4096, indexes));
        class_7522.class_6562<String> expected = original.method_44345(palette::indexOf, new class_2841.class_6563(4));
        long[] expectedData = expected.storage().orElseThrow().toArray();
        Object container = rewritten.getConstructor(List.class, net.minecraft.class_6490.class).newInstance(palette, new class_3508(4, 4096, indexes));
        for (int run = 1; run <= 2; run++) {
            long before = SectionScratch.reused();
            class_7522.class_6562<?> result = (class_7522.class_6562<?>) rewritten.getMethod("method_44345", net.minecraft.class_2359.class, class_2841.class_6563.class)
                    .invoke(container, (net.minecraft.class_2359<String>) palette::indexOf, new class_2841.class_6563(4));
            out.add("serialize run " + run + ": scratch array reused " + (SectionScratch.reused() - before) + ", same packed data as the original method "
                    + Arrays.equals(expectedData, result.storage().orElseThrow().toArray()) + ", palette " + result.paletteEntries());
        }
        return out;
    }
}
