/*
 * Defines the contract for platform statistics collectors: full and light refresh, accessors for
 * CPU, memory, disk, Wi-Fi, battery and uptime readings, process killing, and saving to or loading
 * from a Message. The nested classes are plain data holders that collectors such as MacOSStats
 * fill from command output.
 */
package utils.osstats;

import valriza.message.Message;
import utils.osstats.types.BasicInfo;

public interface Stats
{
    class ProcessStatistic
    {
        public String id;
        public int cpuPercentage;
        public int memPercentage;
        public String user;
        public String name;
        public String cmdLineNoArgs;
        public String cmdLineArgs;

        public String toString()
        {
            return name;
        }

        public boolean equals(Object o)
        {
            // Equality depends only on id, so two snapshots of the same process are equal even
            // when their usage differs.
            if (o instanceof ProcessStatistic && ((ProcessStatistic) o).id.equals(id))
                return true;
            else
                return false;
        }

        public void updateWith(ProcessStatistic statistic)
        {
            // Only the usage percentages are copied; the id, name, user and command fields stay as
            // they are.
            this.cpuPercentage = statistic.cpuPercentage;
            this.memPercentage = statistic.memPercentage;
        }
    }

    class DiskSpaceStatistic
    {
        public String name;
        public long used;
        public long free;
        public boolean isRecovery;
        public boolean isShared;

        @Override
        public String toString()
        {
            return name;
        }

        public double getDiskUsagePercent()
        {
            // For example, used 30 and free 70 gives 30.0; when both are zero, the double division
            // yields NaN.
            return 100d * (double) used / (double) (used + free);
        }

        @Override
        public boolean equals(Object o)
        {
            // Disks are equal when their display names match, whatever their sizes.
            if (o instanceof DiskSpaceStatistic && ((DiskSpaceStatistic) o).name.equals(name))
                return true;
            else
                return false;
        }

    }

    class LocalPort
    {
        /**
         * This stays null when a collector fills ports for a single requested port, as
         * MacOSStats.getListeningApplication does.
         */
        public String ip;
        public boolean tcp;
        public boolean udp;
        public int port;
        public int pid;
    }

    void update();

    void updateLight();

    public String killProcess(String pid);

    public void killProcessListeningOn(int port, boolean tcp, boolean udp);

    public double getCpuUsagePercent();

    public double getMemoryUsed();

    public double getMemoryFree();

    public double getMemoryUsedPercent();

    public double getMaxDiskUsagePercent(long minTotalBytes, String[] excludedNames);

    public DiskSpaceStatistic[] getMeaningfulDriveList(String[] excludedNames);
    
    public double getWifiSignalPercent();

    public double getWifiMbitRate();

    public BasicInfo getBasicInfo();

    public DiskSpaceStatistic[] getDiskSpaceStatistic();

    public ProcessStatistic[] getProcessStatistics();

    public void saveToMessage(Message m);

    public void loadFromMessage(Message m);

    /**
     * @return how long the system has been running in milliseconds.
     */
    public long getUptimeMs();

    public int getBatteryPercent();
}
