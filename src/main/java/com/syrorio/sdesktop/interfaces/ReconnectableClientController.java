/*
 * Holds a ClientController that can be replaced after construction, including with null. It
 * exposes the controller both directly and as a TerminalControl, which works because
 * ClientController extends that interface.
 */
package com.syrorio.sdesktop.interfaces;

import com.syrorio.sdesktop.client.controller.TerminalControl;

public class ReconnectableClientController {
	
	private final TerminalControl terminalController;
	private ClientController controller = null;

	public ReconnectableClientController(ClientController controller) {
		this.controller = controller;
		this.terminalController = null;
	}

	public void setController(ClientController controller) {
		this.controller = controller;
	}
	
	public boolean hasController() {
		return controller != null;
	}
	
	public ClientController getController() {
		return controller;
	}
	
	/**
	 * Falls back to terminalController, which the constructor always sets to null, so the result
	 * is null whenever controller is null.
	 */
	public TerminalControl getTerminalController() {
		if(controller == null)
			return terminalController;
		return controller;
	}
}
