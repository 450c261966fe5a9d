package com.syrorio;

public class ServerManagement {

	/**
	 * These are public mutable statics, so the getters report whatever was last assigned. The
	 * product flags default to true and the server flag to false.
	 */
	public static boolean IS_SERVER_JVM = false;

	public static boolean QUANEVIK = true;
	public static boolean SIMPLEGATEWAY = true;
	public static boolean SIMPLEDEMO = true;
	public static boolean REMOTEWORK = true;

	public static boolean isServerJVM() {
		return IS_SERVER_JVM;
	}

	/**
	 * Used to enable or disable QuaneVik
	 */
	public static boolean isQuaneVik() {
		return QUANEVIK;
	}

	/**
	 * Used to enable or disable SimpleGateway
	 */
	public static boolean isSimpleGateway() {
		return SIMPLEGATEWAY;
	}

	/**
	 * Used to enable or disable SimpleDemo
	 */
	public static boolean isSimpleDemo() {
		return SIMPLEDEMO;
	}

	public static boolean isRemoteWork() {
		return REMOTEWORK;
	}

}
