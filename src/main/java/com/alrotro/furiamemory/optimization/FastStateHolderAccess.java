/*
 * Contract a state implements to receive a shared FastStateTable, its own index and an optional
 * prepared property map, and to report the table and index back.
 */
package com.alrotro.furiamemory.optimization;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.level.block.state.properties.Property;

public interface FastStateHolderAccess {
  boolean furia$installFastStateTable(FastStateTable table, int index, boolean neighborMap, ImmutableMap<Property<?>, Comparable<?>> propertyMapValue);
  FastStateTable furia$getFastStateTable();
  int furia$getFastStateIndex();
}
