/*
 * A four-tab settings and status screen. The constructor copies tuning and cleanup values from
 * PortSettings into local fields; sliders and the automatic toggle edit only these copies, which
 * reach PortSettings only when Save copies them back and calls PortSettings.save. Switching tabs
 * calls refresh, which clears and rebuilds the widgets for the current tab. Rendering reads
 * PortSettings.enabled for the module groups and, on the status tab, gathers rows from
 * PortableCore, StatusMetrics, WorldMemory and PortGuard into pages.
 */
package com.alrotro.furiamemory.fabricport.client;

import com.alrotro.furiamemory.fabricport.PortSettings;
import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;
import com.alrotro.furiamemory.portguard.StatusMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class SettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * tab is 0 Modules, 1 Tuning, 2 Cleanup, 3 Status; statusPage is zero-based; result holds the
     * text returned by the last Clean press.
     */
    private int tab = 0, statusPage = 0; private String result = "";
    private int minHit, vertex, maxString, cooldown, percent, minutes; private boolean automatic;
    /**
     * Snapshot of PortSettings taken at construction, so Cancel discards edits simply by never
     * copying them back.
     */
    public SettingsScreen(class_437 parent) { super(class_2561.method_43470("Furia Memory")); this.parent = parent; minHit = PortSettings.minHitRate; maxString = PortSettings.maxLength; cooldown = PortSettings.cooldown; percent = PortSettings.cleanPercent; minutes = PortSettings.cleanMinutes; automatic = PortSettings.automatic; vertex = 200_000; }
    /**
     * Each widget is width by 20; active is stored in field_22763, and tab buttons pass false for
     * the tab already shown.
     */
    private void button(String label, int x, int y, int width, Runnable action, boolean active) { class_4185 widget = class_4185.method_46430(class_2561.method_43470(label), b -> action.run()).method_46434(x, y, width, 20).method_46431(); widget.field_22763 = active; method_37063(widget); }
    /**
     * Needed on every tab change, because method_25426 adds only the current tab's widgets.
     */
    private void refresh() { method_37067(); method_25426(); }
    private void slider(String label, int x, int y, int width, int min, int max, int step, int value, String suffix, java.util.function.IntConsumer setter, boolean active) {
        IntSlider slider = new IntSlider(label, x, y, width, min, max, step, value, suffix, setter); slider.field_22763 = active; method_37063(slider); }
    /**
     * Copies all six edited values back before persisting; the feature flags are saved unchanged,
     * and the screen then returns to its parent.
     */
    private void save() { PortSettings.minHitRate = minHit; PortSettings.maxLength = maxString; PortSettings.cooldown = cooldown; PortSettings.cleanPercent = percent; PortSettings.cleanMinutes = minutes; PortSettings.automatic = automatic; PortSettings.save(); method_25419(); }
    @Override protected void method_25426() {
        // Content width is capped at 300 with a 6 px margin on each side, and the four tabs share
        // it with three 2 px gaps; at width 400 this gives left 50, tabWidth 73 and tabs at x 50,
        // 125, 200 and 275.
        int width = Math.min(300, this.field_22789 - 12), left = (this.field_22789 - width) / 2, tabWidth = (width - 6) / 4;
        // Row spacing for sliders; at 20 the 20-px widgets touch, and at 22 they have a 2 px gap.
        int rows = this.field_22790 < 300 ? 20 : 22;
        int content = 58;
        button("Modules", left, 28, tabWidth, () -> { tab = 0; refresh(); }, tab != 0); button("Tuning", left + tabWidth + 2, 28, tabWidth, () -> { tab = 1; refresh(); }, tab != 1); button("Cleanup", left + (tabWidth + 2) * 2, 28, tabWidth, () -> { tab = 2; refresh(); }, tab != 2); button("Status", left + (tabWidth + 2) * 3, 28, tabWidth, () -> { tab = 3; refresh(); }, tab != 3);
        // Ranges match PortSettings.load's clamps (0-99, 16-8192, 0-3600), as the Cleanup tab's
        // 0-99 and 0-1440 do, so saved values reload unchanged.
        if (tab == 1) { slider("Min hit rate", left, content, width, 0, 99, 1, minHit, "%", v -> minHit = v, true); slider("Max string length", left, content + rows, width, 16, 8192, 16, maxString, "", v -> maxString = v, true); slider("Clean cooldown", left, content + rows * 2, width, 0, 3_600, 5, cooldown, " s", v -> cooldown = v, true); }
        else if (tab == 2) { button("Automatic cleanup: " + (automatic ? "ON" : "OFF"), left, content, width, () -> { automatic = !automatic; refresh(); }, true); int y = content + rows; slider("Clean at used heap", left, y, width, 0, 99, 1, percent, "%", v -> percent = v, true); y += rows; slider("Clean every", left, y, width, 0, 1_440, 5, minutes, " min", v -> minutes = v, true); y += rows; if (this.field_22790 >= 200) { } }
        else if (tab == 3) { int actionY = Math.max(90, this.field_22790 - 75); button("Clean", left, actionY, width, () -> result = PortableCore.cleanAndCollect(), true); button("Previous", left, actionY - 22, (width - 4) / 2, () -> statusPage = Math.max(0, statusPage - 1), true); button("Next", left + (width - 4) / 2 + 4, actionY - 22, (width - 4) / 2, () -> statusPage = Math.min(100, statusPage + 1), true); }
        // Save and Cancel appear on every tab, 28 px above the bottom, each half the width with a
        // 4 px gap.
        button("Save", left, this.field_22790 - 28, (width - 4) / 2, this::save, true); button("Cancel", left + (width - 4) / 2 + 4, this.field_22790 - 28, (width - 4) / 2, this::method_25419, true);
    }
    /**
     * All text goes through here, so every line is drawn at half of field_22789.
     */
    private void text(class_332 context, String value, int y, int color) { context.method_25300(field_22793, value, field_22789 / 2, y, color); }
    /**
     * Indexes are positions in PortSettings.KEYS, so any(0, 2, 4) checks stringTagDedup,
     * compoundTagKeyDedup and resourceLocationDedup.
     */
    private boolean any(int... indexes) { for (int index : indexes) if (PortSettings.enabled(index)) return true; return false; }
    /**
     * Enabled and disabled groups are drawn in two different colors.
     */
    private void group(class_332 context, String label, boolean active, int y) { text(context, label + " - " + (active ? "enabled" : "disabled"), y, active ? 0xFFA5DF93 : 0xFFAAAAAA); }
    /**
     * On the status tab, each page holds (field_22790 - 160) / 11 lines, at least 1; a height of
     * 270 gives 10 lines, so 25 rows make 3 pages. statusPage is clamped to the last page here,
     * because Next lets it climb to 100. Rows longer than 65 characters are cut to 62 plus three
     * dots. Reuse is hits * 100 / requests in integer math, so 2 of 3 shows 66%.
     */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta); super.method_25394(context, mouseX, mouseY, delta); text(context, "Furia Memory", 10, 0xFFFFFFFF);
        // Groups overlap: index 6 counts toward both World data and Structure data, and index 2
        // toward both text and stored data.
        if (tab == 0) { int y = 58; text(context, "Memory features adapt to the workload.", y, 0xFFCCCCCC); y += 16; group(context, "Text and name data", any(0, 2, 4), y); group(context, "Stored data", any(1, 2, 3), y + 12); group(context, "World data", any(6, 14), y + 24); group(context, "Rendering data", any(8, 9, 10, 11, 12, 13), y + 36); group(context, "Structure data", any(5, 6, 7), y + 48); text(context, "Enabled features may still be waiting for activity.", y + 64, 0xFFAAAAAA); }
        else if (tab == 2) { if (field_22790 > 225) text(context, "Clean may pause. Auto: no GC.", 160, 0xFFAAAAAA); }
        else if (tab == 3) { long requests = PortableCore.requests(); List<String> rows = new ArrayList<>(Arrays.asList(StatusMetrics.heap())); rows.add("Memory reuse: " + (requests == 0 ? "waiting for activity" : (PortableCore.hits() * 100 / requests) + "%")); rows.add(PortableCore.nbt()); rows.add(PortableCore.expanded()); rows.add(PortableCore.failures()); rows.add("Cache entries: " + PortableCore.retainedEntries()); rows.add("Paused pools: " + PortableCore.pausedBuckets()); rows.add("Cleanup cooldown: " + PortableCore.cooldownLeft() + " s"); rows.add("Auto clean: " + (PortSettings.automatic ? "on" : "off")); rows.add(WorldMemory.stats()); rows.addAll(Arrays.asList(PortGuard.summary(true))); rows.addAll(PortGuard.details(true)); int linesPerPage = Math.max(1, (field_22790 - 160) / 11); int pages = Math.max(1, (rows.size() + linesPerPage - 1) / linesPerPage); statusPage = Math.min(statusPage, pages - 1); text(context, "Status " + (statusPage + 1) + " / " + pages, 48, 0xFFA5DF93); for (int line = 0; line < linesPerPage; line++) { int index = statusPage * linesPerPage + line; if (index >= rows.size()) break; String row = rows.get(index); if (row.length() > 65) row = row.substring(0, 62) + "..."; text(context, row, 59 + line * 11, 0xFFCCCCCC); } text(context, result, field_22790 - 49, 0xFFA5DF93); }
    }
    /**
     * Reopens the parent as given, which is null when the screen was opened from the settings key.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
    /**
     * Maps the slider fraction in field_22753 to an integer snapped to step within min to max.
     */
    private static final class IntSlider extends class_357 {
        private final String name, suffix; private final int min, max, step; private final java.util.function.IntConsumer setter;
        /**
         * The start fraction comes from the clamped value, so a cooldown of 30 on 0-3600 starts at
         * 30 / 3600, about 0.0083; the final call sets the label for that value.
         */
        IntSlider(String name, int x, int y, int width, int min, int max, int step, int value, String suffix, java.util.function.IntConsumer setter) { super(x, y, width, 20, class_2561.method_43470(""), (Math.max(min, Math.min(max, value)) - min) / (double)(max - min)); this.name = name; this.suffix = suffix; this.min = min; this.max = max; this.step = step; this.setter = setter; method_25344(); }
        /**
         * With 16-8192 and step 16, a fraction of 0.5 gives round(0.5 * 8176 / 16) = 256 steps, so
         * 16 + 256 * 16 = 4112; the clamp keeps the result within min and max.
         */
        private int current() { int steps = (int) Math.round(field_22753 * (max - min) / step); return Math.max(min, Math.min(max, min + steps * step)); }
        /**
         * A zero value on a slider starting at 0 reads Off, as in Clean every: Off; other values
         * show the number and suffix, as in Clean cooldown: 30 s.
         */
        @Override protected void method_25344() { if (name != null) method_25355(class_2561.method_43470(name + ": " + (current() == 0 && min == 0 ? "Off" : current() + suffix))); }
        /**
         * Pushes the snapped value into the screen's local copy through the setter, never straight
         * into PortSettings.
         */
        @Override protected void method_25346() { if (setter != null) setter.accept(current()); }
    }
}
