package com.syrorio.shelp.common.properties;

import java.awt.Rectangle;
import java.util.Properties;

/**
 * Properties relating to a single session 
 */
public class SessionProperties extends AbstractProperties {

    public SessionProperties() {
    }

    public static SessionProperties INSTANCE = new SessionProperties();

    /**
     * Remote keys are sent as "session_" + key, such as "session_colour". RemoteUpdate also
     * compares against this value to decide on IPC forwarding.
     */
    public static final String PROPS_PREFIX_SESSION = "session"; //prefix for ALL Session properties

    //Filter Constraint
    public static String PROP_FILTERING = "filtering";
    //Colour Constraint
    public static String PROP_COLOUR = "colour";
    //Colour Depth
    public static String PROP_COLDEPTH = "colour_depth";
    //Session update delay
    public static String PROP_UPDATEDELAY = "update_delay";
    //Text Echo constraint
    public static String PROP_TEXTECHO = "typing_echo";
    //Pinned Connection
    public static String PROP_PINNED_CONN = "pinned_conn";
    //High Priority flag
    public static String PROP_HIGHPRIORITY = "session_high_priority";
    //Blank Display Title
    public static String PROP_BLANK_DISPLAY_TITLE = "bd_title";
    //Blank Display Message
    public static String PROP_BLANK_DISPLAY_MESSAGE = "bd_message";
    //Last shell chosen in the console (suffixed with the remote OS type)
    public static String PROP_SHELL = "shell";
    //Whether hidden files are shown in the remote file list
    public static String PROP_FTP_RIGHT_HIDDEN = "ftp_right_hidden";
    public static String PROP_FTP_LEFT_HIDDEN = "ftp_left_hidden";
    //VNC hostname and port
    public static String VNC_HOSTNAME = "vnc_hostname";
    public static String VNC_PORT = "vnc_port";
    /**
     * Value is "x,y,width,height", for example "10,20,800,600".
     */
    public static String PROP_LAST_WINDOW_SIZE = "last_size";
    
	/**
	 * Populate last window size parsed from properties
	 * @param properties The properties containing the last window size
	 * @return desired last window size or null if error
	 */
	public static Rectangle getPreviousWindowSize(Properties properties) {
		try {
			String size = properties.getProperty(PROP_LAST_WINDOW_SIZE);
	
			if (size == null)
				return null;

			// Fewer than four parts, or non-numeric parts, give null through the catch instead of
			// throwing.
			String[] bounds = size.split("\\,");
			Rectangle previousSize = new Rectangle(Integer.parseInt(bounds[0]),
					Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]),
					Integer.parseInt(bounds[3]));
			return previousSize;
		} catch (Throwable t) {
			return null;
		}
	}

    @Override
    protected String getPrefix() {
        return PROPS_PREFIX_SESSION;
    }

    /**
     * Force reboot flag for a session
     */
    public static final String PROP_FORCE_REBOOT = "f_rbt";
}
