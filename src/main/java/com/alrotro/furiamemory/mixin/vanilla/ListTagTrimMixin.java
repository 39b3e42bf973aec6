/*
 * Shrinks the backing array of list tags once the ListTag constructor that takes a List and a type
 * byte returns. The work is guarded by the LIST_TRIM failsafe and the listTagTrim switch, and
 * MixinAudit is marked before the switch is read. Any runtime or linkage error trips the failsafe,
 * so the hook stops running.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.MixinAudit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ListTag.class)
public abstract class ListTagTrimMixin {

    @Shadow
    @Final
    private List<Tag> f_128716_;

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Inject(method = "<init>(Ljava/util/List;B)V", at = @At("RETURN"), require = 0)
    private void furia$trimList(List<Tag> incoming, byte elementType, CallbackInfo ci) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.LIST_TRIM)) return;
        try {
            MixinAudit.markListTag();
            if (!FuriaConfig.listTagTrim) return;

            // f_128716_ holds the list the constructor stored, and null or empty lists are left
            // untouched.
            List<Tag> list = this.f_128716_;
            if (list == null || list.isEmpty()) return;
            // The exact class match skips ArrayList subclasses and other List types. For example,
            // an ArrayList with room for 10 that holds 3 tags is cut to 3 slots.
            if (list.getClass() == ArrayList.class) {
                ((ArrayList<Tag>) list).trimToSize();
            }
        } catch (RuntimeException | LinkageError error) {
            FuriaFailsafe.trip(CompatPolicy.Feature.LIST_TRIM, error);
        }
    }
}
