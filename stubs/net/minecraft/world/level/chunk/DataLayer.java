/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.chunk;

/** A section's light: 4096 nibbles in 2048 bytes. */
public class DataLayer {
    /** The one byte[] field, as in the game (client/FuriaLab reads light through the single byte[] field); spelled
     *  data, which compat/LightCopyTransform accepts beside f_62551_ and the NeoForge PortGuard rules name. */
    protected byte[] data;
    private final int defaultValue;

    public DataLayer(byte[] data) {
        this.data = data;
        this.defaultValue = 0;
    }

    /** A layer of one light level; no array until one is needed. */
    public DataLayer(int level) {
        this.defaultValue = level;
    }

    /** copy (Mojang spelling, 1.21); declared first so LightCopyTransform settles on m_62569_ */
    public DataLayer copy() {
        return m_62569_();
    }

    /** copy: the shape compat/LightCopyTransform rewrites, new DataLayer((byte[]) this.data.clone()). */
    public DataLayer m_62569_() {
        return this.data == null ? new DataLayer(this.defaultValue) : new DataLayer((byte[]) this.data.clone());
    }
}
