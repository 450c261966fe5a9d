/*
 * Machine leaf of the filter tree. It writes type 0 into its message and sorts by display name,
 * then by ID.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;

import valriza.message.Message;

import utils.string.StringUtil;

/**
 * The leaf nodes wrap up leaves in the simpleFilterTree.
 * 
 */
public class MachineNode extends AbstractLeafNode implements Comparable<MachineNode>{

	public MachineNode(SimpleMachineNodeListener listener, String name, String id, Boolean initialState) {
		super(listener, name, id, initialState);
	}
	
	public MachineNode(SimpleMachineNodeListener listener, Message m) {
		super(listener, m);
	}
	
	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int compareTo(MachineNode o) {
		
		int ret = StringUtil.compare(getLeafName(), o.getLeafName());
		
		// On a name tie, for example two machines both named X, the ID breaks it, so distinct
		// machines still get a fixed order.
		if(ret == 0) {
			return StringUtil.compare(getLeafID(), o.getLeafID());
		} else {
			return ret;
		}
		
	}
	
}
