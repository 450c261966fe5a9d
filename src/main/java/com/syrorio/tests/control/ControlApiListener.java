/*
 * Callback for each control API that ControlManager newly picks up.
 */
package com.syrorio.tests.control;

public interface ControlApiListener {
	
	public void newControlApiRegistration(InstanceControlAPI api);
}
