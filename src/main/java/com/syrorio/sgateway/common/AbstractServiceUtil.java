package com.syrorio.sgateway.common;

/**
 * One action (update, stop) carried out on a remote access service through a service session.
 * doUpdate reports how it went with one of the RESULT codes.
 */
public abstract class AbstractServiceUtil {

	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 1;
	public static final int RESULT_MACHINE_PASSWORD = 2;
	public static final int RESULT_CREDENTIALS = 3;

	/**
	 * Carries the action out, logging in with the machine password and elevating with the system
	 * username and password where the service asks for them.
	 */
	public abstract int doUpdate(String machinePassword, String username, String password);

	/** What went wrong when doUpdate returned RESULT_ERROR. */
	public abstract String getErrorExplanation();
}
