/*
 * Keeps the server-side record of one monitored machine: its identity and names, OS and network
 * details, build versions, rolling CPU and memory samples, screen thumbnails, triggered alert IDs,
 * RDP sessions and claim keys. Most setters compare the old and new value first, store the new
 * one, then report the machine ID through MachineChange so listeners see the updated field. State
 * leaves through toMessage, a versioned field list that fromMessage must read back in exactly the
 * same order, and through toXML, which handleXMLElement reads back element by element. save and
 * load wrap the long-term message form, and legacy_save and legacy_load add Rijndael encryption
 * and atomic file writing. The alert ID list has its own lock, while the other fields are plain.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.proxy.MachineChange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TimeZone;

import dortanix.jwutils.JWWindowsOS.RDPSessionInfo;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.osstats.types.BasicInfo;
import utils.progtools.TimeConverter;
import utils.string.SafeCmp;
import utils.xml.XML14Util;

/**
 * Receives parsed XML through handleXMLElement, one element at a time, as the other half of toXML.
 */
public class MachineInfo implements TypeUtil.XMLListener{



	/**
	 * Ten zero doubles sent in place of the CPU or memory history when toMessage is not expensive,
	 * so the reader still finds a ten-value sub-message. One static instance is appended for every
	 * such call.
	 */
	private static Message EMPTY_STATS_MESSAGE = null;
	private final static Message EMPTY_MESSAGE = new Message();

	static{
		EMPTY_STATS_MESSAGE = new Message();
		for(int i=0;i<10;i++)
			EMPTY_STATS_MESSAGE.append(0.0);
	}


	/**
	 * When true, toMessage floors CPU, memory and wifi signal values, so 37.8 goes out as 37.0;
	 * toComparisonString still uses the raw values.
	 */
	private final static boolean TRUNCATE_FRACTIONS_FROM_STATS = true;


	/**
	 * Written first by toMessage. fromMessage reads each later field only when the stored number
	 * is above the version that added it, so a new field goes at the end under a higher VER with a
	 * matching check.
	 */
	public static final int VER = 21;
	/**
	 * The transient fields are written by neither toMessage nor toXML, so they start from their
	 * defaults after any reload.
	 */
	public long transientRegId;
	public long transientRegStarted;
	public int transientRegChanges;
	/**
	 * used when handling registrations. We must split the registration into two at this point, otherwise it is no longer valid.
	 */
	public boolean noLongerValidMustSplit = false;

	public int transientAlertStructureCount;
	public long transientRecoveryKeySent;
	public long transientOneClockSent;
	public long transientAssumeUpdatingUntil;
	private String notes;
	private String warnings;
	private boolean allowMonitoring = false;
	private boolean allowScripting = true;
	private long alertModtime = 0;

	/**
	 * Zero means no hash has been reported; haveAlertRegistryHash tests exactly that.
	 */
	private long alertRegHash = 0;//registration hash as reported by the service
	private long transient_lastAccessTime = 0;
	private long genstoreLastPoint = 0;//genstore last dp as reported by service

	private byte screenCount = 1;

	//need to specially handle this since it is different from other fields
	private final Object alerts_LOCK = new Object();
	/**
	 * Ordered alert IDs. asmAlertTriggered keeps them unique, but the XML reader fills the list
	 * with null slots first and then sets them by index.
	 */
	private ArrayList<String> alertsTriggered = new ArrayList<String>();



	private BasicInfo hardwareDetails;

	private byte[] loadAverages;


	public boolean hasTriggeredAlerts(){synchronized(alerts_LOCK){return alertsTriggered.size()>0;}}
	/**
	 * Returns true only when the ID was newly added. A second call for the same ID returns false,
	 * so the caller can act once per trigger.
	 */
	public boolean asmAlertTriggered(String id){
		synchronized (alerts_LOCK) {
			if(!alertsTriggered.contains(id)){
				alertsTriggered.add(id);
				return true;
			}
			return false;
		}
	}
	/**
	 * Loops because ArrayList.remove(Object) drops only the first match. Returns whether anything
	 * was removed.
	 */
	public boolean asmAlertReset(String id){
		synchronized (alerts_LOCK) {
			boolean modified = false;
			while(alertsTriggered.contains(id)){
				alertsTriggered.remove(id);
				modified = true;
			}
			return modified;
		}
	}
	public boolean isAlertTriggered(String id){
		if(alertsTriggered.size()==0) return false;
		synchronized (alerts_LOCK){
			return alertsTriggered.indexOf(id)!=-1;
		}
	}
	/**
	 * Returns a new list, so changes the caller makes to it leave the machine's alerts alone.
	 */
	public ArrayList<String> getTriggeredAlertIDs(){return new ArrayList<String>(alertsTriggered);}
	public void setDoneUdpating_Transient(){transientAssumeUpdatingUntil = 0;}
	public void setTemporarilyUpdating_Transient(){
		// Sets a deadline 60000 ms ahead. amTemporarilyUpdating_Transient is true until then, or
		// until setDoneUdpating_Transient resets it to zero.
		transientAssumeUpdatingUntil = SafeClock.currentTimeMillis()+(60000);//60 seconds for an update should be fine
	}
	public void setGenStoreLastDataPoint(long lastPoint){genstoreLastPoint = lastPoint;}

	private String domain, workgroup;//as reported by the service with its hostname, at most one set
	public String getDomain(){return domain;}
	public String getWorkgroup(){return workgroup;}
	public void setDomainAndWorkgroup(String domain, String workgroup){
		this.domain = domain;
		this.workgroup = workgroup;
	}
	/**
	 * True when the name and group the machine shows were set on the server rather than taken
	 * from the service's own configuration.
	 */
	public boolean isMachineGroupManagedByServer(){return nameCustom!=null;}
	public long getGenstoreLastPoint(){return genstoreLastPoint;}
	public boolean amTemporarilyUpdating_Transient(){
		return SafeClock.currentTimeMillis()<transientAssumeUpdatingUntil;
	}
	public void setAlertRegistryHash(long hash){alertRegHash = hash;}
	public boolean haveAlertRegistryHash(){return alertRegHash!=0;}
	public long getAlertRegistryHash(){return(alertRegHash);}
	public void setAlertModtime(long t){alertModtime = t;}
	public long getAlertModtime(){return alertModtime;}
	public long getLastSessionTime_Transient(){return transient_lastAccessTime;}
	public byte getScreenCount(){return screenCount;}
	public void setScreenCount(byte screenCount){this.screenCount = screenCount;}
	public void setLastSessionTime_Transient(long l){transient_lastAccessTime = l;}
	private String shBuild;
	private String jwBuild;
	public void setSHBuildVersion(String ver){
		// The flag is decided before assignment because the comparison needs the old value. The
		// callback fires only when MachineChange.exists() and SafeCmp.nequal reports a difference,
		// and it fires after the store so listeners read the new build.
		boolean notify = false;
		if(MachineChange.exists())
			if(SafeCmp.nequal(shBuild,ver))
				notify = true;
		shBuild=ver;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public void setJWBuildVersion(String ver){
		boolean notify = false;
		if(MachineChange.exists())
			if(SafeCmp.nequal(jwBuild,ver))
				notify = true;
		jwBuild=ver;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public String getSHBuildVersion(){return shBuild;}
	public String getJWBuildVersion(){return jwBuild;}

	/**
	 * uses raw (non-rounded) stats
	 */
	public String toComparisonString(){
		// Joins the machine's shown fields with '&' so two snapshots can be compared as strings.
		// CPU and memory appear in storage order, not oldest-first, and the last four values are
		// appended with no separator.
		StringBuffer sb = new StringBuffer();
		sb.append(nameCustom).append("&");
		sb.append(shBuild).append("&");
		sb.append(jwBuild).append("&");
		for(int i=0;i<cpuPc.length;i++){
			sb.append(cpuPc[i]).append("&");
		}
		for(int i=0;i<memPc.length;i++){
			sb.append(memPc[i]).append("&");
		}
		sb.append(disks).append("&");
		sb.append(procs).append("&");
		sb.append(smallHash).append("&");
		sb.append(bigHash).append("&");
		sb.append(consoleUser).append("&");
		sb.append(osBase).append("&");
		sb.append(osVariant).append("&");
		sb.append(is64bit).append("&");
		sb.append(osNameWithBitness).append("&");
		// A null hostname is left out entirely, while other null fields print as "null".
		if(hostname!=null) sb.append(hostname.trim()).append("&");
		for(String aLocalip : localip){
			sb.append(aLocalip).append("&");
		}
		sb.append(wanip).append("&");
		sb.append(allowMonitoring).append("&");
		sb.append(allowScripting).append("&");
		sb.append(alertModtime).append("&");
		synchronized(alerts_LOCK){
			sb.append(alertsTriggered.size()).append("&");
			for(String alert : alertsTriggered){
				sb.append(alert).append("&");
			}
		}
		sb.append(wifiMbit);
		sb.append(wifiSignalPc);
		sb.append(lastRestarted);
		sb.append(genstoreLastPoint);
		return sb.toString();
	}

	private boolean isMonitoring;
	public void setIsMonitoring(boolean b){
		// Unlike the other setters, this one reports through machineDataChanged rather than
		// machineFilterableInfoChanged.
		boolean isChanged = isMonitoring!=b;
		isMonitoring = b;
		if(MachineChange.exists())
			if(isChanged)
				MachineChange.machineDataChanged(machineID);
	}
	public boolean isMonitoring(){
		return isMonitoring;
	}
	/**
	 * Two ring buffers of ten samples each. Each pointer is the next slot to write, which is also
	 * the oldest sample once the buffer has wrapped.
	 */
	private int cpuPtr = 0;
	private double[] cpuPc = new double[10];
	private int memPtr = 0;
	private double[] memPc = new double[10];

	//wifi
	private double wifiMbit = -1;
	private double wifiSignalPc = 0;

	/**
	 * Writes at the pointer, then wraps it to 0 at the array length. After 12 calls, the pointer
	 * is 2 and slots 0 and 1 hold the 11th and 12th samples.
	 */
	public void addOsBasicStats(double cpu,double mem){
		cpuPc[cpuPtr++] = cpu;
		memPc[memPtr++] = mem;

		if(cpuPtr>=cpuPc.length) cpuPtr=0;
		if(memPtr>=memPc.length) memPtr=0;
	}

	public void setWifiStats(double mbit,double signalpc){
		wifiMbit = mbit;
		wifiSignalPc = signalpc;
	}

	public double getWifiMbit(){
		return wifiMbit;
	}

	public double getWifiSignalPc(){
		return wifiSignalPc;
	}

	public double[] getCpu(){
		// The modulo maps a pointer equal to the length to 0. Copying starts at the oldest slot
		// and wraps, so with a pointer of 2 the result is slots 2..9 then 0 and 1, newest last.
		int ptr = cpuPtr%cpuPc.length;
		double[] tmp = new double[cpuPc.length];
		for(int i=0;i<tmp.length;i++){
			tmp[i] = cpuPc[ptr++];
			if(ptr==tmp.length) ptr = 0;
		}
		return tmp;
	}
	public double[] getMem(){
		int ptr = memPtr%memPc.length;
		double[] tmp = new double[memPc.length];
		for(int i=0;i<tmp.length;i++){
			tmp[i] = memPc[ptr++];
			if(ptr==tmp.length) ptr = 0;

		}
		return tmp;
	}
	private Message disks;
	private Message procs;
	private byte[] screenJpegSmall;
	/**
	 * Expiry time in ms for the small thumbnail, after which getSmallScreenJpeg drops it.
	 */
	long smallScreenDelete;
	public void setOsDetailedStats(Message disks,Message procs){
		this.disks = disks;
		this.procs = procs;
	}
	public Message getDetailedProcs(){
		return procs;
	}
	public Message getDetailedDisks(){
		return disks;
	}

	/** One disk's busy percentage. */
	public static class DiskInfo {
		public String name;
		public double percentage;
	}

	/** One process's CPU percentage. */
	public static class ProcessInfo {
		public String name;
		public double percentage;
	}

	/**
	 * The disks of getDetailedDisks (name/value pairs), or null when the machine sent none.
	 */
	public DiskInfo[] getDiskInfo(){
		if(disks == null) return null;
		// disks holds name and percentage pairs in turn. Integer division ignores an unpaired last
		// element, so a length of 5 gives two entries.
		DiskInfo[] all = new DiskInfo[disks.length()/2];
		for(int i=0;i<all.length;i++){
			all[i] = new DiskInfo();
			all[i].name = disks.getAsString(i*2);
			all[i].percentage = disks.getAsDouble(i*2+1);
		}
		return all;
	}

	/**
	 * The processes of getDetailedProcs (name/value pairs), or null when the machine sent none.
	 */
	public ProcessInfo[] getProcessInfo(){
		if(procs == null) return null;
		ProcessInfo[] all = new ProcessInfo[procs.length()/2];
		for(int i=0;i<all.length;i++){
			all[i] = new ProcessInfo();
			all[i].name = procs.getAsString(i*2);
			all[i].percentage = procs.getAsDouble(i*2+1);
		}
		return all;
	}

	/**
	 * -1 means no current thumbnail; setSmallScreenJpeg replaces it with a time-derived value.
	 */
	int smallHash = -1;
	private Object smallScreenImage;
	public void setSmallScreenImage(Object o){
		this.smallScreenImage = o;
	}
	public Object getSmallScreenImage(){
		return smallScreenImage;
	}
	public void setSmallScreenJpeg(byte[] jpeg){
		this.screenJpegSmall = jpeg;
		// Current time mod 2000000000 fits an int and differs for images set at different
		// milliseconds. Clearing smallScreenImage keeps a decoded copy of the previous JPEG from
		// being shown with the new one.
		smallHash = (int)(System.currentTimeMillis()%2000000000);
		smallScreenDelete = System.currentTimeMillis()+(1000*120);
		smallScreenImage = null;
	}
	public byte[] getSmallScreenJpeg(){
		// Expiry is checked only when the thumbnail is read. Past the deadline, the JPEG, the
		// decoded image and the hash are all reset.
		if(System.currentTimeMillis()>smallScreenDelete){
			screenJpegSmall = null;
			smallScreenImage = null;
			smallHash = -1;
		}
		return screenJpegSmall;
	}
	public int getSmallScreenHash(){
		return smallHash;
	}



	private byte[] screenJpegBig;
	long bigScreenDelete;
	int bigHash;

	public void setBigScreenJpeg(byte[] jpeg){
		this.screenJpegBig = jpeg;
		// Same scheme as the small image, with a 120 s lifetime that getBigScreenJpeg enforces on
		// read.
		bigHash = (int)(System.currentTimeMillis()%2000000000);
		bigScreenDelete = System.currentTimeMillis()+(1000*120);
	}
	public byte[] getBigScreenJpeg(){
		if(System.currentTimeMillis()>bigScreenDelete){
			screenJpegBig = null;
			bigHash = -1;
		}
		return screenJpegBig;
	}
	public int getBigScreenHash(){
		return bigHash;
	}



	private String consoleUser;
	public void setConsoleUser(String username){
		boolean notify = false;
		if(MachineChange.exists())
			if(SafeCmp.nequal(consoleUser,username))
				notify = true;
		consoleUser=username;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public String getConsoleUser(){
		return consoleUser;
	}

	private int osBase = 3;
	private int osVariant = -1;
	private boolean is64bit = false;
	private String osNameWithBitness = "Unknown";
	private String hostname;
	private String[] localip = new String[0];
	private String wanip;
	private long lastRestarted = 0;

	public void setUptimeMs(long uptimeMs){
		// Boot time is now minus uptime, converted to UTC from the default zone. An uptime of
		// 3600000 gives a boot one hour ago.
		this.lastRestarted = TimeConverter.toUTC(
				System.currentTimeMillis()-uptimeMs,
				TimeZone.getDefault());
	}
	public void setLastRestarted(long time){
		lastRestarted = time;
	}
	/**
	 * The old values are compared before the fields are overwritten, and notification happens only
	 * when MachineChange.exists().
	 */
	public void setOS(int os,int variant,boolean is64,String osnameWB){
		boolean notify = false;
		if(MachineChange.exists())
			if(SafeCmp.nequal(osNameWithBitness,osnameWB) ||
					SafeCmp.nequal(hostname,hostname))
				notify = true;
		osBase = os;
		osVariant = variant;
		is64bit = is64;
		osNameWithBitness = osnameWB;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public void setHostname(String hostname){
		boolean notify = false;
		// Unlike setOS, this does not check MachineChange.exists() before notifying.
		if(SafeCmp.nequal(this.hostname,hostname))
			notify = true;
		this.hostname = hostname;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public void setIpsMacWanIP(String[] localIP,String wanIP){
		boolean notify = false;
		// Sorts first, so both the comparison and the stored array use the filtered, ordered form.
		// An empty wanIP keeps the previous WAN address and does not count as a change; wanIP must
		// be non-null.
		localIP = sortIPMacStrings(localIP);
		if(SafeCmp.nequal(localip,localIP) ||
				wanIP.length() > 0 && SafeCmp.nequal(wanip,wanIP))
			notify = true;
		localip = localIP;
		if(wanIP.length() > 0)
			wanip = wanIP;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}

	public int getOS(){
		return osBase;
	}
	public int getOsVariant(){
		return osVariant;
	}
	public boolean is64bit(){return is64bit;}
	public String getOsNameWithBitness(){
		return osNameWithBitness;
	}
	/**
	 * The service reports one name; it holds no build part to leave out.
	 */
	public String getOsNameWithBitness(boolean showBuildInfo){
		return osNameWithBitness;
	}
	public long getLastRestartedUTC(){return lastRestarted;}
	public long getLastRestartedLocal(){
		return TimeConverter.toLocalTime(lastRestarted, TimeZone.getDefault());
	}
	public String getHostname(){return hostname;}
	public String[] getLocalIpMacs(){return localip;}
	public NetAdapter[] getNetAdapters(){
		// Each entry is split on '/' into ip, MAC and adapter name. An entry with fewer than three
		// parts, which sortIPMacStrings keeps and XML can supply, makes the indexing throw.
		NetAdapter[] all = new NetAdapter[localip.length];
		for(int i=0;i<localip.length;i++){
			String[] tmp = localip[i].split("/");
			NetAdapter na = new NetAdapter(tmp[0],tmp[1],tmp[2]);
			all[i] = na;
		}
		return all;
	}
	public String getWanIP(){return (wanip);}
	/**
	 * Remote work setup of the machine (its user's address and last use). This version's machine
	 * report does not carry it, so it stays unset: not set up, no address, never used.
	 */
	private boolean remoteWorking;
	private String remoteWorkEmailAddress;
	private long remoteWorkLastAccessed;
	public boolean isRemoteWorking(){return remoteWorking;}
	public String getRemoteWorkEmailAddress(){return remoteWorkEmailAddress;}
	public long getRemoteWorkLastAccessed(){return remoteWorkLastAccessed;}
	/**
	 * The LAN address to show for the machine: that of its first reported adapter, or null when
	 * it reports none.
	 */
	public String getMostRelevantLanIP(){
		NetAdapter[] all = getNetAdapters();
		// Because sortIPMacStrings puts en and eth adapters first, a wired or en* address is
		// chosen when one is reported.
		return all.length > 0 ? all[0].ip : null;
	}
	/**
	 * The worst severity among the alerts the machine has triggered, or null when none is. The
	 * alerts here name no severity, so each counts as a warning.
	 */
	public LocatedAlert.AlertSeverity getAlertSeverityWorst(){
		return alertsTriggered.isEmpty() ? null : LocatedAlert.AlertSeverity.WARNING;
	}

	/**
	 * Claim keys. Both zero means unclaimed; claimID sets them only in that state, and verifyID
	 * compares by value.
	 */
	public Long auth1 = new Long(0);
	public Long auth2 = new Long(0);
	long lastRequestedBasics = 0;

	public long lastRequestedBasics(){
		return lastRequestedBasics;
	}
	public boolean shouldRequestBasics(){
		// True when more than 60 s have passed since willRequestBasics. The initial 0 makes the
		// first call true.
		return System.currentTimeMillis()-lastRequestedBasics>60000;
	}
	public void willRequestBasics(){
		lastRequestedBasics = System.currentTimeMillis();
	}
	public boolean verifyUnclaimed(){
		if(auth1.longValue()==0 && auth2.longValue()==0) return true;
		return false;
	}
	public boolean verifyID(Long claim1,Long claim2){
		// Compares longValue, so distinct Long objects with equal values match. A null claim
		// throws.
		if(auth1.longValue()==claim1.longValue() && auth2.longValue()==claim2.longValue()) return true;
		return false;
	}
	public boolean claimID(Long claim1,Long claim2){
		if(auth1.longValue()==0 && auth2.longValue()==0){
			auth1=claim1;
			auth2=claim2;
			return true;
		}
		return false;
	}

	private String machineID;

	public MachineInfo(String id){machineID = id;}
	public String getMachineID(){return machineID;}

	public boolean hasBasicInfo(){
		//just do something generic to check
		return nameCustom!=null;
	}
	/**
	 * nameCustom takes precedence over nameInServiceConfig in getMachineName.
	 */
	public MachineName nameCustom,nameInServiceConfig;

	public MachineName getMachineName(){
		if(nameCustom!=null) return nameCustom;
		if(nameInServiceConfig!=null) return nameInServiceConfig;
		// With neither name set, the name is parsed from the machine ID itself.
		return MachineName.extractFromNameWithGroup(getMachineID());
	}
	public void setOverwriteName(MachineName name){
		boolean notify = false;
		// name.equals is called on the argument, so it must not be null.
		if(MachineChange.exists())
			if(!name.equals(nameCustom))
				notify = true;
		nameCustom=name;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public void setServiceConfigAndOverrideNameNoUpdate(MachineName name){
		// Sets both names with no change notification.
		nameInServiceConfig = name;
		nameCustom = name;
	}
	public boolean setServiceConfigAndOverrideName(MachineName name){
		boolean notify = false;
		// Both names are replaced only when the service-config name differs. The return value
		// tells the caller whether anything changed.
		boolean overwriteName = !name.equals(nameInServiceConfig);
		if(overwriteName){
			nameInServiceConfig = name;
			nameCustom = name;
			if(MachineChange.exists())
				notify = true;
		}
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
		return overwriteName;
	}


	public void toXML(StringBuffer buffer,int tabCount){
		// Each size element is written before its indexed elements so handleXMLElement can size
		// the array before filling it. "Name" carries getMachineName, which may be the custom
		// name, and the reader stores it as the service-config name.
		String tab = TypeUtil.getTabString(tabCount);
		buffer.append(tab).append("<MachineInfo>\n");

		TypeUtil.append(buffer, "MachineID", machineID, tabCount+1);
		TypeUtil.append(buffer, "Name", getMachineName().toString(), tabCount+1);

		TypeUtil.append(buffer, "OSBaseType", osBase, tabCount+1);
		TypeUtil.append(buffer, "OSVariant", osVariant, tabCount+1);
		TypeUtil.append(buffer, "OSLinuxArch", is64bit, tabCount+1);

		TypeUtil.append(buffer, "OSSummary", osNameWithBitness, tabCount+1);
		TypeUtil.append(buffer, "Hostname", hostname, tabCount+1);
		TypeUtil.append(buffer, "LastRestarted", lastRestarted, tabCount+1);

		TypeUtil.append(buffer, "LocalIPSize", localip.length, tabCount+1);
		for(int i=0;i<localip.length;i++){
			TypeUtil.append(buffer, "LocalIP",localip[i],Integer.toString(i),tabCount+1);
		}
		TypeUtil.append(buffer, "WanIP", wanip, tabCount+1);

		TypeUtil.append(buffer, "SHBuild", shBuild, tabCount+1);
		TypeUtil.append(buffer, "JWBuild", jwBuild, tabCount+1);
		// Notes and warnings are escaped here and unescaped by handleXMLElement.
		TypeUtil.append(buffer, "Notes", XML14Util.escape(notes), tabCount+1);
		TypeUtil.append(buffer, "Warnings", XML14Util.escape(warnings), tabCount+1);

		TypeUtil.append(buffer, "AlertModtime", alertModtime, tabCount+1);

		TypeUtil.append(buffer, "AlertsTriggeredSize", alertsTriggered.size(), tabCount+1);
		for(int i=0;i<alertsTriggered.size();i++){
			// The alert element name is spelt with three g's, and handleXMLElement accepts this as
			// well as the two-g form.
			TypeUtil.append(buffer, "AlertTrigggered", alertsTriggered.get(i), Integer.toString(i), tabCount+1);
		}
		TypeUtil.append(buffer, "NoLongerValidMustSplit", noLongerValidMustSplit+"", tabCount+1);
		TypeUtil.append(buffer, "GenStoreLastData", genstoreLastPoint+"", tabCount+1);
		buffer.append(tab).append("</MachineInfo>\n");
	}
	public void handleXMLElement(String element,String value,String attribute){
		// Dispatches on the element name. A malformed number throws NumberFormatException from the
		// parse calls.
		if(element.equals("MachineID")) machineID=value;
		else if(element.equals("Name")) nameInServiceConfig=MachineName.extractFromNameWithGroup(value);

		else if(element.equals("OSBaseType")) osBase = Integer.parseInt(value);
		else if(element.equals("OSVariant")) osVariant = Integer.parseInt(value);
		else if(element.equals("OSLinuxArch")) is64bit = Boolean.parseBoolean(value);

		else if(element.equals("OSSummary")) osNameWithBitness = value;
		else if(element.equals("Hostname")) hostname = value;
		else if(element.equals("LastRestarted")) lastRestarted = Long.parseLong(value);

		else if(element.equals("WanIP")) wanip = value;
		else if(element.equals("SHBuild")) shBuild = value;
		else if(element.equals("JWBuild")) jwBuild = value;
		else if(element.equals("Notes")) notes = XML14Util.unescape(value);
		else if(element.equals("Warnings")) warnings = XML14Util.unescape(value);

		else if(element.equals("AlertModtime")) alertModtime = Long.parseLong(value);

		else if(element.equals("GenStoreLastData")) genstoreLastPoint = Long.parseLong(value);

		else if(element.equals("NoLongerValidMustSplit")) noLongerValidMustSplit = value.equals("true");


		else if(element.equals("LocalIPSize")){
			// Replaces the address array with empty slots that the LocalIP elements then fill by
			// index.
			int size = Integer.parseInt(value);
			localip = new String[size];
		}
		else if(element.startsWith("LocalIP")){
			int index = Integer.parseInt(attribute);
			if(index>=0 && index<localip.length)
				localip[index] = value;
		}
		else if(element.equals("AlertsTriggeredSize")){
			int size = Integer.parseInt(value);
			// Fills the list with nulls so the indexed alert elements can set their slots. An
			// index beyond the announced size makes set throw.
			alertsTriggered.clear();
			for(int i=0;i<size;i++){
				alertsTriggered.add(null);
			}
		}
		else if(element.startsWith("AlertTriggered") || element.startsWith("AlertTrigggered")){
			int index = Integer.parseInt(attribute);
			alertsTriggered.set(index, value);
		}


	}

	public Message toMessage(boolean expensive, boolean longTermStorage){
		// The field order must match fromMessage exactly. longTermStorage adds the claim keys and
		// leaves out the console user, stats, disks, processes, RDP sessions and screen count.
		// expensive=false keeps the stats slots but fills them with zeros and empty messages.
		Message m = new Message();
		m.append(VER);

		m.append(machineID);

		m.append(nameCustom!=null);
		if(nameCustom!=null)
			nameCustom.toMessage(m);
		m.append(nameInServiceConfig !=null);
		if(nameInServiceConfig !=null)
			nameInServiceConfig.toMessage(m);
		if(longTermStorage){
			m.append(auth1);
			m.append(auth2);
		}

		m.append(osBase);
		m.append(osVariant);
		m.append(is64bit);
		if(!longTermStorage){
			m.append(consoleUser);

			if(expensive){
				m.append(cpuPtr);
				Message sub = new Message();
				for(int i=0;i<cpuPc.length;i++){
					if(TRUNCATE_FRACTIONS_FROM_STATS)
						sub.append(Math.floor(cpuPc[i]));
					else
						sub.append(cpuPc[i]);
				}
				m.append(sub);
			}else{
				// Pointer 0 with ten zero values keeps the layout the reader expects.
				m.append(0);
				m.append(EMPTY_STATS_MESSAGE);
			}
			if(expensive){
				m.append(memPtr);
				Message sub = new Message();
				for(int i=0;i<memPc.length;i++){
					if(TRUNCATE_FRACTIONS_FROM_STATS)
						sub.append(Math.floor(memPc[i]));
					else
						sub.append(memPc[i]);
				}
				m.append(sub);
			}else{
				m.append(0);
				m.append(EMPTY_STATS_MESSAGE);
			}

			if(expensive){
				m.append(disks);
				m.append(procs);
			}else{
				m.append(EMPTY_MESSAGE);
				m.append(EMPTY_MESSAGE);
			}

		}

		m.append(osNameWithBitness);
		m.append(hostname);

		// The flag is written first so the reader knows whether a thumbnail byte array follows.
		m.append(expensive);//tells whether following is expensive
		if(expensive){
			// The getter may expire the thumbnail first. An empty array marks none, which
			// fromMessage turns into null.
			byte[] thumb = getSmallScreenJpeg();
			if(thumb!=null)
				m.append(thumb);
			else
				m.append(new byte[0]);
		}
		Message ips = new Message();
		for(int i=0;i<localip.length;i++){
			ips.append(localip[i]);
		}
		m.append(ips);
		m.append(wanip);
		m.append(shBuild);
		m.append(jwBuild);
		m.append(notes);
		m.append(isMonitoring);
		m.append(allowMonitoring);
		m.append(allowScripting);
		m.append(warnings);

		m.append(alertModtime);

		if(!longTermStorage){
			// A count, then one sub-message per session in rdpSessionInfoToMessage order.
			if(rdpSessions==null)
				m.append(0);
			else{
				m.append(rdpSessions.length);
				for(RDPSessionInfo session : rdpSessions)
					m.append(rdpSessionInfoToMessage(session));
			}
		}

		synchronized(alerts_LOCK){
			m.append(alertsTriggered.size());
			for(String alert : alertsTriggered){
				m.append(alert);
			}
		}

		m.append(wifiMbit);
		m.append(TRUNCATE_FRACTIONS_FROM_STATS?Math.floor(wifiSignalPc):wifiSignalPc);

		m.append(lastRestarted);

		if(!longTermStorage)
			m.append(screenCount);
		//added VER 16+
		if(hardwareDetails!=null)
			m.append(hardwareDetails.toMessage());
		else
			m.append((Message)null);
		//added VER 17+
		m.append(loadAverages);
		
		// The fields from here on are written unconditionally, each read only when the stored
		// version is high enough.
		m.append(noLongerValidMustSplit);//VER 18
		
		m.append(genstoreLastPoint);// VER 20

		m.append(domain);// VER 21
		m.append(workgroup);
		
		return m;
	}
	public static RDPSessionInfo rdpSessionInfoFromMessage(Message m){
		// Reads the four fields in the order rdpSessionInfoToMessage writes them.
		RDPSessionInfo info = new RDPSessionInfo();
		info.sessionID = m.getNextInt();
		info.state = m.getNextInt();
		info.username = m.getNextString();
		info.winStationName = m.getNextString();
		return info;
	}
	public static Message rdpSessionInfoToMessage(RDPSessionInfo info){
		Message m = new Message();
		m.append(info.sessionID);
		m.append(info.state);
		m.append(info.username);
		m.append(info.winStationName);
		return m;
	}
	/**
	 * VER for objects built here; fromMessage replaces it with the version the message was written
	 * with.
	 */
	private int serialisationVersion = VER;
	/**
	 * does NOT set or start streams etc
	 */
	public static MachineInfo fromMessage(Message m,boolean longTermStorage){
		// Fields that a version newer than FVER added are not read and keep their constructor
		// defaults.
		int FVER = m.getNextInt();

		MachineInfo minfo = new MachineInfo(m.getNextString());
		minfo.serialisationVersion = FVER;

		// Versions 4 and earlier stored one name string, which is parsed into nameCustom.
		if(FVER>4){
			boolean nameExists = m.getNextBoolean();
			if(nameExists)
				minfo.nameCustom = MachineName.fromMessage(m);
			nameExists = m.getNextBoolean();
			if(nameExists)
				minfo.nameInServiceConfig = MachineName.fromMessage(m);
		}else{
			minfo.nameCustom = MachineName.extractFromNameWithGroup(m.getNextString());
		}
		if(longTermStorage){
			minfo.auth1 = m.getNextLong();
			minfo.auth2 = m.getNextLong();
		}


		minfo.osBase = m.getNextInt();
		minfo.osVariant = m.getNextInt();
		minfo.is64bit = m.getNextBoolean();
		if(!longTermStorage){
			minfo.consoleUser = m.getNextString();

			minfo.cpuPtr = m.getNextInt();
			Message sub = m.getNextMessage();
			minfo.cpuPc = new double[sub.length()];
			for(int i=0;i<sub.length();i++)
				minfo.cpuPc[i] = sub.getNextDouble();
			// The array length comes from the message, so a pointer outside it is reset to 0
			// rather than left to fail later.
			if(minfo.cpuPtr<0 || minfo.cpuPtr>=minfo.cpuPc.length)
				minfo.cpuPtr = 0;

			minfo.memPtr = m.getNextInt();
			sub = m.getNextMessage();sub.resetIndex();
			minfo.memPc = new double[sub.length()];
			for(int i=0;i<sub.length();i++)
				minfo.memPc[i] = sub.getNextDouble();
			if(minfo.memPtr<0 || minfo.memPtr>=minfo.memPc.length)
				minfo.memPtr = 0;

			minfo.disks = m.getNextMessage();
			minfo.procs = m.getNextMessage();
		}
		//ADDED FOR VER 1+
		if(FVER>0){
			minfo.osNameWithBitness = m.getNextString();
			minfo.hostname = m.getNextString();
		}

		if(FVER>1){
			boolean expensive = m.getNextBoolean();
			if(expensive){
				byte[] small = m.getNextByteArray();
				if(small.length>0){
					minfo.screenJpegSmall = small;
					// A restored thumbnail lives 240 s, against 120 s for one set directly, and
					// its hash stays -1.
					minfo.smallScreenDelete = System.currentTimeMillis()+(1000*240);
				}else
					minfo.screenJpegSmall = null;
			}
		}

		//ADDED FOR VER 3+
		if(FVER>2){
			Message tmp = m.getNextMessage();
			String[] ips = new String[tmp.length()];
			for(int i=0;i<ips.length;i++)
				ips[i] = tmp.getAsString(i);

			minfo.localip = ips;
			minfo.wanip = m.getNextString();
		}

		//ADDED FOR VER 4+
		if(FVER>3){
			minfo.shBuild = m.getNextString();
			minfo.jwBuild = m.getNextString();
		}

		//ADDED FOR VER 6+
		if(FVER>5){
			minfo.notes = m.getNextString();
		}
		if(FVER>6){
			minfo.isMonitoring = m.getNextBoolean();
		}

		//ADDED VER 8+
		if(FVER>7){
			minfo.allowMonitoring = m.getNextBoolean();
			minfo.allowScripting = m.getNextBoolean();
		}

		//ADDED VER 9+
		if(FVER>8){
			minfo.warnings = m.getNextString();
		}

		//THESE ALL ADDED VER 10
		if(FVER>9)
			minfo.alertModtime = m.getNextLong();

		//ADDED VER 11
		if(FVER>10 && !longTermStorage){
			int count = m.getNextInt();
			// Each session takes at least one element of the message, so a larger count cannot be
			// valid and is rejected before allocation.
			if(count<0 || count>m.length())
				throw new IllegalArgumentException("Invalid RDP session count "+count);
			minfo.rdpSessions = new RDPSessionInfo[count];
			for(int i=0;i<count;i++)
				minfo.rdpSessions[i] = rdpSessionInfoFromMessage(m.getNextMessage());
		}
		//ADDED VER 12
		if(FVER>11){
			int count = m.getNextInt();
			minfo.alertsTriggered.clear();
			for(int i=0;i<count;i++)
				minfo.asmAlertTriggered(m.getNextString());
		}
		//ADDED VER 13
		if(FVER>12){
			double wifiMbit = m.getNextDouble();
			double wifiPc = m.getNextDouble();
			minfo.setWifiStats(wifiMbit,wifiPc);
		}
		if(FVER>13){
			long lastRestarted = m.getNextLong();
			minfo.setLastRestarted(lastRestarted);
		}
		if(FVER>14 && !longTermStorage){
			byte screenCount = m.getNextByte();
			minfo.setScreenCount(screenCount);
		}
		//ADDED VER 16
		if(FVER>15){
			// Null when the writer had no hardware details.
			Message mm = m.getNextMessage();
			if(mm!=null)
				minfo.setHardwareDetails(BasicInfo.fromMessage(mm));
		}
		if(FVER>16 ){
			minfo.setLoadAverageData(m.getNextByteArray());
		}
		
		if(FVER>17){
			minfo.setNoLongerValidMustSplit(m.getNextBoolean());
		}
		if(FVER>19){
			minfo.setGenStoreLastDataPoint(m.getNextLong());
		}
		if(FVER>20){
			minfo.setDomainAndWorkgroup(m.getNextString(), m.getNextString());
		}
		
		return minfo;
	}
	/**
	 * Encrypts the long-term message with MASTER_KEY into an AtomicFileOutputStream. An
	 * IOException is printed, not thrown, so the caller cannot tell that the save failed.
	 */
	public void legacy_save(File f){
		try {
			RijndaelEncryptionStream rout = new RijndaelEncryptionStream(new BufferedOutputStream(new AtomicFileOutputStream(f)),MASTER_KEY);
			save(rout);
			rout.close();
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
	public void save(OutputStream rout) throws IOException{
		// Writes the long-term, non-expensive form without flushing; the caller owns and closes
		// the stream.
		MessageUtils.writeMessageNoFlush(rout, toMessage(false,true));
	}
	public static MachineInfo load(InputStream in) throws IOException{
		// A null message becomes a null result instead of an exception.
		Message m = MessageUtils.readMessage(in);
		if(m==null) return null;
		return fromMessage(m, true);

	}

	public static MachineInfo legacy_load(File f){
		if(!f.exists()) return null;
		try {

			// Called before the file is opened, so the file is read as AtomicFileOutputStream
			// prepares it.
			AtomicFileOutputStream.prepareForReading(f);
			RijndaelDecryptionStream rin = new RijndaelDecryptionStream(new BufferedInputStream(new FileInputStream(f)),MASTER_KEY);
			try{
				MachineInfo info = load(rin);
				// An empty or unreadable file is deleted and null is returned, so the next load
				// starts clean.
				if(info==null)
					f.delete();
				return info;
			}finally{
				rin.close();
			}
		} catch (IOException x) {
			f.delete();
			x.printStackTrace();
			return null;
		}
	}
	private static final String MASTER_KEY = "LEGACY_FILE_KEY_PLACEHOLDER";

	/**
	 * Builds a MachineInfo filled with random values through the normal setters.
	 */
	public static MachineInfo createTestData(String id) {
		//create a random MachineInfo entry
		MachineInfo inf = new MachineInfo(id);
		Random r = new Random();
		inf.setServiceConfigAndOverrideName(MachineName.extractFromNameWithGroup("Group "+r.nextInt(5)+"/SubGroup "+r.nextInt(5)+"/"+ Customer.firstNames[r.nextInt(Customer.firstNames.length)]+"'s server ["+r.nextInt()+"]"));
		inf.setOS(r.nextInt(4),r.nextInt(6)+1,false, "OS Name Blah "+r.nextInt(100));
		inf.setHostname("Random Hostname "+r.nextInt(1000));
		
		
		inf.setConsoleUser("User"+r.nextInt(10));
		inf.setIpsMacWanIP(new String[]{"192.168.1."+r.nextInt(250)+"/72:00:00:a5:52:f2/en0","192.168.1."+r.nextInt(250)+"/72:00:00:a5:52:f1/p2p0"}, (r.nextInt(250)+"."+r.nextInt(250)+"."+r.nextInt(250)+"."+r.nextInt(250)));
		inf.allowMonitoring = r.nextBoolean();
		
		if(r.nextBoolean()){
			inf.alertsTriggered.add("AL-1");
			inf.alertsTriggered.add("AL-2");
		}
		
		inf.rdpSessions = new RDPSessionInfo[r.nextInt(5)];
		for(int i=0;i<inf.rdpSessions.length;i++){
			inf.rdpSessions[i] = new RDPSessionInfo();
			inf.rdpSessions[i].sessionID = i;
			inf.rdpSessions[i].state = i;
			inf.rdpSessions[i].username = "User "+i;
			inf.rdpSessions[i].winStationName = "Station "+i;
		}
		
		inf.loadAverages = new byte[]{(byte)r.nextInt(100),(byte)r.nextInt(100),(byte)r.nextInt(100),(byte)r.nextInt(100),(byte)r.nextInt(100),(byte)r.nextInt(100),};
		
		
		// Memory stays near base plus or minus 2.5 and CPU near cpubase plus or minus 10, clamped
		// to 0..100. Ten samples fill both ring buffers.
		double base = (Math.random()*100);
		double cpubase = (Math.random()*60);
		//stats exp
		for(int z=0;z<10;z++){
			double mem = base+((Math.random()-.5)*5);
			mem = Math.max(mem,0);
			mem = Math.min(mem,100);
			double cpu = cpubase+((Math.random()-.5)*20);
			cpu = Math.max(cpu,0);
			cpu = Math.min(cpu,100);
			inf.addOsBasicStats(cpu,mem);
		}
		Message disks = new Message();
		int count = r.nextInt(15);
		for(int z=0;z<count;z++){
			disks.append("Some Disk Named "+z);
			disks.append((double)r.nextInt(100));
		}
		Message procs = new Message();
		count = r.nextInt(15);
		for(int z=0;z<count;z++){
			procs.append("Process "+z);
			procs.append((double)r.nextInt(100));
		}
		Message nets = new Message();
		count = r.nextInt(10);
		for(int z=0;z<count;z++){
			nets.append("192.168.1."+z+"/AA:BB:CC:DD:EE:FF:"+z+"/adapter "+z);
		}
		return inf;
	}

	public boolean matchesFilter(String filter) {
		// Each field is lower-cased before the check, so the filter must already be lower case to
		// match. The first field that matches returns true.
		if(hostname!=null && hostname.toLowerCase().contains(filter)) return true;
		for(String aLocalip : localip){
			if(aLocalip!=null && aLocalip.toLowerCase().contains(filter)) return true;
		}
		if(wanip!=null && wanip.toLowerCase().contains(filter)) return true;
		if(consoleUser!=null && consoleUser.toLowerCase().contains(filter)) return true;
		if(osNameWithBitness!=null && osNameWithBitness.toLowerCase().contains(filter)) return true;
		if(notes!=null && notes.toLowerCase().contains(filter)) return true;
		if(warnings!=null && warnings.toLowerCase().contains(filter)) return true;
		MachineName name = getMachineName();
		if(name!=null && name.toString().toLowerCase().contains(filter)) return true;
		if(hardwareDetails!=null && hardwareDetails.matchesFilter(filter))return true;
		return false;
	}
	public void setNotes(String notes){
		boolean notify = false;
		if(SafeCmp.nequal(this.notes,notes))
			notify = true;
		this.notes = notes;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}

	public String getNotes() {
		return notes;
	}
	public void setWarnings(String warnings){
		boolean notify = false;
		if(SafeCmp.nequal(this.warnings,warnings))
			notify = true;
		this.warnings=warnings;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public String getWarnings() {
		return warnings;
	}
	public void setAllowMonitoring(boolean allowMonitoring) {
		boolean notify = false;
		if(this.allowMonitoring!=allowMonitoring)
			notify = true;
		this.allowMonitoring = allowMonitoring;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public void setAllowScripting(boolean allowScripting) {
		boolean notify = false;
		if(this.allowScripting!=allowScripting)
			notify = true;
		this.allowScripting = allowScripting;
		if(notify)
			MachineChange.machineFilterableInfoChanged(machineID);
	}
	public boolean allowMonitoring() {
		return allowMonitoring;
	}
	public boolean allowScripting(){
		return allowScripting;
	}
	/**
	 * forces ethernet and wifi adapters to the top of the list and removing empty entries
	 */
	private static String[] sortIPMacStrings(String[] ips){
		// Null entries are dropped, and so are three-part entries whose ip part is empty, such as
		// "/mac/en0". Entries that are not in three-part form keep their order after the en and
		// eth adapters.
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> priorityList = new ArrayList<String>();
		for(String s : ips){
			if(s==null) continue;
			String[] parts = s.split("/");
			if(parts.length!=3) list.add(s);
			else{
				if(parts[0].length()>0){
					if(parts[2].startsWith("en") || parts[2].startsWith("eth"))
						priorityList.add(s);
					else
						list.add(s);
				}
			}
		}
		for(String s : list){
			priorityList.add(s);
		}
		return priorityList.toArray(new String[0]);
	}
	/**
	 * For the sample input, this prints [A/B/en1, 123/123/eth0, 0, /a/a/2, 1/2/th1, /1//vm1].
	 * "/a/a/2" and "/1//vm1" split into four parts, so they stay.
	 */
	public static void main(String[] args){
		String[] s = new String[]{
				"A/B/en1",
				"0",
				null,
				"/a/a/2",
				"1/2/th1",
				"/1//vm1",
				"123/123/eth0"
		};
		System.out.println(Arrays.toString(sortIPMacStrings(s)));
	}

	/**
	 * Null after a long-term load, since that form does not store sessions.
	 */
	RDPSessionInfo[] rdpSessions = null;
	/**
	 * only valid for those obtained directly from a registration/update (never from backup/at startup) 
	 */
	public RDPSessionInfo[] getRDPSessions(){

		return rdpSessions;
	}
	/**
	 * This method CAN be used for one from startup since in that case it will be zero
	 */
	public int getRDPSessionCount(){
		return rdpSessions==null?0:rdpSessions.length;
	}


	public void setRDPSessions(RDPSessionInfo[] sessionInfos) {
		rdpSessions = sessionInfos;
	}
	public double getLatestCPU(){
		// The pointer is the next slot, so the latest sample is one before it, and 0 wraps to
		// index 9. Before any sample has been added, this returns 0.0.
		int ptr = cpuPtr%cpuPc.length;
		if(--ptr<0) ptr = cpuPc.length-1;
		return cpuPc[ptr];
	}
	public double getLatestMem(){
		int ptr = memPtr%memPc.length;
		if(--ptr<0) ptr = memPc.length-1;
		return memPc[ptr];
	}
	public void setHardwareDetails(BasicInfo hardwareDetails) {
		this.hardwareDetails = hardwareDetails;
	}
	/** retrieve the last set hardware details
	 */
	public BasicInfo getHardwareDetails() {
		return hardwareDetails;
	}
	public void setLoadAverageData(byte[] loadAverageData){
		this.loadAverages = loadAverageData;
	}
	public byte[] getLoadAverageData(){
		return loadAverages;
	}
	public void setNoLongerValidMustSplit(boolean b){
		this.noLongerValidMustSplit = b;
	}
	public boolean isNoLongerValidMustSplit(){
		return noLongerValidMustSplit;
	}
	/**
	 * Lets callers see which format version the object was loaded from.
	 */
	public int getSerialisationVersion(){return serialisationVersion;}
	
}
