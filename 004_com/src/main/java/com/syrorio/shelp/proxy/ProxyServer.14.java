package com.syrorio.shelp.proxy;
import com.syrorio.CentralDebugging;
import com.syrorio.gstore.DataBlock;
import com.syrorio.gstore.MachinesCollator;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.alerts.AlertNotifyState;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.alerts.AlertStateManager;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import dortanix.jwutils.JWWindowsOS;

import utils.ddebug.DDLog;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.osstats.types.BasicInfo;
import utils.progtools.BestCaseCompressor;
import utils.progtools.arrays.ArrayPrinter;
import utils.string.SafeCmp;
import utils.string.StringUtil;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {
	/**
	 * Static handle used by processMachineUploadMessage to announce machine data changes.
	 */
	public static ProxyServer INSTANCE; 
	
	private final MachineRegistry machineRegistry = new MachineRegistry();
	private final MachineDB machineDB = new MachineDB();
	private final AlertRegistry alertRegistry = new AlertRegistry();
	
	private MachinesCollator collator;
	
	/**
	 * Guards both techs and techTransListeners, which must be changed together.
	 */
	private final Object tech_LOCK = new Object();
	private final ArrayList<OutputStream> techs = new ArrayList<OutputStream>();
	private final HashMap<OutputStream,TechTransactionListener> techTransListeners = new HashMap<OutputStream,TechTransactionListener>();

	/**********************************************************************
	 * MACHINE DATA UPLOADS
	 **********************************************************************/
	private void processMachineUploadMessage(String machineID, MachineInfo info, Message message) {
		// Dispatches one verified upload from a machine by message type. The fields of each type
		// must be read in the order the sender wrote them.
		int type = message.getType();
		
		if (CentralDebugging.MUPLOAD_ALL) System.out.println("Verified message from "+info.getMachineName()+" "+message);

		// Snapshot taken before any branch runs and compared at the end, so any field that
		// toComparisonString covers triggers notifyMachineDataChanged even when the branch itself
		// never calls notifyInfoChanged.
		String origComp = info.toComparisonString();

		// batch of nested messages
		if (type == 1589727254) {
			if (Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message received in ProxyServer");

			while (message.hasNext()) {
				Message next = message.getNextMessage();
				if (Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message next entry is "+next);

				// Each nested message runs the whole dispatch again with the same info and takes
				// its own snapshot. A change inside a batch is therefore reported by the inner
				// call and again by this outer call.
				processMachineUploadMessage(machineID, info, next);
			}
		} else
		
		// machine is temporarily updating
		if (type == 1589706783) {
			info.setTemporarilyUpdating_Transient();
		} else
		
		// GenStore data blocks
		if (type == 1589706793) {
			while (message.hasNext()) {
				byte[] dat = message.getNextByteArray();
				try {
					// Each block is decompressed and then deserialised on its own. An IOException
					// skips only that block and the loop carries on with the next one.
					DataBlock block = DataBlock.fromBytes(BestCaseCompressor.decompress(dat));
					
					if (CentralDebugging.PX_GENSTORE_UPLOAD) System.out.println("[GenStore] Block from machine "+machineID+" - "+block);
					
					// GenStore blocks are keyed by the long form of the machine ID.
					long longID = SimpleGatewayID.getLong(machineID);
					collator.receivedBlock(longID, block);
							
					// After every accepted block the collator's next required index becomes the
					// stored last data point.
					long nextRequired =  collator.getNextRequiredIndex(longID);
					info.setGenStoreLastDataPoint(nextRequired);
					machineDB.notifyInfoChanged(info); // TODO: move this into machine info?
				} catch (IOException x) {
					System.out.println("[GenStore] DataBlock deserialise failed: "+x);
					x.printStackTrace();
				}
			}
		} else
		
		// service configuration: name and build versions
		if (type == 1589706757) {
			String uploadedName = message.getNextString();
			MachineName machineName = MachineName.extractFromNameWithGroup(uploadedName);
			
			String shBuild = message.getNextString();
			String jwBuild = message.getNextString();
			
			// The alert clock is an optional trailing field. Without it the stored modtime is left
			// unchanged.
			if (message.hasNext()) {
				long alertClock = message.getNextLong();
				info.setAlertModtime(alertClock);
			}
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Service Data - Basic Info");
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Basic Info ("+uploadedName+","+shBuild+","+jwBuild+")");

			// The quiet path is taken only when the name matches and SafeCmp.nequal reports
			// neither build string as different. Build versions are stored only on the notifying
			// path.
			if (info.getMachineName().equals(machineName) && !SafeCmp.nequal(shBuild, info.getSHBuildVersion()) && !SafeCmp.nequal(jwBuild, info.getJWBuildVersion())) {
				// name and build versions unchanged, update without notifying
				info.setServiceConfigAndOverrideNameNoUpdate(machineName);
			} else {
				// machine name or build version has changed, notify
				info.setServiceConfigAndOverrideName(machineName);
				info.setSHBuildVersion(shBuild);
				info.setJWBuildVersion(jwBuild);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// console user
		if (type == 1589727233) {
			String username = message.getNextString();
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Username for machine "+info.getMachineName() + " is "+username);
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Username for machine "+info.getMachineName() + " is "+username);

			boolean set = false;
			// A null stored user always gets set, even when the incoming name is unchanged.
			if (info.getConsoleUser() == null) set = true;
			else if (!info.getConsoleUser().equals(username)) set = true; 
			
			if (set) {
				info.setConsoleUser(username);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// remote service is shutting down
		if (type == 1589727251) {
			System.out.println("[ProxyServer] Received notification that remote service is being shutdown.");
			machineRegistry.setMachineOffline(machineID);
		} else 
		
		// alert clock update
		if (type == 1589706778) { 
			Machine machine = machineRegistry.getMachineByID(machineID);
			if (machine != null) {
				// The payload is read only for a registered machine. This branch updates the
				// registry's MachineInfo rather than the info passed in.
				long clock = message.getNextLong();
				
				long hash = 0; 
				// A missing hash is stored as 0.
				if (message.hasNext()) hash = message.getNextLong();
				
				if (CentralDebugging.ALERT_CLOCK_VERBOSE) System.out.println("[Alerts] "+machine.getName()+" alert clock update: "+clock);
				machine.getMachineInfo().setAlertModtime(clock);
				machine.getMachineInfo().setAlertRegistryHash(hash);
			}
		} else
		
		// RDP sessions
		if (type == 1589727252) { 
			int count = message.getNextInt();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - RDP "+count);
			
			JWWindowsOS.RDPSessionInfo[] oldInfo = info.getRDPSessions();
			ArrayList<JWWindowsOS.RDPSessionInfo> sessions = new ArrayList<JWWindowsOS.RDPSessionInfo>();

			// Each RDP session arrives as its own nested message, and count gives how many follow.
			for (int i = 0; i < count; i++) {
				sessions.add(MachineInfo.rdpSessionInfoFromMessage(message.getNextMessage()));
			}
			
			JWWindowsOS.RDPSessionInfo[] infos = sessions.toArray(new JWWindowsOS.RDPSessionInfo[sessions.size()]);
			
			// The first report, with no stored sessions, always stores and notifies, even when
			// count is 0. Later reports notify only if Arrays.equals finds a difference.
			if (oldInfo == null || !Arrays.equals(oldInfo, infos)) {
				info.setRDPSessions(infos);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// uptime
		if (type == 1589727255) {
			info.setUptimeMs(message.getNextLong());
			if (Switches.SH_1446_debugging) System.out.println("[SH-1446] Uptime for "+info.getMachineName()+" is "+new Date(info.getLastRestartedLocal()));
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Uptime for "+info.getMachineName()+" is "+new Date(info.getLastRestartedLocal()));
		} else
		
		// hostname, optionally followed by IP/MAC addresses
		if (type == 1589727250) {
			String hostname = message.getNextString();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Hostname "+hostname);
			
			String oldHostname = info.getHostname();
			
			boolean doNotify = false;

			if (oldHostname == null || !hostname.equals(oldHostname)) {
				info.setHostname(hostname);
				doNotify = true;
			}
			
			if (message.hasNext()) {
				Message ips = message.getNextMessage();
				if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - IPs and Macs "+ips);
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - IPs and Macs "+ips);

				String[] tmp = new String[ips.length()];
				for (int i = 0; i < ips.length(); i++) {
					tmp[i] = ips.getAsString(i);
				}
				
				String[] old = info.getLocalIpMacs();
				String wanIP = machineRegistry.getMachineWanIP(info.getMachineID());
				// A missing WAN IP is normalised to "" so the length test below works. An empty
				// WAN IP alone never counts as a change.
				if (wanIP == null) wanIP = "";
				String oldwan = info.getWanIP();

				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Wan IPs "+oldwan+" -> "+wanIP);
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Lan IPs "+ArrayPrinter.print(old)+" -> "+ArrayPrinter.print(tmp));
				
				// Either a changed LAN list or a non-empty, different WAN IP causes both to be
				// stored together.
				if (SafeCmp.nequal(tmp, old) || (wanIP.length() > 0 && SafeCmp.nequal(oldwan, wanIP))) {
					info.setIpsMacWanIP(tmp, wanIP);
					doNotify = true;
				}
			}
			
			if (doNotify) machineDB.notifyInfoChanged(info);
		} else
		
		// hardware details
		if (type == 1589727257) {
			info.setHardwareDetails(BasicInfo.fromMessage(message.getNextMessage()));
		} else
		
		// operating system
		if (type == 1589727236) {
			int osBase = message.getNextInt();
			int osVariant = message.getNextInt();
			boolean bit64 = message.getNextBoolean();
			String osnameWB = message.getNextString();
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - OS "+osBase+"."+osVariant+" (64-bit - "+bit64+")");
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - OS "+osBase+"."+osVariant+" (64-bit - "+bit64+")");

			
			// Any one of the four OS fields differing replaces all four and notifies.
			if (osBase != info.getOS() || osVariant != info.getOsVariant() || bit64 != info.is64bit() || !StringUtil.equal(osnameWB, info.getOsNameWithBitness())) {
				info.setOS(osBase, osVariant, bit64, osnameWB);
				machineDB.notifyInfoChanged(info);
			}
		} else
		
		// load average data
		if (type == 1589727264) {
			byte[] data = message.getNextByteArray();
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming load average data"+ Arrays.toString(data));
			info.setLoadAverageData(data);
		} else
		
		// CPU, memory and optional wifi load
		if (type == 1589727241) {
			double cpuPc = message.getNextDouble();
			double memoryPc = message.getNextDouble();
			// -1 marks wifi values as absent. setWifiStats is still called, so a report without
			// wifi replaces earlier wifi figures with -1.
			double wifimbit = -1, wifipc = -1;
			
			if (message.hasNext()) {
				wifimbit = message.getNextDouble();
				wifipc = message.getNextDouble();
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Load for machine "+info.getMachineName()+" is CPU:"+cpuPc+"% MEM:"+memoryPc+"%");
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Load for machine "+info.getMachineName()+" is CPU:"+cpuPc+"% MEM:"+memoryPc+"%");
			info.addOsBasicStats(cpuPc, memoryPc);
			info.setWifiStats(wifimbit, wifipc);
		} else
		
		// disk and process stats
		if (type == 1589727248) {
			Message disks = message.getNextMessage();
			Message procs = message.getNextMessage();
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Disks (x"+disks.length()+") and Processes (x"+procs.length()+")");
			
			if (CentralDebugging.PX_MONITORING_INCOMING) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("[ProxyServer] Incoming Monitoring Data - Detailed Stats ");
				
				// Both lists are flat name/value pairs read two at a time. For example, length 4
				// prints "a=1,b=2".
				for (int i = 0; i < disks.length(); i+=2) {
					if (i > 0) buffer.append(",");
					
					buffer.append(disks.get(i)).append("=").append(disks.get(i+1));
				}

				for (int i = 0; i < procs.length(); i+=2) {
					if (i > 0) buffer.append(",");
					
					buffer.append(procs.get(i)).append("=").append(procs.get(i+1));
				}
				
				System.out.println(buffer);
			}
			
			info.setOsDetailedStats(disks, procs);
		} else
		
		// desktop thumbnail
		if (type == 1589727239) {
			byte[] jpeg = message.getNextByteArray();

			// If no screen count follows the JPEG, the read failure is swallowed and 1 is kept.
			byte screenCount = 1;
			try {
				screenCount = message.getNextByte();
			} catch (Throwable th) {
				// keep the default of 1
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Thumbnail uploaded for "+info.getMachineName()+" "+jpeg.length);
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Thumbnail uploaded for "+info.getMachineName()+" "+jpeg.length);
			
			info.setScreenCount(screenCount);
			info.setSmallScreenJpeg(jpeg);
		} else
		
		// big screenshot
		if (type == 1589727240) {
			byte[] jpeg = message.getNextByteArray();

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Big Screenshot uploaded for "+info.getMachineName()+" "+jpeg.length);
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Big Screenshot uploaded for "+info.getMachineName()+" "+jpeg.length);
			
			info.setBigScreenJpeg(jpeg);
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Notifying arrival of Big Screenshot for "+info.getMachineID());
			Machine m = machineRegistry.getMachineByID(info.getMachineID());
			notifyBigScreenArrived(m);
		} else
		
		// responding to remote execution request
		if (type == 1589706781) {
			// The first pop yields an inner message, and the tech ID is popped from that inner
			// message, not from the outer one. The sender's machineID is appended so the receiving
			// tech can tell which machine answered.
			message = (Message)message.pop();
			long techID = (Long)message.pop();
			message.append(machineID);
			
			if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Received response from "+machineID+", "+message.toPretty(REFS));
			
			TechTransactionListener target = null;
			// Only the lookup runs under tech_LOCK; notifySpecific is called after the lock is
			// released. If no tech has this ID, the response is dropped.
			synchronized (tech_LOCK) {
				for (OutputStream out: techs) {
					TechTransactionListener listener = techTransListeners.get(out);
					// Every stream in techs must have an entry in techTransListeners, or this
					// dereference fails.
					if (listener.getTechListenerID() == techID) {
						if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Found tech target");
						target = listener;
						break;
					}
				}
			}
			
			if (target != null) {
				if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Notifying tech now");
				notifySpecific(message, target);
			}
		} else

		// alerts
		if (type == 1589731350) {
			String alertID = message.getNextString();

			ResourceContainer rc = alertRegistry.get(alertID);
			// Unknown IDs and resources that are not LocatedAlerts are ignored.
			if (rc != null && rc instanceof LocatedAlert) {
				LocatedAlert la = (LocatedAlert)rc;
				AlertNotifyState notifyState = AlertStateManager.setAlertTriggered(la.getID(), info.getMachineID(), this, "machine sent trigger event");
				// A log event is written only when the alert or machine-alerted state actually
				// changed, so repeated triggers add no log entries. The third argument is true for
				// trigger and false for reset.
				if (notifyState.alertStateChanged || notifyState.machineAlertedStateChanged) {
					Machine machineByID = machineRegistry.getMachineByID(machineID);
					if (machineByID != null) {
						LocatedAlertLogEvent event = new LocatedAlertLogEvent(la, machineByID, true);
						event.notifyState = notifyState;
						LoggingFramework.INSTANCE.logEvent(event);
					}
				}
			}
		} else
			
		if (type == 1589731351) {
			String alertID = message.getNextString();

			ResourceContainer rc = alertRegistry.get(alertID);
			if (rc instanceof LocatedAlert) {
				LocatedAlert la = (LocatedAlert)rc;
				AlertNotifyState notifyState = AlertStateManager.setAlertReset(la.getID(), info.getMachineID(), this, "machine sent reset event");
				if (notifyState.alertStateChanged || notifyState.machineAlertedStateChanged) {
					Machine machineByID = machineRegistry.getMachineByID(machineID);
					if (machineByID != null) {
						LocatedAlertLogEvent event = new LocatedAlertLogEvent(la, machineByID, false);
						event.notifyState = notifyState;
						LoggingFramework.INSTANCE.logEvent(event);
					}
				}
			}
		}
		
		String newComp = info.toComparisonString();
		if (!origComp.equals(newComp)) {
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			if (CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			// Goes through the static INSTANCE, so INSTANCE must be set before uploads are
			// processed.
			INSTANCE.notifyMachineDataChanged(info.getMachineID());
		}
	}
	
	/**
	 * Requests basic info only when none is held and shouldRequestBasics allows it.
	 * willRequestBasics is recorded before sending, even if no secure messenger is found and
	 * nothing gets sent.
	 */
	public void noBasicInfoFor(MachineInfo info) {
		if (!info.hasBasicInfo() && info.shouldRequestBasics()) {
			info.willRequestBasics();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(info.getMachineID(), "Requesting basic info for "+info.getMachineID()+" after notification from somewhere ex-ProxyServer of a lack of Basic Info");
			if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] (Poll) Requesting basic info from "+info.getMachineID());
			SecureMessenger secmsg = SecureMessengerDB.fetchSecureMessenger(info.getMachineID());
			if (secmsg != null) monitoring.requestBasicInfo(secmsg);
		}
	}
	
	/**********************************************************************
	 * SESSION HISTORY
	 **********************************************************************/
	private final SessionHistoryRepository historyRepository;
	private final MonitoringAPI monitoring = new MonitoringAPI();

	public void registerSessionInHistory(AbstractSession session, boolean registerWithPeers) {
		historyRepository.registerSession(session, registerWithPeers);
	}
	
	/**
	 * Defaults to registering the session with peers too.
	 */
	public void registerSessionInHistory(AbstractSession session) {
		registerSessionInHistory(session, true);
	}
	
	/**
	 * Timer task that clears a tech listener's session ID after a delay. A null listener is
	 * tolerated and only the log line is printed.
	 */
	class DelayedSessionTask extends TimerTask {
		private final TechTransactionListener techListener;
		
		public DelayedSessionTask(TechTransactionListener techTransactionListener) {
			techListener = techTransactionListener;
		}

		@Override
		public void run() {
			// This locks on the task instance only, not on tech_LOCK.
			synchronized (this) {
				if (techListener != null) techListener.cleanupSessionID();
			}
			System.out.println("[DelayedSessionRemover] Cleaned up "+techListener);
		}
	}
}
