package utils.osstats.ip;

/**
 * One address of a network adapter.
 */
public class IPStatsResult {
    public String name;
    public String description;
    public String ipAddress;
    public String macAddress;

    public IPStatsResult(String name, String description, String ipAddress, String macAddress) {
        this.name = name;
        this.description = description;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

    /**
     * "address/mac/description", the form machines report their adapters in.
     */
    @Override
    public String toString() {
        return ipAddress + "/" + macAddress + "/" + description;
    }
}
