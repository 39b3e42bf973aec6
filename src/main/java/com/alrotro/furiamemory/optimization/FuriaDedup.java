/*
 * Canonicalizes often-duplicated values so that equal ones share a single instance: resource
 * strings, StringTag objects, compound tag keys, exact BlockPos instances and int vertex arrays.
 * Each module follows the same path. It returns the input untouched when its active flag or config
 * switch is off, when the input fails the module's own filter (such as null or over-long), or when
 * its pool field is null. Otherwise it counts the request, looks up the canonical instance and
 * counts a hit when a different instance comes back. Every SAMPLE_SIZE requests it hands the
 * running totals to evaluate, which may disable the module by nulling its volatile pool field. For
 * that reason each method reads the field once into a local and uses only that local. reset,
 * releaseVertexLookup, releaseBlockPosPool and cleanCaches swap or empty pools, and the remaining
 * getters expose flags, disable reasons and counters for status reporting.
 */
package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.FuriaConfig;
import com.google.common.collect.Interner;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.StringTag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Central deduplication pools for resource strings, NBT string tags, compound tag keys,
 * structure block positions and quad vertex data.
 *
 * <p>Considerations:</p>
 * <ul>
 *   <li>Every pool measures its own hit rate and <strong>automatically disables
 *       itself</strong> when the rate is poor, after which calls return their input
 *       unchanged.</li>
 *   <li>{@link #reset()} re-enables modules that were auto-disabled and starts fresh
 *       measurement windows. Structure canonical entries are also cleared. Instances
 *       previously returned to callers remain alive and are not mutated.</li>
 * </ul>
 */
public final class FuriaDedup
{
    private static final Logger LOGGER = LogManager.getLogger( "furiamemory" );

    /** Number of requests between hit-rate evaluations. */
    private static final long SAMPLE_SIZE = 100_000;

    // ResourceLocation / interned String path

    private static final int MAX_TRACKED_NAMESPACES = 512;

    /**
     * The current resource-string interner. reset replaces it and disableResource sets it to null,
     * so readers copy it into a local before use.
     */
    private static volatile Interner<String> RESOURCE_STRINGS = BoundedPool.resources();
    /**
     * A runtime switch separate from the config flag. Only the auto-disable path clears it and
     * reset sets it again, so interning runs only while both this flag and the config switch are
     * true.
     */
    private static volatile boolean RL_ACTIVE = true;
    /**
     * Null while the module runs. Once disabled it holds the evaluate message, such as "hit rate
     * 3% after 100000 calls".
     */
    private static volatile String RL_DISABLE_REASON = null;
    /**
     * Both counters cover the window since the last reset. Requests drive the SAMPLE_SIZE check,
     * and together with hits they give the rate in evaluate.
     */
    private static final AtomicLong RL_REQUESTS = new AtomicLong();
    private static final AtomicLong RL_HITS = new AtomicLong();

    /** Interns a String (typically a resource path). Returns the canonical instance. */
    public static String internResourceString( final String path )
    {
        // A config switch that is off short-circuits before any counting, so requests and hits
        // grow only while the module is really interning.
        if ( !RL_ACTIVE || !FuriaConfig.resourceLocationDedup )
        {
            return path;
        }
        // Null, empty and over-long paths return before the counters move, so they neither help
        // nor hurt the hit rate.
        if ( path == null || path.isEmpty() || tooLong( path ) )
        {
            return path;
        }
        // Read the volatile field once, because a concurrent auto-disable may null it and the rest
        // of this call must keep using the pool it just checked.
        final Interner<String> pool = RESOURCE_STRINGS;
        if ( pool == null )
        {
            return path;
        }
        final long requests = RL_REQUESTS.incrementAndGet();
        // ModNamespaceIndex picks the canonical instance from this pool. A hit is judged by
        // identity: getting back an equal but different object counts, while getting back the
        // argument itself does not.
        final String canonical = ModNamespaceIndex.select( pool, path );
        if ( canonical != path )
        {
            RL_HITS.incrementAndGet();
        }
        // Evaluation runs on exact multiples of SAMPLE_SIZE, such as the 100,000th and 200,000th
        // request, and uses the cumulative hits of the whole window, not just the last 100,000
        // calls.
        if ( requests % SAMPLE_SIZE == 0 )
        {
            evaluate( "ResourceLocation", requests, RL_HITS.get(), FuriaDedup::disableResource );
        }
        return canonical;
    }

    /** Records a namespace observed on a fresh {@code ResourceLocation}. */
    public static void noteNamespace( final String namespace, final boolean isNewRL )
    {
        // Only namespaces of newly created ResourceLocation objects are counted, so each tally
        // stands for new objects in that namespace, not for lookups.
        if ( !isNewRL || namespace == null || namespace.isEmpty() )
        {
            return;
        }
        // Once MAX_TRACKED_NAMESPACES (512) namespaces are tracked, unseen ones are dropped while
        // namespaces already in the map keep counting.
        if ( UNIQUE_PER_NAMESPACE.size() >= MAX_TRACKED_NAMESPACES
                && !UNIQUE_PER_NAMESPACE.containsKey( namespace ) )
        {
            return;
        }
        // LongAdder keeps concurrent increments cheap, and its sum is taken only when
        // topNamespaces builds a report.
        UNIQUE_PER_NAMESPACE.computeIfAbsent( namespace, k -> new LongAdder() ).increment();
    }

    /** Returns the top namespaces by unique {@code ResourceLocation} count (descending). */
    public static List<Map.Entry<String, Long>> topNamespaces( final int n )
    {
        // An n of zero or less yields an immutable empty list.
        if ( n <= 0 )
        {
            return List.of();
        }
        // Each adder's sum is copied into a plain entry, so the sort works on fixed numbers while
        // counting goes on in the map.
        final List<Map.Entry<String, Long>> out = new ArrayList<>( UNIQUE_PER_NAMESPACE.size() );
        for ( final Map.Entry<String, LongAdder> e : UNIQUE_PER_NAMESPACE.entrySet() )
        {
            out.add( Map.entry( e.getKey(), e.getValue().sum() ) );
        }
        // Sorted by count, largest first. The sort is stable, so ties keep the order in which the
        // map was iterated.
        out.sort( Comparator.<Map.Entry<String, Long>>comparingLong( Map.Entry::getValue ).reversed() );
        // With n = 3 and 10 namespaces, the first three entries come back as a subList view of
        // this local list. With n or fewer namespaces the whole list is returned.
        return out.size() > n ? out.subList( 0, n ) : out;
    }

    // StringTag (NBT String) pool

    private static volatile Interner<StringTag> STRING_TAGS = BoundedPool.tags();
    /**
     * Flag, reason and counters play the same roles as in the resource-string module.
     */
    private static volatile boolean TAG_ACTIVE = true;
    private static volatile String TAG_DISABLE_REASON = null;
    private static final AtomicLong TAG_REQUESTS = new AtomicLong();
    private static final AtomicLong TAG_HITS = new AtomicLong();

    /**
     * Interns a freshly constructed {@link StringTag}. Returns the canonical instance.
     */
    public static StringTag internStringTag( final StringTag fresh )
    {
        // Null tags return before anything is counted.
        if ( !TAG_ACTIVE || !FuriaConfig.stringTagDedup || fresh == null )
        {
            return fresh;
        }
        // A tag whose m_7916_() result is longer than FuriaConfig.maxInternedStringLength stays
        // unpooled and uncounted.
        if ( tooLong( fresh.m_7916_() ) )
        {
            return fresh;
        }
        final Interner<StringTag> pool = STRING_TAGS;
        if ( pool == null )
        {
            return fresh;
        }
        final long requests = TAG_REQUESTS.incrementAndGet();
        // The interner decides equality. A hit is counted when it hands back an earlier instance
        // instead of fresh.
        final StringTag canonical = pool.intern( fresh );
        if ( canonical != fresh )
        {
            TAG_HITS.incrementAndGet();
        }
        if ( requests % SAMPLE_SIZE == 0 )
        {
            evaluate( "StringTag", requests, TAG_HITS.get(), FuriaDedup::disableStringTag );
        }
        return canonical;
    }

    // CompoundTag String key

    private static volatile Interner<String> NBT_KEYS = BoundedPool.keys();
    /**
     * Same roles as the fields of the other string modules, applied to compound tag keys.
     */
    private static volatile boolean NBT_KEY_ACTIVE = true;
    private static volatile String NBT_KEY_DISABLE_REASON = null;
    private static final AtomicLong NBT_KEY_REQUESTS = new AtomicLong();
    private static final AtomicLong NBT_KEY_HITS = new AtomicLong();

    /** Interns a {@code CompoundTag} key. Returns the canonical instance. */
    public static String internNbtKey( final String key )
    {
        if ( !NBT_KEY_ACTIVE || !FuriaConfig.compoundTagKeyDedup )
        {
            return key;
        }
        // Null, empty and over-long keys bypass both the pool and the counters.
        if ( key == null || key.isEmpty() || tooLong( key ) )
        {
            return key;
        }
        final Interner<String> pool = NBT_KEYS;
        if ( pool == null )
        {
            return key;
        }
        final long requests = NBT_KEY_REQUESTS.incrementAndGet();
        final String canonical = pool.intern( key );
        if ( canonical != key )
        {
            NBT_KEY_HITS.incrementAndGet();
        }
        if ( requests % SAMPLE_SIZE == 0 )
        {
            evaluate( "CompoundTag key", requests, NBT_KEY_HITS.get(), FuriaDedup::disableNbtKey );
        }
        return canonical;
    }

    // Structure BlockPos pool

    private static final int BLOCK_POS_CAP = 300_000;

    /**
     * Canonical positions, keyed by the long from m_121878_(). Every access in this class
     * synchronizes on the map instance itself, so a map installed by reset has its own lock while
     * callers holding the old map keep locking that one.
     */
    private static volatile Long2ObjectOpenHashMap< BlockPos > BLOCK_POS_POOL =
            new Long2ObjectOpenHashMap<>();
    /**
     * Same flag, reason and counter roles as the other modules. Here a hit is counted only after
     * the check on the stored instance further down.
     */
    private static volatile boolean BP_ACTIVE = true;
    private static volatile String BP_DISABLE_REASON = null;
    private static final AtomicLong BP_REQUESTS = new AtomicLong();
    private static final AtomicLong BP_HITS = new AtomicLong();

    /**
     * Interns a {@link BlockPos} from a structure palette. Returns a canonical entry when
     * the same position has been seen before; otherwise the supplied instance becomes
     * canonical while the pool has room.
     *
     * <p>Only exact {@link BlockPos} instances are pooled.</p>
     */
    public static BlockPos internBlockPos( final BlockPos fresh )
    {
        if ( !BP_ACTIVE || !FuriaConfig.structureBlockPosDedup || fresh == null )
        {
            return fresh;
        }
        // Instances of any subclass return here before the request counter moves, so they never
        // affect the hit rate.
        if ( fresh.getClass() != BlockPos.class )
        {
            return fresh;
        }
        final Long2ObjectOpenHashMap< BlockPos > pool = BLOCK_POS_POOL;
        if ( pool == null )
        {
            return fresh;
        }
        final long requests = BP_REQUESTS.incrementAndGet();
        // The key is computed outside the lock because it depends only on fresh.
        final long key = fresh.m_121878_();
        BlockPos canonical;
        // Lookup and insert run under one lock, so two threads with the same new key cannot both
        // store an entry; the later thread gets the earlier thread's instance.
        synchronized ( pool )
        {
            canonical = pool.get( key );
            if ( canonical == null )
            {
                // New positions are only stored while the pool is below this size.
                if ( pool.size() < BLOCK_POS_CAP )
                {
                    pool.put( key, fresh );
                }
                // When the pool is full, fresh is still returned as its own canonical but is not
                // remembered, so later equal positions count as misses.
                canonical = fresh;
            }
        }
        if ( canonical != fresh )
        {
            // If the stored entry's m_123341_, m_123342_ or m_123343_ result differs from fresh's,
            // fresh is returned with no hit counted. This return also skips the sampling check, so
            // a request landing on a multiple of SAMPLE_SIZE here skips that evaluation.
            if ( canonical.m_123341_() != fresh.m_123341_()
                    || canonical.m_123342_() != fresh.m_123342_()
                    || canonical.m_123343_() != fresh.m_123343_() )
            {
                return fresh;
            }
            BP_HITS.incrementAndGet();
        }
        if ( requests % SAMPLE_SIZE == 0 )
        {
            evaluate( "Structure BlockPos", requests, BP_HITS.get(), FuriaDedup::disableBlockPos );
        }
        return canonical;
    }

    /** Clears the canonical BlockPos map and trims its storage. Returns the released entry count. */
    public static int releaseBlockPosPool()
    {
        // A disabled module has a null map, so nothing is released and 0 is returned.
        final Long2ObjectOpenHashMap< BlockPos > pool = BLOCK_POS_POOL;
        if ( pool == null )
        {
            return 0;
        }
        final int old;
        synchronized ( pool )
        {
            // Size, clear and trim happen under the same lock internBlockPos uses, so no insert
            // slips in between and the returned count matches what was dropped.
            old = pool.size();
            pool.clear();
            pool.trim();
        }
        return old;
    }

    // Geometry / rendering data

    /** Immutable canonical key for interned quad vertex arrays. */
    private static final class VertexKey
    {
        /**
         * The array is stored without a copy, so it must not change after the key is built or the
         * cached hash and equals would disagree.
         */
        private final int[] data;
        private final int hash;

        VertexKey( final int[] data )
        {
            this.data = data;
            // The hash is computed once here and reused both by hashCode and as a cheap pre-check
            // in equals.
            this.hash = Arrays.hashCode( data );
        }

        @Override
        public boolean equals( final Object o )
        {
            if ( this == o )
            {
                return true;
            }
            if ( !( o instanceof final VertexKey that ) )
            {
                return false;
            }
            // Different cached hashes reject quickly. Equal hashes still need the full element
            // comparison, since different arrays can share a hash.
            return this.hash == that.hash && Arrays.equals( this.data, that.data );
        }

        @Override
        public int hashCode()
        {
            return this.hash;
        }
    }

    /** Current canonical lookup for interned vertex arrays. */
    private static volatile Map< VertexKey, int[] > VERTEX_CACHE = (Map< VertexKey, int[] >) (Map) new VertexPool();
    /**
     * Flag and reason play the same roles as in the other modules.
     */
    private static volatile boolean VERTEX_ACTIVE = true;
    private static volatile String VERTEX_DISABLE_REASON = null;
    private static final AtomicLong VERTEX_REQUESTS = new AtomicLong();
    private static final AtomicLong VERTEX_HITS = new AtomicLong();
    /**
     * Highest lookup size seen. No method here resets it, so it spans the whole run while
     * VERTEX_CACHE_SIZE drops to 0 on each release.
     */
    private static final AtomicLong VERTEX_CACHE_PEAK = new AtomicLong();
    /**
     * Entry count that is passed to VertexPool.intern and sweep. This class zeroes it whenever the
     * pool is replaced or dropped.
     */
    private static final AtomicInteger VERTEX_CACHE_SIZE = new AtomicInteger( 0 );

    /**
     * Canonicalizes an identical quad vertex array. Returns the canonical instance.
     */
    public static int[] internVertexData( final int[] data )
    {
        // Null and zero-length arrays bypass both the pool and the counters.
        if ( !VERTEX_ACTIVE || !FuriaConfig.vertexDedup || data == null || data.length == 0 )
        {
            return data;
        }
        // The field holds a VertexPool behind a Map type. The double cast recovers it, and the
        // null left by an auto-disable is handled below.
        final VertexPool pool = (VertexPool) (Object) VERTEX_CACHE;
        if ( pool == null )
        {
            return data;
        }

        final long requests = VERTEX_REQUESTS.incrementAndGet();
        // Unlike the other modules, this method counts only requests. The hit, size and peak
        // counters go to the pool together with FuriaConfig.vertexCacheCap, which is read fresh on
        // every call.
        final int[] canonical = pool.intern( data, FuriaConfig.vertexCacheCap,
                VERTEX_HITS, VERTEX_CACHE_SIZE, VERTEX_CACHE_PEAK );
        if ( requests % SAMPLE_SIZE == 0 )
        {
            evaluate( "Rendering data", requests, VERTEX_HITS.get(), FuriaDedup::disableVertex );
        }

        return canonical;
    }


    /**
     * Releases the quad-vertex lookup without permanently disabling it. The lookup is
     * replaced by a fresh, empty pool so interning can continue.
     */
    public static int releaseVertexLookup()
    {
        // Nothing is swapped when the lookup is disabled (null) or already empty, and 0 is
        // returned.
        final Map< VertexKey, int[] > cache = VERTEX_CACHE;
        if ( cache == null || cache.isEmpty() )
        {
            return 0;
        }
        final int old = cache.size();
        // A new pool replaces the old one instead of clearing it, so threads already holding the
        // old pool finish against it while later calls see the empty one.
        VERTEX_CACHE = (Map< VertexKey, int[] >) (Map) new VertexPool();
        VERTEX_CACHE_SIZE.set( 0 );
        LOGGER.info( "[FuriaMemory] Vertex lookup cache released ({} entries).", old );
        return old;
    }

    // Shared helpers

    private static boolean tooLong( final String s )
    {
        // Only strings strictly longer than FuriaConfig.maxInternedStringLength count as too long;
        // a string of exactly that length is still pooled.
        return s.length() > FuriaConfig.maxInternedStringLength;
    }

    /**
     * Lets evaluate switch off a module without knowing its fields; each module's disable method
     * is passed in as a method reference.
     */
    private interface Disabler { void disable( String reason ); }

    private static void evaluate( final String moduleName, final long requests, final long hits,
                                  final Disabler disabler )
    {
        // Guards the division below against a zero count.
        if ( requests <= 0 )
        {
            return;
        }
        // The percentage is an integer and truncates. For example, 29,999 hits in 100,000 requests
        // gives 29, which disables the module when the configured minimum is 30.
        final long ratePct = ( hits * 100L ) / requests;
        if ( ratePct < FuriaConfig.minHitRatePercent )
        {
            final String reason = "hit rate " + ratePct + "% after " + requests + " calls";
            disabler.disable( reason );
            LOGGER.warn( "[FuriaMemory] Module {} auto-disabled: {}", moduleName, reason );
        }
    }

    private static void disableResource( final String reason )
    {
        // Clearing the flag stops new calls, and nulling the pool drops this class's reference to
        // the interner. Calls that already read the pool finish with it.
        RL_ACTIVE = false;
        RESOURCE_STRINGS = null;
        RL_DISABLE_REASON = reason;
    }

    private static void disableStringTag( final String reason )
    {
        TAG_ACTIVE = false;
        STRING_TAGS = null;
        TAG_DISABLE_REASON = reason;
    }

    private static void disableNbtKey( final String reason )
    {
        NBT_KEY_ACTIVE = false;
        NBT_KEYS = null;
        NBT_KEY_DISABLE_REASON = reason;
    }

    private static void disableBlockPos( final String reason )
    {
        BP_ACTIVE = false;
        BLOCK_POS_POOL = null;
        BP_DISABLE_REASON = reason;
    }

    private static void disableVertex( final String reason )
    {
        VERTEX_ACTIVE = false;
        VERTEX_CACHE = null;
        // The size counter is zeroed because the pool it described is gone. The peak stays.
        VERTEX_CACHE_SIZE.set( 0 );
        VERTEX_DISABLE_REASON = reason;
    }

    /**
     * Tells a ceding to FerriteCore apart from an auto-disable caused by a low hit rate.
     */
    private static boolean isCeded( final String reason )
    {
        // Matches any reason starting with "ceded", which the cede method's reason does and
        // evaluate's "hit rate" reasons never do.
        return reason != null && reason.startsWith( "ceded" );
    }

    /**
     * Disables vertex dedup in favour of FerriteCore and releases the cache immediately.
     * {@link #reset()} does not reactivate a ceded vertex module.
     */
    public static void cedeVertexToFerriteCore()
    {
        // Only an active module is ceded. If it was already auto-disabled, its hit-rate reason
        // stays and a later reset may reactivate it.
        if ( VERTEX_ACTIVE )
        {
            disableVertex( "ceded to FerriteCore (vertex dedup already covered by it)" );
        }
    }

    // Reset / status

    /**
     * What a {@link #reset()} or {@link #cleanCaches()} accomplished.
     */
    public record ResetResult( int reactivatedModules, int resetInterners, int releasedVertexEntries,
                               int releasedBlockPosEntries )
    {
        /**
         * Two-count form. The interner and BlockPos counts are set to 0.
         */
        public ResetResult( final int reactivatedModules, final int releasedVertexEntries )
        {
            this( reactivatedModules, 0, releasedVertexEntries, 0 );
        }
    }

    /**
     * Re-enables all auto-disabled modules and starts fresh measurement windows.
     *
     * <p>The request and hit counters reset to zero, so reported hit rates cover the
     * current window only. Interners of enabled modules are replaced by fresh pools;
     * interners of modules disabled in the config are dropped.</p>
     *
     * <p>A vertex module ceded to FerriteCore remains inactive.</p>
     */
    public static ResetResult reset()
    {
        // reactivated counts modules brought back from a disabled state. resetInterners counts
        // active pools replaced, plus pools dropped because their config switch is off.
        int reactivated = 0;
        int resetInterners = 0;

        // Each string module follows the same pattern. With its switch on, a fresh pool replaces
        // the old one whether or not the module had been disabled. With its switch off, an
        // existing pool is dropped and its counters zeroed, but the active flag is left as it is.
        if ( FuriaConfig.resourceLocationDedup )
        {
            final boolean wasActive = RL_ACTIVE;
            RESOURCE_STRINGS = BoundedPool.resources();
            RL_ACTIVE = true;
            RL_DISABLE_REASON = null;
            RL_REQUESTS.set( 0 );
            RL_HITS.set( 0 );
            // An auto-disabled module with its switch on counts as reactivated, and an active one
            // counts as a reset interner, never both.
            if ( wasActive )
            {
                resetInterners++;
            }
            else
            {
                reactivated++;
            }
        }
        else if ( RESOURCE_STRINGS != null )
        {
            // The switch is off, and isResourceActive already reports false because it also reads
            // the config, so only the pool and counters are cleared here.
            RESOURCE_STRINGS = null;
            RL_REQUESTS.set( 0 );
            RL_HITS.set( 0 );
            resetInterners++;
        }
        if ( FuriaConfig.stringTagDedup )
        {
            final boolean wasActive = TAG_ACTIVE;
            STRING_TAGS = BoundedPool.tags();
            TAG_ACTIVE = true;
            TAG_DISABLE_REASON = null;
            TAG_REQUESTS.set( 0 );
            TAG_HITS.set( 0 );
            if ( wasActive )
            {
                resetInterners++;
            }
            else
            {
                reactivated++;
            }
        }
        else if ( STRING_TAGS != null )
        {
            STRING_TAGS = null;
            TAG_REQUESTS.set( 0 );
            TAG_HITS.set( 0 );
            resetInterners++;
        }
        if ( FuriaConfig.compoundTagKeyDedup )
        {
            final boolean wasActive = NBT_KEY_ACTIVE;
            NBT_KEYS = BoundedPool.keys();
            NBT_KEY_ACTIVE = true;
            NBT_KEY_DISABLE_REASON = null;
            NBT_KEY_REQUESTS.set( 0 );
            NBT_KEY_HITS.set( 0 );
            if ( wasActive )
            {
                resetInterners++;
            }
            else
            {
                reactivated++;
            }
        }
        else if ( NBT_KEYS != null )
        {
            NBT_KEYS = null;
            NBT_KEY_REQUESTS.set( 0 );
            NBT_KEY_HITS.set( 0 );
            resetInterners++;
        }

        int releasedVertexEntries = 0;
        // An active vertex lookup is released and its counters zeroed even when the config switch
        // is off. Its entries are reported as released rather than as a reset interner, and the
        // peak counter is kept.
        if ( VERTEX_ACTIVE )
        {
            releasedVertexEntries = releaseVertexLookup();
            VERTEX_REQUESTS.set( 0L );
            VERTEX_HITS.set( 0L );
        }
        else if ( FuriaConfig.vertexDedup && !isCeded( VERTEX_DISABLE_REASON ) )
        {
            // Reactivation needs the config switch on and a reason not starting with "ceded", so a
            // ceded module stays off across resets.
            VERTEX_CACHE = (Map< VertexKey, int[] >) (Map) new VertexPool();
            VERTEX_CACHE_SIZE.set( 0 );
            VERTEX_ACTIVE = true;
            VERTEX_DISABLE_REASON = null;
            VERTEX_REQUESTS.set( 0 );
            VERTEX_HITS.set( 0 );
            reactivated++;
        }

        int releasedBlockPosEntries = 0;
        // An inactive BlockPos module with its switch on gets a new map and counts as reactivated.
        // An active one is cleared in place and its entry count reported. An inactive one with the
        // switch off is left untouched.
        if ( !BP_ACTIVE && FuriaConfig.structureBlockPosDedup )
        {
            BLOCK_POS_POOL = new Long2ObjectOpenHashMap<>();
            BP_ACTIVE = true;
            BP_DISABLE_REASON = null;
            BP_REQUESTS.set( 0 );
            BP_HITS.set( 0 );
            reactivated++;
        }
        else if ( BP_ACTIVE )
        {
            releasedBlockPosEntries = releaseBlockPosPool();
            BP_REQUESTS.set( 0 );
            BP_HITS.set( 0 );
        }

        // Namespace statistics restart on every reset, whichever modules changed.
        UNIQUE_PER_NAMESPACE.clear();
        return new ResetResult( reactivated, resetInterners, releasedVertexEntries,
                releasedBlockPosEntries );
    }

    /**
     * Each active getter requires both the runtime flag and the config switch, so a module turned
     * off in the config reads as inactive even before reset drops its pool.
     */
    public static boolean isResourceActive()
    {
        return RL_ACTIVE && FuriaConfig.resourceLocationDedup;
    }

    public static boolean isStringTagActive()
    {
        return TAG_ACTIVE && FuriaConfig.stringTagDedup;
    }

    public static boolean isNbtKeyActive()
    {
        return NBT_KEY_ACTIVE && FuriaConfig.compoundTagKeyDedup;
    }

    public static boolean isVertexActive()
    {
        return VERTEX_ACTIVE && FuriaConfig.vertexDedup;
    }

    /**
     * Maps each namespace to its count of new ResourceLocation objects. noteNamespace fills it, it
     * holds at most MAX_TRACKED_NAMESPACES keys before new ones are refused, and reset clears it.
     */
    private static final Map< String, LongAdder > UNIQUE_PER_NAMESPACE =
            new ConcurrentHashMap<>();


    /**
     * Disable reasons are null while a module runs. Once set, reset clears a reason only when that
     * module's config switch is on.
     */
    public static String resourceDisableReason()
    {
        return RL_DISABLE_REASON;
    }

    public static String stringTagDisableReason()
    {
        return TAG_DISABLE_REASON;
    }

    public static String nbtKeyDisableReason()
    {
        return NBT_KEY_DISABLE_REASON;
    }

    public static String vertexDisableReason()
    {
        return VERTEX_DISABLE_REASON;
    }

    /**
     * Counters are read separately, so a requests and hits pair taken for a rate may come from
     * slightly different moments.
     */
    public static long resourceRequests()
    {
        return RL_REQUESTS.get();
    }

    public static long resourceHits()
    {
        return RL_HITS.get();
    }

    public static long stringTagRequests()
    {
        return TAG_REQUESTS.get();
    }

    public static long stringTagHits()
    {
        return TAG_HITS.get();
    }

    public static long nbtKeyRequests()
    {
        return NBT_KEY_REQUESTS.get();
    }

    public static long nbtKeyHits()
    {
        return NBT_KEY_HITS.get();
    }

    public static long vertexRequests()
    {
        return VERTEX_REQUESTS.get();
    }

    public static long vertexHits()
    {
        return VERTEX_HITS.get();
    }

    public static long vertexCachePeakEntries()
    {
        return VERTEX_CACHE_PEAK.get();
    }

    /**
     * Reports the value kept in VERTEX_CACHE_SIZE, which is 0 right after a release, reset or
     * disable.
     */
    public static int vertexLookupEntries()
    {
        return VERTEX_CACHE_SIZE.get();
    }

    public static boolean isBlockPosActive()
    {
        return BP_ACTIVE && FuriaConfig.structureBlockPosDedup;
    }

    public static String blockPosDisableReason()
    {
        return BP_DISABLE_REASON;
    }

    public static long blockPosRequests()
    {
        return BP_REQUESTS.get();
    }

    public static long blockPosHits()
    {
        return BP_HITS.get();
    }

    /**
     * Runs periodic maintenance on the current string and tag interners.
     */
    public static void maintainCaches()
    {
        // Passes the three interner fields as they are right now; any of them can be null when its
        // module is disabled or dropped.
        CacheControl.maintain( RESOURCE_STRINGS, STRING_TAGS, NBT_KEYS );
    }

    /** Periodic client hook for VertexPool. */
    static void sweepVertexReferences()
    {
        // A null value fails the instanceof test, so a disabled lookup is simply skipped.
        final Map cache = VERTEX_CACHE;
        if ( cache instanceof final VertexPool pool )
        {
            pool.sweep( VERTEX_CACHE_SIZE );
        }
    }

    /** Sweeps cleared entries from the current pools and the vertex lookup, without the throttle and without a reset. */
    public static void sweepNativeCaches()
    {
        // Only fields that currently hold a BoundedPool are swept. Null fields left after a
        // disable fail the instanceof check.
        for ( final Object pool : new Object[] { RESOURCE_STRINGS, STRING_TAGS, NBT_KEYS } )
        {
            if ( pool instanceof final BoundedPool< ? > bounded ) bounded.sweep();
        }
        sweepVertexReferences();
    }

    /** Manual maintenance: releases the vertex lookup and the BlockPos pool. */
    public static ResetResult cleanCaches()
    {
        // Unlike reset, no flags or counters change. Disabled modules contribute 0 because both
        // release methods return 0 for a null pool.
        return new ResetResult( 0, 0, releaseVertexLookup(), releaseBlockPosPool() );
    }

    private FuriaDedup()
    {
    }
}
