/*
 * Filter that places triggered LocatedAlert elements in a fixed group. It is never written to XML,
 * and its group is removed when empty.
 */
package com.syrorio.shelp.tech.alerts.alerts.model.filters;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class TriggeredAlertFilter
    extends TreeNodeFilterProcessor<ResourceContainerGroup, ResourceContainer> {
  private ResourceContainerGroup rootGroup;

  public TriggeredAlertFilter(ResourceContainerGroup rootGroup) {
    this.rootGroup = rootGroup;
  }

  @Override
  public boolean includes(ResourceContainer alert) {
    // Any element that is not a LocatedAlert is excluded.
    if (alert instanceof LocatedAlert) return ((LocatedAlert) alert).isTriggered();
    else return false;
  }

  @Override
  public void setRoot(ResourceContainerGroup root) {
    this.rootGroup = root;
  }

  @Override
  public ResourceContainerGroup getRoot() {
    return rootGroup;
  }

  @Override
  public String getMetadata() {
    return "TRIGGERED";
  }

  /**
   * With a null identifier and an empty saveToXML, this filter is left out of saved XML and is
   * rebuilt in code each time.
   */
  @Override
  public String getXMLIdentifier() {
    return null;
  }

  @Override
  public void saveToXML(StringBuffer xml) {}

  @Override
  public boolean removeIfEmpty() {
    return true;
  }
}
