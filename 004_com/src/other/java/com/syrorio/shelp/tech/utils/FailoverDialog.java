/*
 * Asks the user whether to switch to a failover target now or to wait, and returns the chosen wait
 * in milliseconds through getSelectedDelay. The constructor adds the two wait buttons only when
 * the wait still ends before the given deadline. showDialog then opens a glass dialog over the
 * root pane and, if an auto-switch time is given, starts a thread that picks "switch now" once
 * that time passes. buttonPressed is shared by the buttons and that thread. Under AUTO_ACCEPT_LOCK
 * it stops the thread, records the delay and closes the dialog, so showDialog must run before any
 * button press.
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

public class FailoverDialog extends OKCancelDialogPanel
{
	/**
	 * Absolute deadline in epoch milliseconds, compared against the current time by canWait; -1
	 * means there is no limit.
	 */
	private final long maxTimeoutEndTime;
	/**
	 * Milliseconds before the dialog switches by itself; -1 turns the auto-switch off.
	 */
	private final long autoSwitchTimeMS;
	private final RootPaneContainer rootPane;
	
	private AbstractGlassDialog dialog;
	
	private JButton waitButton, waitLongerButton;
	/**
	 * Wait chosen by the user: 0 means switch now, otherwise 60000 or 300000.
	 */
	private long delay = 0;
	
	private AutoAcceptThread autoAcceptThread = null;
	/**
	 * Guards autoAcceptThread and that thread's die flag, so a button press and the timeout cannot
	 * both act.
	 */
	private final Object AUTO_ACCEPT_LOCK = new Object();
	
	public FailoverDialog(RootPaneContainer rootPane, long maxTimeoutEndTime, long autoSwitchTimeMS)
	{
		super(Language.get("HAF_SWITCH_NOW"));
		
		this.rootPane = rootPane;
		
		setIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,48"));
		
		FixedWidthLabel label = new FixedWidthLabel("<html>" + Language.get("HAF_MESSAGE"));
		setContent(label);
		
		this.maxTimeoutEndTime = maxTimeoutEndTime;
		this.autoSwitchTimeMS = autoSwitchTimeMS;
		
		ActionListener buttonListener = new ActionListener()
		{
			@Override public void actionPerformed(ActionEvent e)
			{
				if (e.getSource() instanceof JButton) buttonPressed((JButton) e.getSource());
			}
		};
		
		// For example, with the deadline 50000 ms from now, 60000 is too long, so neither wait
		// button is added.
		if (canWait(60000))
			waitButton = super.addLeftButton(Language.get("HAF_WAIT_SHORT"), false, buttonListener);
		if (canWait(300000))
			waitLongerButton = super.addLeftButton(Language.get("HAF_WAIT_LONGER"), false, buttonListener);
	}
	
	public void showDialog()
	{
		dialog = new AbstractGlassDialog(rootPane, 500, this);
		
		dialog.setTitle(Language.get("HAF_TITLE"));
		
		// cancel existing auto accept thread if necessary
		if (autoSwitchTimeMS != -1)
		{
			// Stops any earlier timer before starting a new one, so a second showDialog cannot
			// fire twice.
			synchronized(AUTO_ACCEPT_LOCK)
			{
				if (autoAcceptThread != null) autoAcceptThread.die();
			
				autoAcceptThread = new AutoAcceptThread(autoSwitchTimeMS);
			}
		}
		
		dialog.setVisible(true);
	}
	
	public long getSelectedDelay()
	{
		return delay;
	}
	
	/**
	 * A null button means the auto-switch timeout fired; that path does not stop the thread,
	 * because it is the caller.
	 */
	protected void buttonPressed(JButton button)
	{
		if (button != null)
		{
			synchronized(AUTO_ACCEPT_LOCK)
			{
				if (autoAcceptThread != null) autoAcceptThread.die();
			}
		}
		if (button == null) {
			// Auto accept timeout
			delay = 0;
		} else {
			if (button == waitButton) delay = 60000;
			else if (button == waitLongerButton) delay = 5 * 60000;
			else delay = 0;
		}
		
		// Needs the dialog built in showDialog; it is null before that.
		dialog.okPressed();
	}
	
	private boolean canWait(long duration)
	{
		if (maxTimeoutEndTime == -1) return true;
		
		long targetTime = System.currentTimeMillis() + duration;
		
		return targetTime < maxTimeoutEndTime;
	}
	
	/**
	 * Sleeps for the auto-switch time, then presses "switch now" unless die was called first.
	 */
	class AutoAcceptThread extends Thread
	{
		private long autoSwitchMS;
		private boolean die = false;
		
		AutoAcceptThread(long autoSwitchMS)
		{
			this.autoSwitchMS = autoSwitchMS;
			start();
		}
		
		public void die()
		{
			synchronized(AUTO_ACCEPT_LOCK) {
				die = true;
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				System.out.println("[FailoverDialog] Auto switch timeout is " + autoSwitchMS + ". Now sleeping...");
				// An interrupt only ends the sleep early; the die check below still decides.
				Thread.sleep(autoSwitchMS);
			} catch (InterruptedException ie) {}
			
			// Checking die and pressing under the same lock means a die call that comes first
			// always suppresses the switch.
			synchronized(AUTO_ACCEPT_LOCK)
			{
				if (die) return;
				
				System.out.println("[FailoverDialog] Automatically switching now since timeout exceeded");
				buttonPressed(null);
			}
		}
	}
	
	/**
	 * Manual test harness that runs a failover check and shows this dialog when the monitor asks
	 * for a switch.
	 */
	public static void main(String[] args) throws IOException
	{
		JWLaunchProperties.setUpTestProperties();
		JWLaunchProperties.overrideDynamicProperty("update_url", "http://update.example/");
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		Language.loadTranslations();
		
		FailoverMonitor.doCheckNow(new URL("http://localhost/shtarget.txt"), new FailoverListener()
		{
			@Override public long mustFailoverTo(String newURL, long maxTimeoutEndTime, long autoSwitchTimeMS)
			{
				FailoverDialog dialog = new FailoverDialog(frame, maxTimeoutEndTime, autoSwitchTimeMS);
				dialog.showDialog();
				return dialog.getSelectedDelay();
			}

			@Override public void prepareForRelaunch(String newURL)
			{
				
			}
		});
	}
}
