/*
 * Holds the settings for one proxy connection as public mutable fields, which are mostly filled by
 * the static factory getProxyConnectSettingsForTechHelpUI. The no-argument factory first checks,
 * under DortaNix only, for a non-empty "launchapi" property or a requested URL. If either is
 * present, it builds a TechLaunchAPI and has TechLaunchAPIResolver push its derived values into
 * DortaNix's dynamic launch properties. It then creates a new TechHelpUIArguments and passes it to
 * the one-argument overload, which copies its values field by field. That overload also changes
 * process-wide proxy system properties and ProxyOverride's static fields when a proxy host is
 * given, so its effects outlast the returned object.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.properties.DesiredWindowBounds;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.util.PasswordSpecification;
import com.syrorio.shelp.util.ProxyOverride;
import com.jw.SHJWUtil;

import java.net.MalformedURLException;

import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;

/**
 * This class specifies settings about a proxy connect.
 */
public class ProxyConnectSettings {
	public String host;
	public int port;
	public TechCredentials credentials;
	public String customerOrMachineID;
	public String directMachineByFilter;
	public String directCustomerByFilter;
	public String techname; //Tech name
	
	public boolean isMachine = false; //Is this a connect to a machine? Or a customer?
	public boolean retry = false;
	public boolean requestAccess = false;
	public long requestAccessTimeout = 0;
	public String requestAccessMessage;
	public PasswordSpecification pspec;
	
	public String requestedWindowsSessionID = null;
	
	/**
	 * These default to "" rather than null, and the factory maps null arguments back to "", so
	 * callers and toString see "" when there is no pre-connected session.
	 */
	public String preconnectedSessionID = "";
	public String preconnectedConnectionID = "";

	public int initialMode = 0;
	public boolean shouldRequestControl = false;
	
	//desired bounds for the created client window
	public DesiredWindowBounds desiredWindowBounds = null;
	
	public boolean amReconnecting = false; //Am I reconnecting after a disconnect?
	public boolean isMobile = false;
	
	public boolean useCachedTranslations = true;
	
	public String appTunnelHostname = null; //Hostname to use to tunnel application connections through (or null if not set)
	
	public int appTunnelPort;

	public boolean useTabbedSessions;

	public boolean canRemotePrint;
	
	@Override
	public String toString() {
		String buffer =
				  "[ProxyConnect] Connecting to " + host + " on " + port + " as user " + credentials.getUsername()
				+ "\n[ProxyConnect] ConnectID: " + customerOrMachineID + " (" + isMachine + ")(m=" + directMachineByFilter + " c=" + directCustomerByFilter + ")"
				+ "\n[ProxyConnect] PreConnectIDs: " + preconnectedSessionID + "/" + preconnectedConnectionID;
		return buffer;
	}
	
	/**
	 * Uses the current launchproperties to get the content of a ProxyConnectSettings object
	 */
	public static ProxyConnectSettings getProxyConnectSettingsForTechHelpUI() throws MalformedURLException {
		boolean isLaunchAPI = false;
		String url = null;
		// Launch properties and the requested URL are read only when running under DortaNix.
		// Otherwise isLaunchAPI stays false and url stays null, so the launch API step below is
		// skipped.
		if (JWLaunchProperties.isDortaNixSetup()) {
			// Any non-empty "launchapi" value turns on launch-API mode; the value itself is not
			// otherwise inspected here.
			isLaunchAPI = JWLaunchProperties.getProperty("launchapi").length() > 0;

			if (OS.isWindows()) {
				url = JWWindowsOS.getRequestedURL();
			} else if (OS.isMacOS()) {
				url = JWMacOS.getRequestedURL();
			}
		}
		
		System.out.println("[TechHelpUI] Requested URL is " + url + " and launch API is " + isLaunchAPI);

		// Either condition is enough: a non-empty requested URL triggers the launch API path even
		// without a "launchapi" property, and the reverse also holds.
		if (isLaunchAPI || (url != null && url.length() > 0)) {
			//Launch API time
			System.out.println("[TechHelpUI] TechLaunchAPI args are being passed in");
			TechLaunchAPI launchapi = new TechLaunchAPI(JWLaunchProperties.getAsProperties(), url);
			
			System.out.println("[TechHelpUI] Built TechLaunchAPI, resolving into TechHelpUIArguments");
			// This runs before the TechHelpUIArguments below is created, pushing the API's
			// arguments into DortaNix's dynamic launch properties.
			TechLaunchAPIResolver.resolveIntoLaunchProps(launchapi);
			System.out.println("[TechHelpUI] TechHelpUIArguments set");
		}
		TechHelpUIArguments arguments = new TechHelpUIArguments();
		
		return getProxyConnectSettingsForTechHelpUI(arguments);
	}
	

	/**
	 * Uses the given launch arguments to produce a ProxyConnectSettings object
	 * @param arguments to parse
	 */
	public static ProxyConnectSettings getProxyConnectSettingsForTechHelpUI(TechHelpUIArguments arguments) {
		ProxyConnectSettings settings = new ProxyConnectSettings();
		settings.preconnectedSessionID = arguments.getPreConnectedSessionID();
		if (settings.preconnectedSessionID == null) {
			settings.preconnectedSessionID = "";
		}
		
		settings.preconnectedConnectionID = arguments.getPreConnectedConnectionID();
		if (settings.preconnectedConnectionID == null) {
			settings.preconnectedConnectionID = "";
		}
		
		settings.retry = arguments.isSHRetry();
		settings.initialMode = arguments.getInitialSessionType();
		settings.requestAccess = arguments.isRequestAccess();
		settings.requestAccessTimeout = arguments.getRequestAccessTimeout();
		settings.requestAccessMessage = arguments.getRequestAccessMessage();

		settings.shouldRequestControl = arguments.isViewOnly();

		settings.desiredWindowBounds = arguments.getWindowBounds();
		
		settings.useTabbedSessions = arguments.useTabbedSessions();
		
		settings.requestedWindowsSessionID = arguments.getRequestedWindowsSessionID();
		
		settings.isMachine = arguments.isMachine();
		// pspec is created only when a machine password is supplied; otherwise it keeps its
		// default null.
		String machinePassword = arguments.getMachinePassword();
		if (machinePassword != null)
		{
			settings.pspec = new PasswordSpecification();
			settings.pspec.setPassword(machinePassword);
		}
		
		settings.host = arguments.getHost();
		settings.port = arguments.getPort();

		// After the factory runs, credentials is always non-null and wraps the username, password
		// and session token exactly as the arguments return them.
		settings.credentials = new TechCredentials(arguments.getUsername(), arguments.getPassword(), arguments.getSessionToken());
		settings.customerOrMachineID = arguments.getConnectCustomerOrMachineID();
		
		settings.directCustomerByFilter = arguments.getCustomerFilter();
		settings.directMachineByFilter = arguments.getMachineFilter();
		
		settings.appTunnelHostname = arguments.getPortForwardHostname();
		settings.appTunnelPort = arguments.getPortForwardPort();
		
		settings.techname = arguments.getTechName();
		
		String proxyhost = arguments.getProxyHost(), proxyport = arguments.getProxyPort();
		// When a proxy host is supplied, this sets the http, https and unprefixed proxy system
		// properties for the whole JVM and records the pair in ProxyOverride's static fields.
		// These remain set after the method returns and apply to later connections that use the
		// default proxy properties.
		if (proxyhost != null) {
			System.out.println("[ProxyConnectSettings] Setting HTTP proxy to " + proxyhost + ":" + proxyport);
			System.out.println("Setting HTTP proxy port to " + proxyport);
			System.setProperty("http.proxySet", "true");
			
			System.setProperty("http.proxyHost", proxyhost);
			System.setProperty("http.proxyPort", proxyport);
			
			System.setProperty("https.proxyHost", proxyhost);
			System.setProperty("https.proxyPort", proxyport);
			
			// An empty nonProxyHosts list means no host bypasses the proxy.
			System.setProperty("http.nonProxyHosts", "");
			

			System.setProperty("proxySet", "true");
			System.setProperty("proxyHost", proxyhost);
			System.setProperty("proxyPort", proxyport);
			
			//enable override proxy
			ProxyOverride.PROXY_HOST = proxyhost;
			ProxyOverride.PROXY_PORT = proxyport;
		}
		
		settings.useCachedTranslations = arguments.isUseCachedTranslations();
		return settings;
	}
	
	public String getUsername() {
		// Returns null instead of throwing when no credentials have been assigned.
		if (credentials == null) {
			return null;
		}
		
		return credentials.getUsername();
	}

	public String getCodeBaseURL() {
		return SHJWUtil.getUpdateURLProtocol() + "://" + host + ":" + port;
	}
}
