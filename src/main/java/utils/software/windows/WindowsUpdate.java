package utils.software.windows;

/**
 * One Windows update, as listed in the updates table.
 */
public class WindowsUpdate {
    public String id;
    public String name;
    public String updateVersion;
    public boolean isRecommended;
    public boolean restartRequired;
    public String severity;
    public String description;
    /** 0 never reboots, 1 always requires a reboot, 2 may require one. */
    public int rebootBehaviour;
}
