package com.quanevik.windows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import utils.ostools.RunCommandGetOutput;

/**
 * Installs and removes a Windows service through the SimpleService wrapper executable, which runs
 * the start and stop commands described in a .service file.
 */
public class WindowsServiceManager {

	private final File simpleServiceExe;

	public WindowsServiceManager(File simpleServiceExe) {
		this.simpleServiceExe = simpleServiceExe;
	}

	/**
	 * @param interactive  the service may show a UI
	 * @param autoRestart  start it again whenever it exits
	 * @param livenessFile the file the service touches while it is alive
	 */
	public void writeDotServiceFile(File dotServiceFile, String serviceName, String description, File startDir, String startCommand, File stopDir,
			String stopCommand, boolean interactive, boolean autoRestart, File livenessFile) throws IOException {
		Properties p = new Properties();
		p.setProperty("name", serviceName);
		p.setProperty("description", description);
		p.setProperty("start.dir", startDir.getAbsolutePath());
		p.setProperty("start.command", startCommand);
		p.setProperty("stop.dir", stopDir.getAbsolutePath());
		p.setProperty("stop.command", stopCommand);
		p.setProperty("interactive", "" + interactive);
		p.setProperty("restart", "" + autoRestart);
		if (livenessFile != null)
			p.setProperty("liveness.file", livenessFile.getAbsolutePath());
		try (OutputStream out = new FileOutputStream(dotServiceFile)) {
			p.store(out, serviceName);
		}
	}

	private void run(String action, File dotServiceFile) throws IOException {
		RunCommandGetOutput.CommandResponse r = RunCommandGetOutput.runCommand(simpleServiceExe.getAbsolutePath(), action, dotServiceFile.getAbsolutePath());
		System.out.println("[WindowsServiceManager] " + action + " " + dotServiceFile + " -> " + r.returnCode + " " + r.stdout + r.stderr);
		if (r.error != null || r.returnCode != 0)
			throw new IOException("Unable to " + action + " the service of " + dotServiceFile + (r.error != null ? ": " + r.error : ""));
	}

	public void installService(File dotServiceFile) throws IOException {
		run("install", dotServiceFile);
	}

	public void removeService(File dotServiceFile) throws IOException {
		run("remove", dotServiceFile);
	}
}
