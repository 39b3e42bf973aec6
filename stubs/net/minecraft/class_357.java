/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** SliderWidget: value in 0..1; sliding sets it, then applyValue and updateMessage run. */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25344();

    protected abstract void method_25346();

    /** setValue: clamped to 0..1; applyValue runs only when the value changed. */
    public void method_25347(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25346();
        method_25344();
    }
}
