/*
 * No-op implementation of every listener callback, so a subclass overrides only the events it
 * handles.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

public class AlertModelChangeAdapter implements AlertModelChangeListener {
  @Override
  public void groupsRemoved(
      ResourceContainerGroup parentGroup,
      ResourceContainerGroup[] removedChildren,
      int[] removedIndices) {}

  @Override
  public void groupsAdded(
      ResourceContainerGroup parentGroup,
      ResourceContainerGroup[] insertedChildren,
      int[] insertedIndices) {}

  @Override
  public void groupsChanged(
      ResourceContainerGroup parentGroup,
      ResourceContainerGroup[] insertedChildren,
      int[] insertedIndices) {}

  /**
   * Takes the inserted, removed and updated elements of one group in a single call, together with
   * the change results.
   */
  @Override
  public void machinesChanged(
      ResourceContainerGroup parent,
      ResourceContainer[] inserted,
      ResourceContainer[] removed,
      ResourceContainer[] updated,
      Machine.MachineChanges updateResults) {}

  @Override
  public void filterProcessorChanged() {}
}
