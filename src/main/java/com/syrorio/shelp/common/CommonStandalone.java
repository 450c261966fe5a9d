package com.syrorio.shelp.common;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.util.MainWindow;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.shelp.util.UIUtils;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.jw.SHJWUtil;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;
import utils.progtools.net.URLParser;
import utils.swing.customlaf.QuaneVikFrame;

/**
 * Abstract class to allow us to consolidate standalone functionality.
 * Classes that extend this should create the appropriate help UI for that client,
 * so we can centralize functionality for the settings object, command line arguments, etc.
 *
 * When possible, centralize common functionality with $(file CommonHelp)
 *
 */

public abstract class CommonStandalone
{
	/** Stores the main frame of the application. */
	protected JFrame mainFrame;
	
	/** Settings you can get in a normal startup */
	
	/** The hostname of the server to connect to. */
	protected String connectHostname;
	
	/** Modified by processParameters. */
	protected int connectPort;
	
	protected StandaloneHelpUtil helpUtil;
	
	/** Stores the "please wait" dialog that appears at first, if used. */
	private PleaseWaitDialog pleaseWaitDialog;
	
	/**
	   Constructor
	*/
	public CommonStandalone(String debugDir) 
	{
		// Each startup step sits in its own try/catch so that a failure in one does not stop the
		// rest of the constructor.
		try { 
			CentralDebugging.setOptionalDebugDir( JWSystem.getAllAppVersionsSharedFolder() );
		} catch( Throwable t ){
			t.printStackTrace();
		}
		
		
		// in case of any debug parameters being set
		try {
			// start by looking for debugging parameters
			CentralDebugging.loadDebugSettings( debugDir, true );
		} catch( Throwable e ) {};
		
		// set windows appID
		try {
			// The app ID is set only on Windows Vista or above, and only when the "windows_app_id"
			// launch property is non-empty.
			if( OS.isWindowsVistaOrAbove() )
			{
				String id = JWLaunchProperties.getProperty( "windows_app_id" );
				
				if( id !=null && id.length() > 0 ) {
					System.out.println("[CommonStandalone] Setting app ID to "+id );
					JWWindowsOS windowsOS = new JWWindowsOS();
					windowsOS.setWindowsAppID(id);
				}
			}
		} catch( Throwable t ){
			t.printStackTrace();
		}
		
		// collect a bit of entropy to start
		TimedEntropyWrap.startup();
		
		FixedByteBuffer.injectIntoStdout();
		
		// set the look and feel
		QuaneVikFrame.setLnf();
		
		// process the parameters
		processParameters();
	}
	
	/** Idiom: true if one of the installer arguments is either "/S" or "silent" */
	protected static boolean isSilentInstall( String args[] )
	{
		// Each argument must equal "silent" or "/S" as a whole, ignoring case, so "/s" and
		// "SILENT" also match.
		for( String arg: args )
			if( arg.equalsIgnoreCase("silent") || arg.equalsIgnoreCase("/S"))
				return true;
		
		return false;
	}
	
	/**
	  Return the name of the main program.
	*/
	protected String getTitle(){ return null; }
	
	/**
	  Gets the optional frame width that was set as a jwlaunchproperty. 
	  If not present or not parsable, it returns the defaultWidth argument.
	
	  Args: defaultWidth - initial window width
	*/
	protected int getDesiredWidth(int defaultWidth)
	{
		// Only a non-numeric value falls back to the default; zero or negative numbers are
		// returned as given.
		try {
			String desiredWidth = JWSystem.getAppLaunchProperty( "width" );
			if( desiredWidth != null )
				return Integer.parseInt(desiredWidth);
			else
				return defaultWidth;
		} catch( NumberFormatException e ){
			return defaultWidth;
		}
	}
	
	/**
	 * Same rules as getDesiredWidth, using the "height" launch property.
	 */
	protected int getDesiredHeight(int defaultHeight)
	{
		try {
			String desiredHeight = JWSystem.getAppLaunchProperty( "height" );
    		if( desiredHeight != null )
    			return Integer.parseInt(desiredHeight);
    		else
    			return defaultHeight;
		} catch( NumberFormatException e ){
			return defaultHeight;
		}
	}
	
	
	/**
	*  Delegates to initFrame().
	*/
	public void initWithoutFrame()
	{
		initFrame();
	}
	
	/**
	* Creates a frame, attaches a window listener to it, creates a helpUtil variable so we have a settings file somewhere.
	*
	* @return the frame that you created.
	*/
	public JFrame initFrame()
	{
		// In a server JVM no frame is created, so mainFrame stays null and this method returns
		// null.
		if( ServerManagement.isServerJVM() )
			System.out.println("[CommonStandalone] Initing without frame (mobile customer)");
		else{
			// Both setSize overloads re-centre the frame on screen after every resize.
			mainFrame = new QuaneVikFrame(){
				public void setSize( int w, int h ){
					super.setSize(w,h);
					
					setLocationRelativeTo(null);
				}
				public void setSize( Dimension d ){
					super.setSize(d);
					
					setLocationRelativeTo(null);
				}

			};
			
			// closing is handled by the window listener below
			mainFrame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
			mainFrame.addWindowListener( new WindowAdapter()
			{
				public void windowClosing( WindowEvent e )
				{
					quit();
				}
			});
			
			MainWindow.setImageListUsingReflection(mainFrame);
		}
		
		// create the helpUtil - necessary so the languages and settings are loaded and set.
		helpUtil = new StandaloneHelpUtil(mainFrame);
		
		return mainFrame;
	}
	
	/**
	 * Asks canClose first; when allowed, disconnects and exits. Returns false when the user kept
	 * the window open.
	 */
	public boolean quit()
	{
		// ask the user if they want to exit
		boolean canClose = canClose();
		
		// Because the close operation is DO_NOTHING_ON_CLOSE, returning here keeps the
		// window open.
		if( !canClose )
			return false;
		
		System.out.println("[CommonStandalone] Detected closing. Cleaning up.");
		
		mainFrame.setVisible(false);
		
		// The finally block means the process exits with status 0 even if disconnect
		// throws.
		try {
			System.out.println("[CommonStandalone] Disconnecting.");
			helpUtil.controller.disconnect(true);
		} finally {
			System.out.println("[CommonStandalone] Exiting.");
			System.exit(0);
		}
		return true;
	}
	
	/** True for the technician console, which has no customer session of its own. */
	public boolean isTechnicianConsole()
	{
		return false;
	}
	
	/**
	 * Creates the window parts the customer session uses (see CommonHelpUIInterface), or null when
	 * this app has none.
	 */
	public abstract CommonHelpUIInterface initialiseHelpUI(JFrame rpc, boolean sdemoConnection, boolean isRescueSession);
	
	/**
	 * By default closing is always allowed. Subclasses can override this to ask the user first.
	 */
	protected boolean canClose()
	{
		return true;
	}
	
	/**
	 * Try to load translations from the server. This generally works and returns true, unless the state of the network is such that it doesn't,
	 * in which case it returns false.
	 * 
	 * @return true - success, false - failure
	 */
	protected boolean tryLoadTranslations()
	{
		try {
			System.out.println("[CommonStandalone] Trying to load translations...");
				
			helpUtil.loadTranslations();
			
			// This runs after loadTranslations, so an overriding getTitle can use translated text.
			if( mainFrame != null )
				mainFrame.setTitle( getTitle() );
			
			
			return true;
		} catch( Exception ex ){
			// Any Exception counts as a failure, and the caller retries.
			System.out.println("[CommonStandalone] Unable to load translations: "+ex.getMessage()+"("+ex.getClass().getName()+")" );
			return false;
		}
		
	}
	
	/**
	 * Get the update_url from the jwlaunchproperties, and grab the two settings we need (connectHostname and connectPort)
	 * to put them into the member variables.
	 */
	private void loadConnectionSettingsFromJW()
	{
		// get the update url from the jw launch properties
		String updateURL = JWSystem.getAppLaunchProperty("update_url" );
		
		// process the server url from that update url
		getServerUrlFromUpdateUrl( updateURL );
	}
	
	/**
	 * show a dialog telling the user that we can't connect to the server.
	 */
	protected abstract MatchedVersionServerUnavailableDialog showUnavailableDialog();
	
	/**
	  Connects to the server by loading translations, retrying until it succeeds or the user exits,
	  then starts the branding download and loads native libraries.
	
	  launchMouseMover arg is passed along to helpUtil.loadNativeLibraries
	*/
	protected void establishConnectionToServer( boolean launchMouseMover )
	{
		System.out.println("[CommonStandalone] Trying to connect to server...");
		
		// Connection settings are read again before every attempt.
		loadConnectionSettingsFromJW();
		boolean success = tryLoadTranslations();
		// There is no retry limit. The loop ends only on success or when the user chooses exit,
		// which ends the process with status 1.
		while( !success )
		{
			// we have difficulty loading translations from the server. bring up a dialog
			// so that the user knows what's happening.
			MatchedVersionServerUnavailableDialog dialog = showUnavailableDialog();
			
			if( dialog.isExit() )
				System.exit(1);
				
			// maybe the user entered a port or hostname, so reload the connection settings, and try again.
			loadConnectionSettingsFromJW();
			success = tryLoadTranslations();
		}
		
		translationsLoaded();
		
		// try to load custom images and prefs from the server
		try {
		
			// A branding failure is logged and ignored. The URL has the same form as
			// StandaloneHelpUtil.getCodeBase.
			ClientBranding.startBrandingDownload( SHJWUtil.getUpdateURLProtocol()+"://"+connectHostname+":"+connectPort+"/" );
		}
		catch( Throwable t )
			{
			System.out.println("[CommonHelp] Unable to load branding from server "+t.getMessage());

			}

		// load native libraries
		helpUtil.loadNativeLibraries( launchMouseMover );
		
		// translate JOptionPane
		UIUtils.initJOptionPaneTranslations();		
	}
	
	/** Separated from other function so that subclass could call something */
	protected void translationsLoaded(){}
	
	
	/**
	 * 	Process startup parameters that may have been passed in.
	 */
	protected void processParameters()
	{

		System.out.println("[CommonStandalone] Printing out all parameters");
		// print out all parameters at the very beginning
		for (int i=0; i<SHParameters.getAllParameters().length; i++) {
			
			String propertyKey = SHParameters.getAllParameters()[i];
			String propertyResult = JWSystem.getAppLaunchProperty(propertyKey);
			
			// print out the property result if one exists
			if( propertyResult != null && propertyResult.length() >0)
			{
				// if it's a password, mask the value
				if( propertyKey == null || !propertyKey.toLowerCase().contains("password") )
					System.out.println("[CommonStandalone] Parameter "+propertyKey+ " = "+propertyResult);
				else
					System.out.println("[CommonStandalone] Parameter "+propertyKey+ " = ********");
				
			}
		
		}

		// If update_url is missing, contains() throws. The catch leaves connectHostname null and
		// connectPort 0.
		String updateURL = JWSystem.getAppLaunchProperty("update_url" );
		try {
			getServerUrlFromUpdateUrl( updateURL );
		} catch( Throwable t ){ t.printStackTrace(); };
		
		System.out.println("[CommonStandalone] Startup Hostname="+connectHostname+" Port="+connectPort );
    }

    private void getServerUrlFromUpdateUrl( String updateURL ) {
        // When the update URL carries the not-set-up marker, the whole text is kept as the
        // hostname, with fixed port 8008.
        if( updateURL.contains("JWLaunchProperties not set up") ){
            connectHostname = updateURL;
            connectPort = 8008;
        }else {
            URLParser parser = new URLParser( updateURL );
            connectHostname = parser.getHostname();
            connectPort = parser.getPort( true );
        }
    }

	/**
		Returns true if the URL is an IP address.
	*/
	private static boolean isIP( String[] ip )
	{
		// Only the first four parts are checked. Each must parse as an integer from 0 to 256. A
		// non-number, or fewer than four parts, gives false.
		for( int i=0; i<4; i++ )
		{
			try {
				int ipNumber = Integer.parseInt( ip[i].trim() );
				if( ipNumber > 256 ||
					ipNumber < 0)
					return false;
			} catch( Exception ex ){
				return false;
			}
		}
		
		return true;
	}
	
	
	public static String[] parseCrazyURL( String crazyURL )
	{
		if( crazyURL == null || crazyURL.trim().length() == 0 )
			return null;
		
		// remove leading "-" if present
		if( crazyURL.startsWith("-"))
			crazyURL = crazyURL.substring(1);
		
		// remove "(" "[" stuff and everything after it
		int bracketIndex = crazyURL.indexOf('(');
		if( bracketIndex != -1 )
		{
			crazyURL = crazyURL.substring(0,bracketIndex);
			crazyURL = crazyURL.trim();
		}
		
		bracketIndex = crazyURL.indexOf('[');
		if( bracketIndex != -1 )
		{
			crazyURL = crazyURL.substring(0,bracketIndex);
			crazyURL = crazyURL.trim();
		}
		
		// replace ","s with "."s and ";"s with ":"s, then turn all ":"s and "."s into "/"s
		crazyURL = crazyURL.replace( ',', '.' );
		crazyURL = crazyURL.replace( ';', ':' );
		// ',' and ';' are mapped first, so all four separators end up as '/'.
		crazyURL = crazyURL.replace( ':', '/' );
		crazyURL = crazyURL.replace( '.', '/' );
		
		// eat away at any leading and trailing "/"
		while( crazyURL.startsWith("/"))
			crazyURL = crazyURL.substring(1);
			
		while( crazyURL.endsWith("/"))
			crazyURL = crazyURL.substring(0,crazyURL.length()-1);
			
			
		// Leading and trailing '/' were removed above. Input that is empty at this point still
		// yields one empty part, giving {"", "80"}.
		String[] tmp = crazyURL.split("\\/");
		
		// get host and port
		String host = "";
		String port = "";
		
		// if this is a pure ip address then just return the whole raw thing with port 80
		if( tmp.length == 4 )
		{
			boolean isIP = isIP( tmp );
			if( isIP )
				return new String[]{ tmp[0]+"."+tmp[1]+"."+tmp[2]+"."+tmp[3], "80" };
		}
		
		// see if last bit is a number. If not, make this a "80" port
		
		String possiblePort = tmp[tmp.length-1].trim();
		boolean defaultPort = true;
		
		try{
			Integer.parseInt( possiblePort );
			defaultPort = false;
		} catch( Exception ex ){
			defaultPort = true;
		}
		
		// Without a numeric last part, "80" is appended so the last element is always the port.
		if( defaultPort )
		{
			String[] tmp2 = new String[tmp.length+1];
			System.arraycopy( tmp, 0, tmp2, 0, tmp.length );
			tmp2[tmp.length] = "80";
			tmp = tmp2;
		}
		
		
		// Every part except the last is joined with '.' to form the host.
		for( int i=0; i<tmp.length; i++ )
		{
			tmp[i] = tmp[i].trim();
			
			// if first bit, then it's the host
			if( i == 0 ){
				host = tmp[i];
			} else if( i < tmp.length - 1 ){
				host += "."+tmp[i];
			} else {
				port = tmp[i];
			}
			
		}
		
		return new String[]{ host, port };
	}
	
	
	/**
	 * Reads the outer connectHostname and connectPort live, so later reloads of the connection
	 * settings are seen here.
	 */
	public class StandaloneHelpUtil extends CommonHelpUtil
	{
		public StandaloneHelpUtil(JFrame rpc){
			super(rpc,false,isTechnicianConsole());
		}
		
		protected CommonHelpUIInterface initialiseUI(JFrame rpc){
			return initialiseHelpUI(rpc, false, settings.rescueSession);
		}
		
		public String getHost(){
			if( connectHostname==null )
				return null;
			
			return connectHostname;
		}
		
		public int getPort(){
			// An unset port (0) or a negative port is reported as -1.
			if( connectPort <=0 )
				return -1;
			
			return connectPort;
		}
		
		
		public String getCodeBase()
		{
			// Returns null whenever the host or port is missing.
			if( getHost()==null || getPort() == -1 )
				return null;
			
			return SHJWUtil.getUpdateURLProtocol() + "://"+getHost()+":"+getPort()+"/";
		}
		
		public String getConnectURL()
		{
			if( getHost()==null || getPort() == -1 )
				return null;
			
			return getHost()+":"+getPort();
		}
		
		public String getDemoName(){
			return null;
		}
		
		public Customer getDemoCustomerType(){
			return null;
		}
		
		public boolean hasStarted(){
			return started;
		}
	}
	

	
	
	
	
}
