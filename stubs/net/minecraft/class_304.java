/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** KeyBinding: counts presses; wasPressed hands them out one at a time. */
public class class_304 {
    private final String name;
    private int timesPressed;

    public class_304(String name, int code, String category) {
        this.name = name;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public String name() {
        return name;
    }

    /** Host side: one press of the bound key. */
    public void press() {
        timesPressed++;
    }
}
