/*
 * Settings screen with four tabs that edits copies of the cleanup settings and shows heap and
 * module status. Tab buttons, sliders and the toggle write only to the screen's own fields.
 * refresh rebuilds the widgets for the chosen tab without losing those edits. Save hands the
 * fields to Cleanup.applySettings and closes on success or shows a failure message. Cancel and
 * closing return to the parent screen without applying anything.
 */
package com.alrotro.furiamemory.port;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PortScreenV261 extends Screen {
    private static final String[] TABS = {"Tuning", "Cleanup", "Status", "Modules"};
    private final Screen parent;
    private int tab = 1;
    /**
     * Editable copies read from Cleanup once at construction; they survive tab switches because
     * refresh rebuilds widgets on the same screen, and they reach Cleanup only through Save.
     */
    private int percent = Cleanup.threshold();
    private int interval = Cleanup.interval();
    private int cooldown = Cleanup.cooldown();
    private boolean automatic = Cleanup.automatic();
    /**
     * Feedback text drawn near the bottom; cleared on every tab switch and set by the Clean button
     * or a failed save.
     */
    private String result = "";

    public PortScreenV261(Screen parent) {
        super(Component.literal("Furia Memory"));
        this.parent = parent;
    }

    public static void open(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    private int panel() {
        // Panel width is the screen width minus 12, clamped to 80..300: width 200 gives 188, width
        // 400 gives 300, and width 50 gives 80, so left() then returns (50 - 80) / 2 = -15.
        return Math.max(80, Math.min(300, width - 12));
    }
    private int left() {
        return (width - panel()) / 2;
    }

    private Button button(String label, int x, int y, int width,
                          Button.OnPress action) {
        Button button = Button.builder(Component.literal(label), action)
            .bounds(x, y, width, 20)
            .build();
        addRenderableWidget(button);
        return button;
    }

    private void slider(String label, int y, int min, int max, int step,
                        int value, String suffix,
                        IntConsumer change, String tooltip) {
        IntSlider slider = new IntSlider(left(), y, panel(), label,
            min, max, step, value, suffix, change);
        slider.setTooltip(Tooltip.create(Component.literal(tooltip)));
        addRenderableWidget(slider);
    }

    private void refresh() {
        // init only adds widgets, so the old ones are cleared first; the edited field values are
        // kept.
        clearWidgets();
        init();
    }

    @Override
    protected void init() {
        int x = left();
        int panel = panel();
        // Four tabs share the panel with three 2-pixel gaps: panel 300 gives tabWidth 73 and tabs
        // at x, x+75, x+150 and x+225.
        int tabWidth = (panel - 6) / 4;
        for (int i = 0; i < TABS.length; i++) {
            int selected = i;
            Button button = button(TABS[i], x + i * (tabWidth + 2),
                28, tabWidth, ignored -> {
                    tab = selected;
                    result = "";
                    refresh();
                });
            // The current tab's button is disabled, which marks it as selected.
            button.active = selected != tab;
        }
        int y = 58;
        // Rows are packed 20 pixels apart on screens shorter than 250, else 22.
        int step = height < 250 ? 20 : 22;
        if (tab == 0) {
            slider("Clean cooldown", y, 0, 3600, 5, cooldown,
                " s",
                value -> cooldown = value,
                "Minimum time between cleanups. 0 disables the cooldown.");
        }
        if (tab == 1) {
            Button automatic = button("Auto cache cleanup: " + (this.automatic ? "ON" : "OFF"), x, y, panel, pressed -> {
                // Only the screen's copy and the button label change here; Cleanup sees the new
                // value on Save.
                this.automatic = !this.automatic;
                pressed.setMessage(Component.literal("Auto cache cleanup: " + (this.automatic ? "ON" : "OFF")));
            });
            automatic.setTooltip(Tooltip.create(Component.literal("Optional cache cleanup only. Never requests GC. Save to apply.")));
            slider("Clean at used heap", y + step, 0, 99, 1,
                percent, "%", value -> percent = value,
                "Current used heap / maximum heap. 0 = off; pressure checks at most every 5 min.");
            slider("Clean every", y + step * 2, 0, 1440,
                5, interval, " min",
                value -> interval = value, "0 = off.");
        }
        if (tab == 2) {
            // Keeps the button between y+60 and y+120, following the bottom edge in between:
            // height 200 gives min(178, 134) = 134, above the minimum 118.
            button("Clean", x, Math.max(y + 60, Math.min(y + 120, height - 66)), panel, ignored -> {
                result = CleanFeedback.manual();
            }).setTooltip(Tooltip.create(Component.literal("Manual collection; may briefly pause the game.")));
        }
        int bottom = height - 28;
        // Save and Cancel split the panel with a 4-pixel gap: panel 187 gives widths 91 and 92,
        // with Cancel at x+95.
        button("Save", x, bottom, panel / 2 - 2, ignored -> {
            if (Cleanup.applySettings(automatic, percent,
                    interval, cooldown)) {
                onClose();
            } else {
                result = "Config save failed.";
            }
        });
        button("Cancel", x + panel / 2 + 2, bottom,
            panel - panel / 2 - 2, ignored -> onClose());
    }

    @Override
    public void onClose() {
        open(parent);
    }

    private void line(GuiGraphicsExtractor g, String text, int x, int y,
                      int color) {
        g.text(font, text, x, y, color);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX,
                                  int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, "Furia Memory", width / 2, 10, 0xFFFFFFFF);
        int x = left();
        int y = 58;
        if (tab == 1) {
            // Drawn below the second slider, which ends at y+64 with the larger row step.
            line(g, "Auto cleanup releases caches only.",
                x, y + 68, 0xFFAAAAAA);
            line(g, "Use Clean in Status for manual GC.",
                x, y + 80, 0xFFAAAAAA);
        }
        if (tab == 2) {
            Runtime runtime = Runtime.getRuntime();
            line(g, "Heap used: " + Cleanup.usedMB() + " MiB",
                x, y, 0xFFFFFFFF);
            // Shifting right by 20 turns bytes into whole MiB, dropping the remainder: 536870912
            // >> 20 = 512.
            line(g, "Heap committed: " + (runtime.totalMemory() >> 20) +
                " MiB", x, y + 11, 0xFFFFFFFF);
            line(g, "Heap maximum: " + (runtime.maxMemory() >> 20) + " MiB",
                x, y + 22, 0xFFFFFFFF);
            line(g, "Automatic cleanup: " + (Cleanup.automatic() ? "ON" : "OFF"),
                x, y + 33, 0xFFFFFFFF);
            line(g, "JVM startup flags: unchanged",
                x, y + 44, 0xFFAAAAAA);
        }
        if (tab == 3) {
            // Seven module rows 11 pixels apart, each text and colour taken from PortUi by index 0
            // to 6.
            line(g, PortUi.moduleLine(0), x, y + 0 * 11, PortUi.moduleColor(0));
            line(g, PortUi.moduleLine(1), x, y + 1 * 11, PortUi.moduleColor(1));
            line(g, PortUi.moduleLine(2), x, y + 2 * 11, PortUi.moduleColor(2));
            line(g, PortUi.moduleLine(3), x, y + 3 * 11, PortUi.moduleColor(3));
            line(g, PortUi.moduleLine(4), x, y + 4 * 11, PortUi.moduleColor(4));
            line(g, PortUi.moduleLine(5), x, y + 5 * 11, PortUi.moduleColor(5));
            line(g, PortUi.moduleLine(6), x, y + 6 * 11, PortUi.moduleColor(6));
        }
        if (!CleanFeedback.display(result).isEmpty()) {
            // Word-wrap the feedback to the panel width, showing at most two lines
            int feedbackY = height - 42;
            String[] words = CleanFeedback.display(result).split(" ");
            StringBuilder current = new StringBuilder();
            List<String> lines = new ArrayList<>();
            // Greedy wrap: a word that would push the line past the panel width starts a new line,
            // but a word too wide on its own still goes on an empty line rather than being split.
            for (String word : words) {
                String next = current.length() == 0 ? word
                        : current + " " + word;
                if (font.width(next) > panel() && current.length() > 0) {
                    lines.add(current.toString());
                    current.setLength(0);
                }
                if (current.length() > 0) {
                    current.append(' ');
                }
                current.append(word);
            }
            if (current.length() > 0) {
                lines.add(current.toString());
            }
            // The last shown line sits at height - 42 and the one before it 10 pixels higher; with
            // three wrapped lines, only the first two are drawn, at feedbackY - 10 and feedbackY.
            for (int i = 0; i < Math.min(lines.size(), 2); i++) {
                line(g, lines.get(i), x, feedbackY - (Math.min(lines.size(), 2) - 1 - i) * 10, 0xFF55FF55);
            }
        }
    }

    private static final class IntSlider
            extends AbstractSliderButton {
        private final String label;
        private final String suffix;
        private final int min;
        private final int max;
        private final int step;
        private final IntConsumer setter;

        IntSlider(int x, int y, int width, String label, int min, int max,
                  int step, int initial, String suffix,
                  IntConsumer setter) {
            // The initial value becomes the slider's 0..1 position: cooldown 60 in 0..3600 gives
            // 60 / 3600 ≈ 0.0167.
            super(x, y, width, 20, Component.literal(label),
                (double) (initial - min)
                    / (max - min));
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            this.suffix = suffix;
            this.setter = setter;
            updateMessage();
        }

        private int current() {
            // Snaps the position to the nearest multiple of step above min, then clamps: position
            // 0.0123 in 0..3600 with step 5 gives round(8.856) = 9, so 45.
            int value = min + (int) Math.round(this.value * (max - min) / step) * step;
            return Math.max(min, Math.min(max, value));
        }

        @Override
        protected void updateMessage() {
            // label and setter are null until the constructor body assigns them, so these checks
            // make any call during super construction do nothing; the constructor then calls
            // updateMessage itself.
            if (label != null) {
                setMessage(Component.literal(label + ": " + current() + suffix));
            }
        }

        @Override
        protected void applyValue() {
            if (setter != null) {
                setter.accept(current());
            }
        }
    }

    private void manualGc(Button button) {
        result = CleanFeedback.manual();
    }
}
