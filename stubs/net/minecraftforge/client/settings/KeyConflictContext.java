/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, IN_GAME
}
