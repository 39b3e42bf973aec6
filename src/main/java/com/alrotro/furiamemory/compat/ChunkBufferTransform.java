/*
 * Rewrites the bytecode of the chunk buffer builder pack class so that its builders map is built
 * through LazyLayerMap.collect and the Map.values reads in its clear and discard methods go
 * through LazyLayerMap.allocatedValues. transform first checks the class against one exact
 * instruction shape: the one Map field, every access to it, the stream pipeline that fills it and
 * the allocator lambda. Any mismatch returns false before any instruction is replaced, so a
 * rejected class is left untouched. The prev, next and real helpers skip labels, line numbers and
 * frames, so matching depends only on executable instructions.
 */
package com.alrotro.furiamemory.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Implementing Opcodes lets opcode and handle-tag constants be used unqualified.
 */
public final class ChunkBufferTransform implements Opcodes {
    /**
     * Internal names use slashes, matching the owner and desc strings that ASM stores.
     */
    static final String PACK = "net/minecraft/client/renderer/ChunkBufferBuilderPack";
    static final String RT = "net/minecraft/client/renderer/RenderType";
    static final String BB = "com/mojang/blaze3d/vertex/BufferBuilder";
    /**
     * Target class of both rewritten calls, which are emitted as static calls with the descriptors
     * given in transform.
     */
    static final String LAZY = "com/alrotro/furiamemory/optimization/LazyLayerMap";

    /**
     * Routes the builders map of ChunkBufferBuilderPack through LazyLayerMap: the constructor's
     * Stream.collect and the Map.values calls in clearAll/discardAll are replaced, but only when
     * the class matches the expected bytecode shape exactly.
     */
    public static boolean transform(ClassNode cls) {
        if (!PACK.equals(cls.name)) return false;
        String fname = null;
        // Exactly one Map-typed field is allowed, and it must be both private and final; a second
        // Map field or a missing modifier rejects the class.
        for (FieldNode f : cls.fields) {
            if (f.desc.equals("Ljava/util/Map;")) {
                if (fname != null || (f.access & (ACC_PRIVATE | ACC_FINAL)) != (ACC_PRIVATE | ACC_FINAL)) return false;
                fname = f.name;
            }
        }
        if (fname == null || !name(fname, "builders", "f_108836_")) return false;
        MethodNode init = find(cls, "<init>", "()V");
        MethodNode builder = null;
        MethodNode clear = null;
        MethodNode discard = null;
        for (MethodNode m : cls.methods) {
            // Each of the three methods is matched by either accepted name plus an exact
            // descriptor, so overloads with other descriptors are ignored.
            if (name(m.name, "builder", "m_108839_") && m.desc.equals("(" + RT_DESC + ")L" + BB + ";")) builder = m;
            else if (name(m.name, "clearAll", "m_108838_") && m.desc.equals("()V")) clear = m;
            else if (name(m.name, "discardAll", "m_108841_") && m.desc.equals("()V")) discard = m;
        }
        // Rejects the class if any of the four methods is missing or the constructor has any
        // exception handler.
        if (init == null || builder == null || clear == null || discard == null || !init.tryCatchBlocks.isEmpty()) return false;

        MethodInsnNode collect = null;
        // Insertion order keeps the later checks and rewrites in scan order, and keying by method
        // lets a second values read in one method be detected.
        Map<MethodNode, MethodInsnNode> valueCalls = new LinkedHashMap<MethodNode, MethodInsnNode>();
        int putCount = 0;
        int getCount = 0;
        // Every read or write of the map field in any method must match one of the three patterns
        // below; any other access reaches the return at the end of the loop and rejects the class.
        for (MethodNode m : cls.methods) {
            for (Iterator<AbstractInsnNode> insn = m.instructions.iterator(); insn.hasNext();) {
                AbstractInsnNode cur = insn.next();
                if (!(cur instanceof FieldInsnNode)) continue;
                FieldInsnNode field = (FieldInsnNode) cur;
                if (!field.owner.equals(PACK) || !field.name.equals(fname)) continue;
                // The constructor's write must have the form field = (Map)
                // stream.collect(collector), so the collect call sits two real instructions before
                // the PUTFIELD.
                if (m == init && field.getOpcode() == PUTFIELD) {
                    putCount++;
                    AbstractInsnNode checkcast = prev(field);
                    AbstractInsnNode call = checkcast == null ? null : prev(checkcast);
                    if (!(checkcast instanceof TypeInsnNode) || ((TypeInsnNode) checkcast).getOpcode() != CHECKCAST
                            || !((TypeInsnNode) checkcast).desc.equals("java/util/Map")
                            || !call(call, "java/util/stream/Stream", "collect", "(Ljava/util/stream/Collector;)Ljava/lang/Object;")) return false;
                    collect = (MethodInsnNode) call;
                    continue;
                }
                // In the instance method builder, slot 1 is its RenderType argument, so this
                // matches field.get(argument).
                if (m == builder && field.getOpcode() == GETFIELD) {
                    getCount++;
                    AbstractInsnNode load = next(field);
                    if (!(load instanceof VarInsnNode) || ((VarInsnNode) load).getOpcode() != ALOAD || ((VarInsnNode) load).var != 1
                            || !call(next(load), "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;")) return false;
                    continue;
                }
                // clear and discard must each read the field once and call values() on it right
                // away.
                if ((m == clear || m == discard) && field.getOpcode() == GETFIELD) {
                    getCount++;
                    AbstractInsnNode call = next(field);
                    if (!call(call, "java/util/Map", "values", "()Ljava/util/Collection;")) return false;
                    if (valueCalls.put(m, (MethodInsnNode) call) != null) return false;
                    continue;
                }
                return false;
            }
        }
        // One write plus three reads: one each in builder, clear and discard.
        if (putCount != 1 || getCount != 3 || collect == null || valueCalls.size() != 2 || !valueCalls.containsKey(clear) || !valueCalls.containsKey(discard)) return false;

        // Each values() call must be followed by a method reference passed to forEach and then a
        // plain return, so each method body is field.values().forEach(BufferBuilder::clear or
        // ::discard).
        for (Map.Entry<MethodNode, MethodInsnNode> value : valueCalls.entrySet()) {
            AbstractInsnNode lambda = next(value.getValue());
            if (!(lambda instanceof InvokeDynamicInsnNode) || !((InvokeDynamicInsnNode) lambda).desc.equals("()Ljava/util/function/Consumer;")
                    || !((InvokeDynamicInsnNode) lambda).bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                    || ((InvokeDynamicInsnNode) lambda).bsmArgs.length != 3) return false;
            // LambdaMetafactory bootstraps take three static arguments, and the middle one is the
            // implementation method handle.
            Object impl = ((InvokeDynamicInsnNode) lambda).bsmArgs[1];
            if (!(impl instanceof Handle) || !((Handle) impl).getOwner().equals(BB) || ((Handle) impl).getTag() != H_INVOKEVIRTUAL
                    || !((Handle) impl).getDesc().equals("()V")) return false;
            if (value.getKey() == clear) {
                if (!name(((Handle) impl).getName(), "clear", "m_85729_")) return false;
            } else if (!name(((Handle) impl).getName(), "discard", "m_85730_")) return false;
            AbstractInsnNode foreach = next(lambda);
            if (!call(foreach, "java/util/Collection", "forEach", "(Ljava/util/function/Consumer;)V")
                    || next(foreach) == null || next(foreach).getOpcode() != RETURN) return false;
        }

        // Walks backward from collect through the operand pushes in reverse: chunkBufferLayers(),
        // stream(), Function.identity(), the value lambda, then Collectors.toMap.
        AbstractInsnNode toMap = prev(collect);
        if (!call(toMap, "java/util/stream/Collectors", "toMap", "(Ljava/util/function/Function;Ljava/util/function/Function;)Ljava/util/stream/Collector;")) return false;
        AbstractInsnNode factory = prev(toMap);
        if (!(factory instanceof InvokeDynamicInsnNode) || !allocator(cls, (InvokeDynamicInsnNode) factory)) return false;
        AbstractInsnNode identity = prev(factory);
        if (!call(identity, "java/util/function/Function", "identity", "()Ljava/util/function/Function;")) return false;
        AbstractInsnNode stream = prev(identity);
        // The stream call's owner may be List, Collection or ImmutableList, depending on the
        // receiver type the call site was compiled against.
        if (!(stream instanceof MethodInsnNode) || !((MethodInsnNode) stream).name.equals("stream")
                || !((MethodInsnNode) stream).desc.equals("()Ljava/util/stream/Stream;")
                || !(((MethodInsnNode) stream).owner.equals("java/util/List") || ((MethodInsnNode) stream).owner.equals("java/util/Collection")
                || ((MethodInsnNode) stream).owner.equals("com/google/common/collect/ImmutableList"))) return false;
        AbstractInsnNode layers = prev(stream);
        if (!(layers instanceof MethodInsnNode) || !((MethodInsnNode) layers).owner.equals(RT)
                || !name(((MethodInsnNode) layers).name, "chunkBufferLayers", "m_110506_")
                || !((MethodInsnNode) layers).desc.equals("()Ljava/util/List;")) return false;

        // Stream.collect pops a stream and a collector and pushes an Object; the static
        // replacement takes the same two operands and returns Object, so the CHECKCAST and
        // PUTFIELD after it stay valid.
        init.instructions.set(collect, new MethodInsnNode(INVOKESTATIC, LAZY, "collect",
                "(Ljava/util/stream/Stream;Ljava/util/stream/Collector;)Ljava/lang/Object;", false));
        // The static allocatedValues(Map) consumes the same map operand that the virtual values()
        // call did and still yields a Collection, so the forEach after it needs no change.
        for (Map.Entry<MethodNode, MethodInsnNode> value : valueCalls.entrySet()) {
            value.getKey().instructions.set(value.getValue(), new MethodInsnNode(INVOKESTATIC, LAZY,
                    "allocatedValues", "(Ljava/util/Map;)Ljava/util/Collection;", false));
        }
        return true;
    }

    /**
     * Accepts the toMap value lambda only if it points to a static method of this class taking a
     * RenderType and returning a BufferBuilder whose body is exactly new
     * BufferBuilder(argument.bufferSize()).
     */
    private static boolean allocator(ClassNode cls, InvokeDynamicInsnNode call) {
        if (!call.desc.equals("()Ljava/util/function/Function;") || !call.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                || call.bsmArgs.length != 3 || !(call.bsmArgs[1] instanceof Handle)) return false;
        Handle handle = (Handle) call.bsmArgs[1];
        if (!handle.getOwner().equals(PACK) || handle.getTag() != H_INVOKESTATIC
                || !handle.getDesc().equals("(" + RT_DESC + ")L" + BB + ";")) return false;
        MethodNode m = find(cls, handle.getName(), handle.getDesc());
        if (m == null || !m.tryCatchBlocks.isEmpty()) return false;
        // For a static method slot 0 is the RenderType parameter, so the six real instructions are
        // NEW, DUP, ALOAD 0, the bufferSize call, the constructor call and ARETURN; the opcode of
        // the bufferSize call is not checked.
        List<AbstractInsnNode> body = real(m);
        return body.size() == 6
                && body.get(0) instanceof TypeInsnNode && ((TypeInsnNode) body.get(0)).getOpcode() == NEW
                    && ((TypeInsnNode) body.get(0)).desc.equals(BB)
                && body.get(1).getOpcode() == DUP
                && body.get(2) instanceof VarInsnNode && ((VarInsnNode) body.get(2)).getOpcode() == ALOAD
                    && ((VarInsnNode) body.get(2)).var == 0
                && body.get(3) instanceof MethodInsnNode && ((MethodInsnNode) body.get(3)).owner.equals(RT)
                    && name(((MethodInsnNode) body.get(3)).name, "bufferSize", "m_110507_")
                    && ((MethodInsnNode) body.get(3)).desc.equals("()I")
                && call(body.get(4), BB, "<init>", "(I)V")
                && body.get(5).getOpcode() == ARETURN;
    }

    /**
     * Matches owner, name and descriptor only; the opcode and the interface flag are not compared.
     */
    private static boolean call(AbstractInsnNode insn, String owner, String method, String desc) {
        return insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(owner)
                && ((MethodInsnNode) insn).name.equals(method)
                && ((MethodInsnNode) insn).desc.equals(desc);
    }

    /**
     * Passes if the value equals either accepted name.
     */
    private static boolean name(String value, String dev, String srg) {
        return value.equals(dev) || value.equals(srg);
    }

    /**
     * Returns the first method with both name and descriptor equal, or null if none matches.
     */
    private static MethodNode find(ClassNode owner, String name, String desc) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) return method;
        }
        return null;
    }

    /**
     * Pseudo-instructions such as labels, line numbers and frames report opcode -1, so the list
     * keeps only executable instructions.
     */
    private static List<AbstractInsnNode> real(MethodNode method) {
        List<AbstractInsnNode> out = new ArrayList<AbstractInsnNode>();
        for (Iterator<AbstractInsnNode> insn = method.instructions.iterator(); insn.hasNext();) {
            AbstractInsnNode next = insn.next();
            if (next.getOpcode() >= 0) out.add(next);
        }
        return out;
    }

    /**
     * Returns null when the start of the list is reached, so callers must null-check before use;
     * call() and instanceof treat null as a mismatch.
     */
    private static AbstractInsnNode prev(AbstractInsnNode insn) {
        do insn = insn.getPrevious();
        while (insn != null && insn.getOpcode() < 0);
        return insn;
    }

    /**
     * Same skipping as prev but forward; returns null past the last instruction.
     */
    private static AbstractInsnNode next(AbstractInsnNode insn) {
        do insn = insn.getNext();
        while (insn != null && insn.getOpcode() < 0);
        return insn;
    }

    /**
     * Field descriptor form (L prefix, semicolon suffix) of the render type, used inside method
     * descriptors above.
     */
    private static final String RT_DESC = "Lnet/minecraft/client/renderer/RenderType;";
}
