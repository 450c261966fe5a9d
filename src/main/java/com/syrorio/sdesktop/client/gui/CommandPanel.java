package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientController;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows what programs run on the remote machine print back to the technician.
 */
public class CommandPanel extends JPanel {

	private final ClientController con;
	private final JTextArea output = new JTextArea();

	public CommandPanel(ClientController con) {
		super(new BorderLayout());
		this.con = con;
		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(output), BorderLayout.CENTER);
	}

	public void addResponse(final String data) {
		SwingUtilities.invokeLater(() -> {
			output.append(data);
			if (!data.endsWith("\n"))
				output.append("\n");
			output.setCaretPosition(output.getDocument().getLength());
		});
	}
}
