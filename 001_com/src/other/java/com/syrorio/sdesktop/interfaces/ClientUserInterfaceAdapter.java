/*
 * Provides a do-nothing ClientUserInterface. Every void callback has an empty body, and every
 * query returns null, false, an empty array or a placeholder object. This lets a caller supply a
 * user interface without building a window, or subclass it and override only what it needs. The
 * only state is two final objects created once per adapter, a ConnectedTarget and a SessionType.
 * Their getters return them unchanged, so all callers of one adapter share them. No method depends
 * on another, so calls may arrive in any order.
 */
package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.util.ConnectedTarget;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.SessionType;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxStatus;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.nativeutils.mouse.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.sound.sampled.Mixer;
import javax.swing.JFrame;

import utils.osstats.types.SessionInfo;
import utils.swing.cui.types.ResultPair;

public class ClientUserInterfaceAdapter implements ClientUserInterface {

    /**
     * Created once with the adapter and returned by getConnectedTarget. Every caller gets this
     * same instance, so state set on it through one reference is visible through the others.
     */
    private final ConnectedTarget target = new ConnectedTarget();
    /**
     * Built with the arguments true and false as SessionType defines them. getSessionType returns
     * only this one instance.
     */
    private final SessionType sessionType = new SessionType(true, false);

    @Override
    public void setSessionTitle(String supportType) {
    }

    @Override
    public Rectangle getGrabRectangle() {
        // Returns null, so a caller using this adapter gets no rectangle and has to check before
        // using it.
        return null;
    }

    @Override
    public NLOptimisationFeed getNLOptimisationFeed() {
        return null;
    }

    /**
     * The PNG bytes and both int values are never read, so frames sent here are discarded.
     */
    @Override
    public void setScreenPng(int pngLen, int desired, byte[] bPNG) {
    }

    @Override
    public void setMobileSession(boolean attr) {
    }

    @Override
    public void upgradeComplete() {
    }

    @Override
    public void recommendTcp() {
    }

    @Override
    public void printPDF(byte[] nextBuffer) {
    }

    @Override
    public void addMessage(SessionChatMessage cm) {
    }

    @Override
    public void disableChat() {
    }

    @Override
    public void disableDesktop() {
    }

    @Override
    public void setCanUninstallSG(boolean canDo) {
    }

    @Override
    public void expectReboot() {
    }

    @Override
    public void expectCustomerTerminate() {
    }

    /**
     * Both updateFTPProgress overloads ignore their arguments, so transfer progress is neither
     * shown nor stored.
     */
    @Override
    public void updateFTPProgress(int jobID, boolean isDownload, String folder, String filename, long localfilesize, long totsize, long count) {
    }

    @Override
    public void updateFTPProgressError(int jobID, String filename) {
    }

    @Override
    public void updateFTPJobFinished(int jobID) {
    }

    @Override
    public void updateFTPProgress(int jobID, long totsize) {
    }

    @Override
    public void setTopLeftGreyOverlay(String message, long timeShown) {

    }

    @Override
    public ClientUserInterfaceMessaging getSessionMessagingHandler() {
        // Builds a new no-op messaging adapter on every call, so two calls return different
        // objects and no state carries over.
        return new ClientUserInterfaceMessagingAdapter();
    }

    @Override
    public void setConnected(boolean connected, boolean bConnected) {
    }

    /**
     * The image and its rectangles are dropped without being drawn or kept.
     */
    @Override
    public void setScreenImage(BufferedImage image, Rectangle[] rects) {
    }

    @Override
    public void setScreenSize(int i, int j, int width, int height, ScreenDimension[] sd) {
    }

    @Override
    public void promptForRdpConsoleSwitch() {
    }

    @Override
    public void promptForMacOSPermissions(boolean hasAccessibility, boolean hasScreenCapture) {
    }

    @Override
    public void promptMmoveFailure() {
    }

    @Override
    public JFrame getForegroundFrame() {
        // No foreground frame exists in this adapter, so the result is always null.
        return null;
    }

    @Override
    public void doLicenseWait(int eval_uses, int eval_wait) {
    }

    @Override
    public void stopReconnectsForRemoteClose() {
    }

    @Override
    public void setPointerLocation(int i, int j) {
    }

    @Override
    public String getChatText() {
        // Returns null rather than an empty string, so callers reading chat text must check for
        // null.
        return null;
    }

    @Override
    public String requestMachinePassword() {
        // No password is ever supplied; null comes back in place of one.
        return null;
    }

    @Override
    public void silentReconnect(String display) {
    }

    @Override
    public void setPortRedirector(PortRedirector redir) {
    }

    @Override
    public void sendAllHotkeysToRemoteMachine(boolean send) {
    }

    @Override
    public void setRemoteCursor(CursorInfo cursorInfo) {
    }

    @Override
    public void showBlankScreenOrBlockedInputWarning(boolean blocked) {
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
    public void requestEntireScreenForRecording() {
    }

    @Override
    public void updateCustomerIsTyping(String displayName) {
    }

    @Override
    public void receivedTerminalOutput(int id, byte[] message, String cwd) {
    }

    /**
     * The connection settings are ignored, so starting up this adapter has no effect.
     */
    @Override
    public void startup(ProxyConnectSettings connectionSettings) {
    }

    @Override
    public NodeLinkStatusListener getNodeLinkStatusListener() {
        // No status listener is offered, so code that registers the result must accept null.
        return null;
    }

    @Override
    public void loadBoundsOfWindow() {
    }

    @Override
    public void setToolBox(ToolBox toolbox) {
    }

    @Override
    public void setTechnicianDetails(TransientTechUser invoker) {
    }

    @Override
    public void setTechnicianPermissions(TechGroupPermissions permissions, boolean nagWebForPopup) {
    }

    @Override
    public void setWebTransactor(WebTransactor wtrans) {
    }

    @Override
    public void setTechnicianAvatar(byte[] image) {
    }

    @Override
    public void setupPostPreload() {
    }

    @Override
    public void linkOK(NodeLink nodeLink) {
    }

    @Override
    public void setAutoRefresh(boolean b) {
    }

    @Override
    public void disableFullScreenMode() {
    }

    /**
     * The ClientController passed in is not stored, so this adapter never calls back into it.
     */
    @Override
    public void init(ClientController clientController) {
    }

    @Override
    public void setAudioMixer(Mixer mixer) {
    }

    @Override
    public void setSessionInfo(SessionInfo info) {
    }

    @Override
    public FileTransferStats getFileTransferStats() {
        // No transfer statistics are kept, so the result is null.
        return null;
    }

    @Override
    public void remoteSideUpdating() {
    }

    @Override
    public void notifySlowCapture() {
    }

    @Override
    public void setRemoteAccessServiceID(String retrieveMachineID) {
    }

    @Override
    public void registerSoundReceived() {
    }

    @Override
    public void registerWaitingForRemoteUser() {
    }

    /**
     * Implements the keyboard-hook callback inherited through ClientUserInterface; every key event
     * is dropped.
     */
    @Override
    public void keyEvent(int i, boolean b) {
    }

    @Override
    public boolean quit() {
        // Answers false for every call without taking any action.
        return false;
    }

    @Override
    public ConnectedTarget getConnectedTarget() {
        // Hands back the instance created with the adapter, so the result is never null.
        return target;
    }

    @Override
    public SessionType getSessionType() {
        // Hands back the instance created with the adapter, so the result is never null.
        return sessionType;
    }

    @Override
    public void notifyFTPRootsChanged() {
    }

    @Override
    public void notifyFTPDirChanged() {
    }

    @Override
    public void updateToolBoxRunStatus(long commandID, ToolBoxStatus status) {
    }

    @Override
    public void performTermination() {
    }

    @Override
    public void showScreenSharingWarning(boolean forText) {
    }

    @Override
    public boolean prompForDuplicationConfirmation(BasicTechUser u) {
        // Declines for any user, including null, because the argument is never read.
        return false;
    }

    @Override
    public ElevationResponse showElevationDialog() {
        // Returns null instead of an ElevationResponse, so no username, password or
        // mustPromptRemote value reaches the caller.
        return null;
    }

    @Override
    public void launchPreloadedInstance(boolean b) {
    }

    @Override
    public void notifyElevated() {
    }

    @Override
    public ResultPair[] getCustomerDetails() {
        // Returns an empty array, not null, so callers can loop over the result without a null
        // check.
        return new ResultPair[0];
    }

    @Override
    public void showWaitingForMMoveMessage(boolean boolEnd) {
    }

    @Override
    public void setCaptureCursor(boolean capture) {
    }

}
