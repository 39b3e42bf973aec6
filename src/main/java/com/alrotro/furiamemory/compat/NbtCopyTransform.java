/*
 * Rewrites the copy() method of the CompoundTag class so the copied map is built by
 * CompactTagMap.copyMapped instead of Maps.transformValues followed by Maps.newHashMap. apply
 * finds a single copy() method and rejects it if it has exception handlers or differs in any of
 * its eleven real instructions. It then swaps one call, drops the other and fixes the debug type
 * of local 1. after gates apply on the mixin name and reports the outcome or failure on the
 * console.
 */
package com.alrotro.furiamemory.compat;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NbtCopyTransform implements Opcodes {
    private static final String TARGET = "net/minecraft/nbt/CompoundTag";
    private static final String MIXIN =
            "com.alrotro.furiamemory.mixin.vanilla.CompoundTagCompactMixin";
    private static final String OWNER = "com/alrotro/furiamemory/optimization/CompactTagMap";

    /**
     * True only for a MethodInsnNode with the given opcode, owner, name and descriptor; any other
     * node type gives false.
     */
    private static boolean method(AbstractInsnNode node, int opcode, String owner, String name, String desc) {
        return node instanceof MethodInsnNode call && node.getOpcode() == opcode
                && call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(desc);
    }

    public static boolean apply(ClassNode target) {
        if (!TARGET.equals(target.name)) return false;
        MethodNode method = null;
        for (MethodNode candidate : target.methods) {
            if (!candidate.name.equals("copy") || !candidate.desc.equals("()Lnet/minecraft/nbt/CompoundTag;")) continue;
            // Two copy() methods with this descriptor abort instead of picking one.
            if (method != null) return false;
            method = candidate;
        }
        if (method == null || !method.tryCatchBlocks.isEmpty()) return false;

        // Only rewrite when copy() has exactly the expected instruction shape.
        AbstractInsnNode[] code = Arrays.stream(method.instructions.toArray())
                .filter(node -> node.getOpcode() >= 0).toArray(AbstractInsnNode[]::new);
        // Expected sequence: load this, read tags, an invokedynamic whose implementation handle
        // (bsmArgs[1]) is an interface call to Tag.copy, transformValues, newHashMap, store to
        // local 1, new CompoundTag, DUP, load local 1, the Map constructor, ARETURN.
        if (code.length != 11
                || !(code[0] instanceof VarInsnNode load) || load.getOpcode() != ALOAD || load.var != 0
                || !(code[1] instanceof FieldInsnNode field) || field.getOpcode() != GETFIELD
                || !field.owner.equals(TARGET) || !field.name.equals("tags")
                || !field.desc.equals("Ljava/util/Map;")
                || !(code[2] instanceof InvokeDynamicInsnNode lambda)
                || !lambda.name.equals("apply") || !lambda.desc.equals("()Lcom/google/common/base/Function;")
                || !lambda.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                || !lambda.bsm.getName().equals("metafactory") || lambda.bsmArgs.length != 3
                || !(lambda.bsmArgs[1] instanceof Handle handle) || handle.getTag() != Opcodes.H_INVOKEINTERFACE
                || !handle.getOwner().equals("net/minecraft/nbt/Tag") || !handle.getName().equals("copy")
                || !handle.getDesc().equals("()Lnet/minecraft/nbt/Tag;")
                || !method(code[3], INVOKESTATIC, "com/google/common/collect/Maps", "transformValues",
                "(Ljava/util/Map;Lcom/google/common/base/Function;)Ljava/util/Map;")
                || !method(code[4], INVOKESTATIC, "com/google/common/collect/Maps", "newHashMap",
                "(Ljava/util/Map;)Ljava/util/HashMap;")
                || !(code[5] instanceof VarInsnNode store) || store.getOpcode() != ASTORE || store.var != 1
                || !(code[6] instanceof TypeInsnNode construct) || construct.getOpcode() != NEW
                || !construct.desc.equals(TARGET) || code[7].getOpcode() != DUP
                || !(code[8] instanceof VarInsnNode returnLoad) || returnLoad.getOpcode() != ALOAD
                || returnLoad.var != 1
                || !method(code[9], INVOKESPECIAL, TARGET, "<init>", "(Ljava/util/Map;)V")
                || code[10].getOpcode() != ARETURN) return false;

        // copyMapped has the same descriptor as transformValues, so the stack is unchanged and its
        // result flows to the ASTORE once newHashMap is removed.
        method.instructions.set(code[3], new MethodInsnNode(INVOKESTATIC, OWNER, "copyMapped",
                "(Ljava/util/Map;Lcom/google/common/base/Function;)Ljava/util/Map;", false));
        // Local 1 now holds whatever Map copyMapped returns rather than a HashMap; the constructor
        // only needs a Map, so the call still matches.
        method.instructions.remove(code[4]);
        // Debug info may be absent; when present, local 1's declared HashMap type becomes Map to
        // agree with the stored value.
        if (method.localVariables != null) {
            for (LocalVariableNode local : method.localVariables) {
                if (local.index == 1 && local.desc.equals("Ljava/util/HashMap;")) {
                    local.desc = "Ljava/util/Map;";
                }
            }
        }
        return true;
    }

    public static void after(ClassNode target, String mixin) {
        // MIXIN is dot-separated, unlike the slash-separated internal names above, so it is
        // compared with the mixin class name as passed in.
        if (!MIXIN.equals(mixin)) return;
        try {
            System.out.println("[Furia Memory] NBT copy: " + (apply(target)
                    ? "applied" : "skipped (shape mismatch)"));
        } catch (RuntimeException | LinkageError failure) {
            System.err.println("[Furia Memory] NBT copy transform failed: "
                    + failure.getClass().getSimpleName());
        }
    }
}
