/*
 * Testing variant of the console that takes its login credentials from the test config and
 * registers a test control. The super constructor, including the full setup, runs before
 * registration.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.tests.TestConfig;
import com.syrorio.tests.TestUtils;

import java.io.IOException;

public class StandaloneTechnicianTesting extends StandaloneTechnician {

	public StandaloneTechnicianTesting() throws InterruptedException, IOException {
		System.out.println("[StandaloneTechnicianTesting] Launching StandaloneTechnician with test extensions");

		TestUtils.registerAsControllable(new TechnicianTestControl(this));
	}

	public TechUi getUI() {
		return techUI;
	}

	/**
	 * Relies on techUI having been created by setup; until then getUI returns null.
	 */
	public TechClient getTechClient() {
		return getUI().getTechClient();
	}

	/**
	 * Returning true makes setup overwrite the parameter credentials with the two test-config
	 * values below.
	 */
	@Override
	protected boolean haveDefaultCredentials() {
		return true;
	}
	
	@Override
	protected String getDefaultUsername() {
		return TestConfig.getString("P_shelpServerLogin");
	}
	
	
	@Override
	protected String getDefaultPassword() {
		return TestConfig.getString("P_shelpServerPass");
	}
}
