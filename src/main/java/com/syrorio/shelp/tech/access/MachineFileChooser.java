/*
 * Lets the user pick a file or folder on a remote machine and returns its path, or null on cancel.
 * For several machines, a dialog first asks which machine, listed by group and name, then opens a
 * remote file browser for it.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.mdupload.fs.FSPane;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;

public class MachineFileChooser {
	
	FSPane fsPanel = new FSPane(true);
	
	public static String launchMachineFileChooser(RootPaneContainer rpc, com.syrorio.shelp.proxy.types.Machine[] machines, TechClient tc){
		SimpleMachineGroupList groupList = new SimpleMachineGroupList(); 
		ArrayList<String[]> groupsToShow = new ArrayList<String[]>(); 
		ArrayList<String> machineNames = new ArrayList<String>();
		for(Machine m: machines) {
			groupsToShow.add(m.getName().getGroup());
			machineNames.add(m.getName().getName());
		}
		groupList.setGroupsToShow(groupsToShow, machineNames, null);
		groupList.getRootComponent().setPreferredSize(new Dimension(500, 300));
			// The value 0 is JOptionPane.OK_OPTION. The chosen name is matched against each
			// machine's name string; when no machine matches, the method returns null.
			if(0 == JOptionPane.showConfirmDialog(rpc.getRootPane(), groupList.getRootComponent(),
					Language.get("MACHINE_FILE_CHOOSE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
				String selectedMachine = groupList.getSelection();
				for(Machine machine: machines) {
					if(machine.getMachineName().toString().equals(selectedMachine)) {
						return launchMachineFileChooser(rpc, machine, tc, false);
					}
				}
			}
		return null;
	}
	
	
	/**
	 * The glass flag chooses between the glass-pane confirm dialog and a standard option pane.
	 * Either way, a confirmed dialog returns the selected file or folder path.
	 */
	public static String launchMachineFileChooser(RootPaneContainer rpc, com.syrorio.shelp.proxy.types.Machine machine, TechClient tc, boolean glass){

			FSPane fsPanel = new FSPane(true);
		 	fsPanel.setPreferredSize(new Dimension(500,300));
			fsPanel.setRemoteOS(machine.getOsBaseType());
			fsPanel.initUI(rpc, new TechClientFS(tc, machine.getMachineID()), null, null);
			if(glass) {
				if(SHGlassOptionPane.showConfirmDialog(rpc, fsPanel, Language.get("MACHINE_FILE_CHOOSE"), Language.get("ACCEPT"))) {
				return fsPanel.getSelectedFileOrFolder(true);
				} 
			} else {
				if(0 == JOptionPane.showConfirmDialog(rpc.getRootPane(), fsPanel,
						Language.get("MACHINE_FILE_CHOOSE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)){
					return fsPanel.getSelectedFileOrFolder(true);
				}
			}
		return null;
	}

}
