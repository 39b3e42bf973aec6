/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A click sets the value from the mouse position over the track, as a drag would.
 * updateMessage/applyValue are left non-abstract so subclasses may override either spelling
 * (SRG m_5695_/m_5697_ or a Mojang-named pair added beside them); both are called.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** value, 0..1 */
    protected double f_93577_;
    /** value (Mojang spelling), kept equal to f_93577_ */
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
        this.value = value;
    }

    /** updateMessage() */
    protected void m_5695_() {
    }

    /** applyValue() */
    protected void m_5697_() {
    }

    /** updateMessage() (Mojang) */
    protected void updateMessage() {
    }

    /** applyValue() (Mojang) */
    protected void applyValue() {
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValue((mouseX - (x + 4)) / (double) (width - 8));
    }

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        this.value = f_93577_;
        if (old != f_93577_) {
            m_5697_();
            applyValue();
        }
        m_5695_();
        updateMessage();
    }
}
