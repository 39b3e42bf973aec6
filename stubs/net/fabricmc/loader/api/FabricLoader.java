/* Stand-in for the Fabric loader API (not the real loader): only the members this mod calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host fills the mod list (id -> version) before the entry points run; the config directory
 * is "config" under the working directory, as on a real Fabric instance.
 */
public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Paths.get("config").toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Host side: adds a mod with its version string. */
    public void addMod(String id, String version) {
        mods.put(id, new ModContainer(version));
    }
}
