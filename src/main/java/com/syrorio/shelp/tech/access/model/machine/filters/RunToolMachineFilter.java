/*
 * Restricts the machine tree to the machines chosen for one toolbox run and supplies the panel
 * that shows each machine's run output. The constructor registers this filter with the
 * ServiceUIListener and builds the inner RunToolMachineUI. That UI keeps one ToolBoxResultWrapper
 * per machine ID, merges status updates and final results into it, and redraws the panel for the
 * selected machine. Its two buttons cancel the run by runID, which setRunID must set beforehand,
 * either for the selected machine or for every listed machine. They then tell the listener to drop
 * that machine or to finish.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.toolbox.ToolBoxStatus;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.toolbox.ToolBoxResultUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Handles filtering machines down to a selected pool and providing a UI for messages.
 */
public class RunToolMachineFilter extends TreeNodeFilterProcessor<MachineGroup,Machine>
{
	private MachineGroup rootGroup;
	/**
	 * This is the same list object passed to the constructor, so removeMachine shrinks the
	 * caller's list too; includes tests membership with equals.
	 */
	private List<Machine> machinesToUpdate;
	private RunToolMachineUI ui;
	private ServiceUIListener listener;
	/**
	 * Stays 0 until setRunID is called, and both cancel actions send whatever value it holds.
	 */
	private long runID;

	public RunToolMachineUI getUi()
	{
		return ui;
	}

	public RunToolMachineFilter(TechClient client, ArrayList<Machine> machines, MachineGroup rootGroup, ServiceUIListener listener, ToolBoxItem item)
	{
		machinesToUpdate = machines;
		this.rootGroup = rootGroup;
		this.listener = listener;

		// The listener learns about this filter before the UI that shares the listener is built.
		listener.setFilterProcessor(this);
		ui = new RunToolMachineUI(client,machines.toArray(new Machine[] {}),listener,item);
	}

	@Override
	public void setRoot(MachineGroup root)
	{
		rootGroup = root;
		// The UI holds the same listener given to the constructor, so both see the new root.
		ui.listener.setRoot(root);
	}

	public void removeMachine(Machine machine)
	{
		machinesToUpdate.remove(machine);
	}

	@Override
	public boolean includes(Machine machine)
	{
		return machinesToUpdate.contains(machine);
	}

	@Override
	public MachineGroup getRoot()
	{
		return rootGroup;
	}

	@Override
	public String getMetadata()
	{
		return "RUNTOOL";
	}

	@Override
	public void saveToXML(StringBuffer xml)
	{
		
	}

	@Override
	public boolean removeIfEmpty()
	{
		return true;
	}

	@Override
	public String getXMLIdentifier()
	{
		return null;
	}

	public void setRunID(long runID)
	{
		this.runID = runID;
	}

	/**
	 * Accumulates status updates and the final result of a toolbox run on one machine.
	 */
	public static class ToolBoxResultWrapper
	{
		public byte statusCode;
		public StringBuffer stdout = new StringBuffer();
		public StringBuffer stderr = new StringBuffer();

		public String launchError;
		public int returnCode;

		@Override
		public String toString()
		{
			return "ToolBoxStatus Status:"+statusCode+" Error:"+launchError+" Return:"+returnCode+" Std:"+stdout.length()+"/"+stderr.length();
		}

		public void updateStatus(ToolBoxStatus status)
		{
			// The status code only rises: with 2 stored, an update of 1 leaves 2 and an update of
			// 3 makes it 3.
			if (status.statusCode>statusCode)
				statusCode = status.statusCode;

			// Output chunks are appended, so stdout and stderr hold everything received so far,
			// not just the latest update.
			if (status.stdout!=null)
				stdout.append(status.stdout);

			if (status.stderr!=null)
				stderr.append(status.stderr);

			if (status.error!=null)
				launchError = status.error;
		}

		public void updateStatus(ToolBoxResult result)
		{
			// The final result overwrites the return code, appends its output after the status
			// chunks and replaces any earlier launch error.
			returnCode = result.returnCode;

			if (result.stdout!=null)
				stdout.append(result.stdout);

			if (result.stderr!=null)
				stderr.append(result.stderr);

			if (result.preLaunchError!=null)
				launchError = result.preLaunchError;
		}

	}
	
	public class RunToolMachineUI implements ActionListener
	{
		private final TechClient client;
		/**
		 * Keyed by machine ID and guarded by its own lock in getResultsWrapperFor.
		 */
		private final HashMap<String,ToolBoxResultWrapper> machineIDToResultMap = new HashMap<String,RunToolMachineFilter.ToolBoxResultWrapper>();
		
		private final ToolBoxItem item;
		private ServiceUIListener listener;
		
		private JPanel rootComponent = new JPanel();
		private ToolBoxResultUI resultsUI;
		private JButton clearThisMachine = new JButton();
		private JButton clearAllResults = new JButton();
		private Machine selectedMachine;
		
		
		public RunToolMachineUI(TechClient client,Machine[] array,ServiceUIListener listener,ToolBoxItem item)
		{
			super();
			
			this.listener=listener;
			this.client=client;
			this.item=item;
			initUI();
		}
		
		private ToolBoxResultWrapper getResultsWrapperFor(Machine machine)
		{
			// Wrappers are created on first use, so a machine has one as soon as any status or
			// result arrives; a null machine yields null.
			synchronized(machineIDToResultMap)
			{
				if (machine == null)
					return null;
				
				ToolBoxResultWrapper result = machineIDToResultMap.get(machine.getID());
				if (result==null)
				{
					result = new  ToolBoxResultWrapper();
					machineIDToResultMap.put(machine.getID(), result);
				}
				return result;
			}
		}
		
		private void initUI()
		{
			resultsUI = new ToolBoxResultUI(item);
			
			clearThisMachine.setText(Language.get("TOOLBOX_CLEAR_MACHINE"));
			clearAllResults.setText(Language.get("TOOLBOX_CLEAR_ALL_RESULTS"));
			
			clearThisMachine.addActionListener(this);
			clearAllResults.addActionListener(this);
			
			GbPanel buttonPanel = new GbPanel(new ScaledInsets(3,3,3,3));		

			buttonPanel.add(clearThisMachine,0,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE);		
			buttonPanel.add(clearAllResults,1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);		
			
			rootComponent.setLayout(new BorderLayout());
			rootComponent.add(resultsUI.rootComponent, BorderLayout.CENTER);
			rootComponent.add(buttonPanel, BorderLayout.SOUTH);
			
			SwingUtil.setSizesToWidest(clearThisMachine,clearAllResults);
		}

		public JPanel getRootComponent()
		{
			return rootComponent;
		}
		
		public void setSelectedMachines(Machine[] machines)
		{
			// Only the first selected machine is shown, so the array must hold at least one
			// machine; a machine with no updates yet passes null to the results view.
			selectedMachine = machines[0];

			// Reload next result.
			reloadResult(machineIDToResultMap.get(selectedMachine.getID()));
		}

		public void setResult(Machine machine,ToolBoxResult result)
		{
			// The machine must be non-null here, because a null machine gives a null wrapper.
			ToolBoxResultWrapper resultWrapper = getResultsWrapperFor(machine);
			resultWrapper.updateStatus(result);
			
			// Updates for other machines are only stored; they appear when that machine is
			// selected.
			if (selectedMachine != null && selectedMachine.equals(machine))
				reloadResult(resultWrapper);			
		}
		
		public void updateStatus(Machine machine,ToolBoxStatus statusUpdate)
		{	
			if (machine==null)
				return;
			
			ToolBoxResultWrapper resultWrapper = getResultsWrapperFor(machine);
			
			if (resultWrapper != null)
			{
				resultWrapper.updateStatus(statusUpdate);
				if (selectedMachine != null && selectedMachine.equals(machine))
					reloadResult(resultWrapper);
			}

		}

		private void reloadResult(ToolBoxResultWrapper resultWrapper)
		{
			resultsUI.load(resultWrapper);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Only the two buttons register this listener, so the else branch is the clear-all
			// button.
			if (e.getSource() == clearThisMachine)
			{
				// Cancel the run on the selected machine only.
				try
				{
					System.out.println("[RunToolMachineFilter] Cancelling run to "+selectedMachine+" with "+runID);
					client.cancelToolboxRun(new Machine[] { selectedMachine }, runID, 1);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
					
				// The machine is removed from the listener's list even if the cancel call threw.
				listener.removeMachineFromList(selectedMachine);
			}
			else
			{
				// Clear them ALL.
				try
				{
					System.out.println("[RunToolMachineFilter] Cancelling run to "+machinesToUpdate.size()+" machines with "+runID);
					// Cancels for the machines still listed, which excludes any already cleared
					// one by one; finish is then called whatever the outcome.
					client.cancelToolboxRun(machinesToUpdate.toArray(new Machine[] {}), runID, 1);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
					
				listener.finish();
			}
		}

	}
}
