/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        OPEN_FILE
    }

    public ClickEvent(Action action, String value) {
    }
}
