/*
 * Logs every property of a TechLaunchAPI, works out the server URL, builds TechHelpUIArguments
 * from the API and copies each populated argument into DortaNix's dynamic launch properties.
 * ProxyConnectSettings calls this before it creates its own TechHelpUIArguments.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.tech.TechHelpUIArguments;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

import dortanix.updater.JWLaunchProperties;

/**
 * Pushes launch API values into DortaNix's dynamic launch properties.
 */
public class TechLaunchAPIResolver {

	public static void resolveIntoLaunchProps(TechLaunchAPI api) throws MalformedURLException {
		Properties jwprops = api.lprops;

		Enumeration<Object> keys = jwprops.keys();
		
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String val = jwprops.getProperty(key);
			// Values longer than 100 characters are logged as their first 99 characters followed
			// by "..."; for example, a 150-character value shows 99 characters.
			if (val != null && val.length() > 100) {
				System.out.println("[TechLaunchAPI] JWLaunchProperty: <" + key + ">=(" + val.substring(0, 99) + "...)");
			} else {
				System.out.println("[TechLaunchAPI] JWLaunchProperty: <" + key + ">=(" + val + ")");
			}
		}

		// The server URL is taken from the API's serverurl, then the API's update_url, then the
		// app's own update_url launch property; an empty string counts as missing at each step.
		String launchURL = jwprops.getProperty("serverurl");
		System.out.println("[launchURL] " + launchURL);

		if (launchURL == null || launchURL.length() == 0) {
			launchURL = jwprops.getProperty("update_url");
		}
		System.out.println("[launchURL] " + launchURL);

		if (launchURL == null || launchURL.length() == 0) {
			launchURL = JWLaunchProperties.getProperty("update_url");
		}
		System.out.println("[launchURL] " + launchURL);
		
		// passthrough all the API properties
		TechHelpUIArguments args = api.buildTechHelpUIArguments(launchURL);

		Properties techargs = args.getPopulatedProperties();
		keys = techargs.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String val = techargs.getProperty(key);
			
			System.out.println("[TechLaunchAPI] Overriding tech launch prop " + key);
			
			// Each argument property overrides the dynamic launch property that has the same key.
			JWLaunchProperties.overrideDynamicProperty(key, val);
		}
	}
}
