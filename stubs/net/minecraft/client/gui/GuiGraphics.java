/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Draws nothing: records each string drawn and each widget rendered with its position, as text. */
public class GuiGraphics {
    private record Drawn(int x, int y, String text) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    /** Called by the stand-in widgets when they render. */
    public void standinRecord(int x, int y, String text) {
        drawn.add(new Drawn(x, y, text));
    }

    /** What was drawn, one line per screen row (top to bottom), items of a row left to right. */
    public List<String> standinLines() {
        TreeMap<Integer, List<Drawn>> rows = new TreeMap<>();
        for (Drawn d : drawn) rows.computeIfAbsent(d.y(), y -> new ArrayList<>()).add(d);
        List<String> out = new ArrayList<>();
        for (List<Drawn> row : rows.values()) {
            row.sort(Comparator.comparingInt(Drawn::x));
            StringBuilder line = new StringBuilder();
            for (Drawn d : row) line.append(line.length() > 0 ? "   " : "").append(d.text());
            out.add(line.toString());
        }
        return out;
    }

    /** drawCenteredString(Font, Component, int, int, int) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        standinRecord(x - font.m_92895_(text.getString()) / 2, y, text.getString());
    }

    /** drawCenteredString(Font, String, int, int, int) (Mojang) */
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        standinRecord(x - font.m_92895_(text) / 2, y, text);
    }

    /** drawString(Font, String, int, int, int, boolean) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        standinRecord(x, y, text);
        return x + font.m_92895_(text);
    }

    /** drawString(Font, FormattedCharSequence, int, int, int, boolean) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.standinText(), x, y, color, shadow);
    }
}
