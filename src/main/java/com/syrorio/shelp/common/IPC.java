/*
 * Holds shared constants for inter-process messages: the OK and ERROR result codes, two session UI
 * channel numbers, and message type codes numbered in sequence from 0x1000.
 */
package com.syrorio.shelp.common;

public class IPC {

	public final static int OK = 1;
	public final static int ERROR = -1;

	/**
	 * Channel ids are shorts and, unlike the codes, are not final.
	 */
	public static short SESSION_UI_IPC_MESSAGE_CHANNEL = 1;
	public static short SESSION_UI_IPC_LAUNCH_CHANNEL = 2;

	public final static int SEND_SESSION_PROPERTIES = 0x1000;
	public final static int GET_GROUP_LIST = 0x1001;
	public final static int SEND_MESSAGE = 0x1002;
	public final static int CONNECTED = 0x1003;
	public final static int PORT_FORWARD_PORT = 0x1004;
	public final static int GET_MACHINE_PASSWORD = 0x1005;
	public final static int LAUNCH_SESSION = 0x1006;
}
