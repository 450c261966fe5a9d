/*
 * Stops a gateway service on a remote machine, using a path chosen once in the constructor. V3
 * machines are stopped and disabled by name through the tech client. Otherwise a mini session is
 * opened and elevated with the given username and password if it is not already elevated. The
 * session is then asked for the V4 uninstall and closed, and the machine is removed from the
 * offline list. doUpdate returns an AbstractServiceUtil result code and stores a localized message
 * in error, which getErrorExplanation returns.
 */
package com.syrorio.sgateway.common;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Utility class for stopping a Simple Gateway Service
 * 
 */
public class SGServiceStopUtil extends AbstractServiceUtil {
	TechClient client;
	Machine machine;
	/**
	 * Stays null until doUpdate fails; afterwards it holds the localized message that
	 * getErrorExplanation returns.
	 */
	String error;
	/**
	 * Set from machine.needsUpgrading() when the object is built; true selects the
	 * stop-and-disable path instead of the V4 uninstall.
	 */
	boolean v3;

	
	public SGServiceStopUtil(TechClient client, Machine machine) {
		this.client = client;
		this.machine = machine;
		this.v3 = machine.needsUpgrading();
	}
	
	/**
	 * Connect to a SG service and attempt to stop it (V3 machines are stopped and disabled via the client, V4 ones are uninstalled)
	 */
	@Override
	public int doUpdate(String machinePassword, String username, String password) {
		if (v3) {
			try {
				client.stopAndDisableV3Machine(new String[] { machine.getMachineName().toString() });
				return AbstractServiceUtil.RESULT_OK;
			} catch (Exception x) {
				x.printStackTrace();
				error = Language.get("SERVICE_UI_ERROR_GENERAL");
				System.out.println("[SGServiceStopUtil] Stopping V3 "+ machine +" failed: " + error);
				return AbstractServiceUtil.RESULT_ERROR;
			}
		} else {
			try {
				System.out.println("[SGServiceStopUtil] Attempting to stop " + machine);
				MiniClient mc;
	
				try {
					// If the connection fails, RESULT_ERROR is returned before any session exists,
					// so there is no session to close.
					mc = client.startMiniSession(machine.getMachineID());
				} catch (Exception x) {
					error = Language.get("SERVICE_UI_ERROR_CONNECT");
					System.out.println("[SGServiceStopUtil] Stopping " + machine + " failed: " + error);
					return AbstractServiceUtil.RESULT_ERROR;
				}
	
				// Elevate if needed
				if (!mc.isElevated()) {
					// Try to elevate
					try {
						mc.doElevate(username, password);
					} catch (Exception x) {
						error = Language.get("SERVICE_UI_ERROR_CREDENTIALS");
						System.out.println("[SGServiceStopUtil] Stopping " + machine + " failed: " + error);
	
						// also close
						try {
							System.out.println("[SGServiceStopUtil] Closing mini session to " + machine);
							mc.close();
						} catch (Throwable t) {
						}
						// A failed elevation returns RESULT_CREDENTIALS rather than RESULT_ERROR,
						// after an attempt to close the session that ignores any close error.
						return AbstractServiceUtil.RESULT_CREDENTIALS;
					}
				}
	
				// Try to uninstall
				try {
					mc.doSGv4Uninstall();
					System.out.println("[SGServiceStopUtil] Stopping " + machine + " was successful");
	
					// Close
					try {
						System.out.println("[SGServiceStopUtil] Closing mini session to " + machine);
						mc.close();
					} catch (Throwable t) {
					}
					
					// Also try to remove the machine from the offline list
					try {
						// Runs only after a successful uninstall; a failure here is printed but
						// does not change the RESULT_OK outcome.
						client.removeOfflineMachine(new Machine[] { machine });
					} catch (Throwable t) {t.printStackTrace();}
					
					return AbstractServiceUtil.RESULT_OK;
				} catch (Exception x) {
					x.printStackTrace();
					error = Language.get("SERVICE_UI_ERROR_GENERAL");
					System.out.println("[SGServiceStopUtil] Stopping (V4 Uninstall) of " + machine + " failed: " + error + " - " + x);
	
					// Close
					try {
						System.out.println("[SGServiceStopUtil] Closing mini session to " + machine);
						mc.close();
					} catch (Throwable t) {
					}
					return AbstractServiceUtil.RESULT_ERROR;
				}
			} catch (Exception x) {
				x.printStackTrace();
				error = Language.get("SERVICE_UI_ERROR_GENERAL");
				System.out.println("[SGServiceStopUtil] Update of " + machine + " failed: " + error + " - " + x);
				return AbstractServiceUtil.RESULT_ERROR;
			}
		}
	}

	@Override
	public String getErrorExplanation() {
		return error;
	}
}
