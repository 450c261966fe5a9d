package com.syrorio.shelp.util;

import utils.ostools.RunCommandGetOutput;

/**
 * The Windows session this process runs in: the security ID (SID) of its user. Finding it runs a
 * command, so it is looked up once and kept until cleared.
 */
public class WSessionInfo {
	private static WSessionInfo info;

	private final String sessionSid;

	private WSessionInfo(String sessionSid) {
		this.sessionSid = sessionSid;
	}

	public String getSessionSid() {
		return sessionSid;
	}

	public static synchronized void clearStaticWSessionInfo() {
		info = null;
	}

	/** Null when the session could not be found (as on a machine without Windows). */
	public static synchronized WSessionInfo getStaticWSessionInfo_Slow() {
		if (info == null) {
			// One CSV line: "domain\\user","S-1-5-21-..."
			String out = RunCommandGetOutput.runCommandGetOutput("whoami", "/user", "/fo", "csv", "/nh")[0].trim();
			int sid = out.lastIndexOf("\"S-");
			if (sid >= 0) info = new WSessionInfo(out.substring(sid + 1, out.indexOf('"', sid + 1)));
		}
		return info;
	}
}
