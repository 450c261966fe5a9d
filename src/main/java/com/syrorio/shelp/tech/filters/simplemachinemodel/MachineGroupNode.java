/*
 * Group node for the machine tree. Its factories create MachineGroupNode children and MachineNode
 * leaves, so deserialised and path-created subtrees stay machine-typed.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractLeafNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;

import valriza.message.Message;

public class MachineGroupNode extends AbstractGroupNode{
						
	public MachineGroupNode(SimpleMachineNodeListener listener, String groupName, Boolean initialState) {
		super(listener, groupName, initialState);
	}

	public MachineGroupNode(SimpleMachineNodeListener listener, Message m) {
		super(listener, m);
	}
	
	@Override
	protected AbstractGroupNode createGroup(SimpleMachineNodeListener listener, String groupName, Boolean initialState) {
		return new MachineGroupNode(listener, groupName, initialState);
	}

	@Override
	protected AbstractGroupNode createGroup(SimpleMachineNodeListener listener, Message m) {
		return new MachineGroupNode(listener, m);
	}
	
	@Override
	protected AbstractLeafNode createNode(SimpleMachineNodeListener listener, Message m) {
		return new MachineNode(listener, m);
	}
	
	/**
	 * Returns this group's existing leaf with the machine ID, keeping its current name, or else
	 * adds a new null-state leaf. Example: two calls with the same ID return the same node. The
	 * cast expects leaves here to be MachineNode instances.
	 */
	public MachineNode createMachineFor(String name, String machineID) {

		for (AbstractLeafNodeIF machineNode : childMachines) {

			if (machineNode.getLeafID().equals(machineID)) {
				return (MachineNode) machineNode;
			}

		}

		MachineNode node = new MachineNode(listener, name, machineID, null);
		addChild(node);
		return node;
		
	}
		
}
