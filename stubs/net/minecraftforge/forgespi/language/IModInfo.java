/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** An ArtifactVersion in Forge; its text is all callers use. */
    Object getVersion();
}
