/*
 * A Mixin config plugin that decides per mixin whether it is applied and then patches the target
 * bytecode. onLoad first starts the namespace index, the startup trace and the failsafe marker.
 * shouldApplyMixin asks CompatPolicy directly about the three chunk and light mixins. For any
 * other mixin it maps the target and mixin names to features with classify and skips the mixin
 * only when every feature is yielded to a partner. postApply picks a transform by the mixin name
 * suffix, and alreadyLogged makes sure each skipped mixin is logged only once.
 */
package com.alrotro.furiamemory.compat;

import com.alrotro.furiamemory.compat.CompatPolicy.Decision;
import com.alrotro.furiamemory.compat.CompatPolicy.Feature;
import com.alrotro.furiamemory.optimization.ModNamespaceIndex;
import com.alrotro.furiamemory.optimization.StartupTrace;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * IMixinConfigPlugin: решает по CompatPolicy, применять ли миксин, и уступает фичу другому моду,
 * если все затронутые миксином фичи отданы партнёру. После применения миксинов секций, копий света
 * и буферов чанков запускает соответствующие байткод-трансформы.
 */
public final class FuriaMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOGGER = LogManager.getLogger("furiamemory");
    /**
     * A concurrent set whose add returns true only for a name's first insertion, so repeated or
     * parallel calls for the same mixin log the skip message once.
     */
    private final Set<String> alreadyLogged = ConcurrentHashMap.newKeySet();

    /**
     * Mixin calls this when the config loads, before any shouldApplyMixin call, so the index,
     * trace and failsafe marker exist by the time mixins are judged.
     */
    @Override
    public void onLoad(String mixinPackage) {
        // Индекс namespace и хронометраж запуска.
        ModNamespaceIndex.early();
        StartupTrace.start();

        FuriaFailsafe.markPluginLoaded();

        LOGGER.info("[FuriaMemory] Compatibility plugin loaded.");
    }

    @Override
    public String getRefMapperConfig() {
        // Null leaves the refmap to the mixin config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Секции, копии света и буферы чанков — решает CompatPolicy напрямую.
        if (mixinClassName.endsWith(".SectionPackMixin")) return CompatPolicy.allowSectionPack();
        if (mixinClassName.endsWith(".LightCopyMixin")) return CompatPolicy.allowLightCopies();
        if (mixinClassName.endsWith(".ChunkBufferLazyMixin")) return CompatPolicy.allowChunkBuffers();

        // Прочее: уступаем, только если все затронутые фичи отданы партнёру.
        Set<Feature> features = classify(targetClassName, mixinClassName);
        if (features.isEmpty()) return true; // миксин не затрагивает наши фичи
        // These keep the last feature checked, in Feature declaration order, because the loop only
        // gets past its end when every feature was yielded.
        Feature yielded = null;
        String reason = null;
        for (Feature f : features) {
            Decision d = CompatPolicy.decision(f);
            // One feature still owned is enough, so partial yielding never blocks a mixin. For
            // example, CompoundTagCompactMixin maps to NBT_KEY and COMPOUND_COMPACT and is applied
            // if either of the two is not yielded.
            if (!d.yielded()) return true; // хотя бы одна фича наша — применяем
            yielded = f;
            reason = "handled by " + d.partner() + " (" + d.reason() + ")";
        }
        if (alreadyLogged.add(mixinClassName)) {
            LOGGER.info("[FuriaMemory] Not applying {} -> {}: {} {}",
                    simpleName(mixinClassName), simpleName(targetClassName),
                    yielded == null ? "?" : yielded.label, reason);
        }
        // This is reached only when classify found features and all of them were yielded.
        return false;
    }

    /** Фича(и) мода, которые затрагивает миксин. Пусто = миксин не касается наших фич. */
    static Set<Feature> classify(String target, String mixinClass) {
        // A null target becomes an empty string, so every target test fails and only the
        // mixin-name tests can match.
        String t = target == null ? "" : target;
        // The name is lowercased with Locale.ROOT so that tests like contains("stringtag") do not
        // depend on the default locale's case rules.
        String m = simpleName(mixinClass).toLowerCase(Locale.ROOT); // имя миксина — запасной признак цели
        EnumSet<Feature> out = EnumSet.noneOf(Feature.class);

        // ── NBT ──
        if (t.startsWith("net.minecraft.nbt.StringTag") || m.contains("stringtag")) {
            out.add(Feature.STRING_TAG);
        } else if (t.startsWith("net.minecraft.nbt.ListTag") || m.contains("listtag")) {
            out.add(Feature.LIST_TRIM);
        } else if (t.startsWith("net.minecraft.nbt.CompoundTag") || m.contains("compoundtag")) {
            out.add(Feature.NBT_KEY);
            // CompoundTagKeyMixin gets only NBT_KEY, while CompoundTagMixin gets NBT_KEY and
            // COMPOUND_COMPACT.
            if (!m.contains("key")) out.add(Feature.COMPOUND_COMPACT); // миксин не только про ключи
        }
        // ── ResourceLocation / ModelResourceLocation ──
        else if (t.equals("net.minecraft.client.resources.model.ModelResourceLocation")
                || m.contains("modelresourcelocation")) {
            out.add(Feature.MODEL_RESOURCE_LOCATION);
        } else if (m.contains("resourcelocationaccess")) {
            // This branch and the one before it must stay above the generic resourcelocation test.
            // Names like modelresourcelocation or resourcelocationaccess also contain
            // resourcelocation and would otherwise land in RESOURCE_LOCATION.
            out.add(Feature.MODEL_RESOURCE_LOCATION);
        } else if (t.equals("net.minecraft.resources.ResourceLocation")
                || m.contains("resourcelocation")) {
            out.add(Feature.RESOURCE_LOCATION);
        }
        // ── StructureTemplate / Palette ──
        else if (t.endsWith("StructureTemplate$Palette") || m.contains("structuretemplatepalette")) {
            // This is tested before StructureTemplate because structuretemplatepalette also
            // contains structuretemplate. Palette mixins therefore get only STRUCTURE_COMPACT.
            out.add(Feature.STRUCTURE_COMPACT);
        } else if (t.equals("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate")
                || m.contains("structuretemplate")) {
            out.add(Feature.STRUCTURE_POS);
            out.add(Feature.STRUCTURE_COMPACT);
        }
        // ── Инвентарь ──
        else if (t.equals("net.minecraft.core.NonNullList") || m.contains("sparseitemstacklist")) {
            out.add(Feature.INVENTORY_SLOTS);
        }
        // ── Blockstate: свойства и соседи; PalettedContainer — palette-lock. ──
        else if (m.contains("blockstatepropertymap")) {
            out.add(Feature.BLOCKSTATE_PROPERTIES);
        } else if (m.contains("blockstateneighbormap")) {
            out.add(Feature.BLOCKSTATE_NEIGHBORS);
        } else if (m.contains("stateholderfastmap")) {
            // This name is counted as touching both neighbour and property maps, so both features
            // must be yielded for the mixin to be skipped.
            out.add(Feature.BLOCKSTATE_NEIGHBORS);
            out.add(Feature.BLOCKSTATE_PROPERTIES);
        } else if (t.equals("net.minecraft.world.level.block.state.StateDefinition")
                || t.equals("net.minecraft.world.level.block.state.StateHolder")) {
            // This applies only to mixins whose names matched none of the blockstate name tests
            // above, since the chain stops at the first branch that matches.
            out.add(Feature.BLOCKSTATE_NEIGHBORS);
        } else if (t.equals("net.minecraft.world.level.chunk.PalettedContainer") || m.contains("palettelock")) {
            out.add(Feature.PALETTE_LOCK);
        }
        // ── Предикаты мультипарт-моделей ──
        else if (t.equals("net.minecraft.client.renderer.block.model.multipart.KeyValueCondition")
                || t.equals("net.minecraft.client.renderer.block.model.multipart.AndCondition")
                || t.equals("net.minecraft.client.renderer.block.model.multipart.OrCondition")
                || m.contains("predicatecache")) {
            out.add(Feature.MODEL_PREDICATES);
        }
        // ── MultiPartBakedModel ──
        else if (t.equals("net.minecraft.client.resources.model.MultiPartBakedModel$Builder")
                || t.equals("net.minecraft.client.resources.model.MultiPartBakedModel")
                || m.contains("multipartmodel")) {
            out.add(Feature.MODEL_MULTIPART);
        }
        // ── Vertex / стороны моделей ──
        else if (m.contains("bakedquaddedup")) {
            // Placed before the SimpleBakedModel branch so that a bakedquaddedup mixin aimed at
            // SimpleBakedModel counts as VERTEX, not MODEL_SIDES.
            out.add(Feature.VERTEX);
        } else if (t.equals("net.minecraft.client.resources.model.SimpleBakedModel")
                || m.contains("modelsides")) {
            out.add(Feature.MODEL_SIDES);
        }
        // ── Кэш форм blockstate: BlockStateBase, его Cache и vanilla Shapes. ──
        else if (t.equals("net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase")
                || t.equals("net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase$Cache")
                || t.startsWith("net.minecraft.world.phys.shapes.")
                || m.contains("blockstateshapededup") || m.contains("shapecache")) {
            // Any target in the vanilla shapes package is covered by the prefix test, together
            // with the exact BlockStateBase classes.
            out.add(Feature.BLOCKSTATE_CACHE);
        }
        // ── Vertex (общий признак): BakedQuad / SimpleBakedModel / FaceBakery. ──
        else if (t.endsWith(".BakedQuad") || t.contains("SimpleBakedModel")
                || t.contains("FaceBakery") || m.contains("bakedquad")) {
            // This is the last fallback. Exact SimpleBakedModel targets were already taken above,
            // so the contains test here only catches other names that include it, such as nested
            // classes.
            out.add(Feature.VERTEX);
        }
        // An empty set tells shouldApplyMixin that the mixin touches none of these features, so it
        // is applied.
        return out;
    }

    private static String simpleName(String className) {
        if (className == null) return "";
        // When there is no dot, lastIndexOf gives -1 and the whole name is kept. For example,
        // a.b.FooMixin gives FooMixin and FooMixin stays FooMixin.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
                         String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
        // Байткод-трансформы для применённых миксинов секций, копий света, буферов чанков и копий CompoundTag.
        if (mixinClassName.endsWith(".SectionPackMixin")) {
            // Mixin calls postApply only for mixins that were applied, so these three transforms
            // run only when the matching CompatPolicy check in shouldApplyMixin allowed them. Each
            // transform edits the ClassNode in place.
            SectionPackTransform.transform(targetClass);
        } else if (mixinClassName.endsWith(".LightCopyMixin")) {
            LightCopyTransform.transform(targetClass);
        } else if (mixinClassName.endsWith(".ChunkBufferLazyMixin")) {
            ChunkBufferTransform.transform(targetClass);
        } else {
            // Every other applied mixin, whatever its feature, is passed to NbtCopyTransform.after
            // together with its name.
            NbtCopyTransform.after(targetClass, mixinClassName);
        }
    }
}
