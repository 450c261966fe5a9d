package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.interfaces.ClientController;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A terminal on the remote machine: what is typed here goes to the remote shell, what the shell
 * prints is shown here.
 */
public class ConsolePanel {

	private final ClientController con;
	private final JTextArea text = new JTextArea();
	private final JScrollPane root = new JScrollPane(text);

	public ConsolePanel(ClientController con) {
		this.con = con;
		text.setEditable(false);
		text.setFocusable(true);
		text.setBackground(Color.BLACK);
		text.setForeground(Color.LIGHT_GRAY);
		text.setCaretColor(Color.LIGHT_GRAY);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		text.setLineWrap(true);
		text.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (con != null && text.isEnabled() && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
					con.sendTerminalControl(e.getKeyChar() == '\n' ? '\r' : e.getKeyChar());
			}
		});
		root.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				sendSize();
			}
		});
	}

	public JComponent getRootComponent() {
		return root;
	}

	private void sendSize() {
		int cw = text.getFontMetrics(text.getFont()).charWidth('m'), ch = text.getFontMetrics(text.getFont()).getHeight();
		if (con != null && cw > 0 && ch > 0 && root.getWidth() > 0)
			con.setWinSize(Math.max(20, root.getViewport().getWidth() / cw), Math.max(5, root.getViewport().getHeight() / ch));
	}

	public void connected() {
		sendSize();
	}

	public void setRemoteOS(int remoteOsBase, int remoteOsVariant) {
	}

	public void setEnabled(boolean enabled) {
		text.setEnabled(enabled);
	}

	public void grabFocus() {
		text.requestFocusInWindow();
	}

	public void receivedTerminalOutput(byte[] data) {
		final String s = new String(data, StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;?]*[A-Za-z]", "").replace("\r", "");
		SwingUtilities.invokeLater(() -> {
			text.append(s);
			text.setCaretPosition(text.getDocument().getLength());
		});
	}
}
