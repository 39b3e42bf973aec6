/*
 * The first test starts the Fabric host, runs its section and helpers commands and checks the
 * captured log. The checks cover the PortGuard summary, the verified rewrite of the section class,
 * reuse of the scratch array with unchanged packed output, and each mixin helper's result. The
 * second test reads the class, makes the scratch array escape to a call the transform does not
 * know, and checks that the transform declines and leaves every byte as it was.
 */
package com.alrotro.furiamemory.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.portguard.PortGuard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import standin.FabricHost;

/** A4: PortGuard on the fabricport mixins, FabricSectionPackTransform with scratch reuse, the mixin handlers' helpers. */
class FabricSectionPackTransformTest {
    @Test
    void guardDecisionsSectionScratchAndHelpers() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The real console is kept and restored in finally so later tests print normally even if
        // the host throws.
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            FabricHost.start();
            FabricHost.command("section");
            FabricHost.command("helpers");
        } finally {
            System.setOut(console);
        }
        String log = out.toString();
        // The first summary line counts 22 loaded compatibility entries.
        assertEquals("Compatibility - loaded: 22", PortGuard.summary(true)[0], log);
        assertTrue(log.contains("[PortGuardHost] net.minecraft.class_2841 transformed, bytes verified"), log);
        assertTrue(log.contains("serialize run 2: scratch array reused 1, same packed data as the original method true"), log);
        // For each pool, interning a third equal value must return the instance stored for the
        // second.
        for (String pool : new String[]{"StringPool: ", "Compound: key ", "Resource: ", "ModelVariant: ", "StructurePosition: "})
            assertTrue(log.contains(pool + "third equal value is the second instance true"), log);
        assertTrue(log.contains("map CompactTagMap with 3 entries, equal true"), log);
        assertTrue(log.contains("CompactStateNeighbors: state table Flat"), log);
        assertTrue(log.contains("ImmutableStateProperties: equal property maps shared true"), log);
        // A layer of one repeated nibble reports that nibble, 5; a mixed layer reports -1.
        assertTrue(log.contains("UniformLightCopy: uniform nibble 5, non-uniform -1"), log);
    }

    @Test
    void unexpectedShapeIsLeftUnchanged() throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = getClass().getResourceAsStream("/net/minecraft/class_2841.class")) {
            new ClassReader(in).accept(node, 0);
        }
        // Found by name; orElseThrow fails the test at once if the method is missing.
        MethodNode serialize = node.methods.stream().filter(m -> m.name.equals("method_44345")).findFirst().orElseThrow();
        // The scratch array also goes to a call the transform does not know.
        AbstractInsnNode fill = Arrays.stream(serialize.instructions.toArray())
                .filter(i -> i instanceof MethodInsnNode call && call.name.equals("method_39892")).findFirst().orElseThrow();
        // The instruction just before the fill call loads the scratch array, so its var is the
        // array's local slot.
        int local = ((VarInsnNode) fill.getPrevious()).var;
        InsnList escape = new InsnList();
        escape.add(new VarInsnNode(Opcodes.ALOAD, local));
        // Passes that array to Arrays.sort right after the fill, a use the transform cannot
        // account for.
        escape.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/util/Arrays", "sort", "([I)V", false));
        serialize.instructions.insert(fill, escape);
        // Bytes before the attempt, to prove the node was not touched at all.
        byte[] before = bytes(node);
        assertFalse(FabricSectionPackTransform.transform(node));
        assertArrayEquals(before, bytes(node));
    }

    /**
     * ClassWriter(0) computes no frames or max sizes, so the bytes mirror the node exactly and two
     * writes of an unchanged node are equal.
     */
    private static byte[] bytes(ClassNode node) {
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
