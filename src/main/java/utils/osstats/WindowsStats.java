/*
 * Gathers Windows machine statistics by sending WMI queries through the provider from WMIRegistry
 * and running netsh, then parses the answers into the CPU, memory, disk, process, Wi-Fi and
 * battery fields inherited from AbstractStats. updateLight fills only CPU and memory. update runs
 * the full query set, waits one second, reruns the raw per-process counter query, and derives each
 * process's CPU share from the difference between the two samples. In fake mode both update
 * methods set random or fixed values instead of querying. Port lookups and process killing parse
 * `netstat -aon` output and call taskkill, then wmic.
 */
package utils.osstats;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import valriza.message.Message;
import utils.osstats.winutils.WMIRegistry;
import utils.osstats.winutils.WMIResults;
import utils.osstats.winutils.WMIUtils;
import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import valriza.string.StringChunker;

/**
 * System statistics like RAM & CPU usage and so on.
 */
public class WindowsStats extends AbstractStats
{
	/**
	 * updateLight reads the results by position: index 0 is the CPU total and index 1 is the
	 * available memory.
	 */
	private static String[] light_commands = new String[] {
		"SELECT PercentProcessorTime FROM Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total'",
		"SELECT AvailableBytes FROM Win32_PerfFormattedData_PerfOS_Memory" };
	
	/**
	 * update reads these results by position (0 CPU, 1 memory, 3 logical disks, 4 working sets, 5
	 * first raw CPU sample, 6 command lines, 7 battery), so inserting or reordering entries
	 * changes which parser sees which result.
	 */
	private static String[] std_commands = new String[] {
		"SELECT PercentProcessorTime FROM Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total'",
		"SELECT AvailableBytes FROM Win32_PerfFormattedData_PerfOS_Memory",
		"SELECT PercentDiskTime FROM Win32_PerfFormattedData_PerfDisk_PhysicalDisk",
		"SELECT Name,FreeMegabytes,PercentFreeSpace,PercentFreeSpace_Base FROM Win32_PerfRawData_PerfDisk_LogicalDisk",
		"SELECT IDProcess,Name,WorkingSet FROM Win32_PerfFormattedData_PerfProc_Process",
		"SELECT IDProcess,PercentProcessorTime,Timestamp_Sys100NS FROM Win32_PerfRawData_PerfProc_Process",
		"SELECT Name,CommandLine,ProcessId FROM Win32_Process",
		"SELECT EstimatedChargeRemaining FROM Win32_Battery"
	};

	/**
	 * The output of the single command is read as element 0 by the Wi-Fi parser in update.
	 */
	private static String[] nonwmic_commands = new String[] {
		"netsh wlan show interfaces"
	};
	
	/**
	 * This is the same query as std_commands index 5, run again after the one-second pause to give
	 * the second counter sample.
	 */
	private static String[] delayed_commands = new String[] {
		"SELECT IDProcess,PercentProcessorTime,Timestamp_Sys100NS FROM Win32_PerfRawData_PerfProc_Process"
	};
	
	public WindowsStats()
	{
		super(false);
	}
	
	public WindowsStats(boolean fake)
	{
		super(fake);
	}
	
	public WindowsStats(Message loadFromMessage)
	{
		loadFromMessage(loadFromMessage);
		// The recovery and shared flags are not in the message; they follow from the name as in update
		for (Stats.DiskSpaceStatistic stat : diskSpaceStatistics) {
			stat.isRecovery = isRecoveryPartition(stat.name);
			stat.isShared = isSharedFoldersPartition(stat.name);
		}
	}
	
	/**
	 * Keeps only element 0 of each command's output. A failing command is logged and stored as an
	 * empty string, so the other commands still run and the array stays aligned with the input.
	 */
	private String[] runNonWmicCommands(String[] commands)
	{
		String[] rets = new String[commands.length];
		for (int i = 0; i < rets.length; i++)
		{
			try {
				String command = commands[i];
				
				rets[i] = RunCommandGetOutput.runCommandGetOutput(command)[0];
			} catch (Exception x) {
				System.out.println("[WindowsStats] Failed to run "+commands[i]+": "+ x);
				rets[i] = "";
			}
		}
		
		return rets;
	}
	
	/**
	 * Queries each command in order through the registered provider, so result i answers command
	 * i. Exceptions from queryWMI are not caught here, and callers check each entry for null and
	 * for empty properties before using it.
	 */
	private WMIResults[] runCommands(String[] commands, int attempts)
	{
		ArrayList<WMIResults> results = new ArrayList<WMIResults>();
		
		for(String command : commands) {
			results.add(WMIRegistry.getProvider().queryWMI(command));
		}
		
		return results.toArray(new WMIResults[0]);
	}
	
	/**
	 * Holds one process's raw processor-time counter and its 100 ns timestamp from the first
	 * sample, keyed by process id in update.
	 */
	private class ProcessorTimeContainer
	{
		long timestamp, processorTime;
	}
	
	/**
	 * Linear search on string equality of the id. It returns null when no entry matches. It is
	 * called once per WMI row, so the cost grows with the square of the process count.
	 */
	private static Stats.ProcessStatistic getProcessByID(ArrayList<Stats.ProcessStatistic> processList,String id)
	{
		for (Stats.ProcessStatistic s : processList) {
			if (s.id.equals(id))
				return s;
		}
		return null;
	}
	
	/**
	 * Case-insensitive substring test, so names such as "Recovery" match. A null name throws.
	 */
	private boolean isRecoveryPartition(String volumeName)
	{
		return volumeName.toUpperCase().contains("RECOVE");
	}
	
	private boolean isSharedFoldersPartition(String volumeName)
	{
		return volumeName.toUpperCase().contains("SHARED FOLDERS");
	}

	@Override
	public void updateLight() {
		// The random used memory falls in [0, memoryTotalBytes), so basicInfo must already be
		// populated.
		if (isFake) {
			Random r = new Random();
			this.usedMemoryBytes = (long) (r.nextDouble() * basicInfo.memoryTotalBytes);
			this.cpuPercentage = 0.0 + Math.random() * 95.0; //We make sure cpu usage doesn't go to 100 exactly
		} else {
			WMIResults[] rets = runCommands(light_commands, 10);
			
			// CPU USAGE            
			try {
				// If the value is missing or not an integer, the exception is printed and the
				// previous cpuPercentage stays.
				this.cpuPercentage = Integer.parseInt(WMIUtils.getOnlyValue(rets[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				long tmp = Long.parseLong(WMIUtils.getOnlyValue(rets[1]));
				
				// WMI reports available bytes, so used = total − available. For example, 8 GiB
				// total and 3 GiB available gives 5 GiB used.
				this.usedMemoryBytes = basicInfo.memoryTotalBytes - tmp;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void update() {
		// Fake mode clears the disk and process arrays and fixes the battery at 75, so callers
		// still get non-null arrays.
		if (isFake) {
			Random r = new Random();
			this.usedMemoryBytes = (long) (r.nextDouble() * basicInfo.memoryTotalBytes);
			this.cpuPercentage = 0.0 + Math.random() * 95.0; //We make sure cpu usage doesn't go to 100 exactly
			this.diskSpaceStatistics = new Stats.DiskSpaceStatistic[0];
			this.processStatistics = new Stats.ProcessStatistic[0];
			this.wifiPercentage = 0.0 + Math.random() * 75.0;
			this.wifiMbit = 9.0 + Math.random() * 50.0;
			this.batteryPercentage = 75;
		} else {
			WMIResults[] rets = runCommands(std_commands, 10);
			String[] nonwmicrets = runNonWmicCommands(nonwmic_commands);
			
			// The one-second gap between the two raw per-process samples sets the interval over
			// which CPU usage is measured. An interrupt only shortens the wait.
			try { Thread.sleep(1000); } catch (Exception e) { }
			
			WMIResults[] dels = runCommands(delayed_commands, 10);
			
			
			
			// CPU USAGE            
			try {
				if (rets[0] != null && rets[0].hasProperties())
					this.cpuPercentage = Integer.parseInt(WMIUtils.getOnlyValue(rets[0]));
				else
					System.out.println("[WindowsStats] Quering CPU failed (no results returned)");
			} catch (Exception e) {
				e.printStackTrace();
			}
	  
			// MEMORY USAGE
			try {
				if (rets[1] != null && rets[1].hasProperties()) {
					//Since this one doesn't input the real used memory, we have to calculate it
					long tmp = Long.parseLong(WMIUtils.getOnlyValue(rets[1]));
					
					this.usedMemoryBytes = basicInfo.memoryTotalBytes - tmp; //available memory
				} else
					System.out.println("[WindowsStats] Quering memory usage failed (no results returned)");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// DISK SPACE
	
			ArrayList<Stats.DiskSpaceStatistic> diskResults = new ArrayList<Stats.DiskSpaceStatistic>();
			
			if (rets[3] != null && rets[3].hasProperties()) {
				for (Properties wmiResult : rets[3].getProperties()) {
					try {
						String name = wmiResult.getProperty("Name");
						
						// Skips the aggregate "_Total" row, so only real volumes are listed.
						if (name.toLowerCase().contains("_total"))
							continue;
						
						int freeMegabytes = Integer.parseInt(wmiResult.getProperty("FreeMegabytes"));
						
						// For this raw class, PercentFreeSpace and its _Base act as the numerator
						// and denominator of the free fraction, so their ratio scales free
						// megabytes up to the total.
						double percentFreeSpace = Integer.parseInt(wmiResult.getProperty("PercentFreeSpace"));
						double percentFreeSpaceBase = Integer.parseInt(wmiResult.getProperty("PercentFreeSpace_Base"));
						
						//Some drives just don't have stats calculated by the WMI
						if (percentFreeSpaceBase > 0) {
							// total = free × base / percentFree. With free 4692, percentFree 4692
							// and base 20477, the total is 20477 MB (see main).
							double totalMB = freeMegabytes * (percentFreeSpaceBase / percentFreeSpace);
							
							// Using 1024L forces long arithmetic, so free megabytes above 2047 do
							// not overflow an int.
							long freeBytes = freeMegabytes * 1024L * 1024L;
							long usedBytes = (long)(totalMB * 1024.0 * 1024.0 - freeBytes);
							
							Stats.DiskSpaceStatistic diskSpaceStats = new Stats.DiskSpaceStatistic();
							diskSpaceStats.name = name;
							diskSpaceStats.free = freeBytes;
							diskSpaceStats.used = usedBytes;
							if (OS.isWindows()) {
								diskSpaceStats.isRecovery = isRecoveryPartition(name);
								diskSpaceStats.isShared = isSharedFoldersPartition(name);
							} else { //partition types only known for windows
								diskSpaceStats.isRecovery = false;
								diskSpaceStats.isShared = false;
							}
							diskResults.add(diskSpaceStats);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else
				System.out.println("[WindowsStats] Quering disks failed (no results returned)");
			
			// The array is rebuilt on every update. Rows are dropped when the base is 0 or when
			// parsing fails.
			this.diskSpaceStatistics = diskResults.toArray(new Stats.DiskSpaceStatistic[0]);
	
			//PROCESS DATA
			ArrayList<Stats.ProcessStatistic> processList = new ArrayList<Stats.ProcessStatistic>();
			
			HashMap<String,ProcessorTimeContainer> processToTimestampMap = new HashMap<String,ProcessorTimeContainer>();
			
			if (rets[4] != null && rets[4].hasProperties())
			{
				Properties[] processResults = rets[4].getProperties();
				
				for(Properties processResult : processResults) {
					try {
						String ID = processResult.getProperty("IDProcess");
						String name = processResult.getProperty("Name");
						
						double memBytes = Double.parseDouble(processResult.getProperty("WorkingSet"));
						// Working set as a share of total RAM. For example, 512 MiB of 8 GiB gives
						// 6.25, which is stored as 6.
						double memoryPercent = 100.0 * (memBytes/basicInfo.memoryTotalBytes);
						
						String lowercaseName = name.toLowerCase().trim();
						// Case-insensitive substring match, so any name containing "_total",
						// "idle" or "system" is left out, and later passes never see those ids.
						if (!lowercaseName.contains("_total") && !lowercaseName.contains("idle") && !lowercaseName.contains("system"))
						{
							Stats.ProcessStatistic p = new Stats.ProcessStatistic();
							p.name = name;
							p.id = ID;
							p.memPercentage = (byte)(int)memoryPercent;
							// The owning user is not queried on Windows, so a placeholder is
							// stored.
							p.user = "-";
							
							processList.add(p);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} else
				System.out.println("[WindowsStats] Quering process stats (1) failed (no results returned)");
			
			// Only processes already kept from rets[4] are enriched. The name is replaced by the
			// Win32_Process name.
			if (rets[6] != null && rets[6].hasProperties())
			{
				Properties[] processResults = rets[6].getProperties();
				
				for(Properties processResult : processResults) {
					try {
						String ID = processResult.getProperty("ProcessId");
						String commandLineWithArgs = processResult.getProperty("CommandLine");
						String name = processResult.getProperty("Name");
						
						Stats.ProcessStatistic p = getProcessByID(processList,ID);
						if (p != null)
						{
							p.name = name;
							
							if (name != null && commandLineWithArgs != null && commandLineWithArgs.length() > 0)
							{
								//Extract real process path and cmdline arguments
								if (commandLineWithArgs.startsWith("\""))
								{
									// A quoted command line keeps the text inside the first pair
									// of quotes. For example, "\"C:\\Program Files\\app.exe\" -x"
									// gives C:\Program Files\app.exe. If there is no closing
									// quote, substring throws and only this row is skipped.
									p.cmdLineNoArgs = commandLineWithArgs.substring(1,commandLineWithArgs.indexOf('\"', 1));
								} else {
									// An unquoted command line is cut right after the last
									// case-insensitive occurrence of the process name. For
									// example, name app.exe with "C:\tools\app.exe -v" gives
									// C:\tools\app.exe.
									int indexOfProcessName = commandLineWithArgs.toLowerCase().lastIndexOf(name.toLowerCase());
									
									if (indexOfProcessName == -1)
										p.cmdLineNoArgs = commandLineWithArgs;
									else
										p.cmdLineNoArgs = commandLineWithArgs.substring(0, indexOfProcessName + name.length());
								}
							}
							else if (commandLineWithArgs != null)
								p.cmdLineNoArgs = commandLineWithArgs;
							else
								//No command line known, fall back to the name
								p.cmdLineNoArgs = p.name;
								
							// cmdLineArgs holds the whole command line, path included. It falls
							// back to the name when the command line is empty or missing.
							if (commandLineWithArgs != null && commandLineWithArgs.length() > 0)
								p.cmdLineArgs = commandLineWithArgs;
							else
								p.cmdLineArgs = p.name;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} else
				System.out.println("[WindowsStats] Quering process stats (2) failed (no results returned)");
			
			// The first raw sample is stored per id, so the delayed sample can be subtracted from
			// it.
			if (rets[5] != null && rets[5].hasProperties())
			{
				Properties[] processResults = rets[5].getProperties();
				
				for(Properties processResult : processResults) {
					try {
						String ID = processResult.getProperty("IDProcess");
						long percentProcessorTime = Long.parseLong(processResult.getProperty("PercentProcessorTime"));
						long timestamp = Long.parseLong(processResult.getProperty("Timestamp_Sys100NS"));
						
						ProcessorTimeContainer cont = new ProcessorTimeContainer();
						cont.timestamp = timestamp;
						cont.processorTime = percentProcessorTime;
						
						processToTimestampMap.put(ID, cont);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} else
				System.out.println("[WindowsStats] Quering process stats (3) failed (no results returned)");
			
			// First we do 1 round of our load command, and then, 1 second later we use the timestamps and load to get the CPU
			if (dels[0] != null && dels[0].hasProperties())
			{
				Properties[] processResults = dels[0].getProperties();
				
				for(Properties processResult : processResults) {
					try {
						String ID = processResult.getProperty("IDProcess");
						
						long processorTime = Long.parseLong(processResult.getProperty("PercentProcessorTime"));
					
						long timestamp = Long.parseLong(processResult.getProperty("Timestamp_Sys100NS"));
						
						ProcessorTimeContainer previous = processToTimestampMap.get(ID);
						Stats.ProcessStatistic p = getProcessByID(processList,ID);
						
						if (previous != null && p != null)
						{
							// Both counters are in 100 ns units, so the ratio of their deltas is
							// the busy fraction. For example, 5,000,000 / 10,000,000 × 100 = 50. A
							// zero timestamp delta throws ArithmeticException, and that process
							// keeps its default value.
							timestamp -= previous.timestamp;
							processorTime -= previous.processorTime;
		  
							long cpu = 100 * processorTime / timestamp;
		  
							p.cpuPercentage = (int) cpu;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} else
				System.out.println("[WindowsStats] Quering delayed process stats failed (no results returned)");
	  
			// Published only after all three passes have filled names, command lines and CPU
			// values.
			processStatistics = processList.toArray(new Stats.ProcessStatistic[0]);
			
			// WIFI STATISTICS
			String wlan = nonwmicrets[0];
			
			try {
				// Finds the first '%' and steps back two colons, so the substring runs from after
				// the colon of the line before the percentage up to the '%'. For example, "rate
				// (Mbps) : 144.4 ... Signal : 90" gives 144.4 Mbps and 90.
				int last = wlan.indexOf('%');
				int first = wlan.lastIndexOf(':', last);
				first = wlan.lastIndexOf(':',first-1);
				
				// When no '%' exists, last is −1 and nothing is parsed, so the previous Wi-Fi
				// values remain.
				if (last >= 0) {
					wlan = wlan.substring(first+1,last);
					System.out.println(wlan);
					
					CharStack cs  = new CharStack(wlan);
					//ASSUME EN, otherwise have to implement a list of conditions.
					cs.popWhitespace();
					wifiMbit = cs.popNumber();
					cs.popUntil(":");
					cs.pop();
					cs.popWhitespace();
					wifiPercentage = cs.popNumber();
				}
			} catch (Exception x) {
				System.out.println("[WindowsStats] Quering WLAN stats failed ("+x.getMessage()+")");
			}
			
			
			// BATTERY POWER
			batteryPercentage = 0;
	
			try {
				if (rets[7] != null && rets[7].hasProperties())
				{
					String result = WMIUtils.getOnlyValue(rets[7]);
					batteryPercentage = Integer.parseInt(result.trim());
				} else
					System.out.println("[WindowsStats] Quering battery stats failed (no results returned)");
			} catch (Exception e) {
				//Fail silently, battery info is optional
			}
		}
	}
	
	
	/**
	 * Always attempts both taskkill /F and wmic terminate, whether or not the first succeeds, and
	 * always returns null.
	 */
	@Override
	public String killProcess(String pid)
	{
		//First try taskkill, then fall back to wmic
		
		try {
			// Errors are swallowed so the wmic attempt still runs.
			RunCommandGetOutput.runCommandGetOutput(new String[] { "taskkill.exe", "/F", "/PID", pid });
		} catch (Throwable e) {
		}
		
		try {
			// The pid goes unchanged into the wmic where clause.
			String command = "/interactive:off process where ProcessId=\""+pid+"\" call terminate";
			Process p = WmicUtil.launchWmicCommand(command);
			OutputStream out = p.getOutputStream();
			//answer any confirmation prompts
			out.write(("yyyyyyyy\r\n"+"yyyyyy\r\n").getBytes());
			out.flush();
			
			// The streams are closed without reading output or waiting for the process, so the
			// outcome is not observed.
			p.getInputStream().close();
			p.getErrorStream().close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * −1 is the sentinel that getListeningApplication treats as "every port".
	 */
	public static Stats.LocalPort[] getListeningApplications()
	{
		return getListeningApplication(-1);
	}
	/**
	 * Each netstat row is split into columns: protocol first, local address second, pid last. TCP
	 * rows count only when LISTENING, while every UDP row counts. Rows that fail to parse are
	 * logged and skipped.
	 */
	public static Stats.LocalPort[] getListeningApplication(int port)
	{
		//Regular TCP or UDP combined.
		String[] output = RunCommandGetOutput.runCommandGetOutput(new String[] { "netstat", "-aon" });
		
		String stdout = output[0];
		
		String[] lines = stdout.split("\n");
		
		ArrayList<Stats.LocalPort> results = new ArrayList<Stats.LocalPort>();
		
		for(String line : lines)
		{
			if (line.contains("UDP") || line.contains("TCP"))
			{
				ArrayList<String> chunks = StringChunker.chunk(line, false, true);
				
				try { 
					Stats.LocalPort result = new Stats.LocalPort();
					
					String protocol = chunks.get(0);
					if (protocol.equalsIgnoreCase("TCP"))
					{
						result.tcp = true;
						
						if (!line.contains("LISTENING"))
							continue;
							
					}
					else if (protocol.equalsIgnoreCase("UDP"))
						result.udp = true;
	
					String local = chunks.get(1);
					result.pid = Integer.parseInt(chunks.get(chunks.size()-1));
					
					// Splits at the last ':', so the IPv6 address "[::]:135" gives ip "[::]" and
					// port 135.
					result.ip = local.substring(0, local.lastIndexOf(':'));
					
					local = local.substring(local.lastIndexOf(':')+1);
					result.port = Integer.parseInt(local);
					
					if (port == -1 || result.port == port)
						results.add(result);
					
				} catch (Exception x) {
					System.out.println("[WindowsStats] Ignored: "+ line);
				}
			}
		}
		
		return results.toArray(new Stats.LocalPort[0]);
	}
	
	/**
	 * Unlike getListeningApplication, no LISTENING filter is applied, so any row whose local port
	 * matches triggers a kill. A pid that appears on several rows is killed once per row, and
	 * header lines fail to parse and are logged as ignored.
	 */
	@Override
	public void killProcessListeningOn(int port, boolean tcp, boolean udp)
	{
		String[] output = RunCommandGetOutput.runCommandGetOutput(new String[] { "netstat", "-aon" });
		
		String stdout = output[0];
		
		String[] lines = stdout.split("\n");
		
		for(String line : lines)
		{
			ArrayList<String> chunks = StringChunker.chunk(line, false, true);
			try {
				String protocol = chunks.get(0);
				String local = chunks.get(1);
				String pid = chunks.get(chunks.size()-1);
				
				System.out.println(line);
				System.out.println(pid + " - (" + protocol + ") "+local);
		
				local = local.substring(local.lastIndexOf(':')+1);
				int lport = Integer.parseInt(local);
				
				boolean mustKill = false;
				
				// The tcp and udp flags choose which protocols may match. Passing both false kills
				// nothing.
				if (tcp && protocol.equalsIgnoreCase("tcp") && lport == port)
					mustKill = true;
				if (udp && protocol.equalsIgnoreCase("udp") && lport == port)
					mustKill = true;
				
				if (mustKill)
				{
					System.out.println("[WindowsStats] Killing process "+pid);
					killProcess(pid);
				}
			}
			catch (Exception x) {
				System.out.println("[WindowsStats] Ignored: "+ line);
			}
		}
	}
	
	/**
	 * A worked run of the disk formula from update. It prints a total of 20477.0 MB, used
	 * 16551772160 bytes ((20477 − 4692) × 1048576) and free 4919918592 bytes.
	 */
	public static void main(String[] args)
	{
		int freeMegabytes = 4692;
		double percentFreeSpace = 4692;
		double percentFreeSpaceBase = 20477;
		
		//freemegabytes/TOTAL = percentFreeSpace/percentFreeSpaceBase
		//TOTAL = (freemegabytes * (percentFreeSpaceBase/percentFreeSpace))
		
		double totalMB = freeMegabytes * (percentFreeSpaceBase/percentFreeSpace);
		
		System.out.println(totalMB);
		
		long freeBytes = freeMegabytes * 1024L * 1024L;
		long usedBytes = (long)(totalMB * 1024.0 * 1024.0 - freeBytes);

		System.out.println(usedBytes);
		System.out.println(freeBytes);
	}
}
