package com.syrorio.sdesktop.server.gui;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerOptions;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.types.MacOSPermissionsRequest;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.types.Customer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Icon;

import valriza.progtools.tuples.Pair;

/**
 * The customer side of a session without a window: everything the session reports is written to
 * the log. ServerGUI builds its window on top of this.
 */
public class ServerNoGUI implements ServerUserInterface {

	protected ServerController controller;
	protected ServerOptions serverOptions;
	protected Customer customer;
	protected final boolean sdemoConnection;
	protected final boolean remoteAccessConnection;
	protected boolean expectReboot;
	protected boolean processedEndOfSessionActions;
	protected boolean connected;

	private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");

	public ServerNoGUI(boolean sdemoConnection, boolean remoteAccessConnection) {
		this.sdemoConnection = sdemoConnection;
		this.remoteAccessConnection = remoteAccessConnection;
	}

	/**
	 * Calls the server named in settings back and sets the session up. A wrong queue password or
	 * a refused invitation code is asked for again through the user interface; without another
	 * code the customer waits in the support queue instead. False means the server refused (or the
	 * user gave up), true that the session is set up.
	 */
	public static boolean requestCallbackConnection(SDesktopServerController con, ServerUserInterfaceFetcher guiFetcher,
			boolean sdemoConnection, ConnectionSettings settings, NodeLinkStatusListener status) {
		ServerUserInterface gui = guiFetcher == null ? null : guiFetcher.getServerUserInterface();
		if (gui == null)
			gui = new ServerNoGUI(sdemoConnection, false);
		if (gui instanceof ServerNoGUI)
			((ServerNoGUI) gui).customer = settings.getCustomer();
		con.setGUI(gui);
		gui.init(con, settings.getCustomer() == null ? null : settings.getCustomer().getUsefulHumanReadableName());
		while (true) {
			try {
				con.backwardsConnection(settings, status);
				return true;
			} catch (SDesktopServerController.IncorrectPasswordException x) {
				settings.queuePassword = gui.getNewQueuePassword();
				if (settings.queuePassword == null)
					return false;
			} catch (SDesktopServerController.BadInvitationException | SDesktopServerController.ExpiredInvitationException x) {
				gui.printToLog("The invitation code " + settings.invitationID + " was not accepted");
				settings.invitationID = gui.getInvitationID(settings);
			} catch (SDesktopServerController.AccessDeniedException x) {
				return false;
			} catch (Exception x) {
				gui.handleError(x, Language.get("CONNECTION_FAILED"), String.valueOf(x.getMessage()));
				return false;
			}
		}
	}

	public void init(ServerController control, String displayName) {
		this.controller = control;
	}

	public boolean isHeadless() {
		return true;
	}

	public void setEnabled(boolean b) {
	}

	public void setServerOptions(ServerOptions options) {
		this.serverOptions = options;
	}

	public void setTechnicianConnectedStatus(boolean isConnected, BasicTechUser tech, String host, long time) {
		setTechnicianConnectedStatus(isConnected, tech == null ? null : tech.displayName, host, time);
	}

	public void setTechnicianConnectedStatus(boolean isConnected, String user, String host, long time) {
		printToLog("Technician " + user + "@" + host + (isConnected ? " connected" : " disconnected"));
	}

	public void setFinished() {
		connected = false;
		printToLog("Session finished");
	}

	public void setWaiting() {
		printToLog("Waiting for a technician");
	}

	public void setConnected() {
		connected = true;
		printToLog("Connected");
	}

	public boolean isConnected() {
		return connected;
	}

	public void alertUser() {
		printToLog("The technician asks for your attention");
	}

	public void setTechnicianIsTyping(String name) {
	}

	public void expectTechnicianInitiatedReboot() {
		expectReboot = true;
	}

	public String getNewQueuePassword() {
		return null;
	}

	public String getInvitationID(ConnectionSettings cSettings) {
		return null;
	}

	public void handleError(Exception e, String header, String details) {
		printToLog(header + ": " + details);
		if (e != null)
			e.printStackTrace();
	}

	public void handleError(Exception e, String header, String details, Icon banner) {
		handleError(e, header, details);
	}

	public void requestMacOSPermissions(MacOSPermissionsRequest request) {
		printToLog("The technician requested macOS permissions: " + request);
	}

	public void receiveMessage(SessionChatMessage scm) {
		printToLog("[Chat] " + scm.sender + ": " + scm.message);
	}

	/** The controller hands chat lines over in this form; a window takes them as SessionChatMessage. */
	public void receiveMessage(String msg, String sender, String host) {
		receiveMessage(new SessionChatMessage(msg, sender, host, System.currentTimeMillis()));
	}

	public void setAvatar(byte[] imgTech, BasicTechUser btu) {
	}

	public void printToLog(String text) {
		System.out.println("[Server " + TIME.format(new Date()) + "] " + text);
	}

	public void printToConnectionLog(ServerConnection connection, long time, String text) {
		System.out.println("[Server " + TIME.format(new Date(time)) + "] " + connection + ": " + text);
	}

	public void setCurrentConnections(ArrayList<? extends ServerConnection> connections) {
		printToLog(connections.size() + " technician connection(s)");
	}

	public void setUserList(String[] users) {
	}

	public void setLivePortRange(boolean live, Pair range) {
		printToLog("Ports " + range.first + "-" + range.last + (live ? " live" : " closed"));
	}

	public void clearLivePorts() {
		printToLog("No ports live");
	}
}
