/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

/**
 * The client: the open screen, options, and the world the host joins (level, player, built-in
 * server). The GUI is 427 x 240 scaled pixels (854 x 480 at scale 2).
 */
public class Minecraft {
    /** A class_310, so Fabric handlers taking the intermediary-named client get this same instance. */
    private static final Minecraft INSTANCE = new net.minecraft.class_310();

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    /** screen (Mojang spelling), kept equal to f_91080_ */
    public Screen screen;
    /** 26.2/26.3: the screen is reached through gui. */
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui(this);
    /** options */
    public final Options f_91066_ = new Options();
    /** font */
    public final Font f_91062_ = new Font();
    /** The paused state and the built-in server, set by the host. */
    public boolean standinPaused;
    public IntegratedServer standinSingleplayerServer;
    public int standinGuiWidth = 427;
    public int standinGuiHeight = 240;

    /** getInstance() */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getInstance() (Mojang) */
    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** isPaused() (Mojang) */
    public boolean isPaused() {
        return m_91104_();
    }

    /** hasSingleplayerServer() (Mojang) */
    public boolean hasSingleplayerServer() {
        return m_91092_() != null;
    }

    /** setScreen(Screen) (Mojang) */
    public void setScreen(Screen screen) {
        m_91152_(screen);
    }

    /** isPaused() */
    public boolean m_91104_() {
        return standinPaused;
    }

    /** getSingleplayerServer() */
    public IntegratedServer m_91092_() {
        return standinSingleplayerServer;
    }

    /** setScreen(Screen): the old screen is removed, the new one initialised at the GUI size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        this.screen = screen;
        if (screen != null) {
            screen.m_6575_(this, standinGuiWidth, standinGuiHeight);
        }
    }

    /** Fabric 1.21.1 (intermediary, class_310): the open screen. */
    public net.minecraft.class_437 field_1755;

    /** isPaused() (intermediary) */
    public boolean method_1493() {
        return m_91104_();
    }

    /** isInSingleplayer() (intermediary) */
    public boolean method_1496() {
        return m_91092_() != null;
    }

    /** setScreen(Screen) (intermediary): the old screen is removed, the new one initialised at the GUI size. */
    public void method_1507(net.minecraft.class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, standinGuiWidth, standinGuiHeight);
        }
    }
}
