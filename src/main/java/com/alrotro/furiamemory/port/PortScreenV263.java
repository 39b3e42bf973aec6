/*
 * Client settings screen with four tabs that edits cleanup settings in local fields and shows heap
 * and hook status. Each field starts from Cleanup's current values. The sliders and the toggle
 * change only these fields, and nothing reaches Cleanup until Save passes all four to
 * applySettings. Cancel, or a Save that succeeds, returns to the parent screen. Switching tabs
 * rebuilds every widget through init, so the fields, not the widgets, carry edits from one tab to
 * the next. The render pass draws text for the current tab and wraps the latest cleanup message
 * above the bottom buttons.
 */
package com.alrotro.furiamemory.port;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PortScreenV263 extends Screen {
	private final Screen parent;
	/**
	 * Index into TABS; the screen opens on Cleanup (1).
	 */
	private int tab = 1;
	private int percent = Cleanup.threshold();
	private int interval = Cleanup.interval();
	private int cooldown = Cleanup.cooldown();
	private boolean automatic = Cleanup.automatic();
	/**
	 * Latest feedback message; it is rendered through CleanFeedback.display and cleared on each
	 * tab switch.
	 */
	private String result = "";
	private static final String[] TABS = {"Tuning", "Cleanup", "Status", "Modules"};

	public PortScreenV263(Screen parent) { super(Component.literal("Furia Memory")); this.parent = parent; }
	public static void open(Screen screen) { Minecraft.getInstance().gui.setScreen(screen); }

	/**
	 * Panel width is the screen width less 12, clamped to 80..300; e.g. width 400 gives 300 and
	 * width 60 gives 80.
	 */
	private int panel() { return Math.max(80, Math.min(300, width - 12)); }
	/**
	 * Centers the panel: with width 400 the panel starts at x 50.
	 */
	private int left() { return (width - panel()) / 2; }

	private Button button(String text, int x, int y, int widthValue, Button.OnPress press) {
		Button button = Button.builder(Component.literal(text), press).bounds(x, y, widthValue, 20).build();
		addRenderableWidget(button);
		return button;
	}

	private void slider(String label, int y, int min, int max, int step, int value,
		String suffix, IntConsumer setter, String help) {
		IntSlider slider = new IntSlider(left(), y, panel(), label, min, max, step, value, suffix, setter);
		slider.setTooltip(Tooltip.create(Component.literal(help)));
		addRenderableWidget(slider);
	}

	/**
	 * Drops every widget and lays them out again for the current tab; edits survive because they
	 * live in the fields.
	 */
	private void refresh() { clearWidgets(); init(); }

	@Override protected void init() {
		int x = left(), panel = panel();
		// Four tabs share the panel with 2-pixel gaps; at panel 300 each tab is 294/4 = 73 wide
		// and placed every 75 pixels, ending at 298.
		int tabWidth = (panel - 6) / 4;
		for (int i = 0; i < TABS.length; i++) {
			// Copy of the loop index for the lambda, which needs an effectively final value.
			int index = i;
			Button tabButton = button(
				TABS[i],
				x + i * (tabWidth + 2),
				28,
				tabWidth,
				button -> {
					tab = index;
					// Old feedback does not carry over to another tab.
					result = "";
					refresh();
				});
			// The button of the current tab is disabled.
			tabButton.active = i != tab;
		}
		int y = 58;
		// On short screens the row spacing equals the slider height, so rows touch instead of
		// leaving a 2-pixel gap.
		int slotHeight = height < 250 ? 20 : 22;
		if (tab == 0) {
			slider("Clean cooldown", y, 0, 3600, 5, cooldown, " s",
				value -> cooldown = value,
				"Minimum time between cleanups. 0 disables the cooldown.");
		}
		if (tab == 1) {
			// The toggle flips only the local flag and relabels itself in place, without a
			// rebuild.
			button("Auto cache cleanup: " + (automatic ? "ON" : "OFF"), x, y,
				panel, button -> { automatic = !automatic;
					button.setMessage(Component.literal("Auto cache cleanup: " +
						(automatic ? "ON" : "OFF"))); }).setTooltip(Tooltip.create(Component.literal(
				"Optional cache cleanup only. Never requests GC. Save to apply.")));
			// The sliders take the rows below the toggle, one slotHeight apart.
			slider("Clean at used heap", y + slotHeight, 0, 99, 1, percent, "%",
				value -> percent = value,
				"Current used heap / maximum heap. 0 = off; pressure checks at most every 5 min.");
			slider("Clean every", y + slotHeight * 2, 0, 1440, 5, interval, " min",
				value -> interval = value,
				"0 = off.");
		}
		if (tab == 2) {
			// The Clean button sits 66 above the bottom, clamped between y+60 and y+120; e.g.
			// height 240 gives 174 and height 150 gives 118.
			int manualY = Math.max(y + 60, Math.min(y + 120, height - 66));
			button("Clean", x, manualY, panel,
				button -> result = CleanFeedback.manual())
				.setTooltip(Tooltip.create(Component.literal(
					"Manual collection; may briefly pause the game.")));
		}
		int bottomY = height - 28;
		button("Save", x, bottomY, panel / 2 - 2, button -> {
			// When the save fails, the screen stays open with the edits and shows the error.
			if (Cleanup.applySettings(automatic, percent, interval, cooldown)) onClose();
			else result = "Config save failed.";
		});
		// Cancel takes the remaining width so odd panels still fill the row: panel 81 gives Save
		// 38 wide and Cancel 39 wide at offset 42.
		button("Cancel", x + panel / 2 + 2, bottomY, panel - panel / 2 - 2, button -> onClose());
	}

	@Override public void onClose() { open(parent); }
	private void line(GuiGraphicsExtractor gg, String text, int x, int lineY, int color) {
		gg.text(font, text, x, lineY, color);
	}

	@Override public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(gg, mouseX, mouseY, partialTick);
		gg.centeredText(font, "Furia Memory", width / 2, 10, 0xffffffff);
		int x = left();
		int y = 58;
		if (tab == 1) {
			// These notes sit below the toggle and both sliders, whose last row ends at y+64 at
			// most.
			line(gg, "Auto cleanup releases caches only.", x, y + 68, 0xffaaaaaa);
			line(gg, "Use Clean in Status for manual GC.", x, y + 80, 0xffaaaaaa);
		}
		if (tab == 2) {
			Runtime runtime = Runtime.getRuntime();
			line(gg, "Heap used: " + Cleanup.usedMB() + " MiB", x, y, 0xffffffff);
			// Shifting right by 20 converts bytes to MiB and drops the remainder.
			line(gg, "Heap committed: " + (runtime.totalMemory() >> 20) + " MiB", x, y + 11, 0xffffffff);
			line(gg, "Heap maximum: " + (runtime.maxMemory() >> 20) + " MiB", x, y + 22, 0xffffffff);
			// Shows the setting already applied in Cleanup, not the unsaved toggle held in the
			// automatic field.
			line(gg, "Automatic cleanup: " + (Cleanup.automatic() ? "ON" : "OFF"), x, y + 33, 0xffffffff);
			line(gg, "JVM startup flags: unchanged", x, y + 44, 0xffaaaaaa);
		}
		if (tab == 3) {
			// Rows 0..6 match the seven entries PortUi keeps; a read may trigger a rebuild there
			// at most once per second.
			line(gg, PortUi.moduleLine(0), x, y + 0, PortUi.moduleColor(0));
			line(gg, PortUi.moduleLine(1), x, y + 11, PortUi.moduleColor(1));
			line(gg, PortUi.moduleLine(2), x, y + 22, PortUi.moduleColor(2));
			line(gg, PortUi.moduleLine(3), x, y + 33, PortUi.moduleColor(3));
			line(gg, PortUi.moduleLine(4), x, y + 44, PortUi.moduleColor(4));
			line(gg, PortUi.moduleLine(5), x, y + 55, PortUi.moduleColor(5));
			line(gg, PortUi.moduleLine(6), x, y + 66, PortUi.moduleColor(6));
		}
		if (!CleanFeedback.display(result).isEmpty()) {
			// Feedback sits just above the buttons, which start at height - 28.
			int feedbackY = height - 42;
			// Greedily wrap the feedback to the panel width and show at most two rows.
			String[] feedbackWords = CleanFeedback.display(result).split(" ");
			StringBuilder lineBuilder = new StringBuilder();
			ArrayList<String> feedbackLines = new ArrayList<>();
			for (String word : feedbackWords) {
				// A word joins the current row unless the joined text would exceed the panel
				// width. A single word wider than the panel still gets a row of its own, because
				// an empty row always takes the next word.
				String candidate = lineBuilder.length() == 0 ? word : lineBuilder + " " + word;
				if (font.width(candidate) > panel() && lineBuilder.length() > 0) {
					feedbackLines.add(lineBuilder.toString());
					lineBuilder.setLength(0);
				}
				if (lineBuilder.length() > 0) lineBuilder.append(' ');
				lineBuilder.append(word);
			}
			if (lineBuilder.length() > 0) feedbackLines.add(lineBuilder.toString());
			// With more than two rows, only the first two are drawn; the last drawn row sits at
			// feedbackY and the row before it 10 pixels higher.
			for (int i = 0; i < Math.min(feedbackLines.size(), 2); i++) {
				line(gg, feedbackLines.get(i), x,
					feedbackY - (Math.min(feedbackLines.size(), 2) - 1 - i) * 10,
					0xff55ff55);
			}
		}
	}

	@SuppressWarnings("unused")
	private void manualGc(Button ignored) {
		result = CleanFeedback.manual();
	}

	/**
	 * Slider that maps the base class's 0..1 position onto min..max in step increments and reports
	 * each change to setter.
	 */
	private static final class IntSlider extends AbstractSliderButton {
		private final String label, suffix;
		private final int min, max, step;
		private final IntConsumer setter;
		IntSlider(int x, int y, int width, String label, int min, int max, int step, int value, String suffix, IntConsumer setter) {
			// The initial position is the value's fraction of the range, e.g. cooldown 900 in
			// 0..3600 starts at 0.25.
			super(x, y, width, 20, Component.literal(label), (double) (value - min) / (max - min));
			this.label = label; this.min = min; this.max = max;
			this.step = step; this.suffix = suffix; this.setter = setter;
			updateMessage();
		}
		private int current() {
			// Rounds to the nearest step and clamps. E.g. position 0.333 on 0..99 with step 1
			// gives round(32.967) = 33, and 0.5 on 0..3600 with step 5 gives round(360)*5 = 1800.
			int raw = min + (int) Math.round(value * (max - min) / step) * step;
			return Math.max(min, Math.min(max, raw));
		}
		/**
		 * Final fields are still null while the base constructor runs, so the guards skip any call
		 * made before they are assigned.
		 */
		@Override protected void updateMessage() { if (label != null) setMessage(Component.literal(label + ": " + current() + suffix)); }
		@Override protected void applyValue() { if (setter != null) setter.accept(current()); }
	}
}
