/*
 * Adapts the toolbox UI into a popup menu for choosing a tool. runItem hides the menu and passes
 * the item, with the inherited session count, to the subclass hook runToolBoxItem. The save,
 * synchronisation and shared-group methods do nothing or return null. The static helpers build the
 * operating system code arrays passed to the constructor, using 0 for Windows, 1 for macOS and 2
 * for Linux.
 */
package com.syrorio.shelp.tech.utils.tools;

import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.properties.ToolBoxPropertiesPanel;
import com.syrorio.shelp.tech.toolbox.ToolBoxUI;

import javax.swing.JPopupMenu;

public abstract class AbstractToolPopup extends ToolBoxUI {

	protected JPopupMenu menu;

	protected AbstractToolPopup(JPopupMenu menu, int machineCount, int[] operatingSystemsIncluded) {
		super(false, operatingSystemsIncluded, machineCount);
		this.menu = menu;
	}

	public void performSave() {
	}

	public void synchroniseResources(ToolBoxUI ui, ToolBoxItem item,
			ToolBoxPropertiesPanel.SyncCancelledListener syncCancelledListener) {

	}

	public void synchroniseResourcesAndBlock(ToolBox toolBox, ToolBoxItem item,
			ToolBoxPropertiesPanel.SyncCancelledListener listener) {

	}

	public ToolBoxGroup[] getSharedToolboxGroups() {
		return null;
	}

	public RunToolMachineFilter.ToolBoxResultWrapper runItem(ToolBoxItem item) {
		// The popup is closed before the item is handed on. The null return gives callers no
		// result wrapper from this path.
		menu.setVisible(false);
		System.out.println("[PickAToolPopup] Tool selected for execution " + item);
		int sessionsToUse = getSessionsToUse();
		runToolBoxItem(item, sessionsToUse);
		return null;
	}

	public abstract void runToolBoxItem(ToolBoxItem item, int sessionsToUse);

	/**
	 * Gets the supported os's a tool needs to run on in relation to a machine
	 *
	 * @param m machine in question
	 */
	public static int[] getOSFor(Machine m) {
		int[] x = new int[1];
		if(m.getOsBaseType() == 0) {
			x[0] = 0;
		}
		if(m.getOsBaseType() == 1) {
			x[0] = 1;
		}
		if(m.getOsBaseType() == 2) {
			x[0] = 2;
		}
		return x;
	}

	public static int[] getForAllOS() {
		return new int[]{
			0, 1, 2
		};
	}

	/**
	 * A first pass counts the platforms with at least one machine so the array can be sized
	 * exactly, and a second pass fills in their codes in ascending order. With onlyOnline the
	 * online counts are read, otherwise the totals. For example, 3 Windows, 0 macOS and 1 Linux
	 * gives {0, 2}, and an empty selection gives an empty array.
	 */
	public static int[] getOSFor(MachineSelection ms, boolean onlyOnline) {
		int c = 0;
		if(onlyOnline) {
			if(ms.windows > 0) {
				c++;
			}
			if(ms.osx > 0) {
				c++;
			}
			if(ms.linux > 0) {
				c++;
			}
		} else {
			if(ms.getTotalWindows() > 0) {
				c++;
			}
			if(ms.getTotalMacos() > 0) {
				c++;
			}
			if(ms.getTotalLinux() > 0) {
				c++;
			}
		}
		int[] x = new int[c];
		c = 0;
		if(onlyOnline) {
			if(ms.windows > 0) {
				x[c++] = 0;
			}
			if(ms.osx > 0) {
				x[c++] = 1;
			}
			if(ms.linux > 0) {
				x[c++] = 2;
			}
		} else {
			if(ms.getTotalWindows() > 0) {
				x[c++] = 0;
			}
			if(ms.getTotalMacos() > 0) {
				x[c++] = 1;
			}
			if(ms.getTotalLinux() > 0) {
				x[c++] = 2;
			}
		}
		return x;
	}
}
