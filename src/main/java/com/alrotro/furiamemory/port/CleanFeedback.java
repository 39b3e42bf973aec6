package com.alrotro.furiamemory.port;

/** The settings screen's Clean button: runs the manual clean and gives the line to show. */
public final class CleanFeedback {
    private CleanFeedback() {}

    public static String manual() { return PortUi.cleanGc(); }

    /** Never null; "" draws nothing. */
    public static String display(String result) { return result == null ? "" : result; }
}
