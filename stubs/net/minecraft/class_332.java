/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** DrawContext: keeps what was drawn as text lines (no renderer). */
public class class_332 {
    public record Drawn(int x, int y, String text) {
    }

    public final List<Drawn> drawn = new ArrayList<>();

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        drawn.add(new Drawn(centerX, y, text));
    }
}
