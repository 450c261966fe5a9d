/*
 * Hosts the detail view for the alert tree's selection, switching between a single-alert editor, a
 * multi-selection panel and an empty panel in rootComponent. Selection calls pick the view, store
 * the selection and alert, and load its active state into the switch. Edits flow back out through
 * alertPanelListener: saves, deletes and renames. With AUTO_APPLY set, each modification is saved
 * at once; otherwise the save button stays enabled while changes are pending, and that enabled
 * state stops a reselection of the same alert from reloading over it.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.ActionableResourceContainer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertModifyListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractDetailsPanel;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.utils.MonitoringSwitch;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JEditableLabel;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public abstract class AbstractAlertsDetailsPanel extends AbstractDetailsPanel implements AlertModelChangeListener, JEditableLabel.EditListener,
		 ActionListener, AlertModifyListener {

	/**
	 * Private and never reassigned in this class, so it is true here: modifications are saved
	 * immediately and the save button is never placed in the bar.
	 */
	private static boolean AUTO_APPLY=true;
	private AlertsAdvancedPanel contentMultiple;

	protected AbstractTreeModel<ResourceContainerGroup, ResourceContainer> model;
	protected AlertPanelListener alertPanelListener;
	protected ResourceContainer alert;
	protected ResourceContainerGroup parentGroup;
	protected MachineTreeModel machineModel;
	/**
	 * When this is null, multipleSelection or no selection is in effect, and the single-alert
	 * comparisons below treat it as "nothing selected".
	 */
	protected TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup selection; // null for multiple machines
	protected AlertSelection multipleSelection;
	protected TechClient client;

	public void setTechClient(TechClient client){
		this.client=client;
	}


	


	public AbstractAlertsDetailsPanel(MachineTreeModel machineModel, AlertPanelListener alertPanelListener) {
		super(alertPanelListener);
		this.machineModel=machineModel;
		this.alertPanelListener=alertPanelListener;
		initUI();
	}

	public void setModel(AbstractTreeModel<ResourceContainerGroup, ResourceContainer> model){
		this.model=model;
	}

	protected JButton deleteButton=new JButton(ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));
	protected JButton saveButton=new JButton(Language.get("ALERTS_SAVE"));
	protected MonitoringSwitch activeButton;
	protected JLabel activeLabel;

	/**
	 * Button events are handled only while no multiple selection is shown. Any other button source
	 * falls through to handleViewSwitch.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if (multipleSelection==null){
			if (e.getSource()==saveButton){
				saveAlert();

			} else
				if (e.getSource()==activeButton){
					activeToggled();
				} else

					if (e.getSource()==deleteButton){
						deleteAlert();
					} else 
						if (e.getSource() instanceof AbstractButton){
							handleViewSwitch((AbstractButton)e.getSource());
						}
		}

	}

	public void deleteAlert() {

		// The dialog names the alert being deleted, so alert must be non-null here.
		boolean isOK=SHGlassOptionPane.showOkCancelDialog(
				SwingUtil.getRootPaneContainer(rootComponent),
				Language.get("ALERT_DELETE_ENTIRE_MSG","'"+alert.getName().getName()+"'"), 
				Language.get("ALERT_DELETE_ENTIRE"),
				ImageLoader.getImageIcon("images/svg/general/trash.svg,48"),
				Language.get("DELETE"),
				Language.get("CANCEL"));

		if (!isOK)
			return;

		Runnable task=new Runnable(){
			@Override
			public void run() {
				model.removeElements(new ResourceContainer[]{alert});
			}
		};
		// The model removal runs on a new thread when called from the event dispatch thread, so
		// the UI stays responsive. The view is then cleared and the listener told without waiting
		// for that thread to finish.
		if (SwingUtilities.isEventDispatchThread())
			new Thread(task).start();
		else
			task.run();

		this.initUIWithNoSelection();

		alertPanelListener.alertDeleted(alert);

	}

	/**
	 * The label is updated from the switch's new state before saving, so the text matches what
	 * saveAlert copies into the alert.
	 */
	public void activeToggled() {
		if (activeButton.isSelected())
			activeLabel.setText(Language.get("ALERTS_ACTIVE"));
		else
			activeLabel.setText(Language.get("ALERTS_INACTIVE"));

		boolean save=true;
		if(save){
			saveAlert();
		}else{
			activeButton.setSelected(!activeButton.isSelected());
		}
	}

	public void saveAlert() {

		// Only actionable containers carry an active flag; other containers are passed to
		// alertUpdated unchanged.
		if (alert instanceof ActionableResourceContainer)
			((ActionableResourceContainer)alert).setActive(activeButton.isSelected());

		if (!AUTO_APPLY){
			saveButton.setEnabled(false);
		}
		alertPanelListener.alertUpdated(alert);
	}



	/**
	 * Called after each edit in the single-alert view. In manual mode, enabling saveButton is how
	 * a pending change is recorded; initUIWithSingleMachine checks it.
	 */
	@Override
	public void alertModified() {
		if (AUTO_APPLY){
			saveAlert();
		}else{
			saveButton.setEnabled(true);
		}
	}




	@Override
	protected void initButtonBar() {
		super.initButtonBar();


		activeButton=new MonitoringSwitch();
		activeButton.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		// Sized to the wider of the two texts, each with a trailing space, so the bar does not
		// shift when the label flips between active and inactive.
		activeLabel=new JLabel(Language.get("ALERTS_INACTIVE")){
			JLabel x1=new JLabel(Language.get("ALERTS_ACTIVE")+" ");
			JLabel x2=new JLabel(Language.get("ALERTS_INACTIVE")+" ");

			@Override
			public Dimension getPreferredSize() {
				Dimension d=super.getPreferredSize();

				d.width=Math.max(x1.getPreferredSize().width,x2.getPreferredSize().width);

				return d;
			}
		};

		initViewButtons(null);

		SHButtonUI.makeButtonBlue(saveButton);

		buttonBarRight.add(activeButton);
		buttonBarRight.add(activeLabel);
		buttonBarRight.add(deleteButton);
		// The save button is wired and sized even when it is not shown, so it keeps working as the
		// pending-changes flag.
		if (!AUTO_APPLY){
			buttonBarRight.add(saveButton);
		}
		deleteButton.setToolTipText(Language.get("SERVER_EVENT_DELETE_TOOLTIP"));
		deleteButton.addActionListener(this);
		saveButton.addActionListener(this);
		activeButton.addActionListener(this);

		SwingUtil.setHeight(saveButton, getButtonHeight());
		SwingUtil.setHeight(deleteButton, getButtonHeight());
		saveButton.setEnabled(false);
	}






	@Override
	protected void initUI(){
		super.initUI();

		// Created after the superclass UI, so it exists before updateUIWithPermissions or a
		// multiple selection forwards to it.
		contentMultiple=new AlertsAdvancedPanel(alertPanelListener);
	}

	/*==============================================================
	 * SELECTION CHANGE HANDLING
	 *===============================================================*/

	public void initUIForMultipleMachines(TreeSelection<ResourceContainerGroup, ResourceContainer> selection){

		this.selection=null;
		// The selection must actually be an AlertSelection, or this cast throws
		// ClassCastException.
		this.multipleSelection=(AlertSelection)selection;

		contentMultiple.initSelectedMachines(multipleSelection);
		setCoreComponent(contentMultiple);
		rootComponent.repaint();
		if (!AUTO_APPLY)
			saveButton.setEnabled(false);

	}



	/**
	 * Two selections count as the same when both first elements exist and have equal IDs. Any null
	 * selection or null first element gives false.
	 */
	private boolean isAlreadySelected(TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup newSelection){
		if (selection==null)
			return false;
		if (newSelection==null)
			return false;

		ResourceContainer current=selection.getFirstMachine();
		ResourceContainer newMachine=newSelection.getFirstMachine();

		if (current==null || newMachine==null)
			return false;

		if (current.getID().equals(newMachine.getID())){
			return true;
		}

		return false;
	}

	/*==============================================================
	 * HELPER METHODS
	 *===============================================================*/
	public JComponent getChild(JPanel parent, int row, int column, int width){
		// Treats the panel's children as a row-major grid. For example, row 2, column 1 and width
		// 3 give index 7, and null comes back if the panel has 7 or fewer children.
		int index=row * width + column;
		if (index>=parent.getComponentCount())
			return null;
		return (JComponent)parent.getComponent(index);
	}
	/*==============================================================
	 * UI SWITCHING METHODS
	 *===============================================================*/
	public void initUIWithNoSelection(){
		this.selection=null;
		this.multipleSelection=null;
		setCoreComponent(new JPanel());

	}

	public void initUIWithSingleMachine(TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup selection){

		// A different selection object pointing at the same alert is ignored. The same object, as
		// passed again by machinesChanged, gets past this check and reloads the data.
		if (selection!=this.selection && isAlreadySelected(selection)){
			return;
		}

		if (this.selection!=null && selection!=null){
			ResourceContainer alert=selection.getFirstMachine();
			ResourceContainer thisAlert=this.selection.getFirstMachine();
			if (alert!=null && thisAlert!=null){
				if (alert.getID().equals(thisAlert.getID())){
					// With the same alert still shown and saveButton enabled, reloading would
					// overwrite unsaved edits, so the current state is kept.
					if (saveButton.isEnabled())
						return; // unsaved changes pending, keep the current state
				}
			}
		}

		this.selection=selection;
		this.multipleSelection=null;

		if (selection==null){
			this.alert=null;
		}else{

			this.alert=selection.getFirstMachine();
			// parentGroup is only replaced when a selection exists; on null it keeps its last
			// value.
			parentGroup=selection.group;
		}

		saveButton.setEnabled(false);

		if (this.alert==null){
			setCoreComponent(new JPanel());
			return;
		}

		// containerSingle comes from the superclass and is made visible before being installed as
		// the core component.
		if (!containerSingle.isVisible()){
			containerSingle.setVisible(true);
		}

		setCoreComponent(containerSingle);

		initUIForSingleAlert(alert);

		rootComponent.repaint();
		saveButton.setEnabled(false);

	}

	boolean unavailableView=false;
	private ResourceContainer alertToEdit;
	private ResourceContainerGroup alertGroupToEdit;


	protected void initUIForSingleAlert(ResourceContainer alert){
		if (alert instanceof ActionableResourceContainer)
			activeButton.setSelected(((ActionableResourceContainer)alert).isActive());
		if (activeButton.isSelected())
			activeLabel.setText(Language.get("ALERTS_ACTIVE"));
		else
			activeLabel.setText(Language.get("ALERTS_INACTIVE"));
	}

	/**
	 * rootComponent always holds a single child at index 0. Reinstalling the same panel skips
	 * removeAll and revalidate, which avoids needless relayout.
	 */
	private void setCoreComponent(JPanel newComponent){
		if (rootComponent.getComponentCount()==0 || rootComponent.getComponent(0)!=newComponent){
			rootComponent.removeAll();
			rootComponent.add(newComponent);
			rootComponent.revalidate();
		}
	}

	/**
	 * Only the first selected group is used; a null selection clears the view through the
	 * single-alert path.
	 */
	public void setSelectedAlert(TreeSelection<ResourceContainerGroup, ResourceContainer> selection){
		if (selection!=null){
			initUIWithSingleMachine(selection.getFirstSelectedGroup());
		}else{
			initUIWithSingleMachine(null);
		}
	}

	public void setSelectedAlerts(TreeSelection<ResourceContainerGroup, ResourceContainer> selection){
		if (selection!=null){
			initUIForMultipleMachines(selection);
		}else{
			initUIWithSingleMachine(null);
		}
	}

	/*==============================================================
	 * MODEL CHANGE EVENTS
	 *===============================================================*/

	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren,
			int[] removedIndices) {
		// not needed
	}

	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren,
			int[] insertedIndices) {
		//not needed
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parent,
			ResourceContainer[] inserted,
			ResourceContainer[] removed,
			ResourceContainer[] updated,
			Machine.MachineChanges updateResults) {
		// Refreshes only when the shown alert appears among the updated elements, matched with
		// equals. Inserted and removed elements are ignored.
		if (selection!=null){
			ResourceContainer machine=selection.getFirstMachine();
			if (machine==null)
				return;
			if (updated!=null && updated.length>0){
				for (ResourceContainer m:updated){
					if (m.equals(machine)){
						initUIWithSingleMachine(selection); // refresh data in UI
					}
				}
			}
		}
	}


	/*==============================================================
	 * EDIT LABEL LISTENER METHODS
	 *===============================================================*/
	@Override
	public void editableLabelStartEdit() {
		// The alert and group are captured at edit start. A rename then applies to the element
		// that was being edited, even if the selection changes before the value is committed.
		this.alertToEdit=alert; // in case alert switches before we set new name
		this.alertGroupToEdit=parentGroup;
	}

	@Override
	public void editableLabelValueSet(String newMachineName) {
		if (alertToEdit!=null){
			// Only the name part changes; the group part of the old MachineName is kept.
			MachineName newName=new MachineName(newMachineName, alertToEdit.getName().getGroup());
			alertPanelListener.setElementName(alertGroupToEdit, alertToEdit, newName);
		}
	}





	/*==============================================================
	 * FILTERING SUPPORT
	 *===============================================================*/
	private TreeNodeFilterProcessor selectedFilterProcessor;

	public void setAncestorFilterProcessor(TreeNodeFilterProcessor selectedFilterProcessor){
		this.selectedFilterProcessor=selectedFilterProcessor;
	}

	@Override
	public void filterProcessorChanged() {
		// not used
	}


	/*==============================================================
	 * PERMISSION HANDLING
	 *===============================================================*/
	public void updateUIWithPermissions(TechGroupPermissions permissions) {
		// Only the multi-selection panel depends on permissions.
		contentMultiple.initUIWithPermissions(permissions);
	}


}
