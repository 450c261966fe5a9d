/*
 * Tree model for the alerts view, holding ResourceContainer elements in ResourceContainerGroup
 * nodes. The root children are an "all alerts" root group, a triggered-alerts group that a
 * TriggeredAlertFilter fills, two blank spacer rows and a "saved searches" heading.
 * insertSpecialRootGroup places the triggered-alerts group after the root group and the heading
 * after the second blank row, so the blank rows must already be in the tree. Saved text filters
 * are rebuilt from XML as TextAlertFilter instances. The tech client is only stored and handed
 * back to callers.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TextAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TriggeredAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertBlankRowGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertHeadingGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;

import org.w3c.dom.Element;

import utils.swing.images.ImageLoader;

public class AlertTreeModel extends AbstractTreeModel<ResourceContainerGroup, ResourceContainer> {
  protected TechClient client;
  protected ResourceContainerGroup triggeredAlerts;
  private AlertBlankRowGroup blankRowGroup1, blankRowGroup2;
  private AlertHeadingGroup savedSearchHeading;

  public AlertTreeModel() {
    super();
    initSaveHeading();
  }

  @Override
  protected void addFilterProcessors() {
    // The triggered group is created here but not yet added to the tree; it is placed later
    // through insertSpecialRootGroup.
    triggeredAlerts =
        IconnedAlertGroup.newIconnedGroup(
            Language.get("TRIGGERED_ALERTS"),
            ImageLoader.getImageIcon(Icons.ALERT_STATUS_TAB_BAD));
    blankRowGroup1 = AlertBlankRowGroup.newBlankRowGroup();
    blankRowGroup2 = AlertBlankRowGroup.newBlankRowGroup();

    // A null parent adds the blank rows as top-level children; their order gives blankRowGroup2
    // its place as the anchor for the saved-search heading.
    treeModel.addChild(null, blankRowGroup1);
    treeModel.addChild(null, blankRowGroup2);

    savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));

    // Holds the list's monitor while adding, matching the shared filterProcessors list of the base
    // model.
    synchronized (filterProcessors) {
      filterProcessors.add(new TriggeredAlertFilter(triggeredAlerts));
    }
  }

  public TechClient getTechClient() {
    return client;
  }

  @Override
  protected void insertSpecialRootGroup(ResourceContainerGroup group) {
    // Stops the same special group from being inserted twice; a group that is neither special
    // group is left out without error.
    if (containsRootGroup(group)) return;

    // triggered alerts go after the root group, the saved search heading after the blank rows
    if (group == triggeredAlerts) {
      treeModel.insertChildAfter(null, group, rootElementGroup);
    } else if (group == savedSearchHeading) {
      treeModel.insertChildAfter(null, group, blankRowGroup2);
    }
  }

  @Override
  protected ResourceContainerGroup initRootGroup() {
    return IconnedAlertGroup.newIconnedGroup(
        Language.get("ALL_ALERTS"), ImageLoader.getImageIcon("images/svg/charts/meter.svg,16"));
  }

  @Override
  public ResourceContainerGroup newGroup(String name) {
    return LocatedAlertGroup.newGroup(name);
  }

  @Override
  public ResourceContainerGroup[] initGroupArray(int size) {
    return new ResourceContainerGroup[size];
  }

  @Override
  public LocatedAlert[] initElementArray(int size) {
    return new LocatedAlert[size];
  }

  @Override
  public String getXMLRootTag() {
    return "AlertsModel";
  }

  public void setTechClient(TechClient client) {
    this.client = client;
  }

  /**
   * Creates the heading only if addFilterProcessors has not already set it, so an existing heading
   * is kept.
   */
  private void initSaveHeading() {
    if (savedSearchHeading == null) {
      savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
    }
  }

  @Override
  public void moveGroupToFinalChild(ResourceContainerGroup groupToSave) {
    // Puts the heading in place first, so a group moved to the end always sits below the "saved
    // searches" heading.
    insertSpecialRootGroup(savedSearchHeading);
    super.moveGroupToFinalChild(groupToSave);
  }

  @Override
  protected void loadFilterProcessor(Element filterProcessor) {
    // Both arguments are null because fromXML supplies the root group and the conjunctions from
    // the element.
    TextAlertFilter filter = new TextAlertFilter(null, null);
    filter.fromXML(this, filterProcessor);
    addFilterProcessor(filter, filter.getRoot(), false);
  }

  @Override
  protected void startBatchAddMachines() {
    super.startBatchAddMachines();
  }

  @Override
  protected void endBatchAddMachines() {
    super.endBatchAddMachines();
  }
}
