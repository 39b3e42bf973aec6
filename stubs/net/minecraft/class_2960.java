/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** Identifier: namespace and path. */
public class class_2960 {
    public final String field_13353;
    public final String field_13355;

    public class_2960(String namespace, String path) {
        this.field_13353 = namespace;
        this.field_13355 = path;
    }
}
