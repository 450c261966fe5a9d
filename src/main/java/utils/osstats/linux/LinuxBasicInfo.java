package utils.osstats.linux;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import valriza.message.Message;

import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;

/**
 * Linux hardware, read from /proc and /sys. Memory modules need root to list, so memory shows as
 * one entry of the total size.
 */
public class LinuxBasicInfo extends BasicInfo {

    public LinuxBasicInfo() {
        computerModelName = read("/sys/class/dmi/id/product_name");
        computerModelIdentifier = read("/sys/class/dmi/id/product_version");
        computerModelManufacturer = read("/sys/class/dmi/id/sys_vendor");
        serial = read("/sys/class/dmi/id/product_serial");
        biosName = read("/sys/class/dmi/id/bios_version");
        biosVendor = read("/sys/class/dmi/id/bios_vendor");
        biosVersion = read("/sys/class/dmi/id/bios_date");
        readProcessors();
        for (String line : lines("/proc/meminfo")) {
            if (line.startsWith("MemTotal:")) memoryTotalBytes = Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
        }
        MemoryConfig memory = new MemoryConfig();
        memory.capacityBytes = memoryTotalBytes;
        memory.type = "RAM";
        memoryConfig = new MemoryConfig[] {memory};
        List<String> uptime = lines("/proc/uptime");
        if (!uptime.isEmpty()) {
            lastBootTime = System.currentTimeMillis() - (long) (Double.parseDouble(uptime.get(0).split(" ")[0]) * 1000);
        }
        readDisks();
    }

    public LinuxBasicInfo(boolean fake) {
        super(fake);
    }

    public LinuxBasicInfo(Message m) {
        loadFromMessage(m);
    }

    private static List<String> lines(String path) {
        try {
            return Files.readAllLines(new File(path).toPath());
        } catch (Exception x) {
            return new ArrayList<String>();
        }
    }

    private static String read(String path) {
        List<String> l = lines(path);
        return l.isEmpty() || l.get(0).trim().length() == 0 ? null : l.get(0).trim();
    }

    /**
     * /proc/cpuinfo lists logical processors; those sharing a "physical id" are one package.
     */
    private void readProcessors() {
        ArrayList<ProcessorConfig> cpus = new ArrayList<ProcessorConfig>();
        HashSet<String> seen = new HashSet<String>();
        ProcessorConfig cpu = new ProcessorConfig();
        String physicalId = "0";
        for (String line : lines("/proc/cpuinfo")) {
            int colon = line.indexOf(':');
            if (colon == -1) {
                if (cpu.processorName != null && seen.add(physicalId)) cpus.add(cpu);
                cpu = new ProcessorConfig();
                continue;
            }
            String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
            if (key.equals("model name")) cpu.processorName = value;
            else if (key.equals("physical id")) physicalId = value;
            else if (key.equals("cpu cores")) cpu.coreCount = Integer.parseInt(value);
            else if (key.equals("cpu MHz")) cpu.processorSpeedHz = (long) (Double.parseDouble(value) * 1000000);
            else if (key.equals("flags")) cpu.is64bit = (" " + value + " ").contains(" lm ");
        }
        if (cpu.processorName != null && seen.add(physicalId)) cpus.add(cpu);
        processorConfig = cpus.toArray(new ProcessorConfig[0]);
    }

    private void readDisks() {
        ArrayList<DiskConfig> disks = new ArrayList<DiskConfig>();
        String[] names = new File("/sys/block").list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("loop") || name.startsWith("ram") || name.startsWith("dm-") || name.startsWith("zram")) continue;
                String dir = "/sys/block/" + name;
                DiskConfig disk = new DiskConfig();
                disk.disk = "/dev/" + name;
                disk.deviceName = read(dir + "/device/model");
                String size = read(dir + "/size");
                if (size != null) disk.capacityBytes = Long.parseLong(size) * 512;
                disk.type = "0".equals(read(dir + "/queue/rotational")) ? "SSD" : "HDD";
                disk.internal = "0".equals(read(dir + "/removable"));
                disks.add(disk);
            }
        }
        diskConfig = disks.toArray(new DiskConfig[0]);
    }
}
