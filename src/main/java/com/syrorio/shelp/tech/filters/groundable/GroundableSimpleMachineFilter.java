/*
 * Extends SimpleMachineFilter by giving its constructor factories for groundable group, machine
 * and tag-group nodes, so the trees it builds can later be grounded against a model. groundWith
 * casts both state trees to these subclasses and grounds each one, which refreshes leaf names from
 * the model.
 */
package com.syrorio.shelp.tech.filters.groundable;

import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.TagGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;

/**
 * This is a machine filter which is able to construct the groundable simplemachinemodel structure
 * 
 */
public class GroundableSimpleMachineFilter extends SimpleMachineFilter{

	public GroundableSimpleMachineFilter() {
		super(GroundableMachineGroupNode::new, GroundableMachineNode::new, GroundableTagGroupNode::new);
	}
	
	/**
	 * Gets groundWith from GroundableLeafNode by default, so each machine leaf renames itself from
	 * the model's machine that shares its ID.
	 */
	public static class GroundableMachineNode extends MachineNode implements GroundableLeafNode {

		public GroundableMachineNode(SimpleMachineNodeListener listener, String name, String id, Boolean initialState) {
			super(listener, name, id, initialState);
		}
		
	}

	public static class GroundableTagGroupNode extends TagGroupNode implements GroundableGroupNode {

		public GroundableTagGroupNode(SimpleMachineNodeListener listener, String groupName, Boolean initialState) {
			super(listener, groupName, initialState);
		}
		
	}
	
	public static class GroundableMachineGroupNode extends MachineGroupNode implements GroundableGroupNode {

		public GroundableMachineGroupNode(SimpleMachineNodeListener listener, String groupName, Boolean initialState) {
			super(listener, groupName, initialState);
		}
		
	}
	
	/**
	 * Both casts need the state trees to be instances of these groundable classes; otherwise a
	 * ClassCastException is thrown.
	 */
	public void groundWith(GroundingModel model) {
		
		((GroundableMachineGroupNode)filterStateGroupTree).groundWith(model);
		((GroundableTagGroupNode)filterStateTagsTree).groundWith(model);
		
	}
	
}
