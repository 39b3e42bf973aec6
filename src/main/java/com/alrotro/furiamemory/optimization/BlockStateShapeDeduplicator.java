/*
 * Deduplicates the cached collision shape, occlusion-shape array and face-sturdiness flags of
 * block states by pooling equal instances in three static maps and writing the pooled instance
 * back through the BlockStateCacheAccess setters. compact drives one pass under LOCK: it
 * canonicalizes the collision shape, then each occlusion entry, then interns the occlusion array
 * by element identity and the face array by content. Shapes are matched by ShapeKey, which
 * compares the exact class, coordinate lists and discrete voxel data; when a duplicate is found,
 * shareInternals also points the duplicate's fields at the pooled shape's data. Hit and overhead
 * estimates go to BlockStateShapeStats, and releaseQuietPools replaces all three maps once their
 * combined size holds still across repeated calls.
 */
package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.SliceShape;
import net.minecraft.world.phys.shapes.SubShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static-only holder; all pool state is shared by every caller in the process, and compact and
 * releaseQuietPools both run under LOCK.
 */
public final class BlockStateShapeDeduplicator {
    private static final Logger LOGGER = LogManager.getLogger("furiamemory");
    /**
     * Caps each of the three maps on its own; once a map holds this many entries, new values are
     * still returned but no longer pooled.
     */
    private static final int MAX_POOL_ENTRIES = 25_000;
    /**
     * Ceiling on the summed ShapeKey estimates tracked in pooledShapeKeyBytes; with 32 bytes per
     * key, that sum grows by 32 for each pooled shape.
     */
    private static final long MAX_SHAPE_KEY_BYTES = 16L * 1024L * 1024L;
    /**
     * Held for a whole compact pass and by releaseQuietPools, so a pass never sees the maps
     * swapped midway; the occlusion and face maps are only touched under it.
     */
    private static final Object LOCK = new Object();
    /**
     * Not final because releaseQuietPools swaps in a fresh map; canonicalize also synchronizes on
     * whichever instance is current.
     */
    private static Map<ShapeKey, VoxelShape> SHAPES = BuildTable.create();
    private static Map<ShapeArrayKey, VoxelShape[]> OCCLUSION_ARRAYS = BuildTable.create();
    private static Map<BooleanArrayKey, boolean[]> FACE_ARRAYS = BuildTable.create();
    /**
     * Running sum of ShapeKey.estimatedBytes for shapes put into SHAPES, set back to zero when the
     * pools are dropped.
     */
    private static long pooledShapeKeyBytes;
    /**
     * Makes the warning in compact print once per process, even if several failures occur.
     */
    private static volatile boolean failureLogged;
    /**
     * Combined pool size seen by the last releaseQuietPools call, and how many calls in a row have
     * seen it unchanged.
     */
    private static int quietSize;
    private static int quietTicks;

    private BlockStateShapeDeduplicator() {
    }

    public static void compact(BlockStateCacheAccess access) {
        // A null accessor or a tripped BLOCKSTATE_CACHE failsafe makes the call a no-op.
        if (access == null || FuriaFailsafe.isTripped(CompatPolicy.Feature.BLOCKSTATE_CACHE)) {
            return;
        }
        try {
            synchronized (LOCK) {
                // Collision goes first: canonicalizeRepeated needs both the original and the
                // shared instance to rewrite occlusion entries that alias it.
                VoxelShape collision = access.furia$getCollisionShape();
                VoxelShape sharedCollision = canonicalize(collision);
                // Setters are called only when the instance changed, so block states already
                // holding the pooled shape are left untouched.
                if (sharedCollision != collision) {
                    access.furia$setCollisionShape(sharedCollision);
                }

                VoxelShape[] occlusion = access.furia$getOcclusionShapes();
                if (occlusion != null) {
                    // Elements are canonicalized in place before interning, because ShapeArrayKey
                    // compares elements by identity; two arrays of equal but distinct shapes only
                    // match once both point at the pooled instances.
                    canonicalizeRepeated(occlusion, collision, sharedCollision);
                    VoxelShape[] sharedOcclusion = internOcclusionArray(occlusion);
                    if (sharedOcclusion != occlusion) {
                        access.furia$setOcclusionShapes(sharedOcclusion);
                    }
                }

                // Face flags need no canonicalization step, since BooleanArrayKey compares their
                // contents directly.
                boolean[] faces = access.furia$getFaceSturdy();
                if (faces != null) {
                    boolean[] sharedFaces = internFaceArray(faces);
                    if (sharedFaces != faces) {
                        access.furia$setFaceSturdy(sharedFaces);
                    }
                }

                // Reached only when every step above completed without throwing.
                MixinAudit.markBlockStateShapeCache();
            }
        } catch (RuntimeException | LinkageError exception) {
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.warn("[FuriaMemory] Shape cache sharing paused after an unexpected shape implementation: {}",
                    exception.toString());
            }
            // Trips the same feature the entry guard checks.
            FuriaFailsafe.trip(CompatPolicy.Feature.BLOCKSTATE_CACHE, exception);
        }
    }

    /**
     * Returns the pooled shape equal to shape, pooling shape itself when none exists and there is
     * room; null, and shapes ShapeKey cannot describe, come back unchanged.
     */
    private static VoxelShape canonicalize(VoxelShape shape) {
        if (shape == null) {
            return null;
        }
        // A SliceShape's key hashes its delegate by identity, so the delegate is canonicalized and
        // written back first; two slices over equal delegates then share one delegate instance and
        // produce equal keys.
        if (shape.getClass() == SliceShape.class && shape instanceof SliceShapeAccess slice) {
            VoxelShape delegate = canonicalize(slice.furia$getDelegate());
            if (delegate != slice.furia$getDelegate()) {
                slice.furia$setDelegate(delegate);
            }
        }
        ShapeKey key = ShapeKey.of(shape);
        if (key == null) {
            return shape;
        }
        // Locks the current SHAPES instance in addition to the LOCK that compact already holds.
        synchronized (SHAPES) {
            VoxelShape existing = SHAPES.get(key);
            VoxelShape result;
            if (existing == null) {
                long keyBytes = key.estimatedBytes();
                // Both caps must hold; for example, with 25,000 entries already pooled the shape
                // is returned as is, unpooled.
                if (SHAPES.size() < MAX_POOL_ENTRIES
                        && pooledShapeKeyBytes + keyBytes <= MAX_SHAPE_KEY_BYTES) {
                    SHAPES.put(key, shape);
                    pooledShapeKeyBytes += keyBytes;
                    // Overhead is the key estimate plus 32 bytes, which is 64 per pooled shape
                    // given a 32-byte key.
                    BlockStateShapeStats.recordPoolOverhead(keyBytes + 32L);
                }
                result = shape;
            } else if (existing == shape) {
                result = shape;
            } else {
                // The duplicate may stay reachable from other holders, so its internals are
                // pointed at the pooled shape's data before the pooled instance is returned; the
                // savings estimate is taken from the duplicate.
                shareInternals(existing, shape);
                BlockStateShapeStats.recordShape(estimatedShapeBytes(shape));
                result = existing;
            }
            return result;
        }
    }

    /**
     * Copies the pooled shape's discrete voxel data, its face cache and, for matching kinds, its
     * coordinate lists or slice delegate into the duplicate, so the duplicate's own copies can be
     * collected. The casts throw ClassCastException for a shape without VoxelShapeAccess, and
     * compact catches that.
     */
    private static void shareInternals(VoxelShape keep, VoxelShape replace) {
        VoxelShapeAccess keepAccess = (VoxelShapeAccess) keep;
        VoxelShapeAccess replaceAccess = (VoxelShapeAccess) replace;
        replaceAccess.furia$setShape(keepAccess.furia$getShape());
        replaceAccess.furia$setFaces(keepAccess.furia$getFaces());
        if (keep instanceof ArrayVoxelShapeAccess keepArray && replace instanceof ArrayVoxelShapeAccess replaceArray) {
            replaceArray.furia$setXPoints(keepArray.furia$getXPoints());
            replaceArray.furia$setYPoints(keepArray.furia$getYPoints());
            replaceArray.furia$setZPoints(keepArray.furia$getZPoints());
        } else if (keep instanceof SliceShapeAccess keepSlice && replace instanceof SliceShapeAccess replaceSlice) {
            replaceSlice.furia$setDelegate(keepSlice.furia$getDelegate());
        }
    }

    /**
     * Returns the pooled array whose elements are the same instances as candidate's, or else
     * candidate itself; the key keeps a reference to candidate, not a copy, so its precomputed
     * hash stays valid only while the pooled array's elements are left unchanged.
     */
    private static VoxelShape[] internOcclusionArray(VoxelShape[] candidate) {
        ShapeArrayKey key = new ShapeArrayKey(candidate);
        VoxelShape[] existing = OCCLUSION_ARRAYS.get(key);
        if (existing != null) {
            if (existing != candidate) {
                // A hit on a different array records the candidate's length as saved; a candidate
                // that is itself the pooled array records nothing.
                BlockStateShapeStats.recordOcclusionArray(candidate.length);
            }
            return existing;
        }
        // When the map is full, candidate is returned unpooled, and later equal arrays stay
        // separate.
        if (OCCLUSION_ARRAYS.size() < MAX_POOL_ENTRIES) {
            OCCLUSION_ARRAYS.put(key, candidate);
            BlockStateShapeStats.recordPoolOverhead(64L);
        }
        return candidate;
    }

    /**
     * Same flow as internOcclusionArray, but keyed on the boolean contents, so any two arrays with
     * equal flags match.
     */
    private static boolean[] internFaceArray(boolean[] candidate) {
        BooleanArrayKey key = new BooleanArrayKey(candidate);
        boolean[] existing = FACE_ARRAYS.get(key);
        if (existing != null) {
            if (existing != candidate) {
                BlockStateShapeStats.recordFaceArray(candidate.length);
            }
            return existing;
        }
        if (FACE_ARRAYS.size() < MAX_POOL_ENTRIES) {
            FACE_ARRAYS.put(key, candidate);
            BlockStateShapeStats.recordPoolOverhead(64L);
        }
        return candidate;
    }

    /**
     * Rough size of a duplicate's retained data: 32 bytes for the object, plus either 72 bytes and
     * 8 per coordinate for an ArrayVoxelShape or 32 for a SliceShape, plus the discrete shape. An
     * ArrayVoxelShape with 2 points on each axis and a bit-set storage of length 1 gives 32 + 72 +
     * 48 + 32 + 8 = 192.
     */
    private static long estimatedShapeBytes(VoxelShape shape) {
        long bytes = 32L;
        if (shape.getClass() == ArrayVoxelShape.class && shape instanceof ArrayVoxelShapeAccess array) {
            bytes += 72L + 8L * (array.furia$getXPoints().size()
                + array.furia$getYPoints().size()
                + array.furia$getZPoints().size());
        } else if (shape.getClass() == SliceShape.class && shape instanceof SliceShapeAccess) {
            bytes += 32L;
        }
        DiscreteVoxelShape discrete = ((VoxelShapeAccess) shape).furia$getShape();
        if (discrete instanceof BitSetVoxelShapeAccess bitSet) {
            // Rounds the storage length up to whole 64-bit words; for example, length 65 gives 2
            // words, or 16 bytes.
            bytes += 32L + 8L * ((bitSet.furia$getStorage().length() + 63L) / 64L);
        } else if (discrete instanceof SubShapeAccess) {
            bytes += 32L;
        }
        return bytes;
    }

    /**
     * Pools count as quiet only when the combined size is nonzero and equal to the previous
     * call's. The first call records the size, and the seventh consecutive call that sees it
     * unchanged drops all three maps; any change, or an empty total, restarts the count.
     */
    public static void releaseQuietPools() {
        synchronized (LOCK) {
            int size = SHAPES.size() + OCCLUSION_ARRAYS.size() + FACE_ARRAYS.size();
            // Pools whose size stayed unchanged for several calls are dropped.
            if (size != 0 && size == quietSize) {
                // Replacing the maps leaves instances already shared into block states as they
                // are; only the pools and their byte and overhead accounting start over.
                if (++quietTicks >= 6) {
                    SHAPES = BuildTable.create();
                    OCCLUSION_ARRAYS = BuildTable.create();
                    FACE_ARRAYS = BuildTable.create();
                    pooledShapeKeyBytes = 0L;
                    BlockStateShapeStats.resetPoolOverhead();
                    quietSize = 0;
                    quietTicks = 0;
                }
            } else {
                quietSize = size;
                quietTicks = 0;
            }
        }
    }

    // Reuses the previous result for runs of identical shapes to avoid repeated lookups.
    private static void canonicalizeRepeated(VoxelShape[] shapes, VoxelShape collision, VoxelShape canonicalCollision) {
        // Mutates the caller's array in place. For [A, A, B, collision], A is canonicalized once
        // and reused, B is canonicalized once, and the last entry takes canonicalCollision; only
        // adjacent repeats are reused, so A, B, A looks A up twice.
        VoxelShape lastInput = collision;
        VoxelShape lastOutput = canonicalCollision;
        for (int i = 0; i < shapes.length; i++) {
            VoxelShape current = shapes[i];
            // Checked before the run test, so entries aliasing the original collision shape map to
            // its pooled form even after other shapes intervene.
            if (current == collision) {
                shapes[i] = canonicalCollision;
            } else if (current == lastInput) {
                shapes[i] = lastOutput;
            } else {
                lastOutput = canonicalize(current);
                lastInput = current;
                shapes[i] = lastOutput;
            }
        }
    }

    /**
     * Pool key that holds the shape itself rather than a copy, so equality reads the shape's
     * current fields; kind is 0 for ArrayVoxelShape and 1 for SliceShape, and the hash is computed
     * once.
     */
    private static final class ShapeKey {
        private final VoxelShape shape;
        private final int kind;
        private final int hash;

        private ShapeKey(VoxelShape shape, int kind, int hash) {
            this.shape = shape;
            this.kind = kind;
            this.hash = hash;
        }

        static ShapeKey of(VoxelShape shape) {
            DiscreteVoxelShape discrete = ((VoxelShapeAccess) shape).furia$getShape();
            // Only the exact ArrayVoxelShape and SliceShape classes, with discrete data that
            // DiscreteKey supports, get a key; for anything else canonicalize returns the shape
            // unpooled.
            if (!DiscreteKey.supported(discrete)) {
                return null;
            }
            int discreteHash = DiscreteKey.hash(discrete);
            if (shape.getClass() == ArrayVoxelShape.class && shape instanceof ArrayVoxelShapeAccess array) {
                int hash = 1;
                hash = 31 * hash + 0;
                hash = 31 * hash + hashDoubles(array.furia$getXPoints());
                hash = 31 * hash + hashDoubles(array.furia$getYPoints());
                hash = 31 * hash + hashDoubles(array.furia$getZPoints());
                hash = 31 * hash + discreteHash;
                return new ShapeKey(shape, 0, hash);
            }
            if (shape.getClass() == SliceShape.class && shape instanceof SliceShapeAccess slice) {
                int hash = 1;
                hash = 31 * hash + 1;
                hash = 31 * hash + slice.furia$getAxis().hashCode();
                // The delegate's identity hash agrees with sameShape's identity comparison of
                // delegates, which canonicalize arranges by sharing delegates first.
                hash = 31 * hash + System.identityHashCode(slice.furia$getDelegate());
                hash = 31 * hash + discreteHash;
                return new ShapeKey(shape, 1, hash);
            }
            return null;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Kind and hash are compared first as cheap rejections before the full field
            // comparison.
            return other instanceof ShapeKey key
                && kind == key.kind
                && hash == key.hash
                && sameShape(shape, key.shape);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        long estimatedBytes() {
            return 32L;
        }

        /**
         * The exact class and the discrete data must match, then the three coordinate lists
         * element by element, or for slices the same axis and the same delegate instance; other
         * classes never match.
         */
        private static boolean sameShape(VoxelShape left, VoxelShape right) {
            if (left.getClass() != right.getClass()) {
                return false;
            }
            if (!DiscreteKey.same(((VoxelShapeAccess) left).furia$getShape(), ((VoxelShapeAccess) right).furia$getShape())) {
                return false;
            }
            if (left.getClass() == ArrayVoxelShape.class) {
                ArrayVoxelShapeAccess a = (ArrayVoxelShapeAccess) left;
                ArrayVoxelShapeAccess b = (ArrayVoxelShapeAccess) right;
                return sameDoubles(a.furia$getXPoints(), b.furia$getXPoints())
                    && sameDoubles(a.furia$getYPoints(), b.furia$getYPoints())
                    && sameDoubles(a.furia$getZPoints(), b.furia$getZPoints());
            }
            if (left.getClass() == SliceShape.class) {
                SliceShapeAccess a = (SliceShapeAccess) left;
                SliceShapeAccess b = (SliceShapeAccess) right;
                return a.furia$getAxis() == b.furia$getAxis() && a.furia$getDelegate() == b.furia$getDelegate();
            }
            return false;
        }

        private static int hashDoubles(DoubleList values) {
            int result = 1;
            for (int i = 0; i < values.size(); i++) {
                result = 31 * result + Double.hashCode(values.getDouble(i));
            }
            return result;
        }

        /**
         * Compares bit patterns, so the result agrees with the Double.hashCode used in
         * hashDoubles: 0.0 and -0.0 differ, and NaN matches NaN.
         */
        private static boolean sameDoubles(DoubleList left, DoubleList right) {
            if (left.size() != right.size()) {
                return false;
            }
            for (int i = 0; i < left.size(); i++) {
                if (Double.doubleToLongBits(left.getDouble(i)) != Double.doubleToLongBits(right.getDouble(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Describes the discrete voxel data under a shape: either an exact BitSetDiscreteVoxelShape,
     * or a SubShape chain whose innermost parent is one.
     */
    private static final class DiscreteKey {
        static boolean supported(DiscreteVoxelShape shape) {
            if (shape.getClass() == BitSetDiscreteVoxelShape.class && shape instanceof BitSetVoxelShapeAccess) {
                return true;
            }
            // Recurses through parents, so a single unsupported ancestor makes the whole chain
            // unsupported.
            return shape.getClass() == SubShape.class
                && shape instanceof SubShapeAccess subShape
                && supported(subShape.furia$getParent());
        }

        /**
         * ShapeKey.of checks supported first, so the throw at the end is reached only for a type
         * that neither branch handles.
         */
        static int hash(DiscreteVoxelShape shape) {
            if (shape instanceof BitSetVoxelShapeAccess bitSet) {
                int result = 1;
                result = 31 * result;
                result = 31 * result + shape.getClass().hashCode();
                result = 31 * result + bitSet.furia$getXSize();
                result = 31 * result + bitSet.furia$getYSize();
                result = 31 * result + bitSet.furia$getZSize();
                result = 31 * result + bitSet.furia$getXMin();
                result = 31 * result + bitSet.furia$getYMin();
                result = 31 * result + bitSet.furia$getZMin();
                result = 31 * result + bitSet.furia$getXMax();
                result = 31 * result + bitSet.furia$getYMax();
                result = 31 * result + bitSet.furia$getZMax();
                result = 31 * result + bitSet.furia$getStorage().hashCode();
                return result;
            }
            if (shape instanceof SubShapeAccess subShape) {
                int parent = hash(subShape.furia$getParent());
                int result = 1;
                result = 31 * result + shape.getClass().hashCode();
                result = 31 * result + subShape.furia$getXSize();
                result = 31 * result + subShape.furia$getYSize();
                result = 31 * result + subShape.furia$getZSize();
                result = 31 * result + subShape.furia$getStartX();
                result = 31 * result + subShape.furia$getStartY();
                result = 31 * result + subShape.furia$getStartZ();
                result = 31 * result + subShape.furia$getEndX();
                result = 31 * result + subShape.furia$getEndY();
                result = 31 * result + subShape.furia$getEndZ();
                result = 31 * result + parent;
                return result;
            }
            throw new IllegalArgumentException("Unsupported discrete voxel shape: " + shape.getClass().getName());
        }

        /**
         * Compares the same fields that hash mixes, recursing into SubShape parents, so values
         * that compare equal also hash equally.
         */
        static boolean same(DiscreteVoxelShape left, DiscreteVoxelShape right) {
            if (left.getClass() != right.getClass()) {
                return false;
            }
            if (left instanceof BitSetVoxelShapeAccess a && right instanceof BitSetVoxelShapeAccess b) {
                return a.furia$getXSize() == b.furia$getXSize()
                    && a.furia$getYSize() == b.furia$getYSize()
                    && a.furia$getZSize() == b.furia$getZSize()
                    && a.furia$getXMin() == b.furia$getXMin()
                    && a.furia$getYMin() == b.furia$getYMin()
                    && a.furia$getZMin() == b.furia$getZMin()
                    && a.furia$getXMax() == b.furia$getXMax()
                    && a.furia$getYMax() == b.furia$getYMax()
                    && a.furia$getZMax() == b.furia$getZMax()
                    && a.furia$getStorage().equals(b.furia$getStorage());
            }
            if (left instanceof SubShapeAccess a && right instanceof SubShapeAccess b) {
                return a.furia$getXSize() == b.furia$getXSize()
                    && a.furia$getYSize() == b.furia$getYSize()
                    && a.furia$getZSize() == b.furia$getZSize()
                    && a.furia$getStartX() == b.furia$getStartX()
                    && a.furia$getStartY() == b.furia$getStartY()
                    && a.furia$getStartZ() == b.furia$getStartZ()
                    && a.furia$getEndX() == b.furia$getEndX()
                    && a.furia$getEndY() == b.furia$getEndY()
                    && a.furia$getEndZ() == b.furia$getEndZ()
                    && same(a.furia$getParent(), b.furia$getParent());
            }
            return false;
        }
    }

    /**
     * Matches occlusion arrays by element identity, in order; this works only after
     * canonicalizeRepeated has replaced equal shapes with one pooled instance each.
     */
    private static final class ShapeArrayKey {
        private final VoxelShape[] shapes;
        private final int hash;

        private ShapeArrayKey(VoxelShape[] shapes) {
            this.shapes = shapes;
            int result = 1;
            for (VoxelShape shape : shapes) {
                result = 31 * result + System.identityHashCode(shape);
            }
            this.hash = result;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ShapeArrayKey key) || shapes.length != key.shapes.length) {
                return false;
            }
            for (int i = 0; i < shapes.length; i++) {
                if (shapes[i] != key.shapes[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Matches face arrays by content through Arrays.hashCode and Arrays.equals, with the hash
     * fixed at construction.
     */
    private static final class BooleanArrayKey {
        private final boolean[] values;
        private final int hash;

        private BooleanArrayKey(boolean[] values) {
            this.values = values;
            this.hash = Arrays.hashCode(values);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BooleanArrayKey key && Arrays.equals(values, key.values);
        }
    }
}
