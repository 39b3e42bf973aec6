package com.alrotro.furiamemory.port;

/** Reuse summary of the port's pools for the Modules tab. */
public final class CacheDetails {
    private CacheDetails() {}

    /** Segments are joined by " | "; the first is the tag and key reuse. */
    public static String activity() {
        return "reused " + (Core.TAGS.hits.get() + Core.KEYS.hits.get()) + "/" + (Core.TAGS.requests.get() + Core.KEYS.requests.get())
            + " | " + IdentifierPool.report() + " | names " + RuntimeStats.names() + " | faces " + RuntimeStats.faces();
    }
}
