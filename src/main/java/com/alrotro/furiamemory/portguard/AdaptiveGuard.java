/*
 * Guards selected mixins by hashing the methods they target before the mixin runs and comparing
 * against a fresh hash afterwards. selector maps a mixin name to the watched method name, before
 * stores a snapshot, and conflict consumes it and compares. Calls must pair as before then
 * conflict for the same node and mixin; conflict with no stored baseline reports it as
 * unavailable.
 */
package com.alrotro.furiamemory.portguard;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/* Hashes the methods a guarded mixin targets before it is applied and reports a
   conflict when those methods no longer match the baseline afterwards. */
public final class AdaptiveGuard {
    private AdaptiveGuard() {}
    /**
     * Keyed by class node, then mixin name, then method name plus descriptor, with hex SHA-256
     * values; weak keys let entries go once a node is unreachable.
     */
    private static final Map<ClassNode, Map<String, Map<String, String>>> SNAPSHOTS = new WeakHashMap<>();

    /**
     * Null means the mixin is not guarded; mixins under a ".fabricport." package watch a different
     * method name.
     */
    static String selector(String mixin) {
        if (mixin.endsWith(".SectionPackMixin")) { return mixin.contains(".fabricport.") ? "method_44345" : "pack"; }
        if (mixin.endsWith(".CompoundTagCompactMixin")) { return "copy"; }
        if (mixin.endsWith(".SmallTickQueueMixin")) { return "<init>"; }
        if (mixin.endsWith(".RenderSelectionMixin")) { return mixin.contains(".fabricport.") ? "method_4707" : "getQuads"; }
        return null;
    }

    /**
     * Every overload with the selected name is written alone into a fresh class (flags 0, so
     * nothing is recomputed) and hashed; keys include the descriptor so overloads stay apart, and
     * finding none throws.
     */
    private static Map<String, String> snapshot(ClassNode node, String selected) throws Exception {
        TreeMap<String, String> result = new TreeMap<>();
        for (MethodNode method : node.methods) if (selected.equals(method.name)) {
            ClassWriter writer = new ClassWriter(0);
            writer.visit(node.version, node.access, node.name, null, node.superName, null);
            method.accept(writer.visitMethod(method.access, method.name, method.desc, method.signature,
                    method.exceptions == null ? null : method.exceptions.toArray(String[]::new)));
            writer.visitEnd();
            String key = method.name + method.desc;
            if (result.put(key, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(writer.toByteArray()))) != null)
                throw new IllegalStateException("duplicate method");
        }
        if (result.isEmpty()) throw new IllegalStateException("target method unavailable");
        return result;
    }

    public static synchronized void before(ClassNode node, String mixin) {
        String selected = selector(mixin);
        if (selected == null) return;
        try {
            // A failure here stores nothing, so the later conflict call reports the baseline as
            // unavailable.
            SNAPSHOTS.computeIfAbsent(node, ignored -> new HashMap<>()).put(mixin, snapshot(node, selected));
        } catch (Exception | LinkageError ignored) {}
    }

    public static synchronized String conflict(ClassNode node, String mixin) {
        String selected = selector(mixin);
        if (selected == null) return null;
        Map<String, Map<String, String>> byMixin = SNAPSHOTS.get(node);
        // The baseline is removed so it is used once; an emptied per-node map is dropped next.
        Map<String, String> before = byMixin == null ? null : byMixin.remove(mixin);
        if (byMixin != null && byMixin.isEmpty()) SNAPSHOTS.remove(node);
        if (before == null) return "adaptive guard: target baseline unavailable";
        try {
            // Equal maps mean the same overload set with byte-identical bodies.
            if (before.equals(snapshot(node, selected))) return null;
            return "adaptive guard: target method changed by another transformation (" + selected + ")";
        } catch (Exception | LinkageError ignored) {
            return "adaptive guard: target inspection failed";
        }
    }
}
