/*
 * Drives the customer side of a remote support session. The constructor builds a
 * ConnectionSettings for a technician, a reused or fresh customer, or a demo customer, then asks
 * the subclass for its UI. loadTranslationsFrom fetches server parameters, which processParameters
 * folds into those settings and into local autoconnect and optional flags. loadNativeLibraries
 * prepares native helpers, input hooks and the mouse utility. When the details form is submitted,
 * detailsAccepted starts a Connector thread that builds the controller and requests a callback
 * connection. The settings object and commonHelpUI are shared by every step, so the constructor
 * must finish before parameters are processed or details accepted.
 */
package com.syrorio.shelp.common;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.controller.SDesktopServerControllerTesting;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerNoGUI;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.customer.DetailsListener;
import com.syrorio.shelp.customer.ParameterHandler;
import com.syrorio.shelp.proxy.mobile.MobileCustomerSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BasicInfoCache;
import com.syrorio.shelp.util.ParamsParser;
import com.syrorio.tests.Testing;
import com.syrorio.utils.nativeutils.NativeKeyboardControl;
import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.NativeScreenUtils;
import com.syrorio.utils.nativeutils.mouse.NativeMouseObservation;
import com.syrorio.utils.nativeutils.windows.NativeWinKeyboardControl;
import com.syrorio.utils.nativeutils.windows.NativeWinMouseObserver;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;
import com.jw.AuxConfig;
import com.jw.SHJWUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;

import valriza.vm.VMFork;

import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.files.PermissionsUtil;
import utils.ostools.OS;
import utils.progtools.SafeSystem;
import utils.progtools.threads.ThreadUtils;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;

/**
 * Implements DetailsListener so the UI's details form reports back through detailsAccepted, which
 * is what launches each connection attempt.
 */
public abstract class CommonHelpUtil implements DetailsListener{
	/**
	 * Static, so one instance is created at class load and shared by every subclass and instance.
	 */
	public static final ClientBrandingOptions brandingOptions = new ClientBrandingOptions();
	private CUIField[] detailFields;
	private CommonHelpUIInterface commonHelpUI;
	/**
	 * In this class it is assigned only in Connector.run, so it stays null until a connection
	 * attempt has begun.
	 */
	public SDesktopServerController controller;
	/**
	 * Both flags are reset and set by loadNativeLibraries and read later by Connector to tell the
	 * controller whether the mouse utility is degraded.
	 */
	private boolean mmovefailedCompletely = false;
	private boolean mmoveRestrictedLaunched = false;

	public abstract String getHost();
	public abstract int getPort();
	public abstract String getConnectURL();
	public abstract String getCodeBase();
	public abstract Customer getDemoCustomerType();
	
	//Ugly, needs to be replaced with listeners
	protected abstract CommonHelpUIInterface initialiseUI(JFrame rpc);

	/**
	 * technician wins over demo_rpc; a demo client takes its customer from getDemoCustomerType,
	 * which is also called before subclass fields are initialised.
	 */
	public CommonHelpUtil(JFrame rpc, boolean demo_rpc, boolean technician){
		this.sdemoConnection = demo_rpc;
		mobileConnection = ServerManagement.isServerJVM();

        if (technician){
            settings = new ConnectionSettings((Customer) null);
        //starting up as a client, but not demo mode:
        //reuse a predefined customer ID if there is one, otherwise create a fresh customer
        } else if (!demo_rpc) {
            String reuseCustomerID = null;
            // The reuse ID is deleted right after it is read, so it applies to this start only and
            // a later start creates a fresh customer.
            if (JWLaunchProperties.isDortaNixSetup()){
                reuseCustomerID = JWLaunchProperties.getProperty("reuse_cust_id");
                JWLaunchProperties.deleteProperty("reuse_cust_id");
            }

            // An empty property counts as absent and falls through to a new customer.
            if (reuseCustomerID != null && reuseCustomerID.length() > 0){
            	System.out.println("[CommonHelp] Reusing customer ID "+reuseCustomerID);
                settings = new ConnectionSettings(new Customer((byte) 0,reuseCustomerID,BasicInfoCache.getBasicInfo()));
            } else {
                settings = new ConnectionSettings(new Customer((byte) 0,BasicInfoCache.getBasicInfo()));
            }
        //starting up as a simple demo client, the configuration comes from getDemoCustomerType
        } else {
            settings = new ConnectionSettings(getDemoCustomerType());
        }
		
		commonHelpUI = initialiseUI(rpc);
	
	}
	/**
	 * Empty hook for subclasses, called from the Connector thread after the controller has been
	 * configured, not from the Swing thread.
	 */
	public void customerConnectedNotice(ConnectionSettings cSettings) {
		
	}
	protected boolean sdemoConnection;
	private boolean mobileConnection;
	public ParameterHandler parameterHandler;
	/**
	 * Exits the process only when the very first retrieval fails; once any retrieval has
	 * succeeded, a later failure still goes on to processParameters with whatever the handler
	 * holds.
	 */
	private void retrieveParametersFromServer(String cb) throws Exception{
		parameterHandler = new ParameterHandler(cb);
			boolean connected = parameterHandler.retrieveParametersFromServer();
			if (!connected && !managedToConnectOnce){
				commonHelpUI.showServerDownDialog(getCodeBase());
				SafeSystem.exit(1, SafeSystem.SafeSystemIDs.COMMON_HELP_UTIL);
			} else {
				managedToConnectOnce=true;
			}
			// Errors while applying parameters are printed and swallowed, so translation loading
			// in the caller still proceeds.
			try{
				System.out.println("[CommonHelpUtil] Processing parameters");
				processParameters();
				System.out.println("[CommonHelpUtil] Parameters all processed");
			} catch (Throwable t){
				System.out.println("[CommonHelpUtil] Error while processing parameters: "+t);
				t.printStackTrace();
			}
	}
	/**
	 * Filled by processParameters from the AUTOCONNECT and connectnow parameters.
	 */
	private HashMap autoparams = null;
	private boolean autoconnect = false;
	private boolean optionalautoconnect = false;
	private boolean ftpoptional = false;
	private boolean rdpoptional = false;
	private boolean requirePassword = false;
	private boolean managedToConnectOnce = false;

	/**
	 * Host, port and URL are copied from the subclass before the null check, so they are set even
	 * when no parameters were fetched.
	 */
	public void processParameters(){
		settings.host=getHost();
		settings.port=getPort();
		settings.url=getConnectURL();

		if (parameterHandler==null) return;
		String acon = parameterHandler.getParameter("AUTOCONNECT");
		if (acon!=null){
			// Strips a leading "on," so, for example, "on,a=b" is parsed as "a=b".
			if (acon.startsWith("on,")) acon=acon.substring("on,".length());
			autoparams=ParamsParser.parseParams(acon);
			autoconnect=true;
		}

		settings.invitationID=getStringParameterNullIfEmpty("invite");
		
		settings.requestElevation=getStringParameterNullIfEmpty("requestelevation");
		// A missing or empty disableuac parameter yields true.
		settings.disableUAC=getBooleanParameter("disableuac", Boolean.TRUE);

		// Processed after AUTOCONNECT, so connectnow overrides the autoconnect flag set above.
		String cnow = parameterHandler.getParameter("connectnow");
		if (cnow!=null){
			System.out.println("[CommonHelpUtil] Found connect now parameter "+cnow);
			cnow=cnow.trim();
			if (cnow.length()>0){
				int command = cnow.indexOf(',');
				// With no comma the whole value is the command; for example "Optional,x=1" gives
				// command "optional" and remainder "x=1".
				if (command==-1) command = cnow.length();
				String commandString = cnow.substring(0,command);
				commandString=commandString.toLowerCase();
				// Matching is by prefix on the lowercased command, so "nope" or "offline" also
				// switch off. "optional" is checked next, and anything else, including "yes",
				// switches on.
				if (commandString.startsWith("no") || commandString.startsWith("false") || commandString.startsWith("off")){
					System.out.println("[CommonHelpUtil] Connectnow is off");
					autoconnect=false;
					optionalautoconnect=false;
				} else if (commandString.startsWith("optional")){
					System.out.println("[CommonHelpUtil] Connectnow is optional");
					autoconnect=true;
					optionalautoconnect=true;
				} else {
					System.out.println("[CommonHelpUtil] Connectnow is on");
					autoconnect=true;
					optionalautoconnect=false;
				}

				// Only when a comma was found is the remainder parsed and handed to the settings,
				// replacing any map taken from AUTOCONNECT.
				if (command<cnow.length()){
					cnow = cnow.substring(command+1);
					autoparams = ParamsParser.parseParams(cnow);

					settings.parseAutoConnectInformation(autoparams);
				}
							
				// A rescue session hides the frame; the null check covers a subclass whose
				// initialiseUI returned null.
				if (settings.rescueSession){
					if (commonHelpUI!=null) commonHelpUI.hideFrame();
               }
			}
		}
		
		// Technician and group filters are taken only outside demo mode.
		if (!sdemoConnection){
			settings.technicianFilter = getStringParameterNullIfEmpty("technician");
			settings.technicianGroupFilter = getStringParameterNullIfEmpty("techniciangroup");
		}

		// A missing chat parameter leaves the settings default untouched.
		Boolean result = getBooleanParameter("chat");
		if (result!=null) settings.chat = result.booleanValue();
		
		// Unlike connectnow, this is an exact word match: no/off/false disable, option/optional
		// enable and record the optional flag, and any other value enables.
		String s = parameterHandler.getParameter("filetransfer");
		if (s!=null){
			s = s.toLowerCase().trim();
			if (s.equals("no") || s.equals("off") || s.equals("false")){
				settings.ftp=false;
			} else if (s.equals("option") || s.equals("optional")) {
				ftpoptional=true;
				settings.ftp=true;
			} else {
				settings.ftp=true;
			}
		}

		// Same three-way rule as filetransfer, applied to the remote desktop flag.
		s = parameterHandler.getParameter("remotedesktop");
		if (s!=null){
			s = s.toLowerCase().trim();
			if (s.equals("no") || s.equals("off") || s.equals("false")){
				settings.rdp=false;
			} else if (s.equals("option") || s.equals("optional")) {
				rdpoptional=true;
				settings.rdp=true;
			} else {
				settings.rdp=true;
			}
		}

		// Like chat, requirePassword changes only when the parameter is present and non-empty.
		result = getBooleanParameter("password_required");
		if (result!=null) requirePassword = result.booleanValue();
	}

	/**
	 * Needs parameterHandler to be set, otherwise a NullPointerException follows; the returned
	 * value is trimmed.
	 */
	public String getStringParameterNullIfEmpty(String param){
		String s = parameterHandler.getParameter(param);
		if (s==null || s.trim().length()==0) return null;
		return s.trim();
	}
	
	/**
	 * Tri-state: null when missing or blank, FALSE for no/off/false in any case after trimming,
	 * and TRUE for anything else, so "0" gives TRUE.
	 */
	private Boolean getBooleanParameter(String param) {
		String s = parameterHandler.getParameter(param);
		if (s==null || s.trim().length()==0) return null;
		s = s.toLowerCase().trim();
		if (s.equals("no") || s.equals("off") || s.equals("false")){
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Returns the value from the parameterList string or defaultResult if the 
	 * parameter is missing or empty
	 */
	public boolean getBooleanParameter(String param, boolean defaultResult){
		// Uses the same word set as the tri-state version, so only no/off/false read as false; a
		// value like "0" returns true.
		String s = parameterHandler.getParameter(param);
		if (s==null || s.trim().length()==0) return defaultResult;
		s = s.toLowerCase().trim();
		if (s.equals("no") || s.equals("off") || s.equals("false")){
			return false;
		}
		return true;
		
	}

    public void loadTranslations()throws Exception{
    	loadTranslationsFrom(getCodeBase());
    }

    public void loadTranslationsFrom(String cb) throws Exception{
        cb = cb.substring(0,cb.lastIndexOf('/')+1);

        if (!cb.endsWith("/")){
            cb=cb+"/";
        }
        // The finally block loads translations even when parameter retrieval throws; the exception
        // still reaches the caller afterwards.
        try {
            retrieveParametersFromServer(cb);
        } finally {
        	Language.loadTranslations();
        }
        // A missing bundle source aborts the load with a bare Exception.
        if (Language.getBundleSource()==null){
        	System.out.println("[CommonHelpUtil] Language bundle source is null?");
        	throw new Exception();
        }
        
        // Secondary translations are optional: failures are printed and the load still counts as
        // complete.
        try {
        	System.out.println("[CommonHelpUtil] About to call downloadSecondaryTranslations");
        	Language.downloadSecondaryTranslations(cb);
        } catch (Throwable t){
        	t.printStackTrace();
        }

    }
	
    /**
     * Silently does nothing when the file is absent.
     */
    private void setExecutable(File targetDir, String filename){
    	File targetFile = new File(targetDir, filename);
    	if (targetFile.exists()){
    		PermissionsUtil.setExecutableForMe(targetFile);
    	}
    }
    
    /**
     * Runs only on macOS. It copies elev_mac, falling back to elevatesh_mac, to the file name
     * MouseMover expects and makes the copy executable for all users. Any error is printed, not
     * thrown.
     */
    public static void initMacOSServiceInstaller(){
    	if (!OS.isMacOS())
    		return;
    	
    	try {
	    	File app=JWSystem.getAppFolder();
			File oldInstaller = new File(app, "elev_mac");
			if (!oldInstaller.exists()){
				oldInstaller=new File(app, "elevatesh_mac");
			}
			
			File newInstaller = new File(app, MouseMover.getMacServiceInstallerFileName());
			FileUtil.copy(oldInstaller, newInstaller);
			PermissionsUtil.setExecutableForAll(newInstaller);
			
    	} catch (Throwable t){
    		t.printStackTrace();
    	}
    }
	/**
	 * Each native step is isolated: a failing library init is logged and the rest continues, and
	 * the outer catch prints anything else. isSupport gates the input hooks and the mouse utility.
	 */
	public void loadNativeLibraries(boolean isSupport){
		try{
	    	// Blocks until the auxiliary download completes, since the native pieces below depend
	    	// on it.
	    	AuxConfig.blockUntilAuxDownloaded();
	    		
			try {
				NativeWinUtils.getInstance();
			} catch (Throwable t){
				System.out.println("[CommonHelp] \tLibrary Loader Failed ("+t.getMessage()+")");
			}
	
			try {
				NativeScreenUtils.getInstance();
			} catch (Throwable t){
				System.out.println("[CommonHelp] \tScreen Utility Failed ("+t.getMessage()+")");
			}
			
			// Marked executable before initMacOSServiceInstaller copies it, so the copy starts
			// from an executable file.
			setExecutable(JWSystem.getAppFolder(),"elev_mac");
			initMacOSServiceInstaller();
			
			if (CentralDebugging.ENABLE_NATIVE_HOOKS && isSupport) {
				setupInputCapture();
			}
			
			{
				//Force DortaNix to fork using the specified launcher binary instead of java.exe
				File nativeLauncher = JWSystem.getNativeJavaLauncher();
				// Forked JVMs use the native launcher only when one exists; otherwise the default
				// is kept.
				if (nativeLauncher!=null){
					VMFork.overrideDefaultJavaExe(nativeLauncher.getAbsolutePath());
				}
			}	

			if (isSupport) {
				// Paired with setLaunching(false) in the finally block, so the launching state is
				// cleared even when startup throws.
				MouseMover.setLaunching(true);
				
				try{
					// Reset on each call so the flags describe only this attempt.
					mmovefailedCompletely=false;
					mmoveRestrictedLaunched=false;
					String classPath =System.getProperty("java.class.path");
					String pathSeparator = File.pathSeparator;

					// The class path is split into jar paths that the mouse utility uses to start
					// its own process.
					String[] jarPaths = classPath.split(pathSeparator);
					if (MouseMover.mouseMoverRequired()) {
						System.out.println("[CommonHelp] Mouse utility required. ");
						// Elevation is tried only on Windows when the settings ask for it.
						boolean launchElevated = OS.isWindows() && settings.shouldElevateMouseMover();
						try{
							// Throwing here sends the non-elevated case into the catch below, so
							// every run without elevation marks mmoveRestrictedLaunched, even on
							// other platforms.
							if(!launchElevated) throw new Throwable("MouseMover elevation not requested");
							
							MouseMover.getInstance(jarPaths, true, !settings.rescueSession);
						} catch (Throwable t){
							if (launchElevated){
								System.out.println("[CommonHelpUtil] Mouse mover startup failed. Requesting unelevated instance.");
								t.printStackTrace();
							}
							MouseMover.getInstance(jarPaths, true, false);
							mmoveRestrictedLaunched=true;
						}
					} else {
						// When the utility is not needed now, the paths are stored so it can be
						// started later.
						MouseMover.setPathsForFutureUse(jarPaths);
					}
				} catch (Throwable t){
					// Reached when even the unelevated start fails, or when anything before it
					// throws.
					mmovefailedCompletely = true;
					t.printStackTrace();
				} finally {
					MouseMover.setLaunching(false);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Windows only, and only when the native API instance exists. Each hook gets its own daemon
	 * thread, so neither blocks the caller nor keeps the JVM alive.
	 */
	private void setupInputCapture() {
		if (OS.isWindows()) {
			System.out.println("[CommonHelpUtil] Setting up keyboard capture hook");
			if (JWNativeAPI.getInstance() != null) {
				ThreadUtils.runInDaemonThread("KeyboardHook", () -> {
					System.out.println("[CommonHelpUtil] Loading keyboard hook.");
					NativeWinKeyboardControl nativeWrapper = (NativeWinKeyboardControl) NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE);
					nativeWrapper.installKeyboardHookAndBlockThread(null);
				});
				ThreadUtils.runInDaemonThread("MouseHook", () -> {
					System.out.println("[CommonHelpUtil] Loading mouse hook.");
					NativeWinMouseObserver nativeMousePlugin = (NativeWinMouseObserver) NativeMouseObservation.getInstance();
					nativeMousePlugin.installMouseHook();
				});
			}
		} else {
			System.out.println("[CommonHelpUtil] Cannot set up keyboard capture hook as NativeUtils was not initialised.");
		}
	}

	/**
	 * Built in the constructor, filled by processParameters and detailsAccepted, and shared with
	 * every Connector.
	 */
	protected ConnectionSettings settings;

	@Override
	public void detailsAccepted(ResultPair[] details, String passwordset) {
		for (ResultPair detail:details){
			String s = detail.getValue();
			if (s.length()>500){
				s=s.substring(0,500);
				
			}
			detail.setValue(s);
		}
		if (details.length==0){
            details = new ResultPair[]{new ResultPair("", System.getProperty("user.name"))};
		}
        if (details[0].getValue().length()==0){
            details[0].setValue(System.getProperty("user.name"));
        }
		settings.setCollectedDetails(details);
		settings.queuePassword = passwordset;
		new Connector(settings).start();
		
	}

	
	/**
	 * One thread per connection attempt; reconnect starts a fresh Connector sharing the same
	 * settings object.
	 */
	protected class Connector extends Thread implements RemoteSupportReconnectListener{
    	private final ConnectionSettings settings;
    	private MobileCustomerSession mobSession;
    	
    	Connector(ConnectionSettings settings){
    		this.settings=settings;
    	}
    	@Override
    	public void run(){
            System.out.println("[CommonHelpUtil] commonHelpUI appears to be null?");
               
            // The UI connector starts only when this JVM is not the server JVM, and the Connector
            // is passed in so the UI can request a reconnect.
            if (!mobileConnection){
            	commonHelpUI.startConnector(sdemoConnection, this);
            }
            
            if (!mobileConnection && (settings.url == null || settings.url.length()==0))
                settings.url = SHJWUtil.getUpdateURLProtocol()+"://"+settings.host+":"+settings.port+"/technician";           
    		
            System.out.println("[CommonHelp] Attempting to establish remote session to '"+settings.url+"'");

    		// These are static flags, so they apply to every SimpleDesktopServer in this JVM.
    		SimpleDesktopServer.callback_only = true;
    		SimpleDesktopServer.callback_via_proxy_server = true;
    		System.out.println("[CommonHelp] Creating customer controller...");

            SDesktopServerController con;
            
            // Under test, a testing controller subclass is used and registered with a session test
            // control.
            if (Testing.amTesting()) {
        		SDesktopServerControllerTesting obj = new SDesktopServerControllerTesting();
        		con = obj;
        		
        		new SessionTestControl("App_Session", "Support Session", obj);
            } else {
        		con = new SDesktopServerController();
            }
            controller=con;
            // Each attempt adds its controller, so reconnects grow the cleanup list.
            registerForCleanup(con);
            
            System.out.println("[CommonHelp] Initialising customer console...");
            
            if (!settings.chat){
            	commonHelpUI.setNoChat();
            }

            commonHelpUI.initialiseConnection(con, settings.getCustomer());

            // Reports a degraded mouse utility only on Windows, when it failed or ran without
            // elevation.
            con.setMouseMoverFailed(OS.isWindows() && (mmovefailedCompletely|| mmoveRestrictedLaunched));
            con.setSimpleDemoConnection(sdemoConnection);
            con.setMobileCustomerSession(mobSession);
            notifyUserConnected(settings);
            if (JWTestControl.amDeferred()) JWTesting.reportSuccess("Remote Support Customer Join Queue");
        	ServerUserInterfaceFetcher guiFetcher = null;

            	// The lambda defers the UI lookup until the connection code asks for it.
            	guiFetcher = () -> {
            		return commonHelpUI.getServerUserInterface();
            	};
            	
            settings.setRequestedDetails(detailFields);
            
            System.out.println("[CommonHelp] Starting remote session to '"+settings.url+"'");
            
            // A true result marks the UI connected and false shows the bad queue password error.
            // startTimer then runs in either case.
            if (ServerNoGUI.requestCallbackConnection(con, guiFetcher, sdemoConnection, settings,initStatusListener())){
               if (JWTestControl.amDeferred()) JWTesting.reportSuccess("Remote Support Customer In Session");
               if (commonHelpUI!=null) commonHelpUI.setConnected();
               
            } else {
            	if (commonHelpUI!=null) commonHelpUI.showBadQueuePasswordError(getCodeBase());
            }
            	commonHelpUI.startTimer();
                          
         }
		private void notifyUserConnected(ConnectionSettings settings2) {
			customerConnectedNotice(settings2);
		}
		@Override
		public void reconnect() {
			new Connector(settings).start();
		}
	}
	/**
	 * Implemented by Connector and handed to the UI in startConnector, so the UI can trigger a new
	 * attempt.
	 */
	public interface RemoteSupportReconnectListener{
		public void reconnect();
	}
	protected NodeLinkStatusListener initStatusListener() {
		// Returns null when the subclass created no UI.
		return commonHelpUI != null ? commonHelpUI.getStatusListener() : null;
	}
	
	/**
	 * Holds the controllers registered by each Connector run.
	 */
	private final ArrayList<Object> cleanup = new ArrayList<>();
	
	private void registerForCleanup(Object o){
		cleanup.add(o);
	}
	
	public boolean requestWindowClose(){
		// Returns false when there is no UI; otherwise the UI decides.
		return commonHelpUI!=null && commonHelpUI.requestWindowClose();
	}
	
	
}
