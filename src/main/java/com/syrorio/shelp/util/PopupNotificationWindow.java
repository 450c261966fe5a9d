package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.common.Language;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.swing.SafeAwtUtilities;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ColorFader;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Shows an always-on-top access request with allow and deny buttons and blocks the caller until a
 * button is pressed, closeDialog runs or the timeout fires. LOCK guards okPressed and the
 * wait/notify handshake.
 */
public class PopupNotificationWindow implements ActionListener {

	private JWindow dialog = new JWindow();

	private final Object LOCK = new Object();

	private boolean okPressed = false;

	private JButton allow;
	private JButton deny;

	public static final int ORIENTATION_TOP = 1;
	public static final int ORIENTATION_BOTTOM = 1;

	/**
	 * The border cycles between the selection background and red in 20 steps. WindowFader advances
	 * it and contentPanel paints it.
	 */
	private ColorFader borderColorFader = new ColorFader(SHStyle.ROW_SELECTION_BACKGROUND, new Color(250, 0, 22), 20, true);
	private Color borderColor = borderColorFader.nextColor();

	/**
	 * This function will never throw a notification exception if timeout is 0 (since it will always wait until ok or cancel is pressed.)
	 * 
	 * @param text
	 * @param timeout
	 * @return
	 */
	public boolean showMessage(String text, long timeout) throws NotificationTimedOut {
		// On macOS the window is always placed at the top.
		if (OS.isMacOS()) {
			return showMessage(text, ORIENTATION_TOP, timeout);
		}
		Insets toolHeight = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration());
		// Places the window on the edge with the larger screen inset. A tie goes to the top.
		if (toolHeight.bottom > toolHeight.top) {
			return showMessage(text, ORIENTATION_BOTTOM, timeout);
		} else {
			return showMessage(text, ORIENTATION_TOP, timeout);
		}
	}

	/**
	 * This function will never throw a notification exception if timeout is 0 (since it will always wait until ok or cancel is pressed.)
	 * 
	 * @param text
	 * @param timeout
	 * @return
	 */
	public boolean showMessage(String text, int dialogOrientation, long timeout) throws NotificationTimedOut {

		System.out.println("[PopupNotificationWindow] Showing message dialog...");

		OSXAdapter.requestForeground(true);
		dialog.setAlwaysOnTop(true);
		dialog.getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.valueOf(false));

		initContent(text);

		final Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Insets toolHeight = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration());

		// Bottom right, or top right for the top orientation

		int x = scrSize.width - dialog.getWidth() - 20;
		// Keeps a 20 px margin from the screen edge. For example, a 1920x1080 screen with a 40 px
		// bottom inset and a 400x250 window gives x = 1500 and y = 1080 - 40 - 250 - 20 = 770.
		int y = scrSize.height - toolHeight.bottom - dialog.getHeight() - 20;

		if (dialogOrientation == ORIENTATION_TOP) {
			y = toolHeight.top + 20;
		}

		dialog.setLocation(x, y);

		System.out.println("[PopupNotificationWindow] Location is " + x + "," + y);

		dialog.getContentPane().add(contentPanel);

		// A timeout of 0 or less starts no timer, so only a button, closeDialog or an interrupt
		// ends the wait.
		TimeoutThread thread = null;

		if (timeout > 0) {
			thread = new TimeoutThread(timeout);
		}

		// LOCK is held from before the fader starts until wait releases it. Button handlers and
		// the timer also need LOCK to notify, so no wakeup can fire before the wait begins.
		synchronized (LOCK) {
			new WindowFader(dialog).start();
			try {
				LOCK.wait();
			} catch (final InterruptedException ex) {
				// An interrupted wait is reported as a denial.
				return false;
			}
			// A wakeup after the timer has set its flag closes the window and throws. A button
			// press has already hidden it.
			if (thread != null && thread.isTimedOut) {
				closeDialog();
				throw new NotificationTimedOut();
			}
		}

		return okPressed;
	}

	public class NotificationTimedOut extends Exception {

	}

	/**
	 * Starts itself on construction and sleeps for the timeout. An interrupt ends the sleep early
	 * and still counts as a timeout.
	 */
	class TimeoutThread extends Thread {

		private final long timeout;
		private boolean isTimedOut = false;

		public TimeoutThread(long timeout) {
			this.timeout = timeout;
			start();
		}

		@Override
		public void run() {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {

			}
			isTimedOut = true;
			synchronized (LOCK) {
				LOCK.notifyAll();
			}
		}

	}

	/**
	 * Lays out the icon, bold title, HTML message and buttons in the grid. This must run before
	 * showMessage positions the window, because the position depends on its size.
	 */
	private void initContent(String text) {
		JLabel accessIcon = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"));
		JLabel title = new JLabel(Language.get("ACCESS_REQUEST"));
		Map textAttributes = new HashMap();
		textAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		// The title is 18 pt scaled. The same attribute map is then reused for the 12 pt regular
		// message.
		textAttributes.put(TextAttribute.SIZE, QuaneVikLookAndFeel.scale(18f));
		Font font = title.getFont().deriveFont(textAttributes);
		title.setFont(font);
		contentPanel.add(accessIcon, 0, 0, 1, 2, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new ScaledInsets(15, 15, 0, 15));
		contentPanel.add(title, 1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 0, 0, 0));

		textAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
		textAttributes.put(TextAttribute.SIZE, QuaneVikLookAndFeel.scale(12f));

		font = title.getFont().deriveFont(textAttributes);

		// The "<html>" prefix makes the label render the text as HTML and wrap it, so any markup
		// in the text takes effect.
		JLabel message = new JLabel("<html>" + text);
		message.setVerticalAlignment(SwingConstants.TOP);
		message.setFont(font);
		contentPanel.add(message, 1, 1, 1, 1, 1, 100, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(5, 2, 0, 10));

		// This size is provisional and is replaced below once the buttons are in place.
		dialog.setSize(QuaneVikLookAndFeel.scale(400), QuaneVikLookAndFeel.scale(100) + contentPanel.getPreferredSize().height);
		allow = new JButton(Language.get("ALLOW"));
		// When a GRANT_ACCESS translation exists, it replaces the ALLOW label.
		if (Language.exists("GRANT_ACCESS")) {
			allow.setText(Language.get("GRANT_ACCESS"));
		}
		SHButtonUI.makeButtonBlue(allow);
		allow.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));

		deny = new JButton(Language.get("DENY"));
		deny.setOpaque(false);
		deny.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/cancel.svg,16"));
		SHButtonUI.makeButtonBlue(allow);

		allow.setMargin(new ScaledInsets(7, 10, 7, 10));
		deny.setMargin(new ScaledInsets(7, 10, 7, 10));

		GbPanel panel = new GbPanel();
		panel.setOpaque(false);
		panel.add(deny, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		panel.add(allow, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);

		contentPanel.add(panel, 1, 2, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(20, 0, 20, 20));

		// The final height is 120 scaled px plus the height of the message wrapped at 220 scaled
		// px wide.
		dialog.setSize(QuaneVikLookAndFeel.scale(400), QuaneVikLookAndFeel.scale(120)
				+ SwingUtil.getPreferredSizeOfHtml(message.getText(), true, QuaneVikLookAndFeel.scale(220)).height);
		title.setForeground(new Color(100, 100, 100));
		message.setForeground(new Color(50, 50, 50));

		allow.addActionListener(this);
		deny.addActionListener(this);
	}

	/**
	 * Fades the window in from opacity 0 in steps of 0.2 every 30 ms where translucency is
	 * supported. It then waits 3 s and pulses the border until the window is hidden.
	 */
	class WindowFader extends Thread {

		private JWindow dialog;

		public WindowFader(JWindow dialog) {
			this.dialog = dialog;
		}

		@Override
		public void run() {

			if (!SafeAwtUtilities.isSupported()) {
				dialog.setVisible(true);
			} else {

				SafeAwtUtilities.setWindowOpacity(dialog, 0.0f);

				dialog.setVisible(true);

				for (float f = 0; f <= 1.0f; f += 0.2) {

					SafeAwtUtilities.setWindowOpacity(dialog, f);
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			while (dialog.isVisible()) {
				try {
					// Holds the start color for 3 s between passes, otherwise advances one step
					// every 30 ms.
					if (borderColorFader.atStart()) {
						Thread.sleep(3000);
					} else {
						Thread.sleep(30);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				borderColor = borderColorFader.nextColor();
				dialog.repaint();
			}

		}

	}

	class WindowMover extends Thread {

		private int x;
		private JWindow dialog;
		private Insets toolHeight;

		private Dimension scrSize;

		public WindowMover(int x, Dimension scrSize, Insets toolHeight, JWindow dialog) {

			this.x = x;
			this.scrSize = scrSize;
			this.toolHeight = toolHeight;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			int endHeight = scrSize.height - toolHeight.bottom - dialog.getHeight() - 20;

			for (int i = dialog.getHeight(); i >= 0; i = i - 2) {
				int y = endHeight + i;
				dialog.setLocation(x, y);

				try {
					Thread.sleep(7);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		}

	}

	public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		System.setProperty("apple.awt.UIElement", "true");
		QuaneVikFrame.setLnf();
		PopupNotificationWindow wnd = new PopupNotificationWindow();

		wnd.showMessage("George has requested access to this m", 15000);
		System.out.println("DONE");

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		synchronized (LOCK) {
			// Only the allow button sets true. Deny stores false.
			okPressed = e.getSource() == allow;
			dialog.setVisible(false);
			LOCK.notify();
		}
	}

	/**
	 * Hides the window and wakes the waiter. showMessage then returns the stored okPressed, which
	 * is false unless allow was pressed.
	 */
	public void closeDialog() {
		synchronized (LOCK) {
			dialog.setVisible(false);
			LOCK.notify();
		}
	}

	/**
	 * The 8 px scaled stroke is centred on the panel edge, so half of it is clipped and an inner
	 * band shows.
	 */
	GbPanel contentPanel = new GbPanel() {
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setStroke(new BasicStroke(QuaneVikLookAndFeel.scale(8f)));
			g2d.setColor(borderColor);
			g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

		}

	};

	/**
	 * Closes a pending popup when its link goes down or dies, so a blocked showMessage returns.
	 */
	public static class ClosablePopupNotificationWindow extends PopupNotificationWindow implements NodeLinkStatusListener {

		@Override
		public void linkDown(NodeLink link, Throwable x) {
			System.out.println("[ClosablePopupNotificationWindow] Link down");
			closeDialog();
		}

		@Override
		public void linkOK(NodeLink link) {

		}

		@Override
		public void linkDead(NodeLink link, String reason) {
			System.out.println("[ClosablePopupNotificationWindow] Link dead");
			closeDialog();
		}

	}

}
