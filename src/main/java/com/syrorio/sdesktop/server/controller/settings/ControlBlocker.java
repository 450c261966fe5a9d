package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.shelp.util.FixedTimeSettingsRunner;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * Blocks the local keyboard and mouse while the technician works, so the user does not get in the
 * way. Under X11 the physical input devices are disabled through xinput; elsewhere it needs the
 * native library.
 */
public class ControlBlocker extends FixedTimeSettingsRunner {

	public static final ControlBlocker INSTANCE = new ControlBlocker();

	public ControlBlocker() {
		super("ControlBlocker");
	}

	@Override
	protected void enableSetting() {
		apply(true);
	}

	@Override
	protected void disableSetting() {
		apply(false);
	}

	private void apply(boolean on) {
		if (!OS.isLinux()) {
			System.out.println("[ControlBlocker] Blocking local input needs the native library (" + on + ")");
			return;
		}
		String list = RunCommandGetOutput.runCommand("xinput", "list").stdout;
		if (list == null)
			return;
		// the physical devices; the XTEST devices carry the injected input and stay enabled
		for (String line : list.split("\n"))
			if (line.contains("slave") && !line.contains("XTEST") && line.contains("id="))
				RunCommandGetOutput.runCommand("xinput", on ? "disable" : "enable", line.replaceAll(".*id=(\\d+).*", "$1"));
	}

	public void setBlockControl(boolean block) {
		setEnabled(block);
	}
}
