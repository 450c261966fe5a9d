package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.MachinePrefs;
import com.syrorio.sdesktop.client.controller.TerminalControl;
import com.syrorio.sdesktop.client.controller.types.DuplicateConnectionRequest;
import com.syrorio.sdesktop.util.ConnectedTarget;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.sessionevents.SessionEvent;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.types.MacOSPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.RAClient;
import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.nativeutils.mouse.MouseControl;

import java.io.File;
import java.util.List;

import javax.sound.sampled.Mixer;

import valriza.message.Message;

import utils.files.RemoteFile;
import utils.ostools.OS;
import utils.swing.components.path.elements.FTPVolume;

/**
 * The interface for the client controller used to handle technician requests
 */
public interface ClientController extends TerminalControl, GC, ToolsInterface
{

	/**
	 * Launches the remote debugger.
	 */
	public void launchRemoteDebugger();

	/**
	 * Returns an int, but setUpdateDelay accepts a long, so only delays within int range read back
	 * unchanged.
	 */
	public int getUpdateDelay(boolean pingIt);

	/**
	 * Determines whether the current client is connected from a mobile device.
	 *
	 * @return true if client is connected on a mobile device, otherwise false
	 *         (laptop/desktop).
	 */
	public boolean isMobileCustomer();

	/**
	 * Retrieves the colour depth of the images for screen sharing.
	 *
	 * @return the colour depth of the images being sent.
	 */
	public int getColourDepth();

	/**
	 * Retrieves the remote operating system.
	 *
	 * @return the remote operating system.
	 */
	public OS getRemoteOS();

	/**
	 * Used to send a message to the customer.
	 *
	 * @param message The contents of the message to display to the customer.
	 */
	public void sendMessage(String message);

	/**
	 * Used to retrieve an environment variable from the remote operating system.
	 *
	 * @param name The name of the variable to retrieve.
	 * @return the content of the requested environment variable.
	 */
	public String getRemoteEnv(String name);

	/**
	 * Retrieves the home directory of the remote operating system.
	 *
	 * @return the remote home directory.
	 */
	public String getRemoteHomeDir();

	/**
	 * Retrieves the list of volumes available on the remote machine.
	 *
	 * @return the list of remote volumes.
	 */
	public FTPVolume[] getRemoteVolumes();

	/**
	 * Retrieves the remote OS file path separator.
	 *
	 * @return the remote file path separator.
	 */
	public String getRemoteSeparator();

	/**
	 * Retrieves the list of files and folders in a given directory.
	 *
	 * @param dir the directory path to list.
	 * @return the corresponding list of files and folders.
	 */
	public FileEntry[] getRemoteDir(RemoteFile dir);

	/**
	 * Creates a new folder under the local (technician) filesystem.
	 *
	 * @param parent the parent folder in which to create the new folder
	 * @param folderName the name of the new folder
	 *
	 * @return True if the folder was created successfully.
	 */
	public boolean newLocalFolder(String parent, String folderName);

	/**
	 * Creates a new folder under the remote (customer) filesystem.
	 *
	 * @param parent the parent folder in which to create the new folder
	 * @param folderName the name of the new folder
	 *
	 * @return True if the folder was created successfully.
	 */
	public boolean newRemoteFolder(String parent, String folderName);

	/**
	 * Renames a file or folder under the local (technician) filesystem.
	 *
	 * @param dir the parent directory
	 * @param oldName the name of the file or folder before it is changed
	 * @param newName the name of the file or folder after it is changed
	 *
	 * @return True if the file / folder was renamed successfully.
	 */
	public boolean renameLocalFile(String dir, String oldName, String newName);

	/**
	 * Renames a file or folder under the remote (customer) filesystem.
	 *
	 * @param dir the parent directory
	 * @param name the name of the file or folder before it is changed
	 * @param newName the name of the file or folder after it is changed
	 * @param folder whether the contents to be renamed is a folder
	 *
	 * @return True if the file / folder was renamed successfully.
	 */
	public boolean renameRemoteFile(String dir, String name, String newName, boolean folder);

	/**
	 * Deletes a file or folder under the local (technician) filesystem.
	 *
	 * @return True if it was deleted successfully.
	 */
	public boolean deleteLocalFile(String dir, String model);

	/**
	 * Deletes a file or folder under the remote (customer) filesystem.
	 *
	 * @return True if it was deleted successfully.
	 */
	public boolean deleteRemoteFile(String dir, String name, boolean f);

	/**
	 * Used to request a file download from the remote (customer) side.
	 *
	 * @param jobID the ID used to identify the job.
	 * @param remoteDir the directory in which to find the file on the customer
	 *            side.
	 * @param localDir the local (technician) folder to place the file once it
	 *            has been downloaded.
	 * @param name the name of the file.
	 * @param resume whether the file should be resumed or overwritten.
	 * @param length the length of the file.
	 */
	public int addGetRequest(int jobID, String remoteDir, String localDir, String name, boolean resume, long length);

	/**
	 * Sends a file from the technician to the customer.
	 *
	 * @param jobID the ID used to identify the job.
	 * @param localDir the folder in which to find the file on the technician
	 *            side.
	 * @param name the name of the file.
	 * @param remoteDir the directory in which to place the file on the customer
	 *            side.
	 */
	public int addPutRequest(int jobID, String localDir, String name, String remoteDir);

	/**
	 * Sends a key released message for all currently pressed keys, preventing
	 * stuck keys on the remote machine.
	 */
	public void flushAllBufferedKeys();

	/**
	 * Cancels a put on the remote side.
	 *
	 * @param jobID the ID used to identify the job.
	 */
	public void cancelPut(int jobID);

	/**
	 * Cancels a get on the remote side.
	 *
	 * @param jobID the ID used to identify the job.
	 */
	public void cancelGet(int jobID);

	/**
	 * Used to remotely install Simple Gateway with the given configuration.
	 *
	 * @param settings the Simple Gateway configuration.
	 */
	public void requestSimpleGatewayInstallation(SimpleGatewayConfig settings, boolean direct);

	/**
	 * Used to remotely remove Simple Gateway.
	 */
	public void requestSimpleGatewayUninstallation();

	/**
	 * Notifies that the grab rectangle has changed.
	 */
	public void notifyGrabRectangleHasChanged();

	/**
	 * Retrieves the address of the server to which we are currently connected.
	 *
	 * @return the address of the server.
	 */
	public String getConnectedServerIp();

	/**
	 * Retrieves the port of the server to which we are currently connected.
	 *
	 * @return the port of the server.
	 */
	public int getConnectedServerPort();

	/**
	 * Used to request a duplicate back connection, while the existing
	 * connection remains open.
	 *
	 * @param settings the new back connection details.
	 */
	public boolean requestDuplicateBackConnection(DuplicateConnectionRequest settings);

	/**
	 * Closes the connection.
	 */
	public void closeConnection();

	/**
	 * Closes the connection with the given reason.
	 *
	 * @param reason the reason for the termination
	 */
	public void closeConnection(String reason);

	/**
	 * Used to change the transport of the current back connection.
	 *
	 * @param fatalTransmissionErrors the number of transmission errors
	 * @param fatalRecievingErrors the number of receiving errors
	 */
	public boolean switchTransports(int fatalTransmissionErrors, int fatalRecievingErrors);

	/**
	 * Sends the transmission stats for this side to the technician.
	 */
	public void sendSessionPerformanceSlice();

	/**
	 * Sets whether the screen is refreshed continuously or on request.
	 *
	 * @param continuousRequest is the screen sharing to auto refresh?
	 */
	public void setContinuousRequestScreen(boolean continuousRequest);

	/**
	 * Requests that the screen be resent.
	 */
	public void requestScreenResend();

	/**
	 * Requests a new frame from the remote machine.
	 */
	public void requestScreen();

	/**
	 * Sets the colour depth of the images sent to the technician.
	 *
	 * @param colourDepth the colour depth to set
	 */
	public void setColourDepth(int colourDepth);

	/**
	 * Sets a new frame update delay.
	 *
	 * @param updateDelay the number of ms between frames
	 */
	public void setUpdateDelay(long updateDelay);

	/**
	 * Used to send the state of a locking key, such as capslock.
	 *
	 * @param keyID the locking key
	 * @param capsLockOn is the key on?
	 */
	public void sendLockingKey(int keyID, boolean capsLockOn);

	/**
	 * Used to send a key event to the remote machine currently being controlled.
	 *
	 * @param kEvt the key event to send
	 */
	public void sendKeyRequest(KeyRequest kEvt);

	/**
	 * Returns the key map name for the remote machine.
	 *
	 * @return the remote machine's keymap name
	 */
	public String getRemoteKeyMappingName();

	/**
	 * Sends whether a mouse wiggle is allowed.
	 *
	 * @param allow whether to allow the wiggle
	 */
	public void sendAllowWiggle(boolean allow);

	/**
	 * Notifies the remote machine of a mouse wheel movement.
	 *
	 * @param n the wheel movement
	 */
	public void sendMouseWheel(int n);

	/**
	 * Sends a mouse down event to the corresponding remote machine.
	 *
	 * @param x mouse x coordinate
	 * @param y mouse y coordinate
	 * @param mouseClickCount number of mouse clicks
	 * @param button which button is pressed
	 */
	public void sendMouseDown(int x, int y, int mouseClickCount, int button, MouseControl.SHBUTTONS mmb);

	/**
	 * Sends a mouse up event to the corresponding remote machine.
	 *
	 * @param x mouse x coordinate
	 * @param y mouse y coordinate
	 * @param mouseClickCount number of mouse clicks
	 * @param button which button is pressed
	 */
	public void sendMouseUp(int x, int y, int mouseClickCount, int button, MouseControl.SHBUTTONS mmb);

	/**
	 * Sends a mouse move event to the corresponding remote machine.
	 *
	 * @param x mouse x coordinate
	 * @param y mouse y coordinate
	 */
	public void sendMouseMove(int x, int y);

	/**
	 * Sets the mouse location to the given X, Y coordinates on the screen.
	 *
	 * @param x the x location to move the mouse to
	 * @param y the y location to move the mouse to
	 */
	public void setCurrentMouseLocation(int x, int y);

	/**
	 * Executes the given program with the given command-line arguments.
	 *
	 * @param program the program to execute.
	 * @param commandLineArgs the command-line arguments.
	 */
	public void runProgram(String program, String commandLineArgs, boolean allowAborts);

	/**
	 * Used to send a CTRL-ALT-DEL.
	 */
	public void sendControlAltDelete();

	/**
	 * Used to reboot the remote machine.
	 *
	 * @param safeMode reboot in safemode?
	 */
	public void sendRemoteReboot(boolean safeMode, boolean noExit);

	/**
	 * Notifies the remote machine that the current clipboard should be ignored.
	 */
	public void ignoreCurrentClipboard();

	/**
	 * Sends the clipboard contents.
	 *
	 * @return True if there was something to send.
	 */
	public boolean sendClipboard();

	/**
	 * Sends the clipboard contents followed by a paste.
	 *
	 * @return True if there was something to send.
	 */
	public boolean sendClipboardAndPaste();

	/**
	 * Sends a set of files to the remote side and pastes them.
	 *
	 * @param files a selection of files and folders to send.
	 */
	public void sendFilesAndPaste(List<File> files);

	/**
	 * Requests the clipboard contents of the remote side.
	 */
	public void fetchClipboard();

	/**
	 * Requests the clipboard contents as soon as the queued input events are
	 * processed.
	 */
	public void fetchClipboardAfterInputSent();

	/**
	 * Sends a request that waits for a reply from the other side.
	 *
	 * @param ff the response listener to notify when a reply is received
	 * @param comm the request to send over
	 */
	public void doAsyncRemoteCommand(CommandResponseListener ff, Message comm);

	/**
	 * Sends a request that waits for a reply from the other side.
	 *
	 * @param comm the request to send over
	 * @param ackID the ID to associate with the ACK
	 */
	public void sendAsyncRemoteCommand(Message comm, String ackID);

	/**
	 * Registers a response listener for the given ID.
	 *
	 * @param ff the handler to invoke when the corresponding response is
	 *            received.
	 * @param reqToExpect the ID to listen for
	 */
	public void registerOngoingListener(CommandResponseListener ff, String reqToExpect);

	/**
	 * Sends an elevation mouse move to the given location.
	 *
	 * @param x the x location
	 * @param y the y location
	 */
	public void sendElevateMouseMove(String x, String y);

	/**
	 * Sends an elevation mouse move.
	 */
	public void sendElevateMouseMove();

	/**
	 * Returns the local session stats.
	 *
	 * @return the local session stats
	 */
	public NodeLinkStats getLocalSessionStats();

	/**
	 * Requests the session stats from the remote system.
	 *
	 * @param listener the place to send the data back to
	 */
	public void getRemoteSessionStats(CommandResponseListener listener);

	/**
	 * The listener parameter uses the same CommandResponseListener type as doAsyncRemoteCommand
	 * and registerOngoingListener.
	 */
	void sendPermissionsRequest(String reason, String displayName, TransientTechUser techUser, CommandResponseListener csl);

	/**
	 * Preferences for the machine behind the current connection.
	 */
	MachinePrefs getConnectedMachinePrefs();

	/**
	 * Takes no arguments, so any alert content is decided by the implementation.
	 */
	void sendAlertRemoteUser();

	/**
	 * Takes no arguments and returns nothing, so callers get no result from this call.
	 */
	void sendPromptScreenRecording();

	/**
	 * The text comes with three flags that are passed through unchanged; their meaning is set by
	 * the implementation.
	 */
	void installCallingCard(String txt, boolean strict, boolean showMessageOnInstall, boolean isCustomerTriggered);

	/**
	 * The display name is a parameter here; ClientUserInterface.updateCustomerIsTyping takes one
	 * for the other direction.
	 */
	void notifyTechnicianTyping(String displayName);

	/**
	 * The long id matches the commandID type of ClientUserInterface.updateToolBoxRunStatus, so one
	 * id can follow an item from run to status.
	 */
	ToolBoxResult runToolBoxItem(long id, ToolBoxItem item);

	/**
	 * Sends a failover request.
	 *
	 * @param mid the machine identifier
	 */
	void sendFailoverRequest(String mid);

	/**
	 * Sets the mixer to be used for audio output.
	 *
	 * @param selectedMixer the mixer to send output through.
	 */
	void setMixerForAudioOutput(Mixer selectedMixer);

	/**
	 * Cleans up memory.
	 */
	void cleanupMemory();

	/**
	 * @return The connected client used for file transfer
	 */
	RAClient getRaClientFS();

	/**
	 * @return the connected target
	 */
	ConnectedTarget getConnectedTarget();

	/**
	 * Pairs with forceCapsLockOff(). Implementations should return the last value set here.
	 */
	void setForceCapsLockOff(boolean forceCapsLockOff);

	/**
	 * Getter for the flag set by setForceCapsLockOff. It has no get or is prefix.
	 */
	boolean forceCapsLockOff();

	/**
	 * Sends a session event to the other side.
	 *
	 * @param se the session event to send.
	 */
	void sendSessionEvent(SessionEvent se);

	/**
	 * Sends unsent comments from the tech
	 *
	 * @param partialComment the chat text
	 */
	void sendTechnicianComments(String partialComment);

	/**
	 * Checks the macOS permissions of the remote machine.
	 *
	 * @return the checked permissions
	 */
	MacOSPermissions checkMacOSPermissions();
}
