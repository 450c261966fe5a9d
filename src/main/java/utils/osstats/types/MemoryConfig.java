package utils.osstats.types;

/**
 * One memory module.
 */
public class MemoryConfig {
    public long capacityBytes;
    public String type;
    public long speedHz;
    public String status;
    public String manufacturer;
}
