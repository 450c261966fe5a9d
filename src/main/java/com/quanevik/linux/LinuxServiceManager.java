package com.quanevik.linux;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import utils.ostools.RunCommandGetOutput;

/**
 * Installs, stops and removes a Linux service: a systemd unit where systemd runs, else a SysV init
 * script with rc links for the given run levels and priorities.
 */
public class LinuxServiceManager {

	private final String startRunLevels;
	private final String stopRunLevels;
	private final String startPriority;
	private final String stopPriority;

	public LinuxServiceManager(String startRunLevels, String stopRunLevels, String startPriority, String stopPriority) {
		this.startRunLevels = startRunLevels;
		this.stopRunLevels = stopRunLevels;
		this.startPriority = startPriority;
		this.stopPriority = stopPriority;
	}

	private static boolean haveSystemD() {
		return new File("/run/systemd/system").isDirectory();
	}

	public File getSystemDScriptFile(String serviceName) {
		return new File("/etc/systemd/system/" + serviceName + ".service");
	}

	private static File getInitScriptFile(String serviceName) {
		return new File("/etc/init.d/" + serviceName);
	}

	private static File rcLink(String level, char kind, String priority, String serviceName) {
		return new File("/etc/rc" + level + ".d/" + kind + priority + serviceName);
	}

	/** Runs the command, printing what it says; a command that fails is reported, not thrown */
	private static void run(PrintStream log, String... command) {
		RunCommandGetOutput.CommandResponse r = RunCommandGetOutput.runCommand(command);
		log.println("[LinuxServiceManager] " + String.join(" ", command) + " -> " + r.returnCode + " " + (r.error != null ? r.error : r.stdout + r.stderr));
	}

	/**
	 * @param startCommand  the command line that runs the service (it stays in the foreground)
	 * @param restartAlways start it again whenever it exits
	 */
	public void installAndStart(String serviceName, String description, String startCommand, String stopCommand, String workingDir, boolean restartAlways) throws IOException {
		String dir = workingDir.replace("\"", "");
		if (haveSystemD()) {
			String unit = "[Unit]\nDescription=" + description + "\nAfter=network.target\n\n[Service]\nType=simple\nExecStart=" + startCommand
					+ "\nExecStop=" + stopCommand + "\n" + (restartAlways ? "Restart=always\n" : "") + "WorkingDirectory=" + dir
					+ "\n\n[Install]\nWantedBy=multi-user.target\n";
			Files.write(getSystemDScriptFile(serviceName).toPath(), unit.getBytes(StandardCharsets.UTF_8));
			run(System.out, "systemctl", "daemon-reload");
			run(System.out, "systemctl", "enable", serviceName);
			run(System.out, "systemctl", "start", serviceName);
			return;
		}
		String pidFile = "/var/run/" + serviceName + ".pid";
		String script = "#!/bin/sh\n### BEGIN INIT INFO\n# Provides: " + serviceName + "\n# Default-Start: " + startRunLevels + "\n# Default-Stop: "
				+ stopRunLevels + "\n# Short-Description: " + description + "\n### END INIT INFO\ncd \"" + dir + "\"\ncase \"$1\" in\n  start) "
				+ (restartAlways ? "(while true; do " + startCommand + "; sleep 5; done)" : startCommand) + " >/dev/null 2>&1 &\n"
				+ (restartAlways ? "    echo $! > \"" + pidFile + "\"\n" : "") + "    ;;\n  stop) "
				+ (restartAlways ? "[ -f \"" + pidFile + "\" ] && kill $(cat \"" + pidFile + "\"); rm -f \"" + pidFile + "\"\n    " : "") + stopCommand
				+ "\n    ;;\nesac\n";
		File init = getInitScriptFile(serviceName);
		Files.write(init.toPath(), script.getBytes(StandardCharsets.UTF_8));
		init.setExecutable(true, false);
		for (String level : startRunLevels.split(" "))
			Files.createSymbolicLink(rcLink(level, 'S', startPriority, serviceName).toPath(), init.toPath());
		for (String level : stopRunLevels.split(" "))
			Files.createSymbolicLink(rcLink(level, 'K', stopPriority, serviceName).toPath(), init.toPath());
		run(System.out, init.getPath(), "start");
	}

	public void stop(String serviceName) {
		if (haveSystemD())
			run(System.out, "systemctl", "stop", serviceName);
		else if (getInitScriptFile(serviceName).exists())
			run(System.out, getInitScriptFile(serviceName).getPath(), "stop");
	}

	public void remove(String serviceName) {
		if (haveSystemD()) {
			run(System.out, "systemctl", "disable", serviceName);
			getSystemDScriptFile(serviceName).delete();
			run(System.out, "systemctl", "daemon-reload");
			return;
		}
		for (String level : startRunLevels.split(" "))
			rcLink(level, 'S', startPriority, serviceName).delete();
		for (String level : stopRunLevels.split(" "))
			rcLink(level, 'K', stopPriority, serviceName).delete();
		getInitScriptFile(serviceName).delete();
	}
}
