package com.syrorio.nodelink.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLEngine;

/**
 * The TLS protocols and cipher suites a server accepts: built-in defaults, lists kept in files
 * (one name a line, # starts a comment), and the part of a list an SSL engine supports.
 */
public class SSLCipherSuiteHelper {

	public static final String[] DEFAULT_GOOD_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

	public static final String[] DEFAULT_GOOD_CIPHERS = {
		"TLS_AES_256_GCM_SHA384",
		"TLS_AES_128_GCM_SHA256",
		"TLS_CHACHA20_POLY1305_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
		"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
		"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
	};

	/**
	 * The forward-secret suites iOS clients insist on; a server must enable one of them for
	 * iOS devices to connect.
	 */
	public static final String[] IOS_CIPHERS = {
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
	};

	public static String[] loadCipherListFrom(File f) throws IOException {
		return loadList(f);
	}

	public static String[] loadProtocolListFrom(File f) throws IOException {
		return loadList(f);
	}

	/**
	 * Writes the default cipher list; an existing file is replaced only when overwrite is set.
	 */
	public static void saveCipherListTo(File f, boolean overwrite) throws IOException {
		saveList(f, DEFAULT_GOOD_CIPHERS, overwrite);
	}

	public static void saveProtocolListTo(File f, boolean overwrite) throws IOException {
		saveList(f, DEFAULT_GOOD_PROTOCOLS, overwrite);
	}

	/**
	 * The wanted suites the engine supports, in the order wanted; the engine's own enabled
	 * suites when it supports none of them.
	 */
	public static String[] getGoodAvailableCiphers(String[] wanted, SSLEngine engine) {
		return available(wanted, engine.getSupportedCipherSuites(), engine.getEnabledCipherSuites());
	}

	public static String[] getGoodAvailableProtocols(String[] wanted, SSLEngine engine) {
		return available(wanted, engine.getSupportedProtocols(), engine.getEnabledProtocols());
	}

	private static String[] available(String[] wanted, String[] supported, String[] fallback) {
		List<String> sup = Arrays.asList(supported);
		ArrayList<String> ret = new ArrayList<String>();
		for (String s : wanted) {
			if (sup.contains(s)) {
				ret.add(s);
			}
		}
		return ret.isEmpty() ? fallback : ret.toArray(new String[0]);
	}

	private static String[] loadList(File f) throws IOException {
		ArrayList<String> ret = new ArrayList<String>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				ret.add(line);
			}
		}
		return ret.toArray(new String[0]);
	}

	private static void saveList(File f, String[] list, boolean overwrite) throws IOException {
		if (f.exists() && !overwrite) {
			return;
		}
		Files.write(f.toPath(), Arrays.asList(list), StandardCharsets.UTF_8);
	}
}
