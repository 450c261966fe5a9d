package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.shelp.util.FixedTimeSettingsRunner;

/**
 * Switches Windows to the basic display driver while a technician watches, where a vendor driver
 * keeps the screen from being grabbed. Only the Windows native library can switch it.
 */
public class GraphicsDriverDisabler extends FixedTimeSettingsRunner {

	public static final GraphicsDriverDisabler INSTANCE = new GraphicsDriverDisabler();

	public GraphicsDriverDisabler() {
		super("GraphicsDriverDisabler");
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
		System.out.println("[GraphicsDriverDisabler] Switching the display driver needs the native library, which this system does not load (" + on + ")");
	}
}
