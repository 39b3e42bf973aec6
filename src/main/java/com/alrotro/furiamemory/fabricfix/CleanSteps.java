/*
 * Runs a cleanup step and turns any runtime or linkage failure into a short logged message instead
 * of an exception. It also merges these messages so callers can report partial failures.
 */
package com.alrotro.furiamemory.fabricfix;

/** Helpers for running cleanup steps and combining their partial-failure messages. */
public final class CleanSteps {
    private CleanSteps() {}

    public static String run(String description, Runnable work) {
        try {
            work.run();
            return "";
        } catch (RuntimeException | LinkageError error) {
            String partial = description + ": " + error.getClass().getSimpleName();
            System.err.println("[FuriaMemory/Fabric Clean] Partial: " + partial);
            return partial;
        }
    }

    public static String join(String first, String second) {
        // run returns "" on success, so success results are skipped when joining. join("", "a")
        // gives "a", and two failures give "a; b".
        return first.isEmpty() ? second : second.isEmpty() ? first : first + "; " + second;
    }

    public static String joinResult(String result, String partial) {
        return partial.isEmpty() ? result : "Partial cache cleanup: " + partial + "; " + result;
    }
}
