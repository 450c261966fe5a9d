package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.TechThreadPool;

import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;

import utils.progtools.threads.KillableDelayAction;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

/**
 * Show the user a dialog asking them whether to switch now or to
 * continue waiting a little bit longer.
 * 
 * The user can continue waiting 1 or 5 minutes. Both are time-locked to a certain
 * expiration timestamp.
 */
public class FailoverDialog extends OKCancelDialogPanel
{
	/**
	 * A maxTimeoutEndTime of -1 means no deadline, and an autoSwitchTimeMS of -1 disables the
	 * automatic switch.
	 */
	private final long maxTimeoutEndTime, autoSwitchTimeMS;
	private final RootPaneContainer rootPane;
	private AbstractGlassDialog dialog;
	private JButton waitButton, waitLongerButton;
	private long delay = -1;
	private AutoAcceptThread autoAcceptThread = null;
	private final Object AUTO_ACCEPT_LOCK = new Object();
	private FailoverDialogOkListener okListener = null;

	public FailoverDialog(final RootPaneContainer rootPane, long maxTimeoutEndTime, long autoSwitchTimeMS)
	{
		super(Language.get("HAF_SWITCH_NOW"));
		this.rootPane = rootPane;
		setIcon(ImageLoader.getImageIcon(TechnicianIcons.REFRESH_DIALOG));
		
		FixedWidthLabel label = new FixedWidthLabel("<html>" + Language.get("HAF_MESSAGE"));
		setContent(label);
		
		this.maxTimeoutEndTime = maxTimeoutEndTime;
		this.autoSwitchTimeMS = autoSwitchTimeMS;
		
		// Each wait button is added only if waiting that long ends before maxTimeoutEndTime. This
		// is checked once, at construction.
		ActionListener buttonListener = e -> {
			if (e.getSource() instanceof JButton)
				buttonPressed((JButton)e.getSource());
		};
		
		// 1 minute
		if (canWait(1 * 60 * 1000))
			waitButton = super.addLeftButton(Language.get("HAF_WAIT_SHORT"), false, buttonListener);
		
		// 5 minutes
		if (canWait(5 * 60 * 1000))
			waitLongerButton = super.addLeftButton(Language.get("HAF_WAIT_LONGER"), false, buttonListener);
	}

	/**
	 * OK counts as "switch now". The choice is recorded before the superclass handles OK.
	 */
	@Override
	public void okPressed()
	{
		buttonPressed(null);
		super.okPressed();
	}
	
	public void showDialog()
	{
		showDialog(true, null);
	}

	public void showDialog(boolean block, FailoverDialogOkListener okListener)
	{
		this.okListener = okListener;
		dialog = new AbstractGlassDialog(rootPane, 500, this);
		dialog.setTitle(Language.get("HAF_TITLE"));
		
		// Any earlier timer is killed before a new one starts, so showing the dialog again never
		// leaves two timers running.
		if (autoSwitchTimeMS != -1)
		{
			synchronized (AUTO_ACCEPT_LOCK)
			{
				if (autoAcceptThread != null)
					autoAcceptThread.die();
				autoAcceptThread = new AutoAcceptThread(autoSwitchTimeMS);
			}
		}

		dialog.setVisible(true, block);
	}
	
	public void hideDialog()
	{
		dialog.setVisible(false, false);
	}
	
	/**
	 * -1 = no selection
	 * 0 = failover now
	 * 60000 = 1 minute extra (milliseconds)
	 * 300000 = 5 minutes extra (milliseconds)
	 */
	public long getSelectedDelay()
	{
		return delay;
	}
	
	/**
	 * Handle any button press.
	 * If null is passed in, the OK button was pressed or the automatic switch fired.
	 * We assume this is a failover now button.
	 */
	protected void buttonPressed(JButton button)
	{
		// The first choice wins. Later presses, or the timer firing after a choice, are ignored.
		// delay is never reset, so an instance decides once.
		if (delay != -1)
			return;
		
		if (button != null)
			System.out.println("[FailoverDialog] Button pressed (" + button.getText() + ")");
		else
			System.out.println("[FailoverDialog] Button pressed ()");

		if (button == null)
		{
			// Failover now was pressed
			delay = 0;
		}
		else
		{
			// Wait for an extra period of time was pressed
			if (button == waitButton)
				delay = 1 * 60 * 1000;
			else if (button == waitLongerButton)
				delay = 5 * 60 * 1000;
			else
				delay = 0;
		}
		
		// Only the wait buttons close the dialog here. A null choice comes from OK or the timer.
		if (button != null)
			dialog.okPressed();
		
		System.out.println("[FailoverDialog] Delegating to listener: " + okListener);
		if (okListener != null)
			okListener.buttonPressed();
	}
	
	/**
	 * The wait must end strictly before the deadline: now + 60000 has to be less than
	 * maxTimeoutEndTime.
	 */
	private boolean canWait(long duration)
	{
		if (maxTimeoutEndTime == -1)
			return true;
		
		long targetTime = System.currentTimeMillis() + duration;
		return targetTime < maxTimeoutEndTime;
	}
	
	/**
	 * Counting starts as soon as the object is built. action holds the same lock that showDialog
	 * uses to replace the timer.
	 */
	class AutoAcceptThread extends KillableDelayAction
	{
		AutoAcceptThread(long autoSwitchMS)
		{
			super(autoSwitchMS, TimeUnit.MILLISECONDS, TechThreadPool.GENERAL);
			System.out.println("[FailoverDialog] Auto switch timeout is " + autoSwitchMS + ". Now sleeping...");
			start();
		}
		
		@Override
		public void action()
		{
			synchronized (AUTO_ACCEPT_LOCK)
			{
				System.out.println("[FailoverDialog] Automatically switching now since timeout exceeded");
				boolean undecided = (delay == -1);
				buttonPressed(null);
				if (undecided)
					dialog.okPressed();
			}
		}
	}
	
	/**
	 * Called after each accepted choice, including the automatic switch, on whichever thread made
	 * it.
	 */
	public interface FailoverDialogOkListener
	{
		public void buttonPressed();
	}
}
