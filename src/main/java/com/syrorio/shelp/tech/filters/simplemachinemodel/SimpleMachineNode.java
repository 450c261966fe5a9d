/*
 * Shared base of every filter tree node, holding the parent link, the listener and the tri-state.
 * fromMessage and toMessage handle only the state, so subclasses call them at the matching point
 * in their own format. setState reports the old and new values to the listener.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.tech.filters.simplemachinemodel.model.AbstractGroupNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeIF;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;

import valriza.message.Message;

public abstract class SimpleMachineNode implements SimpleMachineNodeIF{

	public AbstractGroupNodeIF parent;
	
	/** The state of this node. True -> show, False-> exclude, NULL -> no preference */
	private Boolean state;
	
	protected SimpleMachineNodeListener listener;
		
	public SimpleMachineNode(SimpleMachineNodeListener listener, Boolean initialState) {
		this.listener = listener;
		
		this.state = initialState;
		
	}

	public void fromMessage(Message m) {
		
		// Assigns the field directly, so loading fires no stateChanged.
		Object o = m.getNext();
		
		if(o == null) {
			state = null;
		} else {
			state = (Boolean)o;
		}
		
	}
	
	public void toMessage(Message m) {
		m.append(state);
	}
	
	@Override
	public Boolean getState() {
		return state;
	}
	
	@Override
	public void setState(Boolean state) {
		
		Boolean old = this.state;
		this.state = state;
		// setState needs a non-null listener.
		listener.stateChanged(this, old, state);
		
	}
	
	@Override
	public void setParent(AbstractGroupNodeIF parent) {
		this.parent = parent;
	}
	
	@Override
	public AbstractGroupNodeIF getParent() {
		return parent;
	}
	
}
