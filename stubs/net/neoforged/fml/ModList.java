/* Stand-in for NeoForge 21.1 (not the real loader): only the members this mod calls. */
package net.neoforged.fml;

import net.neoforged.fml.loading.LoadingModList;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LoadingModList.get().getModFileById(modId) != null;
    }
}
