/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /** Configs registered so far; the host loads them and fires ModConfigEvent. */
    public final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    /** The container being constructed; the host sets it. */
    public ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    public <T> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        activeContainer.extensions.put(point, extension);
    }
}
