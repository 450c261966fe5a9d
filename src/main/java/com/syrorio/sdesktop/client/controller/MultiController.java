/*
 * Fans a subset of ClientController calls out to every registered controller, so one input stream
 * drives several sessions at once. The forwarded calls are window size, buffered-key flush,
 * locking keys, key requests, mouse events, program launch, Ctrl-Alt-Delete, clipboard and file
 * paste, elevate mouse moves and terminal control. Controllers join through register and are held
 * by weak references. Each forwarding method calls cleanAndCopy, which prunes cleared references
 * under LOCK and returns a strong snapshot, then calls each controller outside the lock. Every
 * other interface method does nothing or returns a constant such as false, 0, null or an empty
 * array. A static flag, readable through on(), and a lazily created shared instance give callers a
 * common switch and a common fan-out object.
 */
package com.syrorio.sdesktop.client.controller;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Mixer;

import utils.files.RemoteFile;
import valriza.message.Message;
import utils.swing.components.path.elements.FTPVolume;
import utils.switches.LocalSwitches;

/**
 * Forwards input actions (keys, mouse, clipboard, etc.) to all registered
 * client controllers at once. Controllers are held weakly and dropped once
 * they have been garbage collected.
 */
public class MultiController implements ClientController {

    /**
     * Guards list. register and cleanAndCopy both synchronize on it, so additions and the pruning
     * of cleared references never interleave.
     */
    Object LOCK = new Object();

    /**
     * Weak references mean registering a controller does not keep it alive. Once nothing else
     * references it, its entry is removed on the next cleanAndCopy.
     */
    ArrayList<WeakReference<ClientController>> list = new ArrayList<WeakReference<ClientController>>();

    /**
     * Returns strong references to live controllers in registration order and removes dead entries
     * in the same pass. Because callers iterate the copy, controller calls run without holding
     * LOCK, and a register during fan-out does not disturb an iteration already in progress.
     */
    private ArrayList<ClientController> cleanAndCopy() {
        ArrayList<ClientController> copy;
        synchronized (LOCK) {
            copy = new ArrayList<ClientController>(list.size());
            for (int i = 0; i < list.size(); i++) {
                WeakReference<ClientController> ref = list.get(i);
                ClientController con = ref.get();
                if (con == null) {
                    // The decrement offsets the shift caused by removal. With [A, dead, B],
                    // removing index 1 moves B to index 1; after i-- and the loop increment, index
                    // 1 is examined again, so B is not skipped.
                    list.remove(i--);
                } else {
                    copy.add(con);
                }
            }
        }
        return copy;
    }

    /**
     * Written by setOn and read through on(); it starts false.
     */
    static boolean on;

    /**
     * The developer switch forces true whatever the stored flag holds.
     */
    public static boolean on() {
        if (LocalSwitches.DEV_forceMultiControlOn)
            return true;
        return on;
    }

    public static void setOn(boolean b) {
        on = b;
    }

    static MultiController INSTANCE;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards. The
     * constructor is public, so instances other than this one can also exist.
     */
    public static MultiController get() {
        if (INSTANCE == null)
            INSTANCE = new MultiController();
        return INSTANCE;
    }

    public MultiController() {
    }

    /**
     * No duplicate check is made, so registering the same controller twice gives it two entries,
     * and each forwarded call then reaches it twice.
     */
    public void register(ClientController con) {
        synchronized (LOCK) {
            list.add(new WeakReference<ClientController>(con));
        }
    }

    @Override
    public void setWinSize(int columns, int rows) {
        // This is the pattern for every forwarding method: take a snapshot, then call each
        // controller in turn. Nothing catches exceptions, so a throw from one controller stops the
        // loop, and the controllers after it miss that call.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.setWinSize(columns, rows);
        }
    }

    /**
     * Monitor, desktop-lock and audio-capture settings are not fanned out; these three are empty.
     */
    @Override
    public void setMonitorOffState(boolean on) {

    }

    @Override
    public void setLockDesktop(boolean on) {
    }

    @Override
    public void setCaptureAudio(boolean isPlaying) {
    }

    @Override
    public boolean isTechnicianSide() {
        // Per-session queries are not put to the registered controllers. They answer with
        // constants: false here, and 0 or null in the getters below.
        return false;
    }

    @Override
    public void launchRemoteDebugger() {
    }

    @Override
    public int getUpdateDelay(boolean scaled) {
        return 0;
    }

    @Override
    public int getRemoteOsBase() {
        return 0;
    }

    @Override
    public int getRemoteOsVariant() {
        return 0;
    }

    @Override
    public int getColourDepth() {
        return 0;
    }

    @Override
    public boolean isColour() {
        return false;
    }

    @Override
    public int getFiltering() {
        return 0;
    }

    @Override
    public void setGUI(ClientUserInterface gui) {
    }

    @Override
    public boolean isSwitchingTransport() {
        return false;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public String getRemoteEnv(String name) {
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
        // Returns an empty array rather than null, so a caller can iterate the result without a
        // null check; getRemoteDir does the same.
        return new FTPVolume[0];
    }

    @Override
    public String getRemoteSeparator() {
        return null;
    }

    @Override
    public FileEntry[] getRemoteDir(RemoteFile dir) {
        return new FileEntry[0];
    }

    @Override
    public void newLocalFolder(String ldir, String folder) {
    }

    @Override
    public void newRemoteFolder(String rdir, String folder) {
    }

    @Override
    public void renameLocalFile(String ldir, String oldname, String newname) {
    }

    @Override
    public void renameRemoteFile(String rdir, String oldname, String newname) {
    }

    @Override
    public int addGetRequest(int ID, String localdir, String remotedir, String remotefile) {
        return 0;
    }

    @Override
    public int addPutRequest(int ID, String localdir, String remotedir, String localfile) {
        return 0;
    }

    @Override
    public void doImmediateFileGet(String remotedir, String remotefile, ImmediateFileTransferListener listener) throws IOException {
    }

    @Override
    public void flushAllBufferedKeys() {
        // Each registered controller flushes its own buffered keys.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.flushAllBufferedKeys();
        }
    }

    @Override
    public void cancelPut(int jobID) {
    }

    @Override
    public void cancelGet(int jobID) {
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
    public void requestSimpleGatewayInstallation(SimpleGatewayConfig config, boolean installShortcuts) {
    }

    @Override
    public void requestSimpleGatewayUninstallation() {
    }

    @Override
    public void notifyGrabRectangleHasChanged() {
    }

    @Override
    public String getConnectedServerIp() {
        return null;
    }

    @Override
    public int getConnectedServerPort() {
        return 0;
    }

    @Override
    public void requestDuplicateBackConnection() {
    }

    @Override
    public void connectToProxy(ProxyConnectSettings settings, SHelpNodelinkPatcher patcherDirect, SHelpNodelinkPatcher patcherReplace, NodeLink sock, InputStream in, OutputStream out,
            NLOptimisationFeed optfeed, BCUtil sessionBCU, TransientTechUser techUser) throws Exception {
    }

    @Override
    public void closeConnection() {
    }

    @Override
    public void closeConnection(String userMessage) {
    }

    @Override
    public void terminate() {
    }

    @Override
    public boolean switchTransports(int localTransport, int remoteTransport) {
        return false;
    }

    @Override
    public void sendSessionPerformanceSlice() {
    }

    @Override
    public void setControlEnabled(boolean b) {
    }

    @Override
    public void setContinuousRequestScreen(boolean b) {
    }

    @Override
    public void requestScreenResend() {
    }

    @Override
    public void requestScreen() {
    }

    @Override
    public void requestScreenAsPngs(Rectangle restriction, boolean base64PNGs) {
    }

    @Override
    public void requestScreenResendAsPngs(Rectangle restriction, boolean base64PNGs) {
    }

    @Override
    public void setColour(boolean col) {
    }

    @Override
    public void setEncoding(int enc) {
    }

    @Override
    public void setFiltering(int enc) {
    }

    @Override
    public void setCompression(int enc) {
    }

    @Override
    public void setScaling(int enc) {
    }

    @Override
    public void setColourDepth(int depth) {
    }

    @Override
    public void setUpdateDelay(long delayMS) {
    }

    @Override
    public void sendLockingKey(int code, boolean on) {
        // Locking-key state goes to every session with the same code and flag.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendLockingKey(code, on);
        }
    }

    @Override
    public void sendKeyRequest(KeyRequest keyRequest) {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendKeyRequest(keyRequest);
        }
    }

    @Override
    public String getRemoteKeyMappingName() {
        return null;
    }

    @Override
    public String getLocalKeyMappingName() {
        return null;
    }

    @Override
    public void sendAllowWiggle(boolean allowed) {
    }

    @Override
    public void sendMouseWheel(int clicksRotation) {
        // The wheel clicks and the mouse calls below pass the same coordinates and button values
        // to each controller unchanged; nothing is translated per session.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendMouseWheel(clicksRotation);
        }
    }

    @Override
    public void sendMouseDown(int x, int y, int buttons, int modifiers, int nativebutton) {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendMouseDown(x, y, buttons, modifiers, nativebutton);
        }
    }

    @Override
    public void sendMouseUp(int x, int y, int buttons, int modifiers, int nativebutton) {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendMouseUp(x, y, buttons, modifiers, nativebutton);
        }
    }

    @Override
    public void sendMouseMove(int x, int y) {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendMouseMove(x, y);
        }
    }

    @Override
    public void setCurrentMouseLocation(int x, int y) {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.setCurrentMouseLocation(x, y);
        }
    }

    @Override
    public void saveRemoteClipboard(File directory) {
    }

    @Override
    public void runProgram(String program, String working_dir, boolean elevate) {
        // Launches the same program, working directory and elevation choice on every registered
        // session.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.runProgram(program, working_dir, elevate);
        }
    }

    @Override
    public void optimizeConnection() {
    }

    @Override
    public void sendControlAltDelete() {
        // Ctrl-Alt-Delete reaches each registered session in registration order.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendControlAltDelete();
        }
    }

    @Override
    public void sendRemoteReboot(boolean safeModeIfPossible, boolean forceIfPossible) {
    }

    @Override
    public void ignoreCurrentClipboard() {
    }

    @Override
    public boolean sendClipboard() {
        // Each controller's own result is ignored. This method returns true even when some sends
        // fail or no controller is registered.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendClipboard();
        }
        return true;
    }

    @Override
    public boolean sendClipboardAndPaste() {
        ArrayList<ClientController> cons = cleanAndCopy();
        // Only the first controller's result counts. Results [false, ...] return false at once,
        // and the later controllers are not called; results [true, false] return true. An empty
        // snapshot also returns true.
        for (int i = 0; i < cons.size(); i++) {
            ClientController con = cons.get(i);
            boolean ret = con.sendClipboardAndPaste();

            if (i == 0 && !ret) {
                // the first controller couldn't send the clipboard
                return false;
            }
        }
        return true;
    }

    @Override
    public void sendFilesAndPaste(List files) {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            // The same file list object is passed to each controller in turn.
            con.sendFilesAndPaste(files);
        }
    }

    @Override
    public void fetchClipboard(boolean textOnly) {
    }

    @Override
    public void fetchClipboardAfterInputSent() {
    }

    @Override
    public void setBackgroundImageState(boolean enabled) {
    }

    @Override
    public void setBlankScreenState(boolean enabled, String title, String message) {
    }

    @Override
    public void setBlockControlState(boolean enabled) {
    }

    @Override
    public void setAeroEffectsState(boolean enabled) {
    }

    @Override
    public void setGraphicsDriverDisabled(boolean enabled) {
    }

    @Override
    public void setUseHardwareAcceleration(boolean enabled) {
    }

    @Override
    public void setProcessHighPriority(boolean high) {
    }

    @Override
    public void doElevatedAsyncRemoteCommand(CommandResponseListener listener, Message m, String performingElevatedActionMessage) {
    }

    @Override
    public void doAsyncRemoteCommand(CommandResponseListener listener, Message m) {
    }

    @Override
    public void sendAsyncRemoteCommand(Message m, String conversation) {
    }

    @Override
    public void registerOngoingListener(CommandResponseListener listener, String conversation) {
    }

    @Override
    public void deregisterListener(String converation) {
    }

    @Override
    public void addPortRedirection(long UID, int clientport, String remotehost, int remoteport) {
    }

    @Override
    public void addRemotePortRedirection(long UID, int clientport, String remotehost, int remoteport) {
    }

    @Override
    public void removePortRedirection(long UID) {
    }

    @Override
    public void sendElevateMouseMove(String username, String password) {
        // The same credentials are forwarded to every session.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendElevateMouseMove(username, password);
        }
    }

    @Override
    public void sendElevateMouseMove() {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendElevateMouseMove();
        }
    }

    @Override
    public NodeLinkStats getLocalSessionStats() {
        return null;
    }

    @Override
    public void getRemoteSessionStats(CommandResponseListener listener) {
    }

    @Override
    public void setAlterNumLock(boolean allowed) {
    }

    @Override
    public void setSelectedScreen(int selectedScreen) {
    }

    @Override
    public void sendPermissionsRequest(String title, String message, String technicianUsername, CommandResponseListener listener) {
    }

    @Override
    public boolean reestablishUdpTransport(boolean direct, boolean allowPortScan) {
        return false;
    }

    @Override
    public MachinePrefs getConnectedMachinePrefs() {
        // Returns null, so callers reaching prefs through this object must handle a null result.
        return null;
    }

    @Override
    public void sendAlertRemoteUser() {
    }

    @Override
    public void installCallingCard(String cardName, boolean createDesktopShortcut, boolean createMenuShortcut, boolean automaticallyLogin) {
    }

    @Override
    public void notifyTechnicianTyping(String displayName) {
    }

    /** Comments belong to one session; several sessions at once have none to add them to. */
    @Override
    public void sendTechnicianComments(String partialComment) {
    }

    @Override
    public ToolBoxResult runToolBoxItem(ToolBoxItem item) {
        // No tool-box item is run on any session; the result is always null.
        return null;
    }

    @Override
    public void sendFailoverRequest(String url) {
    }

    @Override
    public void sendTerminalControl(char toWrite) {
        // Each terminal control character is written to every registered session.
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            con.sendTerminalControl(toWrite);
        }
    }

    @Override
    public void sendTerminalControl(byte[] data, int offset, int len) {
        ArrayList<ClientController> cons = cleanAndCopy();
        for (ClientController con : cons) {
            // The same array, offset and length go to each controller in turn.
            con.sendTerminalControl(data, offset, len);
        }
    }

    @Override
    public boolean isDirectSocketUDP() {
        // Transport queries report false because no single transport applies to the group.
        return false;
    }

    @Override
    public void setUpperBandwidthLimit(int KBps) {
    }

    @Override
    public void setMixerForAudioOutput(Mixer mixer) {
    }

    /**
     * Does nothing and does not prune the list; dead entries are removed only when a forwarding
     * method calls cleanAndCopy.
     */
    @Override
    public void cleanupMemory() {
    }

}
