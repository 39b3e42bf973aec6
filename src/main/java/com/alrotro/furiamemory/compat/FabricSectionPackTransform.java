/*
 * Rewrites one method of the class named by SECTION_PACK so that its single int[] allocation comes
 * from SectionScratch.take and is passed to SectionScratch.give once the STORAGE constructor has
 * consumed it. transform first screens the method's shape: one int NEWARRAY stored to a local,
 * that local written once, and no backward jumps or switches. It then runs an ASM Analyzer with
 * Audit to follow every use of the array, and safeSwap analyses the static helper the array is
 * handed to. Every rejection returns false before any instruction is edited.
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
 * Implements Opcodes only so constants such as ALOAD and NEWARRAY can be used unqualified.
 */
public final class FabricSectionPackTransform implements Opcodes {
    /**
     * Internal, slash-separated class names as they appear in bytecode owner fields.
     */
    private static final String SECTION_PACK = "net/minecraft/class_2841";
    private static final String BIT_OWNER = "net/minecraft/class_6490";
    private static final String STORAGE = "net/minecraft/class_3508";
    private static final String SCRATCH = "com/alrotro/furiamemory/fabricport/optimization/SectionScratch";

    /**
     * Returns the next instruction with a real opcode, or null at the end of the list, skipping
     * labels, line numbers and frames (opcode -1), so the ASTORE after NEWARRAY is found even when
     * a label sits between them.
     */
    private static AbstractInsnNode next(AbstractInsnNode node) {
        do {
            node = node.getNext();
        } while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * True when the call has this owner and exact descriptor and a name equal to either given
     * name; every caller here passes the same name twice.
     */
    private static boolean named(MethodInsnNode node, String owner, String dev, String search, String desc) {
        return node.owner.equals(owner) && (node.name.equals(dev) || node.name.equals(search)) && node.desc.equals(desc);
    }

    /**
     * SourceInterpreter that recognises values whose source set contains origin, the NEWARRAY, and
     * records where the array flows; bad is set on any use other than the three allowed call
     * arguments and loads or stores of its own local.
     */
    private static final class Audit extends SourceInterpreter {
        final AbstractInsnNode origin;
        final int local;
        boolean bad;
        final Set<AbstractInsnNode> fills = new HashSet<>();
        final Set<AbstractInsnNode> ctor = new HashSet<>();
        final Set<AbstractInsnNode> swap = new HashSet<>();
        /**
         * ALOADs of the array's local; all of them must come before the constructor call, because
         * give is called on the array right after it.
         */
        final Set<AbstractInsnNode> loads = new HashSet<>();

        Audit(AbstractInsnNode origin, int local) {
            super(Opcodes.ASM8);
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
            // Returning the incoming value instead of super keeps origin in the source set across
            // ASTORE and ALOAD, so has() still recognises the array after it passes through the
            // local; DUP, a store to another local or any other copy marks the method bad.
            if (has(value)) {
                if (insn instanceof VarInsnNode var && var.var == local && (insn.getOpcode() == ALOAD || insn.getOpcode() == ASTORE)) {
                    if (insn.getOpcode() == ALOAD) loads.add(insn);
                } else bad = true;
            }
            return value;
        }

        @Override
        public SourceValue unaryOperation(AbstractInsnNode insn, SourceValue value) {
            reject(value);
            // For the NEWARRAY itself, super returns a value whose only source is that
            // instruction, which is how origin first enters tracking; ARRAYLENGTH, CHECKCAST and
            // similar uses of the array are rejected above.
            return super.unaryOperation(insn, value);
        }

        @Override
        public SourceValue binaryOperation(AbstractInsnNode insn, SourceValue left, SourceValue right) {
            reject(left);
            reject(right);
            return super.binaryOperation(insn, left, right);
        }

        @Override
        public SourceValue ternaryOperation(AbstractInsnNode insn, SourceValue first, SourceValue second, SourceValue third) {
            reject(first);
            reject(second);
            reject(third);
            return super.ternaryOperation(insn, first, second, third);
        }

        @Override
        public SourceValue naryOperation(AbstractInsnNode insn, List<? extends SourceValue> values) {
            for (int i = 0; i < values.size(); i++) {
                SourceValue value = values.get(i);
                if (!has(value)) continue;
                // A source set larger than one means the array was merged with another value at a
                // join, so the call could receive something else; invokedynamic and other
                // non-MethodInsnNode consumers are also rejected.
                if (value.insns.size() != 1 || !(insn instanceof MethodInsnNode call)) {
                    bad = true;
                    continue;
                }
                // Indices count the receiver: for the interface call values[0] is the receiver and
                // values[1] the int[]; for the static call the array is values[0]; for the (II[I)V
                // constructor it is values[3], after the receiver and two ints.
                if (i == 1 && values.size() == 2 && call.getOpcode() == INVOKEINTERFACE
                        && named(call, BIT_OWNER, "method_39892", "method_39892", "([I)V")) {
                    fills.add(insn);
                } else if (i == 0 && values.size() == 2 && call.getOpcode() == INVOKESTATIC
                        && named(call, SECTION_PACK, "method_39894", "method_39894", "([ILjava/util/function/IntUnaryOperator;)V")) {
                    swap.add(insn);
                } else if (i == 3 && values.size() == 4 && call.getOpcode() == INVOKESPECIAL
                        && named(call, STORAGE, "<init>", "<init>", "(II[I)V")) {
                    ctor.add(insn);
                } else {
                    bad = true;
                }
            }
            return super.naryOperation(insn, values);
        }

        @Override
        public void returnOperation(AbstractInsnNode insn, SourceValue value, SourceValue expected) {
            // Returning the array would let it outlive the give call inserted after the
            // constructor.
            reject(value);
        }
    }

    /**
     * Finds the static method with the swap call's name and descriptor in the same class and
     * accepts it only if its first parameter, local 0, is reloaded by ALOAD 0 and used for
     * ARRAYLENGTH or as the array operand of IALOAD or IASTORE; a store, call argument, return or
     * other copy fails, as does a missing or instance method.
     */
    private static boolean safeSwap(ClassNode owner, MethodInsnNode swap) {
        MethodNode method = null;
        for (MethodNode candidate : owner.methods) {
            if (candidate.name.equals(swap.name) && candidate.desc.equals(swap.desc)) {
                method = candidate;
                break;
            }
        }
        if (method == null || (method.access & ACC_STATIC) == 0) return false;
        // A detached NOP used only as a marker; newParameterValue gives local 0 a value whose
        // source is this node.
        InsnNode origin = new InsnNode(NOP);
        // One-element array so the anonymous interpreter can set the flag; captured locals must be
        // effectively final.
        boolean[] bad = new boolean[1];
        SourceInterpreter check = new SourceInterpreter(Opcodes.ASM8) {
            boolean has(SourceValue value) { return value != null && value.insns.contains(origin); }

            @Override
            public SourceValue newParameterValue(boolean instance, int local, Type type) {
                return local == 0 ? new SourceValue(1, origin) : super.newParameterValue(instance, local, type);
            }

            @Override
            public SourceValue copyOperation(AbstractInsnNode insn, SourceValue value) {
                if (has(value) && !(insn instanceof VarInsnNode var && var.var == 0 && insn.getOpcode() == ALOAD)) bad[0] = true;
                return value;
            }

            @Override
            public SourceValue unaryOperation(AbstractInsnNode insn, SourceValue value) {
                if (has(value) && insn.getOpcode() != ARRAYLENGTH) bad[0] = true;
                return super.unaryOperation(insn, value);
            }

            @Override
            public SourceValue binaryOperation(AbstractInsnNode insn, SourceValue first, SourceValue second) {
                // first is the array operand and second the index; the array appearing as an index
                // or in any other binary operation fails.
                if (has(second) || (has(first) && insn.getOpcode() != IALOAD)) bad[0] = true;
                return super.binaryOperation(insn, first, second);
            }

            @Override
            public SourceValue ternaryOperation(AbstractInsnNode insn, SourceValue first, SourceValue second, SourceValue third) {
                if (has(second) || has(third) || (has(first) && insn.getOpcode() != IASTORE)) bad[0] = true;
                return super.ternaryOperation(insn, first, second, third);
            }

            @Override
            public SourceValue naryOperation(AbstractInsnNode insn, List<? extends SourceValue> values) {
                for (SourceValue value : values) if (has(value)) bad[0] = true;
                return super.naryOperation(insn, values);
            }

            @Override
            public void returnOperation(AbstractInsnNode insn, SourceValue value, SourceValue expected) {
                if (has(value)) bad[0] = true;
            }
        };
        try {
            new Analyzer<>(check).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException ignored) {
            return false;
        }
        return !bad[0];
    }

    /**
     * Returns true after rewriting the first method with the expected name and descriptor; any
     * failed check returns false for the whole class at once, without looking at later methods.
     */
    public static boolean transform(ClassNode owner) {
        if (!SECTION_PACK.equals(owner.name)) return false;
        String desc = "(Lnet/minecraft/class_2359;Lnet/minecraft/class_2841$class_6563;)Lnet/minecraft/class_7522$class_6562;";
        for (MethodNode method : owner.methods) {
            if (!method.name.equals("method_44345") || !method.desc.equals(desc)) continue;
            AbstractInsnNode alloc = null;
            int local = -1;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof IntInsnNode newArray && newArray.getOpcode() == NEWARRAY && newArray.operand == T_INT) {
                    // Exactly one int NEWARRAY is allowed; a second one aborts.
                    if (alloc != null) return false;
                    alloc = insn;
                    // The array must go straight into a local so the inserted release sequence can
                    // reload it from there.
                    if (!(next(insn) instanceof VarInsnNode store) || store.getOpcode() != ASTORE) return false;
                    local = store.var;
                }
            }
            if (alloc == null) return false;
            int stores = 0;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof VarInsnNode var && var.var == local && var.getOpcode() == ASTORE) stores++;
                // A jump whose label is at or before the jump is a loop; with only forward jumps
                // and no switches each instruction runs at most once per call, and list order
                // stands in for execution order in the index checks below.
                if (insn instanceof JumpInsnNode jump && method.instructions.indexOf(jump.label) <= method.instructions.indexOf(insn)) return false;
                if (insn instanceof TableSwitchInsnNode || insn instanceof LookupSwitchInsnNode) return false;
            }
            // One store means the local can only ever hold the allocated array, so the ALOAD
            // before give reloads that array.
            if (stores != 1) return false;
            Audit audit = new Audit(alloc, local);
            try {
                new Analyzer<>(audit).analyze(owner.name, method);
            } catch (AnalyzerException | RuntimeException ignored) {
                return false;
            }
            // Exactly one call of each kind may receive the array, nothing else may touch it, and
            // the helper it is passed to must pass safeSwap.
            if (audit.bad || audit.fills.size() != 1 || audit.ctor.size() != 1 || audit.swap.size() != 1 || !safeSwap(owner, (MethodInsnNode) audit.swap.iterator().next())) return false;
            AbstractInsnNode construct = audit.ctor.iterator().next();
            AbstractInsnNode fill = audit.fills.iterator().next();
            int constructIndex = method.instructions.indexOf(construct);
            // Fill and helper calls must come before the constructor call, so neither can see the
            // array after give.
            if (method.instructions.indexOf(fill) >= constructIndex || method.instructions.indexOf(audit.swap.iterator().next()) >= constructIndex) return false;
            for (AbstractInsnNode load : audit.loads) if (method.instructions.indexOf(load) >= constructIndex) return false;
            // Only handlers placed after the constructor call are accepted; a handler earlier in
            // the list is a backward control transfer that the jump scan never sees.
            for (TryCatchBlockNode block : method.tryCatchBlocks) if (method.instructions.indexOf(block.handler) <= constructIndex) return false;
            // take consumes the same int length NEWARRAY did and leaves an int[], so the following
            // ASTORE is unchanged.
            method.instructions.set(alloc, new MethodInsnNode(INVOKESTATIC, SCRATCH, "take", "(I)[I", false));
            InsnList postFill = new InsnList();
            // At the fill call the stack holds the receiver and the array; DUP2 copies both,
            // storage consumes the copies, and the fill call still gets its two operands.
            postFill.add(new InsnNode(DUP2));
            postFill.add(new MethodInsnNode(INVOKESTATIC, SCRATCH, "storage", "(Ljava/lang/Object;[I)V", false));
            method.instructions.insertBefore(fill, postFill);
            InsnList release = new InsnList();
            release.add(new VarInsnNode(ALOAD, local));
            release.add(new MethodInsnNode(INVOKESTATIC, SCRATCH, "give", "([I)V", false));
            method.instructions.insert(construct, release);
            // DUP2 needs two extra stack slots; the ALOAD before give fits in the room freed by
            // the four operands the constructor call consumed.
            method.maxStack += 2;
            return true;
        }
        return false;
    }
}
