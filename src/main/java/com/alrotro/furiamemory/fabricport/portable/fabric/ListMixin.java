/*
 * When the class_2499 constructor that takes a List and a byte returns, trims the list passed in
 * if module 3 is enabled and the list is a non-empty plain ArrayList. Each trim is counted through
 * PortableCore.trimmed. The first runtime or linkage error disables the hook for the rest of the
 * run and is reported through PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.PortSettings;
import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_2499", remap = false)
public abstract class ListMixin {
    @Unique private static volatile boolean furia$runtimeFailed;
    @Inject(method = "<init>(Ljava/util/List;B)V", at = @At("RETURN"), remap = false, require = 0)
    private void furia$trim(List<?> value, byte type, CallbackInfo info) {
        if (furia$runtimeFailed) return;
        try {
        // Solo se recorta la lista interna.
        if (!PortSettings.enabled(3) || value == null || value.isEmpty()) return;
        // Trims directly rather than through PortableCore.trim, so module 3's failure slot in
        // PortableCore is not checked, and the trimmed counter moves instead of extra[3].
        if (value.getClass() == ArrayList.class) { ((ArrayList<?>) value).trimToSize(); PortableCore.trimmed(); return; }
        } catch (RuntimeException | LinkageError error) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.ListMixin", error); }
    }
}
