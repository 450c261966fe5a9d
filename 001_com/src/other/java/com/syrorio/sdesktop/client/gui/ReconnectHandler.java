package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.tests.Acculog;

import utils.switches.LocalSwitches;

/**
 * This class maintains a single reconnect thread and a single reconnect dialog. When a link is dead, a
 * dialog appears. When a machine comes online, or if the user clicks reconnect, the thread attempts to reconnect.
 *
 */
public class ReconnectHandler extends TechClientAdapter implements ReconnectDialog.ReconnectDialogListener {
	private final Object DIALOG_LOCK = new Object();
	private ReconnectDialog currentDialog = null;
	private MultiGUI gui;
	private ReconnectThread reconnectThread = null;
	private SimpleDesktop.ReconnectListener reconnectListener;
	private boolean showDialog = true;
	private boolean blockAllReconnects = false;
	
	
	public void setBlockAllReconnects(boolean b){
		blockAllReconnects = b;
	}
	
	/** returns a state code for the dialog depending on the current
	 * state of our operations. returns 0 if unsure.*/
	private int getCurrentState(){
		// Terminate expectations are checked first, so they take precedence when a reboot, logout
		// or sleep expectation is also set.
		if(expectRemoteTerminate) return 4;
		if(expectLocalTerminate) return 5;
		
		if(expectReboot) return 1;
		if(expectLogoutOrShutdown) return 2;
		if(expectSleep) return 3;
		
		return 0;
	}
	
	/** resets the knowledge of what is expected to happen */
	private void resetAllState(){
		expectReboot = false;
		expectSleep = false;
		expectLogoutOrShutdown = false;
		expectRemoteTerminate = false;
		expectLocalTerminate = false;
	}
	
	public ReconnectHandler(MultiGUI gui, SimpleDesktop.ReconnectListener reconnectListener){
		this.gui = gui;
		this.reconnectListener = reconnectListener;
	}
	
	public SimpleDesktop.ReconnectListener getReconnectListener(){
		return reconnectListener;
	}
	
	private boolean expectRemoteTerminate;
	/** call ONLY when the expectation about whether we experience a remote termination
	 * of the connection changes. This tweaks the UI a little bit to reflect that information
	 * to the user. */
	public void setExpectRemoteTerminate(boolean expectTerminate){
		this.expectRemoteTerminate = expectTerminate;
	}
	
	private boolean expectLocalTerminate;
	/** Should be called when a request to end session without a dialog is submitted,
	 * so that we can avoid leaping into a reconnect dialog just because the connection
	 * (quite correctly) was terminated
	 * 
	 * calls setShowReconnectDialog(false)
	 * */
	public void setExpectLocalTermination(boolean expectLocalTerminate){
		this.expectLocalTerminate = expectLocalTerminate;
		// Also hides the dialog and makes nodeLinkDown and nodeLinkDead return early, until
		// showing is allowed again, as ReconnectThread does on exit.
		setShowReconnectDialog(false);
	}
	
	private boolean expectReboot = false;
	/** Should be called when a reboot is requested, so that it is easy to do intelligent
	 * things with the UI */
	public void setExpectReboot(boolean expectReboot){
		this.expectReboot = expectReboot;
	}
	
	private boolean expectLogoutOrShutdown = false;
	/** should be called when a request to log off or shut down is sent, if the intention is that
	 * we expect the remote machine to not come up again (for some significant period of time). */
	public void setExpectLogoutShutdown(boolean expectLogoutShutdown){
		this.expectLogoutOrShutdown = expectLogoutShutdown;
	}
	
	private boolean expectSleep = false;
	/** call ONLY when the expectation about whether the remote machine goes to sleep changes */
	public void setExpectSleep(boolean expectSleep){
		this.expectSleep = expectSleep;
	}
	
	/** show or hide the dialog. */
	public void setShowReconnectDialog(boolean showDialog){
		this.showDialog = showDialog;
		
		// close it if it's open
		if(currentDialog != null) currentDialog.setVisible(false);
	}
	
	public void nodeLinkDown() {
		// With the dialog suppressed, the event is ignored entirely: no dialog is created and no
		// machine-online listener is registered.
		if(!showDialog) return;
		System.out.println("[ReconnectHandler] Link Down.");
		synchronized (DIALOG_LOCK) {
			// ensure the dialog
			if(currentDialog != null)
				currentDialog.setIsDead(false);
			else {
				try{
					System.out.println("[ReconnectHandler] Creating a new dialog here");
					// Registering for machine-online events lets machineOnline trigger a
					// reconnect; nodeLinkOK removes the listener again.
					currentDialog = new ReconnectDialog(gui.getForegroundDialogRootPane(), this, false, reconnectListener.canReconnect(), getCurrentState());
					reconnectListener.addMachineOnlineListener(this);
				} catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
	}

	public void nodeLinkDead() {
		if(!showDialog) return;
		System.out.println("[ReconnectHandler] Link Dead.");
		synchronized (DIALOG_LOCK) {
			// ensure the dialog
			if(currentDialog != null)
				currentDialog.setIsDead(true);
			else {
				// Unlike nodeLinkDown, a failure here is not caught and reaches the caller.
				currentDialog = new ReconnectDialog(gui.getForegroundDialogRootPane(), this, true, reconnectListener.canReconnect(), getCurrentState());
				reconnectListener.addMachineOnlineListener(this);
			}
		}
		
	}

	public void nodeLinkOK() {
		System.out.println("[ReconnectHandler] Link OK.");
		synchronized (DIALOG_LOCK) {
			// hide dialog
			if(currentDialog != null){
				// Unregister before dropping the dialog so machineOnline stops acting on this
				// link.
				reconnectListener.removeMachineOnlineListener(this);
				currentDialog.setVisible(false);
				currentDialog = null;
			}
		}
	}
	
	/** NOT to be launched on the Swing event thread
	 * (it calls any routine which could be on the Swing event thread e.g. the listeners, and invokeAndWait will not work) */
	class ReconnectThread extends Thread {
		/**
		 * Checked once per loop pass, so a cancel takes effect only after the current attempt and
		 * its pause.
		 */
		private boolean die = false;
		public boolean success = false;

		@Override
		public void run(){
			// Checked again here because blocking may be switched on after doReconnect has started
			// the thread.
			if(blockAllReconnects){
				if(LocalSwitches.DEV_acculogSessionClosure)
					Acculog.log("(ReconnectThread) blocked an attempt to reconnect");
				return;
			}
			if(LocalSwitches.DEV_acculogSessionClosure)
				Acculog.log("(ReconnectThread) will try for two minutes to reconnect");
			System.out.println("[ReconnectHandler] Will try for two minutes to reconnect...");
			long endTime = System.currentTimeMillis() + 1000*20;
			try {
				while(!success && !die && System.currentTimeMillis() < endTime){
					// call the reconnect method. if it fails, wait
					// until at least 5 secs have passed since the attempt started
					if(LocalSwitches.DEV_acculogSessionClosure)
						Acculog.log("(ReconnectThread) trying to reconnect now");
					long reconnectStart = System.currentTimeMillis();
					try {
						reconnectListener.reconnect();
						// Reached only if reconnect() returns normally; any Throwable counts as a
						// failed attempt.
						success = true;
					} catch(Throwable t){
						System.out.println("[ReconnectHandler] Reconnect failed:");
						t.printStackTrace();
					}
					// Spaces attempts at least 5 s apart; an attempt that fails after 1200 ms is
					// followed by a 3800 ms sleep.
					if(!success && System.currentTimeMillis() - reconnectStart < 5000){
						try {Thread.sleep(5000 - (System.currentTimeMillis() - reconnectStart));} catch(Exception x){}
					}
				}
				if(LocalSwitches.DEV_acculogSessionClosure)
					Acculog.log("(ReconnectThread) has finished, success=" + success + ", die=" + die);
				if(!success){
					// Reached when the deadline passed or the thread was cancelled.
					if(currentDialog != null) currentDialog.setReconnectFailed(true);
				}
			} finally {
				// before we exit, ensure the reconnectThread is set to null
				// so that we can launch a new one later
				synchronized(DIALOG_LOCK){
					// Cleared under the lock so doReconnect, which only launches when this is
					// null, can start a new thread. A newer thread's reference is left alone.
					if(reconnectThread == this) reconnectThread = null;
				}
			}
			if(LocalSwitches.DEV_acculogSessionClosure)
				Acculog.log("(ReconnectThread) is exiting");
			// a newer reconnect thread owns the state now
			if(reconnectThread != null) return;
			// reset all the state
			resetAllState();
			// undo the gui changes like don't show reconnect dialog when sleep or whatever
			if(success) setShowReconnectDialog(true);
			else showDialog = true;
		}
		
		public void cancel(){
			die = true;
		}
	}
	
	/** if we're running a reconnect thread, wait for it to finish,
	 * and return the outcome.
	 * 
	 * if we're not running a thread, just return false.
	 * 
	 *  watch out for the blocked reconnect attempts!
	 *  */
	public boolean waitForSuccess(){
		if(reconnectThread == null) return false;
		try {
			// Copied because the running thread's finally block, cancelReconnects or doTerminate
			// can set the field to null.
			ReconnectThread copy = reconnectThread;
			// Blocks the caller until the reconnect loop ends.
			if(copy.isAlive()) copy.join();
			return copy.success;
		} catch(Exception x){
			x.printStackTrace();
			return false;
		}
		
	}
	
	@Override
	public void doReconnect() {
		if(blockAllReconnects){
			if(LocalSwitches.DEV_acculogSessionClosure)
				Acculog.log("(ReconnectThread) blocked an attempt to reconnect");
			return;
		}
		synchronized(DIALOG_LOCK){ // don't modify the reconnect thread while synchronized dialog stuff is happening
			System.out.println("[ReconnectHandler] Reconnect thread is currently " + reconnectThread);
			// Only one reconnect thread at a time; requests made while one runs are dropped, not
			// queued.
			if(reconnectThread == null) {
				if(LocalSwitches.DEV_acculogSessionClosure)
					Acculog.log("(Reconnect) Launching new ReconnectThread now");
				reconnectThread = new ReconnectThread();
				reconnectThread.start();
			} else
				System.out.println("[ReconnectHandler] Skipping reconnect request");
		}
	}

	public void cancelReconnects(){
		synchronized(DIALOG_LOCK){
			if (reconnectThread != null) {
				// cancel only sets a flag; clearing the field lets a new thread start while the
				// old one finishes its current attempt.
				reconnectThread.cancel();
				reconnectThread = null;
			}
		}
	}
	
	@Override
	public void doTerminate() {
		// Stop reconnecting before ending the session so no reconnect runs against it.
		synchronized(DIALOG_LOCK){
			// cancel the current reconnect thread
			if (reconnectThread != null) {
				reconnectThread.cancel();
				reconnectThread = null;
			}
		}
		// end the session
		gui.endSessionNoDialog(null);
	}

	@Override
	public void machineOnline(Machine machine) {
		// Events for any machine other than the connected target are ignored.
		if(machine.getMachineID().equals(gui.getConnectedTarget().getMachineID())){
			System.out.println("[ReconnectHandler] Machine online! Instructing reconnect...");
			if(currentDialog != null){
				currentDialog.setMachineOnline();
				// Going through the dialog keeps its display in step with the reconnect.
				currentDialog.doReconnect();
			} else 
				doReconnect();
		}
	}

	@Override
	public void machineOffline(Machine machine) {
		if(machine.getMachineID().equals(gui.getConnectedTarget().getMachineID())){
			System.out.println("[ReconnectHandler] Machine offline!");
			if(currentDialog != null)
				currentDialog.setMachineOffline();
		}
	}
	
}
