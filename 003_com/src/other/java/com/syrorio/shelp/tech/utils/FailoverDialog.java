/*
 * Shows a failover prompt that offers to switch now or, when time allows, to wait one or five
 * minutes, and records the chosen delay in milliseconds for the caller to read afterwards. The
 * constructor adds a wait button only if that wait would end before the hard deadline. showDialog
 * opens the glass dialog and, when an automatic switch time is given, starts a background timer. A
 * user press and the timer both end in buttonPressed, which sets the delay and closes through
 * okPressed; they share AUTO_ACCEPT_LOCK so that a press cancels a pending automatic switch.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;

import dortanix.failover.FailoverListener;
import dortanix.failover.FailoverMonitor;
import dortanix.updater.JWLaunchProperties;

import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class FailoverDialog extends OKCancelDialogPanel {
	private final long maxTimeoutEndTime;
	private final long autoSwitchTimeMS;
	private final RootPaneContainer rootPane;

	/**
	 * Created only in showDialog, so buttonPressed must not run before showDialog has been called.
	 */
	private AbstractGlassDialog dialog;

	private JButton waitButton;
	private JButton waitLongerButton;

	/**
	 * Stays 0 until a button press or the timer sets it.
	 */
	private long delay = 0l;
	private AutoAcceptThread autoAcceptThread = null;
	/**
	 * Guards both autoAcceptThread and each timer's die flag, so a press and the timer's final
	 * check cannot interleave.
	 */
	private final Object AUTO_ACCEPT_LOCK = new Object();

	/**
	 *
	 * @param rootPane
	 * @param maxTimeoutEndTime -1 for UNSPECIFIED
	 * @param autoSwitchTimeMS - milliseconds, -1 for NEVER
	 */
	public FailoverDialog(RootPaneContainer rootPane, long maxTimeoutEndTime, long autoSwitchTimeMS) {
		super(Language.get("HAF_SWITCH_NOW"));
		this.rootPane = rootPane;

		setIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,48"));

		FixedWidthLabel label = new FixedWidthLabel("<html>" + Language.get("HAF_MESSAGE"));
		setContent(label);

		this.maxTimeoutEndTime = maxTimeoutEndTime;

		this.autoSwitchTimeMS = autoSwitchTimeMS;

		ActionListener buttonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JButton) {
					buttonPressed((JButton) e.getSource());
				}
			}
		};

		// Example: with a deadline two minutes away, now+60000 is before it and the short wait
		// button appears, but now+300000 is not, so the longer one is left out.
		if (canWait(60000)) {
			waitButton = super.addLeftButton(Language.get("HAF_WAIT_SHORT"), false, buttonListener);
		}

		if (canWait(300000)) {
			waitLongerButton = super.addLeftButton(Language.get("HAF_WAIT_LONGER"), false, buttonListener);
		}
	}

	public void showDialog() {
		dialog = new AbstractGlassDialog(
			rootPane,
			500,
			this
		);

		dialog.setTitle(Language.get("HAF_TITLE"));

		if (autoSwitchTimeMS != -1) {
			synchronized(AUTO_ACCEPT_LOCK) {
				// A repeated call to showDialog cancels the earlier timer before replacing it, so
				// only one automatic switch can fire.
				if (autoAcceptThread != null) {
					autoAcceptThread.die();
				}
				autoAcceptThread = new AutoAcceptThread(autoSwitchTimeMS);
			}
		}

		dialog.setVisible(true);
	}

	/**
	 * @return 0 for no wait, otherwise the number of milliseconds to wait (60000 or 300000)
	 */
	public long getSelectedDelay() {
		return delay;
	}

	protected void buttonPressed(JButton button) {
		if (button != null) {
			synchronized(AUTO_ACCEPT_LOCK) {
				if (autoAcceptThread != null) {
					autoAcceptThread.die();
				}
			}
		}
		// null marks the timer's automatic switch; any button other than the two wait buttons also
		// yields 0, meaning switch now.
		if (button == null) {
			// automatic switch
			this.delay = 0l;
		} else if (button == waitButton) {
			this.delay = 60000l;
		} else if (button == waitLongerButton) {
			this.delay = 300000l;
		} else {
			this.delay = 0l;
		}

		dialog.okPressed();
	}

	private boolean canWait(long duration) {
		// A deadline of -1 means no limit, so every wait is allowed; otherwise the wait must end
		// strictly before the deadline.
		if (maxTimeoutEndTime == -1l) {
			return true;
		} else {
			long targetTime = System.currentTimeMillis() + duration;
			return targetTime < maxTimeoutEndTime;
		}
	}

	class AutoAcceptThread extends Thread {
		private long autoSwitchMS;
		private boolean die = false;

		AutoAcceptThread(long autoSwitchMS) {
			this.autoSwitchMS = autoSwitchMS;
			this.start();
		}

		public void die() {
			synchronized(AUTO_ACCEPT_LOCK) {
				die = true;
			}
		}

		@Override
		public void run() {
			try {
				System.out.println("[FailoverDialog] Auto switch timeout is " + autoSwitchMS + ". Now sleeping...");
				// An interrupt only ends the sleep early; the switch below still happens unless
				// die was set.
				Thread.sleep(autoSwitchMS);
			} catch (InterruptedException ex) {
				// ignore is fine
			}

			// die is read under the same lock that buttonPressed holds while setting it, so a
			// press that runs first always wins over the timer.
			synchronized(AUTO_ACCEPT_LOCK) {
				if (die) {
					// doesn't matter anymore!
					return;
				}

				System.out.println("[FailoverDialog] Automatically switching now since timeout exceeded");
				buttonPressed(null);
			}
		}
	}

	/**
	 * Manual test harness: loads test launch properties and translations, then runs one failover
	 * check whose listener shows this dialog on a test frame and returns the chosen delay.
	 */
	public static void main(String args[]) throws IOException {
		JWLaunchProperties.setUpTestProperties();
		JWLaunchProperties.overrideDynamicProperty("update_url", "http://updates.example/");

		final QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);

		Language.loadTranslations();

		FailoverMonitor.doCheckNow(new URL("http://localhost/shtarget.txt"), new FailoverListener() {
			@Override
			public long mustFailoverTo(String newURL, long maxTimeoutEndTime, long autoSwitchTimeMS) {
				FailoverDialog dialog = new FailoverDialog(frame, maxTimeoutEndTime, autoSwitchTimeMS);
				dialog.showDialog();
				return dialog.getSelectedDelay();
			}

			@Override
			public void prepareForRelaunch(String newURL) {
			}
		});
	}
}
