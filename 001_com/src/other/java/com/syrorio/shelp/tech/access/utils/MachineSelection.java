/*
 * Tallies statistics over a tree selection of MachineGroup nodes holding Machine elements.
 * addMachineToStats folds one machine into the public counters and the tag counter, while the
 * getters that return arrays walk the machines again on each call. This class only ever increments
 * the counters.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.util.ArrayList;

import utils.swing.components.tags.TagCounter;

public class MachineSelection extends TreeSelection<MachineGroup, Machine> {
	
	/**
	 * Shared instance built with the no-argument constructor, with every counter starting at zero.
	 */
	public static final MachineSelection EMPTY = new MachineSelection();

	/**
	 * Some counters cover online machines only: restart, upgrade, monitoring, scripting, restart
	 * support, remote print support, and the OS counters without a suffix. The rest cover every
	 * machine, or offline machines for the *_offline ones.
	 */
	public int offlineCount = 0;
	public int availableCount = 0;
	public int needRestartCount = 0;
	public int needUpgradeCount = 0;
	public int monitored = 0;
	public int autoUpdating = 0;
	public int condensers = 0;
	public int remoteWorking = 0;
	public int remotePrinting = 0;
	public int queuedStop = 0;
	public int queuedMigrate = 0;
	public int queuedRunTool = 0;	
	public int supportsAutoUpdateCount = 0;
	public int supportMonitoring = 0;
	public int allowsMonitoring = 0;
	public int allowsScripting = 0;
	public int windows = 0;
	public int linux = 0;
	public int osx = 0;
	public int windows_offline = 0;
	public int linux_offline = 0;
	public int osx_offline = 0;
	public int supportsRestartAndReboot = 0;
	public int supportsRemotePrint = 0;

	public TagCounter tagCounter = new TagCounter();

	@Override
	protected Machine[] initElementArray(int size) {
		// Gives the superclass a Machine-typed array of the requested size.
		return new Machine[size];
	}

	public Machine[] getAvailableMachines() {
		ArrayList<Machine> availMachines = new ArrayList<Machine>();
		for (Machine m : this) {
			if (m.isAvailable()) {
				availMachines.add(m);
			}
		}

		return availMachines.toArray(new Machine[0]);
	}
	
	/**
	 * The online flag picks which side of availability to keep: true returns available machines
	 * that allow scripting, and false returns unavailable ones that allow scripting.
	 */
	public Machine[] getScriptableMachines(boolean online) {
		ArrayList<Machine> availMachines = new ArrayList<Machine>();
		for (Machine m : this) {
			if (m.allowScripting() && online == m.isAvailable()) {
				availMachines.add(m);
			}
		}

		return availMachines.toArray(new Machine[0]);
	}

	public Machine[] getOfflineMachines() {
		ArrayList<Machine> unavailMachines = new ArrayList<Machine>();
		for (Machine m : this) {
			if (!m.isAvailable()) {
				unavailMachines.add(m);
			}
		}

		return unavailMachines.toArray(new Machine[0]);
	}
	
	/**
	 * Passing false returns the machines that are not auto-updating, so the two calls together
	 * split the selection in two.
	 */
	public Machine[] getMachinesAutoUpdating(boolean autoUpdating) {
		ArrayList<Machine> autoUpdatingMachines = new ArrayList<Machine>();
		for (Machine m : this) {
			if (m.isAutoUpdating() == autoUpdating) {
				autoUpdatingMachines.add(m);
			}
		}
		return autoUpdatingMachines.toArray(new Machine[0]);
	}
	
	/**
	 * Counts machines where canRemotePrint holds, online or not, unlike supportsRemotePrint, which
	 * counts online machines only.
	 */
	public int getRemotePrintingCount() {
		return remotePrinting;
	}
	
	/**
	 * Includes offline machines, so its length can exceed needUpgradeCount, which counts online
	 * machines only and skips those that already need a restart.
	 */
	public Machine[] getUpgradeMachines() {
		ArrayList<Machine> upgradeMachines = new ArrayList<Machine>();
		for (Machine m : this) {
			if (m.needsUpgrading()) {
				upgradeMachines.add(m);
			}
		}
		return upgradeMachines.toArray(new Machine[0]);
	}

	protected void addMachineToStats(Machine m) {
		super.addMachineToStats(m);

		// TODO these could be grouped up into tests ie
		// "statTest" and "addToStatTests"
		if (m.isAvailable()) {
			availableCount++;

			// Restart takes precedence, so a machine needing both a restart and an upgrade adds
			// only to needRestartCount.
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
			if(m.supportsRemotePrinting()) {
				supportsRemotePrint++;
			}
			// Monitoring and scripting permissions are counted only for machines that support
			// monitoring, so allowsScripting never exceeds supportMonitoring.
			if (m.supportsMonitoring()) {
				supportMonitoring++;

				if (m.allowMonitoring()) {
					allowsMonitoring++;
				}

				if (m.allowScripting()) {
					allowsScripting++;
				}
			}

			// Windows is checked first, then Linux, then Mac, so a machine adds to at most one OS
			// counter, and one matching none adds to no OS counter.
			if (m.isWindows()) {
				windows++;
			} else if (m.isLinux()) {
				linux++;
			} else if (m.isMac()) {
				osx++;
			}
		} else {
			offlineCount++;
			
			if (m.isWindows()) {
				windows_offline++;
			} else if (m.isLinux()) {
				linux_offline++;
			} else if (m.isMac()) {
				osx_offline++;
			}
		}
		if(m.supportsAutoUpdating()) {
			supportsAutoUpdateCount++;
		}
		if(m.isAutoUpdating()) {
			autoUpdating++;
		}
		if (m.isRemoteWorking()) {
			remoteWorking++;
		}
		if (m.canRemotePrint()) {
			remotePrinting++;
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
		if (m.isCondenser()) {
			condensers++;
		}

		MachineInfo info = m.getMachineInfo();

		// Machines without info add no tags.
		if (info != null) {
			int[] ids = info.getTagUUIDs();
			tagCounter.addTags(ids);
		}
	}
	
	/**
	 * Adds the online and offline counters, e.g. 4 online and 2 offline Windows machines give 6.
	 */
	public int getTotalWindows() {
		return this.windows + this.windows_offline;
	}
	
	public int getTotalLinux() {
		return this.linux + this.linux_offline;
	}
	
	
	public int getTotalMacos() {
		return this.osx + this.osx_offline;
	}
	
}
