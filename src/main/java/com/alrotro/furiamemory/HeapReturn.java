/*
 * Reports a fixed heap-return status: status() and apply() both return the same DISABLED record,
 * and runWithTightRatios returns false without running the operation.
 */
package com.alrotro.furiamemory;

public final class HeapReturn {
    private HeapReturn() {
    }

    public enum State {
        NOT_APPLIED,
        ACTIVE,
        DISABLED,
        UNSUPPORTED,
        NOT_G1,
        FIXED_HEAP,
        USER_FLAGS,
        FAILED
    }

    public record Status(State state, String detail) {
        /**
         * True only for ACTIVE, so the record returned by status() and apply() always answers
         * false.
         */
        public boolean active() {
            return this.state == State.ACTIVE;
        }
    }

    private static final Status STATUS = new Status(State.DISABLED,
        "Natural JVM collection; no GC requests or VM option changes from Furia.");

    public static Status status() {
        return STATUS;
    }

    public static synchronized Status apply() {
        return STATUS;
    }

    public static synchronized boolean runWithTightRatios(Runnable operation) {
        return false;
    }

    private record VmOption(String value, String origin) {
        boolean isDefault() {
            // Compares the origin string exactly and case-sensitively; a null origin gives false
            // rather than throwing.
            return "DEFAULT".equals(this.origin);
        }

        boolean isManagement() {
            return "MANAGEMENT".equals(this.origin);
        }
    }
}
