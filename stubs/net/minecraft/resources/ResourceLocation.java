/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.resources;

public class ResourceLocation {
    private final String f_135804_;
    private final String f_135805_;

    protected ResourceLocation(String namespace, String path, ResourceLocation.Dummy dummy) {
        this.f_135804_ = namespace;
        this.f_135805_ = path;
    }

    /**
     * The game also rejects invalid characters in the namespace or path here, while this stub
     * accepts any strings.
     */
    public ResourceLocation(String namespace, String path) {
        this(namespace.isEmpty() ? "minecraft" : namespace, path, null);
    }

    /** getNamespace */
    public String m_135827_() {
        return f_135804_;
    }

    /** getPath */
    public String m_135815_() {
        return f_135805_;
    }

    @Override
    public String toString() {
        return f_135804_ + ":" + f_135805_;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation r && f_135804_.equals(r.f_135804_) && f_135805_.equals(r.f_135805_);
    }

    @Override
    public int hashCode() {
        return 31 * f_135804_.hashCode() + f_135805_.hashCode();
    }

    protected interface Dummy {
    }
}
