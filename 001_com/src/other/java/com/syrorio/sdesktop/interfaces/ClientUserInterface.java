/*
 * Declares the callbacks and queries that a client-side user interface must supply. It is handed a
 * ClientController through init, receives screen, file-transfer, chat, terminal and session-state
 * updates, and answers queries such as the grab rectangle, connected target and session type.
 * Because it extends the native keyboard-hook callback, every implementation must also provide
 * keyEvent(int, boolean). ClientUserInterfaceAdapter implements all of it with empty bodies or
 * placeholder results, so a subclass can override only the calls it needs.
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
import com.syrorio.utils.nativeutils.windows.NativeWinKeyboardControl;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.sound.sampled.Mixer;
import javax.swing.JFrame;

import utils.osstats.types.SessionInfo;
import utils.swing.cui.types.ResultPair;

public interface ClientUserInterface extends NativeWinKeyboardControl.KeybookHookCallback
{

	public void setSessionTitle(String supportType);

	public Rectangle getGrabRectangle();

	public NLOptimisationFeed getNLOptimisationFeed();

	/**
	 * The image arrives as raw PNG bytes plus two int values, not as a decoded image.
	 * setScreenImage is the form that takes a BufferedImage with rectangles.
	 */
	public void setScreenPng(int pngLen, int desired, byte[] bPNG);

	public void setMobileSession(boolean attr);

	public void upgradeComplete();

	public void recommendTcp();

	public void printPDF(byte[] nextBuffer);

	void addMessage(SessionChatMessage cm);

	void disableChat();

	void disableDesktop();

	public void setCanUninstallSG(boolean canDo);

	public void expectReboot();

	public void expectCustomerTerminate();

	/**
	 * There are two overloads for transfer progress. This full form carries the folder, file name,
	 * local and total sizes and a count for one job ID. The two-argument form carries only the job
	 * ID and a total size.
	 */
	public void updateFTPProgress(int jobID, boolean isDownload, String folder, String filename, long localfilesize, long totsize, long count);

	public void updateFTPProgressError(int jobID, String filename);

	public void updateFTPJobFinished(int jobID);

	public void updateFTPProgress(int jobID, long totsize);

	public void setTopLeftGreyOverlay(String message, long timeShown);

	/**
	 * Returns the ClientUserInterfaceMessaging that receives connecting, connected, failure and
	 * session-end notices. The adapter builds a new no-op instance on each call, so nothing set on
	 * one result survives to the next call.
	 */
	public ClientUserInterfaceMessaging getSessionMessagingHandler();

	public void setConnected(boolean connected, boolean bConnected);

	public void setScreenImage(BufferedImage image, Rectangle rects[]);

	public void setScreenSize(int i, int j, int width, int height, ScreenDimension[] sd);

	public void promptForRdpConsoleSwitch();

	public void promptForMacOSPermissions(boolean hasAccessibility, boolean hasScreenCapture);

	public void promptMmoveFailure();

	public JFrame getForegroundFrame();

	public void doLicenseWait(int eval_uses, int eval_wait);

	public void stopReconnectsForRemoteClose();

	public void setPointerLocation(int i, int j);

	public String getChatText();

	/**
	 * Returns the password as a plain String. Null is a possible answer, as the adapter shows.
	 */
	public String requestMachinePassword();

	public void silentReconnect(String display);

	public void setPortRedirector(PortRedirector redir);

	public void sendAllHotkeysToRemoteMachine(boolean send);

	public void setRemoteCursor(CursorInfo cursorInfo);

	public void showBlankScreenOrBlockedInputWarning(boolean blocked);

	public void expectSessionDeactivated();

	public void expectSessionActivated();

	void expectSleep();

	void expectPowerOrLogoff();

	public void expectWake();

	public void requestEntireScreenForRecording();

	public void updateCustomerIsTyping(String displayName);

	public void receivedTerminalOutput(int id, byte[] message, String cwd);

	public void startup(ProxyConnectSettings connectionSettings);

	public NodeLinkStatusListener getNodeLinkStatusListener();

	public void loadBoundsOfWindow();

	public void setToolBox(ToolBox toolbox);

	public void setTechnicianDetails(TransientTechUser invoker);

	public void setTechnicianPermissions(TechGroupPermissions permissions, boolean nagWebForPopup);

	public void setWebTransactor(WebTransactor wtrans);

	public void setTechnicianAvatar(byte[] image);

	public void setupPostPreload();

	public void linkOK(NodeLink nodeLink);

	public void setAutoRefresh(boolean b);

	public void disableFullScreenMode();

	/**
	 * Receives the ClientController that sends commands to the remote side, such as file
	 * transfers, input and clipboard requests. It is the link from this interface back to the
	 * controller.
	 */
	public void init(ClientController clientController);

	public void setAudioMixer(Mixer mixer);

	public void setSessionInfo(SessionInfo info);

	public FileTransferStats getFileTransferStats();

	public void remoteSideUpdating();

	public void notifySlowCapture();

	public void setRemoteAccessServiceID(String retrieveMachineID);

	void registerSoundReceived();

	/**
	 * Called when the session is waiting for the remote user.
	 */
	void registerWaitingForRemoteUser();

	public boolean quit();

	public ConnectedTarget getConnectedTarget();

	public SessionType getSessionType();

	public void notifyFTPRootsChanged();

	public void notifyFTPDirChanged();

	public void updateToolBoxRunStatus(long commandID, ToolBoxStatus status);

	public void performTermination();

	public void showScreenSharingWarning(boolean forText);

	/**
	 * Interface methods are abstract anyway, so the keyword changes nothing. The boolean answer is
	 * given for the BasicTechUser passed in.
	 */
	public abstract boolean prompForDuplicationConfirmation(BasicTechUser u);

	/**
	 * Returns an ElevationResponse with a username, a password and a mustPromptRemote flag.
	 * Implementations may return null, as the adapter does, so callers should test the result
	 * before reading its fields.
	 */
	public ElevationResponse showElevationDialog();

	public void launchPreloadedInstance(boolean b);

	public void notifyElevated();

	/**
	 * The adapter returns an empty ResultPair array, so an empty result is a legal answer here.
	 */
	public ResultPair[] getCustomerDetails();

	public void showWaitingForMMoveMessage(boolean boolEnd);

	public void setCaptureCursor(boolean capture);
}
