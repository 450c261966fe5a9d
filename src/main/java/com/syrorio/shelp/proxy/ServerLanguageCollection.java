/*
 * Looks up localized strings by language code, loading each language's bundle on first use from
 * translation data served by WebDownloadServer and caching it in a static map shared by all
 * callers under one lock. The map-based helpers read the code from a request parameter map's
 * "language" entry and, like the string lookup, fall back to "en" when it is missing.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ServerLanguageCollection {

	static Object bundles_LOCK = new Object();
	static HashMap bundles = new HashMap();

	/**
	 * Holds the lock across lookup, download and insert, so two threads asking for the same
	 * uncached language trigger only one download.
	 */
	private static ResourceBundle load(String lang) {
		synchronized (bundles_LOCK) {
			ResourceBundle bundle = (ResourceBundle) bundles.get(lang);
			if (bundle == null) {
				try {
					// The language code becomes the file name, so "de" requests "de.txt".
					byte[] langdat = WebDownloadServer.getTranslationData(lang + ".txt");
					bundle = new SafeResourceBundle(new java.io.ByteArrayInputStream(langdat));
				} catch (Exception x) {
					// On a failed download an empty bundle is returned but not stored, so the next
					// call for that language tries the download again.
					try {
						// fall back to an empty, uncached bundle
						return new SafeResourceBundle(new java.io.ByteArrayInputStream(new byte[0]));
					} catch (Exception xx) {
						return null;
					}
				}
				// Only bundles that loaded successfully reach the cache.
				bundles.put(lang, bundle);
			}
			return bundle;
		}
	}

	public static String getString(String lang, String key) {
		if (lang == null)
			lang = "en";
		ResourceBundle bundle = load(lang);
		return bundle.getString(key);
	}

	public static String getString(HashMap paramsMap, String key) {
		String lang = (String) paramsMap.get("language");
		if (lang == null)
			lang = "en";
		return getString(lang, key);
	}

	public static boolean isISO88591(HashMap paramsMap) {
		String lang = (String) paramsMap.get("language");
		if (lang == null)
			lang = "en";
		return Language.isISO88591(lang);
	}

	public static boolean isUTF8(HashMap paramsMap) {
		String lang = (String) paramsMap.get("language");
		if (lang == null)
			lang = "en";
		return Language.isUTF8(lang);
	}

	public static String getLanguageCode(HashMap paramsMap) {
		String lang = (String) paramsMap.get("language");
		if (lang == null)
			lang = "en";
		return lang;
	}
}
