/* Stand-in for Minecraft 26.x (not the real game): only the members this mod calls. */
package net.minecraft.resources;

/** Same shape as the game's class where port.Guard looks: a (String, String) constructor and final namespace and path. */
public class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
