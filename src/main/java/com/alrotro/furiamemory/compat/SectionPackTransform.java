/*
 * Rewrites the bytecode of PalettedContainer's pack method with the ASM tree API, swapping its
 * single int[] allocation for SectionScratch calls. transform finds the method, locates the one
 * NEWARRAY of ints and the local it is stored in, and rejects backward jumps, switches and any
 * extra store to that local. It then runs an Analyzer with Audit, which records each instruction
 * that consumes the array's value. safeSwap runs a second analysis over the swapPalette body. The
 * method is edited only when each allowed consumer appears exactly once and every ordering check
 * passes.
 */
package com.alrotro.furiamemory.compat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/**
 * Patches {@code PalettedContainer.pack(IdMap, Strategy)} so that its temporary int[] is taken from
 * {@code SectionScratch.take} instead of {@code new int[N]}, is reported together with the storage to
 * {@code SectionScratch.storage} right before {@code BitStorage.unpack}, and is handed back with
 * {@code SectionScratch.give} right after the {@code SimpleBitStorage} constructor.
 *
 * <p>The method is only changed when every use of the array matches the shape checked by
 * {@link Audit} and {@link #safeSwap}; otherwise {@code transform} returns {@code false} and the
 * method is left unchanged.
 */
public final class SectionPackTransform implements Opcodes {
    /**
     * Internal class names in slash form, matched against MethodInsnNode owners and used as owners
     * for the inserted calls.
     */
    private static final String PALETTED_CONTAINER = "net/minecraft/world/level/chunk/PalettedContainer";
    private static final String BIT_STORAGE = "net/minecraft/util/BitStorage";
    private static final String SIMPLE_BIT_STORAGE = "net/minecraft/util/SimpleBitStorage";
    private static final String SECTION_SCRATCH = "com/alrotro/furiamemory/optimization/SectionScratch";

    /**
     * Returns the next real instruction, skipping pseudo-nodes such as labels, line numbers and
     * frames, whose getOpcode() is -1. It returns null at the end of the list, so the ASTORE after
     * a NEWARRAY is still found when a label sits between them.
     */
    private static AbstractInsnNode next(AbstractInsnNode node) {
        do {
            node = node.getNext();
        } while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * Owner and descriptor must match exactly, while the method name may be either of the two
     * names given.
     */
    private static boolean named(MethodInsnNode node, String owner, String mapped, String srg, String desc) {
        return node.owner.equals(owner)
                && (node.name.equals(mapped) || node.name.equals(srg))
                && node.desc.equals(desc);
    }

    /**
     * Tracks every use of the new int[]: only loads and stores of its local, {@code BitStorage.unpack},
     * {@code swapPalette} and the {@code SimpleBitStorage} constructor are allowed.
     */
    private static final class Audit extends SourceInterpreter {
        /**
         * The NEWARRAY instruction. A SourceValue lists the instructions that may have produced
         * it, so any value whose insns contains origin may be the array.
         */
        final AbstractInsnNode origin;
        final int local;
        /**
         * Set by any use outside the allowed shapes and never cleared.
         */
        boolean bad;
        /**
         * These are sets because the Analyzer can interpret one instruction several times, once
         * per incoming frame. Their sizes therefore count distinct instructions.
         */
        final Set<AbstractInsnNode> unpack = new HashSet<>();
        final Set<AbstractInsnNode> ctor = new HashSet<>();
        final Set<AbstractInsnNode> swap = new HashSet<>();
        /**
         * ALOAD instructions of the local that yield the array. transform checks that none of them
         * comes after the constructor call.
         */
        final Set<AbstractInsnNode> loads = new HashSet<>();

        Audit(AbstractInsnNode origin, int local) {
            super(ASM8);
            this.origin = origin;
            this.local = local;
        }

        boolean has(SourceValue value) {
            return value != null && value.insns.contains(origin);
        }

        void reject(SourceValue value) {
            if (has(value)) bad = true;
        }

        @Override
        public SourceValue copyOperation(AbstractInsnNode insn, SourceValue value) {
            // This is called for loads, stores, DUP variants and SWAP. For the array only ALOAD or
            // ASTORE of its own local pass, so a DUP of it is rejected.
            if (has(value)) {
                if (insn instanceof VarInsnNode var && var.var == local
                        && (insn.getOpcode() == ALOAD || insn.getOpcode() == ASTORE)) {
                    if (insn.getOpcode() == ALOAD) loads.add(insn);
                } else {
                    bad = true;
                }
            }
            // Returning the incoming value instead of calling super keeps origin in the value's
            // sources after a load or store. Without this, a later consumer would see the ALOAD as
            // the source instead of the NEWARRAY.
            return value;
        }

        @Override
        public SourceValue unaryOperation(AbstractInsnNode insn, SourceValue value) {
            // Any single-operand use of the array, such as ARRAYLENGTH, a cast, a field store or a
            // throw, marks the method bad. The same holds for the two- and three-operand cases
            // below, such as IALOAD or IASTORE.
            reject(value);
            return super.unaryOperation(insn, value);
        }

        @Override
        public SourceValue binaryOperation(AbstractInsnNode insn, SourceValue v1, SourceValue v2) {
            reject(v1);
            reject(v2);
            return super.binaryOperation(insn, v1, v2);
        }

        @Override
        public SourceValue ternaryOperation(AbstractInsnNode insn, SourceValue v1, SourceValue v2, SourceValue v3) {
            reject(v1);
            reject(v2);
            reject(v3);
            return super.ternaryOperation(insn, v1, v2, v3);
        }

        @Override
        public SourceValue naryOperation(AbstractInsnNode insn, List<? extends SourceValue> values) {
            for (int i = 0; i < values.size(); i++) {
                SourceValue value = values.get(i);
                if (!has(value)) continue;
                // A size of 1 means the value comes only from origin and was not merged with
                // another source at a join. A non-method instruction such as invokedynamic takes
                // the branch that marks the method bad.
                if (value.insns.size() == 1 && insn instanceof MethodInsnNode call) {
                    // unpack is an interface call whose values are [storage, array], so the array
                    // is at index 1.
                    if (i == 1 && values.size() == 2 && call.getOpcode() == INVOKEINTERFACE
                            && named(call, BIT_STORAGE, "unpack", "m_197970_", "([I)V")) {
                        unpack.add(insn);
                    } else if (i == 0 && values.size() == 2 && call.getOpcode() == INVOKESTATIC
                            && named(call, PALETTED_CONTAINER,
                            "swapPalette", "m_198189_", "([ILjava/util/function/IntUnaryOperator;)V")) {
                        swap.add(insn);
                    } else if (i == 3 && values.size() == 4 && call.getOpcode() == INVOKESPECIAL
                            && named(call, SIMPLE_BIT_STORAGE, "<init>", "<init>", "(II[I)V")) {
                        ctor.add(insn);
                    } else {
                        bad = true;
                    }
                } else {
                    bad = true;
                }
            }
            return super.naryOperation(insn, values);
        }

        @Override
        public void returnOperation(AbstractInsnNode insn, SourceValue value, SourceValue expected) {
            // Returning the array from the method marks it bad.
            reject(value);
        }
    }

    /**
     * Checks that the called static method only loads its first argument from local 0 and then
     * reads its length, reads its elements or writes its elements; it must never be stored,
     * passed on, returned or used as an index or value.
     */
    private static boolean safeSwap(ClassNode owner, MethodInsnNode call) {
        // The method is looked up by the call's name and descriptor in the same class. transform
        // only passes PalettedContainer, which is also the owner the call was matched against.
        MethodNode lambda = null;
        for (MethodNode method : owner.methods) {
            if (method.name.equals(call.name) && method.desc.equals(call.desc)) {
                lambda = method;
                break;
            }
        }
        // The method must be static so that local 0 holds the array argument rather than this.
        if (lambda == null || (lambda.access & ACC_STATIC) == 0) return false;

        // The NOP is never inserted into any instruction list. It only tags the parameter value so
        // that has() can trace it.
        InsnNode marker = new InsnNode(NOP);
        boolean[] bad = {false};
        SourceInterpreter interpreter = new SourceInterpreter(ASM8) {
            boolean has(SourceValue value) {
                return value != null && value.insns.contains(marker);
            }

            @Override
            public SourceValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
                // Only local 0 gets the marker; every other parameter keeps the default source
                // value.
                return local == 0 ? new SourceValue(1, marker) : super.newParameterValue(isInstanceMethod, local, type);
            }

            @Override
            public SourceValue copyOperation(AbstractInsnNode insn, SourceValue value) {
                // The only copy allowed is an ALOAD from local 0. A store into any slot, including
                // 0, or a DUP marks the array as escaping. Returning value keeps the marker on the
                // loaded copy.
                if (has(value) && !(insn instanceof VarInsnNode var && var.var == 0 && insn.getOpcode() == ALOAD)) {
                    bad[0] = true;
                }
                return value;
            }

            @Override
            public SourceValue unaryOperation(AbstractInsnNode insn, SourceValue value) {
                // ARRAYLENGTH is the only single-operand use allowed.
                if (has(value) && insn.getOpcode() != ARRAYLENGTH) bad[0] = true;
                return super.unaryOperation(insn, value);
            }

            @Override
            public SourceValue binaryOperation(AbstractInsnNode insn, SourceValue v1, SourceValue v2) {
                // For IALOAD, v1 is the array reference and v2 the index. The array may only
                // appear as v1.
                if (has(v2) || (has(v1) && insn.getOpcode() != IALOAD)) bad[0] = true;
                return super.binaryOperation(insn, v1, v2);
            }

            @Override
            public SourceValue ternaryOperation(AbstractInsnNode insn, SourceValue v1, SourceValue v2, SourceValue v3) {
                // For IASTORE, v1 is the array, v2 the index and v3 the stored value. The array
                // may only be v1.
                if (has(v2) || has(v3) || (has(v1) && insn.getOpcode() != IASTORE)) bad[0] = true;
                return super.ternaryOperation(insn, v1, v2, v3);
            }

            @Override
            public SourceValue naryOperation(AbstractInsnNode insn, List<? extends SourceValue> values) {
                for (SourceValue value : values) {
                    // Passing the array to any call counts as an escape.
                    if (has(value)) bad[0] = true;
                }
                return super.naryOperation(insn, values);
            }

            @Override
            public void returnOperation(AbstractInsnNode insn, SourceValue value, SourceValue expected) {
                if (has(value)) bad[0] = true;
            }
        };
        try {
            new Analyzer(interpreter).analyze(owner.name, lambda);
        } catch (AnalyzerException | RuntimeException e) {
            return false;
        }
        return !bad[0];
    }

    public static boolean transform(ClassNode owner) {
        if (!PALETTED_CONTAINER.equals(owner.name)) return false;

        String desc = "(Lnet/minecraft/core/IdMap;Lnet/minecraft/world/level/chunk/PalettedContainer$Strategy;)"
                + "Lnet/minecraft/world/level/chunk/PalettedContainerRO$PackedData;";
        for (MethodNode method : owner.methods) {
            // Only the method with this exact descriptor is considered, under either of its two
            // names.
            if (!(method.name.equals("pack") || method.name.equals("m_188064_")) || !method.desc.equals(desc)) continue;

            AbstractInsnNode newArray = null;
            int local = -1;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof IntInsnNode i && i.getOpcode() == NEWARRAY && i.operand == T_INT) {
                    if (newArray != null) return false; // two candidate arrays, cannot prove which is live
                    newArray = insn;
                    // The array must be stored straight into a local. Otherwise there is no slot
                    // to reload for give.
                    if (next(insn) instanceof VarInsnNode store && store.getOpcode() == ASTORE) {
                        local = store.var;
                    } else {
                        return false;
                    }
                }
            }
            if (newArray == null) return false;

            // The int[] local must be stored exactly once, and backward jumps and switches are rejected.
            int stores = 0;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof VarInsnNode var && var.var == local && var.getOpcode() == ASTORE) stores++;
                // A jump to a label at or before itself is a backward jump. Rejecting these and
                // switches leaves only forward control flow, so no instruction runs twice in one
                // call.
                if (insn instanceof JumpInsnNode jump
                        && method.instructions.indexOf(jump.label) <= method.instructions.indexOf(insn)) {
                    return false;
                }
                if (insn instanceof TableSwitchInsnNode || insn instanceof LookupSwitchInsnNode) return false;
            }
            // Exactly one ASTORE to the slot means the slot never holds any other value that a
            // later ALOAD could read.
            if (stores != 1) return false;

            Audit audit = new Audit(newArray, local);
            try {
                new Analyzer(audit).analyze(owner.name, method);
            } catch (AnalyzerException | RuntimeException e) {
                return false;
            }
            // unpack, the constructor and swapPalette must each consume the array at exactly one
            // instruction.
            if (audit.bad || audit.unpack.size() != 1 || audit.ctor.size() != 1 || audit.swap.size() != 1) return false;
            if (!safeSwap(owner, (MethodInsnNode) audit.swap.iterator().next())) return false;

            AbstractInsnNode ctorCall = audit.ctor.iterator().next();
            AbstractInsnNode unpackCall = audit.unpack.iterator().next();
            int ctorIndex = method.instructions.indexOf(ctorCall);
            // With only forward flow, an earlier index means that unpack and swapPalette both run
            // before the constructor.
            if (method.instructions.indexOf(unpackCall) >= ctorIndex
                    || method.instructions.indexOf(audit.swap.iterator().next()) >= ctorIndex) {
                return false;
            }
            // No load of the local may follow the constructor call, and no exception handler may
            // start at or before it.
            for (AbstractInsnNode load : audit.loads) {
                // A load at or after the constructor would read the array after give has handed it
                // back.
                if (method.instructions.indexOf(load) >= ctorIndex) return false;
            }
            for (TryCatchBlockNode block : method.tryCatchBlocks) {
                if (method.instructions.indexOf(block.handler) <= ctorIndex) return false;
            }

            method.instructions.set(newArray,
                    new MethodInsnNode(INVOKESTATIC, SECTION_SCRATCH, "take", "(I)[I", false));

            InsnList reportStorage = new InsnList();
            // Before unpack the stack is ..., storage, array. DUP2 makes it ..., storage, array,
            // storage, array. storage(Object, int[]) consumes the copies and leaves the originals
            // for unpack.
            reportStorage.add(new InsnNode(DUP2));
            reportStorage.add(new MethodInsnNode(INVOKESTATIC, SECTION_SCRATCH,
                    "storage", "(Ljava/lang/Object;[I)V", false));
            method.instructions.insertBefore(unpackCall, reportStorage);

            InsnList giveBack = new InsnList();
            giveBack.add(new VarInsnNode(ALOAD, local));
            giveBack.add(new MethodInsnNode(INVOKESTATIC, SECTION_SCRATCH, "give", "([I)V", false));
            // The code is inserted after the constructor, which pushes nothing. Reloading the
            // local and calling give leaves the stack as it was.
            method.instructions.insert(ctorCall, giveBack);

            // The give sequence needs one extra slot at most, which fits within these two.
            method.maxStack += 2; // room for the DUP2 copies
            return true;
        }
        // False when no method in the class has the expected name and descriptor.
        return false;
    }
}
