package com.syrorio.shelp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import valriza.message.Message;

/**
 * Whether the Windows firewall lets clients reach the server: if it runs, whether an inbound allow
 * rule covers the server's program, its ports or its addresses. Read with netsh.
 */
public class WindowsFirewallUtil {

	public static class FirewallStatus {
		public boolean isWindows;
		/** 1 running, 0 not running, -1 unknown */
		public int isRunning = -1;
		/** 1 when an allow rule names a program of the server's folder */
		public int shIsExcepted = 0;
		private int[] openPorts = new int[0];
		private String[] unblockedIPs = new String[0];

		public int[] getOpenPortList() {
			return openPorts;
		}

		public String[] getUnblockedIPList() {
			return unblockedIPs;
		}

		public Message toMessage() {
			Message m = new Message(0);
			m.append(isWindows);
			m.append(isRunning);
			m.append(shIsExcepted);
			m.append(openPorts);
			m.append(unblockedIPs);
			return m;
		}

		public static FirewallStatus fromMessage(Message m) {
			FirewallStatus s = new FirewallStatus();
			s.isWindows = m.getNextBoolean();
			s.isRunning = m.getNextInt();
			s.shIsExcepted = m.getNextInt();
			s.openPorts = m.getNextIntArray();
			s.unblockedIPs = m.getNextStringArray();
			return s;
		}
	}

	public static FirewallStatus getLocalFirewallStatus(String[] ipList, int[] portList, File localDir) {
		FirewallStatus s = new FirewallStatus();
		s.isWindows = OS.isWindows();
		if (!s.isWindows) return s;

		String state = RunCommandGetOutput.runCommandGetOutput("netsh", "advfirewall", "show", "currentprofile", "state")[0];
		if (state.length() > 0) s.isRunning = state.toUpperCase().matches("(?s).*STATE\\s+ON\\b.*") ? 1 : 0;

		String dir = localDir.getAbsolutePath().toLowerCase();
		LinkedHashSet<Integer> ports = new LinkedHashSet<Integer>();
		LinkedHashSet<String> ips = new LinkedHashSet<String>();
		String rules = RunCommandGetOutput.runCommandGetOutput("netsh", "advfirewall", "firewall", "show", "rule", "name=all", "dir=in", "verbose")[0];
		for (String block : rules.split("\\n\\s*\\n")) {
			HashMap<String, String> rule = new HashMap<String, String>();
			for (String line : block.split("\\r?\\n")) {
				int colon = line.indexOf(':');
				if (colon > 0 && !line.startsWith("-")) rule.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			if (!"Yes".equalsIgnoreCase(rule.get("Enabled")) || !"Allow".equalsIgnoreCase(rule.get("Action"))) continue;
			String program = rule.get("Program");
			if (program != null && program.toLowerCase().startsWith(dir.endsWith(".") ? dir.substring(0, dir.length() - 1) : dir)) s.shIsExcepted = 1;
			String localPort = rule.get("LocalPort");
			if (localPort != null && portList != null) {
				for (int port : portList) {
					if (covers(localPort, port)) ports.add(port);
				}
			}
			String localIP = rule.get("LocalIP");
			if (localIP != null && ipList != null) {
				for (String ip : ipList) {
					for (String part : localIP.split(",")) {
						if (part.trim().equalsIgnoreCase("Any") || part.trim().equals(ip) || part.trim().startsWith(ip + "/")) ips.add(ip);
					}
				}
			}
		}
		ArrayList<Integer> p = new ArrayList<Integer>(ports);
		s.openPorts = new int[p.size()];
		for (int i = 0; i < s.openPorts.length; i++) s.openPorts[i] = p.get(i);
		s.unblockedIPs = ips.toArray(new String[0]);
		return s;
	}

	/** Whether a netsh port list such as "80,443,8000-8100" holds port. */
	private static boolean covers(String list, int port) {
		for (String part : list.split(",")) {
			part = part.trim();
			try {
				int dash = part.indexOf('-');
				if (dash > 0) {
					if (port >= Integer.parseInt(part.substring(0, dash).trim()) && port <= Integer.parseInt(part.substring(dash + 1).trim())) return true;
				} else if (Integer.parseInt(part) == port) {
					return true;
				}
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}
}
