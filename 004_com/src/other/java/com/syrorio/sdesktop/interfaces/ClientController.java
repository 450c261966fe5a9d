/*
 * Declares what the client side can ask of a remote desktop session. This covers screen requests
 * and transmission settings, keyboard and mouse input, clipboard and file transfer, asynchronous
 * remote commands with listeners, port redirection, transport switching and the connection
 * lifecycle. Almost every method returns void, so results come back through listeners, return
 * values on a few queries, or calls into the GUI. setGUI hands this controller a
 * ClientUserInterface, and ClientUserInterface.init takes a ClientController, so the two sides are
 * linked in both directions.
 */
package com.syrorio.sdesktop.interfaces;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.MachinePrefs;
import com.syrorio.sdesktop.client.gui.terminal.TerminalControl;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.utils.keyhandling.KeyRequest;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.sound.sampled.Mixer;

import utils.files.RemoteFile;
import utils.message.Message;
import utils.swing.components.path.elements.FTPVolume;

/**
 * Besides its own methods, an implementation must supply every member of GC, ToolsInterface and
 * TerminalControl. Through GC, the encoding, filtering, compression, scaling and transport
 * constants are visible here by simple name.
 */
public interface ClientController extends GC, ToolsInterface, TerminalControl
{
	public abstract void launchRemoteDebugger();


	/**
	 * Returns an int while setUpdateDelay takes a long, so a caller copying a value from one to
	 * the other must convert the type.
	 */
	public abstract int getUpdateDelay();


	public abstract int getColourDepth();


	public abstract boolean isColour();


	public abstract int getFiltering();


	/**
	 * Receives the GUI this controller works with. ClientUserInterface.init takes the controller
	 * in the other direction.
	 */
	public abstract void setGUI(ClientUserInterface client_user_interface);


	public abstract boolean isSwitchingTransport();


	public abstract void sendMessage(String sMsg);


	public abstract String getRemoteEnv(String sKey);


	public abstract String getRemoteTempDir();


	public abstract String getRemoteHomeDir();


	public abstract FTPVolume[] getRemoteVolumes();


	public abstract String getRemoteSeparator();


	/**
	 * Takes the remote directory as a RemoteFile and returns FileEntry objects. The folder and
	 * rename methods below instead take a directory string and a file name separately.
	 */
	public abstract FileEntry[] getRemoteDir(RemoteFile remote_file);


	public abstract void newLocalFolder(String sDirectory, String sFolder);


	public abstract void newRemoteFolder(String sDirectory, String sFolder);


	public abstract void renameLocalFile(String sDirectory, String sFile, String sNewFile);


	public abstract void renameRemoteFile(String sDirectory, String sFile, String sNewFile);


	public abstract int addGetRequest(int iServer, String sLocalDir, String sRemoteDir,
			String sFile);


	public abstract int addPutRequest(int iServer, String sLocalDir, String sRemoteDir, String sFile);



	/**
	 * Takes the remote directory before the local one, the reverse of addGetRequest and
	 * addPutRequest. Swapped arguments still compile, because all of them are Strings. Progress
	 * goes to the ImmediateFileTransferListener, and I/O failures surface as IOException.
	 */
	public abstract void doImmediateFileGet(String sRemoteDir, String sLocalDir,
			ImmediateFileTransferListener listener) throws IOException;


	public abstract void flushAllBufferedKeys();


	/**
	 * Cancels listing Put operation
	 * 
	 */
	public abstract void cancelPut(int i);


	/**
	 * Cancels listing get operation.
	 * 
	 */
	public abstract void cancelGet(int i);


	/**
	 * Unlike the folder and rename methods, which return nothing, the delete methods report an
	 * outcome as a boolean.
	 */
	public abstract boolean deleteLocalFile(String sLocalDir, String sFileName);


	public abstract boolean deleteRemoteFile(String sRemoteDir, String sFileName);


	public abstract void requestSimpleGatewayInstallation(SimpleGatewayConfig settings, boolean allowAutoUpgrade);


	public abstract void requestSimpleGatewayUninstallation();


	/**
	 * Updates the state in the outgoing settings :D in case we want to change
	 * tracking etc.
	 * 
	 */
	public abstract void notifyGrabRectangleHasChanged();


	/**
	 * @return the IP of the server connected to.
	 */
	public abstract String getConnectedServerIp();


	/**
	 * @return the port of the server connected to
	 */
	public abstract int getConnectedServerPort();


	public abstract void requestDuplicateBackConnection();


	/**
	 * Two arguments share the type SHelpNodelinkPatcher, so the compiler cannot catch them being
	 * passed in the wrong order. The method declares Exception, so every caller must catch or
	 * rethrow it.
	 */
	public abstract void connectToProxy(ProxyConnectSettings proxy_connect_settings,
			SHelpNodelinkPatcher shelp_nodelink_patcher, SHelpNodelinkPatcher shelp_nodelink_patcher_1,
			NodeLink nl, InputStream is, OutputStream os, NLOptimisationFeed nl_opt_feed,
			BCUtil bc_util, TransientTechUser transient_tech_user) throws Exception;


	public abstract void closeConnection();


	public abstract void terminate();


	/**
	 * Starts transport. Stops current transport when from != way. Returns true
	 * when transport was stopped and is ready to be started with new transport
	 * type. Returns false when current transport does not match specified type
	 * and transport switch id already in progress.
	 * 
	 */
	public abstract boolean switchTransports(int i, int way);


	public abstract void sendSessionPerformanceSlice();


	public abstract void setControlEnabled(boolean controlEnabled);


	public abstract void setContinuousRequestScreen(boolean bOn);


	/**
	 * Resends the last screen using the current transmision settings
	 * 
	 */
	public abstract void requestScreenResend();


	/**
	 * Tells the source server to send over the screen using the current
	 * transmission settings
	 * 
	 */
	public abstract void requestScreen();


	/**
	 * Unlike requestScreen and requestScreenResend, these variants take a java.awt.Rectangle,
	 * whose x, y, width and height name a region of the screen.
	 */
	public abstract void requestScreenAsPngs(Rectangle rectangle);


	public abstract void requestScreenResendAsPngs(Rectangle rectangle);


	public abstract void setColour(boolean colour);


	/**
	 * These setters take plain int codes with no compile-time check. GC's ENC_, FIL_, COMP_ and
	 * SCAL_ groups occupy separate ranges (0 to 5, 51 to 54, 100 to 105, 150 to 152).
	 */
	public abstract void setEncoding(int encoding);


	public abstract void setFiltering(int filtering);


	public abstract void setCompression(int compression);


	public abstract void setScaling(int iScaling);


	public abstract void setColourDepth(int colourDepth);


	public abstract void setUpdateDelay(long updateDelay);


	public abstract void sendLockingKey(int iKey, boolean bDown);


	public abstract void sendKeyRequest(KeyRequest kr);


	public abstract String getRemoteKeyMappingName();


	public abstract String getLocalKeyMappingName();


	public abstract void sendAllowWiggle(boolean bAllow);


	public abstract void sendMouseWheel(int i);


	public abstract void sendMouseDown(int iX, int iY, int iButton, int iClicks, int iKeyMask);


	public abstract void sendMouseUp(int iX, int iY, int iButton, int iClicks, int iKeyMask);


	public abstract void sendMouseMove(int iX, int iY);


	public abstract void setCurrentMouseLocation(int iX, int iY);


	/**
	 * Saves the remote clipboard to the given file
	 * 
	 */
	public abstract void saveRemoteClipboard(File f);


	/**
	 * Requests a program to be run on the remote desktop
	 * 
	 */
	public abstract void runProgram(String sPath, String sArgs, boolean bRunAs);


	/**
	 * Sends a request to setup an optimisation channel
	 * 
	 */
	public abstract void optimizeConnection();


	public abstract void sendControlAltDelete();


	public abstract void sendRemoteReboot(boolean bSafeMode, boolean bForce);


	public abstract void ignoreCurrentClipboard();


	/**
	 * sendClipboard and sendClipboardAndPaste report a boolean, unlike fetchClipboard and
	 * ignoreCurrentClipboard, which return nothing.
	 */
	public abstract boolean sendClipboard();


	public abstract boolean sendClipboardAndPaste();


	/**
	 * Takes a raw List, so the compiler checks nothing about its element type. The implementation
	 * decides which elements it accepts.
	 */
	public abstract void sendFilesAndPaste(List files);


	/**
	 * Tells the clipboard provider to send clipboard data
	 * 
	 */
	public abstract void fetchClipboard(boolean bSimulate);


	public abstract void fetchClipboardAfterInputSent();


	public abstract void setBackgroundImageState(boolean state);


	public abstract void setBlankScreenState(boolean state, String msgTitle, String msg);


	public abstract void setBlockControlState(boolean state);


	public abstract void setAeroEffectsState(boolean aero);


	public abstract void setGraphicsDriverDisabled(boolean state);


	public abstract void setUseHardwareAcceleration(boolean state);


	public abstract void setProcessHighPriority(boolean state);


	/**
	 * Takes the same listener and Message as doAsyncRemoteCommand plus one extra String.
	 */
	public abstract void doElevatedAsyncRemoteCommand(CommandResponseListener listener,
			Message message, String s);


	public abstract void doAsyncRemoteCommand(CommandResponseListener listener, Message message);


	/**
	 * Takes no listener of its own. registerOngoingListener and deregisterListener take the same
	 * kind of String key, and deregisterListener takes nothing else, so the key alone identifies a
	 * registration.
	 */
	public abstract void sendAsyncRemoteCommand(Message message, String key);


	public abstract void registerOngoingListener(CommandResponseListener listener, String key);


	public abstract void deregisterListener(String key);


	/**
	 * removePortRedirection takes only the long, so that value is what identifies a redirection
	 * added here or with addRemotePortRedirection. The two add methods share one parameter list,
	 * so a swapped call still compiles.
	 */
	public abstract void addPortRedirection(long lon, int localPort, String destAddress,
			int destPort);


	public abstract void addRemotePortRedirection(long lon, int localPort, String destAddress,
			int destPort);


	public abstract void removePortRedirection(long lon);


	/**
	 * Two overloads: one passes a user name and password, the other passes no credentials.
	 */
	public abstract void sendElevateMouseMove(String user, String password);


	public abstract void sendElevateMouseMove();


	/**
	 * Local statistics come back as a return value. getRemoteSessionStats returns void, so its
	 * result is only available through the CommandResponseListener it is given.
	 */
	public abstract NodeLinkStats getLocalSessionStats();


	public abstract void getRemoteSessionStats(CommandResponseListener listener);


	public abstract void setAlterNumLock(boolean capslock);


	public abstract void setSelectedScreen(int screenIndex);


	public abstract void sendPermissionsRequest(String sTitle, String sMessage,
			CommandResponseListener listener);


	public abstract boolean reestablishUdpTransport(boolean disconnectCurrent, boolean instaSwitch);


	public abstract MachinePrefs getConnectedMachinePrefs();


	public abstract void sendAlertRemoteUser();


	public abstract void installCallingCard(String technicianName, boolean allUsers,
			boolean autoStart, boolean hidden);


	public abstract void notifyTechnicianTyping(String key);


	public abstract ToolBoxResult runToolBoxItem(ToolBoxItem toolBoxItem);


	public abstract void sendFailoverRequest(String failoverInfo);


	public abstract void sendTerminalControl(char tcc);


	/**
	 * Takes the usual array, offset and length triple, so a caller can send part of a larger
	 * buffer. The char overload sends one control character.
	 */
	public abstract void sendTerminalControl(byte[] buffer, int offset, int length);


	public abstract boolean isDirectSocketUDP();


	public abstract void setUpperBandwidthLimit(int maxBytesPerSecond);


	/**
	 * javax.sound.sampled.Mixer is a Java Sound audio device. ClientUserInterface.setAudioMixer
	 * takes the same type.
	 */
	public abstract void setMixerForAudioOutput(Mixer mixer);
}
