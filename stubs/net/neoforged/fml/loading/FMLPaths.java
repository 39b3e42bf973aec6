/* Stand-in for NeoForge 21.1 (not the real loader): only the members this mod calls. */
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Relative to the game directory, which is the working directory of the stand-in host. */
    public Path get() {
        return Paths.get(relative).toAbsolutePath();
    }
}
