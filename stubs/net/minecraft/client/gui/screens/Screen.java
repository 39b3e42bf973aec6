/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * One Screen carries every spelling the mod's versions use (SRG m_7856_ ..., Mojang init() ...):
 * the host enters through m_6575_ (init) and m_88315_ (render), and each entry calls every spelling
 * of its hook, so only the one a subclass overrides does work.
 */
public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** Mojang spellings (1.21) of minecraft, font, width and height, set together with the SRG ones. */
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle() */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init(Minecraft, int, int): called by Minecraft.setScreen. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
        this.width = width;
        this.height = height;
        m_232761_();
    }

    /** init() */
    protected void m_7856_() {
    }

    /** rebuildWidgets() */
    protected void m_232761_() {
        widgets.clear();
        m_7856_();
        init();
    }

    /** init() (Mojang) */
    protected void init() {
    }

    /** clearWidgets() (Mojang) */
    protected void clearWidgets() {
        widgets.clear();
    }

    /** addRenderableWidget (Mojang) */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets added since the last (re)build, in order. */
    public List<AbstractWidget> standinWidgets() {
        return widgets;
    }

    /** render(GuiGraphics, int, int, float): renders the widgets; a GuiGraphicsExtractor goes through extractRenderState (26.x). */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (graphics instanceof net.minecraft.client.gui.GuiGraphicsExtractor extractor) extractRenderState(extractor, mouseX, mouseY, partialTick);
        else render(graphics, mouseX, mouseY, partialTick);
    }

    /** extractRenderState (26.x): renders the widgets through render. */
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    /** render (Mojang): renders the widgets; reached through m_88315_. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground(GuiGraphics) */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** renderBackground(GuiGraphics, int, int, float) (1.20.2+) */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** mouseScrolled(double, double, double) */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return mouseScrolled(mouseX, mouseY, 0, delta);
    }

    /** mouseScrolled(double, double, double, double) (1.20.2+), reached through m_6050_ */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    /** onClose() */
    public void m_7379_() {
        onClose();
    }

    /** onClose() (Mojang), reached through m_7379_ */
    public void onClose() {
        f_96541_.m_91152_(null);
    }

    /** removed() */
    public void m_7861_() {
    }
}
