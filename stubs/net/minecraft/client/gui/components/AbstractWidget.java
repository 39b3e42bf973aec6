/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget that draws itself as "[label]" into the recording GuiGraphics; clicks come from the host. */
public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    /** active */
    public boolean f_93623_ = true;
    /** active (Mojang spelling): a widget is active only while both spellings are true */
    public boolean active = true;
    /** visible */
    public boolean f_93624_ = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** render(GuiGraphics, int, int, float) */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) graphics.standinRecord(x, y, "[" + message.getString() + "]" + (f_93623_ && active ? "" : " (inactive)"));
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** setMessage (Mojang) */
    public void setMessage(Component message) {
        m_93666_(message);
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) {
    }

    /** setTooltip (Mojang) */
    public void setTooltip(Tooltip tooltip) {
        m_257544_(tooltip);
    }

    /** onClick(double, double) */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** mouseClicked(double, double, int): only an active, visible widget under the mouse takes the click. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !active || !f_93624_ || button != 0
                || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
            return false;
        }
        m_5716_(mouseX, mouseY);
        return true;
    }

    public int standinX() {
        return x;
    }

    public int standinY() {
        return y;
    }

    public int standinWidth() {
        return width;
    }

    public int standinHeight() {
        return height;
    }
}
