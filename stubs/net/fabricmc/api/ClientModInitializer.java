/* Stand-in for the Fabric loader API (not the real loader): only the members this mod calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
