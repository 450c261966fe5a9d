/*
 * Declares the operations a UI can ask of the server side: starting a backwards connection,
 * broadcasting chat, ending sessions, reporting typing, setting technician details, toggling
 * screen sharing and registering listeners. It extends GC, and backwardsConnection may throw any
 * Exception.
 */
package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.proxy.config.BasicTechUser;

public interface ServerController extends GC
{

	void backwardsConnection(ConnectionSettings cSettings, NodeLinkStatusListener nlListener) throws Exception;

	void broadcastMessage(SessionChatMessage scm);

	void disconnectAll(boolean remoteInitiatedEnd, boolean formatWindowsAfterwards);

	boolean userRequestedEndSession();

	void notifyThatUserIsTyping(String basicUserID);

	boolean isRemoteWorkConnection();

	void setTechnicianDetails(byte[] imgTech, BasicTechUser btu);

	void addSessionStateListener(SessionStateListener listener);
	
	void setScreenSharingEnabled(boolean enabled);

	/**
	 * Registered through addSessionStateListener, it is notified when the screen server starts.
	 */
	public interface SessionStateListener
	{
		void screenServerStarted();
	}
}
