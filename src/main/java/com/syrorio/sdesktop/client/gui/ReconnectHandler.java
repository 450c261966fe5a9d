/*
 * Connects session link events to the reconnect dialog and runs reconnect attempts on a background
 * thread. nodeLinkDown and nodeLinkDead create the dialog on their first call, using a state code
 * built from the expect flags, and update the existing dialog on later calls. nodeLinkOK hides and
 * drops the dialog. The dialog's buttons call back into doReconnect, which starts at most one
 * ReconnectThread, and doTerminate, which cancels that thread and closes the connection. While a
 * dialog exists the handler is registered for machine online events, so the target coming back
 * online triggers a reconnect.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;

import javax.swing.RootPaneContainer;

public class ReconnectHandler extends TechClientAdapter implements ReconnectDialog.ReconnectDialogListener {		
	private Object DIALOG_LOCK = new Object();
	private ReconnectDialog currentDialog = null;
	private GUI gui;
	private RootPaneContainer rp;
	private ReconnectThread reconnectThread = null;
	private SimpleDesktop.ReconnectListener reconnectListener;
	private boolean showDialog = true;
	private boolean expectReboot = false;
	private boolean expectSleep = false;
	private boolean expectLogoutOrShutdown = false;
	private boolean expectTerminate;
	
	/**
	 * Priority when several flags are set: terminate, then reboot, then logout or shutdown, then
	 * sleep. For example, reboot and sleep both true gives STATE_REBOOT. The state is read only
	 * when a dialog is created, so flags set later don't change an open dialog.
	 */
	private int getCurrentState() {
		if (expectTerminate)
			return ReconnectDialog.STATE_REMOTE_TERMINATE;
		if (expectReboot)
			return ReconnectDialog.STATE_REBOOT;
		if (expectLogoutOrShutdown)
			return ReconnectDialog.STATE_LOGOUT_POWEROFF;
		if (expectSleep)
			return ReconnectDialog.STATE_SLEEP;
		return ReconnectDialog.STATE_UNKNOWN;
	}
	
	/**
	 * Called when ReconnectThread finishes, so the expectations from one disconnect don't carry
	 * over to the next.
	 */
	private void resetAllState() {
		expectReboot = false;
		expectSleep = false;
		expectLogoutOrShutdown = false;
		expectTerminate = false;
	}
	
	public ReconnectHandler(RootPaneContainer rp, GUI gui, SimpleDesktop.ReconnectListener reconnectListener) {
		this.gui = gui;
		this.reconnectListener = reconnectListener;
		this.rp = rp;
	}	
	
	public void setExpectRemoteTerminate(boolean expectTerminate) {
		this.expectTerminate = expectTerminate;
	}

	public void setExpectReboot(boolean expectReboot) {
		this.expectReboot = expectReboot;
	}

	public void setExpectLogoutShutdown(boolean expectLogoutShutdown) {
		this.expectLogoutOrShutdown = expectLogoutShutdown;
	}

	public void setExpectSleep(boolean expectSleep) {
		this.expectSleep = expectSleep;
	}

	/**
	 * When false, nodeLinkDown and nodeLinkDead return without touching the dialog, while
	 * nodeLinkOK still acts. ReconnectThread sets it back to true when it finishes.
	 */
	public void setShowReconnectDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}
	
	public void nodeLinkDown() {
		if (!showDialog)
			return;
		System.out.println("[ReconnectHandler] Link Down.");
		synchronized (DIALOG_LOCK) {
			if (currentDialog != null)
				currentDialog.setIsDead(false);
			else {
				try {
					System.out.println("[ReconnectHandler] Creating a new dialog here");
					// The handler registers for machine events only after the dialog is built. A
					// failure is printed and swallowed, leaving currentDialog null, so the next
					// link-down event tries again.
					currentDialog = new ReconnectDialog(rp, this, false, reconnectListener.canReconnect(), getCurrentState());
					reconnectListener.addMachineOnlineListener(this);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	public void nodeLinkDead() {
		if (!showDialog)
			return;
		System.out.println("[ReconnectHandler] Link Dead.");
		
		synchronized (DIALOG_LOCK) {
			if (currentDialog != null)
				currentDialog.setIsDead(true);
			else {	
				currentDialog = new ReconnectDialog(rp, this, true, reconnectListener.canReconnect(), getCurrentState());
				reconnectListener.addMachineOnlineListener(this);
			}
		}
	}
	
	public void nodeLinkOK() {
		System.out.println("[ReconnectHandler] Link OK.");
		synchronized (DIALOG_LOCK) {
			// Unregisters before dropping the dialog so machine events stop driving it.
			if (currentDialog != null) {
				reconnectListener.removeMachineOnlineListener(this);
				currentDialog.setVisible(false);
				currentDialog = null;
			}
		}
	}
	
	class ReconnectThread extends Thread {
		/**
		 * Checked once per loop pass, so a cancel takes effect only after the current attempt and
		 * its wait have finished.
		 */
		private boolean die = false;
		
		@Override
		public void run() {
			boolean success = false;
			System.out.println("[ReconnectHandler] Will try for two minutes to reconnect...");
			// The deadline is 20,000 ms after the thread starts. It is checked only before each
			// attempt, so an attempt started just before the deadline can run past it.
			long endTime = System.currentTimeMillis() + (20 * 1000);
			try {
				while (!success && !die && System.currentTimeMillis() < endTime) {
					long reconnectStart = System.currentTimeMillis();
					try {
						// A normal return from reconnect counts as success, and any Throwable
						// counts as a failed attempt.
						reconnectListener.reconnect();
						success = true;
					}
					catch (Throwable t) {
						System.out.println("[ReconnectHandler] Reconnect failed:");
						t.printStackTrace();
					}
					// Wait at least five seconds between attempts
					if (!success) {
						// Spaces attempt starts about 5 s apart: an attempt that failed after
						// 1,200 ms is followed by a 3,800 ms sleep. An attempt that took longer
						// than 5 s is retried at once. An interrupted sleep is ignored.
						if ((System.currentTimeMillis() - reconnectStart) < (5 * 1000)) {
							try {
								Thread.sleep((5 * 1000)-(System.currentTimeMillis() - reconnectStart));
							}
							catch (Exception e) {
					
							}
						}
					}
				}
				// Switches the dialog to its failure display and re-enables its button, so the
				// user can start a new thread.
				if (!success) {
					if (currentDialog != null)
						currentDialog.setReconnectFailed(true);
				}
			}
			finally {
				// Cleared in finally under the lock, so doReconnect can start a new thread even if
				// the loop threw.
				synchronized (DIALOG_LOCK) {
					reconnectThread = null;
				}
			}
			// Runs only when run returns normally. If something escapes the try, the finally block
			// rethrows and these two lines are skipped.
			resetAllState();
			setShowReconnectDialog(true);
		}
		public void cancel() {
			die = true;
		}
	}
	
	@Override
	public void doReconnect() {
		synchronized (DIALOG_LOCK) {
			System.out.println("[ReconnectHandler] Reconnect thread is currently " + reconnectThread);
			// Allows at most one worker. A second request, such as a button click plus a
			// machine-online event, is logged and dropped.
			if (reconnectThread == null) {
				reconnectThread = new ReconnectThread();
				reconnectThread.start();
			}
			else
				System.out.println("[ReconnectHandler] Skipping reconnect request");
		}
	}
	
	@Override
	public void doTerminate() {
		synchronized (DIALOG_LOCK) {
			// cancel only sets a flag, so the old thread may still be sleeping or attempting after
			// its reference is cleared here.
			if (reconnectThread != null) {
				reconnectThread.cancel();
				reconnectThread = null;
			}
		}
		gui.disableReconnect();
		if (gui.con != null)
			gui.con.closeConnection();
	}

	@Override
	public void machineOnline(Machine machine) {
		// Only events for the machine ID of the current connection count.
		if (machine.getMachineID().equals(ConnectedTarget.getMachineID())) {
			System.out.println("[ReconnectHandler] Machine online! Instructing reconnect...");
			// With a dialog open, the call goes through the dialog's doReconnect so its display
			// switches first and it then calls back into doReconnect here. Without a dialog, the
			// retry thread is started directly.
			if (currentDialog != null) {
				currentDialog.setMachineOnline();
				currentDialog.doReconnect();
			} else {
				doReconnect();
			}
		}
	}
	
	@Override
	public void machineOffline(Machine machine) {
		if (machine.getMachineID().equals(ConnectedTarget.getMachineID())) {
			System.out.println("[ReconnectHandler] Machine offline!");
			if (currentDialog != null)
				currentDialog.setMachineOffline();
		}
	}
}
