/* Stand-in host launcher part: the mixin host's part for furiamemory.mixins.json (config plugin and post-apply transforms on real class bytes). Not part of the mod. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Reads the mod's mixin config, creates the config plugin it names and asks it about every mixin of
 * the running dist (target from the mixin's own @Mixin). For each mixin it lets through, the target
 * stand-in's bytes go through preApply/postApply as a ClassNode; the line tells whether that changed
 * the class. The mixins themselves are not applied (that needs the real game).
 */
public final class MixinHost {
    public static final String CONFIG = "furiamemory.mixins.json";

    private MixinHost() {
    }

    /** Called by ForgeHost before the mod is constructed; dist is "client" or "server". */
    public static void run(String dist) throws Exception {
        decide(dist, System.out::println);
    }

    /** One line per mixin of the dist: "Mixin -> target: apply[, postApply changed|unchanged]" or ": skip". */
    public static void decide(String dist, Consumer<String> out) throws Exception {
        JsonObject config;
        try (InputStream in = resource(CONFIG)) {
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString())
                .getDeclaredConstructor().newInstance();
        plugin.onLoad(pkg);
        List<String> mixins = new ArrayList<>();
        for (String key : new String[] {"mixins", dist.equals("client") ? "client" : "server"}) {
            if (config.has(key)) {
                for (JsonElement name : config.getAsJsonArray(key)) {
                    mixins.add(pkg + "." + name.getAsString());
                }
            }
        }
        out.accept("[MixinHost] " + CONFIG + ": plugin " + plugin.getClass().getSimpleName() + ", " + mixins.size()
                + " mixins for the " + dist);
        for (String mixin : mixins) {
            String target = target(mixin);
            String line = "[MixinHost] " + mixin.substring(pkg.length() + 1) + " -> " + target + ": ";
            if (!plugin.shouldApplyMixin(target, mixin)) {
                out.accept(line + "skip");
                continue;
            }
            ClassNode node = read(target);
            byte[] before = write(node);
            plugin.preApply(target, node, mixin, null);
            plugin.postApply(target, node, mixin, null);
            out.accept(line + "apply, postApply " + (Arrays.equals(before, write(node)) ? "unchanged" : "changed the class"));
        }
    }

    /** The first target of the mixin's @Mixin annotation (class value or targets string). */
    public static String target(String mixin) throws IOException {
        ClassNode node = read(mixin);
        List<AnnotationNode> annotations = new ArrayList<>();
        if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
        if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                Object value = ((List<?>) annotation.values.get(i + 1)).get(0);
                if (annotation.values.get(i).equals("value")) return ((Type) value).getClassName();
                if (annotation.values.get(i).equals("targets")) return ((String) value).replace('/', '.');
            }
        }
        throw new IllegalStateException(mixin + " has no @Mixin target");
    }

    /** The class's bytes as the class path holds them, as a tree. */
    public static ClassNode read(String className) throws IOException {
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    public static byte[] write(ClassNode node) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = MixinHost.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("not on the class path: " + name);
        return in;
    }
}
