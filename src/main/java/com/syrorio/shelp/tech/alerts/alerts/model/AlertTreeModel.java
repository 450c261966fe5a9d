/*
 * Builds the alert tree shown to the user: an "all alerts" root group, a triggered-alerts group
 * filled by a TriggeredAlertFilter, two blank spacer rows, and a saved-searches heading above the
 * saved text searches. The special groups are created in addFilterProcessors and placed by
 * insertSpecialRootGroup relative to the root group and the second spacer row, so the spacers must
 * already be in the tree when the heading is inserted. Saved searches are restored from XML as
 * TextAlertFilter instances, and groups, element arrays and the XML root tag are supplied to the
 * generic superclass through the overridden factory methods.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.common.Language;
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

public class AlertTreeModel extends AbstractTreeModel<ResourceContainerGroup, ResourceContainer>
{
 protected TechClient client;

 protected ResourceContainerGroup triggeredAlerts;
 private AlertBlankRowGroup blankRowGroup1;
 private AlertBlankRowGroup blankRowGroup2;
 private AlertHeadingGroup savedSearchHeading;

 public AlertTreeModel()
 {
  super();

  initSaveHeading();
 }

 public void setTechClient(TechClient client)
 {
  this.client = client;
 }

 @Override
 protected void addFilterProcessors()
 {
  triggeredAlerts = IconnedAlertGroup.newIconnedGroup(Language.get("TRIGGERED_ALERTS"),
                                                      ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,16"));

  blankRowGroup1 = AlertBlankRowGroup.newBlankRowGroup();
  blankRowGroup2 = AlertBlankRowGroup.newBlankRowGroup();
  // A null parent adds at the top level, appending in order, so blankRowGroup2 always follows
  // blankRowGroup1; the saved-search heading is later anchored after blankRowGroup2.
  treeModel.addChild(null, blankRowGroup1);
  treeModel.addChild(null, blankRowGroup2);

  savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));

  // Holds the list's monitor while adding, so the add is serialised with any other code that
  // synchronizes on filterProcessors.
  synchronized (filterProcessors)
  {
   filterProcessors.add(new TriggeredAlertFilter(triggeredAlerts));
  }

 }

 public TechClient getTechClient()
 {
  return client;
 }

 @Override
 protected void insertSpecialRootGroup(ResourceContainerGroup group)
 {
  // Skipping groups already present makes repeated calls, such as one per moveGroupToFinalChild,
  // harmless.
  if (containsRootGroup(group))
  {
   return;
  }

  // Compared by identity, so only these exact instances are placed; any other group passed here is
  // ignored without error.
  if (group == triggeredAlerts)
  {
   treeModel.insertChildAfter(null, group, rootElementGroup);
  } else if (group == savedSearchHeading)
  {
   treeModel.insertChildAfter(null, group, blankRowGroup2);
  }
 }

 @Override
 protected ResourceContainerGroup initRootGroup()
 {
  return IconnedAlertGroup.newIconnedGroup(Language.get("ALL_ALERTS"),
                                           ImageLoader.getImageIcon("images/svg/charts/meter.svg,16"));
 }

 @Override
 public ResourceContainerGroup newGroup(String name)
 {
  return LocatedAlertGroup.newGroup(name);
 }

 @Override
 public ResourceContainerGroup[] initGroupArray(int size)
 {
  return new ResourceContainerGroup[size];
 }

 @Override
 public LocatedAlert[] initElementArray(int size)
 {
  return new LocatedAlert[size];
 }

 @Override
 public String getXMLRootTag()
 {
  return "AlertsModel";
 }

 /**
  * Keeps any heading already assigned and creates one only when the field is still null.
  */
 private void initSaveHeading()
 {
  // only creates the heading; it is added to the tree later by insertSpecialRootGroup
  if (savedSearchHeading == null)
  {
   savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
  }
 }

 @Override
 public void moveGroupToFinalChild(ResourceContainerGroup groupToSave)
 {
  // Makes sure the heading is in the tree before a saved group is moved to the end, so saved
  // groups appear beneath it.
  insertSpecialRootGroup(savedSearchHeading);

  super.moveGroupToFinalChild(groupToSave);
 }

 @Override
 protected void startBatchAddMachines()
 {
  super.startBatchAddMachines();
 }

 @Override
 protected void endBatchAddMachines()
 {
  super.endBatchAddMachines();
 }

 @Override
 protected void loadFilterProcessor(Element filterProcessor)
 {
  // Created empty and populated entirely by fromXML, whose restored root then becomes the group
  // the filter is registered under.
  TextAlertFilter filter = new TextAlertFilter(null, null);
  filter.fromXML(this, filterProcessor);
  addFilterProcessor(filter, filter.getRoot(), false);
 }

}
