/* Stand-in for Minecraft 26.x (not the real game): only the members this mod calls. */
package net.minecraft.client.gui;

/** 26.x name of the drawing context; records text like GuiGraphics. */
public class GuiGraphicsExtractor extends GuiGraphics {
    public void text(Font font, String text, int x, int y, int color) {
        standinRecord(x, y, text);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        standinRecord(x - font.m_92895_(text) / 2, y, text);
    }
}
