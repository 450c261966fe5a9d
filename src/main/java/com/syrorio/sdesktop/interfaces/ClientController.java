/*
 * Declares, with no implementation, what a client-side controller of a remote session must offer,
 * on top of everything it inherits from GC, ToolsInterface and TerminalControl. Callers use it to
 * manage the connection and transport, browse and transfer remote files, request screen updates
 * and tune the display, forward keyboard, mouse, clipboard and terminal input, and run remote
 * commands. Remote commands report back either through a listener passed on each call or through
 * one registered under a String id. Any state, such as the attached ClientUserInterface or pending
 * transfer tasks, is held by the implementing class.
 */
package com.syrorio.sdesktop.interfaces;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.MachinePrefs;
import com.syrorio.sdesktop.client.controller.TerminalControl;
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
import valriza.message.Message;
import utils.swing.components.path.elements.FTPVolume;

/**
 * Implementations must also supply every member of GC, ToolsInterface and TerminalControl.
 */
public interface ClientController extends GC, ToolsInterface, TerminalControl {

    public void launchRemoteDebugger();

    public int getUpdateDelay(boolean isDiag);

    /**
     * The remote OS is described by two separate int values, a base and a variant.
     */
    public int getRemoteOsBase();

    public int getRemoteOsVariant();

    public int getColourDepth();

    public boolean isColour();

    public int getFiltering();

    /**
     * Hands over the ClientUserInterface the controller works with; no matching getter is declared
     * here.
     */
    public void setGUI(ClientUserInterface gui);

    public boolean isSwitchingTransport();

    public void sendMessage(String message);

    /**
     * The remote environment, temp directory, home directory and path separator all come back as
     * plain Strings, so callers build remote paths themselves.
     */
    public String getRemoteEnv(String key);

    public String getRemoteTempDir();

    public String getRemoteHomeDir();

    public FTPVolume[] getRemoteVolumes();

    public String getRemoteSeparator();


    /**
     * Lists the entries of the given RemoteFile as a FileEntry array; no checked exception is
     * declared, so failures can only show up in the returned value.
     */
    public FileEntry[] getRemoteDir(RemoteFile remoteVol);

    /**
     * The local and remote folder and rename calls all take the parent path and the name as
     * separate arguments, in the same way the delete calls do.
     */
    public void newLocalFolder(String path, String file);

    public void newRemoteFolder(String path, String file);

    public void renameLocalFile(String path, String oldName, String newName);

    public void renameRemoteFile(String path, String oldName, String newName);

    /**
     * Returns an int. The matching cancel call, cancelGet, takes an int taskID.
     */
    public int addGetRequest(int mode, String fullPathLocal, String fullPathRemote, String fileName);

    /**
     * Returns an int. The matching cancel call, cancelPut, takes an int taskID.
     */
    public int addPutRequest(int mode, String fullPathLocal, String fullPathRemote, String fileName);

    /**
     * Declares IOException, so callers must handle failure here rather than through the listener
     * alone.
     */
    public void doImmediateFileGet(String from, String to, ImmediateFileTransferListener listener) throws IOException;

    public void flushAllBufferedKeys();

    public void cancelPut(int taskID);

    public void cancelGet(int taskID);

    /**
     * Deletions return a boolean, while the create and rename calls are void, so only deletions
     * report their outcome to the caller.
     */
    public boolean deleteLocalFile(String filePath, String fileName);

    public boolean deleteRemoteFile(String filePath, String fileName);

    /**
     * The config and the startNow flag are passed together, while the uninstall call takes no
     * arguments.
     */
    public void requestSimpleGatewayInstallation(SimpleGatewayConfig config, boolean startNow);

    public void requestSimpleGatewayUninstallation();

    public void notifyGrabRectangleHasChanged();

    /**
     * The server address is a String and the port a separate int, so callers read both to rebuild
     * the endpoint.
     */
    public String getConnectedServerIp();

    public int getConnectedServerPort();

    public void requestDuplicateBackConnection();

    /**
     * Declares Exception. Both patchers, the link, the streams and the feed are passed in, so the
     * caller prepares them first.
     */
    public void connectToProxy(ProxyConnectSettings conSet, SHelpNodelinkPatcher upstreamPatcher, SHelpNodelinkPatcher downstreamPatcher, NodeLink link, InputStream bin, OutputStream bos, NLOptimisationFeed feed, BCUtil bcu, TransientTechUser techUser) throws Exception;

    public void closeConnection();

    /**
     * Overload of closeConnection that also carries a message string.
     */
    public void closeConnection(String message);

    /**
     * Takes no arguments and returns nothing, like the plain closeConnection overload.
     */
    public void terminate();

    /**
     * Returns a boolean, unlike the void switchTransports on ClientUserInterface.
     */
    public boolean switchTransports(int from, int to);

    public void sendSessionPerformanceSlice();

    // interaction
    public void setControlEnabled(boolean e);

    public void setContinuousRequestScreen(boolean on);

    /**
     * The resend and plain screen requests take no arguments; the PNG variants below restrict the
     * request to a Rectangle region and add a forced flag.
     */
    public void requestScreenResend();

    public void requestScreen();

    public void requestScreenAsPngs(Rectangle rect, boolean forced);

    public void requestScreenResendAsPngs(Rectangle rect, boolean forced);

    /**
     * Several of these setters pair with getters declared above, such as setColour with isColour,
     * setFiltering with getFiltering and setColourDepth with getColourDepth; encoding, compression
     * and scaling have no getter here.
     */
    public void setColour(boolean isColour);

    public void setEncoding(int encodingMode);

    public void setFiltering(int filteringMode);

    public void setCompression(int compressionLevel);

    public void setScaling(int scalePercent);

    public void setColourDepth(int depth);

    /**
     * Takes a long, while getUpdateDelay returns an int.
     */
    public void setUpdateDelay(long updateDelay);

    /**
     * Sends the key code together with the on or off state of a locking key, unlike
     * sendKeyRequest, which wraps its data in a KeyRequest.
     */
    public void sendLockingKey(int keyCode, boolean isOn);

    public void sendKeyRequest(KeyRequest req);

    public String getRemoteKeyMappingName();

    public String getLocalKeyMappingName();

    public void sendAllowWiggle(boolean enabled);

    public void sendMouseWheel(int movement);

    /**
     * Mouse down and mouse up take the same five values (button, modifiers, x, y, clicks), whereas
     * a move carries only coordinates.
     */
    public void sendMouseDown(int button, int modifiers, int x, int y, int clicks);

    public void sendMouseUp(int button, int modifiers, int x, int y, int clicks);

    public void sendMouseMove(int x, int y);

    public void setCurrentMouseLocation(int x, int y);

    public void saveRemoteClipboard(java.io.File file);

    public void runProgram(String filename, String args, boolean blocking);

    public void optimizeConnection();

    public void sendControlAltDelete();

    public void sendRemoteReboot(boolean force, boolean lock);

    public void ignoreCurrentClipboard();

    /**
     * Both send calls return a boolean, while fetchClipboard is void and chooses pasting through
     * its flag rather than through a separate method.
     */
    public boolean sendClipboard();

    public boolean sendClipboardAndPaste();

    /**
     * The List is raw, so element types are not checked at compile time.
     */
    public void sendFilesAndPaste(List files);

    public void fetchClipboard(boolean paste);

    public void fetchClipboardAfterInputSent();

    public void setBackgroundImageState(boolean removeImage);

    public void setBlankScreenState(boolean blankScreen, String text, String interfaceText);

    public void setBlockControlState(boolean blankScreen);

    public void setAeroEffectsState(boolean aeroEffects);

    public void setGraphicsDriverDisabled(boolean disable);

    public void setUseHardwareAcceleration(boolean use);

    public void setProcessHighPriority(boolean highPriority);

    /**
     * Same as doAsyncRemoteCommand, with an added user argument.
     */
    public void doElevatedAsyncRemoteCommand(CommandResponseListener listener, Message message, String user);

    /**
     * The listener goes with this single call; for sendAsyncRemoteCommand the response is tied to
     * a listener only through the String id.
     */
    public void doAsyncRemoteCommand(CommandResponseListener listener, Message message);

    /**
     * The String id here is the same kind of key taken by registerOngoingListener and
     * deregisterListener.
     */
    public void sendAsyncRemoteCommand(Message message, String id);

    /**
     * Pairs with deregisterListener and sendAsyncRemoteCommand through the same String id.
     */
    public void registerOngoingListener(CommandResponseListener listener, String id);

    public void deregisterListener(String id);

    /**
     * The long port is the key that removePortRedirection takes.
     */
    public void addPortRedirection(long port, int localPort, String host, int remotePort);

    /**
     * Takes the same four parameters as addPortRedirection, with the long port again serving as
     * the key.
     */
    public void addRemotePortRedirection(long port, int localPort, String host, int remotePort);

    public void removePortRedirection(long port);

    // info

    public void sendElevateMouseMove(String username, String password);

    /**
     * Overload of sendElevateMouseMove without credentials.
     */
    public void sendElevateMouseMove();


    /**
     * Local statistics come back directly, while the remote ones arrive only through the callback
     * passed to getRemoteSessionStats.
     */
    public NodeLinkStats getLocalSessionStats();

    public void getRemoteSessionStats(CommandResponseListener callback);

    public void setAlterNumLock(boolean enabled);

    public void setSelectedScreen(int screen);

    /**
     * Like getRemoteSessionStats, this returns nothing and delivers its answer to the given
     * callback.
     */
    public void sendPermissionsRequest(String name, String email, String comment, CommandResponseListener callback);

    public boolean reestablishUdpTransport(boolean stopSending, boolean timeout);

    public MachinePrefs getConnectedMachinePrefs();

    public void sendAlertRemoteUser();

    /**
     * Apart from the file name, three flags choose whether a desktop icon, a menu entry and a
     * startup entry are created.
     */
    public void installCallingCard(String filename, boolean desktopIcon, boolean menuEntry, boolean startupEntry);

    public void notifyTechnicianTyping(String keypress);

    /**
     * Sends unsent comments from the tech
     */
    public void sendTechnicianComments(String partialComment);

    /**
     * Returns its ToolBoxResult directly, unlike the remote command calls, which answer through
     * listeners.
     */
    public ToolBoxResult runToolBoxItem(ToolBoxItem tItem);

    public void sendFailoverRequest(String server);

    /**
     * Sends a single char; the overload below sends a slice of a byte array instead.
     */
    public void sendTerminalControl(char c);

    /**
     * Sends len bytes of buff starting at start.
     */
    public void sendTerminalControl(byte[] buff, int start, int len);

    public boolean isDirectSocketUDP();

    /**
     * The limit is expressed in Kbps.
     */
    public void setUpperBandwidthLimit(int bandwidthKbps);

    /**
     * Takes a Java Sound Mixer that selects where audio output is played.
     */
    public void setMixerForAudioOutput(Mixer mixer);

    public void cleanupMemory();
}
