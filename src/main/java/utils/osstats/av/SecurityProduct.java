/*
 * Detects antivirus and firewall products on the running machine and reports each one as a
 * SecurityProduct with a name, a firewall flag and active and up-to-date states. getAVProducts
 * first matches running processes against pattern lists that the static block registers per OS. On
 * Windows it also matches services from a WMI query, and each distinct product found is reported
 * as active and assumed up to date. On macOS it adds the application firewall state. When no
 * active, up-to-date antivirus or no firewall coverage is seen, Windows Security Center is queried
 * through wmic and decoded by process, with netsh output as the last firewall source.
 */
package utils.osstats.av;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import valriza.winutils.WmiOp;

import utils.osstats.LinuxStats;
import utils.osstats.MacOSStats;
import utils.osstats.Stats;
import utils.osstats.WindowsStats;
import utils.osstats.winutils.WmicRows;
import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.ostools.win32.OSWin;
import utils.string.CharStack;
import utils.string.SimpleRegex;

/**
 * Instances are built only by this class's static methods, which assign the private fields
 * directly; callers read them through the getters.
 */
public class SecurityProduct {
	// Windows / MacOS only really; there is no Linux product list.
	
	private static String[] ons = new String[] { "ON","ACTIF","EIN","ACTIVAR" };
	/**
	 * Words that netsh advfirewall may print for a profile that is off, compared
	 * case-insensitively; a single match marks Windows Firewall inactive.
	 */
	private static String[] offs = new String[] { "OFF","INACTIF","AUS","DESACTIVAR" };
	
	/**
	 * When true, every inspected process and service is printed, not only the matching ones.
	 */
	private static boolean DEBUG_SHOW_PROCS_SERVICES = false;
	
	private String name = "Unknown";
	private boolean isFirewall = false; //else Antivirus/Antispyware
	/**
	 * Copied from AvProduct.hasFirewall for products found by process or service match; process()
	 * never sets it, so Security Center rows rely on isFirewall alone.
	 */
	private boolean avHasFirewall = false; // true if firewall can be deducted from AV
	private boolean active = false;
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
	
	public boolean hasFirewall() {
		return avHasFirewall || isFirewall;
	}
	
	public String getName() {
		return name;
	}
	
	// SecurityCenter2 productState, bits counted from 1:
	// bit 5 clear means up to date, bit 13 set means on-access scanning is on.
	private static int checkBit(int state, int bit) {		
		// Bits are counted from 1, so bit 5 is shifted by 4 and bit 13 by 12. For state 0x61100:
		// 0x61100 >> 4 = 0x6110, whose low bit is 0, so the product is up to date. 0x61100 >> 12 = 0x61,
		// whose low bit is 1, so it is active.
		int one = state >> (bit-1);
		// Masking keeps only the shifted bit, so the result is always 0 or 1.
		one &= 1;
		return one;
	}

	/**
	 * True when the 0x10 bit of productState is clear; for 0x61110 that bit is set, so the product
	 * is reported as out of date.
	 */
	public static boolean checkUpToDate(int state) {		
		int one = checkBit(state, 5);
		return (0 == one);
	}

	/**
	 * True when the 0x1000 bit is set; for 0x60100 it is clear, so on-access scanning is reported
	 * as off.
	 */
	public static boolean checkOnAccessScanning(int state) {		
		int one = checkBit(state, 13);
		return (1 == one);
	}
	
	@Override
	public String toString() {
		// Produces text such as "(AV) Norton recent active" or "(Firewall) Windows Firewall old
		// inactive".
		StringBuilder sb = new StringBuilder();
		if(isFirewall)
			sb.append("(Firewall) ");
		else
			sb.append("(AV) ");
		
		sb.append(name);
		
		sb.append(" ").append(upToDate?"recent":"old");
		sb.append(" ").append(active?"active":"inactive");
		
		return sb.toString();
	}
    
	/**
	 * Turns each row map from a wmic Security Center query into one SecurityProduct appended to
	 * secs, with the caller choosing whether rows are firewalls. Rows are not de-duplicated, so a
	 * product listed in two queried classes is added twice.
	 */
	private static void process(ArrayList<HashMap<String, String>> data, ArrayList<SecurityProduct> secs, boolean isFirewall) {
		for(HashMap<String, String> product : data) {
			SecurityProduct winsec = new SecurityProduct();
			winsec.isFirewall = isFirewall;
			
			winsec.name = product.get("displayName");
			
			if(OSWin.isWindowsVistaOrAbove()) {
				// wmic prints productState in decimal, so "397568" parses to 0x61100; a missing or
				// non-numeric value makes Integer.parseInt throw NumberFormatException out of
				// getAVProducts.
				int productStateInt = Integer.parseInt(product.get("productState"));
				
				winsec.upToDate = checkUpToDate(productStateInt);
				winsec.active = checkOnAccessScanning(productStateInt);
				
				System.out.println("[SecProd] Name:" + winsec.name + " = " + Integer.toHexString(productStateInt) + " (active:" + winsec.active + " / upToDate:" + winsec.upToDate + ")");
			} else {
				// Pre-Vista SecurityCenter exposes separate text columns instead of a packed
				// state, so each column is trimmed and compared to "true".
				winsec.upToDate = product.get("productUptoDate").trim().equalsIgnoreCase("true");
				winsec.active = product.get("onAccessScanningEnabled").trim().equalsIgnoreCase("true");
				System.out.println("[SecProd] Name:" + winsec.name + " (active:" + winsec.active + " / upToDate:" + winsec.upToDate + ")");
			}			
			
			secs.add(winsec);
		}
	}
	
	/**
	 * One known product with its match patterns: procs are tested against a process's name and its
	 * command-line file name, services against a service's Name and DisplayName. Each pattern
	 * string goes through SimpleRegex.simpleToPattern and must match the whole string.
	 */
	static class AvProduct {
		String name;
		ArrayList<String> procs = new ArrayList<String>();
		ArrayList<String> services = new ArrayList<String>();
		boolean hasFirewall = false;
				
		public AvProduct(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Products are tested in the order they are appended here; linuxAvs receives no entries, so
	 * the Linux process scan finds nothing.
	 */
	private static ArrayList<AvProduct> osxAvs = new ArrayList<AvProduct>();
	private static ArrayList<AvProduct> winAvs = new ArrayList<AvProduct>();
	private static ArrayList<AvProduct> linuxAvs = new ArrayList<AvProduct>();
	
	static {		
		// Windows products: process and service name patterns
		AvProduct avast = newWinAV("Avast");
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
		
		AvProduct sentinelOne = newWinAV("SentinelOne");
		sentinelOne.procs.add("AgentUI.exe");
		sentinelOne.services.add("sentinelagent");
		
		AvProduct bdef = newWinAV("BitDefender");
		bdef.procs.add("ProductAgentService*");
		bdef.procs.add("epag.exe");
		bdef.services.add("ProductAgentService");		
		bdef.services.add("Bitdefender Product Agent Service");
		bdef.services.add("Bitdefender Endpoint Agent");
		
		AvProduct comodo = newWinAV("Comodo AV");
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
		mcafee.services.add("McMPFSvc"); // McAfee Personal Firewall Service 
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
		sophos.services.add("swi_service");
		sophos.services.add("Sophos Web Intelligence Service");
		sophos.services.add("swi_service");
		sophos.services.add("Sophos Web Intelligence Service");
		sophos.services.add("swi_update_64");
		sophos.services.add("Sophos Web Intelligence Update");
		sophos.services.add("Sophos Web Control Service");
		sophos.services.add("sophossps"); // Sophos System Protection Service
		
		AvProduct norton = newWinAV("Norton");
		norton.procs.add("NS.exe");
		norton.services.add("NS");
		norton.services.add("Norton Security*");
		// Norton is the only product marked this way, so a running Norton counts as firewall
		// coverage and skips every firewall lookup in getAVProducts.
		norton.hasFirewall = true;
		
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
		
		AvProduct defender = newWinAV("Windows Defender");		
		defender.services.add("WinDefend"); // Windows Defender Service
		defender.services.add("Windows Defender"); // Windows Defender Service
		
		// macOS products: process name patterns only
		AvProduct avast1 = newOsxAV("Avast");
		// macOS entries carry only process patterns because the service query runs on Windows
		// alone.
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
	 * Registers the product in the macOS list and returns it so the caller can fill in its
	 * patterns.
	 */
	static private  AvProduct newOsxAV(String name) {
		AvProduct av = new AvProduct(name);
		osxAvs.add(av);
		return av;
	}
	
	/**
	 * Registers the product in the Windows list and returns it so the caller can fill in its
	 * patterns.
	 */
	static private  AvProduct newWinAV(String name) {
		AvProduct av = new AvProduct(name);
		winAvs.add(av);
		return av;
	}
	
	/**
	 * Builds a fresh list on each call: pattern matches first, then the macOS firewall, then
	 * Security Center rows when no active, up-to-date AV is present, then firewall sources when
	 * none covers the firewall. Each later step checks the entries added so far, so the order of
	 * steps decides which sources are queried.
	 */
	public static ArrayList<SecurityProduct> getAVProducts() {
		ArrayList<SecurityProduct> secs = new ArrayList<SecurityProduct>();
				
		Stats stats;
		ArrayList<AvProduct> avs;
		// On any other OS both stay null and pattern scanning is skipped; avs is assigned once in
		// each branch, which keeps it effectively final for the WMI lambda below.
		if(OS.isMacOS()) {
			stats = new MacOSStats();
			avs = osxAvs;
		} else if(OS.isWindows()) {
			stats = new WindowsStats();
			avs = winAvs;
		} else if(OS.isLinux()) {
			stats = new LinuxStats();
			avs = linuxAvs;
		} else {
			stats = null;
			avs = null;
		}
				
		ArrayList<AvProduct> found = new ArrayList<AvProduct>();
		
		if(stats != null) {
			stats.update();
			Stats.ProcessStatistic[] procs = stats.getProcessStatistics();
			for(Stats.ProcessStatistic stat : procs) {
				if(DEBUG_SHOW_PROCS_SERVICES)
					System.out.println("[SecProd] Process " + stat.name + " : " + stat.cmdLineNoArgs);
				String cmd = stat.cmdLineNoArgs;
				if(cmd != null) {
					// Keeps only the part after the last '/', so "/usr/sbin/clamd" becomes
					// "clamd"; with no '/', lastIndexOf gives -1 and the whole string is kept, and
					// backslash paths are not split.
					cmd = cmd.substring(cmd.lastIndexOf('/')+1);
				
					for(AvProduct av : avs) {
						boolean add = false;
						for(String procMatch : av.procs) {
							Pattern p = SimpleRegex.simpleToPattern(procMatch, false);
							// The process name is tried before the trimmed command; either match
							// sets add and leaves the pattern loop, so one process logs at most
							// once per product.
							if(p.matcher(stat.name).matches()) {
								System.out.println("[SecProd] Process match " + stat.name + " : " + cmd + " (" + av + ")");
								add = true;
							} else if(p.matcher(cmd).matches()) {
								System.out.println("[SecProd] Process match " + stat.name + " : " + cmd + " (" + av + ")");
								add = true;
							}
							if(add)
								break;
						}
						// Several processes of one product would otherwise add it repeatedly.
						if(add && !found.contains(av))
							found.add(av);
					}
				}
			}
		}
		
		if(OS.isWindows()) {			
			// Called once per service row; windowsSecurityProcessing appends to the same found
			// list, so service matches add to the process matches.
			WmiOp.queryAndProcessWMI("select Name,DisplayName,Started from Win32_Service", prop -> {
				windowsSecurityProcessing(prop, avs, found);
			});			
		}
		
		// Keyed by product name, so each name yields exactly one SecurityProduct even if several
		// found entries share it.
		HashMap<String, String> done = new HashMap<String,String>(); 
		for(AvProduct av : found) {
			if(!done.containsKey(av.name)) {
				SecurityProduct sp = new SecurityProduct();
				sp.name = av.name; 
				// A match means the product was seen running or started, so it is marked active;
				// no update information is available from processes.
				sp.active = true;
				sp.upToDate = true; // not known, assumed
				sp.isFirewall = false;
				sp.avHasFirewall = av.hasFirewall;
				secs.add(sp);
				done.put(av.name, av.name);
			}
		}
				
		if(OS.isMacOS()) {
			// OS X application firewall globalstate: 0 is off, 1 and 2 are on
			String result = RunCommandGetOutput.runCommandGetOutput(new String[] {"defaults","read","/Library/Preferences/com.apple.alf","globalstate"})[0].trim();
			System.out.println(result);
			int state = Integer.parseInt(result);
			SecurityProduct sp = new SecurityProduct();
			// globalstate 1 or 2 gives active, 0 gives inactive.
			sp.name = "MacOS X Firewall"; sp.active = (state > 0); sp.upToDate = true; sp.isFirewall = true;
			secs.add(sp);
		}
		
		
		// Any product found by pattern is active and up to date, so Security Center is queried
		// only when no product matched or only firewall entries are present.
		boolean haveAV = false;
		for(SecurityProduct sec : secs) {
			if(sec.isActive() && sec.isUpToDate() && !sec.isFirewall())
				haveAV = true; 
		}
			
		if(!haveAV) {
			if(OSWin.isWindowsVistaOrAbove()) {
				// Windows Vista onwards has SecurityCenter2
				String[] fwOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {  "/namespace:\\\\root\\SecurityCenter2" ,  "PATH",  "AntiVirusProduct",  "get" });
				String[] asOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {  "/namespace:\\\\root\\SecurityCenter2" ,  "PATH",  "AntiSpywareProduct",  "get" });
				
				WmicRows fwRows = new WmicRows(fwOutput[0]);
				WmicRows asRows = new WmicRows(asOutput[0]);
				
				process(fwRows.toHashMap(), secs, false);
				process(asRows.toHashMap(), secs, false);
			} else if(OS.isWindows()) {
				// Older Windows: SecurityCenter, only AV
				String[] fwOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {  "/namespace:\\\\root\\SecurityCenter" ,  "PATH",  "AntiVirusProduct",  "get" }); 
				WmicRows fwRows = new WmicRows(fwOutput[0]);
				process(fwRows.toHashMap(), secs, false);
			}
		}
		
		// An AV with avHasFirewall counts as firewall coverage here, but only when it is also
		// active and up to date.
		boolean haveFirewall = false;
		for(SecurityProduct sec : secs) {
			if(sec.isActive() && sec.isUpToDate() && (sec.isFirewall() || sec.hasFirewall())) {
				haveFirewall = true; 
			}
		}
			
		if(!haveFirewall) {
			if(OSWin.isWindowsVistaOrAbove()) {
				// Windows Vista onwards has SecurityCenter2
				String[] fwOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {  "/namespace:\\\\root\\SecurityCenter2" ,  "PATH",  "FirewallProduct",  "get" });				
				
				WmicRows fwRows = new WmicRows(fwOutput[0]);
				
				process(fwRows.toHashMap(), secs, true);
				
				// Re-checked after the Security Center firewall rows are added, so netsh is run
				// only when those rows still give no active, up-to-date firewall.
				for(SecurityProduct sec : secs) {
					if(sec.isActive() && sec.isUpToDate() && (sec.isFirewall() || sec.hasFirewall())) {
						haveFirewall = true; 
					}
				}

				if(!haveFirewall) {				
					// Fall back to the Windows Firewall state reported by netsh advfirewall
					RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] { "cmd.exe","/c","netsh","advfirewall","show","all","State" });
					if(response != null && response.stdout != null) {
						SecurityProduct winsec = new SecurityProduct();
						winsec.isFirewall = true;
						winsec.name = "Windows Firewall";
						winsec.upToDate = true;
						
						// inactive if any profile reports an "off" state
						CharStack stack = new CharStack(response.stdout);
						// Each pass skips to the next "State" label and reads the word after it,
						// one per firewall profile; e.g. "State ON" for all three profiles keeps
						// it active, while one "State OFF" makes it inactive.
						stack.popUntil("State");
						boolean active = true;
						while(!stack.isEmpty()) {
							stack.popWhitespace();
							String state = stack.popText(true);
							for(String off : offs)
								if(state.equalsIgnoreCase(off))
									active = false;
							stack.popUntil("State");
						}
						
						winsec.active = active;
						
						secs.add(winsec);
					}
				}
			} else if(OS.isWindows()) {
				// Older Windows: SecurityCenter
				String[] fwOutput = WmicUtil.launchWmicCommandGetOutput(new String[] {  "/namespace:\\\\root\\SecurityCenter" ,  "PATH",  "FirewallProduct",  "get" });				
				
				WmicRows fwRows = new WmicRows(fwOutput[0]);
				
				process(fwRows.toHashMap(), secs, true);
				
				for(SecurityProduct sec : secs) {
					if(sec.isActive() && sec.isUpToDate() && (sec.isFirewall() || sec.hasFirewall())) {
						haveFirewall = true; 
					}
				}

				if(!haveFirewall) {				
					// Windows firewall
					RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] { "cmd.exe","/c","netsh","firewall","show","state" });
					if(response != null && response.stdout != null) {
						CharStack stack = new CharStack(response.stdout);
						// Reads the first word after the '=' that follows the "Operational Mode"
						// label; for "Operational Mode = Enable" the firewall is active, and any
						// other word such as "Disable" makes it inactive.
						stack.popUntil("Operational Mode");
						stack.popUntil('=', false);
						stack.popWhitespace();
						String text = stack.popText(true);
						
						SecurityProduct winsec = new SecurityProduct();
						winsec.isFirewall = true;
						winsec.name = "Windows Firewall";
						winsec.upToDate = true;
						
						if(text.equalsIgnoreCase("Enable")) {
							winsec.active = true;
						} else {
							winsec.active = false;
						}
						
						secs.add(winsec);						
					}
				}
			}
		}
	
		
		return secs;
	}

	/**
	 * Handles one Win32_Service row from the WMI query, appending to found each product whose
	 * service pattern matches a started service. A matching service that is not started is logged
	 * but adds nothing.
	 */
	private static void windowsSecurityProcessing(Properties prop, ArrayList<AvProduct> avs,
			ArrayList<AvProduct> found) {		
		String name = prop.getProperty("Name");
		String display = prop.getProperty("DisplayName");
		
		String startstr = prop.getProperty("Started");
		boolean started = false;
		if(startstr != null) {
			startstr = startstr.trim();
			// Started may be reported as "true" or "-1"
			started = startstr.equalsIgnoreCase("true") || startstr.equals("-1");
		}
		
		if(DEBUG_SHOW_PROCS_SERVICES)
			System.out.println("[SecProd] Service " + name + " : " + display);
		
		for(AvProduct av : avs) {
			boolean add = false;
			for(String procMatch : av.services) {
				Pattern p = SimpleRegex.simpleToPattern(procMatch, false);
				// The service Name is tried before its DisplayName; for example the row with Name
				// "WinDefend" matches the Windows Defender pattern "WinDefend" directly.
				if(p.matcher(name).matches()) {
					System.out.println("[SecProd] Service match " + name + " : " + procMatch + " (" + av + ", started:" + started + ")");
					if(started)
						add = true;
				} else if(p.matcher(display).matches()) {
					System.out.println("[SecProd] Service match " + display + " : " + procMatch + " (" + av + ", started:" + started + ")");
					if(started)
						add = true;
				}
				if(add)
					break;
			}
			// found also holds process matches, so contains keeps a product found both ways from
			// appearing twice.
			if(add && !found.contains(av))
				found.add(av);
		}
	}
}
