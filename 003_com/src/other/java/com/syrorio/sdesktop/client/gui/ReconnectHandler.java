/*
 * Drives the reconnect dialog from connection events and runs reconnect attempts on a background
 * thread. nodeLinkDown and nodeLinkDead create or update a single ReconnectDialog, whose state
 * comes from expectation flags set before a planned reboot, sleep, logout/shutdown or termination.
 * nodeLinkOK hides the dialog and drops it. Reconnect requests from the dialog or from a
 * machine-online event start at most one ReconnectThread, guarded by DIALOG_LOCK, and a terminate
 * request cancels that thread before ending the session.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;

import javax.swing.RootPaneContainer;

public class ReconnectHandler extends TechClientAdapter implements ReconnectDialog.ReconnectDialogListener {

	private final Object DIALOG_LOCK = new Object();

	private ReconnectDialog currentDialog = null;
	private GUI gui;
	private RootPaneContainer rp;

	private ReconnectThread reconnectThread = null;
	private SimpleDesktop.ReconnectListener reconnectListener;

	private boolean showDialog = true;
	
	private boolean expectReboot = false;
	private boolean expectSleep = false;
	private boolean expectLogoutOrShutdown = false;
	private boolean expectTerminate = false;

	/**
	 * Remote termination outranks the rest, followed by reboot, logout/shutdown and sleep. For
	 * example, expectReboot and expectSleep both true give STATE_REBOOT, and no flag set gives
	 * STATE_UNKNOWN.
	 */
	private int getCurrentState() {
		if(expectTerminate) {
			return ReconnectDialog.STATE_REMOTE_TERMINATE;
		}
				
		if(expectReboot) {
			return ReconnectDialog.STATE_REBOOT;
		} else if(expectLogoutOrShutdown) {
			return ReconnectDialog.STATE_LOGOUT_POWEROFF;
		} else if(expectSleep) {
			return ReconnectDialog.STATE_SLEEP;
		}
		return ReconnectDialog.STATE_UNKNOWN;
	}
	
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

	public void setExpectRemoteTerminate(boolean expectTerminate) { this.expectTerminate = expectTerminate; }
	public void setExpectReboot(boolean expectReboot) { this.expectReboot = expectReboot; }
	public void setExpectLogoutShutdown(boolean expectLogoutShutdown) { this.expectLogoutOrShutdown = expectLogoutShutdown; }
	public void setExpectSleep(boolean expectSleep) { this.expectSleep = expectSleep; }

	/**
	 * Hides any open dialog whatever the new value, but keeps the reference, so a later link event
	 * updates that same dialog instead of creating one.
	 */
	public void setShowReconnectDialog(boolean showDialog) {
		this.showDialog = showDialog;
		if(currentDialog != null) {
			currentDialog.setVisible(false);
		}
	}

	public void nodeLinkDown() {
		// While showDialog is false, link-down and link-dead events are ignored entirely;
		// nodeLinkOK still runs.
		if(!showDialog) {
			return;
		}
		System.out.println("[ReconnectHandler] Link Down.");
		synchronized (DIALOG_LOCK) {
			if (currentDialog != null) {
				// An existing dialog is switched back to the recoverable form; the dialog ignores
				// this once a reconnect has started.
				currentDialog.setIsDead(false);
			} else {
				try {
					System.out.println("[ReconnectHandler] Creating a new dialog here");
					currentDialog = new ReconnectDialog(rp, this, false, reconnectListener.canReconnect(), getCurrentState());
					// The handler receives machine online/offline events only while a dialog
					// exists; nodeLinkOK unregisters it.
					reconnectListener.addMachineOnlineListener(this);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public void nodeLinkDead() {

		if(!showDialog) {
			return;
		}
	
		System.out.println("[ReconnectHandler] Link Dead.");
		synchronized(DIALOG_LOCK) {
			if (currentDialog != null) {
				currentDialog.setIsDead(true);				
			} else {
				currentDialog = new ReconnectDialog(rp, this, true, reconnectListener.canReconnect(), getCurrentState());
				reconnectListener.addMachineOnlineListener(this);
			}
		}
	}

	public void nodeLinkOK() {
		System.out.println("[ReconnectHandler] Link OK.");
		synchronized(DIALOG_LOCK) {
			if (currentDialog != null) {
				reconnectListener.removeMachineOnlineListener(this);
				currentDialog.setVisible(false);
				currentDialog = null;
				
			}
		}
	}

	class ReconnectThread extends Thread {
		private boolean die = false;
		@Override
		public void run() {
			boolean success = false;
			System.out.println("[ReconnectHandler] Will try for two minutes to reconnect...");				
			// Attempts run for 20000 ms from now, and each failed attempt is padded to a
			// five-second slot. For example, an attempt failing after 1200 ms is followed by a
			// 3800 ms sleep, which allows about four attempts, started near 0, 5, 10 and 15
			// seconds.
			long endTime = System.currentTimeMillis() + 20000L;
			try {
				while(!success && !die && System.currentTimeMillis() < endTime) {
					long reconnectStart = System.currentTimeMillis();
					try {
						reconnectListener.reconnect();
						success = true;
					} catch (Throwable t) {
						System.out.println("[ReconnectHandler] Reconnect failed:");
						t.printStackTrace();
					}
					// wait out the rest of a five second slot before the next attempt
					if (!success && System.currentTimeMillis() - reconnectStart < 5000) {
						try {
							Thread.sleep(5000 - (System.currentTimeMillis() - reconnectStart));
						} catch (Exception e) {}
					}
				}
				// Only a timeout or a cancel gets here without success; the dialog then shows the
				// failure and re-enables its button.
				if (!success && currentDialog != null) {
					currentDialog.setReconnectFailed(true);
				}
			} finally {
				// Clearing the field in finally, under the lock, lets doReconnect start a fresh
				// thread whatever happened in the loop.
				synchronized(DIALOG_LOCK) { reconnectThread = null; }	
			}
			// Expectation flags are cleared after every run, so the next drop shows as unknown
			// unless a setter is called again. Dialog display is turned back on either way, and a
			// success also hides the current dialog.
			resetAllState();
			if (success) {
				setShowReconnectDialog(true);
			} else {
				showDialog = true;
			}
		}
		/**
		 * Only sets a flag checked at the top of the loop; a reconnect call or sleep already in
		 * progress finishes first.
		 */
		public void cancel() {
			die = true;
		}
	}

	@Override
	public void doReconnect() {
		synchronized (DIALOG_LOCK) {
			System.out.println("[ReconnectHandler] Reconnect thread is currently " + reconnectThread);	
			// Only one reconnect thread runs at a time; repeated requests made while one is active
			// are dropped.
			if(reconnectThread == null) {
				reconnectThread = new ReconnectThread();
				reconnectThread.start();
			} else {
				System.out.println("[ReconnectHandler] Skipping reconnect request");
			}
		}
	}

	@Override
	public void doTerminate() {
		synchronized (DIALOG_LOCK) {
			// Cancelling and clearing the field here lets a new thread start even before the old
			// one exits.
			if(reconnectThread != null) {
				reconnectThread.cancel();
				reconnectThread = null;
			}
		}
		gui.terminateSession();
	}

	@Override
	public void machineOnline(Machine machine) {		
		// Events for other machines are ignored. With a dialog open, the reconnect goes through
		// the dialog so its view updates, and the dialog then calls back into doReconnect here.
		if(machine.getMachineID().equals(ConnectedTarget.getMachineID())) {
			System.out.println("[ReconnectHandler] Machine online! Instructing reconnect...");
			if(currentDialog != null) {
				currentDialog.setMachineOnline();
				currentDialog.doReconnect();
			} else {
				doReconnect();				
			}
		}
	}

	@Override
	public void machineOffline(Machine machine) {
		if(machine.getMachineID().equals(ConnectedTarget.getMachineID())) {	
			System.out.println("[ReconnectHandler] Machine offline!");
			if(currentDialog != null) {
				currentDialog.setMachineOffline();
			}
		}
	}

}
