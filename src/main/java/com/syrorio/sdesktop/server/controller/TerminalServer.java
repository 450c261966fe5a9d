package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.terminal.process.Shell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.ostools.OS;
import valriza.message.Message;

/**
 * The technician's terminal on this machine: a shell started with the first keys the technician
 * sends (TERMINAL_COMMAND), whose output goes back as TERMINAL_OUTPUT. On Linux and macOS the
 * shell runs under script(1) so it gets a terminal, which TERMINAL_WIN_SIZE resizes.
 */
public class TerminalServer extends Thread implements MSG, GC, ServerPart {

	private final SDesktopServerInstance instance;
	private final MessageReader min;
	private final MessageWriter mout;
	private volatile boolean die = false;
	private Process shell;
	private OutputStream toShell;
	private int columns = 80, rows = 24;

	public TerminalServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out) {
		super("TerminalServer");
		this.instance = instance;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
	}

	public void die() {
		die = true;
		if (shell != null)
			shell.destroy();
	}

	public void run() {
		try {
			while (!die) {
				Message m = min.read();
				if (m.getType() == TERMINAL_COMMAND) {
					if (shell == null || !shell.isAlive())
						startShell();
					toShell.write((byte[]) m.get(0));
					toShell.flush();
				} else if (m.getType() == TERMINAL_WIN_SIZE) {
					columns = m.getAsInt(0);
					rows = m.getAsInt(1);
					if (shell != null && shell.isAlive() && !OS.isWindows()) {
						toShell.write(("stty cols " + columns + " rows " + rows + "\n").getBytes());
						toShell.flush();
					}
				}
			}
		} catch (IOException e) {
			System.out.println("[TerminalServer] " + e);
		}
		die();
		instance.died();
	}

	private void startShell() throws IOException {
		ProcessBuilder pb;
		if (OS.isWindows()) {
			pb = new ProcessBuilder(Shell.CMD.getCommand());
		} else {
			String sh = new File("/bin/bash").exists() ? "bash -i" : "sh -i";
			pb = OS.isMacOS() ? new ProcessBuilder("script", "-q", "/dev/null", "sh", "-c", sh) : new ProcessBuilder("script", "-qfc", sh, "/dev/null");
			pb.environment().put("TERM", "xterm");
			pb.environment().put("COLUMNS", "" + columns);
			pb.environment().put("LINES", "" + rows);
		}
		pb.directory(new File(System.getProperty("user.home")));
		pb.redirectErrorStream(true);
		shell = pb.start();
		toShell = shell.getOutputStream();
		final InputStream fromShell = shell.getInputStream();
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			try {
				int n;
				while ((n = fromShell.read(buf)) != -1) {
					Message m = new Message(TERMINAL_OUTPUT);
					m.append(Arrays.copyOf(buf, n));
					mout.write(m);
				}
			} catch (IOException x) {
			}
		}, "TerminalServer-Output");
		t.setDaemon(true);
		t.start();
	}
}
