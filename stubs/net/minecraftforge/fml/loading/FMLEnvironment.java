/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the host from its mode before any mod class is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
