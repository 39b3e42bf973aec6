package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.port.Core;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.nbt.CompoundTag", remap = false)
public abstract class NbtKeyMixin {
    /**
     * The key argument of put is swapped for a pooled equal string before it is stored.
     */
    @ModifyVariable(method="put(Ljava/lang/String;Lnet/minecraft/nbt/Tag;)Lnet/minecraft/nbt/Tag;", at=@At("HEAD"), argsOnly=true, ordinal=0, remap=false, require=0)
    private String furia$key(String key) {
        try { return Core.key(key); } catch (RuntimeException | LinkageError ignored) { return key; }
    }
}
