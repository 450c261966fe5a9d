/*
 * Lets one side drive a ClientController held by another process by turning calls into Message
 * objects and back. An instance built from a TechClient and a demo name is the calling side: its
 * supported methods encode a type code and arguments and pass them through
 * doProxiedClientControllerTransaction, which returns the reply. An instance built from a
 * ClientController is the serving side: handleProxiedControllerMessage decodes the type, calls the
 * wrapped controller and answers OK with any result, or NOT_RECOGNISED. Both sides depend on the
 * same type codes and the same argument order, and each instance fills only the fields of its own
 * role.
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
import utils.message.Message;
import utils.swing.components.path.elements.FTPVolume;

public class ProxiedClientController implements ClientController {

	/**
	 * Request type codes. The calling side stamps one on each Message and
	 * handleProxiedControllerMessage matches on the same value, so both ends must use identical
	 * numbers. A new request needs a code here, a sending method and a branch in the handler.
	 */
	private  static int REQ_SCR_PNGS= 88000;
	private  static int CONT_REQ_SCR= 88001;
	private  static int REQ_SCR_RESEND= 88002;
	private  static int GET_FILTERING= 88003;
	private  static int IS_COLOUR= 88004;
	private  static int GET_COLOUR_DEPTH= 88005;
	private  static int GET_UPDATE_DELAY= 88006;
	private  static int SET_AERO_STATE= 88007;  
	private  static int SET_BG_IMAGE_STATE= 88008;
	private  static int SET_USE_HW_ACCEL= 88009;
	private  static int SET_COLOUR= 88010;
	private  static int SET_FILTERING= 88011;
	private  static int SET_COLOUR_DEPTH= 88012;		
	private  static int SET_UPDATE_DELAY= 88013;	
	private  static int GET_LOCAL_CONNECTION_STATS= 88014;
	private  static int SET_LOCK_DESKTOP_STATE= 88015;
	
	/**
	 * Reply types: OK carries any result in field 0, while NOT_RECOGNISED tells the sender the
	 * handler had no branch for the request type.
	 */
	private static int OK= 88888;
	private static int NOT_RECOGNISED= 89999;
	
	/**
	 * Gates setFiltering and setColour: while it holds its initial value true, those two calls
	 * build and send nothing.
	 */
	private static boolean isSdemo= true;
	/**
	 * Written only by the CONT_REQ_SCR branch of the handler, so it records the last
	 * continuous-screen request a serving instance received; a calling instance never changes it
	 * and reports false.
	 */
	private boolean screenUpdatesOn = false;
	
	/**
	 * Calling-side state, set only by the first constructor and null on a serving instance;
	 * demoName is passed along with every message.
	 */
	TechClient client;
	String demoName;
	
	public ProxiedClientController(TechClient client, String demoName) {
		this.client= client;
		this.demoName= demoName;
	}
	
	/**
	 * Returns the reply, and throws when the call fails or the server answers NOT_RECOGNISED, so
	 * that the caller learns the call did not take effect.
	 */
	private Message doProxiedClientControllerTransaction(Message m) {
		// The catch wraps every exception, including the one thrown below for NOT_RECOGNISED, in a
		// RuntimeException, so the interface methods need no throws clause yet still fail; a null
		// reply would fail at getType and be wrapped the same way.
		try {
			Message r= client.doProxiedClientControllerTransaction(demoName, m);
			if (r.getType() == NOT_RECOGNISED)
				throw new Exception("Proxied client controller message not recognised at server "+m.getType());
			
			return r;
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	

	/**
	 * Meaningful only on a serving instance; see screenUpdatesOn.
	 */
	public boolean screenUpdatesAreOn() {
		return screenUpdatesOn;
	}
	
	// SERVER SIDE:
	ClientController con;
	public ProxiedClientController(ClientController con) {
		this.con= con;
	}
	
	/**
	 * Dispatches on the type code through an if/else chain; each setter branch reads its single
	 * argument with a getNext method, matching the one value the calling method appended. Each
	 * known type returns a new OK message, with a getter's value appended as field 0; any other
	 * type returns NOT_RECOGNISED instead of throwing, leaving the failure to the sender.
	 */
	public Message handleProxiedControllerMessage(Message m) {
		
		// Debug trace of every incoming request, switched by
		// CentralDebugging.PX_PROXIED_CONTROLLER_MSGS.
		if (CentralDebugging.PX_PROXIED_CONTROLLER_MSGS)
			System.out.println("[ProxiedController] "+m);
		
		int type= m.getType();
		Message ret;
		if (type == REQ_SCR_PNGS) {
			// A non-empty message must hold four ints in the order requestScreenAsPngs appends
			// them; for example fields 10, 20, 300, 200 become a 300 by 200 rectangle at (10, 20).
			// An empty message forwards null.
			if (m.length() > 0) {
				int x= m.getAsInt(0);
				int y= m.getAsInt(1);
				int w= m.getAsInt(2);
				int h= m.getAsInt(3);
				con.requestScreenAsPngs(new Rectangle(x,y,w,h));
			
			} else
				con.requestScreenAsPngs(null);
			
			ret= new Message(OK);
		} else
		if (type == CONT_REQ_SCR) {
			// The flag is recorded before forwarding, so screenUpdatesAreOn reports it even if the
			// controller call then throws.
			boolean b= (Boolean)m.get(0);
			screenUpdatesOn= b;
			con.setContinuousRequestScreen(b);
			ret= new Message(OK);
		} else
		if (type == REQ_SCR_RESEND) {
			con.requestScreenResend();
			ret= new Message(OK);
		} else
		if (type == GET_FILTERING) {
			// The appended value's type decides the cast on the calling side: getFiltering reads
			// field 0 back as Integer, isColour as Boolean.
			ret= new Message(OK);
			ret.append(con.getFiltering());
		} else
		if (type == IS_COLOUR) {
			ret= new Message(OK);
			ret.append(con.isColour());
		} else
		if (type == GET_COLOUR_DEPTH) {
			ret= new Message(OK);
			ret.append(con.getColourDepth());
		} else
		if (type == GET_UPDATE_DELAY) {
			ret= new Message(OK);
			ret.append(con.getUpdateDelay());
		} else
		if (type == SET_AERO_STATE) {
			con.setAeroEffectsState(m.getNextBoolean());
			ret= new Message(OK);
		} else
		if (type == SET_LOCK_DESKTOP_STATE) {
			con.setLockDesktop(m.getNextBoolean());
			ret= new Message(OK);
		} else				
		if (type == SET_BG_IMAGE_STATE) {
			con.setBackgroundImageState(m.getNextBoolean());
			ret= new Message(OK);
		} else	
		if (type == SET_USE_HW_ACCEL) {
			con.setUseHardwareAcceleration(m.getNextBoolean());
			ret= new Message(OK);
		} else
		if (type == SET_COLOUR) {
			con.setColour(m.getNextBoolean());
			ret= new Message(OK);
		} else
		if (type == SET_FILTERING) {
			con.setFiltering(m.getNextInt());
			ret= new Message(OK);
		} else
		if (type == SET_COLOUR_DEPTH) {
			con.setColourDepth(m.getNextInt());
			ret= new Message(OK);
			// After the depth is applied a new screen is requested with a null area, so output
			// follows the new setting without a separate request from the caller.
			con.requestScreenAsPngs(null);
		} else
		if (type == SET_UPDATE_DELAY) {
			con.setUpdateDelay(m.getNextLong());
			ret= new Message(OK);
			// Same follow-up as the depth change: the delay is applied first, then a fresh screen
			// is requested.
			con.requestScreenAsPngs(null);
		} else
		if (type == GET_LOCAL_CONNECTION_STATS) {
			// The stats travel as the bytes from toBytes; getRemoteSessionStats hands this whole
			// reply to its listener, which has to decode field 0 itself.
			NodeLinkStats stats= con.getLocalSessionStats();
			ret= new Message(OK);
			ret.append(stats.toBytes());
		} else
			ret= new Message(NOT_RECOGNISED);
		
		return ret;
	}
	
	
	// CONTROLLER INTERFACE METHODS
	
	public void requestScreenResend() {
		// Sent with no arguments; the handler calls requestScreenResend on the wrapped controller.
		Message m= new Message(REQ_SCR_RESEND); 
		doProxiedClientControllerTransaction(m);
	}

	public void requestScreenResendAsPngs(Rectangle requestArea) {
		Message m= new Message(REQ_SCR_RESEND);
		if (requestArea != null) {
			m.append(requestArea.x);
			m.append(requestArea.y);
			m.append(requestArea.width);
			m.append(requestArea.height);
		}
		doProxiedClientControllerTransaction(m);
	}

	public void requestScreenAsPngs(Rectangle requestArea) {
		Message m= new Message(REQ_SCR_PNGS);
		// Coordinates go in the fixed order x, y, width, height that the handler reads with
		// getAsInt(0) to getAsInt(3); with a null area nothing is appended and the handler passes
		// null on.
		if (requestArea != null) {
			m.append(requestArea.x);
			m.append(requestArea.y);
			m.append(requestArea.width);
			m.append(requestArea.height);
		}
		doProxiedClientControllerTransaction(m);
	}

	public void setContinuousRequestScreen(boolean b) {
		Message m= new Message(CONT_REQ_SCR); 
		// Read on the serving side with get(0) and cast to Boolean.
		m.append(b);
		doProxiedClientControllerTransaction(m);
	}

	/**
	 * The getters cast field 0 of the reply.
	 */
	public int getFiltering() {
		Message m= new Message(GET_FILTERING);
		m= doProxiedClientControllerTransaction(m);
		return (Integer)m.get(0);
	}

	public boolean isColour() {
		Message m= new Message(IS_COLOUR);
		m= doProxiedClientControllerTransaction(m);
		return (Boolean)m.get(0);
	}

	public int getColourDepth() {
		Message m= new Message(GET_COLOUR_DEPTH);
		m= doProxiedClientControllerTransaction(m);
		return (Integer)m.get(0);
	}

	/**
	 * The Integer cast matches the int that the wrapped controller's getUpdateDelay returns and
	 * the handler appends.
	 */
	public int getUpdateDelay() {
		Message m= new Message(GET_UPDATE_DELAY);
		m= doProxiedClientControllerTransaction(m);
		return (Integer)m.get(0);
	}
	
	/**
	 * Like the other boolean setters, this appends one value that the handler reads with
	 * getNextBoolean; the reply carries nothing, and failure surfaces only as the helper's
	 * RuntimeException.
	 */
	public void setAeroEffectsState(boolean enabled) {
		Message m= new Message(SET_AERO_STATE); 
		m.append(enabled);
		m= doProxiedClientControllerTransaction(m);
	}
	
	public void setLockDesktop(boolean enabled) {
		Message m= new Message(SET_LOCK_DESKTOP_STATE); 
		m.append(enabled);
		m= doProxiedClientControllerTransaction(m);
	}

	public void setBackgroundImageState(boolean enabled) {
		Message m= new Message(SET_BG_IMAGE_STATE); 
		m.append(enabled);
		m= doProxiedClientControllerTransaction(m);
	}

	public void setUseHardwareAcceleration(boolean enabled) {
		Message m= new Message(SET_USE_HW_ACCEL); 
		m.append(enabled);
		m= doProxiedClientControllerTransaction(m);
	}

	public void setFiltering(int enc) {
		// Nothing is sent while isSdemo is true, so the call leaves the remote filtering
		// unchanged.
		if (!isSdemo) {
			Message m= new Message(SET_FILTERING);
			m.append(enc);
			m= doProxiedClientControllerTransaction(m);
		}
	}

	public void setColour(boolean col) {
		if (!isSdemo) {
			Message m= new Message(SET_COLOUR);
			m.append(col);
			m= doProxiedClientControllerTransaction(m);
		}
	}

	/**
	 * On the serving side this also triggers a full screen request once the depth is set.
	 */
	public void setColourDepth(int depth) {
		Message m= new Message(SET_COLOUR_DEPTH);
		m.append(depth);
		m= doProxiedClientControllerTransaction(m);
	}

	public void setUpdateDelay(long delayMS) {
		Message m= new Message(SET_UPDATE_DELAY);
		// Appended as a long and read with getNextLong, so the widths match; the serving side then
		// requests a new screen.
		m.append(delayMS);
		m= doProxiedClientControllerTransaction(m);
	}

	/**
	 * A calling instance keeps no local link statistics and returns null; the far side's figures
	 * come through getRemoteSessionStats.
	 */
	public NodeLinkStats getLocalSessionStats() {
		return null;
	}
	
	/**
	 * Blocks until the reply arrives, then calls the listener on this thread with the raw reply.
	 * That reply holds the stats bytes as field 0; a failure throws before the listener is called.
	 */
	public void getRemoteSessionStats(final CommandResponseListener listener) {
		Message m= new Message(GET_LOCAL_CONNECTION_STATS);
		m= doProxiedClientControllerTransaction(m);
		listener.response(m);
	}
	
	/**
	 * From here to the end of the class no call is forwarded: each method has an empty body or
	 * returns null, false or 0, so through this controller these features do nothing and callers
	 * receive those defaults.
	 */
	public void sendTypedCharacters(String chars) {
	}
	
	public int addGetRequest(int ID, String localdir, String remotedir, String remotefile) {
		return 0;
	}
	public void addPortRedirection(long UID, int clientport, String remotehost, int remoteport) {
	}
	public int addPutRequest(int ID, String localdir, String remotedir, String localfile) {
		return 0;
	}
	public void addRemotePortRedirection(long UID, int clientport, String remotehost, int remoteport) {
	}
	public void cancelGet(int jobID) {
		
	}
	public void cancelPut(int jobID) {
		
	}
	public void closeConnection() {
		
	}
	/**
	 * Empty body: no connection is made through this object, and despite the throws clause it
	 * never throws.
	 */
	public void connectToProxy(ProxyConnectSettings settings, SHelpNodelinkPatcher patcher, SHelpNodelinkPatcher patcher2, NodeLink sock, InputStream in, OutputStream out, final NLOptimisationFeed feed, BCUtil bcu, final TransientTechUser techUser) throws Exception {
		
	}
	
	    public boolean switchTransports(int transportL, int transport)
	  {
	    return false;
	  }

	
	public void sendSessionPerformanceSlice() {
		
	}
	public boolean deleteLocalFile(String dir, String file) {
		return false;
	}
	public boolean deleteRemoteFile(String dir, String file) {
		return false;
	}
	public void deregisterListener(String converation) {
		
	}
	
	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m) {
		
	}
	public void doElevatedAsyncRemoteCommand(CommandResponseListener listener, Message m,String performingElevatedActionMessage) {
		
	}
	
	public void fetchClipboard(boolean textOnly) {
		
	}
	/**
	 * Returns null rather than an empty array, so callers listing remote files must handle null.
	 */
	public FileEntry[] getRemoteDir(RemoteFile path) {
		return null;
	}
	public String getRemoteSeparator() {
		return null;
	}
	public String getRemoteTempDir() {
		return null;
	}
	
	public String getRemoteHomeDir() {
		return null;
	}
	
	public FTPVolume[] getRemoteVolumes() {
		return null;
	}
	public void ignoreCurrentClipboard() {
		
	}
	public void listenForSingleIncoming(int port) {
		
	}

	public String getConnectedServerIp() {
		return null;
	}
	public int getConnectedServerPort() {
		return 0;
	}
	public void newConnection(String ip, int port, String username, String password) {
		
	}
	public void newConnection(String ip, int port, String httpProxy, int httpPort, String username, String password) {
		
	}
	public void newLocalFolder(String ldir, String folder) {
		
	}
	public void newRemoteFolder(String rdir, String folder) {
		
	}
	public void notifyGrabRectangleHasChanged() {
		
	}
	public void optimizeConnection() {
		
	}
	public void registerOngoingListener(CommandResponseListener listener, String conversation) {
		
	}
	
	public void removePortRedirection(long UID) {
		
	}
	public void renameLocalFile(String ldir, String oldname, String newname) {
		
	}
	public void renameRemoteFile(String rdir, String oldname, String newname) {
		
	}
	public void requestDuplicateBackConnection() {
		
	}
	public void requestScreen() {
		
	}
	public void requestSimpleGatewayInstallation(final SimpleGatewayConfig config, boolean installShortcuts) {
		
	}
	public void requestSimpleGatewayUninstallation() {
		
	}
	public void runProgram(String program, String workingDir, boolean elevate) {
		
	}
	
	public void saveRemoteClipboard(File directory) {
		
	}
	public void sendAllowWiggle(boolean allowed) {
		
	}
	public void sendAsyncRemoteCommand(Message m, String conversation) {
		
	}
	public boolean sendClipboard() {
		return false;
	}
	public boolean sendClipboardAndPaste() {
		return false;
	}
	public void sendControlAltDelete() {
		
	}
	public void sendElevateMouseMove(String username, String password) {
		
	}
	
	public void sendElevateMouseMove() {
		
	}
		
	public void sendFilesAndPaste(List files) {
		
	}
	public void sendKeyRequest(KeyRequest request) {
		
	}
	public void sendLockingKey(int code, boolean on) {
		
	}
	
	public void sendMessage(String message) {
		
	}
	
	public String getRemoteEnv(String name) {
		
		return null;
	}
						
	public void sendMouseDown(int x, int y, int buttons, int modifiers,int nativebutton) {
		
	}
	public void sendMouseMove(int x, int y) {
		
	}
	public void sendMouseUp(int x, int y, int buttons, int modifiers, int nativebutton) {
		
	}
	public void sendMouseWheel(int clicksRotation) {
		
	}
	public void sendRemoteReboot(boolean safeModeIfPossible, boolean forceIfPossible) {
		
	}
	
	public void sendWhiteboard() {
		
	}
	
	public void setCompression(int enc) {
		
	}
	public void setControlEnabled(boolean b) {
		
	}
	public void setCurrentMouseLocation(int x, int y) {
		
	}
	public void setEncoding(int enc) {
		
	}
	public void setGUI(ClientUserInterface gui) {
		
	}
	
	public void setGraphicsDriverDisabled(boolean disabled) {
		
	}
	
								
	public void setScaling(int enc) {
		
	}
	
	/**
	 * Empty despite the IOException clause; the listener is never called.
	 */
	public void doImmediateFileGet(String remotedir, String remotefile, ImmediateFileTransferListener listener)
  throws IOException
{
  }

	public String getRemoteKeyMappingName(){
    return null;
  }
	
	public String getLocalKeyMappingName(){
    return null;
  }
	
	public void sendKeyCombination(com.syrorio.utils.keyhandling.KeyRequest sk)
{
} 
	
	public  void flushAllBufferedKeys()
{
}
	public  void fetchClipboardAfterInputSent()
{
} 
	
	public  void terminate()
{
}
	
	public boolean setCaptureSpecialKeysState(boolean enabled)
{
return false;
}
	public void setBlankScreenState(boolean enabled, String title,String message)
{
} 
	/**
	 * Returns false, reporting that no UDP transport was re-established.
	 */
	public boolean reestablishUdpTransport(boolean direct, boolean allowPortScan) { return false; }
	
	public void setBlockControlState(boolean enabled)
{
} 
	
	public void setSelectedScreen(int selectedScreen)
{
}
	
	public void sendPermissionsRequest(String title,String message,CommandResponseListener listener)
{
} 
	public void setPreferredKeymap(String keymap)
{
} 
	
	public void launchRemoteDebugger()
{
}
	
	public void setProcessHighPriority(boolean high)
{
}
	
	public boolean reestablishNonUdpTransport()
{
  return false;
}
		
	public MachinePrefs getConnectedMachinePrefs()
{
  return null;
}
	
	public void setAlterNumLock(boolean allowed)
{
  
}
	public boolean getCaptureSpecialKeysState(){ return false; }
	public void setAeroEffectsState(boolean turningOn, boolean block) { }
	
	public void sendAlertRemoteUser()
{
}

    public void installCallingCard(String cardName, boolean createDesktopShortcut, boolean createMenuShortcut, boolean autoLogin)
{
}


	
	public void setMonitorOffState(boolean turningOn)
{
}
	public void setCaptureAudio(boolean isPlaying)
{
}	



   /**
    * Always false, so this controller reports itself as not being on the technician side.
    */
   public boolean isTechnicianSide(){ return false; }    

   public void notifyTechnicianTyping(String displayName){ 
}   

   public void doImmediateFileGet(int ID, String remotedir, String remotefile, ImmediateFileTransferListener listener)


     throws IOException
   {
}    

   public ToolBoxResult runToolBoxItem(ToolBoxItem item)
   {
     return null;
   }
   
public void sendFailoverRequest(String url)

{
}	
	
    public void sendTerminalControl(char toWrite)
     {
     	
     }
    
      public void sendTerminalControl(byte[] data, int offset, int len)
     {
     
  }
	
   
	   
   public boolean isDirectSocketUDP()
   {
    return false;
   }
	   
  public void setUpperBandwidthLimit(int KBps){
  
  }

	public void setMixerForAudioOutput(Mixer mixer) { }
	/**
	 * Always false, since this object never switches transport.
	 */
	public boolean isSwitchingTransport() {return false;}
	public void setWinSize(int columns, int rows){
	
	}




	

}
