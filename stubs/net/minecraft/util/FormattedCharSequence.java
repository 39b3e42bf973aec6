/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.util;

/** One line of text as handed out by Font.split; the stand-in just keeps the characters. */
public interface FormattedCharSequence {
    String standinText();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
