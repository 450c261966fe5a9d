/*
 * Customises the generic group list for alerts: each group is shown by an AlertGroupPanel, and
 * selection changes are forwarded to the AlertPanelListener. It also puts the alert table header
 * above the scroll pane, supplies a LocatedAlertSelection as the selection holder, and provides
 * the icon and localized texts shown when there are no alerts. setAlertLiveInfoProvider should be
 * called before group panels are created, because createGroupPanel hands each new panel the
 * current value of client, which is null until then.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.utils.LocatedAlertSelection;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.images.ImageLoader;

public class AlertTableGroupList extends AbstractGroupsList<ResourceContainerGroup, ResourceContainer> {

   /**
    * One header instance, created with the list and installed by addHeading as the scroll pane's
    * column header.
    */
   private AlertTableHeader header = new AlertTableHeader();
   /**
    * Null until setAlertLiveInfoProvider is called; read each time a group panel is created.
    */
   AlertLiveInfoProvider client;

   public AlertTableGroupList(AlertPanelListener alertPanelListener) {
      super(alertPanelListener);
   }

   public void setAlertLiveInfoProvider(AlertLiveInfoProvider client) {
      this.client = client;
   }

   /**
    * The cast expects hierarchyPanelListener to be the AlertPanelListener given to the
    * constructor, and the list itself is passed as the source of the change.
    */
   @Override
   protected void notifySelectionChange(TreeSelection<ResourceContainerGroup, ResourceContainer> selection) {
      ((AlertPanelListener) hierarchyPanelListener).setSelectedElements(this, selection, true);
   }

   @Override
   protected AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> createGroupPanel(AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface, ResourceContainerGroup group, HierarchyPanelListener accessPanelListener, boolean isFirstAdded, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons) {
      // Both casts throw ClassCastException unless the model is an AlertTreeModel and the listener
      // an AlertPanelListener.
      return new AlertGroupPanel((AlertTreeModel) groupInterface, group, (AlertPanelListener) accessPanelListener, isFirstAdded, groupsList, showMachineIcons, client);
   }

   @Override
   protected Color getBackground() {
      // Uses the look-and-feel table colour so the space around the group tables matches the table
      // rows.
      return UIManager.getColor("Table.background");
   }

   protected void addHeading() {
      // As a JScrollPane column header, the header scrolls sideways with the content but stays
      // fixed when the list scrolls vertically.
      rootScrollPane.setColumnHeaderView(header);
   }

   protected TreeSelection<ResourceContainerGroup, ResourceContainer> initTreeSelection() {
      return new LocatedAlertSelection();
   }

   protected void elementsAreShowing(List<ResourceContainer> elements) {
   }

   protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock,
         AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface,
         AbstractGroupsList<ResourceContainerGroup, ResourceContainer> abstractGroupsList) {
   }

   protected void addToGroupPanel(AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> groupPanel, ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {
      // Machine changes are passed to the group panel unchanged; the panel applies them itself.
      groupPanel.machinesChanged(parent, inserted, removed, updated, updateResults);
   }

   protected Icon getNoContentIcon() {
      return ImageLoader.getImageIconDisabled("images/svg/alert-flags/yellow.svg,128");
   }

   protected String getNoContentText() {
      return Language.get("ALERT_PANEL_NO_ALERTS");
   }

   protected String getNoContentSubText() {
      return Language.get("ALERT_PANEL_NO_ALERTS_DESC");
   }

   /**
    * Group updates are ignored by this list.
    */
   public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] updatedChildren, int[] updatedIndices) {
   }
}
