/* Stand-in host launcher part: the open screen as text, and clicks, slides and scrolls on it. Not part of the mod. */
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

/** Works on any stand-in Screen, whichever spelling (SRG or Mojang) the subclass overrides. */
public final class Screens {
    private Screens() {
    }

    /** The title, then one line per drawn row: strings and widgets ("[label]", "(inactive)") as rendered. */
    public static List<String> lines(Screen screen) {
        List<String> out = new ArrayList<>();
        if (screen == null) {
            out.add("(no screen open)");
            return out;
        }
        out.add("== " + screen.m_96636_().getString() + " (" + screen.getClass().getSimpleName() + ") ==");
        // A GuiGraphicsExtractor is a GuiGraphics that also reaches the 26.x extractRenderState.
        GuiGraphics graphics = new net.minecraft.client.gui.GuiGraphicsExtractor();
        screen.m_88315_(graphics, -1, -1, 0.0F);
        for (String line : graphics.standinLines()) out.add("  " + line);
        return out;
    }

    /** The widget whose label is {@code label}, else the first whose label starts with it (a slider or toggle shows "label: value"). */
    public static AbstractWidget find(Screen screen, String label) {
        AbstractWidget prefix = null;
        for (AbstractWidget widget : screen.standinWidgets()) {
            String text = widget.m_6035_().getString();
            if (text.equals(label)) return widget;
            if (prefix == null && text.startsWith(label)) prefix = widget;
        }
        return prefix;
    }

    /** A left click in the middle of the widget; what happened, as a line. */
    public static String click(Screen screen, String label) {
        AbstractWidget widget = screen == null ? null : find(screen, label);
        if (widget == null) return "No widget labelled \"" + label + "\"";
        String text = widget.m_6035_().getString();
        boolean taken = widget.m_6375_(widget.standinX() + widget.standinWidth() / 2.0,
                widget.standinY() + widget.standinHeight() / 2.0, 0);
        return taken ? "Clicked [" + text + "]" : "[" + text + "] is inactive";
    }

    /** A click on a slider's track at {@code position} (0 = left end, 1 = right end); the slider's new label. */
    public static String slide(Screen screen, String label, double position) {
        AbstractWidget widget = screen == null ? null : find(screen, label);
        if (widget == null) return "No widget labelled \"" + label + "\"";
        double x = widget.standinX() + 4 + position * (widget.standinWidth() - 8);
        x = Math.max(widget.standinX(), Math.min(widget.standinX() + widget.standinWidth() - 1e-6, x));
        if (!widget.m_6375_(x, widget.standinY() + widget.standinHeight() / 2.0, 0)) {
            return "[" + widget.m_6035_().getString() + "] is inactive";
        }
        return "[" + widget.m_6035_().getString() + "]";
    }

    /** The mouse wheel over the middle of the screen; delta below 0 scrolls down. */
    public static boolean scroll(Screen screen, double delta) {
        return screen != null && screen.m_6050_(screen.f_96543_ / 2.0, screen.f_96544_ / 2.0, delta);
    }

    /**
     * The console words the NeoForge and 26.x client hosts share: paused on|off, singleplayer on|off,
     * tick [N] (50 ms apart, each running {@code tick} once), show, click LABEL, slide LABEL 0..1,
     * scroll DELTA. False when the line is none of them.
     */
    public static boolean word(String host, String line, Runnable tick) throws InterruptedException {
        String[] words = line.split("\\s+");
        Minecraft client = Minecraft.getInstance();
        switch (words[0]) {
            case "paused" -> client.standinPaused = words.length > 1 && words[1].equals("on");
            case "singleplayer" -> client.standinSingleplayerServer = words.length > 1 && words[1].equals("on") ? new IntegratedServer() : null;
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    if (i > 0) Thread.sleep(50L);
                    tick.run();
                }
                System.out.println("[" + host + "] " + count + " ticks (paused=" + client.isPaused() + ", singleplayer="
                        + client.hasSingleplayerServer() + "), screen: " + (client.screen == null ? "none" : client.screen.getClass().getSimpleName()));
            }
            case "show" -> lines(client.screen).forEach(System.out::println);
            case "click" -> System.out.println(click(client.screen, line.substring(5).trim()));
            case "slide" -> {
                int cut = line.lastIndexOf(' ');
                System.out.println(slide(client.screen, line.substring(5, cut).trim(), Double.parseDouble(line.substring(cut + 1))));
            }
            case "scroll" -> System.out.println(scroll(client.screen, Double.parseDouble(words[1])) ? "scrolled" : "not scrolled");
            default -> {
                return false;
            }
        }
        return true;
    }
}
