/*
 * Detects antivirus, antispyware and firewall products on the running machine and reports each as
 * a SecurityProduct with a name, a firewall flag, an on-access (active) flag and an up-to-date
 * flag. getAVProducts picks a process-statistics source and a static signature table for the
 * current OS, then matches running processes by name or path-less command against each entry's
 * wildcard patterns. On Windows it also matches started services from a WMI query. Every matched
 * entry is reported once as active and up to date. On macOS the application firewall state is
 * added. Only when no active non-firewall product exists does Windows fall back to Security Center
 * queries through wmic, then to netsh for the firewall.
 */
package utils.osstats.av;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import utils.osstats.LinuxStats;
import utils.osstats.MacOSStats;
import utils.osstats.Stats;
import utils.osstats.WindowsStats;
import utils.osstats.winutils.WMIProvider;
import utils.osstats.winutils.WMIRegistry;
import utils.osstats.winutils.WMIResults;
import utils.osstats.winutils.WmicRows;
import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.string.SimpleRegex;

/**
 * Get a list of different AV products installed and running on this system.
 * 
 * Checks these sources:
 * 1) running processes
 * 2) running services (Windows only)
 * 3) OS X: check if firewall enabled
 * 4) if none active (and OS is Windows Vista or above) query SecurityCenter2, then netsh advfirewall
 * 5) if none active (and OS is an older Windows) query SecurityCenter, then netsh firewall
 */
public class SecurityProduct
{
	/**
	 * WMI namespaces of the Windows Security Center
	 */
	private final static String NS_SEC1 = "/namespace:\\\\root\\SecurityCenter",
	NS_SEC2 = "/namespace:\\\\root\\SecurityCenter2";
	
	/**
	 * For debugging on Windows/Services
	 */
	private static boolean DEBUG_SHOW_PROCS_SERVICES = false;
	
	private String name = "Unknown";
	/**
	 * Firewall entries are ignored when getAVProducts decides whether any active antivirus was
	 * found.
	 */
	private boolean isFirewall = false;
	//active = on-access protection
	private boolean active = false;
	/**
	 * Process and service matches set this to true without any check; only Security Center data
	 * can make it false.
	 */
	private boolean upToDate = false;
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isUpToDate() {
		return upToDate;
	}
	
	public boolean isFirewall() {
		return isFirewall;
	}
	
	public String getName() {
		return name;
	}
	
	//bit is 1-based
	private static int checkBit(int state, int bit) {
		// Shift binds looser than addition, so this is state >> (bit - 1) masked to one bit; e.g.
		// bit 13 of 0x61000 gives 0x61000 >> 12 = 0x61, and 0x61 & 1 = 1.
		return 1 & (state >> -1 + bit);
	}		
	
	/**
	 * Example: state 0x61010 has low byte 0x10, so the product is reported as old.
	 */
	private static boolean checkUpToDate(int state) {
		// Up to date means the low byte (definitions status) is zero; any other value reports the
		// product as old.
		return 0 == (state & 0xFF);
	}
	
	/**
	 * Bit 13 (1-based) is mask 0x1000; 0x61000 has it set and counts as active, 0x60110 does not.
	 */
	private static boolean checkOnAccessScanning(int state) {
		return 1 == checkBit(state, 13);
	}
	
	/**
	 * Prints the products found, then decodes a sample state: 0x60110 has bit 13 clear and low
	 * byte 0x10, so it prints Active false and Up to date false.
	 */
	public static void main(String args[]) throws Exception {
		ArrayList<SecurityProduct> list = getAVProducts();
		for (SecurityProduct sec : list) {
			System.out.println(sec);
		}
		
		//a quick test for state bitmaps on windows
		int state = 0x60110;
		System.out.println("State");
		System.out.println("Active: " + checkOnAccessScanning(state) + " (on-access scanning)");
		System.out.println("Up to date: " + checkUpToDate(state));
	}
	
	@Override
	public String toString() {
		// Produces text such as "(AV) Avast recent active" or "(Firewall) Windows Firewall recent
		// inactive".
		StringBuilder sb = new StringBuilder();
		if (isFirewall) sb.append("(Firewall) ");
		else sb.append("(AV) ");
		sb.append(name);
		sb.append(" ").append(upToDate ? "recent" : "old");
		sb.append(" ").append(active ? "active" : "inactive");
		return sb.toString();
	}
	
	/**
	 * Turns Security Center rows, each a map from column name to value, into SecurityProduct
	 * entries appended to secs, all flagged with the given firewall flag. Vista and later read the
	 * decimal productState bitmap; older Windows read separate true/false columns.
	 */
	private static void process(ArrayList<HashMap<String,String>> data, ArrayList<SecurityProduct> secs, boolean isFirewall) {
		for (HashMap<String,String> product : data)
		{
			SecurityProduct winsec = new SecurityProduct();
			winsec.isFirewall = isFirewall;
			winsec.name = product.get("displayName");
			if (OS.isWindowsVistaOrAbove()) //starting with Windows Vista (SecurityCenter2), the states changed:
			{						
				// A missing or non-numeric productState makes parseInt throw
				// NumberFormatException, which aborts the whole lookup.
				int state = Integer.parseInt(product.get("productState"));						
				winsec.upToDate = checkUpToDate(state);
				winsec.active = checkOnAccessScanning(state);
				System.out.println("[SecProd] Name:"+winsec.name+" = " + Integer.toHexString(state)+" (active:"+winsec.active + " / upToDate:"+winsec.upToDate+")");
			}
			else {
				// A missing column gives null here and trim() throws, so both columns must be
				// present in every row.
				winsec.upToDate = product.get("productUptoDate").trim().equalsIgnoreCase("true");
				winsec.active = product.get("onAccessScanningEnabled").trim().equalsIgnoreCase("true");
						
				System.out.println("[SecProd] Name:"+winsec.name+" (active:"+winsec.active + " / upToDate:"+winsec.upToDate+")");
			}	
			
			secs.add(winsec);
		}
	}
	
	/**
	 * Dumps each row with its keys in sorted order, one "key = value" line each, and a blank line
	 * after every row.
	 */
	private static void printRows(WmicRows rows) {
		ArrayList<HashMap<String, String>> list = rows.toHashMap();
		for (HashMap<String,String> map : list) {
			String keys[] = map.keySet().toArray(new String[0]);
			Arrays.sort(keys);
			for (String key : keys) {
				String val = map.get(key);
				System.out.println(key + " = "+val);
			}
			System.out.println("");
		}
	}
	
	/**
	 * One signature: a display name plus simple wildcard patterns such as "*avastsvc*" for process
	 * names and for service names. SimpleRegex.simpleToPattern turns each pattern into a regex at
	 * match time; toString supplies the name for log lines.
	 */
	static class AvProduct {
		String name;
		ArrayList<String> procs = new ArrayList<String>(), services = new ArrayList<String>();
		
		public AvProduct(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Per-OS signature tables filled by the static block through newWinAV and newOsxAV. Table
	 * order decides the order of the reported products.
	 */
	private static ArrayList<AvProduct>
		osxAvs = new ArrayList<AvProduct>(),
		winAvs = new ArrayList<AvProduct>(),
		linuxAvs = new ArrayList<AvProduct>();
		
	static {
		//windows AVs
		AvProduct avast = newWinAV("Avast");
		// Matching uses Matcher.matches(), so each pattern is tested against the whole name; a
		// leading and trailing * lets the text appear anywhere.
		avast.procs.add("*avastsvc*");
		avast.procs.add("*aswidsagenta*");
		avast.services.add("avast! Antivirus");
		avast.services.add("avast*");
		
		AvProduct adaware = newWinAV("Ad-Aware");
		adaware.procs.add("*adawareservice*");
		adaware.services.add("*adawareantivirusservice*");
		adaware.procs.add("*ad-aware*");
		adaware.procs.add("*adaware*");
		adaware.services.add("*adaware*");
		adaware.services.add("*ad-aware*");
		
		AvProduct avg = newWinAV("AVG");
		avg.procs.add("avgsvca*");
		avg.procs.add("avguix*");
		avg.procs.add("avgsvc*");
		avg.services.add("avgsvc*");
		avg.services.add("AVG Service*");
		
		AvProduct avira = newWinAV("Avira");
		avira.procs.add("avira.servicehost*");
		avira.procs.add("avira.systray*");
		avira.services.add("avira.servicehost*");
		avira.services.add("AntiVirService*");
		avira.services.add("AntiVirSchedulerService*");
		avira.services.add("AviraUpdaterService*");
		
		AvProduct bdef = newWinAV("BitDefender");
		bdef.procs.add("ProductAgentService*");
		bdef.services.add("ProductAgentService");
		bdef.services.add("Bitdefender Product Agent Service");
		
		AvProduct comodo = newWinAV("Comodo AV");
		// Process patterns are tried against both the process name and the command without its
		// path, so an exact file name such as this can match either.
		comodo.procs.add("cis.exe");
		comodo.procs.add("cmdagent.exe");
		comodo.services.add("cmdAgent");
		comodo.services.add("COMODO Internet Security Helper Service");
		comodo.services.add("cmdvirth");
		comodo.services.add("COMODO Virtual Service Manager");
		
		AvProduct drweb = newWinAV("Dr Web");
		drweb.procs.add("dwantispam*");
		drweb.procs.add("dwengine*");
		drweb.procs.add("dwarkdaemon*");
		drweb.procs.add("dwnetfilter*");
		drweb.procs.add("dwservice*");
		drweb.services.add("DrWebAVService");
		drweb.services.add("Dr.Web Control Service");
		drweb.services.add("DrWebNetFilter");
		drweb.services.add("Dr.Web Net Filtering Service");
		drweb.services.add("DrWebEngine");
		drweb.services.add("Dr.Web Scanning Engine*");
		
		AvProduct eset = newWinAV("ESET");
		eset.procs.add("ekm.exe");
		
		eset.services.add("ekm");
		eset.services.add("ESET Service");
		
		AvProduct fprot = newWinAV("F-Prot");
		fprot.procs.add("FPAVServer*");
		fprot.services.add("FPAVServer");
		fprot.services.add("F-PROT Antivirus*");
		
		AvProduct fsec = newWinAV("F-Secure");
		fsec.procs.add("fshoster*");
		fsec.services.add("fshoster");
		fsec.services.add("F-Secure Hoster");
		fsec.services.add("fsnethoster");
		fsec.services.add("F-Secure Hoster (Restricted)");
		
		AvProduct forti = newWinAV("Fortinet");
		forti.procs.add("FCHelper64.exe");
		forti.procs.add("FortiESNAC*");
		forti.procs.add("FortiTray*");
		forti.services.add("FA_Scheduler");
		forti.services.add("FortiClient Service Scheduler");
		
		AvProduct immu = newWinAV("Immunet");
		immu.procs.add("sfc.exe");
		immu.services.add("ImmunetProtect*");
		immu.services.add("Immunet*");
		
		AvProduct kasp = newWinAV("Kaspersky");
		kasp.procs.add("kdse.exe");
		kasp.procs.add("avp.exe");
		kasp.procs.add("avpui.exe");
		kasp.procs.add("kdseui.exe");
		kasp.services.add("KSDE*");
		kasp.services.add("Kaspersky Secure Connection Service*");
		kasp.services.add("AVP*");
		kasp.services.add("Kaspersky Anti-Virus Service*");
		
		AvProduct mbam = newWinAV("Malwarebytes");
		mbam.procs.add("mbam.exe");
		mbam.procs.add("mbamservice*");
		mbam.services.add("MBAMService*");
		mbam.services.add("Malwarebytes Service*");
		mbam.services.add("*Malwarebytes*");
		
		AvProduct mcafee = newWinAV("McAfee");
		mcafee.procs.add("McCSPServiceHost.exe");
		mcafee.procs.add("McSvHost.exe");
		mcafee.procs.add("McUICnt.exe");
		mcafee.procs.add("mfefire.exe");
		mcafee.services.add("mcpltsvc");
		mcafee.services.add("McAfee Platform Services");
		mcafee.services.add("McAPExe");
		mcafee.services.add("McAfee AP Service");
		mcafee.services.add("McMPFSvc");
		mcafee.services.add("McAfee Personal Firewall Service"); //Firewall
		mcafee.services.add("HomeNetSvc");
		mcafee.services.add("McAfee Home Network");
		
		AvProduct panda = newWinAV("Panda AV");
		panda.procs.add("PSANHost.exe");
		panda.procs.add("PSUAMain.exe");
		panda.procs.add("PSUAService.exe");
		panda.services.add("PandaAgent");
		panda.services.add("Panda Devices Agent");
		panda.services.add("PSUAService");
		panda.services.add("Panda Product Service");
		panda.services.add("NanoServiceMain");
		panda.services.add("Panda Protection Service");
		
		AvProduct sophos = newWinAV("Sophos");
		sophos.procs.add("SAVAdminService.exe");
		sophos.procs.add("SavService.exe");
		sophos.procs.add("swc_service.exe");
		sophos.procs.add("swi_service.exe");
		sophos.services.add("SAVService");
		sophos.services.add("Sophos Anti-Virus");
		sophos.services.add("SAVAdminService");
		sophos.services.add("Sophos Anti-Virus status reporter");
		// This pattern and the next repeat below; a repeat is only tested again, and the first hit
		// ends the loop, so results stay the same.
		sophos.services.add("swi_service"); //Sophos Web Intelligence Service
		sophos.services.add("Sophos Web Intelligence Service");
		sophos.services.add("swi_service"); //Sophos Web Intelligence Service
		sophos.services.add("Sophos Web Intelligence Service");
		sophos.services.add("swi_update_64");
		sophos.services.add("Sophos Web Intelligence Update");
		sophos.services.add("Sophos Web Control Service");
		sophos.services.add("sophossps");
		sophos.services.add("Sophos System Protection Service");
		
		AvProduct norton = newWinAV("Norton");
		norton.procs.add("NS.exe");
		norton.services.add("NS");
		norton.services.add("Norton Security*");
		
		AvProduct spybot = newWinAV("Spybot");
		spybot.procs.add("SDUpdSvc*");
		spybot.procs.add("SDWSCSvc*");
		spybot.services.add("SDScannerService*");
		spybot.services.add("SDWSCService*");
		spybot.services.add("Spybot*");
		
		AvProduct trend = newWinAV("Trend AV");
		trend.procs.add("PtSessionAgent*");
		trend.procs.add("PtSvcHost*");
		trend.procs.add("PtWatchDog*");
		trend.services.add("Amsp");
		trend.services.add("Trend Micro Solution Platform");
		trend.services.add("Trend Micro*");
		
		AvProduct webroot = newWinAV("Webroot");
		webroot.procs.add("WRSA*");
		webroot.services.add("WRSVC");
		
		// With no process patterns, Defender can only be found by the Windows service scan.
		AvProduct defender = newWinAV("Windows Defender");
		defender.services.add("WinDefend");
		defender.services.add("Windows Defender");
		
		//MacOS AVs:
		AvProduct avast1 = newOsxAV("Avast");
		avast1.procs.add("com.avast.proxy*");
		avast1.procs.add("com.avast.helper*");
		avast1.procs.add("com.avast.AvastFileShield*");
		avast1.procs.add("*MacAvast*");
		
		AvProduct sophos1 = newOsxAV("Sophos");
		sophos1.procs.add("InterCheck*");
		sophos1.procs.add("*Sophos*");
		
		AvProduct norton1 = newOsxAV("Norton");
		norton1.procs.add("SymDaemon");
		norton1.procs.add("Norton Antivirus");
		
		AvProduct mcafee1 = newOsxAV("McAfee");
		mcafee1.procs.add("VShieldCheck*");
		mcafee1.procs.add("VShieldScan*");
		mcafee1.procs.add("VShieldUpdate*");
		
		AvProduct avira1 = newOsxAV("Avira");
		avira1.procs.add("avguard*");
		
		AvProduct vbar = newOsxAV("Virus Barrier");
		vbar.procs.add("virusbarrier*");
		
		AvProduct clam = newOsxAV("ClamXAV / ProtectMac");
		clam.procs.add("clamd");
		
		AvProduct eset1 = newOsxAV("ESET");
		eset1.procs.add("esets_ctk*");
		eset1.procs.add("esets_daemon*");
		eset1.procs.add("esets_kac*");
		eset1.procs.add("esets_mac*");
		eset1.procs.add("esets_proxy*");
		eset1.procs.add("esets_gui*");
		eset1.procs.add("esets_esy*");
	}
	
	/**
	 * Registers the new entry in its OS table and returns it so the static block can append
	 * patterns.
	 */
	private static AvProduct newOsxAV(String name) {
		AvProduct av = new AvProduct(name);
		osxAvs.add(av);
		return av;
	}
	
	private static AvProduct newWinAV(String name) {
		AvProduct av = new AvProduct(name);
		winAvs.add(av);
		return av;
	}
	
	private static AvProduct newLinuxAv(String name) {
		AvProduct av = new AvProduct(name);
		linuxAvs.add(av);
		return av;
	}
	
	/**
	 * Runs the process scan, then the Windows service scan, then turns matches into products, adds
	 * the macOS firewall, and finally uses Security Center as a fallback. Fails with a runtime
	 * exception if a firewall or Security Center value cannot be parsed.
	 */
	public static ArrayList<SecurityProduct> getAVProducts()
	{
		ArrayList<SecurityProduct> secs = new ArrayList<SecurityProduct>();
		
		Stats stats;
		ArrayList<AvProduct> avs;
		
		//pick process statistics and AV list for the current OS
		if (OS.isMacOS()) 
		{
			stats = new MacOSStats();
			avs = osxAvs;
		}
		else if (OS.isWindows()) 
		{
			stats = new WindowsStats();
			avs = winAvs;
		}
		else if (OS.isLinux()) 
		{
			stats = new LinuxStats();
			avs = linuxAvs;
		}
		else {
			// On an unrecognized OS, both the process scan and the service scan are skipped; the
			// service loop, the only other user of avs, runs only on Windows, where avs is set.
			stats = null;
			avs = null;			
		}
		
		ArrayList<AvProduct> found = new ArrayList<AvProduct>();
		
		if (stats != null) 
		{
			stats.update();
			Stats.ProcessStatistic[] procs = stats.getProcessStatistics();
			for (Stats.ProcessStatistic stat : procs) {
				if (DEBUG_SHOW_PROCS_SERVICES) System.out.println("[SecProd] Process "+stat.name+" : "+stat.cmdLineNoArgs);
				String cmd = stat.cmdLineNoArgs;						
				// Keeps the text after the last '/', e.g. "/usr/sbin/clamd" becomes "clamd"; with
				// no '/', lastIndexOf gives -1 and the whole string is kept.
				cmd = cmd.substring(cmd.lastIndexOf('/') + 1);
				
				for (AvProduct av : avs) {
					boolean add = false;
					// The labeled break stops at the first matching pattern of this entry;
					// contains() then compares by identity, since AvProduct keeps Object.equals,
					// so an entry matched by several processes is added once.
					inner: for (String procMatch : av.procs) {
						Pattern p = SimpleRegex.simpleToPattern(procMatch, false);
						
						if (p.matcher(stat.name).matches()) {
							System.out.println("[SecProd] Process match "+stat.name+" : "+cmd+ " ("+av+")");
							add = true;
						}
						else if (p.matcher(cmd).matches()) {
							System.out.println("[SecProd] Process match "+stat.name+" : "+cmd+ " ("+av+")");
							add = true;
						}
						
						if (add) break inner;
					}
					if (add && !found.contains(av)) found.add(av);
				}
			}
		}
				
		
		//sub-check: Windows service list?
		if (OS.isWindows()) 
		{			
			//query wmi list
			WMIProvider provider = WMIRegistry.getProvider();
			System.out.println("Provider: " + provider);
			if (provider != null) {
				// Each result row is read as Properties holding the Name, DisplayName and Started
				// columns.
				WMIResults data = provider.queryWMI("select Name,DisplayName,Started from Win32_Service");
				Properties props[] = data.getProperties();
				for (Properties prop : props) {
					String name = prop.getProperty("Name");
					String display = prop.getProperty("DisplayName");
					String startstr = prop.getProperty("Started");
					
					boolean started = false;
					if (startstr != null) {
						startstr = startstr.trim();
						// Both "true" and "-1" count as started; a missing Started value leaves
						// the service counted as stopped.
						started = startstr.equalsIgnoreCase("true") || startstr.equals("-1");
					}
					
					if (DEBUG_SHOW_PROCS_SERVICES) System.out.println("[SecProd] Service "+name+" : "+display);

					for (AvProduct av : avs) {
						boolean add = false;
						inner: for (String procMatch : av.services) {
							Pattern p = SimpleRegex.simpleToPattern(procMatch, false);
							if (p.matcher(name).matches()) {
								System.out.println("[SecProd] Service match "+name+" : "+procMatch+ " ("+av+", started:"+started+")");
								// A stopped service is logged but not added, and the remaining
								// patterns are still tried.
								if (started) add = true;
							}
							else if (p.matcher(display).matches()) {
								System.out.println("[SecProd] Service match "+display+" : "+procMatch+ " ("+av+", started:"+started+")");
								if (started) add = true;
							}
							if (add) break inner;
						}
						if (add && !found.contains(av)) found.add(av);
					}
					
				}
			}
		}
		
		//combine services + procs
		HashMap<String,String> done = new HashMap<String,String>();
		for (AvProduct av : found) {
			if (!done.containsKey(av.name)) {
				SecurityProduct sp = new SecurityProduct();
				sp.name = av.name;
				sp.active = true;
				sp.upToDate = true;
				sp.isFirewall = false;
				secs.add(sp);
				
				done.put(av.name, av.name);
			}
		}
		
		// Reads the macOS application firewall global state; only the value 1 counts as active,
		// and non-numeric output makes parseInt throw.
		if (OS.isMacOS()) {
			//application firewall global state
			String result = RunCommandGetOutput.runCommandGetOutput(new String[]{"defaults", "read",
					"/Library/Preferences/com.apple.alf", "globalstate"})[0].trim();
			
			System.out.println(result);
			int state = Integer.parseInt(result);
			
			SecurityProduct sp = new SecurityProduct();
			sp.name = "MacOS X Firewall";
			sp.active = state == 1;
			sp.upToDate = true;
			sp.isFirewall = true;
			secs.add(sp);
		}
		
		// Only an active non-firewall entry counts, so the macOS firewall alone does not stop the
		// fallback; on macOS and Linux the fallback adds nothing either way.
		boolean haveAV = false;
		for (SecurityProduct sec : secs) {
			if (sec.isActive() && !sec.isFirewall()) {
				if (sec.isActive()) haveAV = true;
			}
		}
		
		if (!haveAV) {	
			if (OS.isWindowsVistaOrAbove())
			{				
				//Windows Vista and above
				String[] avOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {NS_SEC2,"PATH","AntiVirusProduct","get"});
				String[] asOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {NS_SEC2,"PATH","AntiSpywareProduct","get"});
				String[] fwOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {NS_SEC2,"PATH","FirewallProduct","get"});				
				
				// Only the first element of each wmic result is parsed into rows.
				WmicRows avRows = new WmicRows(avOutput[0]);
				WmicRows asRows = new WmicRows(asOutput[0]);
				WmicRows fwRows = new WmicRows(fwOutput[0]);				
				
				process(avRows.toHashMap(), secs, false);
				process(asRows.toHashMap(), secs, false);
				process(fwRows.toHashMap(), secs, true);
								
				//netsh parsing as low fallback
				if (fwRows.getData().length == 0) {
					//still no firewall found:
					//netsh advfirewall show all State
					RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"cmd.exe", "/c", "netsh", "advfirewall", "show", "all", "State"});
					if (response != null && response.stdout != null) {
						SecurityProduct winsec = new SecurityProduct();
						winsec.isFirewall = true;
						winsec.name = "Windows Firewall";
						winsec.upToDate = true;
						// Visits each "State" label and reads the word after it; the firewall is
						// active only if every profile reads ON, e.g. ON, ON, OFF gives inactive.
						CharStack stack = new CharStack(response.stdout);							
						stack.popUntil("State");
						
						boolean active = true;
						while (!stack.isEmpty()) {
							stack.popWhitespace();
							String state = stack.popText(true);
							if (!state.equalsIgnoreCase("ON")) active = false;
							stack.popUntil("State");
						}							
						winsec.active = active;
						secs.add(winsec);
					}
				}
			}
			else if (OS.isWindows())
			{				
				//Windows XP
				String[] avOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {NS_SEC1, "PATH", "AntiVirusProduct", "get"});
				String[] fwOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {NS_SEC1, "PATH", "FirewallProduct", "get"});
								
				WmicRows avRows = new WmicRows(avOutput[0]);
				WmicRows fwRows = new WmicRows(fwOutput[0]);				
				
				process(avRows.toHashMap(), secs, false);
				process(fwRows.toHashMap(), secs, true);
								
				//netsh parsing as low fallback
				if (fwRows.getData().length == 0) {
					//still no firewall found:
					RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"cmd.exe", "/c", "netsh", "firewall", "show", "state"});
					if (response != null && response.stdout != null) {
						
						// Skips to the "Operational Mode" label, past '=' and spaces, then reads
						// one word; only "Enable" (any case) marks the firewall active.
						CharStack stack = new CharStack(response.stdout);
						stack.popUntil("Operational Mode");
						stack.popUntil('=',false);
						stack.popWhitespace();
						String text = stack.popText(true);
	
						SecurityProduct winsec = new SecurityProduct();
						winsec.isFirewall = true;
						winsec.name = "Windows Firewall";
						winsec.upToDate = true;
	
						if (text.equalsIgnoreCase("Enable"))
							winsec.active = true;
						else winsec.active = false;
	
						secs.add(winsec);
					}
				}
			}
		}
		
		
		// Order: process and service matches in table order, then the macOS firewall, then
		// Security Center entries, then any netsh firewall entry.
		return secs;		
	}
	
}
