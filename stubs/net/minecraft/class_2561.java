/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** Text; only literal text is used. */
public class class_2561 {
    private final String text;

    protected class_2561(String text) {
        this.text = text;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    public String getString() {
        return text;
    }
}
