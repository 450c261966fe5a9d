/*
 * Maps simple gateway parameters to launch properties and reads them back to override a
 * SimpleGatewayConfig. setLaunchProperty normalises a parameter name to its "sg_" form. It stores
 * the value hex-encoded from UTF-8 bytes for names in HEX_PARAMETERS, or as plain text for names
 * in STRING_PARAMETERS, and ignores any other name. updateSGConfigWithLaunchProperties reads the
 * same keys, hex-decoding the hex ones, and changes only the config fields whose property is
 * present and non-empty. The readers use the given Properties object, or the app's own launch
 * properties through JWSystem when that object is null.
 */
package com.syrorio.shelp.common;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.proxy.types.MachineName;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import valriza.string.encoding.HexData;

import dortanix.jwutils.JWSystem;

public class SGParameters {
	/**
	 * Values under these keys are stored as hex of their UTF-8 bytes and decoded by
	 * getStringProperty, so moving a key between the two lists changes its stored format on both
	 * sides.
	 */
	public static final String HEX_PARAMETERS[] = new String[]
	{
		"sg_name", //i.e. floobar/localhost/testsg
		"sg_group",
		"sg_servers",
		"sg_password",
		"sg_proxy"
	};
	
	/**
	 * Values under these keys are stored as plain text and read back through getBooleanProperty or
	 * getProperty.
	 */
	public static final String STRING_PARAMETERS[] = new String[]
	{
		"sg_monitor",
		"sg_script",
		"sg_reconnect",
		"sg_confirm",
		"sg_confirm_timeout",
		
		"sg_silent_install",
		"sg_install_shortcuts"
	};

	private static String getLaunchPropertyForParam(String param) {
		// For example, "silent" becomes "sg_silent_install", "shortcuts" becomes
		// "sg_install_shortcuts", and "monitor" becomes "sg_monitor"; a name that already starts
		// with "sg_" is kept as given.
		if (!param.startsWith("sg_")) {
			if (param.equals("silent")) {
				param = "sg_silent_install";
			} else if (param.equals("shortcuts")) {
				param = "sg_install_shortcuts";
			} else {
				param = "sg_" + param;
			}
		}
		
		return param;
	}
	/**
	 * Sets the launch property for the specified parameter to the given value, if it's recognised;
	 * otherwise does nothing.
	 * The parameter may be given with or without "sg_".
	 */
	public static void setLaunchProperty(Properties lprops, String param, String value) {
		String prop = getLaunchPropertyForParam(param);
		if (prop == null) {
			return;
		}
		
		for (String parameter : HEX_PARAMETERS)
		{
			if (parameter.equals(prop))
			{
				// Each UTF-8 byte becomes two hex digits, so the value "ab" is stored as a
				// four-digit hex string.
				String hexValue = HexData.byteArrayToHexString(value.getBytes(StandardCharsets.UTF_8));
				lprops.put(prop, hexValue);
				// The logged value is masked for any hex parameter whose name contains "pass",
				// which here is sg_password.
				if (parameter.toLowerCase().contains("pass"))
				{
					System.out.println("[SGParameters] Set hex " + prop + "=XXX");
				} else {
					System.out.println("[SGParameters] Set hex " + prop + "=" + hexValue);
				}
				return;
			}
		}

		for (String parameter : STRING_PARAMETERS)
		{
			if (parameter.equals(prop))
			{
				lprops.put(prop, value);
				if (prop.toLowerCase().contains("pass"))
				{
					System.out.println("[SGParameters] Set prop " + prop + "=XXX");
				} else {
					System.out.println("[SGParameters] Set prop " + prop + "=" + value);
				}
				// A silent install also sets show_no_ui to "true" in the same properties.
				if (prop.equals("sg_silent_install"))
				{
					//silence SH
					lprops.put("show_no_ui", "true");
					System.out.println("[SGParameters] Set silent");
				}
				return;
			}
		}
	}
	
	/**
	 * Returns a tri-state value: null when the property is absent or empty, so the caller leaves
	 * the config unchanged. It returns true for "true" in any case, "yes" or "on", and false for
	 * anything else, such as "1" or "YES".
	 */
	private static Boolean getBooleanProperty(String property, Properties specificLaunchProperties) {
		String prop;
		if (specificLaunchProperties == null) {
			prop = JWSystem.getAppLaunchProperty(property);
		} else {
			prop = specificLaunchProperties.getProperty(property);
		}

		if (prop != null && prop.length() > 0) {
			if (Boolean.parseBoolean(prop) || prop.equals("yes") || prop.equals("on")) {
				return true;
			} else {
				return false;
			}
		} else {
			return null;
		}
	}

	/**
	 * Reads the property as a hex string and decodes it as UTF-8 text; an absent or empty value
	 * gives null.
	 */
	private static String getStringProperty(String property, Properties specificLaunchProperties) {
		String hexProp;
		if (specificLaunchProperties == null) {
			hexProp = JWSystem.getAppLaunchProperty(property);
		} else {
			hexProp = specificLaunchProperties.getProperty(property);
		}
		
		if (hexProp != null && hexProp.length() > 0)
		{
			return HexData.hexStringToString(hexProp, StandardCharsets.UTF_8);
		} else {
			return null;
		}
	}
	
	private static String getProperty(String property, Properties specificLaunchProperties) {
		String stringValue;
		if (specificLaunchProperties == null) {
			stringValue = JWSystem.getAppLaunchProperty(property);
		} else {
			stringValue = specificLaunchProperties.getProperty(property);
		}
		
		if (stringValue != null && stringValue.length() > 0) {
			return stringValue;
		} else {
			return null;
		}
	}
	/**
	 * Updates a SimpleGatewayConfig object with overriding values from DortaNix Launch properties
	 * @param config SimpleGatewayConfig object
	 * @param specificLaunchProperties DortaNix Launch properties, or null to use the app's own
	 */
	public static void updateSGConfigWithLaunchProperties(SimpleGatewayConfig config, Properties specificLaunchProperties) {
		String name = getStringProperty("sg_name", specificLaunchProperties);
		String group = getStringProperty("sg_group", specificLaunchProperties);
		String servers = getStringProperty("sg_servers", specificLaunchProperties);
		String password = getStringProperty("sg_password", specificLaunchProperties);
		String proxy = getStringProperty("sg_proxy", specificLaunchProperties);
		
		Boolean canMonitor = getBooleanProperty("sg_monitor", specificLaunchProperties);
		Boolean canScript = getBooleanProperty("sg_script", specificLaunchProperties);
		Boolean mustRequest = getBooleanProperty("sg_confirm", specificLaunchProperties);
		
		// timeout stays 0 when sg_confirm_timeout is missing or is not a number; the parse failure
		// is printed and ignored. The timeout is used only if sg_confirm is set.
		long timeout = 0;
		try {
			String tmp = getProperty("sg_confirm_timeout", specificLaunchProperties);
			if (tmp != null) {
				timeout = Long.parseLong(tmp);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Starts from the config's current name and takes both the name and the group from sg_name
		// when sg_name is given. sg_group, a "/"-separated path, is applied afterwards, so it wins
		// over any group inside sg_name. The config name is rewritten even when neither property
		// is set.
		MachineName propertyName = MachineName.extractFromNameWithGroup(name);
		MachineName newName = MachineName.extractFromNameWithGroup(config.getName(false));
		if (name != null && name.length() > 0) {
			newName.setName(propertyName.getName());
			newName.setGroup(propertyName.getGroup());
		}
		if (group != null && group.length() > 0) {
			newName.setGroup(group.split("/"));
		}
		
		config.setName(newName.toString());
		
		if (servers != null && servers.length() > 0) {
			// Each comma-separated piece becomes one ServerURL, and the resulting list replaces
			// the config's existing server list.
			config.setServers(Arrays.stream(servers.split(",")).map(SimpleGatewayConfig.ServerURL::new).collect(Collectors.toList()));
		}
		
		if (password != null && password.length() > 0) {
			config.setPassword(password);
		}
		
		if (canMonitor != null) {
			config.setAllowMonitoring(canMonitor);
		}
		if (mustRequest != null) {
			config.setRequireSessionConfirmation(mustRequest, timeout);
		}
		if (canScript != null) {
			config.setAllowScripting(canScript);
		}
		
		// The expected form is [user[:pass]@]host[:port], split at the first '@' and then at the
		// first ':' in each part. For example, "u:p@h:8080" gives user u, pass p, host h and port
		// 8080, while "h" alone sets only the host.
		if (proxy != null && proxy.length() > 0) {
			String userBit = null, serverBit = null;
			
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
					try {
						// A non-numeric port is printed and skipped; the host set just above is
						// kept.
						config.setProxyPort(Integer.parseInt(serverBit.substring(colonIndex + 1)));
					} catch (NumberFormatException x) {
						x.printStackTrace();
					}
				}
			}
		}
	}
}
