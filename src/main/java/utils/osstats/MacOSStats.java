/*
 * Collects macOS system statistics by running command-line tools and parsing their text output
 * into fields inherited from AbstractStats. update does the full refresh: iostat for CPU, df for
 * disks, two ps passes for processes, sysctl and vm_stat for memory, airport for Wi-Fi and ioreg
 * for battery. updateLight refreshes only CPU and memory. In fake mode both methods fill the
 * fields with random or fixed values and run no commands. Each step catches its own exceptions, so
 * a failure stops only that step and the later steps still run; lsof-based helpers list listening
 * sockets or kill their owners with kill -9.
 */
package utils.osstats;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import valriza.message.Message;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import valriza.string.StringChunker;

public class MacOSStats extends AbstractStats
{

	/**
	 * Default page size, used to turn page counts into bytes when vm_stat reports none.
	 */
	public static final long PAGE_SIZE = 4096;

    public MacOSStats()
    {
        super(false);
    }

    public MacOSStats(boolean fake)
    {
        super(fake);
    }

    public MacOSStats(Message loadFromMessage)
    {
        // The superclass no-argument constructor runs implicitly, then the state is filled from
        // the message.
        this.loadFromMessage(loadFromMessage);
    }

    @Override
    public void updateLight()
    {
        if (isFake)
        {
            // Fake mode gives used memory as a random fraction of the total and CPU as a random
            // value in [0, 95).
            Random r = new Random();
            usedMemoryBytes = (long) (r.nextDouble() * basicInfo.memoryTotalBytes);
            cpuPercentage = Math.random() * 95;
            return;
        }

        // CPU and memory are read independently, and each catches its own failures.
        this.updateCPUPercentage();
        this.updateUsedMemory();
    }

    private void updateUsedMemory()
    {
        try
        {
            // This stays 0 when sysctl fails or prints an unexpected line, which selects the
            // free-pages fallback below.
            long page_pageable_internal_count = 0;

            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"sysctl", "vm.page_pageable_internal_count"});
            if (response != null && response.stdout.startsWith("vm.page_pageable_internal_count:"))
            {
                int colon = response.stdout.indexOf(':');
                if (colon != -1)
                {
                    // Output has the form "vm.page_pageable_internal_count: 123456", and the text
                    // after the colon is the count.
                    page_pageable_internal_count = Long.parseLong(response.stdout.substring(colon + 1).trim());
                }
            }

            response = RunCommandGetOutput.runCommand(new String[]{"vm_stat"});
            if (response != null)
            {
            	int pagesFree = 0;
                int pagesInactive = 0;
                int pagesSpeculative = 0;
                int pagesPurcheable = 0;
                int pagesOccupiedByCompressor = 0;
                int pagesWiredDown = 0;
                // The default is replaced when the vm_stat header reports the real page size.
                long pageSize = PAGE_SIZE;

                CharStack stack = new CharStack(response.stdout);
                while (!stack.isEmpty())
                {
                    // Each pass consumes one "Key: value." line, e.g. "Pages free: 12345." gives
                    // key "Pages free" and value "12345" once the trailing period is removed.
                    String key = stack.popUntil(':', true).trim();
                    stack.pop();
                    String value = stack.popLine(true).trim();
                    if (value.endsWith("."))
                        value = value.substring(0, value.length() - 1);

                    // The header line carries the page size, e.g. "(page size of 16384 bytes)".
                    if (key.equalsIgnoreCase("mach virtual memory statistics") && value.startsWith("(page size of "))
                        pageSize = Long.parseLong(value.substring(14, value.indexOf(' ', 14)));

                    // Keys match case-insensitively, and lines not listed here are read and
                    // discarded.
                    if (key.equalsIgnoreCase("pages free"))
                        pagesFree = Integer.parseInt(value);
                    else if (key.equalsIgnoreCase("pages speculative"))
                    	pagesSpeculative = Integer.parseInt(value);
                    else if(key.equalsIgnoreCase("pages purgeable"))
                    	pagesPurcheable = Integer.parseInt(value);
                    else if(key.equalsIgnoreCase("pages inactive"))
                    	pagesInactive = Integer.parseInt(value);
                    else if(key.equalsIgnoreCase("pages occupied by compressor"))
                    	pagesOccupiedByCompressor = Integer.parseInt(value);
                    else if(key.equalsIgnoreCase("pages wired down"))
                    	pagesWiredDown = Integer.parseInt(value);
                }

                // With the sysctl count, used memory is app, wired and compressor pages, e.g.
                // (500000 - 20000 + 300000 + 100000) pages × 16384 bytes = 14,417,920,000 bytes.
                if (page_pageable_internal_count > 0)
                {
                	long appMemory = page_pageable_internal_count - pagesPurcheable;

                	usedMemoryBytes = (appMemory + pagesWiredDown + pagesOccupiedByCompressor) * pageSize;
                }
                else
                {
                	// The int page count is widened to long by pageSize, so large counts do not
                	// overflow before multiplying.
                	long free = pagesFree * pageSize;
                    // As a fallback, everything not reported free counts as used, e.g.
                    // 8,589,934,592 total minus 100000 × 4096 free gives 8,180,334,592 bytes.
                    usedMemoryBytes = basicInfo.memoryTotalBytes - free;
                }
            }
        } catch (Exception ex)
        {
            // usedMemoryBytes is assigned only as the last step, so any failure before it leaves
            // the previous value.
            ex.printStackTrace();
        }
    }

    private void updateCPUPercentage()
    {
        try
        {
            // -C shows CPU columns, -n0 shows no disks, and -c2 takes two samples, so skipping
            // three lines (two headers and the first sample) reaches the second sample.
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"iostat", "-C", "-n0", "-c2"});
            if (response != null && response.stdout != null)
            {
                CharStack charStack = new CharStack(response.stdout);
                //Skip line
                charStack.popUntil('\n', false);
                charStack.popWhitespace();
                //Skip line
                charStack.popUntil('\n', false);
                charStack.popWhitespace();
                //Skip line
                charStack.popUntil('\n', false);
                charStack.popWhitespace();

                // The columns are read in order, and the first two are consumed only to reach the
                // third, taken as idle.
                double user = charStack.popNumber();
                charStack.popWhitespace();
                double nice = charStack.popNumber();
                charStack.popWhitespace();
                double idle = charStack.popNumber();

                // For example, idle 92 gives 8 percent CPU.
                cpuPercentage = 100 - idle;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void update()
    {
        if (isFake)
        {
            Random r = new Random();
            usedMemoryBytes = (long) (r.nextDouble() * basicInfo.memoryTotalBytes);
            cpuPercentage = Math.random() * 95;
            // Fake mode clears the disk and process arrays and sets Wi-Fi, link rate and a fixed
            // battery of 75.
            diskSpaceStatistics = new DiskSpaceStatistic[0];
            processStatistics = new ProcessStatistic[0];
            wifiPercentage = Math.random() * 75;
            wifiMbit = 9 + Math.random() * 50;
            batteryPercentage = 75;
            return;
        }

        // Memory is refreshed later through updateUsedMemory, so update covers everything
        // updateLight does.
        this.updateCPUPercentage();

        try
        {
            //df -k: Gets information on all mounted disks
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"df", "-k", "-P"});
            // With -P each filesystem is on one line, so the loop below can parse the columns in a
            // fixed order after skipping the header.
            if (response != null && response.stdout != null)
            {
                CharStack charStack = new CharStack(response.stdout);
                //Skip line
                charStack.popUntil('\n', false);
                charStack.popWhitespace();

                ArrayList<DiskSpaceStatistic> disks = new ArrayList<>();
                while (!charStack.isEmpty())
                {
                    // Device names may contain spaces, so text tokens are joined until the first
                    // numeric column; the joined name loses those spaces.
                    String diskName = charStack.popText(true);
                    charStack.popWhitespace();
                    while (!charStack.isNextNumber())
                    {
                        diskName += charStack.popText(true);
                        charStack.popWhitespace();
                    }
                    // All four numeric columns are consumed to keep the cursor aligned. The sizes
                    // are 1024-byte blocks because of -k.
                    long total = charStack.popInteger();
                    charStack.popWhitespace();
                    long used = charStack.popInteger();
                    charStack.popWhitespace();
                    long free = charStack.popInteger();
                    charStack.popWhitespace();
                    double percent = charStack.popNumber();
                    charStack.pop(); //%
                    charStack.popWhitespace();
                    String mount = charStack.popText(true);

                    //Skip to next line
                    charStack.popUntil('\n', false);
                    charStack.popWhitespace();

                    // Entries with zero used and zero free, and the /dev mount, are left out.
                    if (free == 0 && used == 0)
                        continue;
                    if (mount.equals("/dev"))
                        continue;

                    DiskSpaceStatistic ds = new DiskSpaceStatistic();
                    // Mount "/" on device "/dev/disk1s1" becomes "/ (/dev/disk1s1)", and 1000
                    // blocks become 1,024,000 bytes.
                    ds.name = mount + " (" + diskName + ")";
                    ds.free = free * 1024;
                    ds.used = used * 1024;

                    disks.add(ds);
                }
                // The array is replaced only after the whole listing has parsed; an exception
                // leaves the previous array in place.
                diskSpaceStatistics = new DiskSpaceStatistic[disks.size()];
                disks.toArray(diskSpaceStatistics);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        //ps -axo pcpu,pmem,pid,user,rss,command
        try
        {
            // The first pass reads CPU and memory percentages, pid, user, resident size and the
            // full command line of each process.
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"ps", "-axo pcpu,pmem,pid,user,rss,command"});
            if (response != null && response.stdout != null)
            {
                CharStack charStack = new CharStack(response.stdout);
                //Skip header
                charStack.popUntil('\n', false);
                charStack.popWhitespace();

                ArrayList<ProcessStatistic> processes = new ArrayList<>();
                while (!charStack.isEmpty())
                {
                    double pcpu = charStack.popNumber();
                    charStack.popWhitespace();
                    double pmem = charStack.popNumber();
                    charStack.popWhitespace();
                    int pid = (int) charStack.popInteger();
                    charStack.popWhitespace();
                    String username = charStack.popText(true);
                    charStack.popWhitespace();
                    // rss is consumed only to reach the command column.
                    long rss = charStack.popInteger();
                    charStack.popWhitespace();
                    // The command is the rest of the line, so its arguments stay together.
                    String command = charStack.popUntil('\n', true);
                    charStack.popWhitespace();

                    ProcessStatistic ps = new ProcessStatistic();
                    ps.cmdLineNoArgs = command;
                    ps.cmdLineArgs = command;
                    // Percentages are truncated, e.g. 12.7 becomes 12.
                    ps.cpuPercentage = (int) pcpu;
                    ps.memPercentage = (int) pmem;
                    ps.id = Integer.toString(pid);
                    ps.user = username;
                    // The name is the text after the last slash, e.g. "/usr/sbin/syslogd" gives
                    // "syslogd"; a command with no slash is used whole.
                    if (command.indexOf('/') == -1)
                        ps.name = command;
                    else
                        ps.name = command.substring(command.lastIndexOf("/") + 1);

                    processes.add(ps);
                }

                //<pid> <comm>
                response = RunCommandGetOutput.runCommand(new String[]{"ps", "-axo pid,comm"});
                // In the second pass, comm gives the command without arguments. It replaces
                // cmdLineNoArgs and name of the matching first-pass entry, while cmdLineArgs keeps
                // the full line.
                if (response != null && response.stdout != null)
                {
                    charStack = new CharStack(response.stdout);
                    //Skip line
                    charStack.popUntil('\n', false);
                    charStack.popWhitespace();

                    while (!charStack.isEmpty())
                    {
                        int pid = (int) charStack.popInteger();
                        String id = Integer.toString(pid);
                        charStack.popWhitespace();
                        String command = charStack.popUntil('\n', true);
                        charStack.popWhitespace();

                        // This is a linear search per line that stops at the first id match; a pid
                        // not seen in the first pass changes nothing.
                        for (ProcessStatistic stat : processes)
                            if (stat.id.equals(id))
                            {
                                stat.cmdLineNoArgs = command;
                                if (command.indexOf('/') == -1)
                                    stat.name = command;
                                else
                                    stat.name = command.substring(command.lastIndexOf("/") + 1);
                                break;
                            }
                    }
                }

                // This is assigned only after both passes, so a failure in either one keeps the
                // previous process array.
                processStatistics = new ProcessStatistic[processes.size()];
                processes.toArray(processStatistics);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        this.updateUsedMemory();


        //Wifi
        try
        {
            // airport -I prints "key: value" lines, and only the RSSI and the last transmit rate
            // are read.
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"/System/Library/PrivateFrameworks/Apple80211.framework/Versions/Current/Resources/airport", "-I"});

            if (response != null)
            {
                String[] lines = response.stdout.split("\n");
                for (String line : lines)
                {
                    line = line.trim();
                    if (line.startsWith("agrCtlRSSI"))
                    {
                        double dbm = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
                        // dBm maps to a percentage as 2 × (dBm + 100), e.g. -60 gives 80 and -100
                        // gives 0.
                        dbm += 100;
                        dbm *= 2;
                        wifiPercentage = dbm;
                    }
                    if (line.startsWith("lastTxRate"))
                    {
                        // The last transmit rate is stored as is for the Mbit rate.
                        wifiMbit = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
                    }
                }
            }
        } catch (Exception x)
        {
            x.printStackTrace();
        }

        try
        {
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"ioreg", "-n", "AppleSmartBattery", "-r"});

            if (response != null)
            {
                String output = response.stdout;
                // ioreg lists the battery's properties as key = value pairs, which are split into
                // a map here.
                HashMap<String, String> keyValueMap = StatsUtil.parseIntoKeyValueMap(output, "=");

                // The keys Current and Capacity are used when CurrentCapacity or MaxCapacity are
                // absent.
                String currentCapacity = keyValueMap.get("CurrentCapacity");
                if (currentCapacity == null) {
                	currentCapacity = keyValueMap.get("Current");
                }
                String maxCapacity = keyValueMap.get("MaxCapacity");
                if (maxCapacity == null) {
                	maxCapacity = keyValueMap.get("Capacity");
                }
                
                // The reset means a missing key, an unparsable value or a zero maximum all leave 0
                // instead of the old reading.
                batteryPercentage = 0;
                try
                {
                    int current = Integer.parseInt(currentCapacity);
                    int max = Integer.parseInt(maxCapacity);
                    // Integer arithmetic, e.g. 4500 × 100 / 5000 = 90.
                    batteryPercentage = current * 100 / max;
                } catch (Exception x)
                {
                }
            }
        } catch (Throwable t){
        	t.printStackTrace();
        }
    }

    @Override
    public String killProcess(String pid)
    {
        // Returns null on success or when no response came back, and otherwise the command's
        // stderr text.
        RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"kill", "-9", "" + pid});
        if (response != null)
        {
            if (response.returnCode == 0)
                return null;
            else
                return response.stderr;
        }
        return null;
    }

    @Override
    public void killProcessListeningOn(int port, boolean tcp, boolean udp)
    {
        // -i4:port limits output to IPv4 sockets on that port, and -P and -n keep ports and
        // addresses numeric so they can be parsed.
        String[] output = RunCommandGetOutput.runCommandGetOutput(new String[]{"lsof", "-Pnl", "+M", "-i4:" + port, "+c", "1"});
        String stdout = output[0];
        String[] lines = stdout.split("\n");

        for (String line : lines)
        {
            if (line.length() < 8)
                continue;
            // The first eight characters are dropped so that chunk 0 is read as the pid, chunk 6
            // as the protocol and chunk 7 as the address; the header line fails the port parse and
            // ends in the catch.
            line = line.substring(8);
            ArrayList<String> chunks = StringChunker.chunk(line, false, true);

            try
            {
                String pid = chunks.get(0);
                String protocol = chunks.get(6);
                String local = chunks.get(7);

                //Strip remote if present
                int next = local.indexOf("-");
                if (next != -1)
                    local = local.substring(0, next);

                System.out.println(line);
                System.out.println(pid + " - " + "(" + protocol + ") " + local);

                local = local.substring(local.lastIndexOf(":") + 1);
                int lport = Integer.parseInt(local);

                boolean mustKill = false;

                // A process is killed only when its protocol was requested and its local port
                // equals the requested one.
                if (tcp && protocol.equalsIgnoreCase("tcp") && lport == port)
                {
                    mustKill = true;
                } else if (udp && protocol.equalsIgnoreCase("udp") && lport == port)
                {
                    mustKill = true;
                }

                if (mustKill)
                {
                    System.out.println("Killing process " + pid);
                    this.killProcess(pid);
                }

            } catch (Exception x)
            {
                // Header and malformed lines end here and are skipped.
                System.out.println("Ignored: " + line);
            }
        }

    }

    public static LocalPort[] getListeningApplications()
    {
        // -1 selects every socket instead of one port.
        return getListeningApplication(-1);
    }

    public static LocalPort[] getListeningApplication(int port)
    {
        String[] output;
        if (port != -1)
            output = RunCommandGetOutput.runCommandGetOutput(new String[]{"lsof", "-Pnl", "+M", "-i:" + port, "+c", "1"});
        else
            output = RunCommandGetOutput.runCommandGetOutput(new String[]{"lsof", "-Pnl", "+M", "-i", "+c", "1"});

        String stdout = output[0];
        String[] lines = stdout.split("\n");

        ArrayList<LocalPort> results = new ArrayList<>();

        boolean first = true;
        l:
        for (String line : lines)
        {
            // Skips the lsof header line.
            if (first)
            {
                first = false;
                continue;
            }

            // As in killProcessListeningOn, chunk 0 is read as the pid, chunk 6 as the protocol
            // and chunk 7 as the address.
            line = line.substring(8);
            ArrayList<String> chunks = StringChunker.chunk(line, false, true);

            try
            {
                LocalPort result = new LocalPort();

                result.pid = Integer.parseInt(chunks.get(0));
                String protocol = chunks.get(6);
                if (protocol.equalsIgnoreCase("tcp"))
                {
                    // TCP counts only in LISTEN state, every UDP socket counts, and other
                    // protocols are added with both flags false.
                    if (line.contains("LISTEN"))
                        result.tcp = true;
                    else
                        continue l;
                } else if (protocol.equalsIgnoreCase("udp"))
                {
                    result.udp = true;
                }

                if (port == -1)
                {
                    String local = chunks.get(7);
                    //Strip remote if present
                    int next = local.indexOf("-");
                    if (next != -1)
                        local = local.substring(0, next);

                    // For "*:8080" ip is "*" and port 8080; an address such as "*:*" fails the
                    // port parse and is dropped.
                    result.ip = local.substring(0, local.lastIndexOf(':'));
                    local = local.substring(local.lastIndexOf(":") + 1);
                    try
                    {
                        result.port = Integer.parseInt(local);
                    } catch (NumberFormatException nfe)
                    {
                        continue l;
                    }
                } else
                {
                    // For a specific port, ip stays unset and the requested port is recorded.
                    result.port = port;
                }

                results.add(result);
            } catch (Exception x)
            {
                System.out.println("Ignored: " + line);
                x.printStackTrace();
            }
        }

        return results.toArray(new LocalPort[0]);
    }

    private static String toGB(double bytes)
    {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        // Divides by 1024³ and formats with the default locale to at most two decimals, e.g.
        // 1610612736 gives "1.5".
        return nf.format(bytes / 1024 / 1024 / 1024);
    }

    public static void main(String[] args) throws InterruptedException
    {
        MacOSStats stats = new MacOSStats();
        while (true)
        {
            // Used and free are read before update, so each printed line shows the previous
            // iteration's values, and the first line shows the state before any update.
            double used = stats.getMemoryUsed();
            double free = stats.getMemoryFree();
            double total = used + free;
            
            stats.update();
            
            System.out.println("Used: " + toGB(used) + " Free: " + toGB(free) + " Total: " + toGB(total));
            Thread.sleep(1000);
        }
    }
}
