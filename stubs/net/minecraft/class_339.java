/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** ClickableWidget: position, message and the active flag. */
public abstract class class_339 {
    protected int x, y, width, height;
    public boolean field_22763 = true;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 getMessage() {
        return message;
    }

    /** Draws the message centred in the widget; an inactive widget is drawn grey (as text: "(inactive)"). */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25300(null, "[" + message.getString() + "]" + (field_22763 ? "" : " (inactive)"), x + width / 2, y + (height - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** A click on an active widget. */
    public void click() {
    }
}
