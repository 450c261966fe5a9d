package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

import javax.swing.Icon;

/** Used for new alert groups so we can display a custom icon in the alert tree */
public class IconnedAlertGroup extends LocatedAlertGroup implements IconnedInterface {
  private Icon icon;

  protected IconnedAlertGroup(String groupName, Icon icon) {
    super(groupName);
    this.icon = icon;
  }

  /**
   * Returns the base group type so it can be assigned straight to ResourceContainerGroup fields.
   */
  public static ResourceContainerGroup newIconnedGroup(String name, Icon icon) {
    return new IconnedAlertGroup(name, icon);
  }

  @Override
  public Icon getIconForGroup() {
    return icon;
  }
}
