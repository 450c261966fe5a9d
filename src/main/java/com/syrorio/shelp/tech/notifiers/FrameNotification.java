/*
 * Pops up a small undecorated, non-focusable window with the logo and one or two lines giving how
 * many customers joined or left. The window is placed at a screen corner and a background thread
 * closes it after four seconds. Nothing shows unless the notification is enabled; setSettings sets
 * the enabled state and the join and leave flags together.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.sdesktop.ClientBranding;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import utils.ostools.OS;
import utils.swing.customlaf.SHBorderFactory;

public class FrameNotification extends AbstractNotification {

	/**
	 * Milliseconds the window stays up before FrameCloser hides and disposes it.
	 */
	private static final int SLEEP = 4000;

	public FrameNotification(ResourceBundle lang) {
		super(lang);
	}

	boolean enable = false;

	@Override
	public void enable() {
		enable = true;
	}

	@Override
	public void disable() {
		enable = false;
	}

	@Override
	public void sendNotification(int customerCount, TreeSet joined, TreeSet left) {
		if (!enable) {
			return;
		}

		// With join off, nothing shows unless someone left; with leave off, nothing shows unless
		// someone joined. For example, join on, leave off, one joined and none left passes both
		// checks.
		if (!join && left.size() == 0) {
			return;
		}

		if (!leave && joined.size() == 0) {
			return;
		}

		StringBuffer message1 = new StringBuffer();
		StringBuffer message2 = new StringBuffer();
		if (join) {
			// A count of exactly 1 uses the singular key; otherwise the count is prefixed to the
			// plural key, as in "3 " plus the multiple text.
			if (joined.size() == 1) {
				message1.append("1 " + lang.getString("TRAY_MESSAGE_SINGLE"));
			} else if (joined.size() > 0) {
				message1.append(joined.size() + " " + lang.getString("TRAY_MESSAGE_MULTIPLE"));
			}
		}

		if (leave) {
			if (left.size() == 1) {
				message2.append("1 " + lang.getString("TRAY_MESSAGE_LEFT_SINGLE"));
			} else if (left.size() > 0) {
				message2.append(left.size() + " " + lang.getString("TRAY_MESSAGE_LEFT_MULTIPLE"));
			}
		}

		// Both flags can be on while both sets are empty; this check stops an empty window from
		// appearing.
		if (message1.length() == 0 && message2.length() == 0) {
			return;
		}

		JFrame frame = new JFrame();

		JPanel panel = new JPanel();

		panel.setLayout(new BorderLayout());
		panel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createEtchedBorder(), SHBorderFactory.createEmptyBorder(5, 10, 5, 10)));
		JLabel icon = new JLabel();
		icon.setIcon(ClientBranding.get().getLogo32(true));
		panel.add(icon, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		// count is 1 or 2 here, giving one grid row for each message line.
		int count = 0;
		if (message1.length() > 0) {
			count++;
		}
		if (message2.length() > 0) {
			count++;
		}
		contentPanel.setLayout(new GridLayout(count, 1));

		if (message1.length() > 0) {
			JLabel label1 = new JLabel(message1.toString());
			label1.setHorizontalAlignment(SwingConstants.LEFT);
			contentPanel.add(label1);
		}
		if (message2.length() > 0) {
			JLabel label2 = new JLabel(message2.toString());
			label2.setHorizontalAlignment(SwingConstants.LEFT);
			contentPanel.add(label2);

		}
		panel.add(contentPanel, BorderLayout.CENTER);

		frame.getContentPane().add(panel);
		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setResizable(false);

		// Done by reflection; if the call fails, only a line is printed and the window is still
		// shown.
		setAlwaysOnTop(frame, true);
		// don't steal focus
		frame.setFocusableWindowState(false);
		frame.setFocusable(false);

		frame.pack();
		Toolkit toolkit = frame.getToolkit();
		// get the insets
		Insets insets = toolkit.getScreenInsets(frame.getGraphicsConfiguration());
		// get the width and height of the frame
		Dimension frameSize = frame.getSize();
		java.awt.Dimension size = toolkit.getScreenSize();
		if (OS.isWindows()) {
			// On Windows the window goes at the bottom right, above the bottom inset. For example,
			// a 1920x1080 screen, a 300x60 window, a bottom inset of 40 and zero side insets give
			// (1620, 980).
			frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right, size.height - (int) frameSize.getHeight() - insets.bottom);

		} else {
			// other systems show it at the top right
			frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right, insets.top);
		}
		frame.setVisible(true);
		// Each notification gets its own closer thread, so overlapping windows land on the same
		// spot and each closes on its own timer.
		new FrameCloser(frame, SLEEP).start();
	}

	private void setAlwaysOnTop(JFrame frame, boolean b) {
		try {
			Method method = frame.getClass().getMethod("setAlwaysOnTop", new Class[] { boolean.class });
			method.invoke(frame, new Boolean(b));
		} catch (Throwable t) {
			System.out.println("Frame notification not always on top - pre 1.5 JVM");
		}
	}

	public void setSettings(boolean enable, boolean join, boolean leave) {
		if (enable) {
			this.enable();
		} else {
			this.disable();
		}
		this.join = join;
		this.leave = leave;

	}

	private class FrameCloser extends Thread {

		private int sleep;
		private JFrame frame;

		public FrameCloser(JFrame frame, int sleep) {

			this.sleep = sleep;
			this.frame = frame;
		}

		@Override
		public void run() {
			try {
				// An interrupted sleep is ignored, and the window is then closed early.
				Thread.sleep(sleep);
			} catch (Throwable t) {
			}
			frame.setVisible(false);
			frame.dispose();
		}

	}

}
