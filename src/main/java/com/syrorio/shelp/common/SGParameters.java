/*
 * Maps SimpleGateway setup parameters to launch properties and back into a SimpleGatewayConfig.
 * setLaunchProperty normalises a parameter name to its sg_ form and stores it, hex-encoding names,
 * groups, servers, the password and the proxy, and storing permission and install flags as plain
 * text. updateSGConfigWithLaunchProperties reads those values back from the supplied Properties
 * or, when none are given, from the application launch properties. It decodes the hex, parses
 * booleans, the timeout and the proxy string, and only overrides config fields whose property is
 * present and non-empty. stripSGConfigLaunchProperties blanks these keys so a later update leaves
 * the config unchanged.
 */
package com.syrorio.shelp.common;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.proxy.types.MachineName;

import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.string.HexData;
import utils.string.StringUtil;

/**
 * Manages parameters used by SimpleGateway Helper
 */
public class SGParameters {

	public static final String PROP_SILENT_INSTALL = "sg_silent_install";
    public static final String PROP_SILENT_UNINSTALL = "sg_silent_uninstall";
    public static final String PROP_SILENT_INSTALL_CONFIG_XML = "sg_silent_install_config_xml";
    public static final String ARG0_SILENT_INSTALL = "silent";
    public static final String ARG0_SILENT_UNINSTALL = "uninstall";
	public static final String PROP_INSTALL_SHORTCUTS = "sg_install_shortcuts"; 
	
	public static final String NAME = "sg_name";
	public static final String GROUP = "sg_group";
	public static final String SERVER = "sg_servers";
	public static final String PERMISSION_MONITOR = "sg_monitor";
	public static final String PERMISSION_SCRIPT = "sg_script";
	public static final String PERMISSION_REQUEST = "sg_confirm";
	public static final String PERMISSION_REQUEST_TIMEOUT = "sg_confirm_timeout";
	public static final String PASSWORD = "sg_password";
	public static final String PROXY_SERVER = "sg_proxy";
	
	/**
	 * Values under these keys are stored hex-encoded, and getStringProperty decodes them on the
	 * way back.
	 */
	public static final String[] HEX_PARAMETERS = new String[]{NAME, GROUP, SERVER, PASSWORD, PROXY_SERVER};
	
	public static final String[] STRING_PARAMETERS = new String[]{PERMISSION_MONITOR, PERMISSION_SCRIPT, 
		PERMISSION_REQUEST, PERMISSION_REQUEST_TIMEOUT, PROP_SILENT_INSTALL, PROP_INSTALL_SHORTCUTS};
	
	/**
	 * There is a special case handling here, as parameters
	 * - silent
	 * - shortcuts
	 * have old usage without sg_ in front. All others without the
	 * prefix get sg_ put in front of them
	 */
	private static String getLaunchPropertyForParam(String param) {
		// For example, "name" becomes "sg_name", "silent" becomes "sg_silent_install" and
		// "shortcuts" becomes "sg_install_shortcuts". A name already starting with "sg_" is
		// returned unchanged.
		if (!param.startsWith("sg_")){ 
			if (param.equals(ARG0_SILENT_INSTALL)) {
				param = PROP_SILENT_INSTALL;
			} else if (param.equals("shortcuts")) {
				param = PROP_INSTALL_SHORTCUTS;
			} else {
				param = "sg_"+param;
			}
		} 
		return param;
	}
	
	/**
	 * @return whether shortcuts should be installed (true unless the launch property says otherwise)
	 */
	public static boolean writeShortcuts() {
		String property = JWLaunchProperties.getProperty(PROP_INSTALL_SHORTCUTS);
		boolean installShortcuts = StringUtil.stringToBoolean(property, true);
		return installShortcuts;
	}
	
	/** 
	 * Set a launch property in order to supply the
	 * arguments for a silent install of simplegateway!
	 */
	public static void setLaunchProperty(Properties lprops, String param, String value) {

		String prop = getLaunchPropertyForParam(param);
		if (prop == null) return;
		
		// The hex list is checked first. A normalised name that appears in neither list is ignored
		// and nothing is stored.
		for (String parameter: HEX_PARAMETERS) {
			if (parameter.equals(prop)) {
				String hexValue = HexData.stringToHexString(value);
				lprops.put(prop, hexValue);
				// password and proxy (which may hold credentials) are not logged
				boolean sensitive = prop.equals(PASSWORD) || prop.equals(PROXY_SERVER);
				System.out.println("[SGParameters] Set hex " + prop + "=" + (sensitive ? "********" : hexValue));
				return;
			}
		}

		for (String parameter: STRING_PARAMETERS) {
			if (parameter.equals(prop)) {
				lprops.put(prop, value);
				System.out.println("[SGParameters] Set prop " + prop + "=" + value);
				// A silent install also sets "show_no_ui" to "true", whatever value was given for
				// the silent property.
				if (prop.equals(PROP_SILENT_INSTALL)){
					lprops.put("show_no_ui", "true");
					System.out.println("[SGParameters] Set silent"); 
				}
				return;
			}
		}
	}
	
	/**
	 * Given a property, returns the boolean value of it, 
	 * returns null if the property is not set at all
	 */
	private static final Boolean getBooleanProperty(String property, Properties specificLaunchProperties) {
		// With no explicit Properties, the application launch properties are used instead.
		// getStringProperty and the timeout lookup follow the same rule.
		String prop;
		if (specificLaunchProperties == null) {
			prop = JWSystem.getAppLaunchProperty(property);
		} else {
			prop = specificLaunchProperties.getProperty(property);
		}
		if (prop == null || prop.length() == 0) {
			return null;
		}
		// "true" in any case, or exactly "yes" or "on", gives TRUE. Any other non-empty text gives
		// FALSE, while null (no value) tells the caller to leave the setting alone.
		if (Boolean.parseBoolean(prop) || prop.equals("yes") || prop.equals("on")) {
			return Boolean.TRUE;
		} 
		return Boolean.FALSE;
	}
	
	/**
	 * Returns the hex-decoded string or null
	 */
	private static final String getStringProperty(String property, Properties specificLaunchProperties) {
		String hexProp;
		
		if (specificLaunchProperties == null) {
			hexProp = JWSystem.getAppLaunchProperty(property);
		} else {
			hexProp = specificLaunchProperties.getProperty(property);
		}
		
		// A missing or empty value gives null, so callers skip it rather than decoding an empty
		// string.
		if (hexProp == null || hexProp.length() == 0) {
			return null;
		}
		
		return HexData.hexStringToString(hexProp);
	}
	
	/**
	 * Empty values read back as null through the getters, so after stripping, an update applies
	 * none of these keys. The silent flag is set to "false" rather than blanked.
	 */
	public static void stripSGConfigLaunchProperties(Properties lprops) {
		lprops.setProperty(NAME, "");
		lprops.setProperty(GROUP, "");
		lprops.setProperty(SERVER, "");
		lprops.setProperty(PERMISSION_MONITOR, ""); 
		lprops.setProperty(PERMISSION_SCRIPT, "");
		lprops.setProperty(PERMISSION_REQUEST, "");
		lprops.setProperty(PERMISSION_REQUEST_TIMEOUT, "");
		lprops.setProperty(PASSWORD, "");
		lprops.setProperty(PROXY_SERVER, "");
		lprops.setProperty(PROP_SILENT_INSTALL, "false");
		lprops.setProperty(PROP_SILENT_INSTALL_CONFIG_XML, "");
		lprops.setProperty(PROP_INSTALL_SHORTCUTS, "");
	}
	
    /**
     * Go look at the application properties (set by DortaNix) and use
     * that from the command line to mount the simple gateway configuration
     */
    public static void updateSGConfigWithLaunchProperties(SimpleGatewayConfig config) {
    	updateSGConfigWithLaunchProperties(config, null);
    }

	public static void updateSGConfigWithLaunchProperties(SimpleGatewayConfig config, Properties specificLaunchProperties) {
		
		/*Set Simple Gateway Config Here*/
		String name = getStringProperty(NAME, specificLaunchProperties);
		String group = getStringProperty(GROUP, specificLaunchProperties);
		String servers = getStringProperty(SERVER, specificLaunchProperties);
		String password = getStringProperty(PASSWORD, specificLaunchProperties);
		String proxy = getStringProperty(PROXY_SERVER, specificLaunchProperties);
		
		Boolean canMonitor = getBooleanProperty(PERMISSION_MONITOR, specificLaunchProperties);
		Boolean canScript = getBooleanProperty(PERMISSION_SCRIPT, specificLaunchProperties);
		Boolean mustRequest = getBooleanProperty(PERMISSION_REQUEST, specificLaunchProperties);
		
		// The timeout stays 0 when it is missing or not a number; a parse failure is printed and
		// otherwise ignored. It is only passed on together with a confirmation setting.
		long timeout = 0;
		try {
			String tmp = (specificLaunchProperties == null)
					? JWSystem.getAppLaunchProperty(PERMISSION_REQUEST_TIMEOUT)
					: specificLaunchProperties.getProperty(PERMISSION_REQUEST_TIMEOUT);
			if (tmp != null && tmp.length() > 0) {
				timeout = Long.parseLong(tmp);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Starts from the config's current name and group, so either part can be overridden alone.
		// A group of "a/b" is split into the levels {"a", "b"}.
		MachineName newName = MachineName.extractFromNameWithGroup(config.getName());
		if (name != null && name.length() > 0) newName.setName(name);
		if (group != null && group.length() > 0) newName.setGroup(group.split("\\/"));
		config.setName(newName.toString());
		// Servers are a comma-separated list, for example "s1,s2" gives two URLs.
		if (servers != null && servers.length() > 0) config.setURLs(servers.split(","));
		
		if (password != null && password.length() > 0) config.setPassword(password);
		if (canMonitor != null) config.setAllowMonitoring(canMonitor);
		if (mustRequest != null) config.setRequireSessionConfirmation(mustRequest, timeout);
		if (canScript != null) config.setAllowScripting(canScript);
		
		/* Proxy configuration in the form [username[:password]@]server[:port] */
		
		if (proxy != null && proxy.length() > 0) {
			String userBit = null;
			String serverBit = null;
			// The string is split at the first '@'. For example, "bob:pw@proxyhost:8080" gives
			// user "bob", password "pw", host "proxyhost" and port 8080. Without '@', the whole
			// string is treated as host and port.
			int atIndex = proxy.indexOf('@');
			if (atIndex == -1) {
				serverBit = proxy;
			} else {
				userBit = proxy.substring(0, atIndex);
				serverBit = proxy.substring(atIndex + 1);
			}

			if (userBit != null) {
				int colonIndex = userBit.indexOf(':');
				if (colonIndex == -1) {
					config.setProxyUser(userBit);
				} else {
					config.setProxyUser(userBit.substring(0, colonIndex));
					config.setProxyPass(userBit.substring(colonIndex + 1));
				}
			}
			
			if (serverBit != null) {
				int colonIndex = serverBit.indexOf(':');
				if (colonIndex == -1) {
					config.setProxyHost(serverBit);
				} else {
					config.setProxyHost(serverBit.substring(0, colonIndex));
					// If the port is not a number, the stack trace is printed and the host set
					// just above is kept, without a port.
					try {
						config.setProxyPort(Integer.parseInt(serverBit.substring(colonIndex + 1)));
					} catch (NumberFormatException x) {
						x.printStackTrace();
					}
				}
			}
		}
		
	}
	
}
