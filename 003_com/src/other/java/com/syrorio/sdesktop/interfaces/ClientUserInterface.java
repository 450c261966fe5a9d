/*
 * Declares the callbacks a client session window must implement so that session code can drive it.
 * Through these the caller pushes remote screen frames, sizes and cursor data, reports connection,
 * transport and upgrade changes, updates file-transfer progress and chat, and shows overlays and
 * prompts. Collaborators come in through setters and the init and startup methods. Getters hand
 * back the parent JFrame, a NodeLinkStatusListener, an optimisation feed and the file-transfer
 * statistics. Through its two parent interfaces an implementation also receives keyboard-hook and
 * macOS application callbacks.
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

public interface ClientUserInterface extends JWNativeAPI.KeybookHookCallback, OSXApplicationInterface {

    public void setSessionTitle(String title);

    public void setSessionScreenshot(BufferedImage screenshot);

    public void keyLayoutAvailable();

    public Rectangle getGrabRectangle();

    public boolean hasFocus();

    public NLOptimisationFeed getNLOptimisationFeed();

    /**
     * Receives one encoded frame as a byte array, with its frame number and a separate length
     * value passed alongside the array.
     */
    public void setScreenPng(int frameNumber, int length, byte[] data);


    public void setMobileSession(boolean mobileSession);

    // upgrade ui
    public void upgradeStarted(int current, int latest);

    public void upgradeComplete();

    public void upgradeFailed(boolean silent);


    public void recommendTcp();

    public void switchTransports(int from, int to);


    public void releaseTrackingButton();

    // settings handling
    public void setResolutionPercentage(double percent);

    public void setFitOneToOne();

    public void setFitAll();

    public void setFitHeight();


    // chat ui
    public void addMessage(String from, String message, String titleFlash);

    public void disableChat();


    public void disableDesktop();

    public void setCanUninstallSG(boolean enabled);


    public void expectReboot();

    public void expectCustomerTerminate();


    /**
     * Full progress update for transfer job id, with byte counts done out of max and a stepping
     * value; the overload below passes only a byte count for a job, and the error and finished
     * calls report on the same id.
     */
    public void updateFTPProgress(int id, boolean indeterminate, String file, String path, long done, long max, long  stepping);

    public void updateFTPProgressError(int id, String error);

    public void updateFTPJobFinished(int id);

    public void updateFTPProgress(int jobId, long bytes);


    public void showServerDisabledMessage();


    public void setTopLeftGreyOverlay(String message, long time);

    /**
     * Two overloads take either one message or an array of lines, each with a long time value and
     * a separate timed flag.
     */
    public void setCentreGreyOverlay(String message, long time, boolean timed);

    public void setCentreGreyOverlay(String[] message, long time, boolean timed);

    public void setTextEcho(boolean on);

    public void setTyping(String text);


    public void setConnected(boolean connected, boolean active, String path);

    public void setCanControlAndView(boolean control, boolean view, boolean clipboard, boolean FTP);

    /**
     * Takes the new image together with an array of dirty rectangles, so an implementation can
     * limit repainting to those areas.
     */
    public void setScreenImage(BufferedImage image, Rectangle[] dirtyRects);

    /**
     * Size comes as pixel width and height plus horizontal and vertical dpi, with ScreenDimension
     * entries and an int selection passed alongside.
     */
    public void setScreenSize(int width, int height, int dpiX, int dpiY, ScreenDimension[] details, int selected);

    public void clearScreenImage();

    public void promptForRdpConsoleSwitch();

    public void promptMmoveFailure();

    public JFrame getParentFrame();

    public void addProgramPrintout(String str);

    public void doLicenseWait(int secs, int license);

    public void stopReconnectsForRemoteClose();

    public void setPointerLocation(int x, int y);

    public String getChatText();

    public void exportScreen();

    public String requestMachinePassword();

    public void turnOnNorthPanel();

    public void turnOffNorthPanel();

    public void disableReconnect();

    public void silentReconnect(String reason);

    public void setPortRedirector(PortRedirector r);

    /**
     * toolClass is a raw Class, so any class object compiles here.
     */
    public void setToolState(Class toolClass, boolean enabled);

    public void showSessionInfoDialog();

    public void setSelectedScreen(int screens);

    public void sendAllHotkeysToRemoteMachine(boolean to);

    public void setRemoteCursor(CursorInfo curs);

    public void showBlankScreenOrBlockedInputWarning(boolean all);

    public void expectSessionDeactivated();

    public void expectSessionActivated();

    public void expectSleep();

    public void expectPowerOrLogoff();

    public void expectWake();

    public void toggleShowAllScreens();

    public void requestEntireScreenForRecording();

    public void updateCustomerIsTyping(String text);

    public void receivedTerminalOutput(byte[] buff);

    public void startup(ProxyConnectSettings conSet);

    public NodeLinkStatusListener getNodeLinkStatusListener();

    /**
     * Members without a modifier are still public and abstract, as in every Java interface.
     */
    void loadBoundsOfWindow();

    void setToolBox(ToolBox tbox);

    void setTechnicianDetails(TransientTechUser tech);

    void setTechnicianPermissions(TechGroupPermissions permissions, boolean canBlockRemoteControl);

    void setWebTransactor(WebTransactor transactor);

    void setTechnicianAvatar(byte[] avatar);

    void setupPostPreload();

    void linkOK(NodeLink link);

    void setAutoRefresh(boolean rrequest);

    void disableFullScreenMode();

    void initEventListeners();

    /**
     * init takes the ClientController and startup takes the proxy connection settings; the
     * interface itself fixes no order between them.
     */
    public void init(ClientController connectionController);

    void notifyTrackingAlarmed();

    void notifyTrackingStarted();

    void setAudioMixer(Mixer mixer);

    public void setSessionInfo(SessionInfo info);

    /**
     * Returns the FileTransferStats object, whose two public counters callers can change directly.
     */
    FileTransferStats getFileTransferStats();


    public void remoteSideUpdating();

    public void notifySlowCapture();

    public void setRemoteAccessServiceID(String remoteAccessServiceID);
}
