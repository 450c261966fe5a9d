package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.ui.ChatPanel;

/**
 * The technician's side of the session chat. Lines are sent through the controller and come back,
 * like the remote user's, through addMessage; the remote user's lines carry the host "server".
 */
public class ClientChatPanel extends ChatPanel {

	private final ClientController con;

	public ClientChatPanel(ClientController con, ClientUserInterface gui) {
		super(gui.getParentFrame(), "", true);
		this.con = con;
	}

	public void setTechnicianDisplayName(String name) {
		this.displayName = name;
	}

	protected boolean isTechnicianMessage(String userName, String hostName) {
		return !"server".equals(hostName);
	}

	protected void sendMessage(String message) {
		if (con != null && message != null && message.trim().length() > 0)
			con.sendMessage(message);
	}

	public void notifyKeyTyped() {
		if (con != null)
			con.notifyTechnicianTyping(displayName);
	}
}
