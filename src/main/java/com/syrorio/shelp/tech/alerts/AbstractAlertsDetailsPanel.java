/*
 * Drives the alert details area: depending on the selection it shows nothing, one alert's editor,
 * or an AlertsAdvancedPanel for several alerts, by swapping the single child of rootComponent.
 * Selection changes arrive through setSelectedAlert and setSelectedAlerts, which route to
 * initUIWithSingleMachine or initUIForMultipleMachines. Those keep selection and multipleSelection
 * from being set together, and actionPerformed ignores button bar clicks while several alerts are
 * shown. Toggling the active switch or reporting an edit writes the active flag into the alert and
 * hands it to alertPanelListener.alertUpdated. Delete asks for confirmation, removes the element
 * from model and clears the view, while label renames go through
 * alertPanelListener.setElementName.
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

public abstract class AbstractAlertsDetailsPanel extends AbstractDetailsPanel
implements AlertModelChangeListener, JEditableLabel.EditListener, ActionListener, AlertModifyListener
{
	/**
	 * When true, edits are passed on at once through saveAlert and the save button is never added
	 * to the bar; when false, edits only enable the save button and saving disables it again.
	 */
	private static boolean AUTO_APPLY = true;
	private AlertsAdvancedPanel contentMultiple;
	protected AbstractTreeModel<ResourceContainerGroup,ResourceContainer> model;
	protected AlertPanelListener alertPanelListener;
	protected ResourceContainer alert;
	protected ResourceContainerGroup parentGroup;
	protected MachineTreeModel machineModel;
	/**
	 * The single-alert selection on display; null while nothing or several alerts are shown, and
	 * compared by first element ID to skip needless reloads.
	 */
	protected TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup selection;
	/**
	 * Set only while several alerts are shown; a non-null value makes actionPerformed ignore every
	 * button bar event.
	 */
	protected AlertSelection multipleSelection;
	protected TechClient client;
	public void setTechClient(TechClient client) { this.client=client; }
	public AbstractAlertsDetailsPanel(MachineTreeModel machineModel,AlertPanelListener alertPanelListener)
	{
		super(alertPanelListener);
		this.machineModel=machineModel;
		this.alertPanelListener=alertPanelListener;
		initUI();
	}
	
	
	public void setModel(AbstractTreeModel<ResourceContainerGroup,ResourceContainer> model)
	{
		this.model=model;
	}

	
	
	
	protected JButton deleteButton= new JButton(ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));
	protected JButton saveButton= new JButton(Language.get("ALERTS_SAVE"));
protected MonitoringSwitch activeButton;

	protected JLabel activeLabel;
	
	private TreeNodeFilterProcessor selectedFilterProcessor;

	/**
	 * Dispatches by event source; any other AbstractButton is taken to be a view switch button and
	 * handed to handleViewSwitch.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		if (multipleSelection==null)
		{
			if (e.getSource()==saveButton)
			{
				saveAlert();
			}
			else if (e.getSource()==activeButton)
			{
				activeToggled();
			}
			else
			if (e.getSource()==deleteButton)
			{
				deleteAlert();
			}
			else
				if (e.getSource() instanceof AbstractButton)
				{
					handleViewSwitch((AbstractButton)e.getSource());
				} 
		}
	}


	/**
	 * Asks for confirmation in a glass dialog over the window of rootComponent, quoting the alert
	 * name; cancel leaves everything untouched.
	 */
	public void deleteAlert()
	{
		boolean isOK=SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
				Language.get("ALERT_DELETE_ENTIRE_MSG",new Object[] {"'"+alert.getName().getName()+"'"}),
				Language.get("ALERT_DELETE_ENTIRE"),
				ImageLoader.getImageIcon("images/svg/general/trash.svg,48"),
				Language.get("DELETE"),
				Language.get("CANCEL")
				);
		if (!isOK)
			return;
		Runnable task =new Runnable()
		{
			public void run()
			{
				model.removeElements(new ResourceContainer[] {alert});
			}
		};
		// The model removal is moved off the event dispatch thread so the UI is not blocked, and
		// runs inline when already on another thread; either way the panel is cleared and the
		// listener told right away, without waiting for the removal to finish.
		if (SwingUtilities.isEventDispatchThread())
		{
			new Thread(task).start();
		}
		else
		{
			task.run();
		}
		// initUIWithNoSelection does not reset the alert field, so the listener still receives the
		// deleted alert.
		initUIWithNoSelection();
		alertPanelListener.alertDeleted(alert);
	}
	/**
	 * Relabels the switch to match its new state and then saves, so the active flag reaches the
	 * listener at once.
	 */
	public void activeToggled()
	{
		if (activeButton.isSelected())
			activeLabel.setText(Language.get("ALERTS_ACTIVE"));
		else
			activeLabel.setText(Language.get("ALERTS_INACTIVE"));
		boolean save=true;
		if (save)
			saveAlert();
		else
			activeButton.setSelected(!activeButton.isSelected());
	}
	/**
	 * The switch state is copied only into alerts that support an active flag; other containers
	 * reach alertUpdated unchanged.
	 */
	public void saveAlert()
	{
		if (alert instanceof ActionableResourceContainer)
		((ActionableResourceContainer)alert).setActive(activeButton.isSelected());
		if (!AUTO_APPLY)
		saveButton.setEnabled(false);
		alertPanelListener.alertUpdated(alert);
	}
	/**
	 * Called when an edit is made in the single-alert view; either saves at once or only enables
	 * the save button, depending on AUTO_APPLY.
	 */
	public void alertModified()
	{
		if (AUTO_APPLY)
			saveAlert();
		else
			saveButton.setEnabled(true);
	}


	/**
	 * Builds the right side of the bar in order: switch, state label, delete and, only when
	 * AUTO_APPLY is false, save; this panel listens to all three buttons.
	 */
	protected void initButtonBar()
	{
		super.initButtonBar();

		activeButton=new MonitoringSwitch();
		activeButton.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);

		// The label reports as preferred width the wider of the two state texts plus a trailing
		// space, so switching between active and inactive does not shift the bar layout.
		activeLabel=new JLabel(Language.get("ALERTS_INACTIVE")) 
		{

			JLabel x1=new JLabel(Language.get("ALERTS_ACTIVE")+" ");
			JLabel x2=new JLabel(Language.get("ALERTS_INACTIVE")+" ");
			public Dimension getPreferredSize() 
			{
				Dimension d=super.getPreferredSize();
				d.width=Math.max(x1.getPreferredSize().width, x2.getPreferredSize().width);
				return d;
			}
		};

		initViewButtons(null);		SHButtonUI.makeButtonBlue(saveButton);
		buttonBarRight.add(activeButton);
		buttonBarRight.add(activeLabel);
		buttonBarRight.add(deleteButton);
		if (!AUTO_APPLY)
		buttonBarRight.add(saveButton);
		deleteButton.setToolTipText(Language.get("SERVER_EVENT_DELETE_TOOLTIP"));
		deleteButton.addActionListener(this);
		saveButton.addActionListener(this);
		activeButton.addActionListener(this);
		SwingUtil.setHeight(saveButton, getButtonHeight());
		SwingUtil.setHeight(deleteButton, getButtonHeight());
		saveButton.setEnabled(false);
	}

	
	
	



	/**
	 * The multi-selection panel is created once after the superclass UI and reused for every
	 * multi-selection.
	 */
	protected void initUI()
	{
		super.initUI();
		contentMultiple= new AlertsAdvancedPanel(alertPanelListener);
	}

	/**
	 * Casts the selection to AlertSelection, so callers must pass that subtype; clearing the
	 * single selection makes the next single selection load in full.
	 */
	public void initUIForMultipleMachines(TreeSelection<ResourceContainerGroup, ResourceContainer> selection)
	{
		this.selection=null;
		multipleSelection=(AlertSelection) selection;

		contentMultiple.initSelectedMachines(multipleSelection);
		setCoreComponent(contentMultiple);
		rootComponent.repaint();
		if (!AUTO_APPLY)
		saveButton.setEnabled(false);
	}


	/**
	 * True only when both selections exist, both have a first element and those elements share an
	 * ID; any null along the way counts as not selected.
	 */
	private boolean isAlreadySelected( TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup newSelection)
	{
		if (selection==null)
			return false;
		if (newSelection==null)
			return false;
		
		ResourceContainer current=selection.getFirstMachine();
		ResourceContainer newMachine=newSelection.getFirstMachine();
		if (current==null || newMachine==null)
			return false;
		if (current.getID().equals(newMachine.getID()))
			return true;
		return false;
	}

	/**
	 * Maps a grid cell to a child index in row-major order: with width 3, row 2 column 1 gives
	 * 2*3+1 = 7; returns null when the panel has no child at that index.
	 */
	public JComponent getChild(JPanel parent,int row,int column,int width)
	{
		int index=row*width+column;
		if (index>=parent.getComponentCount())
			return null;
		return (JComponent) parent.getComponent(index);
	}

	/**
	 * Shows an empty panel and clears both selections, but leaves alert and parentGroup as they
	 * were.
	 */
	public void initUIWithNoSelection()
	{
		selection=null;
		multipleSelection=null;
		setCoreComponent(new JPanel());
	}

	public void initUIWithSingleMachine(TreeSelection<ResourceContainerGroup, ResourceContainer>.SelectedGroup selection)
	{
		// A new selection object for the element already shown is ignored, so the editor is not
		// rebuilt; passing the same object again, as machinesChanged does, falls through to a
		// reload.
		if (selection!=this.selection && isAlreadySelected(selection))
			return;	 

		if (this.selection!=null)
		{
			if (selection!=null)
			{
				ResourceContainer alert=selection.getFirstMachine();
				ResourceContainer thisAlert=this.selection.getFirstMachine();

				// While unsaved changes are pending (save button enabled), a reload of the same
				// element is skipped so outside updates do not overwrite the edits.
				if (alert!=null && thisAlert!=null && alert.getID().equals(thisAlert.getID()))
				{
					if (saveButton.isEnabled()) return;
				}
			}
		}

		this.selection=selection;
		this.multipleSelection=null;

		if (selection==null)
			this.alert=null;
		else
		{
			this.alert=selection.getFirstMachine();
			// parentGroup keeps its value from the last non-null selection.
			this.parentGroup=selection.group;
		}
		saveButton.setEnabled(false);
		
		
		
		if (alert==null)
		{
			setCoreComponent(new JPanel());
			return;
		}
		if (!containerSingle.isVisible())
			containerSingle.setVisible(true);
		setCoreComponent(containerSingle);
		initUIForSingleAlert(this.alert);
		rootComponent.repaint();
		saveButton.setEnabled(false);
	}

	boolean unavailableView=false;
	
	private ResourceContainer alertToEdit;
	private ResourceContainerGroup alertGroupToEdit;

	
	/**
	 * Loads only the active state; an alert that is not an ActionableResourceContainer leaves the
	 * switch where it was, and the label follows the switch.
	 */
	protected void initUIForSingleAlert(ResourceContainer alert) 
	{
		if (alert instanceof ActionableResourceContainer)
			activeButton.setSelected(((ActionableResourceContainer)alert).isActive());
		if (activeButton.isSelected())
			
			activeLabel.setText(Language.get("ALERTS_ACTIVE"));
			else
			activeLabel.setText(Language.get("ALERTS_INACTIVE"));
	}
	
	/**
	 * Replaces the child of rootComponent only when it differs from the current one, so passing
	 * the panel already shown causes no relayout; a fresh JPanel always differs.
	 */
	private void setCoreComponent(JPanel newComponent)
	{
		if (rootComponent.getComponentCount()==0 || rootComponent.getComponent(0)!=newComponent)
		{
			rootComponent.removeAll();
			rootComponent.add(newComponent);
			rootComponent.revalidate();
		}
	}
	
	/**
	 * Only the first selected group is shown; a null selection clears the view through
	 * initUIWithSingleMachine(null).
	 */
	public void setSelectedAlert(TreeSelection<ResourceContainerGroup, ResourceContainer> selection) 
	{
		if (selection!=null)
			initUIWithSingleMachine(selection.getFirstSelectedGroup());
		else
		{
			initUIWithSingleMachine(null);
		}
	}

	public void setSelectedAlerts(TreeSelection<ResourceContainerGroup, ResourceContainer> selection) 
	{
		if (selection!=null)
		{
			initUIForMultipleMachines(selection);	
		}
		else
		{
			initUIWithSingleMachine(null);
		}
	}

	
	
	
	/**
	 * Group insertions and removals cause no change here.
	 */
	public void groupsRemoved(ResourceContainerGroup parentGroup,ResourceContainerGroup[] removedChildren,int[] removedIndices)
	{
	}

	public void groupsAdded(ResourceContainerGroup parentGroup,ResourceContainerGroup[] insertedChildren,int[] insertedIndices)
	{}



	/**
	 * Reloads the shown alert when it is among the updated elements, matched with equals; inserted
	 * and removed elements are ignored, and pending unsaved edits still block the reload.
	 */
	public void machinesChanged(ResourceContainerGroup parent,ResourceContainer[] inserted, ResourceContainer[] removed,ResourceContainer[] updated,Machine.MachineChanges updateResults)
	{
		if (selection!=null)
		{
			ResourceContainer machine=selection.getFirstMachine();
			if (machine==null)
				return;
			if (updated!=null && updated.length>0)
			{
				for(ResourceContainer m:updated)
				{
					if (m.equals(machine))
					{
						initUIWithSingleMachine(selection);
					}
				}
			}
		}
	}
	
	/**
	 * Records the alert and group when editing starts, so the rename applies to the element being
	 * edited even if the selection changes before the value is committed.
	 */
	@Override
	public void editableLabelStartEdit() 
	{
		this.alertToEdit=alert;
		this.alertGroupToEdit=parentGroup;
	}
	@Override
	public void editableLabelValueSet(String newMachineName) 
	{
		if (alertToEdit!=null)
		{
			// Keeps the group part of the existing name and replaces only the name text.
			MachineName newName=new MachineName(newMachineName, alertToEdit.getName().getGroup());
			alertPanelListener.setElementName(alertGroupToEdit,alertToEdit,newName);
		}
	}
	
	public void setAncestorFilterProcessor(TreeNodeFilterProcessor selectedFilterProcessor)
	{
		this.selectedFilterProcessor=selectedFilterProcessor;
	}

	@Override
	public void filterProcessorChanged() { 
	}
	
	/**
	 * Forwarded to the multi-selection panel, which adds the remove action only with manage-alerts
	 * permission.
	 */
	public void updateUIWithPermissions(TechGroupPermissions permissions)
	{
		contentMultiple.initUIWithPermissions(permissions);
	}
	
}
