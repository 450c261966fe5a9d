/*
 * Delivers lossy messages to a machine through the MachineRegistry rather than over a network
 * socket. A send first queues the message under the machine ID and then asks the registry to have
 * that machine process its lossy messages. Whether delivery is guaranteed is decided by the
 * registry for each machine ID.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.MessageTooLargeException;
import com.syrorio.shelp.proxy.MachineRegistry;

import utils.ddebug.DDLog;
import valriza.message.Message;

public class MachineRegistryLossyTransport implements LossyTransport {
	MachineRegistry registry;
	String machineID;

	public MachineRegistryLossyTransport(MachineRegistry registry, String machineID) {
		this.registry = registry;
		this.machineID = machineID;
	}
	public String toString()
	{
		return "MachineResponder["+machineID+"]";
	}
	public boolean providesGuaranteedDelivery()
	{
		return registry.canProvideGuaranteedDelivery(machineID);
	}
	public void sendMessage(LossyClient client, Message message) throws MessageTooLargeException
	{
		if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) {
			DDLog.log(machineID, "Lossy sending message to "+machineID+" via registry transport");
		}
		registry.passMachineLossyMessage(machineID, message);
		// The message is queued before processing is requested, so the processing run can see it.
		registry.requestMachineProcessLossyMessages(machineID);
	}
	public String getUnderlyingProtocolDescription()
	{
		return "MRegistry";
	}
	public String getNetworkLinkID()
	{
		// For example, machine ID "abc" gives "mregistry:abc".
		return "mregistry:"+machineID;
	}
	// ============================================================
	Object largeSendLOCK = new Object();

	public Object getLargeSendLock()
	{
		return largeSendLOCK;
	}
	//============================================================
}
