package com.syrorio.sdesktop.server.controller;

/**
 * The customer-side controller used while the program runs under the test harness. It is the
 * normal controller; the harness drives it through CommonHelpUtil's SessionTestControl.
 */
public class SDesktopServerControllerTesting extends SDesktopServerController {

	public SDesktopServerControllerTesting() {
		super();
	}
}
