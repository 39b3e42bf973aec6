/*
 * Caches and shares block-state predicates, multipart models and variant strings, so equal inputs
 * resolve to one shared instance. keyValuePredicate parses a property condition, where a leading
 * '!' inverts it and the splitter yields alternatives. It builds one cached predicate per
 * alternative through propertyPredicate and joins several with combine. Each cache follows one
 * pattern: count the request, return a stored entry as a hit, otherwise build, skip storing once a
 * size limit is reached, and use putIfAbsent so a concurrent winner is returned instead. The
 * counters feed the statistics getters, and clearAfterResourceReload swaps in empty maps, zeroes
 * every counter and re-enables multipart caching.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.BuildTable;
import com.alrotro.furiamemory.optimization.MixinAudit;
import com.alrotro.furiamemory.optimization.ModelKeyProbe;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.apache.commons.lang3.tuple.Pair;

public final class ClientMemoryOptimizations {
    /**
     * Once a cache holds this many entries, new objects are still built and returned but not
     * stored, so existing entries keep producing hits.
     */
    private static final int PREDICATE_LIMIT = 200_000;
    private static final int COMBINED_LIMIT = 100_000;
    private static final int MULTIPART_LIMIT = 150_000;
    private static final int VARIANT_LIMIT = 65_536;
    /**
     * Interval of multipart requests at which the hit rate is checked for auto-disabling.
     */
    private static final long MODEL_SAMPLE = 25_000L;

    /**
     * The map fields are volatile because clearAfterResourceReload replaces them with new
     * instances rather than clearing them.
     */
    private static volatile Map<ValuePredicateKey, Predicate<BlockState>> VALUE_PREDICATES =
        BuildTable.createTransient();
    private static volatile Map<List<Predicate<BlockState>>, Predicate<BlockState>> AND_PREDICATES =
        BuildTable.createTransient();
    private static volatile Map<List<Predicate<BlockState>>, Predicate<BlockState>> OR_PREDICATES =
        BuildTable.createTransient();
    private static volatile Map<List<Pair<Predicate<BlockState>, BakedModel>>, MultiPartBakedModel>
        MULTIPART_MODELS = BuildTable.createTransient();
    private static volatile Map<String, String> VARIANTS = BuildTable.createTransient();

    /**
     * Hit counters go up both on a direct lookup hit and when putIfAbsent loses a race to another
     * thread's entry.
     */
    private static final AtomicLong VALUE_REQUESTS = new AtomicLong();
    private static final AtomicLong VALUE_HITS = new AtomicLong();
    private static final AtomicLong COMBINED_REQUESTS = new AtomicLong();
    private static final AtomicLong COMBINED_HITS = new AtomicLong();
    private static final AtomicLong MODEL_REQUESTS = new AtomicLong();
    private static final AtomicLong MODEL_HITS = new AtomicLong();
    private static final AtomicLong VARIANT_REQUESTS = new AtomicLong();
    private static final AtomicLong VARIANT_HITS = new AtomicLong();
    /**
     * Set by the multipart hit-rate check and cleared only by clearAfterResourceReload.
     */
    private static volatile boolean multipartAutoDisabled;

    private ClientMemoryOptimizations() {
    }

    /**
     * Example with a splitter on '|': "!a|b" gives alternatives [a, b], each a plain predicate;
     * they are OR-combined and the result negated. "!a" gives one predicate cached with
     * inverted=true and returned directly.
     */
    public static Predicate<BlockState> keyValuePredicate(
        StateDefinition<Block, BlockState> definition,
        String key,
        String rawValue,
        Splitter splitter
    ) {
        Property<?> property = definition.m_61081_(key);
        if (property == null) {
            // A null property from m_61081_ is reported as an unknown property.
            throw new RuntimeException(String.format("Unknown property '%s' on '%s'", key, definition.m_61091_()));
        }
        boolean inverted = !rawValue.isEmpty() && rawValue.charAt(0) == '!';
        String value = inverted ? rawValue.substring(1) : rawValue;
        List<String> alternatives = splitter.splitToList(value);
        // Guava's splitToList returns [""] for an empty string unless the splitter omits empty
        // strings, so this case depends on how the splitter was configured.
        if (alternatives.isEmpty()) {
            throw new RuntimeException(String.format(
                "Empty value '%s' for property '%s' on '%s'",
                rawValue,
                key,
                definition.m_61091_()
            ));
        }
        List<Predicate<BlockState>> predicates = new ArrayList<>(alternatives.size());
        // Inversion goes into the single value predicate only when there is one alternative. With
        // several, negation must wrap the whole OR, since not(a or b) differs from (not a) or (not
        // b).
        boolean invertSingle = inverted && alternatives.size() == 1;
        for (String alternative : alternatives) {
            predicates.add(propertyPredicate(
                definition,
                property,
                alternative,
                key,
                rawValue,
                invertSingle
            ));
        }
        if (predicates.size() == 1) {
            return predicates.get(0);
        }
        // false selects OR, so the condition matches when any alternative matches.
        Predicate<BlockState> matched = combine(predicates, false);
        return inverted ? matched.negate() : matched;
    }

    private static Predicate<BlockState> propertyPredicate(
        StateDefinition<Block, BlockState> definition,
        Property property,
        String value,
        String key,
        String originalValue,
        boolean inverted
    ) {
        // An empty Optional means the text is not a valid value of this property and fails the
        // whole condition.
        Optional parsed = property.m_6215_(value);
        if (parsed.isEmpty()) {
            throw new RuntimeException(String.format(
                "Unknown value '%s' for property '%s' on '%s' in '%s'",
                value,
                key,
                definition.m_61091_(),
                originalValue
            ));
        }
        Comparable comparable = (Comparable) parsed.get();
        // One key covers property, parsed value and inversion, so "a" and "!a" get separate cached
        // predicates.
        ValuePredicateKey cacheKey = new ValuePredicateKey(property, comparable, inverted);
        VALUE_REQUESTS.incrementAndGet();
        Predicate<BlockState> existing = VALUE_PREDICATES.get(cacheKey);
        if (existing != null) {
            VALUE_HITS.incrementAndGet();
            return existing;
        }
        Predicate<BlockState> created = state -> {
            boolean equal = state.m_61143_(property).equals(comparable);
            // XOR with the flag: inverted=true and equal=true gives false; inverted=false and
            // equal=true gives true.
            return inverted != equal;
        };
        // Over the limit the fresh predicate is returned uncached and no hit is counted.
        if (VALUE_PREDICATES.size() >= PREDICATE_LIMIT) {
            return created;
        }
        Predicate<BlockState> raced = VALUE_PREDICATES.putIfAbsent(cacheKey, created);
        if (raced == null) {
            return created;
        }
        VALUE_HITS.incrementAndGet();
        return raced;
    }

    /**
     * The and flag picks the AND or OR cache, so the same list can map to two different
     * predicates. Lookup uses the list from ModelKeyProbe.prepare; only on a miss is it copied and
     * stored.
     */
    public static Predicate<BlockState> combine(List<Predicate<BlockState>> predicates, boolean and) {
        Map<List<Predicate<BlockState>>, Predicate<BlockState>> cache = and ? AND_PREDICATES : OR_PREDICATES;
        List<Predicate<BlockState>> key = ModelKeyProbe.prepare(predicates);
        COMBINED_REQUESTS.incrementAndGet();
        Predicate<BlockState> existing = cache.get(key);
        if (existing != null) {
            COMBINED_HITS.incrementAndGet();
            return existing;
        }
        // List.copyOf yields an unmodifiable list, so neither the stored key nor the list the
        // predicate loops over can later change through the caller's list.
        key = List.copyOf(key);
        final List<Predicate<BlockState>> frozen = key;
        // Both branches short-circuit. On an empty list, AND returns true and OR returns false.
        Predicate<BlockState> created = state -> {
            if (and) {
                for (Predicate<BlockState> predicate : frozen) {
                    if (!predicate.test(state)) {
                        return false;
                    }
                }
                return true;
            }
            for (Predicate<BlockState> predicate : frozen) {
                if (predicate.test(state)) {
                    return true;
                }
            }
            return false;
        };
        if (cache.size() >= COMBINED_LIMIT) {
            return created;
        }
        Predicate<BlockState> raced = cache.putIfAbsent(key, created);
        if (raced == null) {
            return created;
        }
        COMBINED_HITS.incrementAndGet();
        return raced;
    }

    /**
     * While auto-disabled or while the failsafe is tripped for MODEL_MULTIPART, a model is built
     * uncached and no request is counted.
     */
    public static MultiPartBakedModel multipartModel(List<Pair<Predicate<BlockState>, BakedModel>> selectors) {
        if (multipartAutoDisabled || FuriaFailsafe.isTripped(CompatPolicy.Feature.MODEL_MULTIPART)) {
            return new MultiPartBakedModel(selectors);
        }
        List<Pair<Predicate<BlockState>, BakedModel>> key = ModelKeyProbe.prepare(selectors);
        long request = MODEL_REQUESTS.incrementAndGet();
        MultiPartBakedModel existing = MULTIPART_MODELS.get(key);
        if (existing != null) {
            MODEL_HITS.incrementAndGet();
            return existing;
        }
        key = List.copyOf(key);
        MultiPartBakedModel created = new MultiPartBakedModel(key);
        // At the limit the model is built but not stored, and it still passes through the sampling
        // check.
        if (MULTIPART_MODELS.size() < MULTIPART_LIMIT) {
            MultiPartBakedModel raced = MULTIPART_MODELS.putIfAbsent(key, created);
            if (raced != null) {
                MODEL_HITS.incrementAndGet();
                return raced;
            }
        }
        // Stop caching when the hit rate at a sample point is below 2%.
        if (request >= MODEL_SAMPLE && request % MODEL_SAMPLE == 0 && MODEL_HITS.get() * 100L < request * 2L) {
            multipartAutoDisabled = true;
            // Stored models are dropped, and later calls take the bypass at the top until the next
            // reload.
            MULTIPART_MODELS.clear();
        }
        return created;
    }

    /**
     * Returns the first stored equal string so equal variants share one instance. Null and empty
     * strings pass through uncounted.
     */
    public static String deduplicateVariant(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        VARIANT_REQUESTS.incrementAndGet();
        String existing = VARIANTS.get(value);
        if (existing != null) {
            VARIANT_HITS.incrementAndGet();
            return existing;
        }
        if (VARIANTS.size() >= VARIANT_LIMIT) {
            return value;
        }
        String raced = VARIANTS.putIfAbsent(value, value);
        if (raced == null) {
            return value;
        }
        VARIANT_HITS.incrementAndGet();
        return raced;
    }

    /**
     * Zeroing MODEL_REQUESTS restarts the sampling, so the next check comes at request 25,000
     * after the reload.
     */
    public static void clearAfterResourceReload() {
        VALUE_PREDICATES = BuildTable.createTransient();
        AND_PREDICATES = BuildTable.createTransient();
        OR_PREDICATES = BuildTable.createTransient();
        MULTIPART_MODELS = BuildTable.createTransient();
        VARIANTS = BuildTable.createTransient();
        VALUE_REQUESTS.set(0L);
        VALUE_HITS.set(0L);
        COMBINED_REQUESTS.set(0L);
        COMBINED_HITS.set(0L);
        MODEL_REQUESTS.set(0L);
        MODEL_HITS.set(0L);
        VARIANT_REQUESTS.set(0L);
        VARIANT_HITS.set(0L);
        multipartAutoDisabled = false;
    }

    /**
     * One keyValuePredicate call with two alternatives adds two value requests and one combined
     * request.
     */
    public static long predicateHits() {
        return VALUE_HITS.get() + COMBINED_HITS.get();
    }

    public static long predicateRequests() {
        return VALUE_REQUESTS.get() + COMBINED_REQUESTS.get();
    }

    public static long multipartHits() {
        return MODEL_HITS.get();
    }

    public static long multipartRequests() {
        return MODEL_REQUESTS.get();
    }

    /**
     * Reads 0 after auto-disable clears the map, until a reload re-enables caching.
     */
    public static int multipartEntries() {
        return MULTIPART_MODELS.size();
    }

    public static long variantHits() {
        return VARIANT_HITS.get();
    }

    public static long variantRequests() {
        return VARIANT_REQUESTS.get();
    }

    public static int variantEntries() {
        return VARIANTS.size();
    }

    public static boolean multipartAutoDisabled() {
        return multipartAutoDisabled;
    }

    /**
     * These mark methods only forward to MixinAudit and hold no state in this class.
     */
    public static void markPredicatesApplied() {
        MixinAudit.markModelPredicates();
    }

    public static void markMultipartApplied() {
        MixinAudit.markMultipartModels();
    }

    public static void markModelResourceLocationApplied() {
        MixinAudit.markModelResourceLocation();
    }

    public static void markModelSidesApplied() {
        MixinAudit.markModelSides();
    }

    /**
     * Cache key for single-value predicates. The property is matched by reference, the value by
     * equals, and the hash is computed once because keys are looked up on every request.
     */
    private static final class ValuePredicateKey {
        private final Property<?> property;
        private final Comparable<?> value;
        private final boolean inverted;
        private final int hash;

        private ValuePredicateKey(Property<?> property, Comparable<?> value, boolean inverted) {
            this.property = property;
            this.value = value;
            this.inverted = inverted;
            // The property's identity hash matches the == check in equals. Boolean.hashCode adds
            // 1231 for true and 1237 for false.
            this.hash = 31 * (31 * System.identityHashCode(property) + value.hashCode())
                + Boolean.hashCode(inverted);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Equal values on a different Property instance never match, even if both properties
            // have the same name.
            return other instanceof ValuePredicateKey key
                && property == key.property
                && inverted == key.inverted
                && value.equals(key.value);
        }
    }
}
