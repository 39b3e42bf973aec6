/*
 * Gives the blockEntities map of ChunkAccess an initial capacity of 4 by turning its no-argument
 * Object2ObjectOpenHashMap constructor call into the int-capacity one. apply finds and patches the
 * single matching sequence; after is the hook for SmallChunkMapsMixin and logs when a patch was
 * made.
 */
package com.alrotro.furiamemory.portguard;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class ChunkMapCapacity implements Opcodes {
    private static final String TARGET = "net/minecraft/world/level/chunk/ChunkAccess";
    private static final String MAP = "it/unimi/dsi/fastutil/objects/Object2ObjectOpenHashMap";

    /**
     * Skips pseudo-instructions (negative opcodes) so only real instructions are compared; null at
     * the end.
     */
    private static AbstractInsnNode next(AbstractInsnNode n) {
        do { n = n.getNext(); } while (n != null && n.getOpcode() < 0);
        return n;
    }

    /* Applies only to this exact chunk-class field initializer. Returns 1 when
       patched and 0 otherwise; multiple candidates are rejected. */
    public static int apply(ClassNode node) {
        if (!TARGET.equals(node.name)) return 0;
        MethodNode init = null; MethodInsnNode matchedCall = null;
        for (MethodNode method : node.methods) {
            if (!method.name.equals("<init>")) continue;
            for (AbstractInsnNode cursor = method.instructions.getFirst(); cursor != null; cursor = cursor.getNext()) {
                if (!(cursor instanceof TypeInsnNode type) || cursor.getOpcode() != NEW || !MAP.equals(type.desc)) continue;
                AbstractInsnNode dup = next(cursor);
                if (dup == null || dup.getOpcode() != DUP) continue;
                AbstractInsnNode call = next(dup);
                if (!(call instanceof MethodInsnNode initCall)
                        || call.getOpcode() != INVOKESPECIAL || !MAP.equals(initCall.owner)
                        || !initCall.name.equals("<init>") || !initCall.desc.equals("()V")) continue;
                AbstractInsnNode store = next(call);
                if (!(store instanceof FieldInsnNode ref) || store.getOpcode() != PUTFIELD
                        || !ref.owner.equals(TARGET) || !ref.name.equals("blockEntities")
                        || !ref.desc.equals("Ljava/util/Map;")) continue;
                if (matchedCall != null) return 0;
                init = method; matchedCall = initCall;
            }
        }
        if (matchedCall == null) return 0;
        // The int goes right before the INVOKESPECIAL, after NEW and DUP, so it becomes the sole
        // constructor argument.
        init.instructions.insertBefore(matchedCall, new InsnNode(ICONST_4));
        matchedCall.desc = "(I)V";
        // One extra int slot is live at the call.
        init.maxStack++;
        return 1;
    }

    /**
     * A repeat call finds the descriptor already "(I)V", so no "()V" call matches, apply returns 0
     * and nothing is patched twice.
     */
    public static void after(ClassNode node, String mixin) {
        if (!"com.alrotro.furiamemory.worldmixins.SmallChunkMapsMixin".equals(mixin)) return;
        if (apply(node) == 1) System.out.println("[Furia Memory] Reduced initial block entity map capacity");
    }
}
