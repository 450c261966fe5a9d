package com.syrorio.sdesktop.client.gui.diag;

import java.security.SecureRandom;

import org.w3c.dom.Element;

import utils.xml.XML14Util;

/**
 * One port forwarding rule. To remote: the technician's machine listens on localport and
 * forwards to remoteport ("port" or "host:port") as seen from the remote machine. Otherwise the
 * remote machine listens on remoteport and forwards to localport as seen from the technician's
 * machine.
 */
public class PortForward {

	private static final SecureRandom RANDOM = new SecureRandom();

	public boolean toremote = true;
	public String localport = "";
	public String remoteport = "";
	public boolean switchedOn = false;
	public final long UID = RANDOM.nextLong();

	private static String host(String s) {
		int i = s.lastIndexOf(':');
		return i > 0 ? s.substring(0, i).trim() : "localhost";
	}

	private static int port(String s) {
		try {
			return Integer.parseInt(s.substring(s.lastIndexOf(':') + 1).trim());
		} catch (NumberFormatException x) {
			return -1;
		}
	}

	/** The port listened on. */
	public int getClientFwdPort() {
		return port(toremote ? localport : remoteport);
	}

	public String getTargetFwdHost() {
		return host(toremote ? remoteport : localport);
	}

	public int getTargetFwdPort() {
		return port(toremote ? remoteport : localport);
	}

	public String getUniqueID() {
		return (toremote ? ">" : "<") + localport + "|" + remoteport;
	}

	public boolean isSwitchedOn() {
		return switchedOn;
	}

	public String toXML() {
		return "<PortForward toremote=\"" + toremote + "\" localport=\"" + XML14Util.escape(localport) + "\" remoteport=\""
				+ XML14Util.escape(remoteport) + "\" on=\"" + switchedOn + "\"/>";
	}

	public static PortForward fromXMLElement(Element e) {
		PortForward pf = new PortForward();
		pf.toremote = Boolean.parseBoolean(e.getAttribute("toremote"));
		pf.localport = e.getAttribute("localport");
		pf.remoteport = e.getAttribute("remoteport");
		pf.switchedOn = Boolean.parseBoolean(e.getAttribute("on"));
		return pf;
	}

	public String toString() {
		return localport + (toremote ? " -> " : " <- ") + remoteport;
	}
}
