/*
 * Rewrites the LevelChunkTicks constructors so the tick PriorityQueue and the per-position hash
 * set start with a small capacity. apply visits the no-argument and List constructors; patch and
 * patchSet each look for exactly one NEW, DUP, GETSTATIC, INVOKESPECIAL, PUTFIELD sequence, insert
 * a size argument before the static load and widen the constructor descriptor. In the List
 * constructor the size is computed at run time by initialCapacity or initialSetSize; otherwise it
 * is a constant. conflict lists mods the queue mixin yields to.
 */
package com.alrotro.furiamemory.portguard;

import java.util.List;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class CapacityPort implements Opcodes {
    public static final String MIXIN =
            "com.alrotro.furiamemory.worldmixins.SmallTickQueueMixin";

    /* Reports the first loaded mod the tick queue mixin yields to. */
    public static String conflict(String mixin, Predicate<String> loaded) {
        // Only the simple mixin name matches here.
        if (!mixin.equals("SmallTickQueueMixin")) return null;
        // Ids are checked in this order, so the first loaded one is reported.
        for (String id : new String[] {"modernfix", "lithium", "radium", "moonrise", "canary", "c2me"})
            if (loaded.test(id)) return "Compatibility: " + id;
        return null;
    }

    /* These initial sizes are capacity hints only; an empty pending list gets the smaller size. */
    public static int initialCapacity(List<?> pending) {
        // A null or non-empty list keeps 11; only a non-null empty list gets 3.
        return pending != null && pending.isEmpty() ? 3 : 11;
    }

    public static int initialSetSize(List<?> pending) {
        // Same rule as above: empty gives 4, null or non-empty gives 16.
        return pending != null && pending.isEmpty() ? 4 : 16;
    }

    /**
     * Skips labels, line numbers and frames (negative opcodes) so the patterns see only real
     * instructions; returns null past the end.
     */
    private static AbstractInsnNode next(AbstractInsnNode n) {
        do { n = n.getNext(); } while (n != null && n.getOpcode() < 0);
        return n;
    }
    /**
     * Returns false when the pattern is absent or found more than once, leaving the method
     * untouched.
     */
    private static boolean patch(ClassNode node, MethodNode init, boolean hasList) {
        MethodInsnNode matchedCall = null; AbstractInsnNode anchor = null;
        for (AbstractInsnNode cursor = init.instructions.getFirst(); cursor != null; cursor = cursor.getNext()) {
            if (!(cursor instanceof TypeInsnNode type) || cursor.getOpcode() != NEW || !type.desc.equals("java/util/PriorityQueue")) continue;
            AbstractInsnNode dup = next(cursor);
            if (dup == null || dup.getOpcode() != DUP) continue;
            AbstractInsnNode load = next(dup);
            if (!(load instanceof FieldInsnNode field) || load.getOpcode() != GETSTATIC
                    || !field.owner.equals("net/minecraft/world/ticks/ScheduledTick") || !field.name.equals("DRAIN_ORDER")
                    || !field.desc.equals("Ljava/util/Comparator;")) continue;
            AbstractInsnNode call = next(load);
            if (!(call instanceof MethodInsnNode initCall)
                    || call.getOpcode() != INVOKESPECIAL || !initCall.owner.equals("java/util/PriorityQueue")
                    || !initCall.name.equals("<init>") || !initCall.desc.equals("(Ljava/util/Comparator;)V")) continue;
            AbstractInsnNode store = next(call);
            if (!(store instanceof FieldInsnNode ref) || store.getOpcode() != PUTFIELD
                    || !ref.owner.equals(node.name) || !ref.name.equals("tickQueue") || !ref.desc.equals("Ljava/util/Queue;")) continue;
            // A second match makes the target ambiguous, so nothing is patched.
            if (matchedCall != null) return false;
            matchedCall = initCall; anchor = load;
        }
        if (matchedCall == null) return false;
        InsnList load = new InsnList();
        // Slot 1 is the List parameter of the (List) constructor; the static call turns it into
        // the capacity int.
        if (hasList) { load.add(new VarInsnNode(ALOAD, 1));
            load.add(new MethodInsnNode(INVOKESTATIC, "com/alrotro/furiamemory/portguard/CapacityPort", "initialCapacity", "(Ljava/util/List;)I", false)); }
        else load.add(new InsnNode(ICONST_3));
        // Inserting before the comparator load leaves the int below it, matching the argument
        // order of (int, Comparator).
        init.instructions.insertBefore(anchor, load);
        matchedCall.desc = "(ILjava/util/Comparator;)V";
        // The int stays on the stack through the comparator load, so the peak depth grows by one.
        init.maxStack = Math.max(init.maxStack + 1, 5);
        return true;
    }

    /**
     * Same scan as patch, for the ObjectOpenCustomHashSet stored in ticksPerPosition.
     */
    private static boolean patchSet(ClassNode node, MethodNode init, boolean hasList) {
        String type = "it/unimi/dsi/fastutil/objects/ObjectOpenCustomHashSet";
        String hashType = "Lit/unimi/dsi/fastutil/Hash$Strategy;";
        MethodInsnNode matchedCall = null; AbstractInsnNode anchor = null;
        for (AbstractInsnNode cursor = init.instructions.getFirst(); cursor != null; cursor = cursor.getNext()) {
            if (!(cursor instanceof TypeInsnNode allocation) || cursor.getOpcode() != NEW || !allocation.desc.equals(type)) continue;
            AbstractInsnNode dup = next(cursor);
            if (dup == null || dup.getOpcode() != DUP) continue;
            AbstractInsnNode load = next(dup);
            if (!(load instanceof FieldInsnNode hash) || load.getOpcode() != GETSTATIC
                    || !hash.owner.equals("net/minecraft/world/ticks/ScheduledTick") || !hash.name.equals("UNIQUE_TICK_HASH")
                    || !hash.desc.equals(hashType)) continue;
            AbstractInsnNode call = next(load);
            if (!(call instanceof MethodInsnNode initCall) || call.getOpcode() != INVOKESPECIAL
                    || !initCall.owner.equals(type) || !initCall.name.equals("<init>") || !initCall.desc.equals("(" + hashType + ")V")) continue;
            AbstractInsnNode store = next(call);
            if (!(store instanceof FieldInsnNode ref) || store.getOpcode() != PUTFIELD || !ref.owner.equals(node.name)
                    || !ref.name.equals("ticksPerPosition") || !ref.desc.equals("Ljava/util/Set;")) continue;
            if (matchedCall != null) return false;
            matchedCall = initCall; anchor = load;
        }
        if (matchedCall == null) return false;
        InsnList load = new InsnList();
        if (hasList) { load.add(new VarInsnNode(ALOAD, 1));
            load.add(new MethodInsnNode(INVOKESTATIC, "com/alrotro/furiamemory/portguard/CapacityPort", "initialSetSize", "(Ljava/util/List;)I", false)); }
        else load.add(new InsnNode(ICONST_4));
        // The load factor is needed because the widened constructor takes (int, float, Strategy).
        load.add(new LdcInsnNode(0.75F));
        init.instructions.insertBefore(anchor, load);
        matchedCall.desc = "(IF" + hashType + ")V";
        // Both the int and the float sit under the strategy, adding two stack slots.
        init.maxStack += 2;
        return true;
    }

    /**
     * Example: if both constructors match both patterns, the result is "Applied (small tick
     * queues: 2, tick sets: 2)".
     */
    public static String apply(ClassNode node) {
        if (!node.name.equals("net/minecraft/world/ticks/LevelChunkTicks")) return "Skipped: wrong target";
        int queues = 0, sets = 0;
        for (MethodNode init : node.methods) {
            boolean empty = init.desc.equals("()V"), copy = init.desc.equals("(Ljava/util/List;)V");
            if (!init.name.equals("<init>") || !(empty || copy)) continue;
            // hasList is true only for the (List) constructor, which is the one that has a slot-1
            // argument.
            if (patch(node, init, !empty)) queues++;
            if (patchSet(node, init, !empty)) sets++;
        }
        return queues + sets == 0
                ? "Skipped: tick storage shape mismatch"
                : "Applied (small tick queues: " + queues + ", tick sets: " + sets + ")";
    }
}
