package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import valriza.message.Message;

/**
 * The Windows services of the remote machine, as the remote side lists them (COMMAND_SERVICES).
 * Only shown when the remote machine runs Windows.
 */
public class ServicesPanel extends JPanel implements MSG {

	private final ClientController con;
	private final GUI gui;
	private final JTextArea services = new JTextArea();
	private boolean windows, controlEnabled;
	private final Timer updater = new Timer(5000, e -> requestTableUpdate());

	public ServicesPanel(ClientController con, GUI gui) {
		super(new BorderLayout());
		this.con = con;
		this.gui = gui;
		services.setEditable(false);
		services.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(services), BorderLayout.CENTER);
	}

	public void connectedToWindows() {
		windows = true;
		requestTableUpdate();
	}

	public void requestTableUpdate() {
		if (!windows || con == null)
			return;
		con.doAsyncRemoteCommand(m -> {
			if (m.getType() != COMMAND_SERVICES)
				return;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < m.length(); i++)
				sb.append(m.get(i)).append('\n');
			SwingUtilities.invokeLater(() -> services.setText(sb.toString()));
		}, new Message(COMMAND_SERVICES));
	}

	/** Keeps the list up to date (every 5 seconds) until stopTableUpdate. */
	public void startTableUpdate() {
		requestTableUpdate();
		updater.start();
	}

	public void stopTableUpdate() {
		updater.stop();
	}

	public void setControlEnabled(boolean enabled) {
		controlEnabled = enabled;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		services.setEnabled(enabled);
	}
}
