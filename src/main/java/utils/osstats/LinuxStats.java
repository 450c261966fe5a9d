/*
 * Collects Linux machine statistics by running command-line tools (df, ps, iwconfig, upower,
 * iostat or vmstat, netstat, kill) and reading /proc/meminfo, then parsing their text with
 * CharStack into fields inherited from AbstractStats. update() refreshes battery, CPU, disks,
 * processes, memory and Wi-Fi in that order, while updateLight() refreshes only CPU and memory. In
 * fake mode both fill the fields with random values instead of running anything. Each parsing
 * stage catches its own exceptions, so a tool that fails mostly leaves its fields at their
 * previous values while later stages still run. Static netstat helpers list listening ports, and
 * killProcessListeningOn combines netstat output with killProcess.
 */
package utils.osstats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import valriza.string.StringChunker;

public class LinuxStats extends AbstractStats {
    public LinuxStats() {
        super(false);
    }

    public LinuxStats(boolean fake) {
        super(fake);
    }

    /**
     * State is restored through loadFromMessage instead of being read from the machine.
     */
    public LinuxStats(Message loadFromMessage) {
        loadFromMessage(loadFromMessage);
    }

    @Override
    public void updateLight() {
        if (this.isFake) {
            Random r = new Random();

            // Scales by basicInfo.memoryTotalBytes, so basicInfo must be populated before a fake
            // update, just as the real memory calculation needs it.
            this.usedMemoryBytes = (long) (r.nextDouble() * this.basicInfo.memoryTotalBytes);
            this.cpuPercentage = Math.random() * 95;

            return;
        }

        updateCPUPercentage();
        updateUsedMemory();
    }

    /**
     * Tries iostat first and vmstat second; if both throw, the old cpuPercentage stays and the
     * stack trace is printed. vmstat returning 0 when the command did not finish counts as success
     * and sets 0.
     */
    private void updateCPUPercentage() {
        try {
            cpuPercentage = getCPUPercViaIOStat();
        } catch (Exception ex) {
            try {
                // Backup method, if iostat isn't available
                cpuPercentage = getCPUPercViaVMStat();
            } catch (Exception xx) {
                xx.printStackTrace();
            }
        }
    }

    /**
     * Skips the first /proc/meminfo line, then reads the label and kB value of the second line and
     * treats that value as free memory. Example: 2048000 kB becomes 2,097,152,000 bytes,
     * subtracted from basicInfo.memoryTotalBytes.
     */
    private void updateUsedMemory() {
        try {
            String response = FileUtil.readFileAsString_NoBuffer(new File("/proc/meminfo"));
            CharStack stack = new CharStack(response);

            stack.popLine(false);
            stack.popText(false);
            stack.popWhitespace();
            long bytesFree = stack.popInteger() * 1024L;

            this.usedMemoryBytes = this.basicInfo.memoryTotalBytes - bytesFree;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void update() {
        if (this.isFake) {
            Random r = new Random();

            this.usedMemoryBytes = (long) (r.nextDouble() * this.basicInfo.memoryTotalBytes);
            this.cpuPercentage = Math.random() * 95;
            this.diskSpaceStatistics = new Stats.DiskSpaceStatistic[0];
            this.processStatistics = new Stats.ProcessStatistic[0];
            this.wifiPercentage = Math.random() * 75d;
            this.wifiMbit = 9 + Math.random() * 50;
            this.batteryPercentage = 75;

            return;
        }

        loadBatteryValues();

        updateCPUPercentage();

        try {
            // df -k prints a header and then rows of filesystem, 1K-blocks, used, available, use%
            // and mount point; the header is dropped before the loop.
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"df", "-k"});

            if (response != null) {

                CharStack charStack = new CharStack(response.stdout);
                charStack.popUntil('\n', false);
                charStack.popWhitespace();

                ArrayList<Stats.DiskSpaceStatistic> disks = new ArrayList<>();

                while (!charStack.isEmpty()) {
                    String diskName = charStack.popText(true);
                    charStack.popWhitespace();
                    // Filesystem names containing spaces are rebuilt by appending text tokens
                    // until a number appears; the tokens are joined with no space between them.
                    while (!charStack.isNextNumber()) {
                        // Weird non-space
                        diskName += charStack.popText(true);
                        charStack.popWhitespace();
                    }
                    // disk size
                    charStack.popInteger();

                    charStack.popWhitespace();

                    long used = charStack.popInteger();

                    charStack.popWhitespace();
                    long free = charStack.popInteger();

                    charStack.popWhitespace();
                    // Reads the use-percentage number and then pops the '%' sign that follows it.
                    charStack.popNumber();
                    charStack.pop();
                    charStack.popWhitespace();
                    String mount = charStack.popText(true);
                    // Discards the rest of the row, so only the first word of a mount point is
                    // kept.
                    charStack.popUntil('\n', false);
                    charStack.popWhitespace();

                    Stats.DiskSpaceStatistic ds = new Stats.DiskSpaceStatistic();
                    ds.name = diskName + " (" + mount + ")";
                    // df reports 1 KiB blocks, so 1000 used becomes 1,024,000 bytes.
                    ds.free = free * 1024L;
                    ds.used = used * 1024L;
                    disks.add(ds);
                }

                this.diskSpaceStatistics = disks.toArray(new Stats.DiskSpaceStatistic[0]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Columns arrive as pcpu, pmem, pid, user, rss and the full command line; the header
            // line is skipped and rss is read only to move past it.
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"ps", "axo",
                                                                                                       "pcpu,pmem,pid,user,rss,command"});

            if (response != null) {
                CharStack charStack = new CharStack(response.stdout);
                charStack.popUntil('\n', false);
                charStack.popWhitespace();

                ArrayList<Stats.ProcessStatistic> processes = new ArrayList<>();

                while (!charStack.isEmpty()) {
                    double pcpu = charStack.popNumber();
                    charStack.popWhitespace();
                    double pmem = charStack.popNumber();

                    charStack.popWhitespace();
                    int pid = (int) charStack.popInteger();

                    charStack.popWhitespace();
                    String username = charStack.popText(true);

                    charStack.popWhitespace();
                    charStack.popInteger();

                    charStack.popWhitespace();

                    // The command is the whole remainder of the line, arguments included.
                    String command = charStack.popUntil('\n', true);

                    charStack.popWhitespace();

                    Stats.ProcessStatistic ps = new Stats.ProcessStatistic();
                    // Percentages are truncated toward zero, so 12.7 becomes 12.
                    ps.cpuPercentage = (int) pcpu;
                    ps.memPercentage = (int) pmem;
                    ps.id = Integer.toString(pid);
                    ps.user = username;
                    // ps shows threads without a command line in square brackets, such as
                    // "[kthreadd]", so the brackets are removed for both command-line fields.
                    ps.cmdLineNoArgs = stripSquareBrackets(command);
                    ps.cmdLineArgs = ps.cmdLineNoArgs;

                    // This name is provisional and is taken from the raw command with arguments:
                    // "/usr/bin/python3 /srv/app.py" gives "app.py". The pid,comm pass below may
                    // replace it.
                    if (command.indexOf('/') == -1) {
                        ps.name = command;
                    } else {
                        ps.name = command.substring(command.lastIndexOf("/") + 1);
                    }

                    processes.add(ps);
                }

                // The second ps run gives each pid's short command name, which is used to find
                // where the executable ends inside the full command line.
                response = RunCommandGetOutput.runCommand(new String[]{"ps", "axo", "pid,comm"});

                if (response != null) {
                    if (response.stdout != null) {
                        charStack = new CharStack(response.stdout);
                        charStack.popUntil('\n', false);
                        charStack.popWhitespace();

                        while (!charStack.isEmpty()) {
                            int pid = (int) charStack.popInteger();
                            String id = Integer.toString(pid);

                            charStack.popWhitespace();

                            String commandPortion = charStack.popUntil('\n', true);

                            charStack.popWhitespace();

                            // Linear scan for the matching pid; every branch below breaks, so only
                            // the first matching entry is updated.
                            for (Stats.ProcessStatistic stat : processes) {
                                if (stat.id.equals(id)) {
                                    // When comm occurs in the command line, the cut is at the
                                    // first space after it. Example: "/usr/bin/java -jar app.jar"
                                    // with comm "java" finds index 9, the next space at 13, and
                                    // keeps "/usr/bin/java".
                                    int lastIndexOfProcessNamePortion = stat.cmdLineArgs.indexOf(commandPortion);

                                    if (lastIndexOfProcessNamePortion != -1) {
                                        int nextSpace = stat.cmdLineArgs.indexOf(' ', lastIndexOfProcessNamePortion);
                                        if (nextSpace == -1) {
                                            nextSpace = stat.cmdLineArgs.length();
                                        }

                                        stat.cmdLineNoArgs = stat.cmdLineArgs.substring(0, nextSpace);
                                    } else {
                                        // When comm is not found, cuts at the earliest of " -", "
                                        // :" or " /": "python3 -m http.server" gives "python3".
                                        int[] indices = new int[]{stat.cmdLineArgs.indexOf(" -"),
                                                                  stat.cmdLineArgs.indexOf(" :"),
                                                                  stat.cmdLineArgs.indexOf(" /")};

                                        // min holds the smallest non-negative index; if it stays
                                        // -1, cmdLineNoArgs keeps the whole bracket-stripped
                                        // command.
                                        int min = -1;

                                        for (int i : indices) {
                                            if (i > -1) {
                                                if (min > -1) {
                                                    min = Math.min(min, i);
                                                } else {
                                                    min = i;
                                                }
                                            }
                                        }

                                        if (min > -1) {
                                            stat.cmdLineNoArgs = stat.cmdLineArgs.substring(0, min);
                                        }
                                    }

                                    // A name with no slash is used whole, an absolute path is
                                    // reduced to its last segment, and a relative path containing
                                    // a slash is kept unchanged.
                                    if (stat.cmdLineNoArgs.indexOf('/') == -1) {
                                        stat.name = stat.cmdLineNoArgs;
                                        break;
                                    }

                                    if (stat.cmdLineNoArgs.startsWith("/")) {
                                        stat.name = stat.cmdLineNoArgs.substring(stat.cmdLineNoArgs.lastIndexOf(
                                                "/") + 1);
                                        break;
                                    } else {
                                        stat.name = stat.cmdLineNoArgs;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Assigned only when both ps passes finish without an exception, so a failed parse
                // leaves the previous array.
                this.processStatistics = processes.toArray(new Stats.ProcessStatistic[0]);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        updateUsedMemory();


        try {
            // Reads the first "Bit Rate=" value as the Wi-Fi speed and then the "Signal level="
            // value in dBm; if "Bit Rate=" never appears, both Wi-Fi fields keep their old values.
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"iwconfig"});

            if (response != null && response.returned()) {
                CharStack cs = new CharStack(response.stdout);

                cs.popUntil("Bit Rate=", false);

                if (!cs.isEmpty()) {
                    wifiMbit = cs.popNumber();
                    cs.popUntil("Signal level=", false);
                    double dbm = cs.popNumber();

                    // Maps dBm linearly with (dBm + 100) * 2: -60 gives 80, -50 gives 100 and -100
                    // gives 0. The result is not clamped, so stronger or weaker signals fall
                    // outside 0 to 100.
                    dbm += 100;
                    dbm = dbm * 2;
                    wifiPercentage = dbm;
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    /**
     * A trailing ']' is removed only when a leading '[' was removed: "[kthreadd]" becomes
     * "kthreadd" and "a]" is unchanged. null returns null.
     */
    private static String stripSquareBrackets(String source) {
        if (source == null) {
            return null;
        }

        if (source.startsWith("[")) {
            source = source.substring(1);

            if (source.endsWith("]")) {
                source = source.substring(0, source.length() - 1);
            }
        }

        return source;
    }

    /**
     * Queries upower for the BAT0 device and parses its "key: value" lines. Any Throwable, such as
     * a missing "percentage" key or a value like "87.5%" that parseInt rejects, sets 0. A command
     * that did not finish leaves the old value.
     */
    private void loadBatteryValues() {
        try {
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"upower",
                                                                                                       "-i",
                                                                                                       "/org/freedesktop/UPower/devices/battery_BAT0"});

            if (response != null && response.returned()) {
                HashMap<String, String> keyValueMap = StatsUtil.parseIntoKeyValueMap(response.stdout, ":");

                batteryPercentage = Integer.parseInt(keyValueMap.get("percentage").replace("%", "").trim());
            }
        } catch (Throwable t) {
            batteryPercentage = 0;
        }
    }

    /**
     * vmstat with interval 1 and count 2 prints a group header, a column header and two samples;
     * the second sample covers the one-second interval. The "id" column's idle value is subtracted
     * from 100, so id 93 gives 7.
     */
    private double getCPUPercViaVMStat() throws Exception {
        RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"vmstat", "-n", "1",
                                                                                                   "2"}, null, true,
                                                                                      true);
        if (response != null && response.returned()) {
            String[] lines = response.stdout.split("\\n");
            String[] headers = lines[1].trim().split("\\s+");
            String[] values = lines[3].trim().split("\\s+");

            for (int i = 0; i < values.length; i++) {
                if (headers[i].equals("id")) {
                    return 100 - Integer.parseInt(values[i]);
                }
            }

            // Used when no "id" header is found: takes the second-to-last column as idle.
            return 100 - Integer.parseInt(values[values.length - 2]);
        }

        return 0;
    }

    /**
     * There is no null check on the response, so a missing response throws and updateCPUPercentage
     * falls back to vmstat.
     */
    private double getCPUPercViaIOStat() throws Exception {
        RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"iostat", "-c", "1",
                                                                                                   "2"}, null, true,
                                                                                      true);

        CharStack charStack = new CharStack(response.stdout);
        charStack.popUntil('\n', false);
        charStack.popWhitespace();
        charStack.popUntil('\n', false);
        charStack.popWhitespace();
        charStack.popUntil('\n', false);
        charStack.popWhitespace();
        // After four popped lines, the six numbers read are user, nice, system, iowait, steal and
        // idle; an idle of 87.5 gives a result of 12.5.
        charStack.popUntil('\n', false);
        charStack.popWhitespace();
        charStack.popNumber(); // user
        charStack.popWhitespace();
        charStack.popNumber(); // nice
        charStack.popWhitespace();
        charStack.popNumber(); // sys
        charStack.popWhitespace();
        charStack.popNumber(); // iowait
        charStack.popWhitespace();
        charStack.popNumber(); // steal
        charStack.popWhitespace();
        double idle = charStack.popNumber(); // idle

        return 100 - idle;
    }

    @Override
    public String killProcess(String pid) {
        RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"kill", "-9",
                                                                                                   pid + ""});
        if (response != null) {
            if (response.returnCode == 0) {
                return null;
            } else {
                return response.stderr;
            }
        }

        return null;
    }

    /**
     * A port of -1 disables port filtering in getListeningApplication.
     */
    public static Stats.LocalPort[] getListeningApplications() {
        return getListeningApplication(-1);
    }

    public static Stats.LocalPort[] getListeningApplication(int port) {
        // netstat -antp rows are protocol, recv-q, send-q, local address, foreign address, state
        // and "PID/Program"; only the first line is skipped, and any other line that fails to
        // parse is printed and dropped.
        String[] output = RunCommandGetOutput.runCommandGetOutput(new String[]{"netstat", "-antp"});

        String stdout = output[0];

        String[] lines = stdout.split("\n");

        ArrayList<Stats.LocalPort> results = new ArrayList<>();

        boolean first = true;
        for (String line : lines) {
            if (first) {
                first = false;
                continue;
            }

            ArrayList<String> chunks = StringChunker.chunk(line, false, true);

            try {
                Stats.LocalPort result = new Stats.LocalPort();

                String pid = chunks.get(6);
                String protocol = chunks.get(0);
                String local = chunks.get(3);

                // "1234/java" gives pid 1234; "-" has no slash and leaves pid at its default; a
                // non-numeric part before the slash gives -1.
                int slice = pid.indexOf("/");

                if (slice != -1) {
                    pid = pid.substring(0, slice);

                    try {
                        result.pid = Integer.parseInt(pid);
                    } catch (NumberFormatException ignored) {
                        result.pid = -1;
                    }
                }

                // Splits at the last colon so IPv6 works: ":::8080" gives ip "::" and port 8080.
                result.ip = local.substring(0, local.lastIndexOf(':'));

                local = local.substring(local.lastIndexOf(":") + 1);

                result.port = Integer.parseInt(local);

                if (protocol.equalsIgnoreCase("TCP") || protocol.equalsIgnoreCase("TCP6")) {
                    result.tcp = true;

                    // TCP rows are kept only in LISTEN state; UDP rows are flagged but not
                    // filtered by state.
                    if (!line.contains("LISTEN")) {
                        continue;
                    }
                } else if (protocol.equalsIgnoreCase("UDP")) {
                    result.udp = true;
                }

                // Don't filter local port
                if (port == -1) {
                    // Add anyway
                } else if (result.port != port) {
                    continue;
                }

                results.add(result);

            } catch (Exception x) {
                System.out.println("[LinuxStats] Ignored: " + line);
            }
        }

        return results.toArray(new Stats.LocalPort[0]);
    }

    @Override
    public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
        // -u adds UDP rows. No header line is skipped, and header lines are printed as ignored
        // when they fail to parse.
        String[] output = RunCommandGetOutput.runCommandGetOutput(new String[]{"netstat", "-antup"});

        String stdout = output[0];

        String[] lines = stdout.split("\n");

        for (String line : lines) {
            ArrayList<String> chunks = StringChunker.chunk(line, false, true);

            try {
                // UDP rows may have no state column, so PID/Program then sits at index 5.
                String pid = chunks.get(5).contains("/") ? chunks.get(5) : chunks.get(6);
                String protocol = chunks.get(0);
                String local = chunks.get(3);

                System.out.println(line);
                System.out.println(pid + " - (" + protocol + ") " + local);

                int slice = pid.indexOf("/");

                if (slice != -1) {
                    pid = pid.substring(0, slice);
                }

                local = local.substring(local.lastIndexOf(":") + 1);

                int lport = Integer.parseInt(local);

                boolean mustKill = false;

                // The tcp and udp flags are independent; a row is killed when its protocol family
                // is selected and its local port equals port. killProcess's result is not checked.
                if (tcp) {
                    if (protocol.equalsIgnoreCase("tcp") || protocol.equalsIgnoreCase("tcp6")) {
                        if (lport == port) {
                            mustKill = true;
                        }
                    }
                }

                if (udp) {
                    if (protocol.equalsIgnoreCase("udp") || protocol.equalsIgnoreCase("udp6")) {
                        if (lport == port) {
                            mustKill = true;
                        }
                    }
                }

                if (mustKill) {
                    System.out.println("Killing process " + pid);

                    killProcess(pid);
                }
            } catch (Exception x) {
                System.out.println("Ignored: " + line);
            }
        }
    }

    /**
     * Runs one real update and prints each process's id, name and both command-line forms.
     */
    public static void main(String[] args) {
        LinuxStats stats = new LinuxStats();

        stats.update();

        System.out.println("Got " + stats.processStatistics.length);

        for (Stats.ProcessStatistic stat : stats.processStatistics) {
            System.out.println(stat.id);
            System.out.println(stat.name);
            System.out.println(stat.cmdLineArgs);
            System.out.println(stat.cmdLineNoArgs);
            System.out.println();
        }
    }
}
