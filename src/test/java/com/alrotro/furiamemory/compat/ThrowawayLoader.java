package com.alrotro.furiamemory.compat;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import standin.MixinHost;

/**
 * Test helper: the classes it owns are read from the class path, edited as ClassNodes and defined
 * here; every other class comes from the parent. A scenario class it owns runs against the edited
 * classes with plain Java code.
 */
public final class ThrowawayLoader extends ClassLoader {
    private final Predicate<String> owns;
    private final BiConsumer<String, ClassNode> edit;

    public ThrowawayLoader(Predicate<String> owns, BiConsumer<String, ClassNode> edit) {
        super(ThrowawayLoader.class.getClassLoader());
        this.owns = owns;
        this.edit = edit;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!owns.test(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type != null) return type;
            try {
                ClassNode node = MixinHost.read(name);
                edit.accept(name, node);
                byte[] bytes = MixinHost.write(node);
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** Runs a Callable scenario class inside this loader. */
    public Object run(Class<?> scenario) throws Exception {
        return ((Callable<?>) loadClass(scenario.getName()).getDeclaredConstructor().newInstance()).call();
    }

    /** An edit that merges each of these mixins (simple names in mixin.vanilla) into its @Mixin target. */
    public static BiConsumer<String, ClassNode> ducks(String... mixins) {
        return (name, node) -> {
            for (String mixin : mixins) {
                try {
                    String full = "com.alrotro.furiamemory.mixin.vanilla." + mixin;
                    if (MixinHost.target(full).equals(name)) merge(node, full);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /**
     * Duck-interface mixins only (accessors and @Unique state, no injections): adds the mixin's
     * interfaces, non-@Shadow fields and methods to the target and drops final from @Mutable
     * shadows, as applying it would.
     */
    public static void merge(ClassNode target, String... mixins) {
        for (String mixin : mixins) {
            ClassNode node;
            try {
                node = MixinHost.read(mixin);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            target.interfaces.addAll(node.interfaces);
            for (FieldNode field : node.fields) {
                if (!has(field.visibleAnnotations, "Shadow") && !has(field.invisibleAnnotations, "Shadow")) {
                    target.fields.add(field);
                } else if (has(field.visibleAnnotations, "Mutable") || has(field.invisibleAnnotations, "Mutable")) {
                    target.fields.stream().filter(f -> f.name.equals(field.name)).forEach(f -> f.access &= ~Opcodes.ACC_FINAL);
                }
            }
            for (MethodNode method : node.methods) {
                if (method.name.startsWith("<") || method.instructions.size() == 0) continue;
                method.instructions.forEach(insn -> {
                    if (insn instanceof FieldInsnNode f && f.owner.equals(node.name)) f.owner = target.name;
                    if (insn instanceof MethodInsnNode m && m.owner.equals(node.name)) m.owner = target.name;
                });
                target.methods.add(method);
            }
        }
    }

    private static boolean has(List<AnnotationNode> annotations, String name) {
        return annotations != null && annotations.stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/" + name + ";"));
    }
}
