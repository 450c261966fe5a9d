package com.syrorio.sgateway.common;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Utility class for updating a Simple Gateway Service to V4
 * 
 */
public class SGServiceUpdateUtil extends AbstractServiceUtil {
	TechClient client;
	Machine machine;
	String error;

	
	/**
	 * No version is stored here; whether an upgrade is needed is asked of the remote session.
	 */
	public SGServiceUpdateUtil(TechClient client, Machine machine) {
		this.client = client;
		this.machine = machine;
	}
	
	/**
	 * Connect to a SG service and attempt to upgrade it (if it needs it)
	 */
	@Override
	public int doUpdate(String machinePassword, String username, String password) {
		try {
			System.out.println("[SGServiceUpdateUtil] Attempting to update " + machine);

			MiniClient mc;

			try {
				mc = client.startMiniSession(machine.getMachineID());
			} catch (Exception x) {
				error = Language.get("SERVICE_UI_ERROR_CONNECT");
				System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error);
				return AbstractServiceUtil.RESULT_ERROR;
			}

			// Does the machine require a password
			if (mc.isLoginRequired()) {
				System.out.println("[SGServiceUpdateUtil] Login required...");

				// Try to login - this will tell us for sure if we have a good
				// password or not
				try {
					if (!mc.doLogin(machinePassword)) {
						// Login failed
						throw new Exception();
					}
				} catch (Exception x) {
					error = Language.get("SERVICE_UI_ERROR_MACHINE_PASSWORD");
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " (login)");
					return AbstractServiceUtil.RESULT_MACHINE_PASSWORD;
				}
			}
			System.out.println("[SGServiceUpdateUtil] Login NOT required");

			// Elevate if needed
			if (!mc.isElevated()) {
				// Try to elevate
				try {
					mc.doElevate(username, password);
				} catch (Exception x) {
					error = Language.get("SERVICE_UI_ERROR_CREDENTIALS");
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " (elevate)");
					return AbstractServiceUtil.RESULT_CREDENTIALS;
				}
			}

			// Now we are authed
			if (!mc.isSGv3Installation()) {
				// don't need to
				try {
					mc.close();
				} catch (Throwable t) {}
				return AbstractServiceUtil.RESULT_OK;
			} else {
				// Try to upgrade
				try {
					mc.doSGv4Install();
					
					// Close
					try {
						mc.close();
					} catch (Throwable t) {}
					
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " was successful");
					return AbstractServiceUtil.RESULT_OK;
				} catch (Exception x) {
					// A bind failure is taken to mean a V4 service already holds the port, so it
					// counts as success. A null message makes contains throw, which the outer
					// catch turns into RESULT_ERROR.
					if (x.getMessage().contains("java.net.BindException: Address already in use: JVM_Bind")) {
						System.out.println("[SGServiceUpdateUtil] NOTE: a v4 service is already running.");
						x.printStackTrace();
						return AbstractServiceUtil.RESULT_OK;
					}
					x.printStackTrace();
					error = Language.get("SERVICE_UI_ERROR_GENERAL");
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " - " + x);
					return AbstractServiceUtil.RESULT_ERROR;
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
			error = Language.get("SERVICE_UI_ERROR_GENERAL");
			System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " - " + x);
			return AbstractServiceUtil.RESULT_ERROR;
		}
	}

	@Override
	public String getErrorExplanation() {
		return error;
	}
}
