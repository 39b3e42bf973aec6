/*
 * Inspects and can patch ASM class trees so that a chunk's final block entity Map field starts as
 * an Object2ObjectOpenHashMap with initial capacity 4 instead of using the no-argument
 * constructor. mapSupported checks that the map class has a public (int) constructor. apply finds
 * the single constructor store of the field and checks its exact instruction shape. Callers first
 * run apply with false as a check only, then with true on the class being transformed, which is
 * the only case that edits bytecode.
 */
package com.alrotro.furiamemory.port.world;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ChunkCapacity implements Opcodes {
    public static final String MAP="it/unimi/dsi/fastutil/objects/Object2ObjectOpenHashMap";

    /**
     * Maps each of the two recognized owner class names to its field name; any other class gives
     * null, and apply then returns false.
     */
    private static String fieldName(String owner) {
        if(owner.equals("net/minecraft/class_2791")) return "field_34543";
        if(owner.equals("net/minecraft/world/level/chunk/ChunkAccess")) return "blockEntities";
        return null;
    }

    private static AbstractInsnNode next(AbstractInsnNode node) {
        if(node==null) return null;
        node=node.getNext();
        while(node!=null && node.getOpcode()<0) node=node.getNext();
        return node;
    }

    /**
     * Steps backward past pseudo-instructions such as labels, line numbers and frames, whose
     * opcode is negative, and returns the previous real instruction or null at the start.
     */
    private static AbstractInsnNode prev(AbstractInsnNode node) {
        if(node==null) return null;
        node=node.getPrevious();
        while(node!=null && node.getOpcode()<0) node=node.getPrevious();
        return node;
    }

    public static boolean mapSupported(ClassNode node) {
        if(node==null || !MAP.equals(node.name)) return false;
        // Requires the public one-int constructor that the rewritten call will target.
        return node.methods.stream().anyMatch(m -> m.name.equals("<init>") && m.desc.equals("(I)V") &&
                (m.access & ACC_PUBLIC)!=0);
    }

    // Looks for the single "this.field = new Object2ObjectOpenHashMap()" in a constructor and,
    // when apply is set, rewrites it to pass a small initial capacity.
    public static boolean apply(ClassNode node, boolean apply) {
        if(node==null) return false;
        String field = fieldName(node.name);
        if(field==null) return false;

        // Exactly one field with this name must exist, typed Map and declared final but not
        // static.
        long declarations = node.fields.stream().filter(f -> f.name.equals(field) &&
                f.desc.equals("Ljava/util/Map;") && (f.access & (ACC_STATIC|ACC_FINAL))==ACC_FINAL).count();
        if(declarations!=1L) return false;

        MethodNode init=null;
        MethodInsnNode ctor=null;
        int writes=0;
        for(MethodNode method:node.methods) {
            for(AbstractInsnNode raw:method.instructions.toArray()) {
                if(!(raw instanceof FieldInsnNode store) || store.getOpcode()!=PUTFIELD ||
                        !store.owner.equals(node.name) || !store.name.equals(field) ||
                        !store.desc.equals("Ljava/util/Map;")) continue;
                writes++;
                // A write to the field from any method other than a constructor makes apply return
                // false.
                if(!method.name.equals("<init>")) return false;
                // Walking back from the store must give ALOAD 0, NEW map, DUP and INVOKESPECIAL
                // <init>()V, which is the shape of this.field = new Object2ObjectOpenHashMap().
                AbstractInsnNode invoke=prev(raw);
                AbstractInsnNode dup=prev(invoke);
                AbstractInsnNode newInsn=prev(dup);
                AbstractInsnNode receiver=prev(newInsn);
                if(!(invoke instanceof MethodInsnNode call) || call.getOpcode()!=INVOKESPECIAL ||
                        !MAP.equals(call.owner) || !call.name.equals("<init>") || !call.desc.equals("()V") ||
                        call.itf || dup==null || dup.getOpcode()!=DUP || !(newInsn instanceof TypeInsnNode type) ||
                        newInsn.getOpcode()!=NEW || !MAP.equals(type.desc) ||
                        !(receiver instanceof VarInsnNode load) || load.getOpcode()!=ALOAD || load.var!=0) return false;
                // A label or frame between the load and the store could be a branch target, so the
                // sequence must run straight through; line number nodes are still allowed.
                for(AbstractInsnNode cursor=receiver.getNext();cursor!=raw;cursor=cursor.getNext())
                    if(cursor instanceof LabelNode || cursor instanceof FrameNode) return false;
                // A second matching store is rejected rather than patching only one of them.
                if(ctor!=null) return false;
                init=method;
                ctor=call;
            }
        }
        if(ctor==null || writes!=1) return false;
        if(apply) {
            // Pushing 4 just before the call turns the stack from this, map, map into this, map,
            // map, 4, which the (I)V constructor consumes; the peak depth goes from 3 to 4, hence
            // maxStack plus one.
            init.instructions.insertBefore(ctor, new InsnNode(ICONST_4));
            ctor.desc="(I)V";
            init.maxStack=init.maxStack+1;
        }
        return true;
    }
}
