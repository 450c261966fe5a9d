/*
 * Combines KeyListener with callbacks that config panels make on their owner; SGProxyPanel
 * registers it on its text fields and calls setDirty when the proxy checkbox is toggled.
 */
package com.syrorio.sgateway.config.panels;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public interface SGChangeListener extends KeyListener {
	public void keyReleased(KeyEvent e);
	public void setDirty(boolean newValue);
	public void machineListChanged();
	public void switchServiceState();
	public void setProxySettings();
	public void pickGroup();
	public void setIgnoreEvents(boolean newIgnoreEvents);
}
