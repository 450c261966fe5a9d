package com.syrorio.sdesktop.client.controller;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.SessionPerformanceReporter;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.sessionevents.SessionEventSender;
import com.syrorio.shelp.common.sessionevents.TechCommentEvent;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.util.PasswordSpecification;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.keyhandling.KeyRequest;

import java.awt.Rectangle;
import java.awt.im.InputContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.Mixer;

import dortanix.jwutils.JWSystem;

import utils.files.RemoteFile;
import utils.message.MessageReader;
import utils.message.MessageUtils;
import utils.message.MessageWriter;
import utils.multiplex.MultiplexerInputStream;
import utils.multiplex.MultiplexerOutputStream;
import utils.multiplex.MultiplexingInput;
import utils.multiplex.MultiplexingOutput;
import utils.progtools.mutable.MutableBoolean;
import utils.stream.StreamUtils;
import utils.swing.components.path.elements.FTPVolume;
import valriza.message.Message;

/**
 * The technician's end of a remote desktop session. connectToProxy takes the link the server
 * brokered to the remote machine, answers the handshake of SDesktopServerController.SocketSetup
 * and opens the same channels as SDesktopServerInstance: 0 input, 1 screen, 2 clipboard, 3 chat,
 * 4 whiteboard, 5 to 9 file transfer, 10 asynchronous commands, 11 port redirection, 12 sound and
 * 13 terminal. Each channel's traffic is handled by its own controller; the calls of
 * ClientController become messages on the matching channel.
 */
public class Controller implements ClientController, MSG {

	private static final int CHANNELS = 14;

	/** While set, every screen update that starts asks for the next one. */
	public boolean continuous_request = false;

	private final boolean lightweightOnly;
	private ClientUserInterface gui;
	private SessionPerformanceReporter reporter;
	private WebTransactor wtrans;
	private String customerOrMachineID;
	private boolean isMachine;
	private PasswordSpecification pspec;
	private String serverHost;
	private int serverPort;
	private String techName = "";

	private NodeLink link;
	private MessageWriter inputOut, screenOut, clipOut, chatOut, terminalOut;
	private InputController input;
	private ScreenController screen;
	private ClipboardController clipboard;
	private FTPController ftp;
	private AsyncCommandsController async;
	private SoundController sound;
	private PortRedirector redir;
	private SessionEventSender sessionEvents;

	private int enc = ENC_RGB, fil = FIL_SCAN, comp = COMP_GZIP, coldepth = 256, scaling = 100, selectedScreen = 0;
	private long updateDelay = 0;
	private boolean colour = true, controlEnabled = true, useHardwareAcceleration = false;
	private int remoteOsBase = -1, remoteOsVariant = -1;
	private String remoteID;
	private long doubleClickTime = -1, lastEcho = 0;
	private String keyLayoutDescription;
	private int nextJobID = 1;
	private int mouseX, mouseY;

	private final RTTBuckets appRTTs = new RTTBuckets();
	private final RTTBuckets screenTimes = new RTTBuckets();
	private final BandwidthBuckets screenSizes = new BandwidthBuckets();
	private long screenRequested = 0;

	public Controller(boolean lightweightOnly) {
		this.lightweightOnly = lightweightOnly;
	}

	public void setGUI(ClientUserInterface gui) {
		this.gui = gui;
	}

	public void setSessionPerformanceReporter(SessionPerformanceReporter reporter) {
		this.reporter = reporter;
	}

	public void setWebTransactor(WebTransactor wtrans) {
		this.wtrans = wtrans;
	}

	public WebTransactor getWebTransactor() {
		return wtrans;
	}

	public void setPreviouslyConnectedID(String id, boolean isMachine) {
		this.customerOrMachineID = id;
		this.isMachine = isMachine;
	}

	public String getCustomerOrMachineID() {
		return customerOrMachineID;
	}

	public boolean amConnectedToMachine() {
		return isMachine;
	}

	public PasswordSpecification getPasswordSpecification() {
		return pspec;
	}

	public void setLocalServerAddress(String host, int port) {
		this.serverHost = host;
		this.serverPort = port;
	}

	public String getConnectedServerIp() {
		return serverHost;
	}

	public int getConnectedServerPort() {
		return serverPort;
	}

	/* ------------------------------------ connecting ------------------------------------ */

	public void connectToProxy(ProxyConnectSettings conSet, SHelpNodelinkPatcher upstreamPatcher, SHelpNodelinkPatcher downstreamPatcher,
			NodeLink link, InputStream bin, OutputStream bos, NLOptimisationFeed feed, BCUtil bcu, TransientTechUser techUser) throws Exception {
		this.link = link;
		setLocalServerAddress(conSet.host, conSet.port);
		if (conSet.pspec != null)
			pspec = conSet.pspec;
		techName = conSet.techname != null ? conSet.techname : techUser != null ? techUser.getUsername() : "";
		if (feed != null)
			link.setOptimisationFeed(feed);

		if (!CentralDebugging.USE_BCU_FOR_SESSION)
			throw new IOException("Sessions are only set up with BCU encryption");
		InputStream in = new BCUtilInputStream(bin, bcu);
		OutputStream out = new BCUtilOutputStream(bos, bcu);
		out.write(in.read());
		out.flush();

		Message id = MessageUtils.readMessage(in);
		remoteID = id.getAsString(0);
		remoteOsBase = id.getAsInt(1);
		remoteOsVariant = id.getAsInt(2);

		// the session's settings, then no transport switching: the session stays on this link
		StreamUtils.writeInt(out, prePROTOCOL_UNENCRYPTED_Bits);
		Message bits = new Message();
		bits.append(conSet.initialMode);
		bits.append(techUser == null ? -1L : techUser.maxFileTransferSize);
		bits.append(OpusConfig.bitRate);
		bits.append(new Message());
		bits.append(CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG);
		bits.append(CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG);
		MessageUtils.writeMessage(out, bits);
		StreamUtils.writeInt(out, PROTOCOL_skip_UDP_NAT);
		out.flush();

		MultiplexingInput mxin = new MultiplexerInputStream(in, "Controller-SessionDemultiplexer");
		MultiplexingOutput mxout = new MultiplexerOutputStream(out);
		InputStream in0 = mxin.getInputStream((short) 0, "Session Input");
		OutputStream out0 = mxout.getOutputStream((short) 0);
		login(in0, out0);

		InputStream[] cin = new InputStream[CHANNELS];
		OutputStream[] cout = new OutputStream[CHANNELS];
		cin[0] = in0;
		cout[0] = out0;
		for (short n = 1; n < CHANNELS; n++) {
			cin[n] = mxin.getInputStream(n, "Session channel " + n);
			cout[n] = mxout.getOutputStream(n);
		}
		inputOut = new MessageWriter(cout[0]);
		screenOut = new MessageWriter(cout[1]);
		clipOut = new MessageWriter(cout[2]);
		chatOut = new MessageWriter(cout[3]);
		terminalOut = new MessageWriter(cout[13]);

		input = new InputController(this, gui, new MessageReader(cin[0]));
		screen = new ScreenController(this, gui, new MessageReader(cin[1]), lightweightOnly);
		clipboard = new ClipboardController(this, gui, new MessageReader(cin[2]), clipOut);
		ftp = new FTPController(this, gui, new MessageReader(cin[5]), new MessageWriter(cout[5]), new MessageReader(cin[6]),
				new MessageWriter(cout[6]), new MessageReader(cin[7]), new MessageWriter(cout[7]), new MessageReader(cin[8]),
				new MessageWriter(cout[8]), new MessageReader(cin[9]), new MessageWriter(cout[9]), techUser == null ? -1 : techUser.maxFileTransferSize);
		async = new AsyncCommandsController(this, gui, new MessageReader(cin[10]), new MessageWriter(cout[10]));
		redir = new PortRedirector(new MessageReader(cin[11]), new MessageWriter(cout[11]));
		sound = new SoundController(this, gui, new MessageReader(cin[12]), new MessageWriter(cout[12]), conSet.isMobile);
		input.start();
		screen.start();
		clipboard.start();
		ftp.start();
		async.start();
		sound.start();
		reader("Chat", cin[3], this::chatMessage);
		reader("Whiteboard", cin[4], m -> {
		});
		reader("Terminal", cin[13], m -> {
			if (m.getType() == TERMINAL_OUTPUT)
				gui.receivedTerminalOutput((byte[]) m.get(0));
		});

		gui.setPortRedirector(redir);
		// the remote side took the technician: he views, and controls as far as his group lets him
		gui.setCanControlAndView(techUser == null || techUser.getPermissions().canControlSessions(), true);
		gui.firstConnect();
		gui.connected();
	}

	/** Answers the checks of SocketSetup on channel 0: channel count, user, machine password, licence. */
	private void login(InputStream in, OutputStream out) throws IOException {
		boolean passwordAsked = StreamUtils.readInt(in) == SOCKET_FIRST_MACHINEPASSWORD;
		StreamUtils.writeInt(out, CHANNELS);
		out.flush();
		if (StreamUtils.readInt(in) != SOCKET_COUNTOK)
			throw new IOException("The remote machine refused the session's channels");
		StreamUtils.readInt(in); // encryption on or off; the link is encrypted either way
		StreamUtils.writeBytes(out, techName.getBytes(StandardCharsets.UTF_8));
		out.flush();
		if (StreamUtils.readInt(in) != SOCKET_USEROK)
			throw new IOException("The remote machine refused user " + techName);

		String password = null;
		if (passwordAsked)
			password = pspec != null ? pspec.getPassword() : gui.requestMachinePassword();
		while (true) {
			StreamUtils.writeBytes(out, (password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
			out.flush();
			if (StreamUtils.readInt(in) == SOCKET_PASSWORDOK)
				break;
			password = gui.requestMachinePassword();
			if (password == null || password.length() == 0)
				throw new IOException(INVALID_PASSWORD);
		}
		if (passwordAsked) {
			pspec = new PasswordSpecification();
			pspec.setPassword(password);
		}

		int licence = StreamUtils.readInt(in);
		int uses = StreamUtils.readInt(in), wait = StreamUtils.readInt(in);
		if (licence == LICENSE_MUSTWAIT)
			gui.doLicenseWait(uses * wait / 1000, 0);
		StreamUtils.readInt(in);
	}

	private interface Handler {
		void handle(Message m) throws IOException;
	}

	private void reader(String name, InputStream in, Handler h) {
		Thread t = new Thread(() -> {
			MessageReader r = new MessageReader(in);
			try {
				while (true)
					h.handle(r.read());
			} catch (IOException x) {
				System.out.println("[Controller] " + name + " channel closed: " + x);
			}
		}, "Controller-" + name);
		t.setDaemon(true);
		t.start();
	}

	private void chatMessage(Message m) {
		if (m.getType() == MESSAGE_SEND) {
			gui.addMessage(m.getAsString(1), m.getAsString(2), m.getAsString(0));
		} else if (m.getType() == MESSAGE_CHATDISABLED) {
			gui.disableChat();
		}
	}

	private static void write(MessageWriter w, Message m) {
		if (w == null)
			return;
		try {
			w.write(m);
		} catch (IOException x) {
			System.out.println("[Controller] Unable to send " + m.getType() + ": " + x);
		}
	}

	private static Message msg(int type, Object... values) {
		Message m = new Message(type);
		for (Object v : values) {
			if (v instanceof Integer)
				m.append((Integer) v);
			else if (v instanceof Long)
				m.append((Long) v);
			else if (v instanceof Boolean)
				m.append((Boolean) v);
			else if (v instanceof Message)
				m.append((Message) v);
			else if (v instanceof byte[])
				m.append((byte[]) v);
			else
				m.append(v == null ? null : v.toString());
		}
		return m;
	}

	private void command(int type, Object... values) {
		doAsyncRemoteCommand(new IgnoredCommandResponseListener(), msg(type, values));
	}

	public void closeConnection() {
		closeConnection(null);
	}

	public void closeConnection(String message) {
		clearConnection(message == null ? "session closed" : message);
		if (gui != null)
			gui.setConnected(false, message);
	}

	/** Drops the link to the remote machine, e.g. before reconnecting. */
	public void clearConnection(String reason) {
		continuous_request = false;
		if (ftp != null)
			ftp.terminate();
		if (link != null)
			link.stop(reason);
	}

	public void terminate() {
		clearConnection("session terminated");
		if (sessionEvents != null)
			sessionEvents.sendAllNowAndDie();
	}

	/* ------------------------------------ screen ------------------------------------ */

	public void setContinuousRequestScreen(boolean on) {
		continuous_request = on;
		if (on)
			requestScreen();
	}

	public void requestScreen() {
		long now = System.currentTimeMillis();
		if (screenRequested > 0)
			screenTimes.rttMeasured(now - screenRequested);
		screenRequested = now;
		write(screenOut, msg(SCREEN_GRAB, colour ? enc : ENC_GREY, fil, comp, coldepth, updateDelay));
		if (now - lastEcho > 2000) {
			lastEcho = now;
			write(screenOut, msg(SCREEN_LAG_ECHO, now));
		}
	}

	/** The remote side echoed a SCREEN_LAG_ECHO: how long the screen channel takes there and back. */
	public void respondScreenEcho(Message m) {
		appRTTs.rttMeasured(System.currentTimeMillis() - m.getAsLong(0));
	}

	public void requestScreenResend() {
		write(screenOut, new Message(SCREEN_FORCE_RESEND_ALL));
		if (!continuous_request)
			requestScreen();
	}

	public void requestScreenAsPngs(Rectangle rect) {
		requestScreenAsPngs(rect, false);
	}

	public void requestScreenAsPngs(Rectangle rect, boolean base64) {
		write(screenOut, rect == null ? new Message(SCREEN_AS_PNGS) : msg(SCREEN_AS_PNGS, rect.x, rect.y, rect.width, rect.height));
	}

	public void requestScreenResendAsPngs(Rectangle rect, boolean base64) {
		write(screenOut, new Message(SCREEN_FORCE_RESEND_ALL));
		requestScreenAsPngs(rect, base64);
	}

	public void notifyGrabRectangleHasChanged() {
		requestScreenResend();
	}

	public ScreenDimension[] getScreenDimensions() {
		return screen == null ? null : screen.getScreenDimensions();
	}

	public void setColour(boolean isColour) {
		colour = isColour;
	}

	public boolean isColour() {
		return colour;
	}

	public void setEncoding(int encodingMode) {
		enc = encodingMode;
	}

	public void setFiltering(int filteringMode) {
		fil = filteringMode;
	}

	public int getFiltering() {
		return fil;
	}

	public void setCompression(int compressionLevel) {
		comp = compressionLevel;
	}

	public void setScaling(int scalePercent) {
		scaling = scalePercent;
	}

	public void setColourDepth(int depth) {
		coldepth = depth;
	}

	public int getColourDepth() {
		return coldepth;
	}

	public void setUpdateDelay(long updateDelay) {
		this.updateDelay = updateDelay;
	}

	public int getUpdateDelay() {
		return (int) updateDelay;
	}

	public int getUpdateDelay(boolean isDiag) {
		return (int) updateDelay;
	}

	public void setSelectedScreen(int screen) {
		selectedScreen = screen;
	}

	public void setUseHardwareAcceleration(boolean use) {
		useHardwareAcceleration = use;
		command(COMMAND_SWITCH_USEHWACCEL, use);
	}

	public boolean getUseHardwareAcceleration() {
		return useHardwareAcceleration;
	}

	/* ------------------------------------ input ------------------------------------ */

	public void setControlEnabled(boolean e) {
		controlEnabled = e;
	}

	private void input(Message m) {
		if (controlEnabled)
			write(inputOut, m);
	}

	public void sendMouseMove(int x, int y) {
		setCurrentMouseLocation(x, y);
		input(msg(MOUSE_MOVE, x, y));
	}

	public void sendMouseDown(int x, int y, int buttons, int modifiers, int nativeButton) {
		setCurrentMouseLocation(x, y);
		input(msg(MOUSE_DOWN, x, y, buttons, modifiers, nativeButton));
	}

	public void sendMouseUp(int x, int y, int buttons, int modifiers, int nativeButton) {
		setCurrentMouseLocation(x, y);
		input(msg(MOUSE_UP, x, y, buttons, modifiers, nativeButton));
	}

	public void sendMouseWheel(int movement) {
		input(msg(MOUSE_WHEEL, movement));
	}

	public void setCurrentMouseLocation(int x, int y) {
		mouseX = x;
		mouseY = y;
	}

	public void sendKeyRequest(KeyRequest req) {
		input(msg(KEY, req.toMessage()));
	}

	public void sendLockingKey(int keyCode, boolean isOn) {
		input(msg(KEY_LOCK, keyCode, isOn));
	}

	/** Keys are sent as they are typed, so none wait here. */
	public void flushAllBufferedKeys() {
	}

	public void sendControlAltDelete() {
		input(new Message(KEY_CTRLALTDEL));
	}

	public void sendAllowWiggle(boolean enabled) {
		input(msg(WIGGLE_ALLOWED, enabled));
	}

	public void setAlterNumLock(boolean enabled) {
		write(inputOut, msg(ALTER_NUMLOCK_STATE, enabled));
	}

	public void runProgram(String program, String workingDir, boolean elevate) {
		input(msg(RUN_COMMAND, program, workingDir, elevate));
	}

	public void sendElevateMouseMove(String username, String password) {
		write(inputOut, msg(REQUEST_ELEVATION, username, password));
	}

	public void sendElevateMouseMove() {
		write(inputOut, new Message(REQUEST_ELEVATION));
	}

	public void requestSimpleGatewayInstallation(SimpleGatewayConfig config, boolean startNow) {
		write(inputOut, msg(INSTALL_SIMPLEGATEWAY, startNow));
	}

	public void requestSimpleGatewayUninstallation() {
		write(inputOut, new Message(UNINSTALL_SIMPLEGATEWAY));
	}

	public void setDoubleClickTime(long time) {
		doubleClickTime = time;
	}

	public void setKeyLayoutDescription(String description) {
		keyLayoutDescription = description;
		if (gui != null)
			gui.keyLayoutAvailable();
	}

	public String getRemoteKeyMappingName() {
		return keyLayoutDescription;
	}

	public String getLocalKeyMappingName() {
		InputContext ic = InputContext.getInstance();
		return ic == null || ic.getLocale() == null ? null : ic.getLocale().toString();
	}

	public int getRemoteOsBase() {
		return remoteOsBase;
	}

	public int getRemoteOsVariant() {
		return remoteOsVariant;
	}

	/* ------------------------------------ clipboard ------------------------------------ */

	public void ignoreCurrentClipboard() {
		clipboard.ignoreCurrentClipboard();
	}

	public boolean sendClipboard() {
		return clipboard.sendClipboard();
	}

	public boolean sendClipboardAndPaste() {
		return clipboard.sendClipboardAndPaste();
	}

	public void sendFilesAndPaste(List files) {
		clipboard.sendFilesAndPaste(files);
	}

	public void fetchClipboard(boolean textOnly) {
		clipboard.fetchClipboard(textOnly);
	}

	/** The remote clipboard is read once the input sent so far (say a copy key) has taken effect. */
	public void fetchClipboardAfterInputSent() {
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException x) {
			}
			fetchClipboard(false);
		}, "FetchClipboard").start();
	}

	public void saveRemoteClipboard(File directory) {
		clipboard.saveDir = directory;
		write(clipOut, msg(CLIP_SAVE, directory.getAbsolutePath()));
	}

	/* ------------------------------------ files ------------------------------------ */

	private synchronized int jobID(int id) {
		return id == -1 ? nextJobID++ : id;
	}

	public String getRemoteEnv(String key) {
		return ftp.getRemoteEnv(key);
	}

	public String getRemoteTempDir() {
		return ftp.getRemoteTempDir();
	}

	public String getRemoteHomeDir() {
		return ftp.getRemoteHomeDir();
	}

	public FTPVolume[] getRemoteVolumes() {
		return ftp.getRemoteVolumes();
	}

	public String getRemoteSeparator() {
		return ftp.getRemoteSeparator();
	}

	public FileEntry[] getRemoteDir(RemoteFile dir) {
		return ftp.getRemoteDir(dir);
	}

	public long getFileSize(String path) {
		return ftp.getFileSize(path);
	}

	public String[] getRemoteClipboardFiles() {
		return ftp.getRemoteClipboardFiles();
	}

	public void newLocalFolder(String path, String file) {
		ftp.newLocalFolder(path, file);
	}

	public void newRemoteFolder(String path, String file) {
		ftp.newRemoteFolder(path, file);
	}

	public void renameLocalFile(String path, String oldName, String newName) {
		ftp.renameLocalFile(path, oldName, newName);
	}

	public void renameRemoteFile(String path, String oldName, String newName) {
		ftp.renameRemoteFile(path, oldName, newName);
	}

	public boolean deleteLocalFile(String filePath, String fileName) {
		return ftp.deleteLocalFile(filePath, fileName);
	}

	public boolean deleteRemoteFile(String filePath, String fileName) {
		return ftp.deleteRemoteFile(filePath, fileName);
	}

	public int addGetRequest(int id, String localdir, String remotedir, String remotefile) {
		return ftp.addFileGetRequest(jobID(id), localdir, remotedir, remotefile);
	}

	public int addGetThenClipRequest(int id, String localdir, String remotedir, String remotefile, String[] clipfiles) {
		return ftp.addFileGetRequestThenClip(jobID(id), localdir, remotedir, remotefile, clipfiles);
	}

	public int addPutRequest(int id, String localdir, String remotedir, String localfile) {
		return ftp.addFilePutRequest(jobID(id), localdir, remotedir, localfile);
	}

	public int addPutThenPasteRequest(int id, String localdir, String remotedir, String localfile, String[] clipfiles) {
		return ftp.addFilePutRequestThenPaste(jobID(id), localdir, remotedir, localfile, clipfiles);
	}

	public int addPutThenClipRequest(int id, String localdir, String remotedir, String localfile, String[] clipfiles) {
		return ftp.addFilePutRequestThenClip(jobID(id), localdir, remotedir, localfile, clipfiles);
	}

	public void doImmediateFileGet(String remotedir, String remotefile, ImmediateFileTransferListener listener) throws IOException {
		ftp.doImmediateFileGet(remotedir, remotefile, listener);
	}

	public void cancelPut(int taskID) {
		ftp.cancelPut(taskID);
	}

	public void cancelGet(int taskID) {
		ftp.cancelGet(taskID);
	}

	public void ftpJobFinished(int id) {
		ftp.ftpJobFinished(id);
	}

	/* ------------------------------------ asynchronous commands ------------------------------------ */

	public void doAsyncRemoteCommand(CommandResponseListener listener, Message message) {
		async.doAsyncRemoteCommand(listener, message);
	}

	/** The remote side runs commands as the user it runs as. */
	public void doElevatedAsyncRemoteCommand(CommandResponseListener listener, Message message, String user) {
		doAsyncRemoteCommand(listener, message);
	}

	public void sendAsyncRemoteCommand(Message message, String id) {
		async.sendAsyncRemoteCommand(message, id);
	}

	public void registerOngoingListener(CommandResponseListener listener, String id) {
		async.registerOngoingListener(listener, id);
	}

	public void deregisterListener(String id) {
		async.deregisterListener(id);
	}

	public void getRemoteSessionStats(CommandResponseListener callback) {
		doAsyncRemoteCommand(callback, new Message(COMMAND_GET_SESSION_STATS));
	}

	public void sendPermissionsRequest(String title, String message, String technician, CommandResponseListener callback) {
		doAsyncRemoteCommand(callback, msg(COMMAND_DO_PERMISSIONS_REQUEST, title, message, technician));
	}

	/** Asks the remote user, on the technician's behalf. */
	public void sendPermissionsRequest(String title, String message, CommandResponseListener callback) {
		sendPermissionsRequest(title, message, techName, callback);
	}

	public void sendRemoteReboot(boolean safeMode, boolean force) {
		command(COMMAND_REBOOT, safeMode, force);
	}

	public void sendAlertRemoteUser() {
		command(COMMAND_ALERT_USER);
	}

	public void notifyTechnicianTyping(String keypress) {
		command(COMMAND_CHAT_IS_TYPING, techName);
	}

	/** The comments so far go to the server as an event of the session the technician is in. */
	public void sendTechnicianComments(String partialComment) {
		synchronized (this) {
			if (sessionEvents == null)
				sessionEvents = new SessionEventSender(ConnectedTarget.TARGET, this);
		}
		sessionEvents.sendEvent(TechCommentEvent.createEvent(partialComment));
	}

	public void installCallingCard(String filename, boolean desktopIcon, boolean menuEntry, boolean startupEntry) {
		command(COMMAND_INSTALL_CALLING_CARD, filename, desktopIcon, menuEntry, startupEntry);
	}

	public void sendFailoverRequest(String server) {
		command(COMMAND_FAILOVER, server);
	}

	public void launchRemoteDebugger() {
		command(COMMAND_LAUNCH_DEBUGGER);
	}

	/**
	 * Has the remote machine run the item (AsyncServer) and waits for its result, for as long as
	 * the session lasts.
	 */
	public ToolBoxResult runToolBoxItem(ToolBoxItem item) {
		Object lock = new Object();
		MutableBoolean waiting = new MutableBoolean();
		LockedCommandResponseListener listener = new LockedCommandResponseListener(lock, waiting);
		try {
			synchronized (lock) {
				doAsyncRemoteCommand(listener, msg(COMMAND_RUN_TOOLBOX_ITEM, item.toMessage()));
				while (waiting.value && link.isAlive())
					lock.wait(1000);
			}
		} catch (InterruptedException x) {
			return ToolBoxResult.createErrorResult(x);
		}
		Message r = listener.getResponse();
		if (r == null || r.getType() != COMMAND_RUN_TOOLBOX_ITEM)
			return ToolBoxResult.createErrorResult(new IOException(r == null ? "session closed" : "the remote machine did not run the item"));
		return ToolBoxResult.fromMessage(r.getAsMessage(0));
	}

	public void setBackgroundImageState(boolean removeImage) {
		command(COMMAND_SWITCH_BACKGROUND, removeImage);
	}

	public void setBlankScreenState(boolean blank, String title, String text) {
		command(COMMAND_BLANK_SCREEN, blank, title, text);
	}

	public void setBlockControlState(boolean block) {
		command(COMMAND_BLOCK_CONTROL, block);
	}

	public void setAeroEffectsState(boolean disable) {
		command(COMMAND_SWITCH_AERO, disable);
	}

	public void setGraphicsDriverDisabled(boolean disable) {
		command(COMMAND_SWITCH_GDRIVER, disable);
	}

	public void setMonitorOffState(boolean off) {
		command(COMMAND_MONITOR_OFF, off);
	}

	public void setLockDesktop(boolean lock) {
		command(COMMAND_LOCK_DESKTOP, lock);
	}

	public void setCaptureAudio(boolean capture) {
		command(COMMAND_CAPTURE_AUDIO, capture);
	}

	public void setProcessHighPriority(boolean highPriority) {
		command(COMMAND_SWITCH_USEHIGHPRIORITY, highPriority);
	}

	public boolean isTechnicianSide() {
		return true;
	}

	/* ------------------------------------ chat, terminal, sound, ports ------------------------------------ */

	public void sendMessage(String message) {
		write(chatOut, msg(MESSAGE_SEND, message, techName, serverHost));
	}

	public void sendTerminalControl(char c) {
		byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
		sendTerminalControl(b, 0, b.length);
	}

	public void sendTerminalControl(byte[] buff, int start, int len) {
		Message m = new Message(TERMINAL_COMMAND);
		m.append(buff, start, len);
		write(terminalOut, m);
	}

	public void setWinSize(int columns, int rows) {
		write(terminalOut, msg(TERMINAL_WIN_SIZE, columns, rows));
	}

	public void setMixerForAudioOutput(Mixer mixer) {
		if (sound != null)
			sound.setMixerForAudioOutput(mixer);
	}

	public void addPortRedirection(long uid, int localPort, String host, int remotePort) {
		redir.addRedirection(localPort, host, remotePort, uid);
	}

	public void addRemotePortRedirection(long uid, int remotePort, String host, int localPort) {
		redir.addRemoteRedirection(remotePort, host, localPort, uid);
	}

	public void removePortRedirection(long uid) {
		redir.removeRedirection(uid);
	}

	/* ------------------------------------ link and statistics ------------------------------------ */

	public NodeLinkStats getLocalSessionStats() {
		return link == null ? null : link.getStats();
	}

	public String getSessionNLID() {
		return link == null ? null : link.getSimpleID();
	}

	public RTTBuckets getAppRTTs() {
		return appRTTs;
	}

	public RTTBuckets getScreenTimes() {
		return screenTimes;
	}

	public BandwidthBuckets getScreenSizes() {
		return screenSizes;
	}

	public void clearSessionStats() {
		appRTTs.clear();
		screenTimes.clear();
		screenSizes.clear();
	}

	public void sendSessionPerformanceSlice() {
		if (reporter != null)
			reporter.reportInterimStats();
	}

	public void setUpperBandwidthLimit(int bandwidthKbps) {
		if (link != null)
			link.setBandwidthLimit(bandwidthKbps);
	}

	/** The session stays on the link the server brokered; it is not switched to another transport. */
	public boolean isSwitchingTransport() {
		return false;
	}

	public boolean switchTransports(int from, int to) {
		return false;
	}

	public boolean reestablishUdpTransport(boolean direct, boolean allowPortScan) {
		return false;
	}

	public boolean isDirectSocketUDP() {
		return false;
	}

	public void optimizeConnection() {
		System.out.println("[Controller] The session stays on its current transport");
	}

	public void requestDuplicateBackConnection() {
		System.out.println("[Controller] The session stays on its current connection");
	}

	public void cleanupMemory() {
		System.gc();
	}

	/* ------------------------------------ per machine preferences ------------------------------------ */

	public MachinePrefs getConnectedMachinePrefs() {
		return new MachinePrefs(this);
	}

	private File prefsFile() {
		File dir = new File(JWSystem.getAllAppVersionsSharedFolder(), "machineprefs");
		dir.mkdirs();
		String key = remoteID != null ? remoteID : String.valueOf(customerOrMachineID);
		return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
	}

	public Properties readMachineSpecificPreferences() {
		Properties p = new Properties();
		File f = prefsFile();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException x) {
				System.out.println("[Controller] Unable to read " + f + ": " + x);
			}
		}
		return p;
	}

	public void writeMachineSpecificPreferences(Properties p) {
		File f = prefsFile();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "Preferences for remote machine " + remoteID);
		} catch (IOException x) {
			System.out.println("[Controller] Unable to write " + f + ": " + x);
		}
	}
}
