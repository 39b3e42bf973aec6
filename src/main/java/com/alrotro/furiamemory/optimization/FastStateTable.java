/*
 * Packs every state of one definition into a single array indexed by a mixed-radix number, so a
 * sibling with one property changed, or a property value, is found by arithmetic. tryInstall wraps
 * buildAndInstall, which validates the collection and properties and fills the table. It then
 * optionally prepares a property map per state through FuriaStateValuesFactory, and finally calls
 * furia$installFastStateTable on each state with the shared table and that state's index.
 * Afterwards, with and getMapValue answer lookups from that index, and propertyLookup is a handle
 * to getMapValue bound to the table. Rejections found while building record skips in
 * BlockStateFastMapStats and BlockStatePropertyMapStats and return false before any state is
 * changed.
 */
package com.alrotro.furiamemory.optimization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FastStateTable {
  private static final Logger LOGGER = LogManager.getLogger("furiamemory");
  /**
   * Definitions with fewer than two properties or fewer than four states are skipped. MAX_STATES
   * also bounds the running product, so the table length stays within int.
   */
  private static final int MIN_PROPERTIES = 2;
  private static final int MIN_STATES = 4;
  private static final int MAX_STATES = 5_000_000;

  private final ImmutableSet<Property<?>> propertySet;
  private final Map<Property<?>, Integer> propertyIndices;
  /**
   * domains[i] lists property i's values in order, and strides[i] is the product of all earlier
   * domain sizes, so a state's index is the sum of valueIndex*stride. Example: sizes 2, 3 and 4
   * give strides 1, 2 and 6 and 24 states, and value indices 1, 2, 3 map to 1 + 4 + 18 = 23.
   */
  private final Domain[] domains;
  private final int[] strides;
  private final StateHolder<?, ?>[] states;
  private final MethodHandle propertyLookup;

  private FastStateTable(Property<?>[] properties, Map<Property<?>, Integer> indices, Domain[] domains, int[] strides, StateHolder<?, ?>[] states) {
    this.propertySet = ImmutableSet.copyOf(Arrays.asList(properties));
    this.propertyIndices = indices;
    this.domains = domains;
    this.strides = strides;
    this.states = states;
    // getMapValue is public in this class, and bindTo fixes the receiver, leaving a handle of type
    // (int, Object)Object.
    try {
      this.propertyLookup = MethodHandles.lookup()
          .findVirtual(FastStateTable.class, "getMapValue", MethodType.methodType(Object.class, int.class, Object.class))
          .bindTo(this);
    } catch (ReflectiveOperationException impossible) {
      throw new IllegalStateException("Could not create the compact property lookup", impossible);
    }
  }

  /**
   * Returns false at once when neither feature is requested. Any RuntimeException or LinkageError
   * from the build is logged and counted as a skip in both stats.
   */
  public static boolean tryInstall(Collection<? extends StateHolder<?, ?>> stateCollection, boolean neighbourMap, boolean propertyMap) {
    if (!neighbourMap && !propertyMap) return false;
    try {
      return buildAndInstall(stateCollection, neighbourMap, propertyMap);
    } catch (RuntimeException | LinkageError failure) {
      LOGGER.warn("[FuriaMemory] Could not build a shared BlockState table; keeping vanilla for this definition: {}", failure.toString());
      BlockStateFastMapStats.recordSkipped();
      BlockStatePropertyMapStats.recordSkipped();
      return false;
    }
  }

  private static boolean buildAndInstall(Collection<? extends StateHolder<?, ?>> stateCollection, boolean neighbourMap, boolean propertyMap) {
    if (stateCollection == null || stateCollection.size() < MIN_STATES || stateCollection.size() > MAX_STATES) {
      if (neighbourMap) BlockStateFastMapStats.recordSkipped();
      if (propertyMap) BlockStatePropertyMapStats.recordSkipped();
      return false;
    }
    StateHolder<?, ?> first = stateCollection.iterator().next();
    // Rejects a first state that lacks the accessor interface or already carries a table, so a
    // repeated call for the same definition is skipped.
    if (!(first instanceof FastStateHolderAccess firstAccess) || firstAccess.furia$getFastStateTable() != null) {
      if (neighbourMap) BlockStateFastMapStats.recordSkipped();
      if (propertyMap) BlockStatePropertyMapStats.recordSkipped();
      return false;
    }

    // Property order follows the key order of the first state's m_61148_() map, and that order
    // fixes each property's stride.
    Property<?>[] properties = first.m_61148_().keySet().toArray(Property[]::new);
    if (properties.length < MIN_PROPERTIES) {
      if (neighbourMap) BlockStateFastMapStats.recordSkipped();
      if (propertyMap) BlockStatePropertyMapStats.recordSkipped();
      return false;
    }
    Map<Property<?>, Integer> indices = new HashMap<>(properties.length * 2);
    Domain[] domains = new Domain[properties.length];
    int[] strides = new int[properties.length];
    int product = 1, distinct = 0;
    Set<Comparable<?>> allDistinctValues = new HashSet<>();
    for (int index = 0; index < properties.length; index++) {
      Property<?> property = properties[index];
      if (indices.put(property, index) != null) return skip(neighbourMap, propertyMap);
      Domain domain = new Domain(property.m_6908_());
      // Comparing product against MAX_STATES / size before multiplying keeps the product bounded
      // without overflow. Domain throws on a null, non-comparable or duplicate value, and
      // tryInstall's catch turns that into a skip.
      if (domain.size() == 0 || product > MAX_STATES / domain.size()) return skip(neighbourMap, propertyMap);
      domains[index] = domain;
      // distinct sums domain sizes, while allDistinctValues drops values shared across properties;
      // both only feed the stats.
      distinct += domain.size();
      strides[index] = product;
      product *= domain.size();
      allDistinctValues.addAll(domain.values);
    }
    // Exactly one state per combination is required: the size equals the product here, and below
    // no index may repeat and no slot may stay empty.
    if (product != stateCollection.size()) return skip(neighbourMap, propertyMap);

    StateHolder<?, ?>[] table = new StateHolder[product];
    for (StateHolder<?, ?> state : stateCollection) {
      // Each state must expose the same property count, and its index is computed from its own
      // values.
      if (!(state instanceof FastStateHolderAccess) || state.m_61148_().size() != properties.length) return skip(neighbourMap, propertyMap);
      int index = 0;
      for (int property = 0; property < properties.length; property++) {
        Comparable<?> value = state.m_61148_().get(properties[property]);
        int valueIndex = domains[property].indexOf(value);
        if (valueIndex < 0) return skip(neighbourMap, propertyMap);
        index += valueIndex * strides[property];
      }
      if (table[index] != null) return skip(neighbourMap, propertyMap);
      table[index] = state;
    }
    for (StateHolder<?, ?> state : table) if (state == null) return skip(neighbourMap, propertyMap);
    FastStateTable shared = new FastStateTable(properties, indices, domains, strides, table);
    ImmutableMap<Property<?>, Comparable<?>>[] propertyMaps = null;
    // Property maps are prepared for all states before any installation. A null from the factory
    // or an exception drops only the property-map feature, while the neighbour table can still be
    // installed.
    boolean propertyMapsReady = propertyMap;
    if (propertyMapsReady) {
      try {
        ImmutableMap<Property<?>, Comparable<?>>[] prepared = new ImmutableMap[table.length];
        for (int index = 0; index < table.length; index++) {
          prepared[index] = FuriaStateValuesFactory.create(shared.propertySet(), shared.propertyLookup(), index);
          if (prepared[index] == null) {
            propertyMapsReady = false;
            break;
          }
        }
        if (propertyMapsReady) propertyMaps = prepared;
      } catch (RuntimeException | LinkageError failure) {
        propertyMapsReady = false;
        LOGGER.warn("[FuriaMemory] Compact BlockState property maps failed before installation; keeping vanilla maps for this definition: {}", failure.toString());
      }
      if (!propertyMapsReady) BlockStatePropertyMapStats.recordSkipped();
    }

    int replacedPropertyMaps = 0;
    for (int index = 0; index < table.length; index++) {
      FastStateHolderAccess access = (FastStateHolderAccess) table[index];
      // Each state gets the shared table, its index and, when ready, its prepared map; states
      // whose install returns true are counted as replaced property maps.
      if (access.furia$installFastStateTable(shared, index, neighbourMap, propertyMapsReady ? propertyMaps[index] : null)) replacedPropertyMaps++;
    }
    if (neighbourMap) {
      BlockStateFastMapStats.recordInstalled(table.length, properties.length, allDistinctValues.size(), distinct);
      MixinAudit.markBlockStateNeighborMap();
    }
    if (propertyMapsReady) {
      BlockStatePropertyMapStats.recordInstalled(table.length, properties.length, replacedPropertyMaps, neighbourMap);
      if (replacedPropertyMaps > 0) MixinAudit.markBlockStatePropertyMap();
    }
    // Succeeds when the neighbour table was installed or at least one property map was replaced.
    return neighbourMap || replacedPropertyMaps > 0;
  }

  private static boolean skip(boolean neighbourMap, boolean propertyMap) {
    if (neighbourMap) BlockStateFastMapStats.recordSkipped();
    if (propertyMap) BlockStatePropertyMapStats.recordSkipped();
    return false;
  }

  /**
   * Finds the state differing from ownerIndex only in property by swapping that property's digit,
   * (ownerIndex / stride) % size. With strides 1, 2, 6 and sizes 2, 3, 4, owner 23 setting the
   * second property to index 0 has digit (23/2)%3 = 2, giving 23 + (0-2)*2 = 19. An unknown
   * property, unknown value or out-of-range owner yields null.
   */
  public <S> S with(int ownerIndex, Property<?> property, Object value) {
    Integer property_idx = propertyIndices.get(property);
    if (property_idx == null || ownerIndex < 0 || ownerIndex >= states.length) return null;
    int value_idx = domains[property_idx].indexOf(value);
    if (value_idx < 0) return null;
    int stride = strides[property_idx];
    int ownerValueIdx = (ownerIndex / stride) % domains[property_idx].size();
    int resultIndex = ownerIndex + (value_idx - ownerValueIdx) * stride;
    return resultIndex < 0 || resultIndex >= states.length ? null : (S) states[resultIndex];
  }

  @SuppressWarnings("unused")
  public Object getMapValue(int ownerIndex, Object keyObject) {
    Integer property_idx = propertyIndices.get(keyObject);
    if (property_idx == null || ownerIndex < 0 || ownerIndex >= states.length) return null;
    int index = (ownerIndex / strides[property_idx]) % domains[property_idx].size();
    return domains[property_idx].values.get(index);
  }

  public ImmutableSet<Property<?>> propertySet() { return propertySet; }
  public MethodHandle propertyLookup() { return propertyLookup; }

  /**
   * Value list with a reverse index map giving each value its digit; values keep the source
   * collection's iteration order.
   */
  private static final class Domain {
    private final List<Comparable<?>> values;
    private final Map<Comparable<?>, Integer> indices;
    private Domain(Collection<?> source) {
      this.values = new ArrayList<>(source.size());
      this.indices = new HashMap<>(Math.max(2, source.size() * 2));
      for (Object raw : source) {
        if (!(raw instanceof Comparable<?> value) || indices.put(value, values.size()) != null) {
          throw new IllegalArgumentException("Property has a null, non-comparable or duplicate value");
        }
        values.add(value);
      }
    }
    private int size() { return values.size(); }
    private int indexOf(Object value) { Integer result = indices.get(value); return result == null ? -1 : result; }
  }
}
