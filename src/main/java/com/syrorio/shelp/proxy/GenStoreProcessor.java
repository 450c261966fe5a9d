/*
 * Receives store packets from gateway machines, looks up the sending machine's name, decodes the
 * packet bytes into a message and prints it to standard output, adding two more detailed lines
 * when the upload debug flag is set.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.gstore.MachinesProcessor;
import com.syrorio.gstore.StorePacket;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.proxy.types.MachineInfo;

import valriza.message.Message;
import utils.message.MessageUtils;

public class GenStoreProcessor implements MachinesProcessor {

	ProxyServer proxyServer;
	
	public GenStoreProcessor(ProxyServer px) { proxyServer = px; }
	
	@Override
	public void processStorePacket(StorePacket packet, Long longID) {
		// The long ID is turned into the gateway's string form for the lookup. info must be
		// non-null, since its name is always printed.
		String machineID = SimpleGatewayID.getID(longID.longValue());
		MachineInfo info = ProxyServer.INSTANCE.getMachineDB().getInfoFor(machineID);
		
		if (CentralDebugging.PX_GENSTORE_UPLOAD)
			System.out.println("[GenStore] StorePacket from "+info.getMachineName().getName()+" / "+machineID+" - "+packet);
		// Decoding runs whether or not debugging is on, since the last line prints the message
		// every time.
		Message msg = MessageUtils.bytesToMessage(packet.getData());
		if (CentralDebugging.PX_GENSTORE_UPLOAD)
			System.out.println("[GenStore] Message from "+info.getMachineName().getName()+" / "+machineID+" - "+msg);
		
		// Printed every time, unlike the two flag-guarded lines above.
		System.out.println("[GenStore] "+info.getMachineName().getName()+" says "+msg);
	}

}
