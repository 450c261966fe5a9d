/*
 * Abstract Swing details panel for alerts in a tree. The setSelected methods switch its content
 * area between three views: nothing, a single-alert editor, or an AlertsAdvancedPanel for several
 * alerts. Button-bar actions (active switch, delete, save) and name edits write through
 * AlertPanelListener, and deletion goes through the tree model. The selection, multipleSelection,
 * alert and parentGroup fields hold the shared state, and while multipleSelection is non-null the
 * button-bar actions are ignored. Tree-model change callbacks reload the single view when the
 * shown alert is updated.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.ActionableResourceContainer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertModifyListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractDetailsPanel;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.utils.MonitoringSwitch;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JEditableLabel;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public abstract class AbstractAlertsDetailsPanel extends AbstractDetailsPanel implements AlertModifyListener, AlertModelChangeListener, ActionListener, JEditableLabel.EditListener
{
	/**
	 * While true, each modification is saved at once through saveAlert and the save button is left
	 * out of the bar. When false, changes only enable the save button until it is pressed.
	 */
	private static boolean AUTO_APPLY = true;
	private AlertsAdvancedPanel contentMultiple;
	protected AbstractTreeModel<ResourceContainerGroup,ResourceContainer> model;
	protected AlertPanelListener alertPanelListener;
	protected ResourceContainer alert;
	protected ResourceContainerGroup parentGroup;
	protected MachineTreeModel machineModel;
	protected TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup selection;
	protected AlertSelection multipleSelection;
	protected TechClient client;
	protected JButton deleteButton;
	protected JButton saveButton;
	protected MonitoringSwitch activeButton;
	protected JLabel activeLabel;
	private TreeNodeFilterProcessor selectedFilterProcessor;
	boolean unavailableView = false;
	
	public void setTechClient(TechClient client)
	{
		this.client = client;
	}
	
	public AbstractAlertsDetailsPanel(MachineTreeModel machineModel, AlertPanelListener alertPanelListener)
	{
		super(alertPanelListener);
		deleteButton = new JButton(ImageLoader.getImageIcon(TechnicianIcons.ALERT_DELETE));
		saveButton = new JButton(Language.get("ALERTS_SAVE"));
		this.machineModel = machineModel;
		this.alertPanelListener = alertPanelListener;
		initUI();
	}

	public void setModel(AbstractTreeModel<ResourceContainerGroup,ResourceContainer> model)
	{
		this.model = model;
	}

	/**
	 * Button-bar clicks are ignored while several alerts are selected. The save, active and delete
	 * buttons are matched by identity first, and any other AbstractButton source is treated as a
	 * view switch, so this order keeps the three action buttons from being taken as view switches.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		if(multipleSelection == null)
		{
			if(e.getSource() == saveButton) 
				saveAlert();
			else if(e.getSource() == activeButton)
				activeToggled();
			else if(e.getSource() == deleteButton)
				deleteAlert();
			else if(e.getSource() instanceof AbstractButton)
				handleViewSwitch((AbstractButton) e.getSource());
		}		
	}
	public void deleteAlert()
	{
		boolean isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(mainContentsPanel), Language.get("ALERT_DELETE_ENTIRE_MSG", "'"+alert.getName().getName()+"'"), 
			Language.get("ALERT_DELETE_ENTIRE"), ImageLoader.getImageIcon(TechnicianIcons.TRASH_DIALOG), Language.get("DELETE"), Language.get("CANCEL"));
		if(!isOK)
			return;
		// Removal runs on a new thread when called from the event dispatch thread, so the model
		// update does not block the UI; otherwise it runs inline. Either way the panel is cleared
		// and alertsDeleted is sent without waiting for the removal to finish.
		Runnable task = () -> model.removeElements(new ResourceContainer[]{alert});
		if(SwingUtilities.isEventDispatchThread())
			new Thread(task).start();
		else
			task.run();
		initUIWithNoSelection();
		alertPanelListener.alertsDeleted(alert);
	}
	
	public void activeToggled()
	{
		// The label text follows the switch state before the change is saved.
		if(activeButton.isSelected())
			activeLabel.setText(Language.get("ALERTS_ACTIVE"));
		else
			activeLabel.setText(Language.get("ALERTS_INACTIVE"));
		boolean save = true;
		if(save)
			saveAlert();
		else // put back as originally selected
			activeButton.setSelected(!activeButton.isSelected());
	}

	/**
	 * Copies the switch state into the alert when it is actionable, then reports it through
	 * alertsUpdated. With manual apply the save button is disabled again, since nothing is
	 * pending.
	 */
	public void saveAlert()
	{
		if(alert instanceof ActionableResourceContainer)
			((ActionableResourceContainer) alert).setActive(activeButton.isSelected());
		if(!AUTO_APPLY)
			saveButton.setEnabled(false);
		alertPanelListener.alertsUpdated(alert);
	}
	
	public void alertModified() 
	{
		if(AUTO_APPLY)
			saveAlert();
		else
			saveButton.setEnabled(true);
	}
	
	protected void initButtonBar()
	{
		super.initButtonBar();
		activeButton = new MonitoringSwitch();
		activeButton.setBackground(buttonBarRight.getBackground());
		// The preferred width is the wider of the two possible texts, each with a trailing space,
		// so switching between active and inactive keeps the label width fixed and the bar does
		// not shift.
		activeLabel = new JLabel(Language.get("ALERTS_INACTIVE"))
		{
			JLabel x1 = new JLabel(Language.get("ALERTS_ACTIVE")+" ");
			JLabel x2 = new JLabel(Language.get("ALERTS_INACTIVE")+" ");
			public Dimension getPreferredSize()
			{
				Dimension d = super.getPreferredSize();
				d.width = Math.max(x1.getPreferredSize().width, x2.getPreferredSize().width);
				return d;
			}
		};
		initViewButtons(null);
		
		
		SHButtonUI.makeButtonBlue(saveButton);
		buttonBarRight.add(activeButton);
		buttonBarRight.add(activeLabel);
		buttonBarRight.add(deleteButton);
		if(!AUTO_APPLY)
			buttonBarRight.add(saveButton);
		
		deleteButton.setToolTipText(Language.get("SERVER_EVENT_DELETE_TOOLTIP"));
		
		deleteButton.addActionListener(this);
		saveButton.addActionListener(this);
		activeButton.addActionListener(this);
				
		SwingUtil.setHeight(saveButton, getButtonHeight());
		SwingUtil.setHeight(deleteButton, getButtonHeight());
		// Starts disabled; within this class only alertModified enables it, and only when auto
		// apply is off.
		saveButton.setEnabled(false);
		
	}
	
	protected void initUI()
	{
		super.initUI();
		contentMultiple = new AlertsAdvancedPanel(alertPanelListener);
	}
	
	/**
	 * Clears the single selection and shows the advanced panel for the group. The cast requires an
	 * AlertSelection, otherwise it throws ClassCastException.
	 */
	public void initUIForMultipleMachines(TreeSelection<ResourceContainerGroup, ResourceContainer> selection)
	{
		this.selection = null;
		multipleSelection = (AlertSelection) selection;
		contentMultiple.initSelectedMachines(multipleSelection);
		setCoreComponent(contentMultiple);
		mainContentsPanel.repaint();
		if(!AUTO_APPLY)
			saveButton.setEnabled(false);
		
	}
	
	/**
	 * True only when both selections exist and their first elements share an ID. Returns false
	 * when either first element is null.
	 */
	private boolean isAlreadySelected(TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup newSelection)
	{
		if(selection == null)
			return false;
		if(newSelection == null)
			return false;
		ResourceContainer current = selection.getFirstMachine();
		ResourceContainer newMachine = newSelection.getFirstMachine();
		if(current == null || newMachine == null)
			return false;
		if(current.getID().equals(newMachine.getID()))
			return true;
		return false;
	}
	
	public void initUIWithNoSelection()
	{
		selection = null;
		multipleSelection = null;
		setCoreComponent(new JPanel());
	}
	
	/**
	 * Two early exits keep the current view. The first is a different selection object whose first
	 * element has the same ID as the shown one. The second is the same alert while the save button
	 * is enabled, where reloading would discard pending edits. For example, machinesChanged passes
	 * the stored selection object itself, so only the second check can stop its reload.
	 */
	public void initUIWithSingleMachine(TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup selection)
	{
		if(selection != this.selection && isAlreadySelected(selection))
			return;

		if(this.selection != null && selection != null)
		{ 	// same alert and no change -> exit, otherwise data lost as update toggles saveBtn
			ResourceContainer alert = selection.getFirstMachine();
			ResourceContainer thisAlert = this.selection.getFirstMachine();
			if(alert != null && thisAlert != null && alert.getID().equals(thisAlert.getID())
					&& saveButton.isEnabled())
				return;
		}
		this.selection = selection;
		multipleSelection = null;
		
		if(selection == null)
			this.alert = null;
		else
		{
			this.alert = selection.getFirstMachine();
			parentGroup = selection.group;
		}
		saveButton.setEnabled(false);
		
		// A null selection, or one with no first element, shows an empty panel.
		if(alert == null)
		{
			setCoreComponent(new JPanel());
			return;
		}
		if(!containerSingle.isVisible())
			containerSingle.setVisible(true);
		setCoreComponent(containerSingle);
		initUIForSingleAlert(alert);
		mainContentsPanel.repaint();
		saveButton.setEnabled(false);
	}

	/**
	 *  Update swing components for selected alert
	 */
	protected void initUIForSingleAlert(ResourceContainer alert) 
	{
		if(alert instanceof ActionableResourceContainer)
			activeButton.setSelected(((ActionableResourceContainer)alert).isActive());
		if(activeButton.isSelected())
			activeLabel.setText(Language.get("ALERTS_ACTIVE"));
		else
			activeLabel.setText(Language.get("ALERTS_INACTIVE"));
	}
	
	/**
	 * Swaps the content only when the first child differs, so repeated calls with the same panel
	 * skip removeAll and revalidate. initUIWithNoSelection passes a fresh JPanel each time, so it
	 * always swaps.
	 */
	private void setCoreComponent(JPanel newComponent)
	{
		if(mainContentsPanel.getComponentCount() == 0 || mainContentsPanel.getComponent(0) != newComponent)
		{
			mainContentsPanel.removeAll();
			mainContentsPanel.add(newComponent);
			mainContentsPanel.revalidate();
		}
	}
	
	/**
	 * Only the first selected group is shown; null clears the view.
	 */
	public void setSelectedAlert(TreeSelection<ResourceContainerGroup, ResourceContainer> selection)
	{
		if(selection != null)
			initUIWithSingleMachine(selection.getFirstSelectedGroup());
		else
			initUIWithSingleMachine(null);
	}

	/**
	 * A null selection falls back to the single-selection path, which clears the view.
	 */
	public void setSelectedAlerts(TreeSelection<ResourceContainerGroup, ResourceContainer> selection)
	{
		if(selection != null)
			initUIForMultipleMachines(selection);
		else
			initUIWithSingleMachine(null);
		
	}

	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices)
	{}
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices)
	{}
	
	/**
	 * Reloads the single view when an updated element equals the shown first element; insertions
	 * and removals are ignored. The loop does not stop at a match, so duplicate entries reload
	 * more than once.
	 */
	public void machinesChanged(ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed,
			ResourceContainer[] updated, Machine.MachineChanges updateResults)
	{
		if(selection != null)
		{
			ResourceContainer machine = selection.getFirstMachine();
			if(machine == null)
				return;
			if(updated != null && updated.length > 0)
			{
				for(ResourceContainer m : updated)
					if(m.equals(machine))
						initUIWithSingleMachine(selection);
			}
		}
	}
	
	/**
	 * Captured when editing starts so the rename applies to the alert and group shown at that
	 * moment, even if the selection changes before the value is set.
	 */
	private ResourceContainer alertToEdit;
	private ResourceContainerGroup alertGroupToEdit;
	@Override
	public void editableLabelStartEdit() {
		alertToEdit = alert;
		alertGroupToEdit = parentGroup;
	}

	@Override
	public void editableLabelValueSet(String newMachineName) {
		if (alertToEdit != null) {
			// The new name keeps the group of the old name and changes only the text. Nothing
			// happens unless an edit was started while an alert was shown.
			MachineName newName = new MachineName(newMachineName, alertToEdit.getName().getGroup());
			alertPanelListener.setElementName(alertGroupToEdit, alertToEdit, newName);
		}
	}	
	public void setAncestorFilterProcessor(TreeNodeFilterProcessor selectedFilterProcessor)
	{
		this.selectedFilterProcessor =  selectedFilterProcessor;
	}
	
	public void filterProcessorChanged()
	{
	}

	/**
	 * Here only the multi-selection panel depends on permissions.
	 */
	public void updateUIWithPermissions(TechGroupPermissions permissions)
	{
		contentMultiple.initUIWithPermissions(permissions);		
	}
	
	// 	TreeGroup implementation hack
	public void machinesChanged(TreeGroup group,
			TreeElement[] inserted, TreeElement[] removed,
			TreeElement[] updated, Machine.MachineChanges changes) 
	{
		// Adapts the generic TreeGroup callbacks to the typed overloads. The arrays must really be
		// ResourceContainer[] or ResourceContainerGroup[] at runtime, or the casts throw
		// ClassCastException.
		machinesChanged((ResourceContainerGroup)group, (ResourceContainer[])inserted, (ResourceContainer[])removed, 
				(ResourceContainer[])updated, changes);
	}
	public void groupsAdded(TreeGroup group,
			TreeGroup[] groups, int[] indices) 
	{
		groupsAdded((ResourceContainerGroup)group, (ResourceContainerGroup[]) groups, indices);
	}
	public void groupsRemoved(TreeGroup group,
			TreeGroup[] groups, int[] indices) 
	{
		groupsRemoved((ResourceContainerGroup)group, (ResourceContainerGroup[]) groups, indices);
	}
	
}
