/*
 * Declares what a server-side UI must provide so it can show session state, chat, technician
 * presence and avatar, errors, logs, current connections, users and live port ranges. init hands
 * it a ServerController and an invitation ID. receiveMessage, handleError and
 * setTechnicianConnectedStatus each come in two overloads, one taking structured objects and one
 * taking plain strings or an optional banner.
 */
package com.syrorio.sdesktop.interfaces;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.common.types.MacOSPermissionsRequest;
import com.syrorio.shelp.proxy.config.BasicTechUser;

import java.util.ArrayList;

import javax.swing.Icon;

import valriza.progtools.tuples.Pair;

public interface ServerUserInterface
{
	void receiveMessage(SessionChatMessage scm);

	void setAvatar(byte[] imgTech, BasicTechUser btu);

	void setServerOptions(ServerOptions options);

	void setTechnicianConnectedStatus(boolean isConnected, BasicTechUser tech_id, String techConnectUrl, long currentTime);

	void setFinished();

	void setWaiting();

	void setConnected();

	void alertUser();

	void setTechnicianIsTyping(String basicUserID);

	void expectTechnicianInitiatedReboot();

	boolean isHeadless();

	/**
	 * Supplies the controller that the interface can call back into for the session.
	 */
	void init(ServerController control, String invitationId);

	void setEnabled(boolean b);

	String getNewQueuePassword();

	String getInvitationID(ConnectionSettings cSettings);

	void handleError(Exception e, String header, String details);

	void handleError(Exception e, String header, String details, Icon banner);
	
	void requestMacOSPermissions(MacOSPermissionsRequest request);

	void printToLog(String text);

	void printToConnectionLog(ServerConnection connection, long time, String text);

	void setCurrentConnections(ArrayList<? extends ServerConnection> connections);

	void setUserList(String[] users);

	void receiveMessage(String msg, String sender, String host);

	void setTechnicianConnectedStatus(boolean isConnected, String user, String host, long time);

	/**
	 * The Pair is raw, so the types of its two range values are not fixed here.
	 */
	void setLivePortRange(boolean live, Pair range);

	void clearLivePorts();
}
