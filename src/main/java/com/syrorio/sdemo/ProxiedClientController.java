/*
 * Carries ClientController calls between two sides as typed messages. On the sending side, built
 * from a TechClient and a demo name, the implemented methods put a command type and its arguments
 * into a Message and pass it to the client's proxied transaction. On the handling side, built
 * around a real ClientController, handleProxiedControllerMessage reads the type, applies the call
 * to that controller and replies with OK plus any result, or with NOT_RECOGNISED. Both sides must
 * use the same type constants and argument order, because values are read back by position. The
 * handling side keeps the last base64 flag and the continuous-update flag between messages.
 */
package com.syrorio.sdemo;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.MachinePrefs;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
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
 * Each instance has one role, fixed by which constructor built it: one sets only the client and
 * demo name for sending, the other only the wrapped controller for handling.
 */
public class ProxiedClientController implements ClientController {
	
	
	//commands for requesting screen as an array of pngs... 
	private static final int REQ_SCR_PNGS = 88000;
	private static final int CONT_REQ_SCR = 88001;
	private static final int REQ_SCR_RESEND = 88002;
	
	/**
	 * Getter types carry no arguments, and the handler answers with OK followed by exactly one
	 * value.
	 */
	private static final int GET_FILTERING = 88003;
	private static final int IS_COLOUR = 88004;
	private static final int GET_COLOUR_DEPTH = 88005;
	private static final int GET_UPDATE_DELAY = 88006;
	
	/**
	 * Setter types carry one argument: an int for SET_FILTERING and SET_COLOUR_DEPTH, a long for
	 * SET_UPDATE_DELAY and a boolean for the rest. The handler reads it with the matching getNext
	 * call, so the sender must append the same type.
	 */
	private static final int SET_AERO_STATE = 88007;
	private static final int SET_BG_IMAGE_STATE = 88008;
	private static final int SET_USE_HW_ACCEL = 88009;
	private static final int SET_COLOUR = 88010; 
	private static final int SET_FILTERING = 88011; 
	private static final int SET_COLOUR_DEPTH = 88012; 
	private static final int SET_UPDATE_DELAY = 88013;
	
	private static final int GET_LOCAL_CONNECTION_STATS = 88014; //returns a NodeLinkStats object as bytes...
	
	private static final int SET_LOCK_DESKTOP_STATE = 88015;
	
	
	//device responses
	private static final int OK = 88888;
	
	/**
	 * Sent back for any type the handler does not know. The sending side turns this reply into an
	 * exception.
	 */
	private static final int NOT_RECOGNISED = 89999;//[ERROR]
	
	
	
	private static final boolean isSdemo = true;
	
	/**
	 * Only the handling side changes this, when a CONT_REQ_SCR arrives. The sending side's
	 * setContinuousRequestScreen leaves it untouched, so on a sending instance screenUpdatesAreOn
	 * keeps returning false.
	 */
	private boolean screenUpdatesOn = false; //screen updates initially are not turned on..
	
	/**
	 * Set only by the sending-side constructor and left null on a handler.
	 */
	private TechClient client;
	/**
	 * Passed to TechClient alongside every message sent.
	 */
	private String demoName;
	
	/**
	 * Handler-side copy of the base64 flag from the last REQ_SCR_PNGS, true until one arrives.
	 * SET_COLOUR_DEPTH and SET_UPDATE_DELAY reuse it when they ask for the whole screen again.
	 */
	private boolean base64Encode = true;
	
	
	//the real controller that proxied messages are applied to
	private ClientController con;

	/**
	 * Sending-side constructor: the wrapped controller stays null, so only the methods that build
	 * and send messages apply to this instance.
	 */
	public ProxiedClientController(TechClient client, String demoName){
		this.client = client;
		this.demoName = demoName;
	}
	
	/**
	 * Throws on any failure, including a NOT_RECOGNISED reply, so that the caller learns the call
	 * did not take effect.
	 */
	private Message doProxiedClientControllerTransaction(Message m){
		
		// Every exception, including the one built for a NOT_RECOGNISED reply, is wrapped in a
		// RuntimeException, so interface methods without a throws clause can still pass it up to
		// their caller.
		try {
			
			Message r = client.doProxiedClientControllerTransaction(demoName, m);
			
			if(r.getType() == NOT_RECOGNISED){
				throw new Exception("Proxied client controller message not recognised at server " + m.getType() );
			}
			
			return r;
			
		
		} catch (Exception x){
			throw new RuntimeException(x);
		}
	}
	
	
	public boolean screenUpdatesAreOn(){
		return screenUpdatesOn;
	}
	
	/**
	 * Handling-side constructor: client and demoName stay null, so the sending methods do not
	 * apply to this instance.
	 */
	public ProxiedClientController(ClientController con){
		this.con = con; 
	}
	
	
	//applies a proxied message to the wrapped controller and builds the reply
	public Message handleProxiedControllerMessage(Message m){
		
		
		// Logs each incoming message only when the central debugging flag is on.
		if(CentralDebugging.PX_PROXIED_CONTROLLER_MSGS){
			System.out.println("[ProxiedController] " + m);
		}
		
		int type = m.getType();
		
		Message ret;
		
		if(type == REQ_SCR_PNGS){
			
			// The flag is read first and stored in the field, so later colour-depth and
			// update-delay changes request the screen in the same encoding.
			base64Encode = m.getNextBoolean();
			
			// The flag counts toward the length. For example, [true, 10, 20, 300, 200] has more
			// than one value, so it becomes Rectangle(10, 20, 300, 200). A bare [true] passes
			// null, and the comment below takes null to mean the whole screen.
			if(m.length() > 1){
			
				//with an extents object...
				int x = (Integer)m.getNextInt();
				int y = (Integer)m.getNextInt();
				int w = (Integer)m.getNextInt();
				int h = (Integer)m.getNextInt();
				
				con.requestScreenAsPngs(new Rectangle(x, y, w, h), base64Encode);
			} else {
				//all of the screen...
				con.requestScreenAsPngs(null, base64Encode);
			}
			
			ret = new Message(OK);
			
		} else if(type == CONT_REQ_SCR){
			
			// Reads position 0 directly, because the sender appends only this one boolean.
			boolean b =(Boolean) m.get(0);
			// Stored before the wrapped controller is told, so screenUpdatesAreOn reports the last
			// requested state.
			screenUpdatesOn = b; 
			con.setContinuousRequestScreen(b);
			
			ret = new Message(OK);
			
		} else if(type == REQ_SCR_RESEND){ 
			con.requestScreenResend();
			ret = new Message(OK);
			
		} else if(type == GET_FILTERING){ //int getFiltering()
			
			// Results are appended after the OK type, so the sender finds them at position 0 of
			// the reply.
			ret = new Message(OK);
			ret.append(con.getFiltering());
			
		} else if(type == IS_COLOUR){
			
			ret = new Message(OK);
			ret.append(con.isColour());
			
		} else if(type == GET_COLOUR_DEPTH){ //int getColourDepth()
			
			ret = new Message(OK);
			ret.append(con.getColourDepth());
			
		} else if(type == GET_UPDATE_DELAY){ //int getUpdateDelay(boolean scaled)
			
			ret = new Message(OK);
			
			// Always asks the wrapped controller for the scaled delay, because the message carries
			// no scaled argument.
			ret.append(con.getUpdateDelay(true));
			
		} else if(type == SET_AERO_STATE){
			
			con.setAeroEffectsState(m.getNextBoolean());
			ret = new Message(OK);
		
		} else if(type == SET_LOCK_DESKTOP_STATE){
			
			con.setLockDesktop(m.getNextBoolean());
			ret = new Message(OK);
			
		} else if(type == SET_BG_IMAGE_STATE){
			
			con.setBackgroundImageState(m.getNextBoolean());
			ret = new Message(OK);
			
		} else if(type == SET_USE_HW_ACCEL){
			
			con.setUseHardwareAcceleration(m.getNextBoolean());
			ret = new Message(OK);
			
		} else if(type == SET_COLOUR){
			
			con.setColour(m.getNextBoolean());
			ret = new Message(OK);
			
		} else if(type == SET_FILTERING){

			con.setFiltering(m.getNextInt());
			ret = new Message(OK);
			
		} else if(type == SET_COLOUR_DEPTH){
			
			con.setColourDepth(m.getNextInt());
			ret = new Message(OK);
			// After the depth change, the whole screen (null area) is requested again with the
			// stored base64 flag. The OK reply is already built but is returned only once this
			// call finishes.
			con.requestScreenAsPngs(null, base64Encode);
			
		} else if(type == SET_UPDATE_DELAY){
			
			con.setUpdateDelay(m.getNextLong());
			ret = new Message(OK);
			// The same full-screen request follows a delay change, so the viewer gets a fresh
			// image under the new setting.
			con.requestScreenAsPngs(null, base64Encode);
			
		} else if(type == GET_LOCAL_CONNECTION_STATS){ //return the byte data....
			
			NodeLinkStats stats = con.getLocalSessionStats();
			ret = new Message(OK);
			// The stats travel as the bytes from toBytes. On the sending side,
			// getRemoteSessionStats hands this whole reply to its listener.
			ret.append(stats.toBytes());
			
		} else {
			
			// For an unknown type nothing is applied to the wrapped controller, and the reply
			// carries no values.
			ret = new Message(NOT_RECOGNISED);
		}
		
		return ret;
	}



	@Override
	public void requestScreenResend() {
		Message m = new Message(REQ_SCR_RESEND);
		doProxiedClientControllerTransaction(m);
	}



	@Override
	public void requestScreenResendAsPngs(Rectangle requestArea, boolean base64PNGs) {
		
		// Arguments follow the same order as requestScreenAsPngs: the flag, then x, y, width and
		// height only when an area is given.
		Message m = new Message(REQ_SCR_RESEND);
		
		m.append(base64PNGs);
		
		
		if(requestArea != null){
			m.append(requestArea.x);
			m.append(requestArea.y);
			m.append(requestArea.width);
			m.append(requestArea.height);
		}
		
		doProxiedClientControllerTransaction(m);
		
	}
	
	@Override
	public void requestScreenAsPngs(Rectangle requestArea, boolean base64PNGs) {
		
		// The order must match the handler: the flag first, then the four area values only when an
		// area is given. With no area the handler sees a single value and asks for the whole
		// screen.
		Message m = new Message(REQ_SCR_PNGS);
		
		m.append(base64PNGs);
		
		if(requestArea != null){
			m.append(requestArea.x);
			m.append(requestArea.y);
			m.append(requestArea.width);
			m.append(requestArea.height);
		}
		
		doProxiedClientControllerTransaction(m);
	}

	@Override
	public void setContinuousRequestScreen(boolean b) {
		
		Message m = new Message(CONT_REQ_SCR);
		// The handler reads this boolean from position 0 and also records it in its own
		// screenUpdatesOn.
		m.append(b);
		
		doProxiedClientControllerTransaction(m);
		
	}

	@Override
	public int getFiltering() {
		
		Message m = new Message(GET_FILTERING);
		m = doProxiedClientControllerTransaction(m);
		
		// Position 0 is the first value after the reply type. A NOT_RECOGNISED reply never reaches
		// this cast, because the transaction has already thrown.
		return (Integer)m.get(0);
	}

	@Override
	public boolean isColour() {
		
		Message m = new Message(IS_COLOUR);
		m = doProxiedClientControllerTransaction(m);
		
		return (Boolean)m.get(0);
	}

	@Override
	public int getColourDepth() {
		
		Message m = new Message(GET_COLOUR_DEPTH);
		m = doProxiedClientControllerTransaction(m);
		
		return (Integer)m.get(0);
	}

	@Override
	public int getUpdateDelay(boolean scaled) {
		
		Message m = new Message(GET_UPDATE_DELAY);
		m = doProxiedClientControllerTransaction(m);
		
		// The value is always the handler's scaled delay, whatever scaled is passed here.
		return (Integer)m.get(0);
	}
	
	/**
	 * Answered locally with 0, without sending a message.
	 */
	@Override
	public int getRemoteOsBase() {
		return 0;
	}
	
	@Override
	public int getRemoteOsVariant() {
		return 0;
	}
	
	
	@Override
	public void setAeroEffectsState(boolean enabled) {
		
		Message m = new Message(SET_AERO_STATE);
		// Sent as a boolean, which the handler reads with getNextBoolean before replying OK.
		m.append(enabled);
		
		doProxiedClientControllerTransaction(m);
	}

	@Override
	public void setLockDesktop(boolean enabled) {
		Message m = new Message(SET_LOCK_DESKTOP_STATE);
		m.append(enabled);
		
		doProxiedClientControllerTransaction(m);
		
	}
	@Override
	public void setBackgroundImageState(boolean enabled) {
		
		Message m = new Message(SET_BG_IMAGE_STATE);
		m.append(enabled);
		
		doProxiedClientControllerTransaction(m);
		
	}

	@Override
	public void setUseHardwareAcceleration(boolean enabled) {
		
		Message m = new Message(SET_USE_HW_ACCEL);
		m.append(enabled);
		
		doProxiedClientControllerTransaction(m);
		
	}

	@Override
	public void setFiltering(int enc) {
		
	}

	@Override
	public void setColour(boolean col) {
		
	}

	@Override
	public void setColourDepth(int depth) {
		
		Message m = new Message(SET_COLOUR_DEPTH);
		// Sent as an int, and the handler follows the change with a full-screen request using its
		// stored base64 flag.
		m.append(depth);
		
		// The reply is not checked. A failed or unrecognised transaction throws.
		m = doProxiedClientControllerTransaction(m);
		
	}

	@Override
	public void setUpdateDelay(long delayMS) {
		
		Message m = new Message(SET_UPDATE_DELAY);
		// Sent as a long, because the handler reads it with getNextLong; an int here would not
		// match what it reads.
		m.append(delayMS);
		
		m = doProxiedClientControllerTransaction(m);
		
	}
	
	
	@Override
	public NodeLinkStats getLocalSessionStats() {
		// Returns null on this side. The handling side's own stats are fetched instead through
		// getRemoteSessionStats, which the handler answers from the wrapped controller's
		// getLocalSessionStats.
		return null;
	}
	
	@Override
	public void getRemoteSessionStats(CommandResponseListener listener) {
		
		Message m = new Message(GET_LOCAL_CONNECTION_STATS);
		m = doProxiedClientControllerTransaction(m);
		
		// The listener gets the whole reply: OK type plus stats bytes. A failed transaction throws
		// before it is called.
		listener.response(m);
	}
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * From here to the end of the class, every member answers locally with null, false or 0, or
	 * does nothing, and none of them sends a message to the handling side.
	 */
	public void sendTypedCharacters(String chars) {
		
	}


	@Override
	public int addGetRequest(int ID, String localdir, String remotedir, String remotefile) {
		return 0;
	}


	@Override
	public void addPortRedirection(long UID, int clientport, String remotehost, int remoteport) {
		
	}


	@Override
	public int addPutRequest(int ID, String localdir, String remotedir, String localfile) {
		return 0;
	}


	@Override
	public void addRemotePortRedirection(long UID, int clientport, String remotehost, int remoteport) {
		
	}


	@Override
	public void cancelGet(int jobID) {
		
	}


	@Override
	public void cancelPut(int jobID) {
		
	}


	@Override
	public void closeConnection() {
		
	}

	@Override
	public void closeConnection(String userMessage) {
		
	}


	@Override
	public void connectToProxy(ProxyConnectSettings settings, SHelpNodelinkPatcher patcher,
			SHelpNodelinkPatcher patcherAgain, NodeLink sock, InputStream is, OutputStream os,
			NLOptimisationFeed feed, BCUtil bcUtil, TransientTechUser ttu) throws Exception {
		
	}


	@Override
	public boolean switchTransports(int transportL, int transport) {
		return false;
	}


	@Override
	public void sendSessionPerformanceSlice() {
		
	}


	@Override
	public boolean deleteLocalFile(String dir, String file) {
		return false;
	}


	@Override
	public boolean deleteRemoteFile(String dir, String file) {
		return false;
	}


	@Override
	public void deregisterListener(String converation) {
		
	}


	@Override
	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m) {
		
	}



	@Override
	public void doElevatedAsyncRemoteCommand(CommandResponseListener listener, Message m,
			String performingElevatedActionMessage) {
		
	}


	@Override
	public void fetchClipboard(boolean textOnly) {
		
	}


	@Override
	public FileEntry[] getRemoteDir(RemoteFile path) {
		return null;
	}


	@Override
	public String getRemoteSeparator() {
		return null;
	}


	@Override
	public String getRemoteTempDir() {
		return null;
	}


	@Override
	public String getRemoteHomeDir() {
		return null;
	}
	
	@Override
	public FTPVolume[] getRemoteVolumes() {
		return null;
	}


	@Override
	public void ignoreCurrentClipboard() {
		
	}

	public void listenForSingleIncoming(int port) {
	
	}

	@Override
	public String getConnectedServerIp() {
		return null;
	}

	@Override
	public int getConnectedServerPort() {
		return 0;
	}

	public void newConnection(String ip, int port, String username, String password) {
		
	}


	public void newConnection(String ip, int port, String httpProxy, int httpPort, String username, String password) {
		
	}


	@Override
	public void newLocalFolder(String ldir, String folder) {
		
	}


	@Override
	public void newRemoteFolder(String rdir, String folder) {
		
	}


	@Override
	public void notifyGrabRectangleHasChanged() {
		
	}


	@Override
	public void optimizeConnection() {
		
	}


	@Override
	public void registerOngoingListener(CommandResponseListener listener, String conversation) {
		
	}


	@Override
	public void removePortRedirection(long UID) {
		
	}


	@Override
	public void renameLocalFile(String ldir, String oldname, String newname) {
		
	}


	@Override
	public void renameRemoteFile(String rdir, String oldname, String newname) {
		
	}


	@Override
	public void requestDuplicateBackConnection() {
		
	}


	@Override
	public void requestScreen() {
		
	}


	@Override
	public void requestSimpleGatewayInstallation(SimpleGatewayConfig config, boolean installShortcuts) {
		
	}


	@Override
	public void requestSimpleGatewayUninstallation() {
		
	}


	@Override
	public void runProgram(String program, String workingDir, boolean elevate) {
		
	}


	@Override
	public void saveRemoteClipboard(File directory) {
		
	}


	@Override
	public void sendAllowWiggle(boolean allowed) {
		
	}


	@Override
	public void sendAsyncRemoteCommand(Message m, String conversation) {
		
	}


	@Override
	public boolean sendClipboard() {

		return false;
	}


	@Override
	public boolean sendClipboardAndPaste() {
		
		return false;
	}


	@Override
	public void sendControlAltDelete() {
		
	}


	@Override
	public void sendElevateMouseMove(String username, String password) {
		
	}


	@Override
	public void sendElevateMouseMove() {
		
	}


	@Override
	public void sendFilesAndPaste(List files) {
		
	}


	@Override
	public void sendKeyRequest(KeyRequest request) {
		
	}


	@Override
	public void sendLockingKey(int code, boolean on) {
		
	}


	@Override
	public void sendMessage(String message) {
		
	}


	@Override
	public String getRemoteEnv(String name) {
		return null;
	}


	@Override
	public void sendMouseDown(int x, int y, int buttons, int modifiers, int nativebutton) {
		
	}


	@Override
	public void sendMouseMove(int x, int y) {
		
	}


	@Override
	public void sendMouseUp(int x, int y, int buttons, int modifiers, int nativebutton) {
		
	}

	@Override
	public void sendMouseWheel(int clicksRotation) {
		
	}


	@Override
	public void sendRemoteReboot(boolean safeModeIfPossible, boolean forceIfPossible) {
		
	}


	public void sendWhiteboard() {
		
	}


	@Override
	public void setCompression(int enc) {
		
	}


	@Override
	public void setControlEnabled(boolean b) {
		
	}


	@Override
	public void setCurrentMouseLocation(int x, int y) {
		
	}

	@Override
	public void setEncoding(int enc) {
		
	}

	@Override
	public void setGUI(ClientUserInterface gui) {
		
	}


	@Override
	public void setGraphicsDriverDisabled(boolean disabled) {
		
	}


	@Override
	public void setScaling(int enc) {
		
	}


	@Override
	public void doImmediateFileGet(String remotedir, String remotefile, ImmediateFileTransferListener listener)
			throws IOException {
		
	}


	@Override
	public String getRemoteKeyMappingName() {
		return null;
	}

	@Override
	public String getLocalKeyMappingName() {
		return null;
	}


	public void sendKeyCombination(KeyRequest sk) {
		
	}


	@Override
	public void flushAllBufferedKeys() {
		
	}


	@Override
	public void fetchClipboardAfterInputSent() {
		
	}


	@Override
	public void terminate() {
		
	}

	public boolean setCaptureSpecialKeysState(boolean enabled) {
		
		return false;
	}


	@Override
	public void setBlankScreenState(boolean enabled, String title, String message) {
		
	}


	@Override
	public void setBlockControlState(boolean enabled) {
		
	}


	@Override
	public void setSelectedScreen(int selectedScreen) {
		
	}


	@Override
	public void sendPermissionsRequest(String title, String message, String techUsername,
			CommandResponseListener listener) {
		
	}


	public void setPreferredKeymap(String keymap) {
		
	}


	@Override
	public void launchRemoteDebugger() {
		
	}


	@Override
	public void setProcessHighPriority(boolean high) {
		
	}


	public boolean reestablishNonUdpTransport() {
		return false;
	}


	@Override
	public boolean reestablishUdpTransport(boolean direct, boolean allowPortScan) {
		return false;
	}


	@Override
	public MachinePrefs getConnectedMachinePrefs() {
		return null;
	}


	@Override
	public void setAlterNumLock(boolean allowed) {
		
	}


	public boolean getCaptureSpecialKeysState() {
		return false;
	}


	public void setAeroEffectsState(boolean turningOn, boolean block) {
		
	}


	@Override
	public void sendAlertRemoteUser() {
		
	}


	@Override
	public void installCallingCard(String cardName, boolean createDesktopShortcut, boolean createMenuShortcut,
			boolean autoLogin) {
		
	}


	@Override
	public void setMonitorOffState(boolean turningOn) {
		
	}


	@Override
	public void setCaptureAudio(boolean isPlaying) {
		
	}


	/**
	 * Answers false whichever constructor built the instance.
	 */
	@Override
	public boolean isTechnicianSide() {
		return false;
	}


	@Override
	public void notifyTechnicianTyping(String displayName) {
		
	}

	@Override
	public void sendTechnicianComments(String partialComment) {
		
	}


	public void doImmediateFileGet(int ID, String remotedir, String remotefile, ImmediateFileTransferListener listener)
			throws IOException {
		
		
	}


	@Override
	public ToolBoxResult runToolBoxItem(ToolBoxItem item) {
		return null;
	}


	@Override
	public void sendFailoverRequest(String url) {
		
	}


	@Override
	public void sendTerminalControl(char toWrite) {
		
	}


	@Override
	public void sendTerminalControl(byte[] data, int offset, int len) {
		
	}


	@Override
	public boolean isDirectSocketUDP() {
		return false;
	}


	@Override
	public void setUpperBandwidthLimit(int KBps) {
		
	}


	@Override
	public void setMixerForAudioOutput(Mixer mixer) {
		
	}


	@Override
	public void cleanupMemory() {
		
	}


	@Override
	public boolean isSwitchingTransport() {
		return false;
	}


	@Override
	public void setWinSize(int columns, int rows) {
		
	}

}
