package com.syrorio.sdesktop.util;

import java.io.File;
import java.io.IOException;

import dortanix.logging.ProcessResult;

import utils.ostools.OS;

/**
 * The elevated helper process ("mmove") that acts for the session where the session's own process
 * may not: input to elevated windows on Windows Vista and later, elevated commands and service
 * installs. The helper is a separate native program; where it cannot be launched no instance
 * exists and callers take their unelevated path.
 */
public class MouseMover {

	private static MouseMover staticMouseMover;
	private static volatile boolean launching;
	private static String[] futurePaths;

	private MouseMover() {
	}

	public static void setLaunching(boolean b) {
		launching = b;
	}

	public static boolean isLaunching() {
		return launching;
	}

	/** Only Windows Vista and later need the helper to reach elevated windows. */
	public static boolean mouseMoverRequired() {
		return OS.isWindowsVistaOrAbove();
	}

	public static void setPathsForFutureUse(String[] jarPaths) {
		futurePaths = jarPaths;
	}

	public static String getMacServiceInstallerFileName() {
		return "elevate_service_mac";
	}

	/**
	 * Launches the helper. No helper program ships for this platform, so this always fails and
	 * the session carries on without it.
	 */
	public static synchronized MouseMover getInstance(String[] jarPaths, boolean wait, boolean elevated) throws IOException {
		setPathsForFutureUse(jarPaths);
		if (staticMouseMover == null)
			throw new IOException("The elevated helper is not available on " + System.getProperty("os.name"));
		return staticMouseMover;
	}

	public static synchronized MouseMover getStaticMouseMover() {
		return staticMouseMover;
	}

	public static void forceNewElevatedInstanceWithCredentials(String user, String password) throws Exception {
		getInstance(futurePaths, true, true);
	}

	/**
	 * Runs cmd in dir through the system shell, without waiting for it. viaMMove asks for the
	 * helper, which is only used while one runs.
	 */
	public static void runCommand(String cmd, String dir, boolean elevate, boolean viaMMove) {
		try {
			ProcessBuilder pb = OS.isWindows() ? new ProcessBuilder("cmd.exe", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
			if (dir != null && dir.length() > 0 && new File(dir).isDirectory())
				pb.directory(new File(dir));
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException x) {
			System.out.println("[MouseMover] Unable to run " + cmd + ": " + x);
		}
	}

	public ProcessResult installSGService(String updateURL, byte[] config, String proxyHost, int proxyPort, String proxyUser,
			String proxyPass, boolean wait) {
		return installSGServiceWithoutMouseMover(updateURL, config, true, proxyHost, proxyPort, proxyUser, proxyPass, wait);
	}

	/**
	 * Installing the remote access service needs the elevated helper, so without it the install
	 * is refused.
	 */
	public static ProcessResult installSGServiceWithoutMouseMover(String updateURL, byte[] config, boolean elevate, String proxyHost,
			int proxyPort, String proxyUser, String proxyPass, boolean wait) {
		ProcessResult r = new ProcessResult();
		r.code = ProcessResult.ERROR;
		r.time = System.currentTimeMillis();
		r.source = "MouseMover";
		r.logErrors.append("Installing the remote access service needs the elevated helper, which is not available on ")
				.append(System.getProperty("os.name"));
		return r;
	}
}
