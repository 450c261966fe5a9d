package utils.osstats.types;

/**
 * One physical disk.
 */
public class DiskConfig {
    /** The system's name for the disk, e.g. "disk0" or "/dev/sda". */
    public String disk;
    public String deviceName;
    public String mediaName;
    public long capacityBytes;
    /** e.g. "SSD" or "HDD". */
    public String type;
    public String protocol;
    public boolean internal;
}
