/*
 * Drives the customer side of a remote support session. The constructor builds ConnectionSettings
 * for a technician, demo or customer session, then asks the subclass for its UI. loadTranslations
 * fetches the server's parameters, translations, details form and disclaimer, and
 * processParameters turns those parameters into settings and autoconnect flags. startCustomer
 * either connects at once or leads the customer through the disclaimer and details dialogs, whose
 * accept callback starts a Connector thread. That thread creates the desktop server controller,
 * wires it into the UI and requests the callback connection, and cleanup later disconnects it.
 * loadNativeLibraries loads the native helpers and mouse utility separately, recording failures
 * that the Connector passes to the controller.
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
import com.syrorio.shelp.customer.details.DetailsListener;
import com.syrorio.shelp.customer.details.DetailsPanelGlassDialog;
import com.syrorio.shelp.customer.disclaimer.DisclaimerListener;
import com.syrorio.shelp.customer.disclaimer.DisclaimerPanelGlassDialog;
import com.syrorio.shelp.customer.ParameterHandler;
import com.syrorio.shelp.customer.MobileCustomerSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BasicInfoCache;
import com.syrorio.shelp.util.ParamsParser;
import com.syrorio.tests.TestUtils;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;

import utils.vm.VMFork;

import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.files.PermissionsUtil;
import utils.ostools.OS;
import utils.progtools.SafeSystem;
import utils.progtools.threads.ThreadUtils;
import utils.stream.UrlFetch;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import valriza.message.Message;

/**
 * CommonHelpUtil is a class that does all the common stuff. 
 * 
 */
public abstract class CommonHelpUtil implements DetailsListener, DisclaimerListener, JWTestable {

    public static final ClientBrandingOptions brandingOptions=new ClientBrandingOptions();

    /**
     * Fields of the details form, parsed from the server's "details" XML in loadTranslationsFrom.
     * Stays null if that fetch or parse fails, and is passed unchanged to the details dialog and
     * to settings.setRequestedDetails.
     */
    private CUIField detailFields[];
    /** The server's disclaimer, accepted before the details form; null or blank when it is off. */
    private String disclaimer;

    /**
     * The UI returned by the subclass's initialiseUI at the end of the constructor.
     */
    private CommonHelpUIInterface commonHelpUI;

    

    /**
     * Set by the Connector thread to the controller it creates; null until a Connector has run.
     */
    public SDesktopServerController controller;

    public abstract String getHost();

    public abstract int getPort();

    public abstract String getConnectURL();
    public abstract String getCodeBase();
    public abstract Customer getDemoCustomerType();
    /**
     * Called from this class's constructor after settings is built, so an implementation can read
     * settings but its own subclass fields are not yet initialised.
     */
    protected abstract CommonHelpUIInterface initialiseUI(JFrame mainFrame);
    /**
     * This flag and the next are set by loadNativeLibraries. On Windows, the Connector reports
     * either one to the controller as a mouse utility failure.
     */
    private boolean mmovefailedCompletely=false;
    private boolean mmoveRestrictedLaunched=false;

    protected boolean sdemoConnection;
    /**
     * True when ServerManagement reports a server JVM. The Connector then skips startConnector and
     * does not build a default URL.
     */
    private boolean mobileConnection;

    /**
     * Null until retrieveParametersFromServer runs; processParameters stops after host, port and
     * url while it is null.
     */
    public ParameterHandler parameterHandler; 
    private HashMap autoparams=null;
    
    /**
     * startCustomer connects without dialogs only when autoconnect is true and optionalautoconnect
     * is false.
     */
    private boolean autoconnect=false;
    private boolean optionalautoconnect=false;
    private boolean ftpoptional=false;
    private boolean rdpoptional=false;
    /**
     * Set from the password_required parameter and passed to the details dialog.
     */
    private boolean requirePassword = false;

    /**
     * Once any parameter fetch has succeeded, a later failed fetch no longer exits the process.
     */
    private boolean managedToConnectOnce = false;

    private final JFrame mainFrame;
    /** Set once startCustomer has run; cleared when the customer cancels the details form. */
    protected boolean started = false;

   

    protected ConnectionSettings settings; //Connectionsettings object that holds all the data

   /**
     * Constructs the remote support toolkit
     * @param mainFrame
     */
    public CommonHelpUtil(JFrame mainFrame, boolean isSDemo, boolean isTechnician) {
        this.mainFrame=mainFrame;
        sdemoConnection=isSDemo;
        // Read before the branches below, so it holds for every kind of session.
        mobileConnection=ServerManagement.isServerJVM();
        if(isTechnician){
            // A technician session has no customer.
            settings=new ConnectionSettings(null);        
        }else if (isSDemo) {
            settings=new ConnectionSettings(getDemoCustomerType());
        }else {
            if (Testing.amTesting()) {
                // A customer the test harness (CustomerTest) starts is given its server and name
                // under these names; connecting at once under that name, it skips the details form.
                String testURL=JWLaunchProperties.getProperty(Testing.INFO_CUST_URL);
                String testName=JWLaunchProperties.getProperty(Testing.INFO_CUST_NAME);
                if (testURL.length()>0) JWLaunchProperties.overrideProperty("update_url", testURL);
                if (testName.length()>0) JWLaunchProperties.overrideProperty("connectnow", "on,name="+testName);
            }
            String reuseCustomerID=null;
            // The reuse ID is read once and deleted at once, so a later read of that property
            // finds nothing.
            if(JWLaunchProperties.isDortaNixSetup()){
                reuseCustomerID=JWLaunchProperties.getProperty("reuse_cust_id");
                JWLaunchProperties.deleteProperty("reuse_cust_id");
            }
            // A missing or empty ID gives a customer with a new ID instead.
            if (reuseCustomerID != null && reuseCustomerID.length() > 0) {
                System.out.println("[CommonHelp] Reusing customer ID " + reuseCustomerID);
                settings=new ConnectionSettings(new Customer(Customer.TYPE_SH, reuseCustomerID, BasicInfoCache.getBasicInfo()));
            } else {
                settings=new ConnectionSettings(new Customer(Customer.TYPE_SH, BasicInfoCache.getBasicInfo()));
            }
        }
        // Runs last, so the UI is created after settings exists.
        commonHelpUI=initialiseUI(mainFrame);
    }

    // Hook for toolkit subclasses, called when a connection is made
    public void customerConnectedNotice(ConnectionSettings cSettings) { }


    /**
     * A new ParameterHandler is created on every call. If this first fetch fails, the server-down
     * dialog is shown and the process exits with code 1. After an earlier success, a failed fetch
     * carries on with the failed handler. Errors from processParameters are printed, not thrown.
     */
    private void retrieveParametersFromServer(String codeBase) throws Exception {
        parameterHandler = new ParameterHandler(codeBase);
        boolean connected = parameterHandler.retrieveParametersFromServer();
        if (!connected && !managedToConnectOnce) {
            // The dialog is given getCodeBase(), not the trimmed codeBase argument.
            commonHelpUI.showServerDownDialog(getCodeBase());
            SafeSystem.exit(1, SafeSystem.SafeSystemIDs.COMMON_HELP_UTIL);
        } else {
            managedToConnectOnce = true;
        }
        try {
            System.out.println("[CommonHelpUtil] Processing parameters");
            processParameters();
            System.out.println("[CommonHelpUtil] Parameters all processed");
        } catch (Throwable t) {
            System.out.println("[CommonHelpUtil] Error while processing parameters: " + t);
            t.printStackTrace();
        }
    }

    /**
     * host, port and url are always refreshed from the subclass, even without a handler.
     * AUTOCONNECT is read first and connectnow after, so connectnow's on/off/optional word wins.
     * Only connectnow's parameters are passed to settings.parseAutoConnectInformation. Example:
     * "optional,name=Bob" sets autoconnect and optionalautoconnect, then parses "name=Bob" into
     * settings.
     */
    public void processParameters() {
        settings.host=getHost();
        settings.port=getPort();
        settings.url=getConnectURL();
        if (parameterHandler == null) return;

        String acon=parameterHandler.getParameter("AUTOCONNECT");
        if (acon!=null){
            // Only a leading "on," is stripped: "on,name=Ann" parses as "name=Ann", and any other
            // value is parsed whole.
            if (acon.startsWith("on,")) acon=acon.substring("on,".length());

            autoparams=ParamsParser.parseParams(acon);
            autoconnect=true;
        }

        settings.invitationID=getStringParameterNullIfEmpty("invite");
        settings.requestElevation=getStringParameterNullIfEmpty("requestelevation");
        // An absent or blank disableuac counts as true.
        settings.disableUAC= getBooleanParameter("disableuac", Boolean.TRUE);

		String cnow= parameterHandler.getParameter("connectnow");
		if (cnow!=null){
            System.out.println("[CommonHelpUtil] Found connect now parameter "+ cnow);
            cnow=cnow.trim();
            if (cnow.length()>0){
                // command is the first comma's index, or the length when there is none. For "off",
                // command is 3 and commandString is "off".
                int command=cnow.indexOf(',');
                if (command==-1) command=cnow.length();
                String commandString=cnow.substring(0,command);
                commandString=commandString.toLowerCase();
                // These are prefix tests, so "nope" or "offline" also turn it off. Any word not
                // starting with one of these or with "optional", such as "yes" or "1", turns it
                // on.
                if (commandString.startsWith("no") || commandString.startsWith("false") || commandString.startsWith("off")){ // no
                    System.out.println("[CommonHelpUtil] Connectnow is off");
                    autoconnect=false;
                    optionalautoconnect=false;
                }else if (commandString.startsWith("optional")){
                    System.out.println("[CommonHelpUtil] Connectnow is optional");
                    autoconnect=true;
                    optionalautoconnect=true;
                }else{ // true
                    System.out.println("[CommonHelpUtil] Connectnow is on");
                    autoconnect=true;
                    optionalautoconnect=false;
                }
                // Parameters follow only when a comma was found.
                if (command < cnow.length()) { // more than one word
                    cnow = cnow.substring(command + 1);  //should now be params
                    autoparams = ParamsParser.parseParams(cnow);
                    settings.parseAutoConnectInformation(autoparams);
                }
                if(settings.rescueSession && commonHelpUI!=null) { //hidden for rescue sessions
                    commonHelpUI.hideFrame();
                }

            }
		}        

        // Technician and group filters apply only to non-demo sessions.
        if (!sdemoConnection){
            settings.technicianFilter= getStringParameterNullIfEmpty("technician");
            settings.technicianGroupFilter= getStringParameterNullIfEmpty("techniciangroup");
        }

        Boolean result= getBooleanParameter("chat");
        // An absent or blank chat parameter leaves settings.chat unchanged.
        if (result!=null) settings.chat=result;

        String s= parameterHandler.getParameter("filetransfer");
          if (s!=null){ 
              s=s.toLowerCase().trim();
              // These are exact matches, unlike connectnow's prefix tests. A present but blank
              // value, or "nope", falls to the last branch and turns file transfer on.
              if (s.equals("no") || s.equals("off") || s.equals("false")){ // ftp forced off via settings
                  settings.ftp=false;
              }else if (s.equals("option") || s.equals("optional")){
                  ftpoptional=true;
                  settings.ftp=true;
              }else{ // ftp forced on via settings
                   settings.ftp=true;
              }
          }
          s = parameterHandler.getParameter("remotedesktop");
          // Same three-way rule as filetransfer: off words disable it, "option" or "optional"
          // enable it and mark it optional, and anything else enables it.
          if (s != null) {
              s = s.toLowerCase().trim();
              if (s.equals("no") || s.equals("off") || s.equals("false")) { // rdp forced off via settings
                  settings.rdp = false;
              } else if (s.equals("option") || s.equals("optional")) {
                  rdpoptional = true;
                  settings.rdp = true;
              } else { // rdp forced on via settings
                  settings.rdp = true;
              }
          }

          result = getBooleanParameter("password_required");
          if(result!=null) requirePassword = result;
    }

    /**
     * Returns the trimmed value, or null when the parameter is missing or only whitespace.
     */
    public String getStringParameterNullIfEmpty(String key){
        String s= parameterHandler.getParameter(key);
        if (s==null || s.trim().length()==0)
            return null;
        return s.trim();
    }
    /**
     * Tri-state result, so callers can keep the current setting on null. It is null when the value
     * is missing or blank, FALSE for "no", "off" or "false" in any case, and TRUE for any other
     * text.
     */
    private Boolean getBooleanParameter(String key){
        String s= parameterHandler.getParameter(key);
        if (s==null || s.trim().length()==0)
            return null;
        else{
            s=s.toLowerCase().trim();
            if (s.equals("no") || s.equals("off") || s.equals("false")){
                return Boolean.FALSE;
            }else{
                return Boolean.TRUE;
            }
        }
    }
    /**
     * Same rule as the tri-state version, but a missing or blank value gives defaultResult.
     */
    public boolean getBooleanParameter(String key, boolean defaultResult) {
        String s= parameterHandler.getParameter(key);
        if (s==null || s.trim().length()==0)
            return defaultResult;
        else{
            s=s.toLowerCase().trim();
            if (s.equals("no") || s.equals("off") || s.equals("false")){
                return false;
            }else{
                return true;
            }
        }
    }

    public void loadTranslations() throws Exception {
        loadTranslationsFrom(getCodeBase());
    }

    public void loadTranslationsFrom(String codebase) throws Exception {        
        codebase = codebase.substring(0, codebase.lastIndexOf('/') + 1);
        if(!codebase.endsWith("/")) codebase = codebase + "/";

        try {
            // This may exit the process if the server cannot be reached.
            retrieveParametersFromServer(codebase);
        } finally {
            // Translations load even when the parameter fetch throws; the exception still
            // propagates afterwards.
            Language.loadTranslations();
        }
        // A null bundle source is fatal to the caller and throws a plain Exception.
        if (Language.getBundleSource()==null) {
            System.out.println("[CommonHelpUtil] Language bundle source is null?");
            throw new Exception();
        }

        // Also download secondary translations from the remote server
        try {
            System.out.println("[CommonHelpUtil] About to call downloadSecondaryTranslations");
            Language.downloadSecondaryTranslations(codebase);
        } catch(Throwable t) {
            t.printStackTrace();
        }

        // The details form's fields, as the server's administrator set them
        try {
            // If the fetch or parse fails, detailFields keeps its previous value, which is null on
            // the first call.
            detailFields = CUIFieldRepository.fieldsFromXML(UrlFetch.grabAsUTF8(codebase + "details"));
        } catch(Throwable t) {
            t.printStackTrace();
        }
        // The server answers with no disclaimer (not found, or blank) when it is off
        try {
            // The URL carries the language ID, so the fetch comes after translations load.
            disclaimer = UrlFetch.grabAsUTF8(codebase + "disclaimer?language=" + Language.getLanguageID());
        } catch(Throwable t) {
            System.out.println("[CommonHelpUtil] No disclaimer (" + t + ")");
            disclaimer = null;
        }
    }

    /**
     * Does nothing when the file does not exist.
     */
    private void setExecutable(File targetDir, String filename)  {
        File targetFile = new File(targetDir, filename);
        if(targetFile.exists()) {
            PermissionsUtil.setExecutableForMe(targetFile);
        }
    }

    /**
     * Copies "elev_mac", or "elevatesh_mac" when that is absent, to the name MouseMover expects,
     * then makes the copy executable for all users. Any failure is printed, not thrown.
     */
    public static void initMacOSServiceInstaller() {
        if (!OS.isMacOS()) return;

        try {
            final File app = JWSystem.getAppFolder();
            final File oldInstaller = new File(app, "elev_mac");
            final File oldInstaller2 = new File(app,"elevatesh_mac");
            final File installerToPreserve = oldInstaller.exists()  ? oldInstaller : oldInstaller2;
            final File newInstaller = new File(app, MouseMover.getMacServiceInstallerFileName());

            FileUtil.copy(installerToPreserve, newInstaller);
            PermissionsUtil.setExecutableForAll(newInstaller);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Waits for the auxiliary download first. Each native helper is loaded in its own try so one
     * failure does not stop the rest, and every Throwable is caught and printed.
     */
    public void loadNativeLibraries(boolean isSupport) {
        try {
            AuxConfig.blockUntilAuxDownloaded();
            try {
                NativeWinUtils.getInstance();
            } catch(Throwable t) {
                System.out.println("[CommonHelp] \tLibrary Loader Failed (" + t.getMessage() + ")");
            }
            try {
                NativeScreenUtils.getInstance();
            } catch(Throwable t) {
                System.out.println("[CommonHelp] \tScreen Utility Failed (" + t.getMessage() + ")");
            }

            setExecutable(JWSystem.getAppFolder(),"elev_mac");
            initMacOSServiceInstaller();

            // Input hooks are installed only when the debugging flag is on and this is a support
            // session.
            if(CentralDebugging.ENABLE_NATIVE_HOOKS && isSupport) {
                setupInputCapture();
            }

            // Override native launcher in convenience utils
            File nativeLauncher = JWSystem.getNativeJavaLauncher();
            if(nativeLauncher!=null) {
                VMFork.overrideDefaultJavaExe(nativeLauncher.getAbsolutePath());
            }

            if(isSupport) {
                MouseMover.setLaunching(true);
                try {
                    mmovefailedCompletely = false;
                    mmoveRestrictedLaunched = false;

                    String classPath = System.getProperty("java.class.path");
                    String pathSeparator = File.pathSeparator;
                    String[] jarPaths = classPath.split(pathSeparator);

                    if (MouseMover.mouseMoverRequired()) {
                        System.out.println("[CommonHelp] Mouse utility required. ");

                        boolean isWin = OS.isWindows();
                        // Elevation is tried only on Windows, and only when settings ask for it.
                        boolean launchElevated = isWin && settings.shouldElevateMouseMover();
                        try {
                            // The non-elevated case throws on purpose so it shares the fallback
                            // below. So outside Windows a required mouse utility always starts
                            // unelevated, with mmoveRestrictedLaunched set to true. The Connector
                            // reports that flag only on Windows.
                            if (!launchElevated) {
                                throw new Throwable("MouseMover elevation not requested");
                            }
                            // A rescue session passes false as the last argument.
                            MouseMover.getInstance(jarPaths, true, !settings.rescueSession);
                        } catch (Throwable t) {
                            if (launchElevated) {
                                System.out.println("[CommonHelpUtil] Mouse mover startup failed. Requesting unelevated instance.");
                                t.printStackTrace();
                            }
                            MouseMover.getInstance(jarPaths, true, false);
                            mmoveRestrictedLaunched = true;
                        }
                    } else {
                        // When no mouse utility is needed now, the jar paths are kept for a later
                        // launch.
                        MouseMover.setPathsForFutureUse(jarPaths);
                    }

                } catch (Throwable t) {
                    // Reached when the unelevated fallback also fails, or when reading the class
                    // path throws.
                    mmovefailedCompletely = true;
                    t.printStackTrace();
                } finally {
                    // Launching is cleared whether or not the start succeeded.
                    MouseMover.setLaunching(false);
                }

            }

        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Windows only; nothing is installed when JWNativeAPI has no instance. Each hook runs in its
     * own daemon thread, so this method returns at once and the hook threads do not keep the JVM
     * alive.
     */
    private void setupInputCapture() {
        if (OS.isWindows()) {
            System.out.println("[CommonHelpUtil] Setting up keyboard capture hook");

            if(JWNativeAPI.getInstance() != null) {
                ThreadUtils.runInDaemonThread("KeyboardHook", () -> {
                    System.out.println("[CommonHelpUtil] Loading keyboard hook.");
                    ((NativeWinKeyboardControl)NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE)).installKeyboardHookAndBlockThread(null);
                });
                ThreadUtils.runInDaemonThread("MouseHook", () -> {
                    System.out.println("[CommonHelpUtil] Loading mouse hook.");
                    ((NativeWinMouseObserver) NativeMouseObservation.getInstance()).installMouseHook();
                });
            }
        } else {
            System.out.println("[CommonHelpUtil] Cannot set up keyboard capture hook as NativeUtils was not initialised.");
        }
    }


    /**
     * Starts the customer side once translations and parameters are loaded. With connectnow or
     * AUTOCONNECT (not optional) the session starts at once with the details the parameters gave;
     * otherwise the customer accepts the server's disclaimer, when it has one, then fills in the
     * details form, and accepting that starts the session.
     */
    public void startCustomer() {
        // Set before any branch; detailsRejected clears it again.
        started=true;
        if (autoconnect && !optionalautoconnect) {
            Customer customer=settings.getCustomer();
            // Builds one pair per customer detail key, taking value i for key i. A null customer
            // gives no pairs, which detailsAccepted replaces with the OS user name.
            String[] keys=customer==null ? null : customer.getDetailsKeys();
            String[] values=customer==null ? null : customer.getDetailsValues();
            ResultPair[] results=new ResultPair[keys==null ? 0 : keys.length];
            for (int i=0; i<results.length; i++) results[i]=new ResultPair(keys[i], values[i]);
            // Uses the queue password that processParameters parsed into settings.
            detailsAccepted(results, settings.queuePassword);
        } else if (disclaimer != null && disclaimer.trim().length() > 0) {
            new DisclaimerPanelGlassDialog(Language.getBundle(), mainFrame, this, disclaimer, new JPanel());
        } else {
            disclaimerAccepted();
        }
    }

    /**
     * The details dialog reports back through detailsAccepted or detailsRejected on this object.
     */
    public void disclaimerAccepted() {
        new DetailsPanelGlassDialog(Language.getBundle(), mainFrame, this, detailFields, requirePassword, settings);
    }

    /**
     * Rejecting the disclaimer is handled the same as cancelling the details form.
     */
    public void disclaimerRejected() {
        detailsRejected();
    }

    public void detailsRejected() {
        System.out.println("[CommonHelpUtil] Customer cancelled the details form");
        started=false;
    }

    /**
     * Each value must be non-null and is cut to 500 characters, so a 620-character entry keeps its
     * first 500. No pairs at all becomes one pair with key "" and the OS user name. An empty first
     * value is also replaced by that name. Each call starts a new Connector.
     */
    public void detailsAccepted(ResultPair[] results, String queuePassword) {
        for(ResultPair result: results) {   //length check
            String value = result.getValue();
            if(value.length() > 500) {
                value = value.substring(0, 500);
            }
            result.setValue(value);
        }
        if (results.length==0) results =new ResultPair[]{new ResultPair("", System.getProperty("user.name"))};
        if (results[0].getValue().length()==0)  results[0].setValue(System.getProperty("user.name"));

        settings.setCollectedDetails(results);
        settings.queuePassword=queuePassword;
        new Connector(settings).start();
    }



    // Runnable that manages the actual connection
    protected class Connector extends Thread implements RemoteSupportReconnectListener {

        private final ConnectionSettings settings;
        private MobileCustomerSession mobSession;

        Connector(ConnectionSettings settings) {
            this.settings=settings;
        }

        public void run() {

            System.out.println("[CommonHelpUtil] commonHelpUI appears to be null?");

            if (!mobileConnection) {
                commonHelpUI.startConnector(sdemoConnection,this);
            }

            if (!mobileConnection && (settings.url==null || settings.url.length()==0)) {
                settings.url= SHJWUtil.getUpdateURLProtocol()+"://"+ settings.host+":"+ settings.port+"/technician";
            }
            System.out.println("[CommonHelp] Attempting to establish remote session to '" + settings.url + "'");
            // Both are static, so they apply to every SimpleDesktopServer in this JVM.
            SimpleDesktopServer.callback_only = true;
            SimpleDesktopServer.callback_via_proxy_server = true;

            SDesktopServerController con;
            System.out.println("[CommonHelp] Creating customer controller...");
            // Under the test harness, a testing controller is used and given to a
            // SessionTestControl.
            if (Testing.amTesting()) {
                SDesktopServerControllerTesting obj = new SDesktopServerControllerTesting();
                con = obj;
                new SessionTestControl("App_Session", "Support Session", obj);
            } else
                con = new SDesktopServerController();

            controller=con;
            // Registered so that cleanup() can disconnect it later.
            registerForCleanup(con);

            System.out.println("[CommonHelp] Initialising customer console...");

            // setNoChat is called before initialiseConnection.
            if(!settings.chat) commonHelpUI.setNoChat();
            commonHelpUI.initialiseConnection(con, settings.getCustomer());

            // A mouse utility problem is reported to the controller only on Windows.
            con.setMouseMoverFailed(OS.isWindows() && (mmovefailedCompletely || mmoveRestrictedLaunched));
            con.setSimpleDemoConnection(sdemoConnection);
            con.setMobileCustomerSession(mobSession);

            // The subclass hook runs here, before the callback connection is requested and
            // whatever its outcome.
            notifyUserConnected(settings);

            // Under the test harness, control goes to the harness's controller when it has one
            String deferTo = Testing.amTesting() ? JWLaunchProperties.getProperty(Testing.INFO_CUST_DEFER) : "";
            // deferTo is "" outside testing, so sharing never happens then.
            if (deferTo.length() > 0) {
                try {
                    JWTestControl.shareJWT(CommonHelpUtil.this, deferTo, TestUtils.TESTCONTROL_PORT);
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
            if (JWTestControl.amDeferred())
                JWTesting.reportSuccess("Remote Support Customer Join Queue");

            ServerUserInterfaceFetcher guiFetcher = null;
			// The lambda fetches the UI's server interface only when it is called.
			guiFetcher = () -> commonHelpUI.getServerUserInterface();

            // The requested details are the form fields, which may be null if the details fetch
            // failed.
            settings.setRequestedDetails(detailFields);
            System.out.println("[CommonHelp] Starting remote session to '" + settings.url + "'");

            // True means the session started. False is shown as a bad queue password, and
            // startTimer runs either way.
            if (ServerNoGUI.requestCallbackConnection(con, guiFetcher, sdemoConnection, settings, initStatusListener())) {
                if (JWTestControl.amDeferred())
                    JWTesting.reportSuccess("Remote Support Customer In Session");
                if(commonHelpUI!=null) commonHelpUI.setConnected();
            }else{
                if(commonHelpUI!=null) commonHelpUI.showBadQueuePasswordError(getCodeBase());
            }

            commonHelpUI.startTimer();
        }

        private void notifyUserConnected(ConnectionSettings cSettings) {
            customerConnectedNotice(cSettings);
        }
    }

    /**
     * Has no methods; the Connector implements it so it can be passed to startConnector.
     */
    public static interface RemoteSupportReconnectListener {
    }

    // For toolkit subclasses to access
    protected NodeLinkStatusListener initStatusListener() {
        // Returns null when there is no UI.
        if(commonHelpUI!=null){
            return commonHelpUI.getStatusListener();
        }else{
            return null;
        }
    }

    /**
     * The name this app gives the test harness.
     */
    public String getTestableAppName() {
        return TestUtils.APP_RS_CUST;
    }

    /**
     * The harness sends a customer no commands of its own.
     */
    public void call(String command, Message m) throws IOException {
        System.out.println("[CommonHelpUtil] Test command " + command);
    }

    /**
     * Reports the failure, then exits with code 1 even if the report itself throws.
     */
    public void testControlConnectionFailed() {
        System.out.println("[Testing] JWTestControl connection failed, exiting");
        try {
            JWTesting.reportFail("JWTestControl connection failed to Customer", "");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(1);
    }

    /**
     * Gets one controller for each Connector run.
     */
    private final ArrayList<Object> cleanup=new ArrayList<Object>();
    private void registerForCleanup(Object o){
        cleanup.add(o);
    }

    /**
     * Ends every session this toolkit started.
     */
    public void cleanup() {
        // Only SDesktopServerController entries are acted on; each is disconnected with true.
        for (Object o : cleanup) {
            if (o instanceof SDesktopServerController) ((SDesktopServerController) o).disconnect(true);
        }
    }
    public boolean requestWindowClose() {
        // False when there is no UI.
        return (commonHelpUI!=null && commonHelpUI.requestWindowClose());
    }
}
