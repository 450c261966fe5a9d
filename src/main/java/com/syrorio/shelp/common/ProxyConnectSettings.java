/*
 * Holds everything needed to open a technician connection: target host and port, credentials, who
 * to connect to, access-request options and window preferences. The no-argument factory first
 * reads the launch properties and, on Windows or macOS, a requested URL. If either is present, it
 * resolves them through TechLaunchAPI and TechLaunchAPIResolver, then builds a fresh
 * TechHelpUIArguments and passes it to the overload. The overload copies each argument into a new
 * settings object. As side effects it also changes process-wide state: ClientManagement flags for
 * machine connections, and the JVM and ProxyOverride proxy values when a proxy host is given.
 */
package com.syrorio.shelp.common;

import com.syrorio.ClientManagement;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.util.PasswordSpecification;
import com.syrorio.shelp.util.ProxyOverride;

import java.net.MalformedURLException;

import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;

/**
 * Holds settings for how the ProxyConnect class should behave
 */
public class ProxyConnectSettings {
    public String host;
    public int port;
    public TechCredentials credentials;
    public String customerOrMachineID;
    public String directMachineByFilter;
    public String directCustomerByFilter;
    public String techname;
    public boolean isMachine = false;
    public boolean retry = false;
    public boolean requestAccess = false;
    public long requestAccessTimeout = 0;
    public PasswordSpecification pspec;
    public String preconnectedID;
    public String requestedWindowsSessionID = null;
    public int initialMode = 0;
    public boolean shouldRequestControl = false;
    public WindowBoundsUtil.DesiredWindowBounds desiredWindowBounds = null;
    public boolean amReconnecting = false;
    public boolean isMobile = false;
    public boolean useCachedTranslations = true;
    public String appTunnelHostname = null;
    public int appTunnelPort;
    /** Sessions open as tabs of one window instead of a window each. */
    public boolean useTabbedSessions = false;
    
    /** @return a textual description of this object which is readable to a human */
    @Override
    public String toString() {
        // Reads credentials without a null check, so credentials must be set before this is
        // called.
        StringBuilder buffer = new StringBuilder();
        buffer.append("[ProxyConnect] Connecting to ")
            .append(this.host)
            .append(" on ")
            .append(this.port)
            .append(" as user ")
            .append(this.credentials.getUsername())
            .append("\n");
        buffer.append("[ProxyConnect] ConnectID: ")
            .append(this.customerOrMachineID).append(" (")
            .append(this.isMachine)
            .append(")(m=")
            .append(this.directMachineByFilter)
            .append(" c=")
            .append(this.directCustomerByFilter)
            .append(")")
            .append("\n");
        buffer.append("[ProxyConnect] PreConnectID: ")
            .append(this.preconnectedID);
        return buffer.toString();
    }
    
    /**
     * Reads the launch properties and any requested URL, resolves them into
     * TechHelpUIArguments and builds the settings from those
     */
    public static ProxyConnectSettings getProxyConnectSettingsForTechHelpUI() throws MalformedURLException {
        
        // Any non-empty "launchapi" launch property marks this as a launch API start.
        boolean isLaunchAPI = JWLaunchProperties.getProperty("launchapi").length() > 0;
        
        // The requested URL is only fetched on Windows and macOS. On any other OS it stays null,
        // so only the launch property can trigger resolution.
        String url = null;
        if (OS.isWindows()) {
            url = JWWindowsOS.getRequestedURL();
        } else if (OS.isMacOS()) {
            url = JWMacOS.getRequestedURL();
        }
        
        System.out.println("[TechHelpUI] Requested URL is "+url+" and launch API is "+isLaunchAPI);
        
        // Resolution runs before TechHelpUIArguments is created below, so whatever it resolves is
        // already in place when the arguments object is built.
        if (isLaunchAPI || (url != null && url.length() > 0)) {
            System.out.println("[TechHelpUI] TechLaunchAPI args are being passed in");
            TechLaunchAPI launchapi = new TechLaunchAPI(JWLaunchProperties.getAsProperties(), url);
            System.out.println("[TechHelpUI] Built TechLaunchAPI, resolving into TechHelpUIArguments");
            TechLaunchAPIResolver.resolveIntoLaunchProps(launchapi);
            System.out.println("[TechHelpUI] TechHelpUIArguments set");
        }
        TechHelpUIArguments arguments = new TechHelpUIArguments();
        return getProxyConnectSettingsForTechHelpUI(arguments);
    }
    
    /**
     * Copies the arguments field by field into new settings. appTunnelPort, techname and the proxy
     * values are read as well.
     */
    public static ProxyConnectSettings getProxyConnectSettingsForTechHelpUI(TechHelpUIArguments arguments) throws MalformedURLException {
        ProxyConnectSettings settings = new ProxyConnectSettings();
        settings.preconnectedID = arguments.getPreConnectedID();
        settings.retry = arguments.isSHRetry();
        settings.initialMode = arguments.getInitialSessionType();
        settings.requestAccess = arguments.isRequestAccess();
        settings.requestAccessTimeout = arguments.getRequestAccessTimeout();
        settings.shouldRequestControl = arguments.isViewOnly();
        settings.desiredWindowBounds = arguments.getWindowBounds();
        settings.requestedWindowsSessionID = arguments.getRequestedWindowsSessionID();
        settings.isMachine = arguments.isMachine();
        // pspec stays null when no machine password is supplied, so code using it must allow for
        // null.
        String machinePassword = arguments.getMachinePassword();
        if (machinePassword != null) {
        	settings.pspec = new PasswordSpecification();
        	settings.pspec.setPassword(machinePassword);
        }
        
        // Machine connections switch the static ClientManagement flags (SIMPLEGATEWAY on, QUANEVIK
        // off). These flags are process-wide and are left untouched for non-machine connections.
        if (settings.isMachine) {
        	ClientManagement.SIMPLEGATEWAY = true;
        	ClientManagement.QUANEVIK = false;
        }
                
        settings.host = arguments.getHost();
        settings.port = arguments.getPort();
        settings.credentials = new TechCredentials(arguments.getUsername(), arguments.getPassword(), arguments.getTTSessionID());
        settings.customerOrMachineID = arguments.getConnectCustomerOrMachineID();
        settings.directCustomerByFilter = arguments.getCustomerFilter();
        settings.directMachineByFilter = arguments.getMachineFilter();
        settings.appTunnelHostname = arguments.getPortForwardHostname();
        settings.appTunnelPort = arguments.getPortForwardPort();
        settings.techname = arguments.getTechName();
        // Boolean.parseBoolean is true only for "true" in any case. A missing property or any
        // other text such as "yes" leaves tabbed sessions off.
        settings.useTabbedSessions = Boolean.parseBoolean(arguments.getPopulatedProperties().getProperty("TechHelpUiTabs"));
        
        String Chost = arguments.getProxyHost();
        String Cport = arguments.getProxyPort();
        // A proxy is only configured when a host is given. It is written under both the http.* and
        // the bare proxy keys, and mirrored into ProxyOverride, so all of them agree. Emptying
        // http.nonProxyHosts means no host is exempt from the proxy.
        if (Chost != null) {
            System.out.println("Setting HTTP proxy host to " + Chost);
            System.out.println("Setting HTTP proxy port to " + Cport);
            
            System.setProperty("http.proxySet", "true");
            System.setProperty("http.proxyHost", Chost);
            System.setProperty("http.proxyPort", Cport);
            System.setProperty("http.nonProxyHosts", "");
            
            System.setProperty("proxySet", "true");
            System.setProperty("proxyHost", Chost);
            System.setProperty("proxyPort", Cport);
            ProxyOverride.PROXY_HOST = Chost;
            ProxyOverride.PROXY_PORT = Cport;
        }
        
        settings.useCachedTranslations = arguments.isUseCachedTranslations();
        
        return settings;
    }

    /**
     * Returns null instead of failing when no credentials have been set.
     */
    public String getUsername() {
        if (credentials == null) {
            return null;
        }
        return credentials.getUsername();
    }

    public String getPassword() {
        if (credentials == null) {
            return null;
        }
        return credentials.getPassword();
    }

    /**
     * Creates credentials on first use. After that it updates the existing TechCredentials object
     * in place rather than replacing it, so the same object keeps being used with the new
     * username, password and session token.
     */
    public void setCredentials(String username, String password, byte[] sessionToken) {
        if (credentials == null) {
            credentials = new TechCredentials(username, password, sessionToken);
        } else {
            credentials.setUsername(username);
            credentials.setPassword(password);
            credentials.setSessionToken(sessionToken);
        }
    }

}
