/*
 * Defines shared integer constants: OK and ERROR result codes, two short channel numbers, and
 * eight message-type codes numbered consecutively from 0x1000.
 */
package com.syrorio.shelp.common;

/**
 * Holds IPC constants. 
 */
public class IPC {

    // special values
    public static final int OK = 1;
    public static final int ERROR = -1;

    /**
     * The two channel numbers, 1 and 2, are shorts and are kept distinct from each other.
     */
    public static short SESSION_UI_IPC_MESSAGE_CHANNEL = 1;
    public static short SESSION_UI_IPC_LAUNCH_CHANNEL = 2;

    // message types
    public static final int SEND_SESSION_PROPERTIES = 0x1000;
    /**
     * Message-type codes run without gaps from 0x1000 to 0x1007.
     */
    public static final int GET_GROUP_LIST = 0x1001;
    public static final int SEND_MESSAGE = 0x1002;
    public static final int CONNECTED = 0x1003;
    public static final int PORT_FORWARD_PORT = 0x1004;
    public static final int GET_MACHINE_PASSWORD = 0x1005;
    public static final int LAUNCH_SESSION = 0x1006;
    public static final int NEW_SESSION_TOKEN = 0x1007;

}
