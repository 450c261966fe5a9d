package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.shelp.util.FixedTimeSettingsRunner;

/**
 * Turns the Windows desktop composition (Aero) effects off while a technician watches, which makes
 * the screen cheaper to send. Only the Windows native library can change them.
 */
public class AeroDisabler extends FixedTimeSettingsRunner {

	public static final AeroDisabler INSTANCE = new AeroDisabler();

	public AeroDisabler() {
		super("AeroDisabler");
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
		System.out.println("[AeroDisabler] Changing desktop composition needs the native library, which this system does not load (" + on + ")");
	}
}
