package com.alrotro.furiamemory.portguard;

import com.alrotro.furiamemory.compat.FabricSectionPackTransform;

import org.objectweb.asm.tree.ClassNode;

/* Runs the section pack transform and reports its outcome as a status line. */
public final class FabricSectionPort {
    public static String apply(ClassNode node) {
        try {
            return FabricSectionPackTransform.transform(node) ? "Applied (section scratch)"
                    : "Skipped: section pack shape mismatch";
        } catch (RuntimeException | LinkageError error) {
            return "Skipped: section pack transform failed: " + error.getClass().getSimpleName();
        }
    }
}
