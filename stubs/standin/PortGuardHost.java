/* Stand-in host launcher part: the mixin host's part for portguard/PortGuard (no real mixin is applied). Not part of the mod. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.alrotro.furiamemory.portguard.PortGuard;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * For each mixin: shouldApplyMixin with the mixin's own @Mixin target, then acceptTargets with the
 * targets of the other configurations, then preApply/postApply on the stand-in target's class bytes
 * (one ClassNode per target, as Mixin shares it between the mixins of one class). A changed target is
 * written back and loaded in a throwaway class loader, so the JVM verifies the transformed bytes.
 */
public final class PortGuardHost {
    private PortGuardHost() {
    }

    /** The rules file's mixins of one side (fabric: the .fabricport. keys), sorted. */
    public static List<String> ruled(boolean fabric) throws IOException {
        Properties rules = new Properties();
        try (InputStream in = PortGuardHost.class.getResourceAsStream("/furiamemory-portguard.properties")) {
            if (in != null) rules.load(in);
        }
        List<String> names = new ArrayList<>();
        for (String name : new TreeSet<>(rules.stringPropertyNames())) if (name.contains(".fabricport.") == fabric) names.add(name);
        return names;
    }

    public static void run(List<String> mixins, Set<String> otherTargets, boolean fabric) throws IOException {
        try {
            ClassBytesService.install();
        } catch (ReflectiveOperationException failure) {
            System.out.println("[PortGuardHost] no Mixin bytecode provider: " + failure);
        }
        PortGuard plugin = new PortGuard();
        plugin.onLoad(mixins.isEmpty() ? "" : mixins.get(0).substring(0, mixins.get(0).lastIndexOf('.')));
        Map<String, List<String>> byTarget = new LinkedHashMap<>();
        for (String mixin : mixins) {
            for (String target : targets(mixin)) {
                boolean apply = plugin.shouldApplyMixin(target, mixin);
                System.out.println("[PortGuardHost] " + simple(mixin) + " -> " + target + ": " + (apply ? "eligible" : "skipped"));
                if (apply) byTarget.computeIfAbsent(target, t -> new ArrayList<>()).add(mixin);
            }
        }
        Set<String> mine = new TreeSet<>(byTarget.keySet());
        plugin.acceptTargets(mine, otherTargets);
        for (Map.Entry<String, List<String>> entry : byTarget.entrySet()) {
            String target = entry.getKey();
            if (!mine.contains(target)) continue;
            ClassNode node = node(target);
            byte[] before = bytes(node);
            for (String mixin : entry.getValue()) plugin.preApply(target, node, mixin, null);
            for (String mixin : entry.getValue()) plugin.postApply(target, node, mixin, null);
            byte[] after = bytes(node);
            if (!java.util.Arrays.equals(before, after)) System.out.println("[PortGuardHost] " + target + " transformed, " + verify(target, after));
        }
        for (String line : PortGuard.summary(fabric)) System.out.println(line);
        for (String line : PortGuard.details(fabric)) System.out.println(line);
    }

    private static String simple(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The @Mixin value classes and targets strings, read from the mixin's class file. */
    static List<String> targets(String mixin) throws IOException {
        ClassNode node = node(mixin);
        List<String> targets = new ArrayList<>();
        if (node.invisibleAnnotations != null) for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || annotation.values == null) continue;
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                Object name = annotation.values.get(i), value = annotation.values.get(i + 1);
                if (name.equals("value")) for (Object type : (List<?>) value) targets.add(((Type) type).getClassName());
                if (name.equals("targets")) for (Object target : (List<?>) value) targets.add(((String) target).replace('/', '.'));
            }
        }
        return targets;
    }

    static ClassNode node(String name) throws IOException {
        try (InputStream in = PortGuardHost.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new IOException("no class bytes for " + name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    private static byte[] bytes(ClassNode node) {
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** A child loader that defines the class {@code name} alone from {@code bytes}; everything else comes from the parent. */
    static ClassLoader defining(String name, byte[] bytes) {
        return new ClassLoader(PortGuardHost.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String requested, boolean resolve) throws ClassNotFoundException {
                if (!requested.equals(name)) return super.loadClass(requested, resolve);
                synchronized (getClassLoadingLock(requested)) {
                    Class<?> done = findLoadedClass(requested);
                    return done != null ? done : defineClass(requested, bytes, 0, bytes.length);
                }
            }
        };
    }

    /** Defines the transformed class alone in a child loader and links it, which runs the bytecode verifier. */
    static String verify(String name, byte[] bytes) {
        try {
            Class.forName(name, true, defining(name, bytes));
            return "bytes verified";
        } catch (Throwable error) {
            return "bytes rejected: " + error;
        }
    }
}
