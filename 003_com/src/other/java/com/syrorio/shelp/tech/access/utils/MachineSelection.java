/*
 * Extends a tree selection of machine groups and machines with running counters, which the
 * overridden addMachineToStats and removeMachineFromStats hooks keep up to date. It also has
 * filters that scan the current members into Machine arrays. The two hooks test exactly the same
 * conditions, so a machine's flags must not change between its add and its remove, or the counters
 * drift. Online machines feed the availability, restart/upgrade, monitoring and per-OS counts.
 * Offline machines feed only the offline and per-OS offline counts, and the queue and auto-update
 * counts apply to both.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.util.ArrayList;

public class MachineSelection extends TreeSelection<MachineGroup, Machine>{
	
	public static final MachineSelection EMPTY=new MachineSelection();
	
	/**
	 * These are public fields kept in step only by the two stats hooks. offlineCount plus
	 * availableCount equals the number of machines added minus the number removed.
	 */
	public int offlineCount=0;
	public int availableCount;
	public int needRestartCount;
	public int needUpgradeCount;
	public int monitored;
	public int autoUpdating;
	public int queuedStop;
	public int queuedMigrate;
	public int queuedRunTool;
	public int supportsAutoUpdateCount;
	public int supportMonitoring;
	public int allowsMonitoring;
	public int allowsScripting;
	public int windows;
	public int linux;
	public int osx;
	public int windows_offline;
	public int linux_offline;
	public int osx_offline;
	public int supportsRestartAndReboot;
	
	
	/**
	 * Gives the generic base class a Machine[] of the requested size, because generic code cannot
	 * allocate an array of its element type directly.
	 */
	@Override
	protected Machine[] initElementArray(int size) {
		return new Machine[size];
	}

	public Machine[] getAvailableMachines() {
		ArrayList<Machine> computerAL=new ArrayList<>();
		for (Machine element : this) {
			if (element.isAvailable()) {
				computerAL.add(element);
			}
		}
		return computerAL.toArray(new Machine[0]);
	}
	
	/**
	 * Keeps machines that allow scripting and whose availability equals online: true returns
	 * online scriptable machines, false returns offline ones. Unlike the allowsScripting counter,
	 * there is no supportsMonitoring check here.
	 */
	public Machine[] getScriptableMachines(boolean online) {
		ArrayList<Machine> computerAL=new ArrayList<>();
		for (Machine element : this) {
			if (element.allowScripting()) {
				if (online==element.isAvailable()) {
					computerAL.add(element);	
				}
			}
		}
		return computerAL.toArray(new Machine[0]);
	}

	public Machine[] getOfflineMachines() {
		ArrayList<Machine> computerAL=new ArrayList<>();
		for (Machine element : this) {
			if (!element.isAvailable()) {
				computerAL.add(element);
			} 
		}
		return computerAL.toArray(new Machine[0]);
	}
	
	/**
	 * Returns the machines whose auto-update flag equals is, so false returns every machine that
	 * is not auto-updating.
	 */
	public Machine[] getMachinesAutoUpdating(boolean is) {
		ArrayList<Machine> computerAL=new ArrayList<>();
		for (Machine element : this) {
			if (element.isAutoUpdating()==is) {
				computerAL.add(element);
			} 
		}
		return computerAL.toArray(new Machine[0]);
	}
	
	public int getAutoUpdatingCount() {
		return autoUpdating;
	}
	
	public Machine[] getUpgradeMachines() {
		ArrayList<Machine> computerAL=new ArrayList<>();
		for (Machine element : this) {
			if (element.needsUpgrading()) {
				computerAL.add(element);
			} 
		}
		return computerAL.toArray(new Machine[0]);
	}
	
	// OS base types: 0 = Windows, 2 = Linux, 1 = macOS
	@Override
	protected void addMachineToStats(Machine m) {
		super.addMachineToStats(m);
		if (m.isAvailable()) {
			availableCount++;
		
			// Restart takes precedence. A machine that needs both a restart and an upgrade counts
			// only toward needRestartCount, while getUpgradeMachines still includes it, along with
			// offline machines.
			if (m.needsRestarting()) {
				needRestartCount++;
			} else if (m.needsUpgrading()) {
				needUpgradeCount++;	
			}
			if (m.isMonitored()) {
				monitored++;
			}
			if (m.supportsRestartAndReboot()) {
				supportsRestartAndReboot++;	
			}
			// allowsMonitoring and allowsScripting are counted only among online machines that
			// support monitoring.
			if (m.supportsMonitoring()) {
				supportMonitoring++;
				if (m.allowMonitoring()) {
					allowsMonitoring++;	
				}
				if (m.allowScripting()) {
					allowsScripting++;	
				}
			}
			
			// Any other OS base type value is not counted, so windows+linux+osx can be less than
			// availableCount.
			if (m.getOsBaseType()==0) {
				windows++;
			} else if (m.getOsBaseType()==2) {
				linux++;
			} else if (m.getOsBaseType()==1) {
				osx++;
			} 
		} else {
			offlineCount++;
			if (m.getOsBaseType()==0) {
				windows_offline++;
			} else if (m.getOsBaseType()==2) {
				linux_offline++;
			} else if (m.getOsBaseType()==1) {
				osx_offline++;	
			}
		}
		// From here on the counters apply whether the machine is online or offline.
		if (m.supportsAutoUpdating()) {
			supportsAutoUpdateCount++;	
		}
		if (m.isAutoUpdating()) {
			autoUpdating++;
		}
		if (m.hasMigrateQueued()) {
			queuedMigrate++;
		}
		if (m.hasRunToolQueued()) {
			queuedRunTool++;	
		}
		if (m.hasStopQueued()) {
			queuedStop++;
		}
	}

	@Override
	protected void removeMachineFromStats(Machine m) {
		// Mirrors addMachineToStats branch for branch, so each decrement undoes the increment made
		// for the same machine state.
		super.removeMachineFromStats(m);
		if (m.isAvailable()) {
			availableCount--;
		
			if (m.needsRestarting()) {
				needRestartCount--;
			} else if (m.needsUpgrading()) {
				needUpgradeCount--;	
			}
			if (m.isMonitored()) {
				monitored--;
			}
			if (m.supportsRestartAndReboot()) {
				supportsRestartAndReboot--;	
			}
			if (m.supportsMonitoring()) {
				supportMonitoring--;
				if (m.allowMonitoring()) {
					allowsMonitoring--;	
				}
				if (m.allowScripting()) {
					allowsScripting--;	
				}
			}
			
			if (m.getOsBaseType()==0) {
				windows--;
			} else if (m.getOsBaseType()==2) {
				linux--;
			} else if (m.getOsBaseType()==1) {
				osx--;
			} 
		} else {
			offlineCount--;
			if (m.getOsBaseType()==0) {
				windows_offline--;
			} else if (m.getOsBaseType()==2) {
				linux_offline--;
			} else if (m.getOsBaseType()==1) {
				osx_offline--;	
			}
		}
		if (m.supportsAutoUpdating()) {
			supportsAutoUpdateCount--;	
		}
		if (m.isAutoUpdating()) {
			autoUpdating--;
		}
		if (m.hasMigrateQueued()) {
			queuedMigrate--;
		}
		if (m.hasRunToolQueued()) {
			queuedRunTool--;	
		}
		if (m.hasStopQueued()) {
			queuedStop--;
		}
	}
	
	/**
	 * Combines online and offline counts. For example, windows=3 and windows_offline=2 gives 5.
	 */
	public int getTotalWindows() {
		return windows+windows_offline;
	}
	
	public int getTotalLinux() {
		return linux+linux_offline;
	}
	
	public int getTotalMacos() {
		return osx+osx_offline;
	}
}
