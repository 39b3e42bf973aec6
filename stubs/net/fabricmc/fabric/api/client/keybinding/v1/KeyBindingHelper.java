/* Stand-in for the Fabric API (not the real API): only the members this mod calls. */
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    /** Host side: the registered bindings, looked up by name when a key is pressed. */
    public static final List<class_304> KEYS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        KEYS.add(binding);
        return binding;
    }
}
