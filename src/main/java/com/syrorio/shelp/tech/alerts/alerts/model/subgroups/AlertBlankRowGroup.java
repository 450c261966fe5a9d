/*
 * Empty-named, non-selectable group that appears as a blank spacer row in the alert tree.
 */
package com.syrorio.shelp.tech.alerts.alerts.model.subgroups;

import com.syrorio.shelp.tech.access.model.subgroups.NonSelectableGroup;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;

/** Used to put a blank row in the TreeModel. Instances are unique. */
public class AlertBlankRowGroup extends LocatedAlertGroup implements NonSelectableGroup {
  private int id = 0;
  private static int total = 0;

  protected AlertBlankRowGroup() {
    super("");
    // Each instance takes the next value of the static counter, so ids start at 0 and are never
    // reused.
    id = total++;
  }

  public static AlertBlankRowGroup newBlankRowGroup() {
    return new AlertBlankRowGroup();
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;

    // Two blank rows with different ids never compare equal, even though all of them share the
    // same empty name.
    return (id == ((AlertBlankRowGroup) o).id);
  }
}
