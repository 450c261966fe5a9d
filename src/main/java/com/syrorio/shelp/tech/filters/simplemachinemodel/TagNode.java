/*
 * Tag leaf that adds a colour and an icon to the leaf data. Neither is written to the message, so
 * after loading both stay null until setColor and setIconForGroup set them.
 */
package com.syrorio.shelp.tech.filters.simplemachinemodel;

import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeListener;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.TagNodeIF;

import java.awt.Color;

import javax.swing.Icon;

import valriza.message.Message;

/**
 * The leaf nodes wrap up leaves in the simpleFilterTree.
 * 
 */
public class TagNode extends AbstractLeafNode implements TagNodeIF{

	transient private Color color;
	transient private Icon tagIcon;
	
	public TagNode(SimpleMachineNodeListener listener, String name, String id, Boolean initialState) {
		super(listener, name, id, initialState);
	}
	
	public TagNode(SimpleMachineNodeListener listener, Message m) {
		super(listener, m);
	}

	@Override
	public Icon getIconForGroup() {
		return tagIcon;
	}

	@Override
	public void setIconForGroup(Icon iconForGroup) {
		tagIcon = iconForGroup;
	}

	@Override
	public Color getColor() {
		return color;
	}
	
	@Override
	public void setColor(Color color) {
		this.color = color;
	}
	
}
