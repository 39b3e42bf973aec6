/*
 * Keeps one flag per code injection. Each flag is set by its mark method when the injected code
 * runs and read by the matching Applied method for diagnostics. The flags are static and start
 * false, so false means that injection has not run yet in this JVM, and nothing clears them. Each
 * mark and query pair touches only its own field, so adding a marker takes a field, a mark method
 * and a query method.
 */
package com.alrotro.furiamemory.optimization;

/**
 * Records which injections have actually run, so diagnostics can report whether each
 * transformation was applied. Each marker is only ever set, never cleared.
 */
public final class MixinAudit {

    /**
     * volatile, so a flag set on whichever thread runs the injection is visible to the thread that
     * reads diagnostics.
     */
    private static volatile boolean stringTag;
    private static volatile boolean resourceLocation;
    private static volatile boolean compoundTag;
    private static volatile boolean compoundTagKey;
    private static volatile boolean listTag;
    private static volatile boolean bakedQuad;
    private static volatile boolean structureTemplate;
    private static volatile boolean structureCompact;
    private static volatile boolean sparseItemStackList;
    private static volatile boolean blockStateNeighborMap;
    private static volatile boolean blockStatePropertyMap;
    private static volatile boolean blockStateShapeCache;
    private static volatile boolean modelPredicates;
    private static volatile boolean multipartModels;
    private static volatile boolean modelResourceLocation;
    private static volatile boolean modelSides;
    private static volatile boolean paletteLock;

    /**
     * No instances. All state is static.
     */
    private MixinAudit() {
    }

    /**
     * Reading first means that after the first call, later calls do a volatile read and no write.
     * Two threads racing both write true, which is harmless.
     */
    public static void markStringTag() {
        if (!stringTag) {
            stringTag = true;
        }
    }

    public static void markResourceLocation() {
        if (!resourceLocation) {
            resourceLocation = true;
        }
    }

    public static void markCompoundTag() {
        if (!compoundTag) {
            compoundTag = true;
        }
    }

    public static void markCompoundTagKey() {
        if (!compoundTagKey) {
            compoundTagKey = true;
        }
    }

    public static void markListTag() {
        if (!listTag) {
            listTag = true;
        }
    }

    public static void markBakedQuad() {
        if (!bakedQuad) {
            bakedQuad = true;
        }
    }

    public static void markStructureTemplate() {
        if (!structureTemplate) {
            structureTemplate = true;
        }
    }

    public static void markStructureCompact() {
        if (!structureCompact) {
            structureCompact = true;
        }
    }

    public static void markSparseItemStackList() {
        if (!sparseItemStackList) {
            sparseItemStackList = true;
        }
    }

    public static void markBlockStateNeighborMap() {
        if (!blockStateNeighborMap) {
            blockStateNeighborMap = true;
        }
    }

    public static void markBlockStatePropertyMap() {
        if (!blockStatePropertyMap) {
            blockStatePropertyMap = true;
        }
    }

    public static void markModelPredicates() {
        if (!modelPredicates) {
            modelPredicates = true;
        }
    }

    public static void markMultipartModels() {
        if (!multipartModels) {
            multipartModels = true;
        }
    }

    public static void markModelResourceLocation() {
        if (!modelResourceLocation) {
            modelResourceLocation = true;
        }
    }

    public static void markModelSides() {
        if (!modelSides) {
            modelSides = true;
        }
    }

    /**
     * Separate from the counter in PaletteLockStats. This only records that the path ran at least
     * once.
     */
    public static void markPaletteLock() {
        if (!paletteLock) {
            paletteLock = true;
        }
    }

    public static void markBlockStateShapeCache() {
        if (!blockStateShapeCache) {
            blockStateShapeCache = true;
        }
    }

    /**
     * Each query returns false until its mark method has run once. After that it stays true for
     * the life of the JVM.
     */
    public static boolean stringTagApplied() {
        return stringTag;
    }

    public static boolean resourceLocationApplied() {
        return resourceLocation;
    }

    public static boolean compoundTagApplied() {
        return compoundTag;
    }

    public static boolean compoundTagKeyApplied() {
        return compoundTagKey;
    }

    public static boolean listTagApplied() {
        return listTag;
    }

    public static boolean bakedQuadApplied() {
        return bakedQuad;
    }

    public static boolean structureTemplateApplied() {
        return structureTemplate;
    }

    public static boolean structureCompactApplied() {
        return structureCompact;
    }

    public static boolean sparseItemStackListApplied() {
        return sparseItemStackList;
    }

    public static boolean blockStateNeighborMapApplied() {
        return blockStateNeighborMap;
    }

    public static boolean blockStatePropertyMapApplied() {
        return blockStatePropertyMap;
    }

    public static boolean modelPredicatesApplied() {
        return modelPredicates;
    }

    public static boolean multipartModelsApplied() {
        return multipartModels;
    }

    public static boolean modelResourceLocationApplied() {
        return modelResourceLocation;
    }

    public static boolean modelSidesApplied() {
        return modelSides;
    }

    public static boolean paletteLockApplied() {
        return paletteLock;
    }

    /**
     * A plain read, like the others. It cannot tell whether the injection ran recently, only
     * whether it ever ran.
     */
    public static boolean blockStateShapeCacheApplied() {
        return blockStateShapeCache;
    }
}
