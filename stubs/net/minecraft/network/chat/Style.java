/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public final ChatFormatting color;
    public final boolean bold;
    public final boolean underlined;
    public final ClickEvent clickEvent;

    Style(ChatFormatting color, boolean bold, boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    /**
     * Unlike the game's applyFormat, every format but BOLD becomes the color here, even UNDERLINE
     * or RESET.
     */
    Style apply(ChatFormatting format) {
        return format == ChatFormatting.BOLD ? new Style(color, true, underlined, clickEvent) : m_131140_(format);
    }

    /** withColor */
    public Style m_131140_(ChatFormatting color) {
        return new Style(color, bold, underlined, clickEvent);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean underlined) {
        return new Style(color, bold, underlined, clickEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(color, bold, underlined, clickEvent);
    }
}
