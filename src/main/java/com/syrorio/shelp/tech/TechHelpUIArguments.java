package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.properties.WindowBoundsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import dortanix.updater.JWLaunchProperties;

import utils.string.HexData;

/**
 * Holds the technician UI launch arguments as string properties. Setters always write to the local
 * Properties. Getters read the local Properties only when the instance was built from serialised
 * bytes; otherwise they read JWLaunchProperties, so values set on such an instance are not
 * returned by its own getters.
 */
public class TechHelpUIArguments {
	
	private Properties properties;
	
	public static final String KEY_LANGUAGE = "TechHelpUiLanguage";
	public static final String KEY_ISMACHINE = "TechHelpUiIsMachine";
	public static final String KEY_HOST = "TechHelpUiHost";
	public static final String KEY_PORT = "TechHelpUiPort";
	
	public static final String KEY_USERNAME = "TechHelpUiUsername";
	public static final String KEY_PASSWORD = "TechHelpUiPassword";
	public static final String KEY_MACHINE_PASSWORD = "TechHelpMachPassword";
	
	public static final String KEY_CONNECT_TO_ID = "TechHelpUiId";
	
	public static final String KEY_CONNECT_MACHINE_FILTER = "TechHelpUiMFilter";
	public static final String KEY_CONNECT_CUSTOMER_FILTER = "TechHelpUiCFilter";
	
	public static final String KEY_TECHNAME = "TechHelpUiTechName"; // non hex encoded
	public static final String KEY_TECHNAMEHEX = "TechHelpUiHexTechName"; // UTF-8 hex encoded 
	
	public static final String KEY_SH_RETRY = "TechHelpUiRetry";
	
	public static final String KEY_INIT_SESSION_TYPE = "TechHelpUiSessionType";
	
	public static final String KEY_REQUEST_ACCESS = "TechHelpUiRequestAccess";
	public static final String KEY_REQUEST_ACCESS_TIMEOUT = "TechHelpUiRequestAccessTimeout";
	
	public static final String KEY_VIEW_ONLY = "TechHelpUiViewOnly";
	
	public static final String KEY_TT_SESSION_ID = "TechHelpUiTTSessionID";
	
	public static final String KEY_PRE_CONNECTED_ID = "TechHelpUiPreConnectedID";
	
	public static final String KEY_PROXYHOST = "TechHelpUiProxyHost";
	public static final String KEY_PROXYPORT = "TechHelpUiProxyPort";

	public static final String KEY_USE_CACHED_TRANSLATIONS = "TechHelpUiCachedTrans"; // boolean field
	
	public static final String KEY_WINDOW_BOUNDS = "TechHelpUiWindowBounds";
	
	public static final String KEY_REQUESTED_WINDOWS_SESSION = "TechHelpUiWinSession";
	
	public static final String KEY_PF_HOSTNAME = "TechHelpUiPFHost";
	public static final String KEY_PF_PORT = "TechHelpUiPFPort";
	
	boolean loadDataFromLocalProperties = false;
	
	public TechHelpUIArguments(Properties properties) {
		this.properties = properties;
	}

	public TechHelpUIArguments() {
		this(new Properties());
	}

	/**
	 * Only this constructor switches reads to the local properties. The bytes must be the XML
	 * written by getSerialisedProperties, or loadFromXML throws an IOException.
	 */
	public TechHelpUIArguments(byte[] serialisedProperties) throws IOException {
		properties = deserialiseProperties(serialisedProperties);
		loadDataFromLocalProperties = true;
	}
	
	/**
	 * In local mode a missing key yields null only when allowNull is true, and "" otherwise.
	 */
	private String getRelevantProperty(boolean allowNull, String name) {
		if(loadDataFromLocalProperties) {
			String value = properties.getProperty(name);
			if(!allowNull && value == null) {
				value = "";
			}
			return value;
		}else {
			if(allowNull)
				return JWLaunchProperties.getPropertyPossiblyNull(name);
			else
				return JWLaunchProperties.getProperty(name);
		}
	}

	public Properties getPopulatedProperties() {
		return properties;
	}
	
	/**
	 * This method should be called to retrieve properties to feed a tech,
	 * which has been successfully pre-launched with a technician ssid.
	 * 
	 * In which case we remove the pre-connected ID property as this pre-defined
	 * customer ssid is no longer relevant.
	 */
	public Properties getPopulatedPropertiesForPrelaunch() {
		
		// The clone is a shallow copy, so removing the key here leaves this instance's own
		// properties unchanged.
		Properties tmp = (Properties) properties.clone();
		tmp.remove(KEY_PRE_CONNECTED_ID);
		return tmp;
	}
	
	public byte[] getSerialisedProperties() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// XML form, so deserialiseProperties can read it back with loadFromXML.
		properties.storeToXML(bout, "");
		return bout.toByteArray();
	}
	
	private static Properties deserialiseProperties(byte[] dat) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(dat);
		Properties props = new Properties();
		props.loadFromXML(in);
		return props;
	}	
	
	/**
	 * Stored as a hex string, two digits per byte. A missing or empty value returns null rather
	 * than an empty array.
	 */
	public byte[] getTTSessionID() {
		String val = getRelevantProperty(false, KEY_TT_SESSION_ID);
		if(val != null && val.length() > 0) {
			return HexData.hexStringToByteArray(val);
		}else {
			return null;
		}
	}
	
	/**
	 * Sets the requested window bounds of a launched session. These will take effect on launch.
	 * @param windowBounds the requested bounds.
	 */
	public void setWindowBounds(WindowBoundsUtil.DesiredWindowBounds windowBounds) {
		// A null bounds, or one with no string form, leaves any earlier value in place.
		if(windowBounds != null && windowBounds.getStringRepresentation() != null) {
			properties.setProperty(KEY_WINDOW_BOUNDS, windowBounds.getStringRepresentation());
		}
	}
	
	public WindowBoundsUtil.DesiredWindowBounds getWindowBounds() {
		String val = getRelevantProperty(false, KEY_WINDOW_BOUNDS);
		System.out.println("[TechClient] Retrieving window bounds as "+val);
		if(val == null || val.length()==0) {
			return null;
		}else {
			return WindowBoundsUtil.DesiredWindowBounds.fromStringRepresentation(val);
		}
	}
	
	public void setTTSessionID(byte[] sessionID) {
		if(sessionID != null){
			properties.setProperty(KEY_TT_SESSION_ID, HexData.byteArrayToHexString(sessionID));
		}
	}
	
	/**
	 * Set the initial session type.
	 * Requires use of Session UI.
	 */
	public void setInitialSessionScreen() {
		setInitialSessionType(0);
	}
	
	/**
	 * Set the initial session type.
	 * Requires use of Session UI.
	 */
	public void setInitialSessionFiles() {
		setInitialSessionType(1);
	}
	
	/**
	 * Set the initial session type.
	 * Requires use of Session UI.
	 */
	public void setInitialSessionDiagnostics() {
		setInitialSessionType(2);
	}
	
	/**
	 * Set the initial session type.
	 * Requires use of Session UI.
	 */
	public void setInitialSessionTerminal() {
		setInitialSessionType(4);
	}
	
	/**
	 * Sets the initial session type.
	 * Requires use of Session UI.
	 */
	public void setInitialSessionType(int type) {
		properties.setProperty(KEY_INIT_SESSION_TYPE, Integer.toString(type));
	}
	
	public int getInitialSessionType() {
		// Returns -1 when unset. A non-numeric value throws NumberFormatException.
		String val = getRelevantProperty(false, KEY_INIT_SESSION_TYPE);
		if(val != null && val.length() > 0) {
			return Integer.parseInt(val);
		}else {
			return -1;
		}
	}
	
	public void setUseCachedTranslations(boolean useCached) {
		properties.setProperty(KEY_USE_CACHED_TRANSLATIONS, Boolean.toString(useCached));
	}

	/**
	 * Unlike the other boolean getters, this defaults to true when the key is absent or empty.
	 */
	public boolean isUseCachedTranslations() {
		String val = getRelevantProperty(false, KEY_USE_CACHED_TRANSLATIONS);
		if(val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		}else {
			return true;
		}
	}
	
	public static void main(String[] args) {
		
	}
	
	public void setViewOnly(boolean viewOnly) {
		properties.setProperty(KEY_VIEW_ONLY, Boolean.toString(viewOnly));
	}
	
	public boolean isViewOnly() {
		String val = getRelevantProperty(false, KEY_VIEW_ONLY);
		if(val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		}else {
			return false;
		}
	}
	
	/**
	 * Sets up automatic port forwarding support.
	 * This requests support for automatic port forwarding to the given port after the
	 * initial technician connection, even if the port forwarding UI is not launched.
	 * 
	 * @param hostname the hostname on the other side of the tunnel.
	 * @param port the port on the other side of the tunnel.
	 */
	public void setPortForwardSettings(String hostname, int port) {
		// A null hostname stores neither value, so the port is only ever set together with a host.
		if(hostname != null) {
			properties.setProperty(KEY_PF_HOSTNAME, hostname);
			properties.setProperty(KEY_PF_PORT, Integer.toString(port));
		}
	}
	
	public String getPortForwardHostname() {
		return getRelevantProperty(true, KEY_PF_HOSTNAME);
	}
	
	/**
	 * Reads with allowNull, so a missing port gives -1. An empty or non-numeric value throws
	 * NumberFormatException, whereas getPort returns -1 for empty.
	 */
	public int getPortForwardPort() {
		String val = getRelevantProperty(true, KEY_PF_PORT);
		if(val == null) {
			return -1;
		}else {
			return Integer.parseInt(val);
		}
	}
	
	/**
	 * Sets whether access to the customer computer should first be requested.
	 * 
	 * @param request true if access to the customer's computer is to be requested.
	 */
	public void setRequestAccess(boolean request) {
		properties.setProperty(KEY_REQUEST_ACCESS, Boolean.toString(request));
	}
	
	/**
	 * Requests the timeout after which time requesting remote session will be made to time out.
	 * 
	 * @param requestTimeout time in milliseconds to wait before prompting a timeout and requiring re-request
	 */
	public void setRequestTimeout(long requestTimeout) {
		properties.setProperty(KEY_REQUEST_ACCESS_TIMEOUT, Long.toString(requestTimeout));
	}
	
	public boolean isRequestAccess() {
		String val = getRelevantProperty(false, KEY_REQUEST_ACCESS);
		if(val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		}else {
			return false;
		}
	}
	
	/**
	 * Any parse failure is logged and treated as 0, the same as unset.
	 */
	public long getRequestAccessTimeout() {
		String val = getRelevantProperty(false, KEY_REQUEST_ACCESS_TIMEOUT);
		try {
			if(val != null && val.length() > 0) {
				return Long.parseLong(val);
			}else {
				return 0;
			}	
		}catch(Throwable t) {
			t.printStackTrace();
			return 0;
		}

	}
	
	public void setSHRetry(boolean retry) {
		properties.setProperty(KEY_SH_RETRY, Boolean.toString(retry));
	}

	public boolean isSHRetry() {
		String val = getRelevantProperty(false, KEY_SH_RETRY);
		if(val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		}else {
			return false;
		}
	}
	
	/**
	 * Only the hex key is written, so any characters survive as plain hex digits. For example,
	 * "Zoë" is 4 UTF-8 bytes and becomes 8 hex digits. The plain key is only read as a fallback.
	 */
	public void setTechName(String name) {
		
		if (name != null) {
			String hexEncodedVersion = HexData.byteArrayToHexString(name.getBytes(StandardCharsets.UTF_8));
			properties.setProperty(KEY_TECHNAMEHEX, hexEncodedVersion);
		}
	}
	
	public String getTechName() {
		
		// A present hex value takes precedence even if the plain key is also set. A hex value that
		// fails to decode is logged and yields "", with no fallback to the plain key.
		String hexName = getRelevantProperty(true, KEY_TECHNAMEHEX); // may be null!
		String val;
		if(hexName == null) {
			// get non hex encoded. value may be null
			val = getRelevantProperty(false, KEY_TECHNAME);
		}else {
			String decoded;
			try {
				decoded = new String(HexData.hexStringToByteArray(hexName), StandardCharsets.UTF_8);
			}catch(Throwable t) {
				t.printStackTrace();
				decoded = null;
			}
			
			val = decoded;	
		}
		
		if(val != null && val.length() > 0) {
			return val;
		}else {
			return "";
		}	
	}

	public void setConnectCustomerOrMachineByID(String id) {
		if(id != null) {
			properties.setProperty(KEY_CONNECT_TO_ID, id);
		}
	}
	
	public String getConnectCustomerOrMachineID() {
		
		return getRelevantProperty(false, KEY_CONNECT_TO_ID);
	}
	
	public void setConnectMachineFilter(String filter) {
		if(filter!=null)
			properties.setProperty(KEY_CONNECT_MACHINE_FILTER, filter);
	}
	
	public void setConnectCustomerFilter(String filter) {
		if(filter!=null)
			properties.setProperty(KEY_CONNECT_CUSTOMER_FILTER, filter);
	}
	
	public String getMachineFilter() {
		return getRelevantProperty(false, KEY_CONNECT_MACHINE_FILTER);
	}
	
	public String getCustomerFilter() {
		return getRelevantProperty(false, KEY_CONNECT_CUSTOMER_FILTER);
	}
	
	public String getMachinePassword() {
		// An empty value is returned as null here, whereas getUsername maps empty to "" and
		// getPassword returns the value as read.
		String val = getRelevantProperty(false, KEY_MACHINE_PASSWORD);
		if(val != null && val.length() > 0) {
			return val;
		}else {
			return null; 
		}	
	}
	
	public void setMachinePassword(String password) {
		if(password != null) {
			properties.setProperty(KEY_MACHINE_PASSWORD, password);
		}
	}
	
	public void setUsername(String username) {
		if (username != null) {
			properties.setProperty(KEY_USERNAME, username);
		}
	}
	
	public String getUsername() {
		String val = getRelevantProperty(false, KEY_USERNAME);
		if(val != null && val.length() > 0) {
			return val;
		}else {
			return ""; 
		}
	}
	
	public void setPassword(String password) {
		if (password != null) {
			properties.setProperty(KEY_PASSWORD, password);
		}
	}
	
	public String getPassword() {
		return getRelevantProperty(false, KEY_PASSWORD);
	}
	
 
	public void setPort(int port) {
		properties.setProperty(KEY_PORT, Integer.toString(port));
	}
	
	public int getPort() {
		String val = getRelevantProperty(false, KEY_PORT);
		if(val != null && val.length() > 0) {
			return Integer.parseInt(val);
		}else {
			return -1;
		}
	}
	
	/**
	 * Sets the hostname and port number based on a server url such
	 * as https://support.example/remote/proxy/
	 * 
	 * <p>If the URL specifies a protocol (http:// or https://) then the appropriate port
	 * number is implied from that.
	 * 
	 * <p> If no protocol is specified then http (port 80) is assumed.
	 * 
	 * @param url the remote support server URL such as: https://support.example/remote/proxy/
	 * @throws MalformedURLException if the URL could not be parsed.
	 */
	public void setHostAndPortFromURL(String url) throws MalformedURLException {
		// A null or empty URL leaves host and port untouched. The log shows the values already in
		// effect.
		if(url == null || url.length() == 0) {
			System.out.println("[TechHelpUiArguments] Skipping host and port setting given '"+url+"'. Defaulting to "+getHost()+":"+getPort()+".");
			return;
		}
		System.out.println("[TechHelpUiArguments] (setHostAndPortFromURL) Server URL is '"+url+"'");
		
		if(!url.startsWith("http"))
			url = "http://"+url;
		
		URL zurl = new URL(url);
		
		String host = zurl.getHost();
		
		int port;
		
		// getPort is -1 when the URL has no explicit port. Only https maps to 443; every other
		// protocol maps to 80.
		if(zurl.getPort() == -1) {
			if(zurl.getProtocol().equalsIgnoreCase("https")) {
				port = 443;
			}else {
				port = 80;
			}
		}else {
			port = zurl.getPort();
		}
			
			// Both are set only after parsing succeeded, so a MalformedURLException leaves host
			// and port unchanged.
			setHost(host);
			setPort(port);
	}
	
	public void setHost(String host) {
		if(host != null) {
			properties.setProperty(KEY_HOST, host);
		}
	}
	
	public String getHost() {
		return getRelevantProperty(false, KEY_HOST);
	}
	
	/**
	 * Signals self help to be run in machine mode (false by default)
	 * 
	 * @param isMachine
	 */
	public void setIsMachine(boolean isMachine) {
		properties.setProperty(KEY_ISMACHINE, Boolean.toString(isMachine));
	}
	
	/**
	 * Return true if self help is to be run in machine mode (false by default)
	 */
	public boolean isMachine() {
		String val = getRelevantProperty(false, KEY_ISMACHINE);
		if(val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		}else {
			return false;
		}
	}
	
	public void setLanguage(String language) {
		if(language != null)
			properties.setProperty(KEY_LANGUAGE, language);
	}
	
	public String getLanguage() {
		return getRelevantProperty(false, KEY_LANGUAGE);
	}
	
	public void setPreConnectedID(String ID) {
		if(ID != null)
			properties.setProperty(KEY_PRE_CONNECTED_ID, ID);
	}
	
	public String getPreConnectedID() {
		return getRelevantProperty(false, KEY_PRE_CONNECTED_ID);
	}
	
	public void setProxyHost(String proxyHost) {
		if (proxyHost != null)
			properties.setProperty(KEY_PROXYHOST, proxyHost);
	}
	
	public String getProxyHost() {
		return getRelevantProperty(false, KEY_PROXYHOST);
	}
	
	public void setProxyPort(String proxyPort) {
		if (proxyPort != null)
			properties.setProperty(KEY_PROXYPORT, proxyPort);
	}
	
	public String getProxyPort() {
		return getRelevantProperty(false, KEY_PROXYPORT);
	}
	
	public void setRequestedWindowsSessionID(String requestedWindowsSessionID) {
		if(requestedWindowsSessionID != null)
			properties.setProperty(KEY_REQUESTED_WINDOWS_SESSION, requestedWindowsSessionID);
	}
	
	public String getRequestedWindowsSessionID() {
		return getRelevantProperty(false, KEY_REQUESTED_WINDOWS_SESSION);
	}
}
