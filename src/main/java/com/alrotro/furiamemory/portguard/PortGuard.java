/*
 * Decides, for each Mixin class, whether it may be applied, and records the outcome. Guard rules
 * are loaded once from a properties resource when the class initializes. shouldApplyMixin rejects
 * a mixin that has no rules or whose work overlaps a loaded mod. It also rejects one whose target
 * class lacks the fields or methods its rules name. The target's shape comes from Mixin's bytecode
 * provider, or from raw class-file parsing as a fallback. Each mixin's state goes into STATES,
 * which postApply updates after application and summary and details report from.
 */
package com.alrotro.furiamemory.portguard;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class PortGuard implements IMixinConfigPlugin {
    /**
     * A field or method identified by name plus JVM descriptor; record equality lets a HashSet
     * merge identical pairs.
     */
    record Member(String name, String desc) {
    }

    /**
     * The field and method sets of one class, as read by parse or readTarget.
     */
    record Shape(Set<Member> fields, Set<Member> methods) {
    }

    private static final String PREFIX = "[Furia Memory/PortGuard] ";
    /**
     * Keys are full mixin class names and values are guard rule strings for mismatch; if the
     * resource is missing this stays empty, so every mixin is skipped with "no guard rules".
     */
    private static final Properties RULES = new Properties();
    /**
     * Maps full mixin names to state text; summary classifies by the "Applied" and "Skipped"
     * prefixes, so "Eligible" still counts as pending until postApply runs.
     */
    private static final ConcurrentMap<String, String> STATES = new ConcurrentHashMap<>();
    /**
     * Caches mod presence per id; if the lookup throws, computeIfAbsent stores nothing and the
     * exception reaches shouldApplyMixin, which skips the mixin.
     */
    private static final ConcurrentMap<String, Boolean> MODS = new ConcurrentHashMap<>();
    private static final String[] KNOWN = {"ferritecore", "lithium", "radium", "moonrise", "c2me", "modernfix",
            "leanobject", "lean_object", "datastructium", "starlight", "phosphor"};
    static {
        // A null stream means the resource is absent, which is reported but not thrown so class
        // initialization still succeeds.
        try (InputStream input = PortGuard.class.getResourceAsStream("/furiamemory-portguard.properties")) {
            if (input != null) RULES.load(input);
            else System.err.println(PREFIX + "Missing rules; optional modules will be skipped");
        } catch (IOException error) {
            System.err.println(PREFIX + error);
        }
    }

    private static boolean loaded(String id) {
        return MODS.computeIfAbsent(id, mod -> {
            try {
                // Loaders are found by name so neither API is needed on the classpath;
                // ClassNotFoundException here is the signal to try NeoForge.
                Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
                Object instance = loader.getMethod("getInstance").invoke(null);
                return (Boolean) loader.getMethod("isModLoaded", String.class).invoke(instance, mod);
            } catch (ClassNotFoundException ignored) {
                // Not running on Fabric; fall back to the NeoForge mod list
                try {
                    Class<?> loading = Class.forName("net.neoforged.fml.loading.LoadingModList");
                    Object list = loading.getMethod("get").invoke(null);
                    // On NeoForge a mod counts as loaded when a mod file with that id exists.
                    return loading.getMethod("getModFileById", String.class).invoke(list, mod) != null;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    throw new IllegalStateException("NeoForge mod list unavailable", error);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                throw new IllegalStateException("Fabric mod list unavailable", error);
            }
        });
    }

    /**
     * Returns a reason string or null, checking the rule sets in fixed order so the first non-null
     * reason wins. The built-in table is keyed by simple class name. For example, "ListMixin" with
     * modernfix absent and leanobject loaded yields "overlap with leanobject".
     */
    static String conflict(String mixin, Predicate<String> loaded) {
        String rule = ParityRules.conflict(mixin, loaded);
        if (rule != null) return rule;
        rule = CapacityPort.conflict(mixin, loaded);
        if (rule != null) return rule;
        rule = SectionPort.conflict(mixin, loaded);
        if (rule != null) return rule;
        rule = RenderPatch.combinedConflict(mixin, loaded);
        if (rule != null) return rule;
        String[] labels = switch (mixin) {
            case "ResourceMixin", "ModelVariantMixin" -> new String[]{"modernfix", "leanobject", "lean_object",
                    "ferritecore"};
            case "CompoundMixin", "ListMixin",
                 "StringPoolMixin" -> new String[]{"modernfix", "leanobject", "lean_object", "datastructium"};
            case "BakedModelListsMixin", "BlockModelListsMixin", "MultipartListsMixin", "WeightedVariantMixin",
                 "ItemOverrideListsMixin" -> new String[]{"ferritecore", "modernfix"};
            case "ImmutableStatePropertiesMixin", "CompactStateNeighborsMixin" -> new String[]{"ferritecore", "lithium",
                    "radium", "modernfix"};
            case "SmallChunkMapsMixin", "SmallChunkOffsetsMixin" -> new String[]{"moonrise", "lithium", "radium",
                    "c2me"};
            case "UniformLightCopyMixin" -> new String[]{"moonrise", "starlight", "phosphor", "c2me"};
            case "LazyDataFixerMixin" -> new String[]{"modernfix"};
            default -> null;
        };
        // Labels are tested in array order, so the reason names the first loaded mod in the list.
        if (labels != null) for (String label : labels) if (loaded.test(label)) return "overlap with " + label;
        return null;
    }

    /**
     * Returns false so callers can return it directly as the apply decision; it overwrites any
     * earlier state for the mixin.
     */
    private static boolean skip(String mixin, String reason) {
        STATES.put(mixin, "Skipped: " + reason);
        System.err.println(PREFIX + "SKIP " + mixin + ": " + reason);
        return false;
    }

    /**
     * Counts only mixins listed in the rules, split by whether the name contains ".fabricport.".
     * For example, three Applied, one Skipped and two Eligible give loaded 3, blocked 1 and
     * pending 2.
     */
    public static String[] summary(boolean fabric) {
        int loaded = 0, skipped = 0, pending = 0;
        for (String mixin : RULES.stringPropertyNames()) {
            if (mixin.contains(".fabricport.") != fabric) continue;
            String state = STATES.getOrDefault(mixin, "Pending");
            if (state.startsWith("Applied")) loaded++;
            else if (state.startsWith("Skipped")) skipped++;
            else pending++;
        }
        return new String[]{"Compatibility - loaded: " + Integer.toString(loaded),
                "Compatibility - blocked: " + Integer.toString(skipped), "Compatibility - pending: " + Integer.toString(pending),
                "Loaded does not mean in use."};
    }

    public static List<String> details(boolean fabric) {
        return ParityRules.details(RULES, STATES, fabric);
    }


    // Minimal class file reader: collects only the names and descriptors of fields and methods
    static Shape parse(InputStream input) throws IOException {
        // The header is the magic number followed by minor and major versions, and both versions
        // are ignored.
        DataInputStream stream = new DataInputStream(new BufferedInputStream(input));
        if (stream.readInt() != 0xCAFEBABE) throw new IOException("not a class file");
        stream.readUnsignedShort();
        stream.readUnsignedShort();
        // The count is one more than the number of usable entries because index 0 is unused; only
        // UTF-8 entries are kept, and other slots stay null.
        int pool = stream.readUnsignedShort();
        String[] strings = new String[pool];
        for (int i = 1; i < pool; i++) {
            int tag = stream.readUnsignedByte();
            switch (tag) {
                case 1 -> strings[i] = stream.readUTF();
                // Each non-UTF-8 tag is skipped by its fixed payload size from the class file
                // format, and an unknown tag aborts because later offsets would be wrong.
                case 7, 8, 16, 19, 20 -> stream.skipNBytes(2L);
                case 3, 4, 9, 10, 11, 12, 17, 18 -> stream.skipNBytes(4L);
                case 5, 6 -> {
                    // long and double entries take two constant pool slots
                    stream.skipNBytes(8L);
                    // The extra increment consumes the second slot, keeping later indexes aligned
                    // with the pool.
                    i++;
                }
                case 15 -> stream.skipNBytes(3L);
                default -> throw new IOException("unknown constant pool tag " + tag);
            }
        }
        // access flags, this class, super class, then the interface list
        stream.skipNBytes(6L);
        // Each interface entry is a 2-byte index, so the list is skipped as count times two.
        stream.skipNBytes(2L * stream.readUnsignedShort());
        // Fields precede methods in the class file, and Java evaluates arguments left to right, so
        // these two reads occur in the needed order.
        return new Shape(readMembers(stream, strings), readMembers(stream, strings));
    }

    /**
     * Each entry holds access flags, a name index and a descriptor index, followed by attributes
     * that are skipped whole; duplicate name-descriptor pairs collapse in the set.
     */
    private static Set<Member> readMembers(DataInputStream stream, String[] strings) throws IOException {
        Set<Member> members = new HashSet<>();
        int count = stream.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            stream.readUnsignedShort();
            String name = strings[stream.readUnsignedShort()], desc = strings[stream.readUnsignedShort()];
            members.add(new Member(name, desc));
            for (int a = 0, attributes = stream.readUnsignedShort(); a < attributes; a++) {
                stream.readUnsignedShort();
                // Attribute lengths are unsigned 32-bit values, so they are widened without sign
                // extension before skipping.
                stream.skipNBytes(Integer.toUnsignedLong(stream.readInt()));
            }
        }
        return members;
    }

    /**
     * First asks the Mixin service for a ClassNode, trying the two-argument getClassNode before
     * the one-argument form. Any reflective or runtime failure falls back to parsing the class
     * file found by this class's loader, then by the context loader.
     */
    private static Shape readTarget(String name) throws Exception {
        try {
            Object service = Class.forName("org.spongepowered.asm.service.MixinService").getMethod("getService")
                    .invoke(null);
            Object provider = Class.forName("org.spongepowered.asm.service.IMixinService").getMethod("getBytecodeProvider")
                    .invoke(service);
            Class<?> providerType = Class.forName("org.spongepowered.asm.service.IClassBytecodeProvider");
            Object node;
            try {
                node = providerType.getMethod("getClassNode", String.class, boolean.class).invoke(provider, name, false);
            } catch (NoSuchMethodException ignored) {
                node = providerType.getMethod("getClassNode", String.class).invoke(provider, name);
            }
            return new Shape(nodeMembers(node, "fields"), nodeMembers(node, "methods"));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Fall back to reading the raw class file from the class loaders
            String path = name.replace('.', '/') + ".class";
            for (ClassLoader loader : new ClassLoader[]{PortGuard.class.getClassLoader(), Thread.currentThread().getContextClassLoader()})
                if (loader != null) {
                    try (InputStream stream = loader.getResourceAsStream(path)) {
                        if (stream != null) return parse(stream);
                    }
                }
            // Reached when neither loader provides the bytes; shouldApplyMixin turns this into a
            // skip.
            throw new IOException("target bytecode unavailable");
        }
    }

    /**
     * Reads the public name and desc fields of each node in the named list reflectively.
     */
    private static Set<Member> nodeMembers(Object node, String name) throws ReflectiveOperationException {
        Set<Member> members = new HashSet<>();
        for (Object member : (List<?>) node.getClass().getField(name).get(node)) {
            String memberName = (String) member.getClass().getField("name").get(member), memberDesc = (String) member.getClass().getField("desc").get(member);
            members.add(new Member(memberName, memberDesc));
        }
        return members;
    }

    // Rules are "|"-separated entries of the form KIND:NAME:DESC, where KIND "F" means field and DESC may be empty
    static String mismatch(Shape shape, String rules) {
        // The -1 limit keeps empty entries, and these are skipped, so stray or trailing separators
        // are harmless.
        for (String rule : rules.split("\\|", -1)) {
            if (rule.isEmpty()) continue;
            // The limit of 3 leaves any further colons in DESC; any kind other than "F" is checked
            // against methods, so "M:tick:()V" fails with "missing method tick()V" when no such
            // method exists.
            String[] parts = rule.split(":", 3);
            // A malformed entry stops checking and rejects the mixin.
            if (parts.length != 3) return "invalid guard rule";
            Set<Member> members = parts[0].equals("F") ? shape.fields() : shape.methods();
            if (members.stream().noneMatch(
                    member -> member.name().equals(parts[1]) && (parts[2].isEmpty() || member.desc().equals(parts[2]))))
                return "missing " + (parts[0].equals("F") ? "field " : "method ") + parts[1] + parts[2];
        }
        return null;
    }

    public void onLoad(String root) {
    }

    public String getRefMapperConfig() {
        return null;
    }

    public List<String> getMixins() {
        return null;
    }

    public void acceptTargets(Set<String> current, Set<String> others) {
        guardTargets(current, others);
    }

    /**
     * Applies checks in order: rules must exist, no conflicting mod may be loaded, and the target
     * must match the rules. Only when all pass is the mixin marked Eligible and returned true. Any
     * exception or LinkageError becomes a skip carrying its type and message.
     */
    public boolean shouldApplyMixin(String target, String mixin) {
        // With no dot, lastIndexOf gives -1 and the whole name is used.
        String className = mixin.substring(mixin.lastIndexOf('.') + 1);
        String rules = RULES.getProperty(mixin);
        if (rules == null) return skip(mixin, "no guard rules");
        try {
            String reason = conflict(className, PortGuard::loaded);
            if (reason != null) return skip(mixin, reason);
            reason = mismatch(readTarget(target), rules);
            if (reason != null) return skip(mixin, reason);
            STATES.put(mixin, "Eligible");
        } catch (Exception | LinkageError error) {
            return skip(mixin, error.getClass().getSimpleName() + ": " + error.getMessage());
        }
        // Only reached for mixins that passed every check.
        TargetGuard.record(target, mixin);
        return true;
    }

    public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
        AdaptiveGuard.before(node, mixin);
    }

    /**
     * A reason from AdaptiveGuard marks the mixin Skipped even though it was just applied. The
     * three port mixins store their own apply result and return early, so the render and chunk-map
     * hooks run only for mixins marked "Applied".
     */
    public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
        String reason = AdaptiveGuard.conflict(node, mixin);
        if (reason != null) {
            skip(mixin, reason);
            return;
        }
        if ("com.alrotro.furiamemory.fabricport.worldmixins.SectionPackMixin".equals(mixin)) {
            STATES.put(mixin, FabricSectionPort.apply(node));
            return;
        }
        if (CapacityPort.MIXIN.equals(mixin)) {
            STATES.put(mixin, CapacityPort.apply(node));
            return;
        }
        if (SectionPort.MIXIN.equals(mixin)) {
            STATES.put(mixin, SectionPort.apply(node));
            return;
        }
        STATES.put(mixin, "Applied");
        RenderPatch.after(node, mixin);
        ChunkMapCapacity.after(node, mixin);
    }

    public static void runtimeFailure(String mixin, Throwable error) {
        skip(mixin, error.toString());
    }

    /**
     * STATES is passed along so TargetGuard can read or update mixin states.
     */
    public static void guardTargets(Set targets, Set conflicting) {
        TargetGuard.yieldTargets(targets, conflicting, STATES);
    }
}
