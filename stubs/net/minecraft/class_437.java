/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Screen: init at a size rebuilds the widgets; render draws the widgets. */
public class class_437 {
    protected final class_2561 field_22785;
    protected Minecraft field_22787;
    protected class_327 field_22793;
    public int field_22789, field_22790;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(client, width, height). */
    public void method_25423(Minecraft client, int width, int height) {
        field_22787 = client;
        // The font is a new empty object here, unlike the game, which takes the client's text
        // renderer.
        field_22793 = new class_327();
        field_22789 = width;
        field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : List.copyOf(children)) child.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Draws nothing in this stub, unlike the game, which draws the screen's background here.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
    }

    public List<class_339> method_25396() {
        return List.copyOf(children);
    }
}
