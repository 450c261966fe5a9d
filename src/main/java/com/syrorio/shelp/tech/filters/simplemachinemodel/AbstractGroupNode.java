/*
 * Base for a group in the filter tree: a named node with sorted child groups and sorted leaves,
 * each node holding its own show, hide or no-preference state. Subclasses supply factories, so
 * deserialisation and createPath build children of the subclass's own kind. toMessage and the
 * Message constructor mirror each other: name, group count and groups, leaf count and leaves, then
 * state. A group with no state and no children removes itself from its parent. Combined child
 * indices count groups first, then leaves.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractGroupNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractLeafNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;

import java.util.ArrayList;

import valriza.message.Message;

import utils.progtools.collections.SortedList;

public abstract class AbstractGroupNode extends SimpleMachineNode implements AbstractGroupNodeIF{

	/**
	 * The name alone drives equals, toString, getChildGroupByName and getPath.
	 */
	public String groupName;
	
	/**
	 * In the combined index used by getChildByIndex and getIndexOfChild, groups take the positions
	 * before all leaves.
	 */
	private SortedList<AbstractGroupNodeIF> childGroups;
	protected SortedList<AbstractLeafNodeIF> childMachines;
	
	@Override
	public String toString() {
		return groupName;
	}
	
	public AbstractGroupNode(SimpleMachineNodeListener listener, String groupName, Boolean initialState) {
		super(listener, initialState);
		childGroups = new SortedList<AbstractGroupNodeIF>();
		childMachines = new SortedList<AbstractLeafNodeIF>();
		this.groupName = groupName;
	}
	
	protected abstract AbstractGroupNode createGroup(SimpleMachineNodeListener listener, String groupName, Boolean initialState);
	
	protected abstract AbstractGroupNode createGroup(SimpleMachineNodeListener listener, Message m);
	
	protected abstract AbstractLeafNode createNode(SimpleMachineNodeListener listener, Message m);
	
	/**
	 * Reads fields in the order toMessage writes them. Children go through addChild, so each gets
	 * this node as parent and the listener hears of each one.
	 */
	public AbstractGroupNode(SimpleMachineNodeListener listener, Message m) {
		super(listener, null);
		childGroups = new SortedList<AbstractGroupNodeIF>();
		childMachines = new SortedList<AbstractLeafNodeIF>();
		groupName = m.getNextString();
		
		int count = m.getNextInt();
		for(int i=0; i<count; i++)
			addChild(createGroup(listener, m.getNextMessage()));
		
		count = m.getNextInt();
		for(int i=0; i<count; i++)
			addChild(createNode(listener, m.getNextMessage()));
		
		// State is read last, by direct assignment, so loading fires no stateChanged and prunes
		// nothing.
		super.fromMessage(m);
	}
			
	@Override
	public void removeChild(SimpleMachineNodeIF node) {
		
		boolean removed = false;
		if(node instanceof AbstractGroupNode) {
			removed = childGroups.remove(node);
		} else if (node instanceof AbstractLeafNode){
			removed = childMachines.remove(node);
		}
		
		if(listener != null && removed) {
			listener.nodeRemoved(node);
		}
		
		// Pruning can cascade. Example: removing the only leaf of group B (null state) under group
		// A (null state, no other children) removes B, and then A leaves its own parent.
		if(parent != null && getState() == null) {
			if(childGroups.size() == 0 && childMachines.size() == 0) {
				parent.removeChild(this);
			}
		}
		
	}
		
	@Override
	public void addChild(SimpleMachineNodeIF node) {
		
		if(node instanceof AbstractGroupNodeIF) {
			childGroups.add((AbstractGroupNodeIF)node);
		} else if(node instanceof AbstractLeafNodeIF) {
			childMachines.add((AbstractLeafNodeIF)node);
		}
		
		node.setParent(this);
		
		if(listener != null) {
			listener.nodeAdded(node);
		}
		
	}
	
	@Override
	public Message toMessage() {
		
		Message m = new Message(1);
		m.append(groupName);
		
		m.append(childGroups.size());
		for(AbstractGroupNodeIF node : childGroups) {
			m.append(node.toMessage());
		}
		
		m.append(childMachines.size());
		for(AbstractLeafNodeIF node : childMachines) {
			m.append(node.toMessage());
		}
		
		super.toMessage(m);
		return m;
		
	}
	
	/**
	 * Walks down from this node and creates any missing group with a null state. A null or empty
	 * path returns this node. Example: for path {a,b} where only a exists, b is created under a
	 * and returned.
	 */
	public AbstractGroupNodeIF createPath(String[] groupPath) {
		
		if(groupPath == null) {
			return this;
		} else {
			
			AbstractGroupNodeIF parent = this;
			
			for(String group : groupPath) {
				
				AbstractGroupNodeIF child = parent.getChildGroupByName(group);
				if(child == null) {
					child = createGroup(listener, group, null);
					parent.addChild(child);
				}
				parent = child;
				
			}
			
			return parent;
			
		}
		
	}
	
	@Override
	public AbstractGroupNodeIF getChildGroupByName(String name) {
		
		for(AbstractGroupNodeIF childNode : childGroups) {
			if(childNode.getGroupName().equals(name)) {
				return childNode;
			}
		}
		
		return null;
		
	}
			
	/**
	 * Get the state for the most recent group in the path<br/>
	 * 
	 * Descend down the group path, getting the state for each group. If one is
	 * present, then update state to that<br/>
	 * Return the last not null state
	 */
	public Boolean getMostRecentStateForPath(String group[]) {

		AbstractGroupNodeIF parent = this;
		Boolean state = null;

		// A null path gives null, and so does a path whose matched groups all have a null state.
		if(group == null)
			return null;
		
		for (String groupToMatch : group) {

			parent = parent.getChildGroupByName(groupToMatch);
			
			if (parent == null) {

				return state;

			}
			
			// Example: for path {a,b,c}, where a is true, b is null and c is missing, the result
			// is true.
			if(parent.getState() != null) {
				state = parent.getState();
			}
			
		}

		return state;
		
	}
	
	/**
	 * Returns null as soon as a segment is missing. An empty path returns this node, and a null
	 * path throws NullPointerException.
	 */
	public AbstractGroupNodeIF getMachineGroupNodeFor(String path[]) {

		AbstractGroupNodeIF parent = this;

		for (String groupToMatch : path) {

			parent = parent.getChildGroupByName(groupToMatch);

			if (parent == null) {

				return null;

			}

		}

		return parent;

	}
	
	/**
	 * Equality uses the name only, whatever the children, state or subclass.
	 */
	@Override
	public boolean equals(Object o) {
		
		if(o instanceof AbstractGroupNode) {
			return ((AbstractGroupNode)o).groupName.equals(this.groupName);
		} else {
			return false;
		}
		
	}
	
	@Override
	public Iterable<AbstractGroupNodeIF> getGroups() {
		return childGroups;
	}
	
	@Override
	public Iterable<AbstractLeafNodeIF> getMachines() {
		return childMachines;
	}
	
	/**
	 * Example: with 2 groups and 3 leaves, index 3 maps to leaf index 1, the second leaf.
	 */
	public Object getChildByIndex(int index) {
		
		if(index < childGroups.size()) {
			return childGroups.get(index);
		} else {
			return childMachines.get(index - childGroups.size());
		}
		
	}
	
	public int getChildCount() {
		return childGroups.size() + childMachines.size();
	}

	/**
	 * Returns -1 for an absent child or a node that is neither kind. A leaf's index is shifted by
	 * the group count, matching getChildByIndex.
	 */
	public int getIndexOfChild(SimpleMachineNodeIF child) {
		
		if(child instanceof AbstractGroupNodeIF) {
			return childGroups.indexOf(child);
		} else if (child instanceof AbstractLeafNodeIF) {
			
			int index = childMachines.indexOf(child);
			if(index == -1) {
				return -1;
			} else {
				return childGroups.size() + index;
			}
			
		} else {
			
			return -1;
			
		}
		
	}

	@Override
	public void setState(Boolean state) {
		
		super.setState(state);
		
		// Clearing the state of a childless group removes it from its parent, the same rule
		// removeChild applies.
		if(parent != null && state == null) {
			
			if(childGroups.size() == 0 && childMachines.size() == 0) {
				parent.removeChild(this);
			}
			
		}
		
	}
	
	/**
	 * Collects names from the top down and leaves out the parentless root, so a root returns an
	 * empty array. Example: for b in root > a > b, the result is {a,b}.
	 */
	@Override
	public String[] getPath() {

		ArrayList<String> result = new ArrayList<String>();
		AbstractGroupNode node = this;
		getPath(node, result);
		return result.toArray(new String[] {});

	}

	private void getPath(AbstractGroupNodeIF node, ArrayList<String> result) {

		// Recursing before the add puts ancestor names first.
		if (node != null && node.getParent() != null) {
			getPath(node.getParent(), result);
			result.add(node.getGroupName());
		}

	}
	
	@Override
	public String getGroupName() {
		return groupName;
	}
	
}
