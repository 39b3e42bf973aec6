/* Stand-in for NeoForge 21.1 (not the real loader): only the members this mod calls. */
package net.neoforged.fml.loading;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The mod ids of the stand-in game; the host adds them before the mod's classes ask. */
public class LoadingModList {
    public static final Set<String> MODS = ConcurrentHashMap.newKeySet();
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The mod's file stands for itself here: any non-null answer means the mod is present. */
    public Object getModFileById(String id) {
        return MODS.contains(id) ? id : null;
    }
}
