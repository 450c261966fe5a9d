/*
 * Declares what a controller can tell or ask the client window. This covers screen images and PNG
 * tiles, screen size and pointer, connection, reconnect and power events, file transfer progress,
 * chat, overlays, upgrade notices and technician details. Almost every method is a void
 * notification from the controller, and a handful of getters return GUI state. init receives the
 * ClientController the window talks back to.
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

import dortanix.hidden.JWNativeAPI;

import utils.osstats.types.SessionInfo;
import utils.ostools.osx.OSXApplicationInterface;

/**
 * Besides these methods, an implementation must supply the members of
 * JWNativeAPI.KeybookHookCallback and OSXApplicationInterface.
 */
public interface ClientUserInterface extends JWNativeAPI.KeybookHookCallback, OSXApplicationInterface {
    void setSessionTitle(String s);

    void keyLayoutAvailable();

    /**
     * getGrabRectangle, hasFocus, getChatText, requestMachinePassword and a few others are the
     * methods that return GUI state to the caller rather than receiving it.
     */
    Rectangle getGrabRectangle();

    boolean hasFocus();

    NLOptimisationFeed getNLOptimisationFeed();

    /**
     * Screen data arrives in two forms. Here it comes as PNG bytes placed at x and y. Through
     * setScreenImage it comes as a BufferedImage together with the rectangles that changed.
     */
    void setScreenPng(int x, int y, byte[] pngData);


    void upgradeStarted(int iClientVersion, int iServerVersion);

    void upgradeComplete();

    void upgradeFailed(boolean bRollback);

    void recommendTcp();

    /**
     * Shares its name and (int, int) parameters with ClientController.switchTransports but returns
     * void. Editing one signature does not change the other.
     */
    void switchTransports(int iEp0, int iEp1);

    void releaseTrackingButton();

    void setResolutionPercentage(double percentage);

    void setFitOneToOne();

    void setFitAll();

    void setFitHeight();

    void addMessage(String sUser, String sTime, String sMessage);

    void disableChat();

    void disableDesktop();

    void setCanUninstallSG(boolean bCanUninstall);

    void firstConnect();

    /**
     * Once a connection that was lost has been re-established
     * 
     */
    void connected();

    void expectReboot();

    void expectCustomerTerminate();

    /**
     * This overload carries the source, destination, byte counts and speed, while
     * updateFTPProgress(int, long) carries only the id and a difference. Both use the same int id
     * as updateFTPProgressError and updateFTPJobFinished.
     */
    void updateFTPProgress(int iId, boolean bLocal, String sSource, String sDest, long lDown,
                           long lWhole, long lSpeed);

    void updateFTPProgressError(int iId, String sFullPath);

    void updateFTPJobFinished(int iId);

    void updateFTPProgress(int iId, long lDiff);

    void showServerDisabledMessage();

    void setTopLeftGreyOverlay(String sMessage, long lFade);

    void setCentreGreyOverlay(String sMessage, long lFade);

    void setTextEcho(boolean e);

    void setTyping(String sTechName);

    void setConnected(boolean bConnected, String sMessage);

    void setCanControlAndView(boolean canControl, boolean canView);

    void setScreenImage(BufferedImage bi, Rectangle[] changedAreas);

    /**
     * Takes the overall bounds, a ScreenDimension array and a selected index, an int of the same
     * kind that setSelectedScreen here and in ClientController take.
     */
    void setScreenSize(int top, int left, int width, int height, ScreenDimension[] screenDimensions, int selectedScreen);

    void clearScreenImage();

    void promptForRdpConsoleSwitch();

    void promptMmoveFailure();

    JFrame getParentFrame();

    void addProgramPrintout(String sLine);

    void doLicenseWait(int seconds, int technicians);



    /**
     * Since the server is closing the connection we want to clean everything
     * up :D
     * 
     */
    void stopReconnectsForRemoteClose();

    void setPointerLocation(int iX, int iY);

    String getChatText();

    void exportScreen();

    String requestMachinePassword();

    void turnOnNorthPanel();

    void turnOffNorthPanel();

    /**
     * Called when the server is phoning home. Reconnects don't make a lot of
     * sense :D Ensure this is called early in the process to avoid a race
     * condition between terminate / auto reconnect!
     * 
     */
    void disableReconnect();

    /**
     * We're silently reconnecting. This lets the GUI put a message saying why
     * we're reconnecting
     * 
     */
    void silentReconnect(String reason);

    void setPortRedirector(PortRedirector portRedirector);

    void setToolState(String toolName, boolean inUse);

    void showSessionInfoDialog();


    void setSelectedScreen(int index);

    void sendAllHotkeysToRemoteMachine(boolean send);

    void setRemoteCursor(CursorInfo cursor);

    void showBlankScreenOrBlockedInputWarning(boolean blankScreen);

    void expectSessionDeactivated();

    void expectSessionActivated();

    void expectSleep();

    void expectPowerOrLogoff();

    void expectWake();

    void toggleShowAllScreens();

    void requestEntireScreenForRecording();

    void updateCustomerIsTyping(String custName);


    void receivedTerminalOutput(byte[] data);

    void startup(ProxyConnectSettings disconnectReason);


    NodeLinkStatusListener getNodeLinkStatusListener();

    void loadBoundsOfWindow();


    void setToolBox(ToolBox toolBox);

    void setTechnicianDetails(TransientTechUser transientTechUser);

    void disableSGManagement();

    void setTechnicianPermissions(TechGroupPermissions txgroupPerms, boolean colorDepth42bug);


    void setWebTransactor(WebTransactor webTransactor);


    void setTechnicianAvatar(byte[] avatarInJpegBytesOrMaybeNull);


    void setupPostPreload();

    void linkOK(NodeLink nodeLink);

    void setAutoRefresh(boolean autoRefreshScreen);

    void disableFullScreenMode();

    void initEventListeners();

    /**
     * Receives the controller this GUI works with. ClientController.setGUI links the other
     * direction.
     */
    void init(ClientController clientController);

    void notifyTrackingAlarmed();

    void notifyTrackingStarted();

    /**
     * Takes the same Mixer type as ClientController.setMixerForAudioOutput.
     */
    void setAudioMixer(Mixer audioMixer);

    void setSessionInfo(SessionInfo sessionInfo);

    FileTransferStats getFileTransferStats();
}
