/* Stand-in for the Mod Menu API (not the real Mod Menu): only the members this mod calls. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
