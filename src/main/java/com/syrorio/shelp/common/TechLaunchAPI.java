/*
 * Collects technician launch settings in the lprops Properties from caller properties, URL query
 * parameters and setters. launch starts the technician app through DortaNix's command-line
 * wrapper; buildTechHelpUIArguments turns the same settings into TechHelpUIArguments, which
 * TechLaunchAPIResolver also uses. Query keys beginning with "jw_" in any case lose that prefix,
 * so "jw_machine=x" and "machine=x" both set "machine". lang, requestAccess, requestAccessTimeout
 * and viewOnly are package-private fields that buildTechHelpUIArguments reads.
 */
package com.syrorio.shelp.common;

import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.tech.TechHelpUIArguments;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import valriza.string.encoding.Base64;
import utils.string.HexData;

import dortanix.cmdline.JWCommandLineWrapper;
import dortanix.updater.JWLaunchProperties;

public class TechLaunchAPI {
	/**
	 * lprops is package-private, and TechLaunchAPIResolver reads it directly.
	 */
	Properties lprops = new Properties();
	String lang;

	boolean requestAccess;
	long requestAccessTimeout;
	
	boolean viewOnly;

	public TechLaunchAPI() {
		lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());
	}

	public TechLaunchAPI(Properties props, String url) {
		// A null props is treated as an empty set, so only URL parameters populate lprops.
		if (props == null) {
			props = new Properties();
		}

		JWLaunchProperties.addAllProperties(lprops, props);

		String s = props.getProperty("supported_langs");
		// The value "alllangs" expands to the full supported-language list; any other value is
		// copied unchanged.
		if (s != null && s.equals("alllangs")) {
			lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());
		}
		
		System.out.println("[TechLaunchAPI] Got URI config: '" + url + "'");
		if (url != null && url.length() > 0) {
			// URL parameters are applied after props, so they override entries with the same key;
			// for example, "?jw_mode=file&sid=ab" sets mode to "file" and sid to "ab".
			Map<String, String> splitQuery = splitQuery(url);
			for (String key : splitQuery.keySet()) {
				String value = splitQuery.get(key);
				if (key.toLowerCase().startsWith("jw_")) {
					key = key.substring(3);
				}
				System.out.println("[TechLaunchAPI] [URIConfig] Setting " + key + " to " + value);
				lprops.setProperty(key, value);
			}
		}
	}

	public static Map<String, String> splitQuery(String url) {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		// Returns an empty map when the URL has no '?'.
		if (url.indexOf('?') == -1) {
			return query_pairs;
		}
		
		// Everything after the first '?' is treated as the query, and parameters without '=' are
		// skipped. For example, "a?b=1&c&d=" gives b=1 and d="". A repeated key keeps its first
		// position in the map but takes its last value.
		String query = url.substring(url.indexOf('?') + 1);
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			// skip parameters without a value
			if (idx == -1) {
				continue;
			}
			try {
				// Each pair is split at its first '=', so "k=a=b" maps k to "a=b"; both key and
				// value are URL-decoded as UTF-8.
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
		return query_pairs;
	}

	/**
	 * Connects directly to a specific machine based on its ID.
	 */
	public void setDirectMachine(String machine) {
		lprops.setProperty("machine", machine);
	}

	/**
	 * Sets the technician login. The parameter "password" will be passed in the "password"
	 * property.
	 */
	public void setTechLogin(String username, String password) {
		lprops.setProperty("technician", username);
		lprops.setProperty("password", password);
	}

	/**
	 * Updates and launches the technician app from the server at url with the settings made so
	 * far; with a machine or filter set it opens that session directly.
	 */
	public void launch(String url) throws MalformedURLException {
		JWCommandLineWrapper jwc = new JWCommandLineWrapper();
		// The trailing slash makes the appended paths below, such as
		// "branding/branding.properties", form valid URLs.
		if (!url.endsWith("/")) {
			url += "/";
		}

		Properties mprops = new Properties();
		// mprops is a separate copy, so the additions and removals below leave lprops unchanged.
		JWLaunchProperties.addAllProperties(mprops, lprops);

		// A direct connection is chosen when any of machine, machine_filter or customer_filter is
		// non-empty. In that case the built arguments' properties are merged in and the app runs
		// as SessionUI.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("machine")) || JWLaunchProperties.isNonEmpty(lprops.getProperty("machine_filter"))
				|| JWLaunchProperties.isNonEmpty(lprops.getProperty("customer_filter"))) {
			System.out.println("[TechLaunchAPI] Direct connection");
			JWLaunchProperties.addAllProperties(mprops, buildTechHelpUIArguments(url).getPopulatedProperties());
			mprops.setProperty("gu_virt_app", "SessionUI");
		}

		// The splash image is kept only when the server's branding allows it.
		boolean splashAllowed = false;
		// Any failure while fetching or parsing branding.properties leaves splashAllowed false,
		// which drops splash_image. Only a HOSTED_RESALE_BRANDING value of "yes", in any case,
		// keeps the splash image.
		try {
			Properties branding = new Properties();
			InputStream in = new URL(url + "branding/branding.properties").openStream();
			try {
				branding.load(in);
			} finally {
				in.close();
			}
			splashAllowed = "yes".equalsIgnoreCase(branding.getProperty("HOSTED_RESALE_BRANDING"));
		} catch (Throwable t) {
			System.err.println("Unable to load branding.properties - " + t);
		}
		if (!splashAllowed) {
			mprops.remove("splash_image");
		}

		jwc.overrideUpdateURL(url + "technician/");
		jwc.overrideApp(OemBranding.OEM_TECHNICIAN_APP_NAME, true, "perm_user");
		jwc.setLaunchProperties(mprops);
		jwc.updateAndLaunchAppNow();
	}

	TechHelpUIArguments buildTechHelpUIArguments(String url) throws MalformedURLException {
		// make sure the url ends with a slash
		if (url.length() > 0 && !url.endsWith("/")) {
			url = url + "/";
		}
	
		TechHelpUIArguments args = new TechHelpUIArguments();
	
		// language
		args.setLanguage(lang);
	
		// Host/port
		args.setIsMachine(true);
		args.setHostAndPortFromURL(url);
		// Host and port are read back from the properties that setHostAndPortFromURL populated.
		// Integer.parseInt throws NumberFormatException if the port property is absent or not
		// numeric.
		String pulledHost = args.getPopulatedProperties().getProperty("TechHelpUiHost");
		int pulledPort = Integer.parseInt(args.getPopulatedProperties().getProperty("TechHelpUiPort"));
	
		// Machine
		args.setUsername(lprops.getProperty("technician"));
		args.setPassword(lprops.getProperty("password"));
	
		args.setConnectCustomerOrMachineByID(lprops.getProperty("machine"));
		args.setConnectMachineFilter(lprops.getProperty("machine_filter"));
		args.setConnectCustomerFilter(lprops.getProperty("customer_filter"));
	
		args.setMachinePassword(lprops.getProperty("machinepwd"));
	
		// techname falls back to the technician login when it is absent or empty.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("techname"))) {
			args.setTechName(lprops.getProperty("techname"));
		} else {
			args.setTechName(lprops.getProperty("technician"));
		}
	
		args.setSHRetry(true);
	
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("mode"))) {
			String mode = lprops.getProperty("mode");
			
			// Only "diagnostics", "file" and "terminal" choose other session types; any other
			// value, and a missing mode, start a screen session.
			switch (mode) {
			case "diagnostics": args.setInitialSessionDiagnostics(); break;
			case "file": args.setInitialSessionFiles(); break;
			case "terminal": args.setInitialSessionTerminal(); break;
			
			case "screen": //fallthrough
			default: args.setInitialSessionScreen();
			}
			
		} else {
			args.setInitialSessionScreen();
		}
		
		args.setRequestAccess(requestAccess);
		args.setRequestTimeout(requestAccessTimeout);

		args.setViewOnly(viewOnly);
	
		String sessionID = lprops.getProperty("sid");
		// sid is a hex string; when it is absent or empty, the session ID is set to
		// TechCredentials.NULL_SESSION_ID.
		if (sessionID == null || sessionID.length() == 0){
			args.setTTSessionID(TechCredentials.NULL_SESSION_ID);
		} else {
			args.setTTSessionID(HexData.hexStringToByteArray(sessionID));
		}
		
		// sid64 is checked after sid, so a Base64 session ID overrides a hex one when both are
		// given.
		sessionID = lprops.getProperty("sid64");
		if (sessionID != null && sessionID.length() > 0) {
			args.setTTSessionID(Base64.INSTANCE.base64ToByteArray(sessionID));
		}

		String[] proxyInfo = null;

		// If detectProxy returns null, reading proxyInfo[0] throws NullPointerException, which is
		// logged as no proxy while proxyInfo stays null. Any other failure is printed and also
		// leaves no proxy set.
		try {
			proxyInfo = ProxyUtil.detectProxy(new URL("http://" + pulledHost + ":" + pulledPort + "/"));
			System.out.println("Proxy Host: " + proxyInfo[0]);
			System.out.println("Proxy Port: " + proxyInfo[1]);
		} catch (NullPointerException t) {
			System.out.println("No proxy detected");
		} catch (Throwable t) {
			System.out.println("Failed to detect proxy: " + t);
			t.printStackTrace();
		}

		// Proxy host and port are set only when detection produced an array.
		if (proxyInfo != null) {
			args.setProxyHost(proxyInfo[0]);
			args.setProxyPort(proxyInfo[1]);
		}
	
		return args;
	}
}
