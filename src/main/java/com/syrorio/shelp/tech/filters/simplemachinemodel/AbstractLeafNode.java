/*
 * Base for tree leaves, each identified by an ID, with an optional display name and a tri-state.
 * The message form is ID, then state, then name; the Message constructor reads them in that order
 * and treats the name as optional. Clearing a leaf's state removes it from its parent.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractLeafNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;

import valriza.message.Message;

/**
 * The leaf nodes wrap up leaves in the simpleFilterTree.
 * 
 */
public abstract class AbstractLeafNode extends SimpleMachineNode implements AbstractLeafNodeIF{

	/**
	 * Transient applies only to Java serialisation; toMessage still writes the name.
	 */
	public transient String leafName;
	public String leafID;

	public AbstractLeafNode(SimpleMachineNodeListener listener, String name, String id, Boolean initialState) {

		super(listener, initialState);

		leafName = name;
		leafID = id;

	}

	public AbstractLeafNode(SimpleMachineNodeListener listener, Message m) {

		super(listener, null);

		leafID = m.getNextString();
		super.fromMessage(m);

		// The name is read only if more items remain, so a message that ends after the state still
		// loads, with a null name.
		if (m.hasNext()) {
			leafName = m.getNextString();
		}

	}

	@Override
	public boolean equals(Object o) {

		if (o instanceof AbstractLeafNodeIF) {

			AbstractLeafNodeIF node = (AbstractLeafNodeIF) o;

			// The ID is compared first and must be non-null on this node. Names match when both
			// are null or both are equal.
			if (!leafID.equals(node.getLeafID())) {
				return false;
			}

			if (leafName == null ? node.getLeafName() != null : !leafName.equals(node.getLeafName())) {
				return false;
			}

			return true;

		} else {
			return false;
		}

	}

	@Override
	public Message toMessage() {

		Message m = new Message(getType());
		m.append(leafID);
		super.toMessage(m);
		m.append(leafName);

		return m;

	}

	@Override
	public String toString() {
		if (leafName != null) {
			return leafName;
		} else {
			return leafID;
		}
	}

	@Override
	public void setState(Boolean state) {
		super.setState(state);

		// A leaf whose state is cleared leaves its parent at once, so parent must be set, as
		// addChild does.
		if(state == null) {
			parent.removeChild(this);
		}
		
	}
	
	@Override
	public String getLeafID() {
		return leafID;
	}
	
	@Override
	public void setLeafName(String leafName) {
		this.leafName = leafName;
	}

	@Override
	public String getLeafName() {
		return leafName;
	}
	
}
