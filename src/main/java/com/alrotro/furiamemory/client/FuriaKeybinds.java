/*
 * Registers two key mappings and handles them in the end phase of each client tick. Each tick it
 * first feeds QuietCollection, then runs one forced clean for every queued clean-key press and
 * reports the result to the player. Every queued settings-key press is consumed, and the config
 * screen opens only when f_91080_ is null.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.MemoryManager;
import com.alrotro.furiamemory.QuietCollection;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;

public final class FuriaKeybinds {

    public static final String CATEGORY = "key.categories.furiamemory";

    public static final KeyMapping CLEAN_KEY = new KeyMapping(
            "key.furiamemory.clean",
            KeyConflictContext.UNIVERSAL,
            InputConstants.f_84822_,
            CATEGORY);

    public static final KeyMapping SETTINGS_KEY = new KeyMapping(
            "key.furiamemory.settings",
            KeyConflictContext.IN_GAME,
            InputConstants.f_84822_,
            CATEGORY);

    private FuriaKeybinds() {}

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(CLEAN_KEY);
        event.register(SETTINGS_KEY);
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase keeps the work to one pass per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        QuietCollection.clientTick(mc.m_91104_(), mc.f_91073_, mc.m_91092_());
        // Drains every queued press, so two presses in one tick run two cleans; the later one may
        // report a cooldown.
        while (CLEAN_KEY.m_90859_()) {
            MemoryManager.CleanResult r = MemoryManager.forceCleanAndCollect();
            // The clean has already run; only the message is skipped when f_91074_ is null.
            if (mc.f_91074_ == null) {
                continue;
            }

            Component msg = r.skippedByCooldown()
                    ? Component.m_237110_("furiamemory.message.cooldown", r.cooldownRemainingSeconds())
                    : Component.m_237110_("furiamemory.message.cleaned",
                    r.resetInterners(), r.releasedVertexEntries(), r.releasedBlockPosEntries(),
                    r.reactivatedModules());

            mc.f_91074_.m_5661_(msg, true);
        }

        while (SETTINGS_KEY.m_90859_()) {
            // Presses made while f_91080_ is set are consumed and do nothing; the screen opens
            // with a null parent.
            if (mc.f_91080_ == null) {
                mc.m_91152_(new FuriaConfigScreen(null));
            }
        }
    }
}
