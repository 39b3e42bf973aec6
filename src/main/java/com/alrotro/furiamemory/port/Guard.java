/*
 * Mixin config plugin that decides, per mixin, whether it may be applied. It first refuses when
 * any conflicting mod id from a list is loaded. Then it reads the target class's bytecode and
 * requires the expected constructor, method or field signature to be present. Any exception or
 * linkage error makes the answer false, so a mismatched target simply goes without the mixin.
 * After each application, the mixin name is passed to PortUi.
 */
package com.alrotro.furiamemory.port;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_STATIC;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class Guard implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override 
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Called after each mixin is applied, so PortUi sees the names of the mixins that actually
        // took effect.
        PortUi.applied(mixinClassName);
    }

    private boolean loaderHas(String modId) throws Exception {
        return net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Each of these blocks checks the conflict list, then one signature. Exceptions are
        // swallowed without logging, unlike the shared block further down.
        if (mixinClassName.endsWith("EntityModelCapacityPortMixin")) {
            try {
                if (loaded("modernfix")
                        || loaded("ferritecore") || loaded("leanobject") || loaded("lean_object") || loaded("datastructium") || loaded("lithium")) return false;
                // The bytecode provider supplies a ClassNode for the target by name, so only its
                // declared members are inspected.
                ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                // Requires a non-static constructor taking a List and a Map.
                return method(t, "<init>", "(Ljava/util/List;Ljava/util/Map;)V", false);
            } catch (LinkageError | Exception ignored) { return false; }
        }
        if (mixinClassName.endsWith("FaceCachePortMixin")) {
            try {
                if (loaded("modernfix")
                        || loaded("ferritecore") || loaded("leanobject") || loaded("lean_object") || loaded("datastructium") || loaded("lithium")) return false;
                ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                // Passes only when the constructor exists and there is also a final instance
                // boolean-array field named faceSturdy.
                return checkFaceCachePortMixin(t, "<init>", "(Lnet/minecraft/world/level/block/state/BlockState;)V", false);
            } catch (LinkageError | Exception ignored) { return false; }
        }
        if (mixinClassName.endsWith("PropertyNamePortMixin")) {
            try {
                if (loaded("modernfix")
                        || loaded("ferritecore") || loaded("leanobject") || loaded("lean_object") || loaded("datastructium") || loaded("lithium")) return false;
                ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                // Passes only with a (String, Class) constructor and a final instance String field
                // named name.
                return checkPropertyNamePortMixin(t, "<init>", "(Ljava/lang/String;Ljava/lang/Class;)V", false);
            } catch (LinkageError | Exception ignored) { return false; }
        }
        if (mixinClassName.endsWith("StructurePackFabricMixin")) {
            try {
                if (loaded("modernfix")
                        || loaded("ferritecore") || loaded("leanobject") || loaded("lean_object") || loaded("datastructium") || loaded("lithium")) return false;
                ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                // loadPalette must exist as an instance method with exactly this descriptor.
                return method(t, "loadPalette", "(Lnet/minecraft/core/HolderGetter;Lnet/minecraft/nbt/ListTag;Lnet/minecraft/nbt/ListTag;)V", false);
            } catch (LinkageError | Exception ignored) { return false; }
        }
        if (mixinClassName.endsWith("SparseInventoryPortMixin")) {
            try {
                if (loaded("modernfix")
                        || loaded("ferritecore") || loaded("leanobject") || loaded("lean_object") || loaded("datastructium") || loaded("lithium")) return false;
                ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                // Unlike the other checks, withSize must be static.
                return method(t, "withSize", "(ILjava/lang/Object;)Lnet/minecraft/core/NonNullList;", true);
            } catch (LinkageError | Exception ignored) { return false; }
        }
        if (mixinClassName.endsWith("StructurePaletteTrimPortMixin")) {
            try {
                if (loaded("modernfix")
                        || loaded("ferritecore") || loaded("leanobject") || loaded("lean_object") || loaded("datastructium") || loaded("lithium")) return false;
                ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                return method(t, "<init>", "(Ljava/util/List;)V", false);
            } catch (LinkageError | Exception ignored) { return false; }
        }
        // The remaining mixins share one try block, and its failures are logged through Core.log
        // before refusing.
        try {
            if (mixinClassName.endsWith("IdentifierMixin")) {
                // The conflict list is matched through loaded(), so "leanobject" here also catches
                // a loader entry named "lean_object".
                for (String id : new String[]{"modernfix", "ferritecore", "leanobject", "datastructium", "lithium"}) {
                    if (loaded(id)) return false;
                }
                ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                // Both identifier fields must be final instance String fields, in addition to the
                // two-String constructor.
                return method(t, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V", false)
                       && field(t, "namespace", "Ljava/lang/String;")
                       && field(t, "path", "Ljava/lang/String;");
            }
            // Every mixin other than StringTagMixin is refused when any of these three ids is
            // loaded; StringTagMixin uses the shorter list below.
            if (!mixinClassName.endsWith("StringTagMixin")) {
                for (String id : new String[]{"modernfix", "leanobject", "datastructium"}) {
                    if (loaded(id)) return false;
                }
            }
            if (mixinClassName.endsWith("StringTagMixin")) {
                for (String id : new String[]{"leanobject", "datastructium"}) {
                    if (loaded(id)) return false;
                }
            }
            ClassNode t = org.spongepowered.asm.service.MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
            if (mixinClassName.endsWith("ListTrimMixin")) {
                // Needs the List constructor and a final instance List field named list.
                return method(t, "<init>", "(Ljava/util/List;)V", false) && field(t, "list", "Ljava/util/List;");
            }
            // valueOf must be static and return a StringTag.
            if (mixinClassName.endsWith("StringTagMixin")) return method(t, "valueOf", "(Ljava/lang/String;)Lnet/minecraft/nbt/StringTag;", true);
            if (mixinClassName.endsWith("NbtKeyMixin")) return method(t, "put", "(Ljava/lang/String;Lnet/minecraft/nbt/Tag;)Lnet/minecraft/nbt/Tag;", false);
            // Same test as field(), written inline: tags must be a final, non-static Map.
            if (mixinClassName.endsWith("NbtMapMixin")) return method(t, "<init>", "(Ljava/util/Map;)V", false) && t.fields.stream().anyMatch(x -> x.name.equals("tags") && x.desc.equals("Ljava/util/Map;") && (x.access & ACC_STATIC) == 0 && (x.access & ACC_FINAL) != 0);
            // Mixin names not matched above are never applied.
            return false;
        } catch (Exception | LinkageError e) {
            Core.log("compatibility check " + mixinClassName, e);
            return false;
        }
    }

    /**
     * Matches only final instance fields with exactly this name and type descriptor.
     */
    private static boolean field(ClassNode t, String name, String desc) {
        return t.fields.stream().anyMatch(x -> x.name.equals(name) && x.desc.equals(desc) && (x.access & ACC_STATIC) == 0 && (x.access & ACC_FINAL) != 0);
    }

    /**
     * The static flag must equal staticOnly, so false accepts only instance methods and
     * constructors, and true accepts only static methods.
     */
    private static boolean method(ClassNode t, String name, String desc, boolean staticOnly) {
        return t.methods.stream().anyMatch(x -> x.name.equals(name) && x.desc.equals(desc) && ((x.access & ACC_STATIC) != 0) == staticOnly);
    }

    private static boolean checkPropertyNamePortMixin(ClassNode t, String name, String desc, boolean staticOnly) {
        // The non-short-circuit & still evaluates both checks; the result is true only when both
        // hold.
        return method(t, name, desc, staticOnly) & field(t, "name", "Ljava/lang/String;");
    }

    private static boolean checkFaceCachePortMixin(ClassNode t, String name, String desc, boolean staticOnly) {
        return method(t, name, desc, staticOnly) & field(t, "faceSturdy", "[Z");
    }

    /**
     * "leanobject" also counts as loaded when the loader reports "lean_object".
     */
    private boolean loaded(String modId) throws Exception {
        if (loaderHas(modId)) {
            return true;
        }
        if ("leanobject".equals(modId)) return loaderHas("lean_object");
        return false;
    }
}
