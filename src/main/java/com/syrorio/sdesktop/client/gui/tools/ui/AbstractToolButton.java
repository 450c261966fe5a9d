package com.syrorio.sdesktop.client.gui.tools.ui;

import com.syrorio.sdesktop.client.gui.tools.api.Tool;

import javax.swing.JComponent;

/**
 * The button a tool shows in the session's tools panel.
 */
public abstract class AbstractToolButton {

	protected final Tool tool;

	protected AbstractToolButton(Tool tool) {
		this.tool = tool;
	}

	public abstract JComponent getRootComponent();

	public abstract void setEnabled(boolean enabled);

	public void setVisible(boolean visible) {
		getRootComponent().setVisible(visible);
	}
}
