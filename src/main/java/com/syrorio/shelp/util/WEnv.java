package com.syrorio.shelp.util;

import java.util.Map;

/**
 * Reads a Windows environment variable. Windows names are case-insensitive, so a name that is not
 * found as written is looked up ignoring case.
 */
public class WEnv {
	public static String getEnv(String name) {
		String v = System.getenv(name);
		if (v != null) return v;
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
		}
		return null;
	}
}
