/*
 * Holds the image paths that the logging UI passes to SwingStyleInterface.getImageIcon; only
 * DELETE_FILTER is final, and the other fields are plain statics that can be reassigned at run
 * time.
 */
package utils.loggingframework.ui;

/**
 * Contains the icons used by the logging framework
 */

public class LoggingIcons {

	public static final String DELETE_FILTER = "images/svg/general/remove.svg,16";
	public static String LOG_SET_EDIT = "images/16/general/pencil.png";
	public static String LOG_SET_DELETE = "images/16/general/error.png";
	public static String LOG_SET_CREATE = "images/16/general/inbox.png";

	public static String LOG_SET_LARGE = "images/32/general/inbox.png";
	public static String LOG_FILTER_LARGE = "images/32/general/filter.png";
	public static String LOG_TARGET_LARGE = "images/32/general/cog.png";
	
	
	
}
