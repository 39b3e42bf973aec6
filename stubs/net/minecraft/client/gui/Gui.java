/* Stand-in for Minecraft 26.x (not the real game): only the members this mod calls. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** 26.2/26.3: opens and reports the client's screen. */
public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        minecraft.setScreen(screen);
    }

    public Screen screen() {
        return minecraft.screen;
    }
}
