/*
 * Builds a one-row panel with a title label, a summary of the picked machines and groups, and a
 * button that opens a picker tree in a dialog. The panel and its MachinePickerTree share one
 * SimpleMachineFilter. The tree writes pick states into that filter, and after the dialog returns,
 * showPickerDialog reads the filter's nodes back into the selected lists through the machine tree
 * model. It then refreshes the label and notifies the listener. setMachineTreeModel must be called
 * before the button is used, because both the readback and getSelectedMachinesIDs look entries up
 * in that model.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.utils.filters.simplemachinemodel.MachineGroupNode;
import com.syrorio.shelp.tech.utils.filters.simplemachinemodel.MachineNode;
import com.syrorio.shelp.tech.utils.filters.simplemachinemodel.SimpleMachineNode;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class MachinesPickerPanel
{
	/**
	 * Called with a null event after each picker dialog closes; may be null, in which case no one
	 * is notified.
	 */
	private final ActionListener listener;

	private MachineTreeModel machineTreeModel;
	private String pickerTitle;
	/**
	 * Grey suffix appended to the title while the filter holds no includes.
	 */
	private final String pickerEmptyText;
	private GbPanel rootComponent = new ColorPropagatingGBPanel();

	private MachinePickerTree pickerTree;

	private JLabel notifyLabel;
	private JButton pickMachineButton;

	private MachinesSummaryLabel machinesSummaryLabel;
	/**
	 * Shown beside the title only while nothing is included; setTitleIcon also blanks the title
	 * text so the icon stands in for it.
	 */
	private Icon titleIcon;

	/**
	 * Both lists are rebuilt from the filter after every dialog; groups stay as groups here and
	 * are expanded only in getSelectedMachinesIDs.
	 */
	private ArrayList<Machine> selectedMachines = new ArrayList<Machine>();
	private ArrayList<MachineGroup> selectedGroups = new ArrayList<MachineGroup>();

   /**
    * The same instance is handed to pickerTree, so states toggled in the tree are what
    * showPickerDialog iterates.
    */
   private SimpleMachineFilter filter;

	public MachinesPickerPanel(boolean oneLine, String pickerTitle,
         String pickerEmptyText, ActionListener listener)
	{
	   this.filter = new SimpleMachineFilter();
		this.pickerTitle = pickerTitle;
		this.pickerEmptyText = pickerEmptyText;
		this.listener = listener;
      // allowPicking true gives the tree click toggling and a search field; threeState false makes
      // each entry a plain include-or-nothing checkbox.
      this.pickerTree = new MachinePickerTree(filter, true, false);
		initUI(oneLine);
	}


	/**
	 * Sets the MachineTreeModel the machines and groups are picked from.
	 */
	public void setMachineTreeModel(MachineTreeModel model)
	{
	   this.machineTreeModel = model;
	   this.pickerTree.setMachineTreeModel(model);
	}

	public JPanel getRootComponent()
	{
		return rootComponent;
	}

	private void initUI(boolean oneLine)
	{
		machinesSummaryLabel = new MachinesSummaryLabel(oneLine, 5);
		machinesSummaryLabel.setTagColor(SHStyle.PANEL_BACKGROUND_BLUE_LIGHTER);

		notifyLabel = new JLabel(pickerTitle);
		notifyLabel.setIconTextGap(QuaneVikLookAndFeel.scale(15));

		pickMachineButton = new JButton(Language.get("PICK_MACHINES_OR_GROUPS"));
		pickMachineButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showPickerDialog();
			}
		});

      rootComponent.add(notifyLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(8, 0, 0, 3));

		rootComponent.add(machinesSummaryLabel.getRootComponent(), 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH);
		rootComponent.add(pickMachineButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new ScaledInsets(5, 3, 0,
				0));
		// Sets the initial title; with a fresh, empty filter this shows the grey empty text.
		updateSummaryLabel();
	}

	public void setEnabled(boolean enabled)
	{
		notifyLabel.setEnabled(enabled);
		machinesSummaryLabel.setEnabled(enabled);
		pickMachineButton.setEnabled(enabled);
	}

	private void updateSummaryLabel()
	{
		machinesSummaryLabel.setPickedMachinesAndGroups(
            selectedMachines.toArray(new Machine[0]),
            selectedGroups.toArray(new MachineGroup[0]));
      // Example: title "Machines" with empty text "(none)" and no includes gives the HTML label
      // "Machines" followed by "(none)" in grey, plus the title icon.
      if(pickerTree.containsIncludes())
      {
         notifyLabel.setIcon(null);
         notifyLabel.setText(pickerTitle);
      }
      else
      {
         notifyLabel.setIcon(titleIcon);
         String str = "<html>" + pickerTitle + " <font color=" + "#626262" + ">"
         + pickerEmptyText;
         notifyLabel.setText(str);
      }
	}

	protected void showPickerDialog()
	{
      pickerTree.showInDialog(SwingUtil.getRootPaneContainer(rootComponent));

      SimpleMachineFilter.SimpleNodeIterator nodeIterator = filter.getNodeIterator();

      // Both lists are cleared first so entries un-picked in the tree disappear from the summary.
      selectedMachines.clear();
      selectedGroups.clear();
      while(nodeIterator.hasNext())
      {
         SimpleMachineNode next = nodeIterator.next();
         if(next instanceof MachineNode)
         {
            // Machine nodes are resolved by their ID against the current tree model.
            selectedMachines.add(machineTreeModel.getElementWithID(((MachineNode)next).machineID));
         }
         else
         {
            // Group nodes are resolved by path; a path that yields no group is dropped instead of
            // adding null.
            MachineGroup group = machineTreeModel.getGroup(((MachineGroupNode) next).getPath(), false);
            if(group != null)
               selectedGroups.add(group);
         }
      }

      updateSummaryLabel();
      if (listener != null)
      {
         // The event is null, so listeners must not read it and should query this panel instead.
         listener.actionPerformed(null);
      }
	}

	public void setBackground(Color background)
	{
		rootComponent.setBackground(background);
		machinesSummaryLabel.setBackground(background);
	}

	public void setTitleIcon(Icon titleIcon)
	{
		this.titleIcon = titleIcon;
		// The title is emptied so only the icon and, when nothing is included, the empty text
		// remain.
		this.pickerTitle = "";
		updateSummaryLabel();
	}

	public int getButtonWidth()
	{
      return pickMachineButton.getPreferredSize().width;
	}

	public void setButtonWidth(int buttonWidth)
	{
		SwingUtil.setWidth(pickMachineButton, buttonWidth);
	}

	public String[] getSelectedMachinesIDs()
	{
		// A set removes duplicates, so a machine picked directly and also inside a picked group
		// yields one ID; the array order is not defined.
		HashSet<String> result = new HashSet<String>();

		for(Machine m : selectedMachines)
		{
		   result.add(m.getID());
		}

		for(MachineGroup group : selectedGroups)
		{
		   // Each picked group contributes every descendant machine from the model, not just its
		   // direct members.
		   for(Machine machine : machineTreeModel.getDescendentElementsArray(group))
		   {
		      result.add(machine.getMachineID());
		   }
		}

		return result.toArray(new String[0]);
	}
}
