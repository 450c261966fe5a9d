/*
 * Gives ClientUserInterface a do-nothing implementation: every method body is empty, and each
 * query returns null or false. A subclass overrides only the callbacks it cares about and inherits
 * silent no-ops for the rest, so a controller can fire any notification at it. Code that calls the
 * getters of an instance that doesn't override them receives null (rectangle, frame, feed, chat
 * text, password, listener, stats) or false, and must handle that itself. No method here calls
 * another, so overloads of the same name do not forward to each other.
 */
package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.sound.sampled.Mixer;
import javax.swing.JFrame;

import utils.osstats.types.SessionInfo;

public class ClientUserInterfaceAdapter implements ClientUserInterface {

	@Override
	public void setSessionTitle(String title) {
	}

	public void setSessionScreenshot(BufferedImage bimg) {
	}

	@Override
	public void keyLayoutAvailable() {
	}

	@Override
	public Rectangle getGrabRectangle() {
		// Returns null, meaning no grab region, unless a subclass supplies one.
		return null;
	}

	@Override
	public boolean hasFocus() {
		// Returns false, so a UI built on this adapter reports that it has no focus until hasFocus
		// is overridden.
		return false;
	}

	@Override
	public NLOptimisationFeed getNLOptimisationFeed() {
		return null;
	}

	/**
	 * Display an image over at x,y
	 * 
	 * @param x
	 * @param y
	 * @param png
	 */
	@Override
	public void setScreenPng(int x, int y, byte[] png) {
	}

	public void setMobileSession(boolean b) {

	}

	/**
	 * Notification that the update to the connection is in progress
	 * 
	 * @param topKbs
	 * @param secondKbs
	 */
	@Override
	public void upgradeStarted(int topKbs, int secondKbs) {
	}

	/**
	 * The upgrade was successful, the new stats can be used
	 * 
	 */
	@Override
	public void upgradeComplete() {
	}

	/**
	 * The upgrade failed, try and continue using old connection
	 * 
	 * @param hadHandShake
	 */
	@Override
	public void upgradeFailed(boolean hadHandShake) {
	}

	@Override
	public void recommendTcp() {
	}

	@Override
	public void switchTransports(int client, int server) {
	}

	@Override
	public void releaseTrackingButton() {
	}

	@Override
	public void setResolutionPercentage(double scalingFactor) {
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
	public void addMessage(String dstUser, String dstEp, String txt) {
	}

	@Override
	public void disableChat() {

	}

	@Override
	public void disableDesktop() {

	}

	@Override
	public void setCanUninstallSG(boolean b) {
	}

	@Override
	public void expectReboot() {
	}

	@Override
	public void expectCustomerTerminate() {
	}

	/**
	 * This seven-argument progress call and the two-argument one below are separate interface
	 * methods. Overriding one leaves the other a no-op.
	 */
	@Override
	public void updateFTPProgress(int rid, boolean isSend, String retDir, String fileName, long sizeThis, long sizeTotal, long bytesRead) {
	}

	@Override
	public void updateFTPProgressError(int rid, String errText) {
	}

	@Override
	public void updateFTPJobFinished(int rid) {
	}

	@Override
	public void updateFTPProgress(int rid, long totalFound) {
	}

	@Override
	public void showServerDisabledMessage() {
	}

	/**
	 * Set the overlay message
	 * 
	 * @param msg
	 * @param fadeOutMillis
	 */
	@Override
	public void setTopLeftGreyOverlay(String msg, long fadeOutMillis) {
	}

	/**
	 * Set the overlay message
	 * 
	 * @param msg
	 * @param fadeOutMillis
	 * @param showProgressBar
	 */
	public void setCentreGreyOverlay(String msg, long fadeOutMillis, boolean showProgressBar) {
	}

	/**
	 * Set the overlay message
	 * 
	 * @param msgs
	 * @param fadeOutMillis
	 * @param showProgressBar
	 */
	public void setCentreGreyOverlay(String[] msgs, long fadeOutMillis, boolean showProgressBar) {
	}

	@Override
	public void setTextEcho(boolean b) {
	}

	@Override
	public void setTyping(String typing) {
	}

	/**
	 * Inform the success of the login
	 * 
	 * @param firstConnection
	 * @param connected
	 * @param host
	 */
	public void setConnected(boolean firstConnection, boolean connected, String host) {
	}

	public void setCanControlAndView(boolean canControl, boolean canView, boolean controlling, boolean viewing) {
	}

	@Override
	public void setScreenImage(BufferedImage img, Rectangle[] updatedRects) {
	}

	@Override
	public void setScreenSize(int x, int y, int w, int h, ScreenDimension[] screens, int remoteScalingPercentage) {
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

	/**
	 * null if applet
	 * 
	 * @return
	 */
	@Override
	public JFrame getParentFrame() {
		// Returns null here in every case, not only for an applet, so callers must cope with
		// having no parent frame.
		return null;
	}

	@Override
	public void addProgramPrintout(String msg) {
	}

	@Override
	public void doLicenseWait(int countUp, int waitSecs) {
	}

	/**
	 * The remote end has disconnected, don't attempt reconnects...
	 * 
	 */
	@Override
	public void stopReconnectsForRemoteClose() {
	}

	@Override
	public void setPointerLocation(int x, int y) {
	}

	/**
	 * Return chat screen data
	 * 
	 * @return
	 */
	@Override
	public String getChatText() {
		// Returns null rather than an empty string when not overridden.
		return null;
	}

	@Override
	public void exportScreen() {
	}

	/**
	 * Do what is needed to request the password
	 * 
	 * @return
	 */
	@Override
	public String requestMachinePassword() {
		// Returns null, which is all a caller gets as the password unless a subclass prompts for
		// one.
		return null;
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
	public void silentReconnect(String params) {
	}

	@Override
	public void setPortRedirector(PortRedirector prd) {

	}

	public void setToolState(Class toolClass, boolean b) {

	}

	@Override
	public void showSessionInfoDialog() {

	}

	@Override
	public void setSelectedScreen(int selectedNum) {

	}

	@Override
	public void sendAllHotkeysToRemoteMachine(boolean b) {

	}

	@Override
	public void setRemoteCursor(CursorInfo cInfo) {

	}

	/**
	 * Set a warning about blank screen, scroll or screen div issues
	 * 
	 * @param blackScreenEnabled
	 */
	@Override
	public void showBlankScreenOrBlockedInputWarning(boolean blackScreenEnabled) {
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
	public void startup(ProxyConnectSettings proxyCon) {
		
	}

	@Override
	public NodeLinkStatusListener getNodeLinkStatusListener() {
		// Returns null, so a caller that gets its NodeLink status listener from here receives
		// none.
		return null;
	}

	@Override
	public void loadBoundsOfWindow() {
		
	}

	@Override
	public void setToolBox(ToolBox toolbox) {
		
	}

	@Override
	public void setTechnicianDetails(TransientTechUser ttu) {
		
	}

	@Override
	public void setTechnicianPermissions(TechGroupPermissions techGroupPermissions, boolean techNoti) {
		
	}

	@Override
	public void setWebTransactor(WebTransactor wtrans) {
		
	}

	@Override
	public void setTechnicianAvatar(byte[] data) {
		
	}

	@Override
	public void setupPostPreload() {
		
	}

	@Override
	public void linkOK(NodeLink outlink) {
		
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

	@Override
	public void init(ClientController controller) {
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
	public void setSessionInfo(SessionInfo session) {
	}

	@Override
	public FileTransferStats getFileTransferStats() {
		// Returns null, meaning no transfer statistics are available.
		return null;
	}

	public void remoteSideUpdating() {
	}

	public void notifySlowCapture() {
	}

	/**
	 * Set the service ID
	 * @param selfMachineID
	 */
	public void setRemoteAccessServiceID(String selfMachineID) {
	}
	
	
	
	
	/**
	 * Separate from keyPressed below. Neither calls the other, so a subclass must override
	 * whichever one its caller uses.
	 */
	public void keyEvent(int keyCode, boolean pressed){
		
	}

	@Override
	public void about() {
		
	}

	@Override
	public void preferences() {
		
	}

	@Override
	public boolean quit() {
		// Returns false from quit unless a subclass decides otherwise.
		return false;
	}
	
	

	@Override
	public void firstConnect() {
	}

	@Override
	public void connected() {
	}

	/**
	 * This two-argument form does not forward to the three-argument setConnected above, or the
	 * reverse. A subclass overriding only one of them gets nothing from calls to the other.
	 */
	@Override
	public void setConnected(boolean connected, String host) {
	}

	/**
	 * Independent of the four-argument setCanControlAndView above. The extra controlling and
	 * viewing flags never reach this method.
	 */
	@Override
	public void setCanControlAndView(boolean canControl, boolean canView) {
	}

	/**
	 * Does not delegate to the three-argument overloads, so overriding those alone leaves this
	 * two-argument call a no-op.
	 */
	@Override
	public void setCentreGreyOverlay(String msg, long fadeOutMillis) {
	}

	@Override
	public void disableSGManagement() {
	}

	/**
	 * The String-keyed form, unrelated to setToolState(Class, boolean) above. Each must be
	 * overridden on its own.
	 */
	@Override
	public void setToolState(String toolName, boolean inUse) {
	}

	@Override
	public boolean keyPressed(int keyCode) {
		// Returns false for every key code.
		return false;
	}
}
