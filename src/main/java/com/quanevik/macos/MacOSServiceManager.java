package com.quanevik.macos;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import utils.ostools.RunCommandGetOutput;

/**
 * Installs, loads, unloads and removes a macOS launch agent (/Library/LaunchAgents/label.plist).
 */
public class MacOSServiceManager {

	private static File agentFile(String label) {
		return new File("/Library/LaunchAgents/" + label + ".plist");
	}

	private static void run(PrintStream log, String... command) {
		RunCommandGetOutput.CommandResponse r = RunCommandGetOutput.runCommand(command);
		log.println("[MacOSServiceManager] " + String.join(" ", command) + " -> " + r.returnCode + " " + (r.error != null ? r.error : r.stdout + r.stderr));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * @param sessionTypes the login session types it runs in, such as Aqua and LoginWindow
	 * @param keepAlive    start it again whenever it exits
	 */
	public static void installAgent(String label, String[] programArguments, File workingDir, String[] sessionTypes, PrintStream log, boolean keepAlive) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n\t<key>Label</key>\n\t<string>" + xml(label) + "</string>\n\t<key>ProgramArguments</key>\n\t<array>\n");
		for (String arg : programArguments)
			sb.append("\t\t<string>").append(xml(arg)).append("</string>\n");
		sb.append("\t</array>\n\t<key>WorkingDirectory</key>\n\t<string>").append(xml(workingDir.getAbsolutePath()))
				.append("</string>\n\t<key>LimitLoadToSessionType</key>\n\t<array>\n");
		for (String type : sessionTypes)
			sb.append("\t\t<string>").append(xml(type)).append("</string>\n");
		sb.append("\t</array>\n\t<key>RunAtLoad</key>\n\t<true/>\n\t<key>KeepAlive</key>\n\t<").append(keepAlive).append("/>\n</dict>\n</plist>\n");
		Files.write(agentFile(label).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		log.println("[MacOSServiceManager] Wrote " + agentFile(label));
	}

	public static void loadAgent(String label, PrintStream log) {
		run(log, "launchctl", "load", "-w", agentFile(label).getPath());
	}

	public static void unloadAgent(String label, PrintStream log) {
		run(log, "launchctl", "unload", agentFile(label).getPath());
	}

	/** Unloads the agent if it is there and deletes its plist */
	public static void removeAgent(String label, PrintStream log) {
		if (agentFile(label).exists()) {
			unloadAgent(label, log);
			agentFile(label).delete();
		}
	}
}
