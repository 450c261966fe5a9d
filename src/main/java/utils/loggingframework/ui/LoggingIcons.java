package utils.loggingframework.ui;

/**
 * Declares constants for log manager icons.
 *
 */
public interface LoggingIcons {

    /**
     * Small icon for editing a log set.
     */
    public static String LOG_SET_EDIT = "images/16/general/pencil.png";

    /**
     * Small icon for deleting a log set.
     */
    public static String LOG_SET_DELETE = "images/16/general/error.png";

    /**
     * Create log set.
     */
    public static String LOG_SET_CREATE = "images/16/general/inbox.png";

    /**
     * Large icon of log set.
     */
    public static String LOG_SET_LARGE = "images/32/general/inbox.png";

    /**
     * Large icon of log filter.
     */
    public static String LOG_FILTER_LARGE = "images/32/general/filter.png";

    /**
     * Large icon of log target.
     */
    public static String LOG_TARGET_LARGE = "images/32/general/cog.png";

    /**
     * Small icon for deleting a filter.
     */
    public static final String DELETE_FILTER = "images/16/general/cross.png";


}
