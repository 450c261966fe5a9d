package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.shelp.util.FixedTimeSettingsRunner;

/**
 * Offers the technician's printers to this machine while the session runs, through the Windows
 * native library.
 */
public class RemotePrinter extends FixedTimeSettingsRunner {

	public static final RemotePrinter INSTANCE = new RemotePrinter();

	public RemotePrinter() {
		super("RemotePrinter");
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
		System.out.println("[RemotePrinter] Printer redirection needs the native library, which this system does not load (" + on + ")");
	}
}
