package com.syrorio.shelp.tech.alerts.alerts.model.subgroups;

import com.syrorio.shelp.tech.access.model.subgroups.NonSelectableGroup;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;

/** A titled row in the alert tree, such as the saved searches heading, that cannot be selected. */
public class AlertHeadingGroup extends LocatedAlertGroup implements NonSelectableGroup {

  protected AlertHeadingGroup(String groupName) {
    super(groupName);
  }

  public static AlertHeadingGroup newHeadingGroup(String name) {
    return new AlertHeadingGroup(name);
  }
}
