package com.syrorio.shelp.sdesktop.server.gui;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.BasicTechUser;

import javax.swing.JComponent;
import javax.swing.JFrame;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

/**
 * The chat of the customer's session window (see ServerGUI): the session chat panel, taking chat
 * lines and technicians as the customer window gets them.
 */
public class ServerChatPanel extends com.syrorio.sdesktop.server.gui.ServerChatPanel {

	private final ServerController controller;

	public ServerChatPanel(ServerUserInterface ui, JFrame rpc, ServerController controller, String displayName, boolean hideChat,
			boolean isAccessSession, CommonHelpUtil.RemoteSupportReconnectListener reconnectListener) {
		super(null, ui, rpc, controller, displayName, hideChat, isAccessSession);
		this.controller = controller;
	}

	public void addMessage(SessionChatMessage message) {
		addMessage(message.sender, message.host, message.message);
	}

	public void setAvatar(byte[] bytes, BasicTechUser tech) {
		setAvatar(bytes, tech.username, tech.displayName);
	}

	public void setTechnicianConnectedStatus(boolean connected) {
		setInputEnabled(connected);
	}

	/** Ends the session, asking the customer first when confirm is set. */
	public void promptToQuit(boolean confirm, JComponent source) {
		if (confirm && !SHGlassOptionPane.showConfirmDialog(rpc, Language.get("CONFIRM_CLOSE_CUSTOMER"), Language.get("CONFIRM_CLOSE_TITLE"),
				ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("CLOSE_SESSION")))
			return;
		if (controller != null)
			controller.disconnect(false);
	}

	/** Pauses or resumes sending the customer's screen. */
	public void toggleScreenSharing(boolean on) {
		if (controller != null)
			controller.setScreenSharingEnabled(on);
	}
}
