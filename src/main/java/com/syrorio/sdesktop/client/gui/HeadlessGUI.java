/*
 * Implements the client user interface for running with no window, so nearly every callback does
 * nothing and getters return null or false. Only three calls reach the tech help IPC handler:
 * connected, setCentreGreyOverlay and requestMachinePassword. The setup calls store state that
 * connected later reads. startup keeps the proxy settings and setPortRedirector keeps the
 * redirector. connected then uses both to open the app tunnel, so both must run before it. init
 * stores the controller, and nothing shown here reads it.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.tech.TechHelpUIIPCHandler;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.sound.sampled.Mixer;
import javax.swing.JFrame;
import javax.swing.text.StyledDocument;

import utils.osstats.types.SessionInfo;

/* Client user interface without any window; most methods are empty and
only a few events are passed on to the tech help IPC handler.
*/
public class HeadlessGUI implements ClientUserInterface {
	/**
	 * Null until startup runs. connected reads the app tunnel hostname and port from it.
	 */
	private ProxyConnectSettings proxyConnectSettings = null; 
	/**
	 * Set by setPortRedirector. connected adds the app tunnel redirection to it.
	 */
	private PortRedirector portRedirector;	
	/**
	 * Stored by init and not read by any method shown here.
	 */
	private ClientController con;

	@Override
	public String getChatText() {
		return null;
	}

	@Override
	public void setSessionTitle(String title) {
	}

	@Override
	public void keyLayoutAvailable() {
	}

	@Override
	public Rectangle getGrabRectangle() {
		return null;
	}

	@Override
	public boolean hasFocus() {
		return false;
	}

	@Override
	public NLOptimisationFeed getNLOptimisationFeed() {
		return null;
	}

	@Override
	public void setScreenPng(int x, int y, byte[] png) {
	}

	@Override
	public void upgradeStarted(int local, int remote) {
	}

	@Override
	public void upgradeComplete() {
	}

	@Override
	public void upgradeFailed(boolean firstStageWorked) {
	}

	@Override
	public void recommendTcp() {

	}

	@Override
	public void releaseTrackingButton() {

	}

	@Override
	public void setResolutionPercentage(double percentage) {
	}

	@Override
	public void setFitOneToOne() {
	}

	@Override
	public void setFitAll() {
	}

	@Override
	public void setFitHeight() {
	}

	@Override
	public void addMessage(String user, String host, String message) {
	}

	@Override
	public void disableChat() {
	}

	@Override
	public void disableDesktop() {
	}

	@Override
	public void setCanUninstallSG(boolean can) {
	}

	@Override
	public void connected() {

		// An IOException from setConnected lands in the outer handler, which skips the tunnel
		// setup entirely. The inner handler catches any Throwable from the tunnel step, so a
		// failed redirection is only printed and never reaches the caller.
		try {

			// The handler singleton may be absent. In that case only the tunnel is configured and
			// no connected event is sent.
			if (TechHelpUIIPCHandler.INSTANCE != null){
				TechHelpUIIPCHandler.INSTANCE.setConnected();
			}

			try{
				System.out.println("[HeadlessGUI] Configuring app tunnel to "+proxyConnectSettings.appTunnelHostname+":"+proxyConnectSettings.appTunnelPort);
				// This needs startup and setPortRedirector to have run first. With either field
				// still null, the NullPointerException is caught by the Throwable handler below
				// and only its stack trace is printed. The redirection is stamped with the current
				// time in milliseconds.
				portRedirector.addRedirection(0,proxyConnectSettings.appTunnelHostname,proxyConnectSettings.appTunnelPort,System.currentTimeMillis());

			}catch(Throwable t){
				t.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void expectReboot() {
	}

	@Override
	public void expectCustomerTerminate() {
	}

	@Override
	public void updateFTPProgress(int jobID, boolean upload, String dir, String file, long sent, long max, long transferred) {

	}

	@Override
	public void updateFTPProgressError(int jobID, String errorMessage) {

	}

	@Override
	public void updateFTPJobFinished(int jobID) {

	}

	@Override
	public void updateFTPProgress(int jobID, long totalSize) {

	}

	@Override
	public void showServerDisabledMessage() {

	}

	@Override
	public void setTopLeftGreyOverlay(String message, long waitFor) {
	}

	/**
	 * The centre overlay text is the only overlay message passed on, sent to the IPC handler as a
	 * headless message. The waitFor value is ignored, and setTopLeftGreyOverlay drops its message.
	 */
	@Override
	public void setCentreGreyOverlay(String message, long waitFor) {
		try{
			if (TechHelpUIIPCHandler.INSTANCE != null){
				TechHelpUIIPCHandler.INSTANCE.sendHeadlessMessage(message);
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setTextEcho(boolean b) {
	}

	@Override
	public void setTyping(String typing) {
	}

	@Override
	public void setConnected(boolean connected, String host) {
	}

	@Override
	public void setCanControlAndView(boolean control, boolean view) {
	}

	@Override
	public void setScreenImage(BufferedImage screen, Rectangle[] updatedRegions) {
	}

	@Override
	public void setScreenSize(int x, int y, int w, int h,
			ScreenDimension[] screens, int remoteScalingPercentage) {
	}

	@Override
	public void clearScreenImage() {
	}

	@Override
	public void promptForRdpConsoleSwitch() {

	}

	@Override
	public void promptMmoveFailure() {
	}

	@Override
	public JFrame getParentFrame() {
		return null;
	}

	@Override
	public void addProgramPrintout(String data) {
	}

	@Override
	public void doLicenseWait(int eval_uses, int eval_wait) {
	}

	@Override
	public void stopReconnectsForRemoteClose() {
	}

	@Override
	public void setPointerLocation(int x, int y) {

	}

	public StyledDocument getChatDocument() {
		return null;
	}

	@Override
	public void exportScreen() {

	}

	/**
	 * Unlike connected, this does not check INSTANCE for null. A missing handler raises a
	 * NullPointerException that the catch below absorbs, so the caller gets null both then and on
	 * any IPC failure. Callers must treat null as "no password".
	 */
	@Override
	public String requestMachinePassword() {
		try{
			return TechHelpUIIPCHandler.INSTANCE.requestMachinePassword();
		}catch(Throwable t){
			t.printStackTrace();
			return null;
		}
		
	}

	@Override
	public void turnOnNorthPanel() {
	}

	@Override
	public void turnOffNorthPanel() {
	}

	@Override
	public void disableReconnect() {
	}

	@Override
	public void silentReconnect(String reason) {
	}

	/**
	 * Keeps the redirector for connected, which adds the app tunnel to it once the session
	 * connects.
	 */
	@Override
	public void setPortRedirector(PortRedirector redir) {
		portRedirector = redir;
	}

	@Override
	public void setToolState(String toolClassName, boolean enabled) {

	}

	@Override
	public void showSessionInfoDialog() {

	}

	@Override
	public void setSelectedScreen(int selectedScreen) {

	}

	@Override
	public void sendAllHotkeysToRemoteMachine(boolean turningOn) {


	}

	@Override
	public void setRemoteCursor(CursorInfo cInfo) {

	}

	@Override
	public void showBlankScreenOrBlockedInputWarning(boolean enabled) {

	}

	@Override
	public void expectSessionDeactivated() {
	}

	@Override
	public void expectSessionActivated() {
	}

	@Override
	public void expectSleep() {

	}

	@Override
	public void expectPowerOrLogoff() {

	}

	@Override
	public void expectWake() {

	}

	@Override
	public void toggleShowAllScreens() {
	}

	@Override
	public void requestEntireScreenForRecording() {

	}

	@Override
	public void updateCustomerIsTyping(String displayName) {

	}

	@Override
	public void receivedTerminalOutput(byte[] data) {
	}

	@Override
	public void keyEvent(int keyCode, boolean pressed) {
	}

	@Override
	public void about() {
	}

	@Override
	public void preferences() {
	}

	@Override
	public boolean quit() {
		return false;
	}

	/**
	 * Only stores the settings. Nothing is read from them until connected configures the tunnel.
	 */
	@Override
	public void startup(ProxyConnectSettings settings) {

		this.proxyConnectSettings = settings;
	}

	@Override
	public NodeLinkStatusListener getNodeLinkStatusListener() {
		return null;
	}

	@Override
	public void loadBoundsOfWindow() {
	}

	@Override
	public void setToolBox(ToolBox box) {

	}

	@Override
	public void setTechnicianDetails(TransientTechUser techUser) {

	}

	@Override
	public void disableSGManagement() {
	}

	@Override
	public void setTechnicianPermissions(TechGroupPermissions permissions,  boolean shouldRequestControl) {

	}

	@Override
	public void setWebTransactor(WebTransactor wtrans) {
	}

	@Override
	public void setTechnicianAvatar(byte[] avatarImage) {
	}

	@Override
	public void setupPostPreload() {

	}

	@Override
	public void linkOK(NodeLink object) {

	}

	@Override
	public FileTransferStats getFileTransferStats() {
		return null;
	}

	@Override
	public void setAutoRefresh(boolean b) {
	}

	@Override
	public void disableFullScreenMode() {

	}

	@Override
	public void initEventListeners() {

	}

	/**
	 * Keeps the controller passed in at initialisation.
	 */
	@Override
	public void init(ClientController con) {
		this.con = con;
	}

	@Override
	public void notifyTrackingAlarmed() {

	}

	@Override
	public void notifyTrackingStarted() {
	}

	@Override
	public void setAudioMixer(Mixer mixer) {
	}

	@Override
	public void setSessionInfo(SessionInfo info) {
	}

	@Override
	public void switchTransports(int local, int remote) {
	}

	@Override
	public void firstConnect() {
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}
}
