package com.syrorio.shelp.proxy.types.interfaces;

import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;

import utils.message.Message;

/**
 * Registry lookups keyed by machine ID string.
 */
public interface MachineRegistryInterface {

	public abstract Machine[] getMachineNamesAdvanced();

	public abstract void passMachineBigPipeMessage(String machineID,
			Message message);

	public abstract void passMachineBigPipeActivity(String machineID,
			String activity);

	/**
	 * Callers of getMachineByID must handle null for a machine that is no longer present.
	 */
	public abstract MachineInfo getMachineInfo(String machineID);

	/**
	 * returns a machine object, or null if doesn't exist anymore
	 */
	public abstract Machine getMachineByID(String machineID);

	public abstract String getFirstMachineIdMatchingFilter(String filter);

	/**
	 * using the given technician user - return the machine visible groups within
	 * that merger group
	 * @param technician
	 * @param mergerGroup
	 */
	public abstract String[][] getMachineGroupList(TechUser technician,MergedTechGroup mergerGroup);

}
