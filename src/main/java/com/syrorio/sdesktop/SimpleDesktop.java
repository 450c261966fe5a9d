/*
 * Runs one technician-side remote session. The constructor builds a GUI (or a headless one) and a
 * Controller wired to it in both directions, then loads native libraries. connectToProxy then logs
 * in through a TechClient, prefetches the avatar, debugging properties and toolbox, joins an
 * existing or new session, and hands the resulting NodeLink and streams to the Controller. The
 * fields con, gui, wtrans, previousSettings and the two net IDs are filled during connect and
 * later read by reconnection, close handling and statistics reporting. Closing goes through
 * closeRequested or forceCloseRequested, which report performance statistics, save a session
 * summary through the web transactor and then deregister it.
 */
package com.syrorio.sdesktop;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.controller.IgnoredCommandResponseListener;
import com.syrorio.sdesktop.client.gui.CloseSessionAdvancedDialog;
import com.syrorio.sdesktop.client.gui.CloseSessionDialog;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.client.gui.HeadlessGUI;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.login.TechUiLoginGlassDialog;
import com.syrorio.shelp.common.properties.ServerProperties;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.customer.ParameterHandler;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.authentication.TOTPCodeEntryGlassDialog;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.jw.AuxConfig;
import com.jw.SHJWUtil;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.JFrame;

import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import valriza.message.Message;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.ostools.osx.OSXApplicationUtil;
import utils.progtools.time.Time;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

/**
 * It is passed into each TechClient it creates and registered as the Controller's
 * SessionPerformanceReporter, so one instance serves both for the life of the process, across
 * reconnects.
 */
public class SimpleDesktop extends TechClientAdapter implements CloseListener, SessionPerformanceReporter {
    /**
     * Decides the GUI class, and makes connect skip the keyboard hook and the macOS dock handling.
     */
    private final boolean headless;
    /**
     * Set on the first connect only; reconnects leave it alone, so the elapsed time in the close
     * summary spans the whole session, reconnections included.
     */
    private long startTime;
    private ClientUserInterface gui;
    private Controller con;
    private WebTransactor wtrans;
    private NodeLink sock;
    /**
     * Created at field initialisation so it already exists when the constructor hands it to the
     * GUI.
     */
    private SimpleDesktopReconnectListener reconnectListener = new SimpleDesktopReconnectListener();
    private TransientTechUser techUser;
    /**
     * Filled during connect; fetchAvatar sends nothing while this is null or empty.
     */
    private byte[] avatarImage;
    /**
     * Copied from the TechClient after it joins a session; null until then, and reportStats sends
     * whatever value is present.
     */
    private String techNetID;
    private String custNetID;
    /**
     * The settings object of the most recent connect, stored before login so even a failed attempt
     * leaves it set; reconnect passes this same object back into connect, and reportStats reads
     * the login name from it.
     */
    private ProxyConnectSettings previousSettings;
    
    
    
    
    public JFrame getFrame() {
        return gui.getParentFrame();
    }
    
    public SimpleDesktop(boolean applet, boolean headless) {
        // Requesting headless mode is not enough on its own; the Switches flag must also be on.
        this.headless = headless && Switches.SH_expose_as_a_service_dev_code;
        SessionProperties.INSTANCE.makeWritable(); 
        
        System.out.println("[SimpleDesktop] Starting GUI");
        if (this.headless) {
            gui = new HeadlessGUI();
		} else {
		    gui = new GUI(applet,this,reconnectListener);
		}
        System.out.println("[SimpleDesktop] Started GUI");
        
        System.out.println("[SimpleDesktop] Registering MacOS");
		OSXApplicationUtil.macOSXRegistration(gui, false);
        System.out.println("[SimpleDesktop] Registered MacOS");
        
        System.out.println("[SimpleDesktop] Starting Controller");
        // The Controller gets this object as its performance reporter before the two-way wiring:
        // gui.init(con) first, then con.setGUI(gui).
        con = new Controller(false);
        con.setSessionPerformanceReporter(this);
        
		
        System.out.println("[SimpleDesktop] Started Controller, Initing GUI");
		gui.init(con);
        System.out.println("[SimpleDesktop] Inited GUI");
        
        con.setGUI(gui);
        
        // Native libraries load last because loadNativeLibraries ends with gui.initEventListeners,
        // which runs on the already initialised GUI.
        loadNativeLibraries();
    }
	
	/**
	 * Both status methods show their overlay for 10*60*1000 = 600,000 ms (ten minutes) and catch
	 * every Throwable, so a GUI failure is printed instead of reaching the caller.
	 */
	public void sgUpdatingDuringConnect() {
		try {
			gui.setCentreGreyOverlay(Language.get("REMOTE_COMPUTER_UPDATING_JOINING")+"...", 10*60*1000);
		}catch(Throwable t) {
            System.out.println("[SimpleDesktop] Unable to pass on message that SG is currently updating: "+t);
            t.printStackTrace();
		}
	}
	public void waitingForRemoteUserToAccept() {
		try {
			gui.setCentreGreyOverlay(Language.get("REMOTE_COMPUTER_WAIT_ACCEPT")+"...", 10*60*1000);
		}catch(Throwable t) {
            System.out.println("[SimpleDesktop] Unable to pass on message that SG is currently waiting for the remote user to accept the session: "+t);
            t.printStackTrace();
		}
	}
	
	/**
	 * Forwards to the reconnect listener, which calls machineOnline on each registered listener in
	 * turn.
	 */
	public void machineOnline(Machine machine) {
	    this.reconnectListener.notifyMachineOnline(machine);
	}

	
	/**
	 * Performs one full login-and-join attempt; both the first connection and the reconnect
	 * listener use it, with settings.amReconnecting telling them apart.
	 */
	private void connect(ProxyConnectSettings settings) throws Exception {
		// The keyboard hook is tried only with a visible GUI and the debugging flag on; a failure
		// is printed and the connection continues.
		if (!headless && CentralDebugging.ENABLE_NATIVE_HOOKS) {
    		try {
    		    setupKeyboardCapture();
    		} catch (Throwable t) {
    		    t.printStackTrace();
    		}
		}
		
	
		// Dock setup failures are swallowed silently, so a missing icon cannot stop the
		// connection.
		if (OS.isMacOS() && !headless) {
		    System.out.println(
                "[SimpleDesktop] Setting dock icon");		    
            try {
                NativeScreenUtil.showMacOSXDockApplication();
                OSXAdapter.requestForeground(true);
                
                Image image = ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg,256");
                OSXAdapter.setDockIcon(image); 
            } catch(Throwable e) {}
            System.out.println(
                    "[SimpleDesktop] Set dock icon");
		}

        gui.startup(settings);
        // initTime marks this attempt and goes to the TechClient connect call, while startTime is
        // only set when not reconnecting.
        long initTime = System.currentTimeMillis();
        if (!settings.amReconnecting) {
            startTime = System.currentTimeMillis();
        }
		
        try {
            // Stored before anything can throw, so reconnect and reportStats have these settings
            // even if this attempt fails later.
            this.previousSettings = settings;
            
            // Two separate patcher connections are opened to the same host and port, and both are
            // handed to the Controller in connectToProxy below.
            SHelpNodelinkPatcher patcherDirect = SHelpNodelinkPatcher.establishConnection(settings.host,settings.port);
            SHelpNodelinkPatcher patcherReplace = SHelpNodelinkPatcher.establishConnection(settings.host,settings.port);
            
            System.out.println("[SimpleDesktop] Creating TechClient");
                        
            
            // Login is prompted when credentials are missing or fail isValid; otherwise a
            // TechClient is built straight from them and any failure goes to the outer catch.
            boolean mustDoLogin = false;
            if (settings.credentials == null || !settings.credentials.isValid()) {
                System.out.println("[SimpleDesktop] Incomplete credentials passed in. Will request login credentials now.");
                mustDoLogin = true;
            }
            
            TechClient tc;
            
            if (mustDoLogin) {
                boolean first = true;
                boolean previousPasswordIncorrect = false;
                tc = null;
                // previousPasswordIncorrect is true only when the last failure was a
                // WrongPasswordException, so the next prompt can warn about the password, and
                // first is true only for the first prompt. Besides success, the loop ends only
                // through an exception from requestLoginCredentials, such as an unreachable
                // server, or through the process exiting on cancel.
                while(tc == null) { // Loop until a valid user/password is entered
                    System.out.println("[SimpleDesktop] Requesting login credentials");
                    settings.credentials = this.requestLoginCredentials(SHJWUtil.getUpdateURLProtocol()+"://"+settings.host+":"+settings.port+"/",first,previousPasswordIncorrect);
                    System.out.println("[SimpleDesktop] Got login credentials ["+settings.getUsername()+"]");

                    first = false;

                        try {
                            tc = new TechClient("NO LANGFILE NEEDED",Language.DEFLANG,settings.host,settings.port,settings.credentials,true,this,gui.getNodeLinkStatusListener());
                        } catch(Exception x) {
                            System.out.println("[SimpleDesktop] Unable to create TechClient");
                            x.printStackTrace();
                            previousPasswordIncorrect = (x instanceof TechClient.WrongPasswordException);                         
                        }
                }    
                // settings is the same object kept in previousSettings, so the session token
                // stored here travels with the credentials into any later reconnect.
                settings.credentials.setSessionToken(tc.getSessionID());               
                try { gui.setCentreGreyOverlay(Language.get("WAITING_FOR_REMOTE_COMPUTER"), 5*60*1000); } catch(Throwable e) {}
            } else {
                try { gui.setCentreGreyOverlay(Language.get("WAITING_FOR_REMOTE_COMPUTER"), 5*60*1000); } catch(Throwable e) {}
                // Here the overlay is set before construction, so it is visible while the
                // TechClient connects.
                tc = new TechClient("NO LANGFILE NEEDED",Language.DEFLANG,settings.host,settings.port,settings.credentials,true,this,gui.getNodeLinkStatusListener());
                settings.credentials.setSessionToken(tc.getSessionID());
            }
            
            
            
            // A monitoring-only account cannot open the session: a message and a popup are shown,
            // then after a 1000 ms pause the whole process exits rather than returning.
            if (tc.isMonitoringOnly()) {
                try { gui.setCentreGreyOverlay(Language.get("SORRY_LIC_NOT_MESSAGE"), 5*60*1000); } catch(Throwable e) {}
                MonitoringOnlyUtil.disallowedPopup(gui.getParentFrame(), gui.getParentFrame());
                try { Thread.sleep(1000); } catch(Exception e) {}
                System.exit(0);
            }
            System.out.println("[SimpleDesktop] Setting up Web Transactor");
            // One web transactor is shared. The Controller gets it here, the properties use it as
            // remote store, and the GUI gets it at the end; the close path later saves and
            // deregisters through it.
            wtrans = tc.createWebTransactor();
            System.out.println("[SimpleDesktop] Done");
            con.setWebTransactor(wtrans);
            con.setPreviouslyConnectedID(settings.customerOrMachineID,settings.isMachine);
            
            try {
                // Window bounds are restored only on the first connect, so a reconnect keeps the
                // window where it currently is.
                if (!settings.amReconnecting) {
                    gui.loadBoundsOfWindow();
                }
            } catch(Throwable t) {t.printStackTrace();}
                                    
            techUser = tc.getTechUser();
            
            System.out.println("[SimpleDesktop] Prefetching batch of requests");
            // One batched prefetch comes before the three separate fetches below; the Time created
            // just after measures those three together.
            tc.batchLoadAvatarDebuggingAndToolBox( techUser.username);
            
                Time time =  new Time();
                
            System.out.println("[SimpleDesktop] Checking for avatar image for technician "+techUser.username);
            avatarImage = tc.getAvatarImage( techUser.username);
            // The bytes are also stored on the tech user object that is later handed to the
            // Controller and the GUI.
            techUser.avatarBytes = avatarImage;
            
            System.out.println("[SimpleDesktop] Loading centralised debugging properties");
            tc.loadCentralisedDebuggingProperties();
               
            System.out.println("[SimpleDesktop] Loading toolbox");
            ToolBox box = tc.fetchToolBox();
            gui.setToolBox(box);

            
            System.out.println("[SimpleDesktop] Loading prefetched properties took "+time.lap());
                    
            
            // Setting the launch property no_preconnection to yes (in any case) discards the
            // preconnected ID for this attempt; the property is deleted so it is honoured only
            // once.
            if (JWLaunchProperties.getProperty("no_preconnection").equalsIgnoreCase("yes") ) {
                System.out.println("[SimpleDesktop] Forcing no preconnection");
                settings.preconnectedID=null;
                JWLaunchProperties.deleteProperty("no_preconnection");
            }
            
            BCUtil sessionBCU;
            if (JWLaunchProperties.isNonEmpty(settings.preconnectedID)) { 
                System.out.println("[SimpleDesktop] Connecting TechClient to existing session");
                
                // Reconnecting. Connect to existing affiliation:
                String tmpID = settings.preconnectedID;
                // The ID is cleared from settings before joining, so a reconnect, which reuses
                // this settings object, takes the new-session branch with customerOrMachineID
                // instead.
                settings.preconnectedID=null;
                
                sessionBCU = tc.connect(tmpID,initTime,settings); // will connect to last customer
            } else {
                System.out.println("[SimpleDesktop] Connecting TechClient to new session");
                // A machine filter wins over a customer filter; the resolved ID and the matching
                // isMachine flag are written into settings, where a reconnect finds them again.
                if (JWLaunchProperties.isNonEmpty(settings.directMachineByFilter)) {
                    settings.customerOrMachineID = tc.getConnectionIDUsingFilter(settings.directMachineByFilter,true);
                    settings.isMachine=true;
                } else if (JWLaunchProperties.isNonEmpty(settings.directCustomerByFilter)) {
                    settings.customerOrMachineID = tc.getConnectionIDUsingFilter(settings.directCustomerByFilter,false);
                    settings.isMachine=false;
                }
                
                System.out.println("[SimpleDesktop] Connecting TechClient to new session");
                sessionBCU = tc.connect(initTime,settings); // will connect to selected customer
            }
            
            techNetID = tc.getTechNetID();
            custNetID = tc.getCustNetID();
            
            
            // The title comes from the global connected target: the customer name for a
            // SupportSession or the machine name for an AccessSession, each followed by the OS
            // summary; any other type or a null target leaves the title unchanged.
            if (ConnectedTarget.TARGET!=null){
                if (ConnectedTarget.TARGET instanceof SupportSession) { // Customer
                    SupportSession session = (SupportSession)ConnectedTarget.TARGET;
                    gui.setSessionTitle(session.getCustomer().getUsefulHumanReadableName() +" - " +session.getOSSummary());
                } else if (ConnectedTarget.TARGET instanceof AccessSession) { // Machine
                    AccessSession session = (AccessSession)ConnectedTarget.TARGET;
                    gui.setSessionTitle(session.getMachine().getMachineName().getName() +" - "+ session.getOSSummary());
                }
            } 
            tc.setLinkStatusListener(gui.getNodeLinkStatusListener());
            try { gui.setCentreGreyOverlay(Language.get("REMOTE_COMPUTER_READY_JOINING"), 5*60*1000); } catch(Throwable e) {}
            System.out.println("[SimpleDesktop] Got connection to customer");
            // From here on TechProperties and SessionProperties use the web transactor as their
            // remote store.
            setWebTransactorAsBackingStore(wtrans);
            
            sock = tc.getConnectedSocketAndInvalidateTC();
            OutputStream out = tc.getConnectedOutputStream();
            InputStream in = tc.getConnectedInputStream();
            
            // Beginning controller connection with customer
            System.out.println("[SimpleDesktop] Beginning controller connection");
            
            // A missing or empty technician name falls back to the login username.
            if (settings.techname == null || settings.techname.length() == 0) {
                settings.techname = settings.getUsername();
            }
            
            // Reconnections are not allowed for customer (non-machine) sessions:
            if (!settings.isMachine) {
                // For machine sessions the flag keeps whatever setAllowReconnect or
                // setDisableReconnect last set, which is false until either runs.
                this.reconnectListener.allowedToReconnect = false;
            }
            
            
            // Once the Controller has taken over the link, the password specification it reports
            // is saved into previousSettings so a reconnect passes it back.
            con.connectToProxy(settings,patcherDirect,patcherReplace,sock,in,out,gui.getNLOptimisationFeed(),sessionBCU,techUser);
            previousSettings.pspec = con.getPasswordSpecification(); // Used when reconnecting
            
            gui.setTechnicianDetails(techUser);
            if (!techUser.getPermissions().canInstallPersistentConnection()) {
                gui.disableSGManagement();
            }
            
            gui.setTechnicianPermissions(techUser.getPermissions(), settings.shouldRequestControl);
            gui.setCentreGreyOverlay(Language.get("CONNECTED_OK"), 2500);
            fetchAvatar();
            
            gui.setWebTransactor(wtrans);
        } catch (Exception xx) {
            xx.printStackTrace();
            gui.setCentreGreyOverlay(Language.get("CONNECTION_FAILED")+": "+xx.getMessage(), 25000);
            throw xx;
        }
	}
	private void setWebTransactorAsBackingStore(WebTransactor wtrans) {
	    TechProperties.INSTANCE.setRemoteStore(wtrans);
	    SessionProperties.INSTANCE.setRemoteStore(wtrans);
	}
	
	/**
	 * When avatar bytes exist, they are shown locally and sent to the remote side in a
	 * COMMAND_SET_TECH_AVATAR message. Its parts are, in order, the image bytes, the username and
	 * the display name. The response is ignored and any Throwable is swallowed.
	 */
	private void fetchAvatar() {
	    try {
    	    if (avatarImage != null && avatarImage.length > 0 ) {
    	        System.out.println("[SimpleDesktop] Received avatar. Setting in local UI.");
                gui.setTechnicianAvatar(avatarImage);

                
                System.out.println("[SimpleDesktop] Sending avatar to customer.");
                Message setAvatarMessage = new Message(MSG.COMMAND_SET_TECH_AVATAR);
                setAvatarMessage.append(avatarImage);
                setAvatarMessage.append(techUser.username);
                setAvatarMessage.append(techUser.displayName);
                con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), setAvatarMessage);
            }
	    } catch(Throwable e) {}
	}
	
	/**
	 * The GUI's post-preload setup runs before connect. A connection failure is only printed here,
	 * so the caller learns of it through the GUI overlay, not through an exception.
	 */
	public void connectToProxy(ProxyConnectSettings settings) {
	    setupPostPreload();
        try {
            connect(settings);
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	private void setupPostPreload() {
	    gui.setupPostPreload();
	}
	
    /**
     * Reconnect control handed to the GUI: allow, disable, query and perform a full reconnect,
     * plus fan-out of machine-online events to registered listeners.
     */
    public interface ReconnectListener {
        public void setAllowReconnect();
        public void reconnect() throws Exception;
        public void setDisableReconnect();
        public boolean canReconnect();
        
        public void addMachineOnlineListener(TechClientListener listener);
        public void notifyMachineOnline(Machine machine);
        public void removeMachineOnlineListener(TechClientListener listener);
    }
	
	private class SimpleDesktopReconnectListener implements ReconnectListener {
	    /**
	     * Read by canReconnect and written by connect and the two setters without synchronisation;
	     * it starts false, so canReconnect returns false until setAllowReconnect runs.
	     */
	    boolean allowedToReconnect = false;
	    /**
	     * Guarded by its own monitor in all three listener methods. notifyMachineOnline holds it
	     * while calling each listener, so a listener must not add or remove listeners from inside
	     * machineOnline, since the list is being iterated.
	     */
	    private final ArrayList<TechClientListener> listeners = new ArrayList<>();
	    
	    public void addMachineOnlineListener(TechClientListener listener) {
	        synchronized(listeners) {
	            listeners.add(listener);
	        }
	    }
	    
	    public void notifyMachineOnline(Machine machine) {
	        synchronized(listeners) {
	            for(TechClientListener listener : listeners) {
	                listener.machineOnline(machine);
	            }
	        }
	    }
	    
	    public void removeMachineOnlineListener(TechClientListener listener) {
	        synchronized(listeners) {
	            listeners.remove(listener);
	        }
	    }
	    
	    public void setAllowReconnect() {
	        System.out.println("[ReconnectUtil] Allowing reconnections...");
	        allowedToReconnect = true;
	    }
	    
	    public void setDisableReconnect() {
	        System.out.println("[ReconnectUtil] Disabling reconnections...");
	        allowedToReconnect = false;
	    }
	    
	    public boolean canReconnect() {
	        System.out.println("[ReconnectUtil] CanReconnect = "+allowedToReconnect);
	        return allowedToReconnect;
	    }
	    
	    /**
	     * Clears the Controller connection and marks the saved settings as a non-retrying
	     * reconnect, so connect keeps startTime and the window bounds. It then reconnects with the
	     * same settings. On failure the Controller connection is closed and the exception passed
	     * on; only on success is the GUI told the link is OK.
	     */
	    public void reconnect() throws Exception {
	        System.out.println("[ReconnectUtil] Session full reconnect requested");
	        
            // Scrap what we have & Recreating connection
            con.clearConnection("session reconnect requested, closing current");
	        System.out.println("[ReconnectUtil] Previous connection cleared. Calling reconnect.");
	        try {
	            previousSettings.retry = false;
	            previousSettings.amReconnecting = true;
	            connect(previousSettings);
	        } catch(Exception ex) {
	            con.closeConnection();
	            throw ex;
	        }
	        gui.linkOK(null); 
        }
	    
	    
	}
    
    public void customerListChanged() {
    }
    
    public void setWarningMessage(String text) {
    }
    
    public void doClose() {
        
    }
    
    /**
     * Each step is guarded separately so later ones still run. End stats are sent first, which can
     * wait up to 5 seconds for remote stats; then the web transactor is deregistered; then the
     * Controller connection is closed and terminated.
     */
    public void forceCloseRequested() {
        try {
            reportEndStats();
        }catch(Throwable e) {}
        
        try { wtrans.deregister(); } catch(Exception x) { x.printStackTrace(); }
        try {
            con.closeConnection();
            con.terminate();
        }catch(Throwable e) {}
    }
    
	/**
	 * Returns true when the session should close and false when the user cancels; auto-refresh is
	 * paused for the dialog and switched back on only on cancel.
	 */
	public boolean closeRequested(boolean sessionActive) {
	    
	    boolean justClose = true;
	    try {
            gui.setAutoRefresh(false);
	    }catch(Throwable e) {}

	    boolean advancedCloseDialog = false;
	    try {
	        // A server property chooses the summary dialog; if reading it fails, the simple dialog
	        // is used.
	        advancedCloseDialog = ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_ENABLE);
	    }catch(Exception ex) {ex.printStackTrace();}
	    

	    try {
	        AbstractSession session = ConnectedTarget.TARGET;
	        // targetName is the session's text only for customer sessions with a target; otherwise
	        // it is the connected machine ID.
	        boolean customerSession = ClientManagement.isQuaneVik();
            String targetName = "";
	        if (customerSession && session!=null) {
                targetName = session.toString();
            } else {
                targetName = ConnectedTarget.getMachineID();
            }
	        String chatText = getChatText();
	        // Measured from the first connect: a session first connected 1,800,000 ms before this
	        // close reports 1,800,000 ms even if it reconnected in between.
	        long ellapsedTime = System.currentTimeMillis()-startTime;
	        
	        String comments = "";
	        String customerEmailAddressOption = "";	
	        
	        boolean skipSessionSummaryEvent = false;
	        
    	    if(advancedCloseDialog) {
                // Session summary close dialog
    	        boolean includeTechComments = ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_TECH_COMMENT);
    	        boolean allowSkip = ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_ALLOW_SKIP);
    	        boolean emailCustom = ServerProperties.INSTANCE.getBooleanProp(ServerProperties.PROP_SS_CUSTOM_EMAIL);
    	        String custEmailDetail = ServerProperties.INSTANCE.getProp(ServerProperties.PROP_SS_CUSTOM_EMAIL_DETAIL);
    	        String customerEmailAddress = "";
    	        if (customerSession) {
    	            // Assumes TARGET is a SupportSession whenever ClientManagement.isQuaneVik()
    	            // is true. A mismatch or a null target throws and lands in the catch below,
    	            // which closes.
    	            Customer customer = ((SupportSession)session).getCustomer();
    	            customerEmailAddress = customer.getValue(custEmailDetail, true);
    	        }
    	        
    	        gui.disableFullScreenMode();
    	        // The results are read right after setVisible(true) returns, so they reflect the
    	        // choice the user made in the dialog.
    	        CloseSessionAdvancedDialog dialog = new CloseSessionAdvancedDialog(null, includeTechComments, emailCustom, customerEmailAddress, allowSkip);
                dialog.setLocationRelativeTo(gui.getParentFrame());
    	        dialog.toFront();
                dialog.setVisible(true);
                
                // OK and Skip both close, but Skip also suppresses the summary save. Only OK
                // supplies comments and, when the user chose to send it, the customer email
                // address.
                justClose = dialog.isOK() || dialog.isSkip();
                skipSessionSummaryEvent = dialog.isSkip();
                
                if (justClose){
                    if(dialog.isOK()) {
                        comments = dialog.comments;
                        customerEmailAddressOption = (dialog.sendCustomerEmailOption ? dialog.customerEmailAddressOption : "");
                    } else {
                        // keep defaults
                        comments = "";
                        customerEmailAddressOption = "";
                    }
                }
    	        
    	    } else {
    	        
    	        // Simple close session dialog
    	        
                HungExitThread het = new HungExitThread();
                // The HungExitThread recorded how many windows the frame owns. If that count has
                // not grown after 6 seconds, the process exits: for example, 2 owned windows at
                // start and still 2 later. Setting moreThan to -999 afterwards disarms it, since a
                // window count can never be -999 or lower.
                het.start();
                ((GUI)gui).disableFullScreenMode();
                // With no active session, no dialog is shown and the session simply closes.
                if (sessionActive) {
                    boolean showLock = false;
                    CloseSessionDialog dialog = new CloseSessionDialog(gui.getParentFrame(),showLock);
                    justClose = dialog.isOKPressed();
                    System.out.println("[SimpleDesktop] Close session dialog returned close:"+justClose);
                } else {
                    justClose = true;
                }
                het.moreThan=-999;
    	    }
            
            boolean perfSent = false;
            
    	    if (!justClose) {
                gui.setAutoRefresh(true);
            } else {
                // The frame is hidden before the summary is saved. As a result,
                // saveSessionSummary's error dialog, which appears only for a visible frame, is
                // not shown on this path.
                getFrame().setVisible(false);
                
                // Save Notes
                if (!skipSessionSummaryEvent) {
                    perfSent = true;
                    System.out.println("[SimpleDesktop] Attempting to save session summary.");
                    saveSessionSummary(customerSession,comments, chatText, targetName,customerEmailAddressOption, ellapsedTime,getEndStats());
                }
            }
            
    	    if (!perfSent) {
    	        reportEndStats();
    	    }
    	    
            if (justClose) {
                // The web transactor is deregistered only when the session really closes.
                try { wtrans.deregister(); } catch(Exception x) { x.printStackTrace(); }
            }
    	    System.out.println("[SimpleDesktop] Returning from closeRequested - result is "+justClose);
            return justClose;
        } catch(Throwable t) {
            t.printStackTrace();
            return true;
        }
	}
	
	/**
	 * Fills perf.remote from the byte array in the reply's first element; reportStats polls that
	 * field to learn that the reply has arrived.
	 */
	class PerfStatsPopulator implements CommandResponseListener {
	    SessionPerformance perf;
	    public PerfStatsPopulator(SessionPerformance perf) {
	        this.perf=perf;
	    }
        public void response(Message m) {
            perf.remote = NodeLinkStats.fromBytes((byte[])m.get(0));            
        }
	}
	
	private final Object perf_LOCK = new Object();
	/**
	 * A slice counter starting at 1 and taken under perf_LOCK, so each reportStats call gets a
	 * distinct ID: 1, 2, 3 and so on.
	 */
	private int perf_N = 1;
	
	/**
	 * The three wrappers differ only in flags: interim stats sent, end stats sent, and end stats
	 * collected without sending for the session summary.
	 */
	public void reportInterimStats() {
	    reportStats(false,true);
	}
	
	public void reportEndStats() {
	    reportStats(true,true);
	}
	
	public SessionPerformance getEndStats() {
	    return reportStats(true, false);
	}	

	/**
	 * Builds one SessionPerformance snapshot from the Controller, the GUI and fields set by
	 * connect. isEnd marks the final slice, and report decides whether the snapshot is sent on a
	 * background thread.
	 */
	public SessionPerformance reportStats(boolean isEnd, boolean report) {
	    final SessionPerformance perf = new SessionPerformance();	    
	    synchronized(perf_LOCK) {
            perf.sliceID = perf_N++;
        }	    
	    
	    // Before any connect there are no settings, so the login is recorded as "unknown".
	    if (previousSettings != null) {
	        perf.techLogin = previousSettings.getUsername();	        
	    } else {
	        perf.techLogin = "unknown";
	    }
	    
	    perf.isEnd = isEnd;
	    perf.remoteID = con.getCustomerOrMachineID();
	    perf.techNetID = techNetID;
	    perf.custNetID = custNetID;
	    perf.nlSessionID = con.getSessionNLID();
	    perf.apprtt = con.getAppRTTs().cloneSelf();
	    
	    FileTransferStats stats = this.gui.getFileTransferStats();	    
	    if (stats !=null) {
            perf.totalFilesTransferred = stats.totalFilesTransferred;
            perf.totalBytesTransferred = stats.totalBytesTransferred;	        
	    }
	    
	    BandwidthBuckets screenSizes = con.getScreenSizes();
	    if (screenSizes!=null) {
            perf.screensizes = screenSizes.cloneSelf(); 	        
	    }
	    
	    RTTBuckets rttBuckets = con.getScreenTimes();
	    if (rttBuckets!=null) {
            perf.screentimes = rttBuckets.cloneSelf(); 	        
	    }
	    
	    NodeLinkStats localNLStats = con.getLocalSessionStats();
	    if (localNLStats!=null) {
	        perf.local = localNLStats.cloneSelf();
	        // The sample spans from the local NodeLink session start to now, and is clamped to
	        // zero below if that difference comes out negative.
	        perf.sampleDuration = System.currentTimeMillis() - perf.local.sessionStarted;
	    }
	    
	    if (perf.sampleDuration<0) {
	        perf.sampleDuration = 0;
	    }
	    
	    perf.slowFiltering = con.getFiltering() == 52;
	    perf.colour = con.isColour();
	    perf.colourDepth = con.getColourDepth();
	    perf.updateDelayMs = con.getUpdateDelay();
	    
	    // Remote stats, the session ID and screen bounds are gathered only while a target is
	    // connected.
	    if (ConnectedTarget.TARGET!=null) {
	        perf.shSessionID = ConnectedTarget.TARGET.getSessionID();
	        
	        ScreenDimension[] dimensions = con.getScreenDimensions();
	        if (dimensions!=null) {
    	        perf.screenDimensions = new Rectangle[dimensions.length];
    	        for(int i = 0; i < dimensions.length; i++) {
    	            perf.screenDimensions[i] = dimensions[i].getPhysicalBounds();
    	        }
	        }
	        
	        // The request is asynchronous, and PerfStatsPopulator sets perf.remote when the reply
	        // comes; if it is still null after the wait below, the snapshot carries no remote
	        // stats.
	        con.getRemoteSessionStats(new PerfStatsPopulator(perf));
	        
	        // Wait up to 5 seconds for the remote stats to arrive
            for(int i = 0; i < 50; i++) {
                try { Thread.sleep(100); } catch(Throwable e) {}
                if (perf.remote != null) break;
            }	        
	    }
	    
	    // The Controller's counters are cleared after every collection, including getEndStats
	    // calls that do not send, so the next collection starts from cleared counters.
	    con.clearSessionStats();
	    
	    System.out.println(perf);
	    
	    
        if (report) {
            // Sending runs on its own thread so the caller does not wait on the network, though it
            // has already waited out the remote-stats poll above.
            new SessionPerformanceThread(perf).start();
        }
	    return perf;
	}
	
	class SessionPerformanceThread extends Thread {
	    SessionPerformance perf;
	    
	    public SessionPerformanceThread(SessionPerformance perf) {
	        this.perf = perf;
	    }
	    public void run() {
	        setName("SessionPerfReportThread");
	        sendSessionPerformance(perf);
	    }
	}
	
	private String getChatText() {
		String text = gui.getChatText();
		if (text == null) return "";
		return text;
	}
    
    /**
     * Constructed on the caller's thread, where it captures the owned-window count used as the
     * exit threshold.
     */
    class HungExitThread extends Thread {
        int moreThan;
        public HungExitThread() {
            moreThan = gui.getParentFrame().getOwnedWindows().length;
        }
        
        public void run() {
            setName("HungExitThread");
            try { Thread.sleep(6000); } catch(Exception e) {}
            if (gui.getParentFrame().getOwnedWindows().length <= moreThan) {
                System.exit(0);
            }
        }
    }
    
    /**
     * Serialises performance sends and summary saves over the shared web transactor, so a
     * background stats thread and a close-time summary never send at the same time.
     */
    private final Object SAVE_SESSION_LOCK = new Object();
    public void sendSessionPerformance(SessionPerformance perf) {
        try {
            synchronized(SAVE_SESSION_LOCK) {
                // A snapshot taken before connect has created the web transactor is dropped
                // silently.
                if (wtrans!=null) {
                    wtrans.sendSessionPerformance(perf);
                }
            }
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }
	/**
	 * The customerSession flag must match the target type: true casts the target to
	 * SupportSession, false to AccessSession, and a mismatch or a null target fails into the catch
	 * below. Any failure is printed, and it is reported in an error dialog only if the frame is
	 * still visible.
	 */
	public void saveSessionSummary(boolean customerSession, String comments, String chatText, String targetDetails, String customEmailAddress, long ellapsed, SessionPerformance perf) {
        try {
            synchronized(SAVE_SESSION_LOCK) {
                
                SessionDescription sessionDescription;
                if (customerSession) {
                    SupportSession session = (SupportSession)ConnectedTarget.TARGET;
                    sessionDescription = new SessionDescription.SupportSessionDescription(session.getCustomer());
                } else {
                    AccessSession session = (AccessSession)ConnectedTarget.TARGET;
                    sessionDescription = new SessionDescription.AccessSessionDescription(session.getMachine());       
                }
                
                
                sessionDescription.technicianSummary = comments;
                sessionDescription.chatTranscript = chatText;
                sessionDescription.sessionDurationMS = ellapsed;
                sessionDescription.customEmailAddress = customEmailAddress;
                sessionDescription.setSessionID(ConnectedTarget.TARGET.getSessionID());
                
                wtrans.sendSessionSummary(sessionDescription,perf);
                
            }
        } catch(Throwable t) {
            System.out.println("[SimpleDesktop] Unable to save session summary: "+t.getMessage());
            t.printStackTrace();
            if (gui.getParentFrame().isVisible()) {
                System.out.println("[SimpleDesktop] Showing error dialog to notify user that the session has terminated");
                SHGlassOptionPane.showErrorDialog(gui.getParentFrame(),Language.get("ERROR_SAVING_SUMMARY_MSG"),Language.get("ERROR_SAVING_SUMMARY_TITLE"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
            }
        }
    }
    
    /**
     * Waits for the auxiliary download, loads native libraries from the application folder, then
     * has the GUI install its event listeners.
     */
    public void loadNativeLibraries() {
        AuxConfig.blockUntilAuxDownloaded();
        System.out.println("[SimpleDesktop] Loading native libraries");   
        NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
        
        gui.initEventListeners();
        System.out.println("[NativeUtilsLoader] Done");         
    }
    
    /**
     * Needs Windows and an available native API instance. A separate thread installs the hook and
     * stays inside that call, while this thread enables the hook straight away.
     */
    private void setupKeyboardCapture() {
        System.out.println("[NativeUtilsLoader] Setting up keyboard capture hook");
        if (OS.isWindows() && JWNativeAPI.getInstance() != null) {
            new Thread("KeyboardHook") {
                public void run() {
                    System.out.println("[SimpleDesktop] Loading keyboard hook.");
                    JWNativeAPI.getInstance().installKeyboardHookAndBlockThread(gui);
                }
            }.start();
            System.out.println("[SimpleDesktop] Enabling keyboard hook.");
            JWNativeAPI.getInstance().setKeyboardHookEnabled(true);
        } else {
            System.out.println("[NativeUtilsLoader] Cannot set up keyboard capture hook as NativeUtils was not initialised.");
        }
    }
        
    /**
     * Displays the two tier auth dialog: the code sent by email if an email address is given, otherwise a TOTP code.
     */
    @Override
    public TechClientListener.TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String emailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
        if (emailAddress != null) {
            TwoTierCodeEntryGlassDialog dialog = new TwoTierCodeEntryGlassDialog(this.getFrame(),showIncorrectWarning,emailAddress,allowRemember);
            return dialog.getCode();
        } else {
            TOTPCodeEntryGlassDialog dialog = new TOTPCodeEntryGlassDialog(this.getFrame(),showIncorrectWarning,allowRemember);
            return dialog.getCode();
        }
    }
    
    @Override
    public TechClientListener.TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
        // Challenge replies always use the TOTP dialog with remembering turned off, and the dialog
        // receives the server's reply message.
        TOTPCodeEntryGlassDialog dialog = new TOTPCodeEntryGlassDialog(this.getFrame(),showIncorrectWarning,false,replyMessage);
        return dialog.getCode();
    }

    
    
    /**
     * Brings up a Login dialog from which the user must authenticate themselves.
     * 
     */
    public TechCredentials requestLoginCredentials(String baseurl, boolean first, boolean previousPasswordIncorrect) throws Exception {
        System.out.println("[SimpleDesktop] Launching TechUiLoginDialog");
        
        // Contact server to set server properties
        if (!baseurl.endsWith("/")) {
            baseurl = baseurl + "/";
        }
        
        // Server parameters are fetched before the dialog opens. Any failure becomes an "Unable to
        // contact server" exception, which connect's login loop does not catch, so the whole
        // attempt fails.
        ParameterHandler ph = new ParameterHandler(getFrame(),baseurl);
        try {
            ph.retrieveParametersFromServer();
        } catch(Exception x) {
            throw new Exception("Unable to contact server");
        }
        

        System.out.println("[SimpleDesktop] Launching Login dialog");
        TechUiLoginGlassDialog login = new TechUiLoginGlassDialog(this.getFrame(),null,first,previousPasswordIncorrect);
        TechCredentials credentials = login.getCredentials();

        // A cancelled dialog returns null, and the process ends instead of returning to the
        // caller.
        if (credentials == null) {
            System.out.println("[SimpleDesktop] User cancelled login, exiting");
            System.exit(0);
        }
        
        System.out.println("[SimpleDesktop] Got credentials "+credentials);
        return credentials;
    }

}
