/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.fml;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static ModList instance;
    private final List<ModContainer> containers;

    private ModList(List<ModContainer> containers) {
        this.containers = containers;
    }

    /** Called by the host once the mod files are known. */
    public static void set(List<ModContainer> containers) {
        instance = new ModList(List.copyOf(containers));
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public int size() {
        return containers.size();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModInfo().getModId().equals(modId)).findFirst();
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).collect(Collectors.toList());
    }
}
