/*
 * A Mixin config plugin that gates one marker mixin on the loaded mods and on the target's
 * bytecode shape. shouldApplyMixin rejects any other mixin name and skips when a mod id from
 * CONFLICTS is loaded. It then loads the map class and the target through the Mixin bytecode
 * provider and runs the ChunkCapacity checks without editing anything. postApply repeats the mod
 * check, makes the real edit on the transformed node and prints whether it happened.
 */
package com.alrotro.furiamemory.port.world;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

public final class WorldGuard implements IMixinConfigPlugin {
    private static final String MIXIN="com.alrotro.furiamemory.port.worldmixins.ChunkCapacityMarker";
    private static final String[] CONFLICTS={"modernfix","ferritecore","lithium","moonrise","c2me",
            "starlight","scalablelux","phosphor","leanobject","lean_object","datastructium","alltheleaks","radium","canary"};

    private boolean allowed() {
        FabricLoader loader=FabricLoader.getInstance();
        for(String id:CONFLICTS) if(loader.isModLoaded(id)) return false;
        return true;
    }

    public void onLoad(String mixinPackage) {}
    public String getRefMapperConfig() { return null; }
    public List<String> getMixins() { return null; }
    public void acceptTargets(Set<String> targets, Set<String> mixins) {}

    public boolean shouldApplyMixin(String target, String mixin) {
        // Returns false for every mixin except the marker, so no other mixin in this config is
        // applied.
        if(!MIXIN.equals(mixin)) return false;
        try {
            if(!allowed()) return false;
            IClassBytecodeProvider provider=MixinService.getService().getBytecodeProvider();
            // MAP is kept in internal slash form and converted to dotted form for the lookup;
            // apply is called with false, so nothing changes at this stage.
            return ChunkCapacity.mapSupported(provider.getClassNode(ChunkCapacity.MAP.replace('/','.')))
                    && ChunkCapacity.apply(provider.getClassNode(target), false);
        } catch(Exception | LinkageError ignored) { return false; }
    }

    public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

    public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
        if(!MIXIN.equals(mixin)) return;
        try {
            // apply with true edits the node in place; a false result, caused by a conflicting mod
            // or an unexpected shape, leaves the node unchanged and logs the skip.
            if(allowed() && ChunkCapacity.apply(node, true))
                System.out.println("[Furia Memory] Chunk block entity map initial capacity reduced");
            else System.out.println("[Furia Memory] Chunk capacity skipped (compatibility or shape changed)");
        } catch(RuntimeException | LinkageError e) {
            System.out.println("[Furia Memory] Chunk capacity skipped: "+e.getClass().getSimpleName());
        }
    }
}
