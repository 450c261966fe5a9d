/*
 * Client side of forwarding rule transactions with the target node. Each method opens a
 * NodeLinkConversation on the sending node and sends one Message to target through sendToSpecific.
 * createForwardingRule sends this node's UID and the associated node's UID, then reads a reply
 * whose first int is the rule id. cancelForwardingRule sends a rule id and does not wait for a
 * reply.
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.utils.BlockingByteInputStreamHashMap;

import java.io.IOException;

import valriza.message.Message;
import utils.message.MessageUtils;

/** This class manages UDP forwarding rule transactions with SH Servers
 * 
 *  OBSOLETE */
public class ObsoleteShServerNodeTransactor implements SHelpUdpNlNatHPFwdInterface{
	/** The associated forwarder node */
	Node assocNode;
	
	/** My node */
	Node node;
	
	/** Target SH Server */
	Node target;
	
	BlockingByteInputStreamHashMap map = new BlockingByteInputStreamHashMap();
		
	public ObsoleteShServerNodeTransactor(Node assocNode, NodeLink nl) {
		this.assocNode = assocNode;
		node = nl.getMyNode();
		target = nl.getTargetNode();
	}
	
	public ObsoleteShServerNodeTransactor(Node assocNode, Node node, Node target) {
		this.assocNode = assocNode;
		this.node = node;
		this.target = target;
	}
	
	@Override
	public void cancelForwardingRule(int FID) throws Exception{
		System.out.println("[SH Node Transact] Cancelling forward rule");
		NodeLinkConversation conv = new NodeLinkConversation(55430010);
		Message msg = new Message(55430012); // cancel fwd
		msg.append(FID);
		
		// The conversation is opened until 20 s from now, before the message is sent on it.
		node.setConversationOpen(conv, System.currentTimeMillis() + 20000);
		node.sendToSpecific(MessageUtils.messageToBytes(msg), 
				target, conv, 15000, true);
		
		// no response is awaited
	}
		
	@Override
	public int createForwardingRule() throws Exception{
		// Requesting new rule pointing to target node
		System.out.println("[SH Node Transact] Requesting new rule");
		NodeLinkConversation conv = new NodeLinkConversation(55430010);
		Message msg = new Message(55430011); // create fwd
		msg.append(node.getUID());
		msg.append(assocNode.getUID());
		
		node.setConversationOpen(conv, System.currentTimeMillis() + 20000);
		node.sendToSpecific(MessageUtils.messageToBytes(msg), 
				target, conv, 15000, true);
		
		// A null result is treated as no response from the server.
		byte b[] = node.nextPacketFromSpecific(conv, 7000);			
		
		try {
			if(b==null)
				throw new Exception("no response from server");
			
			msg = MessageUtils.bytesToMessage(b);
			int FID = msg.getNextInt();
			System.out.println("[SH Node Transact] Got rule "+FID);
			return FID;
		} catch (Exception x) {
			x.printStackTrace();
			throw new IOException("Unable to set up UDP forwarding on server "+x);
		}			

	}
}
