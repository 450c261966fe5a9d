/*
 * Maps each machine ID to the NodeLinks currently associated with it, all under LOCK. Every added
 * link gets a RemoveListener, so a dead link removes itself and a link going down asks the
 * MachineRegistry to recheck that machine.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.utils.Debugger;

import java.util.HashMap;
import java.util.LinkedList;

public class NodelinkRegistry {
	Object LOCK = new Object();
	HashMap<String, LinkedList<NodeLink>> map = new HashMap<String, LinkedList<NodeLink>>();
	MachineRegistry mregistry;
	
	public NodelinkRegistry(MachineRegistry mregistry){
		super();
		this.mregistry = mregistry;
	}
	
	public void addNodelink(String machineID, NodeLink customerLink){
		synchronized(LOCK){
			Debugger.info("Associating nodelink with machine " + machineID);
			LinkedList<NodeLink> list = map.get(machineID);
			// The list is created on first use and removeNodelink drops it once empty, so a stored
			// list is never empty.
			if(list == null){
				list = new LinkedList<NodeLink>();
				map.put(machineID, list);
				list.add(customerLink);
			}else{
				// A link is listed once, but the listener below is registered on every call.
				if(!list.contains(customerLink)){
					list.add(customerLink);
				}
			}
			customerLink.addLinkStatusListener(new RemoveListener(machineID, customerLink));
		}
	}
	
	class RemoveListener implements NodeLinkStatusListener{
		String machineID;
		NodeLink customerLink;
		public RemoveListener(String machineID, NodeLink customerLink){
			this.machineID = machineID;
			this.customerLink = customerLink;
		}
		public void linkDead(NodeLink link, String reason) {
			removeNodelink(machineID, customerLink);
		}
		public void linkDown(NodeLink link, Throwable reason) {
			mregistry.requestMachineAvailabilityCheck(machineID);
		}
		public void linkOK(NodeLink link) {
		}
	}
	
	/**
	 * Returns the stored list itself, or null when the machine has none; the lock covers only the
	 * lookup, not later use of the list.
	 */
	public LinkedList<NodeLink> getNodelinksForMachine(String machineID){
		synchronized(LOCK){
			return map.get(machineID);
		}
	}
	
	public void removeNodelink(String machineID, NodeLink customerLink){
		synchronized(LOCK){
			Debugger.info("Removing nodelink associated with " + machineID);
			LinkedList<NodeLink> list = map.get(machineID);
			if(list != null){
				list.remove(customerLink);
				if(list.size() == 0){
					map.remove(machineID);
				}
			}
		}
	}
}
