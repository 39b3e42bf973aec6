package com.alrotro.furiamemory.compat;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Runtime transform of {@code DataLayer.copy()} for LightCopyMixin.
 *
 * Looks for the construction {@code new DataLayer((byte[]) this.data.clone())}, i.e.
 * {@code NEW DataLayer} {@code DUP} {@code ALOAD 0} {@code GETFIELD data} {@code INVOKEVIRTUAL clone}
 * {@code CHECKCAST [B} {@code INVOKESPECIAL DataLayer.<init>([B)V}, and rewrites it in place to
 * {@code INVOKESTATIC LightCopy.copy([B)DataLayer} on {@code this.data}.
 *
 * The class is left untouched unless the data field, the public {@code (I)V} and {@code ([B)V}
 * constructors and a {@code copy()} without try/catch blocks are present and exactly one such
 * construction is found.
 */
public final class LightCopyTransform implements Opcodes {

    private static final String DATA_LAYER = "net/minecraft/world/level/chunk/DataLayer";
    private static final String LIGHT_COPY = "com/alrotro/furiamemory/optimization/LightCopy";

    private static boolean call(AbstractInsnNode n, int opcode, String owner, String name, String desc) {
        return n instanceof MethodInsnNode i && i.getOpcode() == opcode
                && i.owner.equals(owner) && i.name.equals(name) && i.desc.equals(desc);
    }

    public static boolean transform(ClassNode cn) {
        // Any other class returns false and is not changed.
        if (!DATA_LAYER.equals(cn.name)) return false;

        // find the data field (f_62551_ / data), the public constructors and copy()
        String dataField = null;
        boolean hasInitI = false, hasInitA = false;
        MethodNode copy = null;
        for (FieldNode f : cn.fields) {
            // Either the mapped or the intermediary name is accepted. A static byte[] with that
            // name is ignored.
            if (f.desc.equals("[B") && (f.name.equals("data") || f.name.equals("f_62551_"))
                    && (f.access & ACC_STATIC) == 0) {
                dataField = f.name; // instance byte[]
            }
        }
        for (MethodNode m : cn.methods) {
            if (m.name.equals("<init>") && (m.access & ACC_PUBLIC) != 0) {
                if (m.desc.equals("(I)V")) hasInitI = true;
                if (m.desc.equals("([B)V")) hasInitA = true;
            }
            if ((m.name.equals("copy") || m.name.equals("m_62569_"))
                    && m.desc.equals("()Lnet/minecraft/world/level/chunk/DataLayer;")) {
                copy = m;
            }
        }
        // All four must be present, otherwise the class is left as is.
        if (dataField == null || !hasInitI || !hasInitA || copy == null) return false;
        if (!copy.tryCatchBlocks.isEmpty()) return false; // only methods without try/catch blocks

        // find the unique NEW DataLayer followed by the exact this.data.clone() construction
        AbstractInsnNode newInsn = null;
        AbstractInsnNode[] match = null;
        // The loop only records matches and all edits come after it. Every early return therefore
        // leaves copy() unchanged.
        for (AbstractInsnNode insn : copy.instructions) {
            if (!(insn instanceof TypeInsnNode t) || t.getOpcode() != NEW || !t.desc.equals(DATA_LAYER)) continue;
            // collect the six real instructions after this NEW
            AbstractInsnNode[] w = new AbstractInsnNode[7];
            w[0] = insn;
            boolean ok = true;
            for (int i = 1; i < 7; i++) {
                w[i] = w[i - 1].getNext();
                // Negative opcodes are labels, line numbers and frames. One inside the window
                // fails the match, so the seven instructions must be adjacent.
                if (w[i] == null || w[i].getOpcode() < 0) { ok = false; break; }
            }
            if (!ok) continue;
            // [1] DUP  [2] ALOAD 0  [3] GETFIELD data  [4] INVOKEVIRTUAL [B.clone()
            // [5] CHECKCAST [B  [6] INVOKESPECIAL DataLayer.<init>([B)V
            if (w[1].getOpcode() == DUP
                    && w[2] instanceof VarInsnNode v0 && v0.getOpcode() == ALOAD && v0.var == 0
                    && w[3] instanceof FieldInsnNode f && f.getOpcode() == GETFIELD && f.owner.equals(DATA_LAYER)
                    && f.name.equals(dataField) && f.desc.equals("[B")
                    && call(w[4], INVOKEVIRTUAL, "[B", "clone", "()Ljava/lang/Object;")
                    && w[5] instanceof TypeInsnNode c && c.getOpcode() == CHECKCAST && c.desc.equals("[B")
                    && call(w[6], INVOKESPECIAL, DATA_LAYER, "<init>", "([B)V")) {
                if (newInsn != null) return false;   // 2+ matching sites → don't touch
                newInsn = insn;
                match = new AbstractInsnNode[] {w[0], w[1], w[2], w[3], w[4], w[5], w[6]};
            }
        }
        if (newInsn == null) return false;  // no matching site → untouched

        // remove NEW, DUP, clone() and CHECKCAST; ALOAD 0 / GETFIELD stay and feed the static call
        // that replaces the constructor: INVOKESTATIC LightCopy.copy([B)DataLayer.
        copy.instructions.remove(match[0]); // NEW
        copy.instructions.remove(match[1]); // DUP
        copy.instructions.remove(match[4]); // clone()
        copy.instructions.remove(match[5]); // CHECKCAST [B
        // Stack check: the old sequence ended with one DataLayer reference and peaked at 3 slots
        // (NEW, DUP, array). Now the ALOAD/GETFIELD array goes straight into the static call,
        // which also leaves one DataLayer, and the peak drops to 1.
        copy.instructions.set(match[6], new MethodInsnNode(INVOKESTATIC, LIGHT_COPY,
                "copy", "([B)L" + DATA_LAYER + ";", false)); // LightCopy.copy(this.data)
        // This is the only path that returns true, after exactly one site was rewritten.
        return true;
    }
}
