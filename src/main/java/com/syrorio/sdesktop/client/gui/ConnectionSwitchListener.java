package com.syrorio.sdesktop.client.gui;

/**
 * Told what the connection switch is pointed at: 0 HTTP, 1 SSL, 2 TCP, 3 UDP, 4 direct UDP.
 */
public interface ConnectionSwitchListener {

	public void switchHover(int type);

	public void switchReset();
}
