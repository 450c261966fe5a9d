/*
 * Turns session state changes into a two-line grey overlay on the MultiGUI. Each setter records a
 * state type, a localized primary line, a secondary line and whether to show progress. Most
 * setters then call updateUI, which sends both lines and a timeout to setCentreGreyOverlay.
 * setConnecting stores its state without sending it, so its text appears only on the next update.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientUserInterfaceMessaging;
import com.syrorio.shelp.common.Language;

/**
 * Knows all the messaging for the active session. It's the source of all the different messages,
 * and everybody calls just the ones that matter for them.
 */
public class SessionMessagingHandler implements ClientUserInterfaceMessaging {
	private final MultiGUI multiGUI;

	/**
	 * Read only by setReconnecting, so it must be set before that call for the extra reconnect
	 * line to be chosen.
	 */
	private boolean canReconnectToRAS;
	
	private enum SessionMessageType {
		CONNECTING,
		RECONNECTING,
		CONNECTED,
		ENDING,
		ENDED
	}
		
	private SessionMessageType sessionMessageType;
	private String primaryMessage, secondaryMessage;
	private boolean showProgress = false;
	/**
	 * The absolute time at which the last overlay sent was due to expire, so later updates can
	 * keep the same deadline.
	 */
	private long endTime;
	
	public SessionMessagingHandler(MultiGUI multiGUI){
		this.multiGUI = multiGUI;
	}

	@Override
	public void setConnecting() {
		sessionMessageType = SessionMessageType.CONNECTING;
		primaryMessage = Language.get("CONNECTING");
		showProgress = true;
	}

	public void setReconnecting() {
		sessionMessageType = SessionMessageType.RECONNECTING;
		primaryMessage = Language.get("RECONNECTING");
		showProgress = true;
		if(canReconnectToRAS){
			secondaryMessage = Language.get("RECONNECT_RAS_2");
		} else {
			secondaryMessage = null;
		}
		updateUI(-1);
	}

	@Override
	public void setConnectionFailed(String message) {
		sessionMessageType = SessionMessageType.ENDED;
		showProgress = false;
		primaryMessage = Language.get("CONNECTION_FAILED");
		secondaryMessage = message;
		updateUI(-1);
	}

	@Override
	public void setConnected() {
		sessionMessageType = SessionMessageType.CONNECTED;
		showProgress = false;
		primaryMessage = Language.get("CONNECTED_OK");
		secondaryMessage = null;
		// A timeout of 1 is sent here and 2000 for chat, while the ongoing and ended states send
		// -1.
		updateUI(1);
	}
	
	public void setConnectedChat(){
		sessionMessageType = SessionMessageType.CONNECTED;
		showProgress = false;
		primaryMessage = Language.get("CHAT_SESSION_READY");
		secondaryMessage = null;
		updateUI(2000);
	}

	@Override
	public void setSessionEnded(String userMessage) {
		sessionMessageType = SessionMessageType.ENDED;
		primaryMessage = Language.get("USER_CANCELLED_TITLE");
		secondaryMessage = userMessage;
		showProgress = false;
		updateUI(-1);
	}

	@Override
	public void setSessionEnding(boolean showMessageToUser) {
		sessionMessageType = SessionMessageType.ENDING;
		if(showMessageToUser){
			primaryMessage = Language.get("SESSION_ENDING");
			showProgress = true;
			updateUI(-1);
		} else {
			primaryMessage = null;
			showProgress = false;
			// remove the overlay completely
			updateUI(0);
		}
	}
	
	@Override
	public void setAdditionalMessage(String additionalMessage) {
		secondaryMessage = additionalMessage;
		// Replaces only the second line and keeps the first line and the deadline. For example,
		// 500 ms after setConnectedChat sent 2000, this passes 1500, and updateUI sets endTime
		// back to the same moment.
		updateUI(endTime - System.currentTimeMillis());
	}
	
	private void updateUI(long timeout){
		// remember when the current overlay expires so later updates keep the remaining time
		endTime = System.currentTimeMillis() + timeout;
		multiGUI.setCentreGreyOverlay(new String[] { primaryMessage, secondaryMessage }, timeout, showProgress);
	}

	public void setCanReconnectToRAS(boolean canReconnectToRAS){
		this.canReconnectToRAS = canReconnectToRAS;
	}

	public void setMachineUpdating(){
		// Keeps the current state type and primary line, and appends an ellipsis to the localized
		// text.
		secondaryMessage = Language.get("REMOTE_COMPUTER_UPDATING_JOINING") + "...";
		showProgress = true;
		updateUI(-1);
	}

	/**
	 * Both branches mark the state CONNECTED without progress; when not launching, both lines are
	 * sent as null.
	 */
	public void showWaitingForMMoveMessage(boolean isLaunching){
		if(isLaunching){
			sessionMessageType = SessionMessageType.CONNECTED;
			showProgress = false;
			primaryMessage = Language.get("WAITING_REMOTE");
			secondaryMessage = null;
			updateUI(-1);
		} else {
			sessionMessageType = SessionMessageType.CONNECTED;
			showProgress = false;
			primaryMessage = null;
			secondaryMessage = null;
			updateUI(-1);
		}
	}

}
