/*
 * Shows a four-tab settings screen whose widgets init rebuilds for the selected tab, while render
 * draws the text of the Modules and Status tabs. Editing only changes this screen's own fields;
 * Save copies them to PortSettings, pushes the native ones through NativeTuning.save and closes,
 * or on a native failure switches to Status with an error. Cancel closes without writing. Tab
 * changes and toggles call refresh, so values held in fields survive the widget rebuild.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.PortSettings;
import com.alrotro.furiamemory.auditfix.NeoCleanup;
import com.alrotro.furiamemory.optimization.Maintenance;
import com.alrotro.furiamemory.optimization.MixinAudit;
import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;
import com.alrotro.furiamemory.portguard.StatusMetrics;
import com.alrotro.furiamemory.worldmemory.WorldMemory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Settings screen with module, tuning, cleanup and status tabs.
 * */
public final class SettingsScreen extends Screen {
	private final Screen parent;
	/**
	 * tab runs 0 to 3 for Modules, Tuning, Cleanup and Status; the other ints hold unsaved edits.
	 */
	private int tab = 0, statusOffset = 0, minHit, vertex, maxString, cooldown, percent, minutes;
	private boolean automatic;
	/**
	 * Last cleanup or save message, drawn only on the Status tab.
	 */
	private String result = "";
	private static final class IntSlider extends AbstractSliderButton {
		private final String name, suffix;
		private final int min, max, step;
		private final IntConsumer setter;
		IntSlider(String name, int x, int y, int w, int min, int max, int step, int value, String suffix, IntConsumer setter) {
			// The start value is clamped into [min, max] and mapped to a 0..1 position: min 16,
			// max 8192 and value 528 give 512/8176, about 0.063. min must be below max or the
			// position is not finite.
			super(x, y, w, 20, Component.literal(""), (double) (Math.max(min, Math.min(max, value)) - min) / (max - min));
			this.name = name; this.suffix = suffix; this.min = min; this.max = max;
			this.step = step; this.setter = setter; updateMessage();
		}
		/**
		 * The position is scaled, rounded to whole steps and clamped: min 1000, max 5000000, step
		 * 1000 at 0.5 gives 2499.5, rounded to 2500, so 1000 + 2500000 = 2501000.
		 */
		private int current() { return Math.max(min, Math.min(max, min + (int) Math.round(value * (max - min) / step) * step)); }
		@Override protected void updateMessage() {
			// A zero on a range starting at zero reads Off, as for a zero cooldown or interval.
			if (name != null) setMessage(Component.literal(name + ": " + (current() == 0 && min == 0 ? "Off" : current() + suffix)));
		}
		/**
		 * Every slider move writes the snapped value straight into the screen field.
		 */
		@Override protected void applyValue() { if (setter != null) setter.accept(current()); }
	}

	public SettingsScreen(Screen parent) {
		super(Component.literal("Furia Memory")); this.parent = parent; Maintenance.start();
		minHit = PortSettings.minHitRate; maxString = PortSettings.maxLength;
		cooldown = PortSettings.cooldown; percent = PortSettings.cleanPercent;
		minutes = PortSettings.cleanMinutes; automatic = PortSettings.automatic;
		// Live FuriaConfig values override the PortSettings defaults when readable; vertex has
		// only the fixed fallback 200000.
		vertex = NativeTuning.get("vertexCacheCap", 200_000);
		minHit = NativeTuning.get("minHitRatePercent", minHit);
		maxString = NativeTuning.get("maxInternedStringLength", maxString);
		cooldown = NativeTuning.get("cleanCooldownSeconds", cooldown);
	}

	private void button(String text, int x, int y, int width, Runnable action, boolean active) {
		Button button = Button.builder(Component.literal(text), b -> action.run())
				.bounds(x, y, width, 20).build();
		// Inactive buttons are still added, so the current tab shows greyed out in place.
		button.active = active; addRenderableWidget(button);
	}
	@Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
	/**
	 * init only adds widgets, so they are cleared first to avoid duplicates.
	 */
	private void refresh() { this.clearWidgets(); this.init(); }
	/**
	 * statusOffset is the first status row shown. render clamps it further to the row count.
	 */
	private void nextStatusRow() { statusOffset = Math.min(100, statusOffset + 1); }
	private void previousStatusRow() { statusOffset = Math.max(0, statusOffset - 1); }

	private void slider(String name, int x, int y, int w, int min, int max, int step, int value, String suffix, IntConsumer set, boolean active) {
		AbstractSliderButton slider = new IntSlider(name, x, y, w, min, max, step, value, suffix, set);
		slider.active = active; addRenderableWidget(slider);
	}

	private void save() {
		// PortSettings fields change in memory first; PortSettings.save, which writes them, runs
		// only after the native save succeeds.
		PortSettings.minHitRate = minHit; PortSettings.maxLength = maxString;
		PortSettings.cooldown = cooldown; PortSettings.cleanPercent = percent;
		PortSettings.cleanMinutes = minutes; PortSettings.automatic = automatic;
		if (!NativeTuning.save(minHit, vertex, maxString, cooldown)) {
			result = "Native configuration save failed";
			// result is drawn only on the Status tab, so switching there makes the error visible.
			tab = 3;
			refresh();
			return;
		}
		PortSettings.save(); onClose();
	}

	@Override protected void init() {
		// Content is at most 300 pixels wide and centered, keeping 6 pixels per side on narrow
		// windows.
		int w = Math.min(300, this.width - 12), left = (this.width - w) / 2, y = 58;
		// Four tabs share the width with three 2-pixel gaps: for w 300, (300 - 6) / 4 = 73 each.
		int tabWidth = (w - 6) / 4;
		String[] names = {"Modules", "Tuning", "Cleanup", "Status"};
		// Rows tighten to 20 pixels on screens under 300 pixels tall.
		int rowHeight = this.height < 300 ? 20 : 22;
		for (int index = 0; index < names.length; index++) {
			final int selected = index;
			button(names[index], left + index * (tabWidth + 2), 28, tabWidth,
					() -> { tab = selected; refresh(); }, tab != index);
		}
		if (tab == 1) {
			slider("Min hit rate", left, y, w, 0, 99, 1, minHit, "%", value -> minHit = value, true); y += rowHeight;
			slider("Vertex cache cap", left, y, w, 1_000, 5_000_000, 1_000, vertex, "", value -> vertex = value, true); y += rowHeight;
			slider("Max string length", left, y, w, 16, 8_192, 16, maxString, "", value -> maxString = value, true); y += rowHeight;
			slider("Clean cooldown", left, y, w, 0, 3_600, 5, cooldown, " s", value -> cooldown = value, true); y += rowHeight;
		} else if (tab == 2) {
			// Rebuilding makes the label show the new state.
			button("Automatic cleanup: " + (automatic ? "ON" : "OFF"), left, y, w, () -> { automatic = !automatic; refresh(); }, true); y += rowHeight;
			slider("Clean at used heap", left, y, w, 0, 99, 1, percent, "%", value -> percent = value, true); y += rowHeight;
			slider("Clean every", left, y, w, 0, 1_440, 5, minutes, " min", value -> minutes = value, true); y += rowHeight;
		} else if (tab == 3) {
			// The button's top is 75 pixels above the bottom but never above y 90; that same
			// height - 75 bounds the scrollable region in mouseScrolled.
			button("Clean", left, Math.max(90, this.height - 75), w,
					() -> result = NativeTuning.clean(), true);
		}
		// Save and Cancel split the width with a 4-pixel gap and appear on every tab.
		button("Save", left, this.height - 28, (w - 4) / 2, this::save, true);
		button("Cancel", left + (w - 4) / 2 + 4, this.height - 28, (w - 4) / 2, this::onClose, true);
	}

	private void text(GuiGraphics g, String s, int y, int color) { g.drawCenteredString(this.font, s, this.width / 2, y, color); }
	/**
	 * True when any listed PortSettings group number is enabled.
	 */
	private boolean any(int... groups) {
		for (int group : groups) if (PortSettings.enabled(group)) return true;
		return false;
	}
	private void group(GuiGraphics g, String name, boolean enabled, int y) {
		text(g, name + " - " + (enabled ? "enabled" : "disabled"), y, enabled ? 0xFFA5DF93 : 0xFFAAAAAA);
	}
	/**
	 * Counts the MixinAudit checks reporting true, invoked reflectively; a missing or failing
	 * check counts as not observed.
	 */
	private static int nativeObserved() {
		int count = 0;
		Class<?> audit = MixinAudit.class;
		for (String name : new String[] {"stringTagApplied", "resourceLocationApplied",
				"compoundTagApplied", "compoundTagKeyApplied", "listTagApplied",
				"bakedQuadApplied", "dataFixerApplied"}) {
			try { if (Boolean.TRUE.equals(audit.getMethod(name).invoke(null))) count++; }
			catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
		}
		return count;
	}

	@Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		// Scroll only the status list.
		if (tab == 3 && mouseY >= 55 && mouseY < this.height - 75 && vertical != 0) {
			// Each wheel notch moves three rows, positive vertical toward row 0; render applies
			// the upper limit.
			statusOffset = Math.max(0, statusOffset + (vertical > 0 ? -3 : 3));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
	}

	@Override public void render(GuiGraphics g, int mx, int my, float pt) {
		// Background and widgets are drawn before the text, so the text stays on top.
		this.renderBackground(g, mx, my, pt); super.render(g, mx, my, pt);
		text(g, "Furia Memory", 10, 0xFFFFFFFF);
		if (tab == 0) {
			int y = 58; text(g, "Memory features adapt to the workload.", y, 0xFFCCCCCC); y += 16;
			// A group shows enabled if any of its PortSettings groups is on or, for some, a live
			// native flag is set; flag reads false when unavailable.
			group(g, "Text and name data", any(0, 2, 4) || NativeTuning.flag("stringTagDedup") || NativeTuning.flag("resourceLocationDedup"), y);
			group(g, "Stored data", any(1, 2, 3) || NativeTuning.flag("compoundTagCompact"), y + 12);
			group(g, "World data", any(6, 14), y + 24);
			group(g, "Rendering data", any(8, 9, 10, 11, 12, 13) || NativeTuning.flag("vertexDedup"), y + 36);
			group(g, "Structure data", any(5, 6, 7), y + 48);
			text(g, "Enabled features may still be waiting for activity.", y + 64, 0xFFAAAAAA);
		} else if (tab == 2) {
			if (this.height > 225) text(g, "Clean may pause. Auto: no GC.", 140, 0xFFAAAAAA);
		} else if (tab == 3) {
			long requests = PortableCore.requests();
			List<String> rows = new ArrayList<>(Arrays.asList(StatusMetrics.heap()));
			// Integer percent of hits over requests: 37 hits of 50 requests gives 74%; zero
			// requests skips the division.
			rows.add("Memory reuse: " + (requests == 0 ? "waiting for activity" : ((PortableCore.hits() * 100L / requests) + "%")));
			rows.add(PortableCore.nbt()); rows.add(PortableCore.expanded()); rows.add(PortableCore.failures());
			rows.add("Cache entries: " + PortableCore.retainedEntries());
			rows.add("Paused pools: " + PortableCore.pausedBuckets());
			rows.add("Cleanup cooldown: " + NeoCleanup.cooldownRemaining() + " s");
			rows.add("Auto clean: " + (PortSettings.automatic ? "on" : "off"));
			rows.add(WorldMemory.stats());
			rows.addAll(Arrays.asList(PortGuard.summary(false)));
			rows.addAll(PortGuard.details(false));
			rows.add("Additional features observed: " + nativeObserved() + " / 7");
			// Rows sit 11 pixels apart from y 59, with 140 pixels kept for header and buttons:
			// height 480 gives 340 / 11 = 30 rows.
			int visibleRows = Math.max(1, (this.height - 140) / 11);
			int pages = Math.max(1, (rows.size() + visibleRows - 1) / visibleRows);
			// The offset stops where the last rows fill the view: 40 rows with 30 visible allow an
			// offset of at most 10.
			statusOffset = Math.min(statusOffset, Math.max(0, rows.size() - visibleRows));
			text(g, "Status (scroll)", 48, 0xFFA5DF93);
			for (int index = 0; index < visibleRows && statusOffset + index < rows.size(); index++) {
				String row = rows.get(statusOffset + index);
				// Long rows are cut to 62 characters plus an ellipsis, 65 in total.
				if (row.length() > 65) row = row.substring(0, 62) + "...";
				text(g, row, 59 + index * 11, 0xFFCCCCCC);
			}
			// result sits just above the Save and Cancel row.
			text(g, result, this.height - 49, 0xFFA5DF93);
		}
	}

	/**
	 * Stores the PortableCore snapshot text as the Status tab message.
	 */
	private void snapshotResult() { result = PortableCore.snapshot(); }
	/**
	 * Runs the cleanup, then switches to Status and rebuilds so the Clean button and message
	 * appear.
	 */
	private void cleanAndShowStatus() { result = NativeTuning.clean(); tab = 3; refresh(); }
}
