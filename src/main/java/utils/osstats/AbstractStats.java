/*
 * Holds a snapshot of machine statistics (basic system info, used memory, CPU, wifi, battery,
 * per-disk space and per-process figures) that concrete subclasses fill through update and
 * updateLight. saveToMessage writes a version byte, the nested basic-info message and the scalar
 * readings, then a count followed by the entries of each disk and each process. loadFromMessage
 * reads these back in exactly the same order, so the two methods must change together.
 * getMeaningfulDriveList filters the disk array by platform naming and exclusions, and
 * getMaxDiskUsagePercent builds on that filtered list.
 */
package utils.osstats;

import java.util.ArrayList;

import valriza.message.Message;
import utils.osstats.linux.LinuxBasicInfo;
import utils.osstats.types.BasicInfo;
import utils.ostools.OS;

/**
 * A default implementation of the Stats interface that can read BasicInfo
 * from the OS and implement reading and writing to a message.
 */
public abstract class AbstractStats implements Stats {
  /**
   * Written first by saveToMessage; loadFromMessage reads this byte and discards it without
   * checking it.
   */
  private static final byte VERSION = 0;

  protected boolean isFake = false;
  protected BasicInfo basicInfo;
  /**
   * Both arrays start empty so toString, saveToMessage and the drive filters can iterate them
   * before any update has filled them.
   */
  protected DiskSpaceStatistic[] diskSpaceStatistics = new DiskSpaceStatistic[0];
  protected ProcessStatistic[] processStatistics = new ProcessStatistic[0];
  protected long usedMemoryBytes;
  protected double cpuPercentage = 0;
  protected double wifiPercentage = 0;
  protected double wifiMbit = 0;
  protected int batteryPercentage;

  /**
   * With isFake set, basic info comes from a fake LinuxBasicInfo instead of the running OS. Either
   * way update() runs inside this constructor, which is before a subclass's own field initializers
   * have been applied, so a subclass update must not rely on them.
   */
  public AbstractStats(boolean isFake) {
    this.isFake = isFake;
    if (this.isFake) {
      basicInfo = new LinuxBasicInfo(true);
    } else {
      basicInfo = BasicInfo.getBasicInfo();
    }
    update();
  }

  /**
   * internal constructor for deserializing only
   */
  protected AbstractStats() {
  }

  @Override
  public abstract void update();

  @Override
  public abstract void updateLight();

  @Override
  public double getWifiSignalPercent() {
    return wifiPercentage;
  }

  @Override
  public double getWifiMbitRate() {
    return wifiMbit;
  }

  @Override
  public BasicInfo getBasicInfo() {
    return basicInfo;
  }

  @Override
  public long getUptimeMs() {
    return basicInfo.getUptime();
  }

  @Override
  public int getBatteryPercent() {
    return batteryPercentage;
  }

  @Override
  public double getMemoryUsedPercent() {
    // Gives the share of total memory in percent, where total is used plus free; for example 2 GB
    // used of 8 GB gives 100 / 8 GB * 2 GB = 25.
    return (100 / (getMemoryUsed()+getMemoryFree()) * getMemoryUsed());
  }

  @Override
  public DiskSpaceStatistic[] getDiskSpaceStatistic() {
    return diskSpaceStatistics;
  }

  @Override
  public double getMemoryFree() {
    // Free memory is derived as the total from basic info minus the last stored used bytes rather
    // than read separately.
    return (basicInfo.memoryTotalBytes - usedMemoryBytes);
  }

  @Override
  public double getMemoryUsed() {
    return usedMemoryBytes;
  }

  @Override
  public double getCpuUsagePercent() {
    return cpuPercentage;
  }

  @Override
  public ProcessStatistic[] getProcessStatistics() {
    return processStatistics;
  }

  /**
   * Appends n spaces and returns the same buffer so the calls in toString can be chained.
   */
  private StringBuffer indent(StringBuffer sb, int n) {
    for (int i = 0; i < n; i++) {
      sb.append(' ');
    }
    return sb;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.getClass().getName() + ":");
    indent(sb, 2).append(basicInfo.toMessage()).append('\n');
    indent(sb, 2).append("OsUsedMem: " + usedMemoryBytes).append('\n');
    indent(sb, 2).append("OsCpuPc: " + cpuPercentage).append('\n');
    indent(sb, 2).append("WifiPc: " + wifiPercentage).append('\n');
    indent(sb, 2).append("WifiMbit: " + wifiMbit).append('\n');
    indent(sb, 2).append("BatteryPc: " + batteryPercentage).append('\n');
    indent(sb, 2).append("WifiMbit: " + wifiMbit).append('\n');

    indent(sb, 2).append("Disks:").append('\n');
    for (DiskSpaceStatistic stat : diskSpaceStatistics) {
      indent(sb, 4).append(stat.name + (stat.isRecovery ? " (RECOVERY) " : " (not recovery) ") + (stat.isShared ? " (SHARED) " : " (not shared) ")).append('\n');
      indent(sb, 6).append("Free: " + stat.free).append('\n');
      indent(sb, 6).append("Used: " + stat.used).append('\n');
      indent(sb, 6).append("UsagePc: " + stat.getDiskUsagePercent()).append('\n');
    }

    indent(sb, 2).append("Processes:").append('\n');
    for (ProcessStatistic stat : processStatistics) {
      indent(sb, 4).append(stat.name).append('\n');
      indent(sb, 6).append("ID: " + stat.id).append('\n');
      indent(sb, 6).append("CmdLine: " + stat.cmdLineNoArgs).append('\n');
      indent(sb, 6).append("User: " + stat.user).append('\n');
      indent(sb, 6).append("CpuPc: " + stat.cpuPercentage).append('\n');
      indent(sb, 6).append("MemPc: " + stat.memPercentage).append('\n');
    }
    return sb.toString();
  }

  @Override
  public void saveToMessage(Message m) {
    m.append(VERSION);
    m.append(basicInfo.toMessage());
    m.append(usedMemoryBytes);
    m.append(cpuPercentage);
    m.append(wifiPercentage);
    m.append(wifiMbit);
    m.append(batteryPercentage);
    // Each list is written as its length and then its entries, so the reader knows how many to
    // consume. Only name, free and used are written per disk, so loaded disks keep the defaults of
    // a new DiskSpaceStatistic for their other fields.
    m.append(diskSpaceStatistics.length);
    for (DiskSpaceStatistic stat : diskSpaceStatistics) {
      m.append(stat.name);
      m.append(stat.free);
      m.append(stat.used);
    }
    m.append(processStatistics.length);
    for (ProcessStatistic stat : processStatistics) {
      m.append(stat.id);
      m.append(stat.name);
      m.append(stat.cmdLineNoArgs);
      m.append(stat.cpuPercentage);
      m.append(stat.memPercentage);
      m.append(stat.user);
      m.append(stat.cmdLineArgs); //appended property: readers count the entries left
    }
  }

  @Override
  public void loadFromMessage(Message m) {
    m.getNextByte();
    // Basic info travels as one nested message and is rebuilt by BasicInfo.fromMessage.
    basicInfo = BasicInfo.fromMessage(m.getNextMessage());
    usedMemoryBytes = m.getNextLong();
    cpuPercentage = m.getNextDouble();
    wifiPercentage = m.getNextDouble();
    wifiMbit = m.getNextDouble();
    batteryPercentage = m.getNextInt();
    int diskCount = m.getNextInt();
    ArrayList<DiskSpaceStatistic> disks = new ArrayList<DiskSpaceStatistic>();
    for (int i = 0; i < diskCount; i++) {
      DiskSpaceStatistic stat = new DiskSpaceStatistic();
      stat.name = m.getNextString();
      stat.free = m.getNextLong();
      stat.used = m.getNextLong();
      disks.add(stat);
    }
    diskSpaceStatistics = disks.toArray(new DiskSpaceStatistic[0]);
    // Whether the appended argument entry is present is decided once for the whole list. For
    // example, with 3 processes, 21 or more entries remaining means seven entries per process,
    // while 18 means the older six-entry layout.
    int processCount = m.getNextInt();
    // Older messages lack the appended arguments: six entries per process instead of seven.
    boolean hasArgs = m.length() - m.getCurrentIndex() >= processCount * 7;
    ArrayList<ProcessStatistic> processes = new ArrayList<ProcessStatistic>();
    for (int i = 0; i < processCount; i++) {
      ProcessStatistic stat = new ProcessStatistic();
      stat.id = m.getNextString();
      stat.name = m.getNextString();
      stat.cmdLineNoArgs = m.getNextString();
      stat.cpuPercentage = m.getNextInt();
      stat.memPercentage = m.getNextInt();
      stat.user = m.getNextString();
      if (hasArgs) {
        stat.cmdLineArgs = m.getNextString(); //appended property, missing in older messages
      }
      processes.add(stat);
    }
    processStatistics = processes.toArray(new ProcessStatistic[0]);
  }

  @Override
  final public double getMaxDiskUsagePercent(long minimumDiskSize, String[] exclusions) {
    double max = 0;
    DiskSpaceStatistic[] ds = getMeaningfulDriveList(exclusions);
    for (DiskSpaceStatistic d : ds) {
      long totalSize = d.free + d.used;
      if (totalSize > minimumDiskSize) {
        max = Math.max(max, d.getDiskUsagePercent());
      }
    }
    return max;
  }

  @Override
  final public DiskSpaceStatistic[] getMeaningfulDriveList(String[] exclusions) {
    ArrayList<DiskSpaceStatistic> result = new ArrayList<DiskSpaceStatistic>();
    // Reads through getDiskSpaceStatistic rather than the field, so a subclass that overrides it
    // is filtered the same way.
    DiskSpaceStatistic[] ds = getDiskSpaceStatistic();
    if (ds != null) { //getDiskSpaceStatistic may return null
      for (DiskSpaceStatistic d : ds) {
        // Recovery and shared disks are dropped first. On Windows a name must have ':' as its
        // second character (as in "C:\"); elsewhere it must start with "/".
        if (!d.isRecovery && !d.isShared) {
          String driveName = d.name;
          if (OS.isWindows() && driveName.charAt(1) != ':') {
            continue;
          }
          if (!OS.isWindows() && !driveName.startsWith("/")) {
            continue;
          }
          // An exclusion matches by substring, so "/boot" also excludes "/boot/efi"; a null
          // exclusions array excludes nothing.
          if (exclusions!=null && d.name != null) {
            boolean exclude = false;
            for (String exclusion : exclusions) {
              if (d.name.contains(exclusion)) {
                exclude = true;
                break;
              }
            }
            if (exclude) {
              continue;
            }
          }
          result.add(d);
        }
      }
    }
    return result.toArray(new DiskSpaceStatistic[0]);
  }

}
