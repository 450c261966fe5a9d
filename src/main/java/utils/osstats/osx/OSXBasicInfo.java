/*
 * Gathers Mac hardware facts by running sysctl, system_profiler and uptime, then parsing their
 * text output into the BasicInfo fields: processor, memory-slot and disk arrays, model, serial and
 * boot time, plus the boot ROM version, SMC version and upgradeable-memory flag added here. The
 * no-argument constructor does the probing. The boolean constructor fills fixed sample values
 * instead, and the Message constructor rebuilds an instance from a message. toMessage appends the
 * three extra fields after the superclass payload, and loadFromMessage reads them back in that
 * same order, so the two must change together.
 */
package utils.osstats.osx;

import java.io.IOException;
import java.util.ArrayList;

import valriza.message.Message;
import valriza.ostools.OSType;
import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;
import utils.ostools.RunCommandGetOutput;
import utils.string.StringUtil;

public class OSXBasicInfo extends BasicInfo {
    /**
     * Filled from the 'Boot ROM Version' line of the system_profiler hardware report, and returned
     * as the BIOS name and vendor.
     */
    public String bootROMVersion;
    /**
     * Filled from the 'SMC Version (system)' line, and returned as the BIOS version.
     */
    public String SMCVersion;
    /**
     * Set from the 'Upgradeable Memory' line in the header of the memory report; stays false when
     * that line is absent.
     */
    public boolean upgradeableMemory;

    public OSXBasicInfo() {
        // Runs the external commands right away, so this constructor blocks until sysctl,
        // system_profiler and uptime finish.
        readBasicInfo();
    }

    @Override
    protected void loadFromMessage(Message m) {
        // Superclass fields come first in the message; the three Mac fields are read after them,
        // in the order toMessage writes them.
        super.loadFromMessage(m);
        this.bootROMVersion = m.getNextString();
        this.SMCVersion     = m.getNextString();
        this.upgradeableMemory = m.getNextBoolean();
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        // Order must match loadFromMessage: boot ROM, then SMC, then the upgradeable flag.
        m.append(bootROMVersion);
        m.append(SMCVersion);
        m.append(upgradeableMemory);
        return m;
    }

    public OSXBasicInfo(boolean fake) {
        super(fake);
        bootROMVersion = "MBP121.0167.B16";
        SMCVersion = "2.28f7";
        this.upgradeableMemory = false;
    }

    public OSXBasicInfo(Message m) {
        // Does not probe the machine; every value comes from the message.
        loadFromMessage(m);
    }

    @Override
    protected OSType getOSType() {
        return OSType.MACOS;
    }

    /**
     * Macs have no BIOS; the boot ROM and SMC versions take its place.
     */
    @Override
    public String getBiosNameAndVendor() {
        return bootROMVersion;
    }

    @Override
    public String getBiosVersion() {
        return SMCVersion;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("[OSX] ECC Memory: " ).append(this.eccMemory).append("\n");
        builder.append("[OSX] Boot ROM Version: " ).append(this.bootROMVersion).append("\n");
        builder.append("[OSX] SMC Version (system): " ).append(this.SMCVersion).append("\n");
        return builder.toString();
    }

    protected void readBasicInfo() {
        RunCommandGetOutput.CommandResponse commandResponse;
        String processorName = null;
        long processorSpeedHz = 0;
        int processorCount = 0;
        int coreCount = 0;
        boolean is64bit = false;

        try {
            // Each probe sits in its own try block, so a missing command or unexpected output only
            // prints a stack trace and leaves that probe's fields at their prior values.
            commandResponse = RunCommandGetOutput.runCommand("sysctl", "hw.cpu64bit_capable");
            if (commandResponse.stdout != null) {
                // Only the exact trimmed line 'hw.cpu64bit_capable: 1' counts as 64-bit; any other
                // output, or a failed command, leaves is64bit false.
                is64bit = commandResponse.stdout.trim().equals("hw.cpu64bit_capable: 1");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            commandResponse = RunCommandGetOutput.runCommand("sysctl", "hw.memsize");
            if (commandResponse.stdout != null) {
                // sysctl returns "hw.memsize: NNNNNNNNNNN"
                String response = commandResponse.stdout;
                // Keeps everything after the first colon, so 'hw.memsize: 17179869184' gives
                // 17179869184; a non-numeric remainder throws, and memoryTotalBytes is left
                // unchanged.
                response = response.substring(response.indexOf(':') + 1).trim();
                this.memoryTotalBytes = Long.parseLong(response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Only the first string of the command's result is parsed.
            String output = RunCommandGetOutput.runCommandGetOutput("system_profiler", "SPHardwareDataType")[0];
            String[] lines = output.split("\\n");
            for (String s : lines) {
                // Lines without a colon are skipped; key and value are split at the first colon,
                // so a value may itself contain colons.
                int colon = s.indexOf(':');
                if (colon != -1) {
                    String key = s.substring(0, colon).trim();
                    String value = s.substring(colon + 1).trim();
                    if (key.equals("Model Name")) {
                        this.computerModelName = value;
                    }
                    else if (key.equals("Model Identifier")) {
                        this.computerModelIdentifier = value;
                    }
                    else if (key.equals("Processor Name")) {
                        processorName = value;
                    }
                    else if (key.equals("Processor Speed")) {
                        processorSpeedHz = getAsHertz(value);
                    }
                    else if (key.equals("Number of Processors")) {
                        // A non-numeric value throws out of the whole loop, so keys that come
                        // later in the report, such as the serial number, are not read.
                        processorCount = Integer.parseInt(value);
                    }
                    else if (key.equals("Total Number of Cores")) {
                        coreCount = Integer.parseInt(value);
                    }
                    else if (key.equals("Boot ROM Version")) {
                        bootROMVersion = value;
                    }
                    else if (key.equals("SMC Version (system)")) {
                        SMCVersion = value;
                    }
                    else if (key.equals("Serial Number (system)")) {
                        this.serial = value;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Set unconditionally, even when every probe above failed.
        this.computerModelManufacturer = "Apple Inc.";

        // Without a processor name, report no processors
        if (processorName == null) {
             processorCount = 0;
        }
        // Prints to standard output every time the machine is probed.
        System.out.println("Processor count: " + processorCount + " (" + processorName + ")");
        // Every processor entry gets the same name, speed and 64-bit flag, because the hardware
        // report gives only one of each.
        this.processorConfig = new ProcessorConfig[processorCount];
        for (int i = 0; i < processorCount; i++) {
            this.processorConfig[i] = new ProcessorConfig();
            this.processorConfig[i].processorName = processorName;
            this.processorConfig[i].processorSpeedHz = processorSpeedHz;
            this.processorConfig[i].is64bit = is64bit;

            // Divvy out the core count if a longer count
            if (i == processorCount - 1) {
                int coreCountForThisCPU = coreCount / processorCount;
                coreCount -= coreCountForThisCPU;
                this.processorConfig[i].coreCount = coreCountForThisCPU;
            } else {
                this.processorConfig[i].coreCount = coreCount;
            }
        }


        try {
            String output = RunCommandGetOutput.runCommandGetOutput("system_profiler", "SPMemoryDataType")[0];
            // Each memory slot starts with "BANK ". chunks[0] is the header text before the first
            // slot; it supplies the ECC and upgradeable flags but is not recorded as a slot.
            String[] chunks = output.split("BANK ");
            ArrayList<MemoryConfig> memoryConfigs = new ArrayList<>();
            for (int i = 0; i < chunks.length; i++) {
                MemoryConfig memory = new MemoryConfig();
                // Set when a slot reports 'Type: Empty'; such a slot is not added to the list.
                boolean isEmpty = false;
                String[] lines = chunks[i].split("\n");
                for (String s : lines) {
                    int colon = s.indexOf(':');
                    if (colon != -1) {
                        String key = s.substring(0, colon).trim();
                        String value = s.substring(colon + 1).trim();
                        if (i == 0) {
                            if (key.equals("ECC")) {
                                // Any ECC value other than exactly 'Disabled' counts as enabled.
                                this.eccMemory = !value.equals("Disabled");
                            }
                            else if (key.equals("Upgradeable Memory")) {
                                // Any value other than exactly 'No' marks the memory as
                                // upgradeable.
                                this.upgradeableMemory = !value.equals("No");
                            }
                        }
                        else {
                            if (key.equals("Size")) {
                                // A slot with 'Size: Empty' gets capacity 0, but it is still kept
                                // unless its Type line also says Empty.
                                if (!value.equals("Empty")) {
                                    memory.capacityBytes = getAsBytes(value);
                                }
                                else {
                                    memory.capacityBytes = 0;
                                }
                            } else if (key.equals("Type")) {
                                if (value != null && value.equals("Empty")) {
                                    isEmpty = true;
                                    // Stops reading this chunk's lines; the slot is then skipped
                                    // by the isEmpty check below.
                                    break;
                                }
                                memory.type = value;
                            } else if (key.equals("Speed")) {
                                memory.speedHz = getAsHertz(value);
                            } else if (key.equals("Status")){
                                memory.status = value;
                            } else if (key.equals("Manufacturer")) {
                                memory.manufacturer = value;
                            }
                        }
                    }
                }
                if (i > 0 && !isEmpty) {
                    memoryConfigs.add(memory);
                }
            }
            // Assigned only after the whole report has been parsed, so an exception part-way
            // through leaves the previous memoryConfig in place.
            this.memoryConfig = memoryConfigs.toArray(new MemoryConfig[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String output = RunCommandGetOutput.runCommandGetOutput("uptime")[0];
            // Leaves the conversion of the uptime text into a boot time to parseUptimeOutput.
            this.lastBootTime = parseUptimeOutput(output);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String output = RunCommandGetOutput.runCommandGetOutput("system_profiler", "SPStorageDataType")[0];
            ArrayList<DiskConfig> diskResults = new ArrayList<>();

            // Blank lines separate the sections of the storage report; each section yields at most
            // one DiskConfig, taken from either a 'Physical Volumes:' block or a 'Physical Drive:'
            // block.
            String[] allOutput = output.split("\n\n");
            for (int i = 0; i < allOutput.length; i++) {
                String allOutputPart = allOutput[i];
                // A section that mentions 'Physical Volumes' without the colon yields no disk and
                // is not checked for a physical drive.
                if (allOutputPart.contains("Physical Volumes")) {
                    int physicalVolumeIndex = allOutputPart.indexOf("Physical Volumes:");
                    if (physicalVolumeIndex != -1) {
                        String[] lines = allOutputPart.substring(physicalVolumeIndex + 1).trim().split("\n");

                        DiskConfig disk = new DiskConfig();
                        // Added before its fields are filled, so a section with no recognised keys
                        // still shows up as a disk with default values.
                        diskResults.add(disk);

                        for (String s : lines) {
                            s = s.trim();
                            int colon = s.indexOf(':');
                            if (colon != -1) {
                                // A line ending in a colon is a device heading, and its text
                                // without the colon becomes disk.disk; a later heading in the same
                                // section overwrites it.
                                if (s.endsWith(":")) { // Device
                                    disk.disk = s.substring(0, s.length() - 1);
                                }
                                else {
                                    String key = s.substring(0, colon).trim();
                                    String value = null;
                                    if (s.length() > colon) {
                                        value = s.substring(colon + 1).trim();
                                    }

                                    if (key.equals("Device Name")) {
                                        disk.deviceName = value;
                                    }
                                    else if (key.equals("Media Name")) {
                                        disk.mediaName = value;
                                    }
                                    else if (key.equals("Size")) {
                                        disk.capacityBytes = getAsBytes(value);
                                    }
                                    else if (key.equals("Medium Type")) {
                                        disk.type = value;
                                    }
                                    else if (key.equals("Protocol")) {
                                        disk.protocol = value;
                                    }
                                    else if (key.equals("Internal")) {
                                        disk.internal = StringUtil.stringIsTrue(value);
                                    }
                                }
                            }
                        }
                    }
                }
                else { // Check the 'Physical Drive' case
                    // Get if we have a physical drive
                    int physicalVolumeIndex = allOutputPart.indexOf("Physical Drive:");
                    if (physicalVolumeIndex != -1) {
                        String[] lines = allOutputPart.substring(physicalVolumeIndex).trim().split("\n");

                        DiskConfig disk = new DiskConfig();
                        diskResults.add(disk);

                        // The BSD name is searched for in the whole section, not just in the lines
                        // below 'Physical Drive:'.
                        disk.disk = this.popKeyValueFromLine(allOutputPart, "BSD Name");

                        // Parse out the lines
                        for (String s : lines) {
                            s = s.trim();
                            int colon = s.indexOf(':');
                            if (colon != -1) {
                                String key = s.substring(0, colon).trim();
                                String value = null;
                                if (s.length() > colon) {
                                    value = s.substring(colon + 1).trim();
                                }
                                if (key.equals("Device Name")) {
                                    disk.deviceName = value;
                                }
                                else if (key.equals("Media Name")) {
                                    disk.mediaName = value;
                                }
                                else if (key.equals("Size")) {
                                    disk.capacityBytes = getAsBytes(value);
                                }
                                else if (key.equals("Medium Type")) {
                                    disk.type = value;
                                }
                                else if (key.equals("Protocol")) {
                                    disk.protocol = value;
                                }
                                else if (key.equals("Internal")) {
                                    disk.internal = StringUtil.stringIsTrue(value);
                                }
                            }
                        }

                        // Nasty hack -- if we don't have a size, try again.
                        if (disk.capacityBytes == 0) {
                            // Falls back to the first 'Capacity:' entry in the section when no
                            // Size key set a non-zero capacity.
                            disk.capacityBytes = getAsBytes(this.popKeyValueFromLine(allOutputPart, "Capacity"));
                        }

                        // Fall back to the media name when no device name was found
                        if (disk.deviceName == null) {
                            disk.deviceName = disk.mediaName;
                        }
                    }
                }
            }

            // Assigned only after every section has been parsed, so an exception anywhere leaves
            // diskConfig as it was.
            this.diskConfig = diskResults.toArray(new DiskConfig[0]);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the first occurrence of the key followed by a colon anywhere in the text, and returns
     * the rest of that line, or the rest of the text if no newline follows. Returns null when the
     * key is absent. For example, key 'BSD Name' on the line 'BSD Name: disk0' gives ' disk0',
     * with its leading space.
     */
    private String popKeyValueFromLine(String allOutput, String key) {
        int bsdNameIndex = allOutput.indexOf(key + ":");
        if (bsdNameIndex != -1) {
            int lineEnd = allOutput.indexOf('\n', bsdNameIndex);
            if (lineEnd == -1) {
                lineEnd = allOutput.length();
            }
            return allOutput.substring(bsdNameIndex + (key.length()+1), lineEnd);
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        // Probes the current machine and prints the collected report.
        OSXBasicInfo info = new OSXBasicInfo();
        System.out.println(info);
    }
}
