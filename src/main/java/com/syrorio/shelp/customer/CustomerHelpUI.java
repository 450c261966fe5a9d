package com.syrorio.shelp.customer;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.sdesktop.server.gui.ServerGUI;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * The customer app's window during a support session: the session panel (ServerGUI) shown in the
 * main frame once the connection starts, and the dialogs of the connection steps.
 */
public class CustomerHelpUI implements CommonHelpUIInterface
{
	private final JFrame frame;
	private final JPanel sessionPanel = new JPanel(new GridLayout(1, 1));
	private ServerGUI gui;
	private SDesktopServerController controller;

	public CustomerHelpUI(JFrame frame)
	{
		this.frame = frame;
	}

	public void showServerDownDialog(String codeBase)
	{
		new CustomerServerUnavailableDialog();
	}

	public void hideFrame()
	{
		if (frame != null)
			frame.setVisible(false);
	}

	/**
	 * Kept so that closing the window before the session panel is up still ends the connection.
	 */
	public void initialiseConnection(SDesktopServerController con, Customer customer)
	{
		controller = con;
	}

	public void setConnected()
	{
		if (gui != null)
			gui.setConnected();
	}

	/**
	 * The session panel shows when each technician joined, so there is no separate clock to start.
	 */
	public void startTimer()
	{
	}

	public void showBadQueuePasswordError(String codeBase)
	{
		SHGlassOptionPane.showErrorDialog(frame, "<html>" + Language.get("QUEUE_PASSWORD_INCORRECT_MSG") + "</html>",
				Language.get("QUEUE_PASSWORD_INCORRECT_TITLE"), null, Language.get("CLOSE"));
	}

	public boolean requestWindowClose()
	{
		if (gui != null)
			return gui.requestWindowClose();
		if (controller != null)
			controller.disconnect(true);
		return true;
	}

	public ServerUserInterface getServerUserInterface()
	{
		return gui;
	}

	/**
	 * Connection progress is shown by the session panel, not by a status listener.
	 */
	public NodeLinkStatusListener getStatusListener()
	{
		return null;
	}

	public void startConnector(boolean sdemoConnection, CommonHelpUtil.RemoteSupportReconnectListener reconnectListener)
	{
		gui = new ServerGUI(frame, sessionPanel, sdemoConnection, false, reconnectListener);
		if (frame == null)
			return;
		SwingUtilities.invokeLater(() -> {
			frame.getContentPane().removeAll();
			frame.getContentPane().add(sessionPanel);
			frame.getContentPane().validate();
			frame.repaint();
		});
	}

	/**
	 * The session panel has no switch to hide chat, so chat stays available.
	 */
	public void setNoChat()
	{
		System.out.println("[CustomerHelpUI] Chat is off for this session, but the session panel cannot hide it");
	}
}
