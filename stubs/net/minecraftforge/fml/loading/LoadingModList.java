/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

public class LoadingModList {
    private static LoadingModList instance;
    private final List<IModInfo> mods;

    private LoadingModList(List<IModInfo> mods) {
        this.mods = mods;
    }

    /** Called by the host once the mod files are known. */
    public static void set(List<IModInfo> mods) {
        instance = new LoadingModList(List.copyOf(mods));
    }

    public static LoadingModList get() {
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    /** The mod's file info; here the mod info itself, or null when no such mod is present. */
    public IModInfo getModFileById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst().orElse(null);
    }
}
