/*
 * Shows the details of one located alert in two views, each chosen with a toggle button: the alert
 * configuration (an AlertConfigPanel in a scroll pane) and the list of machines that triggered it
 * (wrapped in a NoContentsInfoPanel). initUI builds both views and registers the button/view pairs
 * with the superclass before the superclass builds its own UI. initUIForSingleAlert and
 * alertChanged fill the config panel and the machine list from the alert's triggered machine IDs,
 * resolved through the shared MachineTreeModel. Edits flow the other way: alertModified, also
 * reached from targetChanged, first writes the config panel's state into the alert. Clicking a
 * machine asks the listener to show that machine.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.AbstractAlertsDetailsPanel;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertConfigPanel;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import utils.loggingframework.targets.TargetUIListener;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AlertDetailsPanel extends AbstractAlertsDetailsPanel implements SimpleMachineGroupList.ButtonClickListener, TargetUIListener {

   private GbPanel infoPanelContainer;
   private AlertConfigPanel infoPanel;
   private NoContentsInfoPanel machinesInfoPanel;
   private GbPanel triggeredMachinesPanel = new GbPanel(new ScaledInsets(0, 0, 0, 0));
   private SimpleMachineGroupList triggeredMachinesGroupList;
   private JScrollPane infoPanelScrollPane;

   private JToggleButton infoViewButton;
   private JToggleButton triggeredMachinesButton;

   /**
    * infoPanel is created in initUI, so this must run after initUI or it throws
    * NullPointerException.
    */
   @Override
   public void setTechClient(TechClient client) {
      super.setTechClient(client);
      infoPanel.setTechClient(client);
      infoPanel.setMachineTreeModel(machineModel);

      // Permission is read once per call; without it the delete, save and active controls
      // inherited from the superclass are hidden.
      boolean canManageAlerts = client.getPermissions().canManageAlerts();
      deleteButton.setVisible(canManageAlerts);
      saveButton.setVisible(canManageAlerts);
      activeButton.setVisible(canManageAlerts);
      activeLabel.setVisible(canManageAlerts);
   }

   public AlertDetailsPanel(MachineTreeModel machineModel, AlertPanelListener alertPanelListener) {
      super(machineModel, alertPanelListener);
   }

   @Override
   public void alertModified() {
      // Saving first means the alert object already holds the panel's current values when the
      // superclass handles the modification.
      saveStateToAlert();
      super.alertModified();
   }

   public void alertChanged(LocatedAlert la) {
      // Updates for other alerts, or when no alert is shown, are ignored. The new content is
      // copied into the displayed object rather than replacing it, so other holders of that
      // reference see the change.
      if (alert != null && la.getID().equals(alert.getID())) {
         ((LocatedAlert) alert).setAlert(la.getAlert());

         ArrayList<String> triggeredMachines = ((LocatedAlert) alert).getTriggeredMachines();
         infoPanel.reloadChanges(triggeredMachines);

         initTriggeredMachines(triggeredMachines);
      }
   }

   protected void saveStateToAlert() {
      // The config panel writes its edited values into the alert it was initialised with.
      infoPanel.saveConfiguredAlert();
   }

   @Override
   protected void initUI() {
      infoPanelContainer = new GbPanel();
      infoPanel = new AlertConfigPanel(this, machineModel);
      triggeredMachinesPanel = new GbPanel(new ScaledInsets(0, 0, 0, 0));
      // Anonymous subclass only to replace the icon drawn for each machine row.
      triggeredMachinesGroupList = new SimpleMachineGroupList((String[][]) null, null, null, Language.get("VIEW_MACHINE"), this) {

         @Override
         protected Icon getMachineIcon() {
            return ImageLoader.getImageIcon("O[images/svg/technology/screen.svg,16 | images/svg/alert-flags/yellow.svg,12]");
         }
      };

      infoPanelContainer.add(infoPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
      triggeredMachinesPanel.add(triggeredMachinesGroupList.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
      triggeredMachinesGroupList.setScrollPaneBorder(SHBorderFactory.createEmptyBorder());

      // Command buttons
      infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
      infoViewButton.setToolTipText(Language.get("ALERT_VIEW_TOOLTIP"));

      triggeredMachinesButton = new JToggleButton(ImageLoader.getImageIcon(Icons.ALERT_TRIGGERED_MACHINES_ON));
      triggeredMachinesButton.setToolTipText(Language.get("ALERT_MACHINES_TOOLTIP"));

      // Scroll panes:
      infoPanelScrollPane = new JScrollPane(infoPanelContainer);
      // Content wider than the viewport is clipped instead of scrolling sideways.
      infoPanelScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      infoPanelScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
      // Scroll speeds come from the shared style constants so this pane scrolls like the rest of
      // the UI.
      infoPanelScrollPane.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
      infoPanelScrollPane.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);

      // Shows the localized message instead of the machine list while setHasContents is false.
      machinesInfoPanel = new NoContentsInfoPanel(Language.get("ALERTS_NO_MACHINES_TRIGGERED"), null, false);
      machinesInfoPanel.setContentsPanel(triggeredMachinesPanel);

      // Buttons and views are paired by array index: infoViewButton opens the config scroll pane,
      // triggeredMachinesButton opens the machine view.
      super.setViewButtons(new AbstractButton[] { infoViewButton, triggeredMachinesButton }, new JComponent[] { infoPanelScrollPane, machinesInfoPanel });
      super.initUI();
   }

   @Override
   protected void initUIForSingleAlert(ResourceContainer alertContainer) {
      super.initUIForSingleAlert(alert);

      // The local variable shadows the inherited alert field; the container must be a LocatedAlert
      // or the cast throws ClassCastException.
      LocatedAlert alert = (LocatedAlert) alertContainer;
      ArrayList<String> triggeredMachines = alert.getTriggeredMachines();

      infoPanel.initInfoPanelWith(alert, triggeredMachines);
      initTriggeredMachines(triggeredMachines);
   }

   /**
    * Builds three parallel lists with one entry per resolved machine: its group path, its name and
    * its ID. IDs missing from the machine model are skipped. For example, IDs a and b where only a
    * is known give lists of size one.
    */
   private void initTriggeredMachines(ArrayList<String> triggeredMachines) {
      ArrayList<String[]> groupsToShow = new ArrayList<String[]>();
      ArrayList<String> machineNames = new ArrayList<String>();
      ArrayList<String> ids = new ArrayList<String>();

      // Put together the machines for this triggered alert:
      for (String id : triggeredMachines) {
         Machine machine = machineModel.getElementWithID(id);
         if (machine == null) {
            continue;
         }

         groupsToShow.add(machine.getName().getGroup());
         machineNames.add(machine.getName().getName());
         ids.add(machine.getID());
      }

      // Update the info panel to show that there are no machines if so:
      machinesInfoPanel.setHasContents(triggeredMachines.size() > 0);

      // Update the triggered machines list:
      triggeredMachinesGroupList.setGroupsToShow(groupsToShow, machineNames, ids);
   }

   /**
    * The object received here is one of the ID strings passed to setGroupsToShow, hence the cast
    * to String.
    */
   public void buttonClicked(Object machineID) {
      alertPanelListener.showMachineInUI((String) machineID);
   }

   public void targetUIComplete() {
   }

   public void targetUIIncomplete() {
   }

   public void targetChanged() {
      // Any change of target counts as an edit, so it is saved into the alert like other
      // modifications.
      alertModified();
   }

   public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
   }
}
