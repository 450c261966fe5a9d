package utils.osstats.windows;

import java.util.ArrayList;
import java.util.Properties;

import valriza.message.Message;
import valriza.ostools.OSType;

import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;
import utils.osstats.winutils.WMIRegistry;

/**
 * Windows hardware, read through WMI. It also carries the Windows edition.
 */
public class WindowsBasicInfo extends BasicInfo {

    private String windowsSKU;

    public WindowsBasicInfo() {
        WMIRegistry wmi = WMIRegistry.getProvider();
        for (Properties p : wmi.queryWMI("SELECT Manufacturer,Model FROM Win32_ComputerSystem").getProperties()) {
            computerModelManufacturer = p.getProperty("Manufacturer");
            computerModelName = p.getProperty("Model");
        }
        for (Properties p : wmi.queryWMI("SELECT Name,Manufacturer,ReleaseDate,SerialNumber FROM Win32_BIOS").getProperties()) {
            biosName = p.getProperty("Name");
            biosVendor = p.getProperty("Manufacturer");
            biosVersion = p.getProperty("ReleaseDate");
            serial = p.getProperty("SerialNumber");
        }
        for (Properties p : wmi.queryWMI("SELECT Caption,TotalVisibleMemorySize FROM Win32_OperatingSystem").getProperties()) {
            windowsSKU = p.getProperty("Caption");
            memoryTotalBytes = number(p.getProperty("TotalVisibleMemorySize")) * 1024;
        }
        for (Properties p : wmi.queryWMI("SELECT SystemUpTime FROM Win32_PerfFormattedData_PerfOS_System").getProperties()) {
            lastBootTime = System.currentTimeMillis() - number(p.getProperty("SystemUpTime")) * 1000;
        }
        ArrayList<ProcessorConfig> cpus = new ArrayList<ProcessorConfig>();
        for (Properties p : wmi.queryWMI("SELECT Name,MaxClockSpeed,NumberOfCores,AddressWidth FROM Win32_Processor").getProperties()) {
            ProcessorConfig cpu = new ProcessorConfig();
            cpu.processorName = p.getProperty("Name");
            cpu.processorSpeedHz = number(p.getProperty("MaxClockSpeed")) * 1000000;
            cpu.coreCount = (int) number(p.getProperty("NumberOfCores"));
            cpu.is64bit = number(p.getProperty("AddressWidth")) == 64;
            cpus.add(cpu);
        }
        processorConfig = cpus.toArray(new ProcessorConfig[0]);
        ArrayList<MemoryConfig> modules = new ArrayList<MemoryConfig>();
        for (Properties p : wmi.queryWMI("SELECT Capacity,Speed,Manufacturer,Status FROM Win32_PhysicalMemory").getProperties()) {
            MemoryConfig memory = new MemoryConfig();
            memory.capacityBytes = number(p.getProperty("Capacity"));
            memory.speedHz = number(p.getProperty("Speed")) * 1000000;
            memory.manufacturer = p.getProperty("Manufacturer");
            memory.status = p.getProperty("Status");
            memory.type = "RAM";
            modules.add(memory);
        }
        memoryConfig = modules.toArray(new MemoryConfig[0]);
        ArrayList<DiskConfig> disks = new ArrayList<DiskConfig>();
        for (Properties p : wmi.queryWMI("SELECT DeviceID,Model,Size,InterfaceType,MediaType FROM Win32_DiskDrive").getProperties()) {
            DiskConfig disk = new DiskConfig();
            disk.disk = p.getProperty("DeviceID");
            disk.deviceName = p.getProperty("Model");
            disk.capacityBytes = number(p.getProperty("Size"));
            disk.protocol = p.getProperty("InterfaceType");
            disk.mediaName = p.getProperty("MediaType");
            disk.internal = !"USB".equals(disk.protocol);
            disks.add(disk);
        }
        diskConfig = disks.toArray(new DiskConfig[0]);
    }

    public WindowsBasicInfo(boolean fake) {
        super(fake);
        windowsSKU = "Windows 10 Pro";
    }

    public WindowsBasicInfo(Message m) {
        loadFromMessage(m);
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception x) {
            return 0;
        }
    }

    @Override
    protected OSType getOSType() {
        return OSType.WINDOWS;
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        m.append(windowsSKU == null ? "" : windowsSKU);
        return m;
    }

    @Override
    protected void loadFromMessage(Message m) {
        super.loadFromMessage(m);
        windowsSKU = m.getNextString();
        if (windowsSKU.length() == 0) windowsSKU = null;
    }

    /**
     * @return the Windows edition, e.g. "Microsoft Windows 11 Pro", or null when unknown.
     */
    public String getWindowsSKUString() {
        return windowsSKU;
    }
}
