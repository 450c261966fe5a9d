/*
 * Holds the launch arguments for the tech help UI as string properties. Typed setters write into
 * the local Properties, and getters read through getRelevantProperty. The getters read the local
 * Properties only when the object was rebuilt from bytes; otherwise they read JWLaunchProperties,
 * so a value set on such an object is not returned by its own getter. getSerialisedProperties
 * turns the local Properties into XML bytes, and the byte[] constructor turns them back, for
 * example to pass them over IPC. The session token and the tech name are stored as hex strings,
 * and missing or empty values fall back to a default chosen by each getter.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.properties.DesiredWindowBounds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import valriza.string.encoding.HexData;

import dortanix.updater.JWLaunchProperties;

public class TechHelpUIArguments {

	/**
	 * Every setter writes here, but getters read it only when loadDataFromLocalProperties is true.
	 */
	private Properties properties;
	/**
	 * False by default, so getters read JWLaunchProperties; only the byte[] constructor sets it to
	 * true.
	 */
	boolean loadDataFromLocalProperties = false;
	
	/**
	 * Keeps the given object itself, so later setters change the caller's Properties; the reads
	 * still go to JWLaunchProperties.
	 */
	public TechHelpUIArguments(Properties props) {
		properties = props;
		
	}
	
	public TechHelpUIArguments() {
		this(new Properties());
	}
	
	/**
	 * Expects the XML form produced by getSerialisedProperties; malformed input ends in an
	 * IOException before the flag is set.
	 */
	public TechHelpUIArguments(byte[] serialisedProperties) throws IOException {

		properties = deserialiseProperties(serialisedProperties);
		
		loadDataFromLocalProperties = true;
		
	}
	
	/**
	 * In local mode a missing key becomes "" unless allowNull is set, so callers that check length
	 * fall through to their own default. allowNull selects between the two JWLaunchProperties
	 * lookups in the other mode.
	 */
	private String getRelevantProperty(boolean allowNull, String name) {
		
		if (loadDataFromLocalProperties) {
			String value = properties.getProperty(name);
			
			if (!allowNull && value == null)
				value = "";
			
			return value;
		}
		else {
			if (allowNull)
				return JWLaunchProperties.getPropertyPossiblyNull(name);
			else
				return JWLaunchProperties.getProperty(name);
		}
	}
	
	/**
	 * Returns the live object rather than a copy, so changes made to it show up in later
	 * serialisation.
	 */
	public Properties getPopulatedProperties() {
		return properties;
	}
	
	public byte[] getSerialisedProperties() throws IOException {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		// storeToXML writes UTF-8 by default, and an empty comment string is passed.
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
	 * Reads the hex string and converts it to bytes; a missing or empty value gives null rather
	 * than an empty array.
	 */
	public byte[] getSessionToken() {
		String val = getRelevantProperty(false, "TechHelpUiTTSessionID");
		
		if (val != null && val.length() > 0) {
			return HexData.hexStringToByteArray(val);
		}
		
		return null;
	}
	
	/**
	 * A null argument changes nothing. The bounds string is stored only when non-null, but the
	 * maximised flag is always stored.
	 */
	public void setWindowBounds(DesiredWindowBounds windowBounds) {
		if (windowBounds != null) {
			
			if (windowBounds.getStringRepresentation() != null)
				properties.setProperty("TechHelpUiWindowBounds", windowBounds.getStringRepresentation());

			
			properties.setProperty("TechHelpUiWindowMax", Boolean
					.toString(windowBounds.isMaximized()));
		}
	}
	
	/**
	 * Returns null unless a non-empty bounds string exists. The maximised flag uses parseBoolean,
	 * so a missing value gives false. Also prints the raw value to stdout.
	 */
	public DesiredWindowBounds getWindowBounds() {
		String val = getRelevantProperty(false, "TechHelpUiWindowBounds");
		String isMaximizedVal = getRelevantProperty(false, "TechHelpUiWindowMax");
		System.out.println("[TechClient] Retrieving window bounds as " + val);
		
		if (val != null && val.length() != 0) {
			
			return DesiredWindowBounds.fromStringRepresentation(val, Boolean
					.parseBoolean(isMaximizedVal), -1, -1);
		}
		
		return null;
	}

	/**
	 * Stored as a hex string that getSessionToken decodes; a null argument leaves any earlier
	 * token in place.
	 */
	public void setSessionToken(byte[] sessionID) {
		if (sessionID != null) {
			properties.setProperty("TechHelpUiTTSessionID", HexData
					.byteArrayToHexString(sessionID));
		}
	}

	public void setInitialSessionScreen() {
		setInitialSessionType(0);
	}

	public void setInitialSessionFiles() {
		setInitialSessionType(1);
	}

	public void setInitialSessionDiagnostics() {
		setInitialSessionType(2);

	}

	public void setInitialSessionTerminal() {
		setInitialSessionType(4);
	}

	/**
	 * The named shortcuts above store 0, 1, 2 and 4; any other int is stored unchecked.
	 */
	public void setInitialSessionType(int type) {

		properties.setProperty("TechHelpUiSessionType", Integer
				.toString(type));

	}

	/**
	 * Missing or empty gives -1. Text that is not a number throws NumberFormatException instead of
	 * falling back.
	 */
	public int getInitialSessionType() {
		String val = getRelevantProperty(false, "TechHelpUiSessionType");

		if (val != null && val.length() > 0) {
			return Integer.parseInt(val);
		} else
			return -1;
	}

	/**
	 * Missing or empty gives true. Any other text except "true" (in any case) gives false.
	 */
	public boolean isUseCachedTranslations() {
		String val = getRelevantProperty(false, "TechHelpUiCachedTrans");

		if (val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		} else
			return true;
	}

	public void setViewOnly(boolean viewOnly) {
		properties.setProperty("TechHelpUiViewOnly", Boolean
				.toString(viewOnly));
	}

	public boolean isViewOnly() {

		String val = getRelevantProperty(false, "TechHelpUiViewOnly");

		if (val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		} else
			return false;

	}

	/**
	 * A null host stores neither key, so the port is dropped as well.
	 */
	public void setPortForwardSettings(String hostname, int port) {
		if (hostname != null) {
			properties.setProperty("TechHelpUiPFHost", hostname);
			properties.setProperty("TechHelpUiPFPort", Integer.toString(port));
		}
	}

	public String getPortForwardHostname() {
		return getRelevantProperty(true, "TechHelpUiPFHost");
	}

	/**
	 * Reads with allowNull, so a missing key gives -1. An empty string still reaches parseInt and
	 * throws.
	 */
	public int getPortForwardPort() {
		String val = getRelevantProperty(true, "TechHelpUiPFPort");

		if (val == null)
			return -1;
		else
			return Integer.parseInt(val);
	}

	public void setRequestAccess(boolean request) {
		properties.setProperty("TechHelpUiRequestAccess", Boolean
				.toString(request));
	}

	public void setRequestTimeout(long requestTimeout) {
		properties.setProperty("TechHelpUiRequestAccessTimeout", Long
				.toString(requestTimeout));
	}

	public void setRequestAccessMessage(String message) {
		
		properties.setProperty("TechHelpUiRequestAccessMessage", message);
		
	}
	
	public boolean isRequestAccess() {
		String val = getRelevantProperty(false, "TechHelpUiRequestAccess");

		if (val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		} else
			return false;
	}

	/**
	 * A missing value and a parse failure both give 0; the failure is printed rather than thrown.
	 */
	public long getRequestAccessTimeout() {
		String val = getRelevantProperty(false, "TechHelpUiRequestAccessTimeout");
		
		try {
			if (val != null && val.length() > 0) {
				return Long.parseLong(val);
			} else
				return 0;
		}
		catch (Throwable t) {
			t.printStackTrace();
			
			return 0;
		}
	}

	public String getRequestAccessMessage() {

		// May return null when the key is absent.
		return getRelevantProperty(true, "TechHelpUiRequestAccessMessage");
	}

	public void setSHRetry(boolean retry) {
		properties.setProperty("TechHelpUiRetry", Boolean.toString(retry));
	}

	public boolean isSHRetry() {
		String val = getRelevantProperty(false, "TechHelpUiRetry");

		if (val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		} else
			return false;
	}

	/**
	 * Stores the name as hex of its UTF-8 bytes under the hex key, and getTechName decodes it
	 * back.
	 */
	public void setTechName(String name) {
		if (name != null) {

			String hexEncodedVersion = HexData
					.byteArrayToHexString(name.getBytes(StandardCharsets.UTF_8));

			properties.setProperty("TechHelpUiHexTechName", hexEncodedVersion);
		}
	}

	/**
	 * The hex key wins when present; the plain key is read only when the hex key is absent.
	 * Example: a hex value that fails to decode prints the error, sets val to null, and the method
	 * returns "" without trying the plain key.
	 */
	public String getTechName() {

		String hexName = getRelevantProperty(true, "TechHelpUiHexTechName");

		String val;

		if (hexName == null)
			val = getRelevantProperty(false, "TechHelpUiTechName");
		else {
			try {
				val = new String(HexData.hexStringToByteArray(hexName), StandardCharsets.UTF_8);
			} catch (Throwable t) {
				t.printStackTrace();
				val = null;
			}
		}

		if (val != null && val.length() > 0) {
			return val;
		} else
			return "";
	}

	public void setConnectCustomerOrMachineByID(String id) {
		if (id != null) {
			properties.setProperty("TechHelpUiId", id);
		}
	}

	public String getConnectCustomerOrMachineID() {
		return getRelevantProperty(false, "TechHelpUiId");
	}

	public void setConnectMachineFilter(String filter) {
		if (filter != null) {
			properties.setProperty("TechHelpUiMFilter", filter);
		}
	}

	public void setConnectCustomerFilter(String filter) {
		if (filter != null) {
			properties.setProperty("TechHelpUiCFilter", filter);
		}
	}

	public String getMachineFilter() {
		return getRelevantProperty(false, "TechHelpUiMFilter");
	}

	public String getCustomerFilter() {
		return getRelevantProperty(false, "TechHelpUiCFilter");
	}

	/**
	 * Missing or empty gives null here, while getUsername gives "" in the same case.
	 */
	public String getMachinePassword() {
		String val = getRelevantProperty(false, "TechHelpMachPassword");

		if (val != null && val.length() > 0) {
			return val;
		} else
			return null;
	}

	public void setMachinePassword(String password) {
		if (password != null) {
			properties.setProperty("TechHelpMachPassword", password);
		}
	}

	public void setUsername(String username) {
		if (username != null) {
			properties.setProperty("TechHelpUiUsername", username);
		}
	}

	public String getUsername() {
		String val = getRelevantProperty(false, "TechHelpUiUsername");

		if (val != null && val.length() > 0) {
			return val;
		} else
			return "";
	}

	public void setPassword(String password) {
		if (password != null) {
			properties.setProperty("TechHelpUiPassword", password);
		}
	}

	public String getPassword() {
		return getRelevantProperty(false, "TechHelpUiPassword");
	}

	public void setPort(int port) {
		
		properties.setProperty("TechHelpUiPort", Integer.toString(port));
		
	}

	public int getPort() {
		String val = getRelevantProperty(false, "TechHelpUiPort");

		if (val != null && val.length() > 0) {
			return Integer.parseInt(val);
		} else
			return -1;
	}

	public void setHostAndPortFromURL(String url) throws MalformedURLException {
		
		if (url == null || url.length() == 0) {
			System.out.println("[TechHelpUiArguments] Skipping host and port setting given '"
					+ url + "'. Defaulting to " + getHost() + ":" + getPort() + ".");
			return;
		}
		
		System.out.println(
				"[TechHelpUiArguments] (setHostAndPortFromURL) Server URL is '" + url + "'");
		
		if (!url.startsWith("http"))
			url = "http://" + url;
		
		URL zurl = new URL(url);
		
		String host = zurl.getHost();
		
		int port;
		
		if (zurl.getPort() == -1) {
			if (zurl.getProtocol().equalsIgnoreCase("https"))
				port = 443;
			else
				port = 80;
		}
		else 
			port = zurl.getPort();
		
		// The host and port are set only after both have been parsed, so a failed parse leaves the
		// earlier values in place.
		setHost(host);
		setPort(port);

	}

	public void setHost(String host) {
		if (host != null) {
			properties.setProperty("TechHelpUiHost", host);
		}
	}

	public String getHost() {
		return getRelevantProperty(false, "TechHelpUiHost");
	}

	public void setIsMachine(boolean isMachine) {
		properties.setProperty("TechHelpUiIsMachine", Boolean
				.toString(isMachine));
	}

	public boolean isMachine() {
		String val = getRelevantProperty(false, "TechHelpUiIsMachine");

		if (val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		} else
			return false;
	}

	public void setLanguage(String language) {
		if (language != null) {
			properties.setProperty("TechHelpUiLanguage", language);
		}
	}

	public void setPreConnectedSessionID(String sessionID) {
		if (sessionID != null) {
			properties.setProperty("TechHelpUiPreConnectedID", sessionID);
		}
	}

	public String getPreConnectedSessionID() {
		return getRelevantProperty(false, "TechHelpUiPreConnectedID");
	}

	public void setPreConnectedConnectionID(String connectionID) {
		if (connectionID != null) {
			properties.setProperty("TechHelpUiPreConnectedConnectionID", connectionID);
		}

	}

	public String getPreConnectedConnectionID() {
		return getRelevantProperty(false, "TechHelpUiPreConnectedConnectionID");
	}

	public void setProxyHost(String proxyHost) {
		if (proxyHost != null) {
			properties.setProperty("TechHelpUiProxyHost", proxyHost);
		}
	}

	public String getProxyHost() {
		return getRelevantProperty(false, "TechHelpUiProxyHost");
	}

	public void setProxyPort(String proxyPort) {
		if (proxyPort != null) {
			properties.setProperty("TechHelpUiProxyPort", proxyPort);
		}
	}

	public String getProxyPort() {
		return getRelevantProperty(false, "TechHelpUiProxyPort");
	}

	public void setRequestedWindowsSessionID(String requestedWindowsSessionID) {
		if (requestedWindowsSessionID != null) {
			properties.setProperty("TechHelpUiWinSession", requestedWindowsSessionID);
		}
	}

	public String getRequestedWindowsSessionID() {
		return getRelevantProperty(false, "TechHelpUiWinSession");
	}

	public void setUseTabbedSessions(boolean useTabbedSessions) {
		properties.setProperty("TechHelpUiTabs", Boolean.toString(useTabbedSessions));
	}

	/**
	 * Missing or empty gives true, like isUseCachedTranslations.
	 */
	public boolean useTabbedSessions() {
		String val = getRelevantProperty(false, "TechHelpUiTabs");

		if (val != null && val.length() > 0) {
			return Boolean.parseBoolean(val);
		} else
			return true;
	}
	
	

}
