/*
 * Renders a four-tab settings screen for the memory features: Modules shows one status row per
 * feature group, Tuning and Cleanup edit numbers and switches, and Status lists live counters with
 * a manual clean button. Every edit made with a widget goes into one Values object captured when
 * the screen is built. That object is applied through FuriaConfig.applyFromScreen only when Save
 * is pressed; Cancel and Save both go back to the parent screen. Changing tab resets the scroll
 * and the last clean message, then calls m_232761_. Status-tab drawing and mouse scrolling share
 * statusScroll, which the draw method clamps each frame.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.HeapMetrics;
import com.alrotro.furiamemory.HeapReturn;
import com.alrotro.furiamemory.MemoryManager;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.CompatPolicy.Feature;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.BlockStateFastMapStats;
import com.alrotro.furiamemory.optimization.BlockStatePropertyMapStats;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.JvmAdvisor;
import com.alrotro.furiamemory.optimization.MixinAudit;
import com.alrotro.furiamemory.optimization.StructureStats;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class FuriaConfigScreen extends Screen {

    /**
     * Width in pixels of every content widget and of the text column; each column is centred on
     * half of f_96543_.
     */
    private static final int W = 300;
    private static final int ROW = 22;
    private static final int ROW_COMPACT = 20;
    /**
     * Height of the Status list in 10-pixel text lines, used to place the Clean button when the
     * window is tall enough.
     */
    private static final int STATUS_LINES = 16;

    private enum Tab {
        MODULES("Modules"),
        TUNING("Tuning"),
        CLEANUP("Cleanup"),
        STATUS("Status");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    private final Screen parent;
    /**
     * Captured once per screen, so edits survive tab switches and stay pending until Save applies
     * them.
     */
    private final FuriaConfig.Values values = FuriaConfig.Values.capture();
    /**
     * Counted once, when the screen is created, so the Status line does not follow later changes.
     */
    private final int adviceCount = JvmAdvisor.advise().size();

    /**
     * Vertical step between widgets; m_7856_ sets it again each time it runs.
     */
    private int row = ROW;
    private Tab tab = Tab.MODULES;
    /**
     * Last clean result shown on the Status tab; an empty component means there is nothing to
     * draw.
     */
    private Component lastResult = Component.m_237119_();
    private int contentTop;
    private int statusScroll;

    public FuriaConfigScreen(Screen parent) {
        super(Component.m_237113_("Furia Memory"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Use tighter rows on short windows.
        this.row = this.f_96544_ < 300 ? ROW_COMPACT : ROW;

        int cx = this.f_96543_ / 2;

        int tabW = 74;
        int count = Tab.values().length;
        // Centres the tab strip: four 74-pixel buttons plus three 2-pixel gaps make 302 pixels, so
        // left is cx - 151.
        int left = cx - (tabW * count + 2 * (count - 1)) / 2;
        int i = 0;
        for (Tab t : Tab.values()) {
            Button button = Button.m_253074_(Component.m_237113_(t.label), b -> {
                // Clearing the scroll and the message first keeps Status output from carrying over
                // into the newly selected tab.
                this.tab = t;
                this.statusScroll = 0;
                this.lastResult = Component.m_237119_();
                this.m_232761_();
            }).m_252987_(left + i * (tabW + 2), 28, tabW, 20).m_253136_();
            // Only the selected tab's button gets false here; all the other tab buttons get true.
            button.f_93623_ = t != this.tab;
            this.m_142416_(button);
            i++;
        }

        this.contentTop = 58;
        int x = cx - W / 2;
        int y = this.contentTop;

        // Modules adds no widgets here because its rows are drawn as text in m_88315_.
        switch (this.tab) {
            case MODULES:
                break;
            case TUNING:
                // Each helper adds one widget at y and returns y plus row, so the calls stack
                // downward in order.
                y = this.slider(x, y, "Min hit rate", 0, 99, 1, this.values.minHitRate, "%",
                        "A pool below this hit rate switches itself off.",
                        v -> this.values.minHitRate = v);
                y = this.slider(x, y, "Vertex cache cap", 1000, 5_000_000, 1000, this.values.vertexCacheCap, "",
                        "Maximum entries in the vertex lookup table.",
                        v -> this.values.vertexCacheCap = v);
                y = this.slider(x, y, "Max string length", 16, 8192, 16, this.values.maxStringLength, "",
                        "Longer strings are never shared.",
                        v -> this.values.maxStringLength = v);
                y = this.slider(x, y, "Clean cooldown", 0, 3600, 5, this.values.cleanCooldown, " s",
                        "Minimum time between cleanups.",
                        v -> this.values.cleanCooldown = v);
                break;
            case CLEANUP:
                y = this.toggle(x, y, "Automatic cleanup + GC", this.values.autoClean, v -> this.values.autoClean = v,
                        "Opt-in garbage collection. May cause a brief pause. Press Save to apply.");
                y = this.slider(x, y, "Clean at used heap", 0, 99, 1, this.values.cleanOnPercentage, "%",
                        "Current used heap / maximum heap. 0 = off; pressure checks at most every 5 min.",
                        v -> this.values.cleanOnPercentage = v);
                y = this.slider(x, y, "Clean every", 0, 1440, 5, this.values.cleanIntervalMinutes, " min",
                        "0 = off.", v -> this.values.cleanIntervalMinutes = v);
                break;
            case STATUS: {
                int buttonsTop = this.statusActionsTop();
                // Runs a forced clean right away and keeps a text summary; true tells describe
                // that a GC was asked for.
                Button clean = Button.m_253074_(Component.m_237113_("Clean now"),
                        b -> this.lastResult = this.describe(MemoryManager.forceCleanAndCollect(), true))
                        .m_252987_(x, buttonsTop, 148, 20).m_253136_();
                clean.m_257544_(Tooltip.m_257550_(Component
                        .m_237113_("Releases Furia caches and requests GC. May cause a brief pause.")));
                this.m_142416_(clean);
                break;
            }
        }

        // Save and Cancel sit 28 pixels above the bottom edge, each 148 wide with a 4-pixel gap at
        // the centre.
        int bottom = this.f_96544_ - 28;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> {
            // Only this path hands the edited values back to FuriaConfig; Cancel skips it.
            FuriaConfig.applyFromScreen(this.values);
            this.m_7379_();
        }).m_252987_(cx - W / 2, bottom, 148, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> this.m_7379_())
                .m_252987_(cx + 2, bottom, 148, 20).m_253136_());
    }

    /**
     * Builds the one-line summary for a clean. A cooldown skip returns early with only the seconds
     * left; otherwise it reports pool, cache-entry and module counts, adds a GC clause and ends
     * with the note if one is present.
     */
    private Component describe(MemoryManager.CleanResult r, boolean gcRequested) {
        if (r.skippedByCooldown()) {
            return Component.m_237113_("On cooldown, " + r.cooldownRemainingSeconds() + " s left.");
        }
        String text = "Reset " + r.resetInterners() + " pools; released "
                + (r.releasedVertexEntries() + r.releasedBlockPosEntries()) + " cache entries; re-enabled "
                + r.reactivatedModules() + " modules.";
        if (gcRequested) {
            if (r.gcEffective()) {
                // A drop of 0 MB still counts as an effective GC, so it is worded as under 1 MB.
                text += r.freedMB() > 0 ? " GC: " + r.freedMB() + " MB heap drop." : " GC ran; <1 MB heap drop.";
            } else {
                text += " GC requested; JVM may ignore it or run asynchronously.";
            }
        } else {
            text += " No GC requested.";
        }
        if (r.note() != null) {
            text += " " + r.note();
        }
        return Component.m_237113_(text);
    }

    /**
     * Top of the Clean button: below the full 16-line list if the window allows, otherwise 96
     * pixels above the bottom. With contentTop 58 that is min(226, f_96544_ - 96); at height 280
     * it gives 184.
     */
    private int statusActionsTop() {
        return Math.min(this.contentTop + STATUS_LINES * 10 + 8, this.f_96544_ - 96);
    }

    /**
     * Lines that fit above the button, never fewer than one: (226 - 58 - 8) / 10 = 16 on tall
     * windows, (184 - 58 - 8) / 10 = 11 at height 280.
     */
    private int statusVisibleLines() {
        return Math.max(1, (this.statusActionsTop() - this.contentTop - 8) / 10);
    }

    /**
     * Adds a full-width on/off button that passes each new value to the setter and returns the y
     * for the next widget.
     */
    private int toggle(int x, int y, String label, boolean initial, Consumer<Boolean> setter, String tip) {
        CycleButton<Boolean> button = CycleButton.m_168916_(initial).m_168936_(x, y, W, 20, Component.m_237113_(label),
                (b, value) -> setter.accept(value));
        button.m_257544_(Tooltip.m_257550_(Component.m_237113_(tip)));
        this.m_142416_(button);
        return y + this.row;
    }

    /**
     * Adds an IntSlider with a tooltip and returns the next y; the setter receives the snapped
     * value when the slider calls it.
     */
    private int slider(int x, int y, String label, int min, int max, int step, int initial,
                       String suffix, String tip, Consumer<Integer> setter) {
        IntSlider slider = new IntSlider(x, y, W, 20, label, min, max, step, initial, suffix, setter);
        slider.m_257544_(Tooltip.m_257550_(Component.m_237113_(tip)));
        this.m_142416_(slider);
        return y + this.row;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);

        if (this.tab == Tab.MODULES) {
            // Module rows use gap-pixel spacing; the intro sentence is drawn only when f_96544_ is
            // at least 300.
            int x = this.f_96543_ / 2 - W / 2;
            int y = this.contentTop;
            boolean compact = this.f_96544_ < 300;
            int gap = compact ? 9 : 10;
            if (!compact) {
                this.line(graphics, x, y, "Memory features adapt to the installed mods and workload.");
                y += 14;
            }
            // Each row pairs a check that the feature is doing work with the features whose
            // compatibility and failsafe state decide its label.
            this.moduleGroupRow(graphics, x, y, "Text and name data",
                    FuriaDedup.isStringTagActive()
                            || FuriaDedup.isNbtKeyActive()
                            || FuriaDedup.isResourceActive(),
                    Feature.STRING_TAG, Feature.NBT_KEY, Feature.RESOURCE_LOCATION);
            y += gap;
            // Uses the config flags rather than runtime counters, so the row reads as working
            // whenever any of those options is on.
            this.moduleGroupRow(graphics, x, y, "Stored data",
                    FuriaConfig.compoundTagCompact || FuriaConfig.compoundTagKeyDedup
                            || FuriaConfig.listTagTrim,
                    Feature.COMPOUND_COMPACT, Feature.NBT_KEY, Feature.LIST_TRIM);
            y += gap;
            this.moduleGroupRow(graphics, x, y, "World data",
                    BlockStateFastMapStats.definitions() > 0L
                            || BlockStatePropertyMapStats.mapsReplaced() > 0L
                            || MixinAudit.paletteLockApplied()
                            || MixinAudit.sparseItemStackListApplied(),
                    Feature.BLOCKSTATE_NEIGHBORS, Feature.BLOCKSTATE_PROPERTIES,
                    Feature.BLOCKSTATE_CACHE,
                    Feature.PALETTE_LOCK, Feature.INVENTORY_SLOTS);
            y += gap;
            this.moduleGroupRow(graphics, x, y, "Rendering data",
                    MixinAudit.modelPredicatesApplied()
                            || MixinAudit.multipartModelsApplied()
                            || MixinAudit.modelResourceLocationApplied()
                            || MixinAudit.modelSidesApplied()
                            || FuriaDedup.isVertexActive(),
                    Feature.MODEL_PREDICATES,
                    Feature.MODEL_MULTIPART,
                    Feature.MODEL_RESOURCE_LOCATION,
                    Feature.MODEL_SIDES,
                    Feature.VERTEX);
            y += gap;
            this.moduleGroupRow(graphics, x, y, "Structure data",
                    FuriaConfig.structureCompaction || FuriaDedup.isBlockPosActive(),
                    Feature.STRUCTURE_COMPACT, Feature.STRUCTURE_POS);
        }

        if (this.tab == Tab.STATUS) {
            int x = this.f_96543_ / 2 - W / 2;
            List<String> status = this.statusLines();
            int visible = this.statusVisibleLines();
            // Clamped here every frame because the line count or window size may have changed
            // since the last scroll.
            this.statusScroll = Math.max(0, Math.min(this.statusScroll, status.size() - visible));
            for (int i = 0; i < visible && this.statusScroll + i < status.size(); i++) {
                this.line(graphics, x, this.contentTop + i * 10, status.get(this.statusScroll + i));
            }
            // The range indicator appears only when lines are hidden, e.g. with 9 lines and 5
            // visible at scroll 2 it reads 3-7/9.
            if (status.size() > visible) {
                this.line(graphics, x + W - 84, this.contentTop + visible * 10,
                        "Scroll " + (this.statusScroll + 1) + "-" + (this.statusScroll + visible)
                                + "/" + status.size());
            }
            if (!this.lastResult.getString().isEmpty()) {
                List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(this.lastResult, W);
                // Starts 24 pixels below the button top, just under the 20-pixel Clean button.
                int resultY = this.statusActionsTop() + 24;
                // At most three wrapped lines, and none at or below f_96544_ - 32, which keeps the
                // text above the Save and Cancel row.
                for (int i = 0; i < Math.min(3, wrapped.size()) && resultY + i * 9 < this.f_96544_ - 32; i++) {
                    graphics.m_280649_(this.f_96547_, wrapped.get(i), x, resultY + i * 9, 0x55FF55, false);
                }
            }
        }

        // Called after the custom text so the added widgets draw over it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Picks one state for a feature group by priority: any tripped failsafe gives paused, then any
     * yielded compatibility decision, then no observed work, else active. The state text is
     * right-aligned in the W-wide column.
     */
    private void moduleGroupRow(GuiGraphics graphics, int x, int y, String label,
                                boolean working, Feature... features) {
        boolean yielded = false;
        boolean stopped = false;
        for (Feature feature : features) {
            // Every feature is checked; a single match among them is enough to set either flag.
            yielded |= CompatPolicy.decision(feature).yielded();
            stopped |= FuriaFailsafe.isTripped(feature);
        }
        String state;
        int color;
        if (stopped) {
            state = "paused safely";
            color = 0xFF5555;
        } else if (yielded) {
            state = "compatibility active";
            color = 0x7FB2FF;
        } else if (!working) {
            state = "waiting for activity";
            color = 0xFFFF55;
        } else {
            state = "active";
            color = 0x55FF55;
        }
        int stateWidth = this.f_96547_.m_92895_(state);
        graphics.m_280056_(this.f_96547_, label, x, y, 0xCCCCCC, false);
        graphics.m_280056_(this.f_96547_, state, x + W - stateWidth, y, color, false);
    }

    private void line(GuiGraphics graphics, int x, int y, String text) {
        graphics.m_280056_(this.f_96547_, text, x, y, 0xCCCCCC, false);
    }

    private List<String> statusLines() {
        // Nine lines are added, so the list only scrolls when fewer than nine fit.
        List<String> lines = new ArrayList<>(8);
        lines.add("Heap: " + MemoryManager.describeHeap());
        lines.add("Live heap after last GC: " + HeapMetrics.liveHeapPercent() + "%");
        lines.add("Memory reuse: " + reuseRate());
        lines.add("Structure batches processed: " + StructureStats.palettes());
        lines.add("Structure savings estimate: " + StructureStats.savedMegabytes() + " MiB");
        lines.add("Idle heap return: " + HeapReturn.status().state().name().toLowerCase());
        lines.add("Auto clean: " + (FuriaConfig.autoCleanEnabled ? "on" : "off"));
        lines.add("JVM advice: " + (this.adviceCount == 0 ? "nothing to suggest" : this.adviceCount + " item(s)"));
        lines.add("Diagnostics: /furiamemory report");
        return lines;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.tab == Tab.STATUS) {
            int max = Math.max(0, this.statusLines().size() - this.statusVisibleLines());
            // One line per scroll call: a negative delta moves down and a positive delta moves up,
            // limited to 0 and the last full page.
            this.statusScroll = Math.max(0, Math.min(max, this.statusScroll + (delta < 0 ? 1 : -1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Pools the hit and request counts of all five caches into one truncated percentage, e.g. 3
     * hits out of 8 requests gives 37%. With no requests it returns text instead of dividing by
     * zero.
     */
    private static String reuseRate() {
        long hits = FuriaDedup.stringTagHits() + FuriaDedup.nbtKeyHits() + FuriaDedup.resourceHits()
                + FuriaDedup.vertexHits() + FuriaDedup.blockPosHits();
        long requests = FuriaDedup.stringTagRequests() + FuriaDedup.nbtKeyRequests()
                + FuriaDedup.resourceRequests() + FuriaDedup.vertexRequests() + FuriaDedup.blockPosRequests();
        return requests == 0 ? "waiting for activity" : (hits * 100 / requests) + "% reuse rate";
    }

    @Override
    public void m_7379_() {
        // Returns to the screen that opened this one; when the keybind opens the screen, that is
        // null.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    private void setHeapReturnMaxFree(Integer v) { this.values.heapReturnMaxFree = v; }

    private void setHeapReturnSeconds(Integer v) { this.values.heapReturnSeconds = v; }

    private void setHeapReturn(Boolean v) {
        this.values.heapReturn = v;
    }

    private void setAutoCleanGc(Boolean v) {
        this.values.autoCleanGc = v;
    }

    /** Integer slider with a live label; stores the chosen value via the setter. */
    private static final class IntSlider extends AbstractSliderButton {
        private final String label;
        private final String suffix;
        private final int min;
        private final int max;
        private final int step;
        private final Consumer<Integer> setter;

        IntSlider(int x, int y, int width, int height, String label, int min, int max, int step,
                  int initial, String suffix, Consumer<Integer> setter) {
            // The start value is clamped to the range first and then scaled to 0..1, e.g. 30 on
            // 0..3600 gives 30/3600.
            super(x, y, width, height, Component.m_237119_(),
                    (Math.max(min, Math.min(max, initial)) - min) / (double) (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.suffix = suffix;
            this.setter = setter;
            // Sets the label from the start value straight away, because the super call was given
            // an empty message.
            this.m_5695_();
        }

        /**
         * Maps f_93577_ across the range, then snaps to the nearest step counted from min. For
         * 16..8192 step 16 at 0.5: raw is 16 + 4088 = 4104, (4104 - 16) / 16 = 255.5 rounds to
         * 256, and the result is 4112. The final clamp keeps it in range.
         */
        private int current() {
            int raw = this.min + (int) Math.round(f_93577_ * (this.max - this.min));
            int snapped = this.min + Math.round((raw - this.min) / (float) this.step) * this.step;
            return Math.max(this.min, Math.min(this.max, snapped));
        }

        @Override
        protected void m_5695_() {
            int v = this.current();
            this.m_93666_(Component.m_237113_(this.label + ": "
                    + (v == 0 && this.min == 0 ? "Off" : v + this.suffix)));
        }

        @Override
        protected void m_5697_() {
            // The value is pushed to the setter only from here, and it is always the snapped one.
            this.setter.accept(this.current());
        }
    }
}
