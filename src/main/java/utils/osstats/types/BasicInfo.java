package utils.osstats.types;

import java.util.ArrayList;

import valriza.message.Message;
import valriza.ostools.OSType;

import utils.osstats.linux.LinuxBasicInfo;
import utils.osstats.osx.OSXBasicInfo;
import utils.osstats.windows.WindowsBasicInfo;
import utils.ostools.OS;
import utils.progtools.time.Times;

/**
 * The hardware of a machine: model, BIOS, processors, memory modules and disks. Each platform
 * subclass probes its own system; all of them travel as a message that starts with the index of
 * their OS type.
 */
public class BasicInfo {

    private static BasicInfo LOCAL;

    public String computerModelName;
    public String computerModelIdentifier;
    public String computerModelManufacturer;
    public String serial;
    public String biosName;
    public String biosVendor;
    /** For Windows and Linux the BIOS release date. */
    public String biosVersion;
    public boolean eccMemory;
    public long memoryTotalBytes;
    /** Milliseconds since the epoch; 0 when unknown. */
    public long lastBootTime;
    public ProcessorConfig[] processorConfig = new ProcessorConfig[0];
    public MemoryConfig[] memoryConfig = new MemoryConfig[0];
    public DiskConfig[] diskConfig = new DiskConfig[0];

    protected BasicInfo() {
    }

    /**
     * Fixed sample hardware, for tests and demonstrations.
     */
    protected BasicInfo(boolean fake) {
        computerModelName = "Sample Computer";
        computerModelManufacturer = "Sample Manufacturer";
        serial = "SAMPLE0001";
        memoryTotalBytes = 16L << 30;
        lastBootTime = System.currentTimeMillis() - Times.ONE_DAY;
        ProcessorConfig cpu = new ProcessorConfig();
        cpu.processorName = "Sample CPU";
        cpu.processorSpeedHz = 2600000000L;
        cpu.is64bit = true;
        cpu.coreCount = 4;
        processorConfig = new ProcessorConfig[] {cpu};
        MemoryConfig memory = new MemoryConfig();
        memory.capacityBytes = memoryTotalBytes;
        memory.type = "DDR4";
        memoryConfig = new MemoryConfig[] {memory};
        DiskConfig disk = new DiskConfig();
        disk.disk = "disk0";
        disk.deviceName = "Sample SSD";
        disk.capacityBytes = 512000000000L;
        disk.type = "SSD";
        disk.internal = true;
        diskConfig = new DiskConfig[] {disk};
    }

    /**
     * The hardware of this machine, probed once.
     */
    public static synchronized BasicInfo getBasicInfo() {
        if (LOCAL == null) {
            if (OS.isWindows()) LOCAL = new WindowsBasicInfo();
            else if (OS.isMacOS()) LOCAL = new OSXBasicInfo();
            else LOCAL = new LinuxBasicInfo();
        }
        return LOCAL;
    }

    public static BasicInfo fromMessage(Message m) {
        m.resetIndex();
        int type = m.getNextInt();
        m.resetIndex();
        if (type == OSType.WINDOWS.getIndex()) return new WindowsBasicInfo(m);
        if (type == OSType.MACOS.getIndex()) return new OSXBasicInfo(m);
        return new LinuxBasicInfo(m);
    }

    protected OSType getOSType() {
        return OSType.LINUX;
    }

    private static String out(String s) {
        return s == null ? "" : s;
    }

    private static String in(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    public Message toMessage() {
        Message m = new Message();
        m.append(getOSType().getIndex());
        m.append(out(computerModelName));
        m.append(out(computerModelIdentifier));
        m.append(out(computerModelManufacturer));
        m.append(out(serial));
        m.append(out(biosName));
        m.append(out(biosVendor));
        m.append(out(biosVersion));
        m.append(eccMemory);
        m.append(memoryTotalBytes);
        m.append(lastBootTime);
        m.append(processorConfig.length);
        for (ProcessorConfig p : processorConfig) {
            m.append(out(p.processorName));
            m.append(p.processorSpeedHz);
            m.append(p.is64bit);
            m.append(p.coreCount);
        }
        m.append(memoryConfig.length);
        for (MemoryConfig c : memoryConfig) {
            m.append(c.capacityBytes);
            m.append(out(c.type));
            m.append(c.speedHz);
            m.append(out(c.status));
            m.append(out(c.manufacturer));
        }
        m.append(diskConfig.length);
        for (DiskConfig d : diskConfig) {
            m.append(out(d.disk));
            m.append(out(d.deviceName));
            m.append(out(d.mediaName));
            m.append(d.capacityBytes);
            m.append(out(d.type));
            m.append(out(d.protocol));
            m.append(d.internal);
        }
        return m;
    }

    /**
     * Reads what toMessage wrote, from the start of the message.
     */
    protected void loadFromMessage(Message m) {
        m.resetIndex();
        m.getNextInt();
        computerModelName = in(m.getNextString());
        computerModelIdentifier = in(m.getNextString());
        computerModelManufacturer = in(m.getNextString());
        serial = in(m.getNextString());
        biosName = in(m.getNextString());
        biosVendor = in(m.getNextString());
        biosVersion = in(m.getNextString());
        eccMemory = m.getNextBoolean();
        memoryTotalBytes = m.getNextLong();
        lastBootTime = m.getNextLong();
        processorConfig = new ProcessorConfig[m.getNextInt()];
        for (int i = 0; i < processorConfig.length; i++) {
            ProcessorConfig p = processorConfig[i] = new ProcessorConfig();
            p.processorName = in(m.getNextString());
            p.processorSpeedHz = m.getNextLong();
            p.is64bit = m.getNextBoolean();
            p.coreCount = m.getNextInt();
        }
        memoryConfig = new MemoryConfig[m.getNextInt()];
        for (int i = 0; i < memoryConfig.length; i++) {
            MemoryConfig c = memoryConfig[i] = new MemoryConfig();
            c.capacityBytes = m.getNextLong();
            c.type = in(m.getNextString());
            c.speedHz = m.getNextLong();
            c.status = in(m.getNextString());
            c.manufacturer = in(m.getNextString());
        }
        diskConfig = new DiskConfig[m.getNextInt()];
        for (int i = 0; i < diskConfig.length; i++) {
            DiskConfig d = diskConfig[i] = new DiskConfig();
            d.disk = in(m.getNextString());
            d.deviceName = in(m.getNextString());
            d.mediaName = in(m.getNextString());
            d.capacityBytes = m.getNextLong();
            d.type = in(m.getNextString());
            d.protocol = in(m.getNextString());
            d.internal = m.getNextBoolean();
        }
    }

    public int getProcessorCount() {
        return processorConfig.length;
    }

    public int getMemoryCount() {
        return memoryConfig.length;
    }

    public int getDiskCount() {
        return diskConfig.length;
    }

    /**
     * The BIOS name and vendor followed by its version, as one line.
     */
    public String getBiosSummary() {
        String name = getBiosNameAndVendor(), version = getBiosVersion();
        if (name == null) return version;
        return version == null ? name : name + ", " + version;
    }

    public long getTotalMemory() {
        return memoryTotalBytes;
    }

    /**
     * @return milliseconds since the last boot, or 0 when the boot time is unknown.
     */
    public long getUptime() {
        return lastBootTime > 0 ? System.currentTimeMillis() - lastBootTime : 0;
    }

    public String getBiosNameAndVendor() {
        if (biosName == null) return biosVendor;
        return biosVendor == null ? biosName : biosName + " (" + biosVendor + ")";
    }

    public String getBiosVersion() {
        return biosVersion;
    }

    /**
     * @param filter lower case text
     * @return true if any name, serial or part description contains the filter.
     */
    public boolean matchesFilter(String filter) {
        ArrayList<String> all = new ArrayList<String>();
        all.add(computerModelName);
        all.add(computerModelIdentifier);
        all.add(computerModelManufacturer);
        all.add(serial);
        all.add(getBiosNameAndVendor());
        for (ProcessorConfig p : processorConfig) all.add(p.processorName);
        for (MemoryConfig c : memoryConfig) all.add(c.type + " " + c.manufacturer);
        for (DiskConfig d : diskConfig) all.add(d.deviceName + " " + d.mediaName + " " + d.type);
        for (String s : all) {
            if (s != null && s.toLowerCase().contains(filter)) return true;
        }
        return false;
    }

    /**
     * "16 GB" gives 16 * 1024^3; a text that also states the exact count, such as
     * "500.28 GB (500,277,790,720 bytes)", gives that count.
     */
    protected long getAsBytes(String value) {
        if (value == null) return 0;
        int open = value.indexOf('(');
        if (open != -1 && value.indexOf("bytes", open) != -1) {
            return Long.parseLong(value.substring(open + 1, value.indexOf("bytes", open)).replaceAll("[^0-9]", ""));
        }
        return (long) (number(value) * Math.pow(1024, "KMGTP".indexOf(unit(value)) + 1));
    }

    /**
     * "2.3 GHz" gives 2300000000.
     */
    protected long getAsHertz(String value) {
        if (value == null) return 0;
        return (long) (number(value) * Math.pow(1000, "KMGT".indexOf(unit(value)) + 1));
    }

    private static double number(String value) {
        String[] parts = value.trim().split("\\s+");
        return Double.parseDouble(parts[0].replace(",", ""));
    }

    private static char unit(String value) {
        String[] parts = value.trim().split("\\s+");
        return parts.length > 1 ? Character.toUpperCase(parts[1].charAt(0)) : ' ';
    }

    /**
     * Reads the time since boot from uptime's output, e.g. "10:14  up 3 days, 22:05, 2 users,
     * load averages: 1.2 1.3 1.4", and returns the boot time.
     */
    protected long parseUptimeOutput(String output) {
        String up = output.substring(output.indexOf("up ") + 3);
        long ms = 0;
        for (String part : up.split(",")) {
            part = part.trim();
            if (part.contains("user") || part.contains("load")) break;
            if (part.contains(":")) {
                String[] hm = part.split(":");
                ms += (Long.parseLong(hm[0].trim()) * 60 + Long.parseLong(hm[1].trim())) * Times.ONE_MINUTE;
            } else {
                String[] nu = part.split("\\s+");
                long n = Long.parseLong(nu[0]);
                if (nu[1].startsWith("day")) ms += n * Times.ONE_DAY;
                else if (nu[1].startsWith("hr") || nu[1].startsWith("hour")) ms += n * Times.ONE_HOUR;
                else if (nu[1].startsWith("min")) ms += n * Times.ONE_MINUTE;
                else if (nu[1].startsWith("sec")) ms += n * Times.ONE_SECOND;
            }
        }
        return System.currentTimeMillis() - ms;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[BasicInfo] Model: ").append(computerModelName).append(" (").append(computerModelIdentifier)
                .append(", ").append(computerModelManufacturer).append(")\n");
        b.append("[BasicInfo] Serial: ").append(serial).append("\n");
        b.append("[BasicInfo] BIOS: ").append(getBiosNameAndVendor()).append(", ").append(biosVersion).append("\n");
        b.append("[BasicInfo] Memory: ").append(memoryTotalBytes).append(" bytes\n");
        for (ProcessorConfig p : processorConfig) {
            b.append("[BasicInfo] Processor: ").append(p.processorName).append(", ").append(p.processorSpeedHz)
                    .append(" Hz, ").append(p.coreCount).append(" cores, 64bit ").append(p.is64bit).append("\n");
        }
        for (MemoryConfig c : memoryConfig) {
            b.append("[BasicInfo] Module: ").append(c.capacityBytes).append(" bytes ").append(c.type).append(", ")
                    .append(c.speedHz).append(" Hz, ").append(c.manufacturer).append(", ").append(c.status).append("\n");
        }
        for (DiskConfig d : diskConfig) {
            b.append("[BasicInfo] Disk: ").append(d.disk).append(", ").append(d.deviceName).append(", ")
                    .append(d.capacityBytes).append(" bytes ").append(d.type).append("\n");
        }
        return b.toString();
    }
}
