package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.optimization.AdaptiveInventory;
import com.alrotro.furiamemory.port.RuntimeStats;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(targets = "net.minecraft.core.NonNullList", remap = false)
public abstract class SparseInventoryPortMixin {
    /**
     * Only the list handed to the NonNullList constructor inside withSize is changed: an array view
     * of 16..64 slots that all hold the filler instance becomes an AdaptiveInventory.
     */
    @ModifyArg(method="withSize(ILjava/lang/Object;)Lnet/minecraft/core/NonNullList;", at=@At(value="INVOKE", target="Lnet/minecraft/core/NonNullList;<init>(Ljava/util/List;Ljava/lang/Object;)V"), index=0, remap=false, require=0)
    private static List furia$sparse(List list, Object filler) {
        try {
            if (filler == null || list.size() < 16 || list.size() > 64 || !list.getClass().getName().equals("java.util.Arrays$ArrayList")) return list;
            for (Object item : list) if (item != filler) return list;
            return RuntimeStats.converted(new AdaptiveInventory<>(list.size(), filler), list, 0);
        } catch (RuntimeException | LinkageError ignored) { return list; }
    }
}
