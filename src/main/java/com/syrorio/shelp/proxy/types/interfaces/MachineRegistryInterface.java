/*
 * Lookup and message-passing operations over machines keyed by machine name: listing all machines,
 * fetching one or its info, and forwarding a message or activity string.
 */
package com.syrorio.shelp.proxy.types.interfaces;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;

import valriza.message.Message;

public interface MachineRegistryInterface 
{
	public Machine[] getMachineNamesAdvanced();
	
	public void passMachineBigPipeMessage(String machineName, Message message);
	
	public void passMachineBigPipeActivity(String machineName, String activity);
	
	public MachineInfo getMachineInfo(String machineName);
	
	public Machine getMachineByID(String machineName);
}
