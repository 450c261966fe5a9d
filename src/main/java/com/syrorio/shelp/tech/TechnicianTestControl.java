package com.syrorio.shelp.tech;

import com.syrorio.tests.control.AbstractControllable;

import valriza.message.Message;

/**
 * Makes a technician app that runs under the test harness controllable by the test control
 * server, which can then ask for its details, check that it is still alive and end it.
 */
public class TechnicianTestControl extends AbstractControllable<StandaloneTechnicianTesting> {

	public TechnicianTestControl(StandaloneTechnicianTesting technician) {
		super("Technician", "Standalone technician app", technician);
	}

	/**
	 * A technician takes no controls beyond the common ones.
	 */
	@Override
	public Message handleCustomControl(Message msg) throws Exception {
		getCoreObject();
		throw new Exception("Unsupported technician control " + msg.getType());
	}
}
