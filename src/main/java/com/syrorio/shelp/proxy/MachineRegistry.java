/*
 * Keeps an in-memory registry of remote machines keyed by machine ID and tracks whether each one
 * is online from its periodic polls. Each poll goes through machinePolled, which sets a new expiry
 * time, the transport the machine reached us on (UDP, big pipe or plain HTTP polling), protocol
 * flags and auto-update state. A background poller thread calls getMachineNamesAdvanced, which
 * marks machines offline once they pass their expiry, logs offline events and forgets long-dead
 * machines. Activity, connection and lossy-message requests are sent straight away over UDP or the
 * big pipe when the machine has such a responder. Otherwise they are buffered on the
 * RegisteredMachine and handed out on the machine's next HTTP poll, and any thread waiting on that
 * machine is woken.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.VersionUtil;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOffline;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOfflineExtended;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOnline;
import com.syrorio.shelp.proxy.queued.QueuedAction;
import com.syrorio.shelp.proxy.queued.QueuedActionList;
import com.syrorio.shelp.proxy.queued.QueuedActionRunner;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.util.SafeAltClock;
import com.syrorio.shelp.util.autoupdate.AutoRestartCountUtil;
import com.syrorio.utils.Debugger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import utils.ddebug.DDLog;
import utils.loggingframework.LoggingFramework;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.collections.FixedSizeLinkedList;
import utils.progtools.resume.TCNFireListener;
import utils.progtools.resume.TccMap;
import utils.progtools.resume.TccStopException;
import utils.progtools.resume.ThreadCreateCallback;
import utils.progtools.resume.ThreadCreateNotifier;
import utils.udp.bidirectional.UDPResponder;

/**
 * Each instance starts its own poller thread in the constructor, so creating a registry has the
 * side effect of a permanent background sweep.
 */
public class MachineRegistry implements MachineRegistryInterface {

	/** This will request an availability check from the machine */
	public static final String REQUEST_AVAILABILITY_CHECK = "++%%RequestAvailabilityCheck%%++";

	/** This will request that the lossy message queue be processed immediately */
	public static final String PROCESS_LOSSY_MESSAGES = "++%%ProcessLossyMessages%%++";

	// Machines mapped as <machine id string> to <machine>
	
	private static final long TOLERANCE = 20000;
	/**
	 * Time of the last getMachineNamesAdvanced call; the poller reads it, so sweeps requested from
	 * elsewhere postpone the poller's own sweep.
	 */
	private long lastPolled=0;
	
	/**
	 * Guards the map below; lookups normally copy the entry out under this lock and then work on
	 * the RegisteredMachine outside it.
	 */
	private final Object map_LOCK=new Object();
	
	/**
	 * LinkedHashMap keeps insertion order, so scans such as getFirstMachineMatchingFilter and
	 * getMachineByName see machines in the order they were first registered or loaded.
	 */
	private final LinkedHashMap<String, RegisteredMachine> machineIDToRegisteredMachineMap=new LinkedHashMap<String, RegisteredMachine>();
	/**
	 * Runs a machine's queued actions when machinePolled sees it come back online.
	 */
	private final QueuedActionRunner actionRunner=new QueuedActionRunner(this);
	
	/**
	 * Rate-limits the console report for polls from blocked machines.
	 */
	private final BlockMachineStatsCounter blockedMachineStatsCounter=new BlockMachineStatsCounter();
	
	@Override
	public MachineInfo getMachineInfo(String machineID) {
		// Goes through getMachineByID, so the Machine's info is refreshed from the MachineDB
		// first; this throws on an unknown ID because getMachineByID returns null for it.
		return getMachineByID(machineID).getMachineInfo();
	}

	/**
	 * Returns null when the ID is unknown or the entry holds no Machine.
	 */
	public MachineName getMachineName(String machineID)
	{
		RegisteredMachine m;
		synchronized (map_LOCK) {			
			m=machineIDToRegisteredMachineMap.get(machineID);
		}
		if (m==null) return null;
		if (m.machine==null) return null;
		
		return m.machine.getMachineName();		
	}
	
	/**
	 * Returns the socket address recorded on the last poll, or null if the machine is unknown or
	 * has never polled since it was loaded.
	 */
	public String getMachineWanIP(String machineID)
	{
		RegisteredMachine m;
		synchronized (map_LOCK) {			
			m=machineIDToRegisteredMachineMap.get(machineID);
		}
		if (m==null) return null;
		return m.remoteSocketIPAddress;
	}
	
	/**
	 * The stop flag takes effect on the machine's next offline-to-online transition in
	 * machinePolled, where queued actions are removed and run.
	 */
	public void setStopMachineOnNextRegistration(String machineID, boolean stop) {
		RegisteredMachine val;
		synchronized (map_LOCK) {			
			val=machineIDToRegisteredMachineMap.get(machineID);
		}
		if (val==null) return;
		
		// The action list is created lazily and only when enabling; clearing a flag on a machine
		// with no list needs no work.
		if (val.queuedActionList==null)
		{
			if (stop==false) return;
			val.queuedActionList=new QueuedActionList(val.machine);
		}
		
		val.queuedActionList.setStopAction(stop);
		
	}
	
	/**
	 * Same lazy pattern as setStopMachineOnNextRegistration; the add/remove/hash values are stored
	 * with the migrate flag and used when queued actions run.
	 */
	public void setMigrateMachineOnNextRegistration(String id,
									boolean enable,
									String add,
									String remove,
									String publicKeyAuthHash) {
		RegisteredMachine val;
		synchronized (map_LOCK) 
		{			
			val=machineIDToRegisteredMachineMap.get(id);
		}
		if (val==null) return;
		
		// No list and enable == false means nothing is queued, so there is nothing to turn off.
		if (val.queuedActionList==null)
		{
			if (enable==false) return;
			val.queuedActionList=new QueuedActionList(val.machine);
		}
		
		val.queuedActionList.setMigrateAction(enable, add, remove, publicKeyAuthHash);
		
	}
	
	/**
	 * Forces the machine into the offline state without waiting for its poll timeout.
	 */
	public void setMachineOffline(String machineID) {
		RegisteredMachine val;
		synchronized (map_LOCK) {			
			val=machineIDToRegisteredMachineMap.get(machineID);
		}
		if (val==null) return;
		
		// Setting expiry to now makes the auto-forget timer in getMachineNamesAdvanced count from
		// this moment. No offline event is logged, because that check needs the machine to still
		// be available.
		val.expiryDate=System.currentTimeMillis();	
		
		Machine m=regMachineToMachine(val);
		if (m!=null) m.setAvailable(false);
	}
	
	/**
	 * Queues a run action carrying the given message, to be executed when the machine next comes
	 * online.
	 */
	public void setRunToolboxOnNextRegistration(String machineID, boolean enable, Message item) {
		
		RegisteredMachine val;
		synchronized (map_LOCK) {			
			val=machineIDToRegisteredMachineMap.get(machineID);
		}
		if (val==null) return;

		if (val.queuedActionList==null) {
			if (enable==false) return;
			val.queuedActionList=new QueuedActionList(val.machine);
		}
		
		val.queuedActionList.setRunAction(enable, item);		
	}
	

	/**
	 * Background sweeper; the loop never exits, and an interrupt only prints a trace and
	 * continues.
	 */
	class MachineRegistryPoller extends Thread
	{
		public MachineRegistryPoller()
		{
			super("MachineRegistryPoller");
		}
		
	    public void run() {

	        while (true) {
	            try {
	                Thread.sleep(10000);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	            
	            // With a 10 s sleep and a 20 s TOLERANCE, a sweep runs every 20–30 s unless other
	            // callers of getMachineNamesAdvanced keep lastPolled fresh.
	            if ((System.currentTimeMillis() - lastPolled) > TOLERANCE) {
	            	getMachineNamesAdvanced();
	            }
	        }
	    }
	}
	
	/**
	 * Starting the thread here means the poller can run before loadMachinesFrom fills the map.
	 */
	public MachineRegistry()
	{
		new MachineRegistryPoller().start();
	}
		
	/** This loads all machines from the MachineDB, registered as offline */
	public void loadMachinesFrom(MachineDB machineDB) {

		// The timeout comes from the current ServerConfig, read once per load.
		long defaultTimeout = ServerConfig.get().defaultMachineTimeoutMS;

		machineDB.loadAllFromDisk();
		
		String[] ids = machineDB.getAllMachineIDs();
		if (ids == null) return;

		// Expiry is set to now minus the default timeout, so every loaded machine is already past
		// expiry. Example: timeout 60000 ms, now = T, so expiry = T-60000 and the sweep treats it
		// as long expired.
		long expiryTime = System.currentTimeMillis() - defaultTimeout;

		for (String machineID : ids) {

			RegisteredMachine regMach = new RegisteredMachine(machineID, expiryTime);
			// Loaded machines start unavailable, so the sweep never logs an offline event for
			// them. Only a real poll marks them available.
			regMach.machine.setAvailable(false);
			regMach.machine.clearAllQueuedActions(false);

			machineIDToRegisteredMachineMap.put(machineID, regMach);
		}
	}
	
	/**
	 * Returns null for unknown IDs; otherwise whatever access-service version the last poll
	 * recorded.
	 */
	public String getVersionOf(String machineID) {

		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}
		if (m != null) return m.machine.getAccessServiceVersion();
		return null;
	}
	
	/**
	 *  This is used to figure out if a machine has a reliable delivery method or not
	 *  <ul>
	 *  	<li> Big pipe - guaranteed delivery</li>
	 * 		<li> UDP - not guaranteed</li>
	 * 		<li> HTTP - guaranteed delivery</li>
	 *  	<li> Never seen - not guaranteed</li>
	 *  </ul>
	 * */
	public boolean canProvideGuaranteedDelivery(String machineID) {
		
		// Big pipe counts as guaranteed even though isFromBigPipe needs a valid UDP responder, so
		// it must be tested before the plain UDP case.
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}
		
		if (m!=null) {	
			if (m.isFromBigPipe()) return true;
			// A UDP responder that is not a big pipe handler means datagrams only, with no
			// delivery guarantee; with no responder at all the machine is polling over HTTP and
			// its requests are queued until collected.
			if (m.isUdpResponderValid()) return false;
			return true;			
		}
		
		return false;
	}

	
	
	/**
	 * Called with activity arriving over the big pipe; it is queued as an HTTP request so the
	 * machine picks it up on its next poll.
	 */
	@Override
	public void passMachineBigPipeActivity(String machineID, String activity) {
		
		if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Looking up machine in MachineRegistry");
		
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}
		
		if (m != null) {
			// A machine that currently has a UDP responder cannot receive queued HTTP activity
			// this way, so the request is dropped with only a printed stack trace.
			if (m.isUdpResponderValid())
			{
				if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Got machine, but query method is UDP!?");
				new Exception("[BigPipe] UNABLE TO PASS UDP MESSAGE TO MACHINE!").printStackTrace();
			}
			else
			{
				if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Adding in HTTP activity request");
				m.addHTTPRequest(activity);			
			}
		}
	}
	
	/**
	 * Only type 3002000 envelopes are handled; unknown IDs and other types are logged under the
	 * clustering debug flag and dropped.
	 */
	@Override
	public void passMachineBigPipeMessage(String machineID, Message message) {

		if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Looking up machine in MachineRegistry");
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);			
		}
		
		if (m != null) {		
			if (m.isUdpResponderValid())
			{
				if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Got machine, but query method is UDP!?");
				new Exception("[BigPipe] UNABLE TO PASS UDP MESSAGE TO MACHINE!").printStackTrace();
			}
			else if(message.getType() == 3002000)
			{
				if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Got machine, about to try and pass in Lossy message");
				// Unwraps the inner message, the reverse of the 3002000 wrapping in
				// passMachineLossyMessage, before buffering it.
				Message ret = message.getNextMessage();
				if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Adding in Lossy message " + ret);
				m.addLossyMessage(ret);			
			}
			else
			{
				if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] unrecognised message type " + message.getType());
			}
		}
		else
		{
			if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] machine not found in map");
		}
	}
	
	/**
	 * Returns true when the message was sent or buffered, false for unknown machines or a failed
	 * UDP send.
	 */
	public boolean passMachineLossyMessage(String machineID, Message message) {

		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);			
		}		
		
		if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) DDLog.log(machineID, "Asked to send lossy message to "+machineID+" "+m+" "+(m!=null ? m.udpResponder : null)+" "+(m!=null ? m.udpUID : null));

		if (m != null) {
			
			// With a live UDP responder the message is sent immediately; it is not kept for a
			// later retry.
			if (m.isUdpResponderValid())
			{
				// The caller's message is nested inside a type 3002000 envelope before
				// serialisation.
				Message msg=new Message(3002000);
				msg.append(message);
				byte[] dat;
				dat=MessageUtils.messageToBytes(msg);
				try {
					if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) DDLog.log(machineID, "Sending UDP message now");
					m.respondUdp(dat);
					return true;
				}
				catch(Exception x) 	{		
					x.printStackTrace();
					return false;
				}
			}
			else
			{
				// HTTP-polling machines get the message buffered, subject to the size limits in
				// addLossyMessage, and delivered through appendAllLossyMessages.
				m.addLossyMessage(message);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Chooses a transport in a fixed order: big pipe first, then UDP, then a queued HTTP request.
	 * Returns false only for unknown machines or send failures.
	 */
	public boolean requestMachineAutomatedActivity(final String machineID, final String activity) {

		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}

		if (m != null) {
			
			// This side effect sets WebDownloadServer's fake version for 90 seconds, before the
			// activity itself is sent.
			if (activity.startsWith("ACTIVITY_CLEAR_VERSION")) {
				WebDownloadServer.FAKE_VERSION = "SSuite-5-1-REP-"+System.currentTimeMillis();
				WebDownloadServer.FAKE_VERSION_UNTIL = System.currentTimeMillis() + 90000;
			}
			
			// Tested before the UDP branch because a big pipe handler also passes
			// isUdpResponderValid.
			if (m.isFromBigPipe())
			{
				if (CentralDebugging.PX_BPH_VERBOSE) System.out.println("Adding BPH activity request for "+machineID+" ("+activity+")");
				try {
					m.respondBigPipeActivity(activity);
				} catch (IOException x) {
					System.out.println("Unable to respond via BPH to "+machineID+" - "+x);
					return false;
				}			
				return true;
			}
			
			// The UDP payload is a type 55430001 message: timestamp, activity, our short and full
			// version, the remote-access version, the condenser URL (or ""), then the public key
			// hash portion.
			if (m.isUdpResponderValid())
			{					
				Debugger.info("Sending activity request for "+machineID+" ("+activity+")");
				
				Message msg=new Message(55430001);
				msg.append(System.currentTimeMillis());
				msg.append(activity);
				msg.append(VersionUtil.getShortVersion());
				msg.append(VersionUtil.getVersion());
				msg.append(WebDownloadServer.getRemoteAccessJwVersion(false));
				
				if (ProxyServer.INSTANCE.isCondenserNode()) msg.append(ServerConfig.get().condenserForURL);
				else msg.append("");
				
				// Append host hash
				msg.append(ProxyServer.INSTANCE.getPublicKeyHashPortion());
				
				byte[] dat;
				dat=MessageUtils.messageToBytes(msg);
				try {
					// Sent three times, 50 ms apart, because UDP may drop a datagram. An exception
					// on any send aborts the rest and returns false.
					for(int i=0;i<3;i++) {
						m.respondUdp(dat);
						try { Thread.sleep(50); } catch (Exception x) { }
					}
					return true;
				}
				catch(Exception x) 	{				
					Debugger.warning("Failed to send actvity request to "+machineID+" "+x);
					return false;
				}			
			}			
			
			// Fallback for HTTP-polling machines: the request waits in the machine's request list
			// until the next poll pops it.
			Debugger.info("Adding activity request for "+machineID+" ("+activity+")");
			m.addHTTPRequest(activity);
			return true;
		}

		return false;
	}
	
	/**
	 * Reuses the connection path with a marker ID; for UDP machines that path returns true without
	 * sending, and for HTTP machines the marker is queued as a request.
	 */
	public void requestMachineProcessLossyMessages(String machineID) {	
		requestMachineConnection(machineID, PROCESS_LOSSY_MESSAGES, null, false, System.currentTimeMillis(),0,false);		
	}
	
	/**
	 * The marker makes requestMachineConnection build the shorter 55430002 availability message
	 * instead of a connection request.
	 */
	public void requestMachineAvailabilityCheck(String machineID) {	
		requestMachineConnection(machineID, REQUEST_AVAILABILITY_CHECK, null, false, System.currentTimeMillis(),0,false);
	}
	
	/**
	 * The returned requester keeps one request timestamp for all its attempts so the machine sees
	 * them as the same request.
	 */
	public ConnectRequester createMachineConnectionRequester(String machineID, String connectionID, String windowsSessionID)
	{
		return new ConnectRequester(machineID, connectionID, windowsSessionID);
	}
	
	
	/**
	 * Multiple poking of specific connection ports for a specified machine
	 */
	
	class ConnectRequester
	{
		/**
		 * Fixed for the life of the requester, together with connectionID and the session ID.
		 */
		final String machineID;
		final String connectionID;
		/**
		 * Taken once at construction and sent as the clock stamp on every attempt.
		 */
		final long requestClockStamp;
		/**
		 * Counts only calls to makeFirstConnectionRequest; UDP connection attempts report success
		 * once this reaches 3.
		 */
		int nAttempts=0;
		boolean firstAttempt=true;		
		/**
		 * Earliest time the next re-poke may be sent; trySubsequentConnectionPoke checks it.
		 */
		long nextUdpPokeAt;
		private final String windowsSessionID;
		
		public ConnectRequester(String machineID, String connectionID, String windowsSessionID)
		{
			this.machineID=machineID;
			this.connectionID=connectionID;
			this.windowsSessionID=windowsSessionID;
			
			requestClockStamp=System.currentTimeMillis();
		}
		
		/**
		 * Meant to be called repeatedly. For a UDP machine it returns false on the first two calls
		 * and true on the third, because requestMachineConnection returns nAttempts >= 3.
		 */
		public boolean makeFirstConnectionRequest()
		{
			nAttempts++;
			// Delays the first follow-up poke by 500 ms after each direct attempt.
			nextUdpPokeAt=System.currentTimeMillis()+500;
			boolean okToConnect=requestMachineConnection(machineID, connectionID, windowsSessionID, firstAttempt, requestClockStamp, nAttempts, false);
			firstAttempt=false;
			return okToConnect;
		}	
				
		/**
		 * Safe to call in a tight loop: it sends at most once per 2.5 s after the first 500 ms. It
		 * passes nAttempts 0 and isUdpReRequest true, so HTTP machines get nothing queued again.
		 */
		public void trySubsequentConnectionPoke()
		{
			if (System.currentTimeMillis()>nextUdpPokeAt)
			{
				requestMachineConnection(machineID, connectionID, windowsSessionID, false, requestClockStamp, 0, true);
				nextUdpPokeAt=System.currentTimeMillis()+2500;
			}
		}
		
	}
	
	/**
	 * Returns true when the request was delivered or queued in a way the caller may proceed on.
	 * For UDP that means the send succeeded and nAttempts >= 3, so calls with nAttempts 0 never
	 * report success.
	 */
	private boolean requestMachineConnection(
							final String machineID,
							final String connectionID,
							final String windowsSessionID,
							final boolean firstAttempt,
							final long clockStamp,
							final int nAttempts,
							final boolean isUdpReRequest
							) {

		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}

		if (m != null) {
			
			// Big pipe machines receive the connection ID, with ":::" and the Windows session ID
			// appended when one is given, as an activity.
			if (m.isFromBigPipe()) {
				if (CentralDebugging.PX_BPH_VERBOSE) System.out.println("Adding BPH connection request for "+machineID+" ("+connectionID+")");			

				try {
					if (windowsSessionID!=null && windowsSessionID.trim().length() > 0){
						m.respondBigPipeActivity(connectionID+":::"+windowsSessionID);
					} else {
						m.respondBigPipeActivity(connectionID);					
					}
				} catch (IOException x) {
					System.out.println("Unable to respond via BPH to "+machineID+" - "+x);
					return false;
				}
				return true;
			}

			if (m.isUdpResponderValid())
			{	
				if (firstAttempt)
					Debugger.info("Sending connection request for "+machineID+" ("+connectionID+") ("+
										nAttempts+") ("+isUdpReRequest+") ("+m.udpResponder+" / "+m.udpUID+")"
									);
				
				// Lossy messages need no UDP trigger here, so the marker counts as done without
				// sending.
				if (connectionID.equals(PROCESS_LOSSY_MESSAGES)) {
					return true;					
				}
				
				Message msg;
				// The availability check carries only the clock stamp and our short version; other
				// IDs get the full connection payload.
				if (connectionID.equals(REQUEST_AVAILABILITY_CHECK))
				{
					msg=new Message(55430002);
					msg.append(clockStamp);
					msg.append(VersionUtil.getShortVersion());												
				}
				else
				{
					msg=new Message(55430001);											
					msg.append(clockStamp);
					if (windowsSessionID!=null && windowsSessionID.trim().length() > 0) {
						msg.append(connectionID+":::"+windowsSessionID);						
					} else {
						msg.append(connectionID);										
					}
					msg.append(VersionUtil.getShortVersion());
					msg.append(VersionUtil.getVersion());
					msg.append(WebDownloadServer.getRemoteAccessJwVersion(false));
					if (ProxyServer.INSTANCE.isCondenserNode()) msg.append(ServerConfig.get().condenserForURL);
					else msg.append("");
					
					// Append host hash
					msg.append(ProxyServer.INSTANCE.getPublicKeyHash());
				}
				
				byte[] dat=MessageUtils.messageToBytes(msg);
				try {
					m.respondUdp(dat);
					// Example: attempts 1 and 2 return false even if the send works, attempt 3
					// returns true.
					return (nAttempts>=3);
				}
				catch(Exception x) 	{			
					if (firstAttempt) Debugger.warning("Failed to send connection request to "+machineID+" "+x);
					return false;
				}			
			}

			// A re-poke is only meaningful for UDP, so HTTP machines are not queued a second time
			// by trySubsequentConnectionPoke.
			if (isUdpReRequest) return true;		
	
			if (windowsSessionID!=null && windowsSessionID.trim().length() > 0) {
				m.addHTTPRequest(connectionID+":::"+windowsSessionID);
			} else {
				m.addHTTPRequest(connectionID);
			}
			return true;
		}
		
		// The warning and the optional dump of all known IDs appear only on the first attempt so
		// retries do not flood the log. The dump reads the key set without map_LOCK.
		if (firstAttempt) {
			Debugger.warning("No machine with ID "+machineID+" found in Machine Registry, will keep trying for specified timeout...");
			
			if (CentralDebugging.PX_VERBOSE_MACHINELIST_ON_NOT_FOUND)
			{
				for(String s : machineIDToRegisteredMachineMap.keySet())
				{
					Debugger.warning("Machine: "+String.valueOf(s));
				}
			}
		}
		return false;
	}
	
	/**
	 * Hands out the ThreadCreateNotifiers used for resumable waits on machines that have no
	 * pending request.
	 */
	private final TccMap resumeMap = new TccMap(new SafeAltClock());
	
	/**
	 * Either returns a pending request ID for the machine, or registers a resumable wait and
	 * unwinds by throwing TccStopException. The caller is resumed when wakeAndProcessNow fires the
	 * notifier.
	 */
	public String getConnectionIdOrdoResumableWait(
			final ThreadCreateCallback callback,
			final String machineID,
			final long ms)
	{
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}

		if (m == null) 
		{
			System.out.println("[MachineRegistry] Unable to locate machine with ID "+machineID);
			return null;
		}

		String connectionID;
		// The pop and the wait registration happen under general_LOCK. A request added by
		// addHTTPRequest at the same time is either popped here or arrives after the notifier is
		// registered, and then its wakeAndProcessNow fires it.
		synchronized(m.general_LOCK)
		{
			connectionID = getMachineRequestIdOrNull(m, machineID);	
			if (connectionID == null)
			{
				ThreadCreateNotifier tcn = resumeMap.doResumableWait(callback, ms);
				m.addToBeNotified(tcn);
				// Control leaves by exception rather than by returning; callers must let
				// TccStopException propagate.
				throw new TccStopException();
			}
		}
		
		return connectionID;
	}
	
	/**
	 * Blocks for up to ms milliseconds, ending early when addHTTPRequest or addLossyMessage calls
	 * wakeAndProcessNow on this machine.
	 */
	public void doNotifiableWait(final String machineID, final long ms)
	{
		Object lock;
		synchronized (map_LOCK) {
			RegisteredMachine m = machineIDToRegisteredMachineMap.get(machineID);
			lock = m.wakeme_LOCK;
		}
		
		synchronized (lock) {
			try {
				// An early wake, an interrupt or a spurious wakeup all simply return; callers must
				// check again for work themselves.
				lock.wait(ms);
			}catch (Throwable e){ }
		}
	}
	
	/**
	 * Runs on every poll. It decides whether to ask an auto-updating machine to restart its
	 * service, limited by the per-machine AutoRestartCountUtil backoff.
	 */
	private void checkMachineAutoUpdate(String machineID)
	{
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}
		if (m != null) {
			
			// Auto restart state checking
			if (m.machine.isAutoUpdating() && m.restartCountUtil == null) {
				// The restart counter lives only while auto-update is on. Switching auto-update
				// off drops it, so its backoff history starts again if auto-update is later
				// re-enabled.
				m.restartCountUtil = new AutoRestartCountUtil();
			} else if (!m.machine.isAutoUpdating() && m.restartCountUtil != null) {
				m.restartCountUtil = null;
			}
			
			if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] machine "+m.machine.getMachineName()+" polling (autoUpdate:"+m.machine.isAutoUpdating()+")");			
			// When requestAutoRestart refuses, nothing is sent and a warning may print. Otherwise
			// the version and build decide whether a restart is requested.
			if (m.machine.isAutoUpdating())
			{
				if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] we are autoupdating");
				
				// Backoff check - have machine already done lots of restarts?
				if (m.restartCountUtil.requestAutoRestart() == false) {
					if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) {
						System.out.println("[MRegistry] ["+machineID+"] skipping auto restart (last: " + m.restartCountUtil.getLastRestartHoursAgo() + "hrs ago) (next: in " + m.restartCountUtil.getNextRestartHours() + "hrs) (total:+"+m.restartCountUtil.getTotalRestartRequests()+")");
					}
					if (m.restartCountUtil.showWarning()) {
						System.out.println("[MRegistry] ["+machineID+"] WARNING: machine " + m.machine.getMachineName() + " has attempted " + m.restartCountUtil.getTotalRestartRequests() + " restarts, but is not updating. Manual reinstallation of this service may be required.");
					}
				} else {

						
						
						// Get machines version
						String mver=m.machine.getAccessServiceVersion(false);
						// A null or empty version skips every restart decision.
						if (mver!=null && mver.length()>0)
						{
							if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] machine ver is "+mver);						
								
								// Only versions whose first parsed component is 4 or higher are
								// handled; older services are never asked to restart from here.
								if (VersionUtil.getMajorMinorSubFrom(mver)[0]>=4)
								{
									
									// Exact string match: "4.1" always gets a restart request,
									// without any build comparison.
									if (mver.equals("4.1"))
									{
										if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] restarting v4.1 service");

										// Special handling for version 4.1
										System.out.println("[MRegistry] ["+machineID+"] Asking "+m.machine.getMachineName()+" to update from "+mver);
										requestMachineAutomatedActivity(machineID, "ACTIVITY_RESTART_SERVICE");	
									}
									else
									{
										// Check version
										if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] > v4.1, so checking build information");
										
										// Set when the machine reports no build, or a build string
										// that sorts before ours.
										boolean mustUpdateNow = false;
											
										String mbuild = m.machine.getBuild();
										if (mbuild == null)
										{
											// Machine on 4.x release but doesn't include build information
											if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] >v4.1, but no known build (build info not being uploaded)");
											mustUpdateNow = true;
										}
										else
										{
												if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] >v4.1, machine build is "+mbuild+" vs "+com.syrorio.sdesktop.util.Version.getSsuiteFullBuildVersion());
												// String.compareTo orders character by character,
												// e.g. "A2" sorts before "A3", so the comparison
												// follows that ordering.
												if (mbuild.compareTo(com.syrorio.sdesktop.util.Version.getSsuiteFullBuildVersion()) < 0)
												{
													mustUpdateNow = true;
												}
											}
										
										if (mustUpdateNow)
										{
											// Uses the MachineDB entry only for the log text; the
											// restart itself goes through
											// requestMachineAutomatedActivity like the 4.1 case.
											MachineInfo mi=ProxyServer.INSTANCE.getMachineDB().getInfoFor(m.machine.getMachineID());
											if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] Update is required for "+mi.getMachineName());											
											System.out.println("[MRegistry] ["+machineID+"] Asking "+mi.getMachineName()+" to update from "+mi.getSHBuildVersion() + " to ours (" + com.syrorio.sdesktop.util.Version.getBuildDate()+ ")");
											requestMachineAutomatedActivity(machineID, "ACTIVITY_RESTART_SERVICE");
										}
								}
							}
						}
						else						
						{ 
							if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] Machine version is null");
						}
					
				}
			
			}
			else
			{
				if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] ["+machineID+"] Not autoupdating.");
			}
		}
	}
	
	/**
	 * Public entry that looks the machine up and delegates. Each call removes the returned request
	 * from the machine.
	 */
	public String getMachineRequestIdOrNull(String machineID)
	{
		/*
		 * Returns the next machine requestId that applies to the given machine, or null if
		 * 	- This machine is not in the registry
		 * 	- There have been no requests from the operator to perform any particular activity
		 * */		
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);			
		}		
		
		return getMachineRequestIdOrNull(m,machineID);
	}
		
	/**
	 * getHTTPRequestCount first drops requests older than RestartRequest.isTooOld allows, so stale
	 * requests are never handed out. The pop then returns the head of the remaining list.
	 */
	private String getMachineRequestIdOrNull(RegisteredMachine m, String machineID)
	{
		if (m != null) {			
			
			if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) 
				System.out.println("[MRegistry] machine "+m.machine.getMachineName()+" with id "+machineID+" polling");
			
			synchronized(m.general_LOCK)
			{
				// A count of zero or less ends the call with null.
				final int requestSize = m.getHTTPRequestCount();
				
				if (requestSize <= 0) return null;
				
				if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) 
					System.out.println("[MRegistry] a request is waiting (size="+requestSize+") for "+machineID);
				
				String popHTTPRequest = m.popHTTPRequest();
				
				if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) 
					System.out.println("[MRegistry] request is "+popHTTPRequest+" for "+machineID);

				return popHTTPRequest;
			}
		}		
		return null;
	}
	
	/**
	 * Moves the machine's whole lossy buffer into appendTo, retyped as 3005000, and starts a new
	 * empty buffer. Nothing happens for unknown IDs.
	 */
	public void appendAllLossyMessages(String machineID, Message appendTo) {
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);			
		}
		if (m == null) return;

		// The swap happens under general_LOCK inside getAndClearLossyMessages, so messages added
		// concurrently land in the new buffer, not in the one being sent.
		Message lm=m.getAndClearLossyMessages();
		lm.setType(3005000);
		appendTo.append(lm);
	}
	
	/**
	 * Static, so the startup-suppression notice prints once per JVM rather than once per registry.
	 */
	private static boolean firstMachineOnlineEvent = true;
	
	/**
	 * Handles one poll: block check, registration or expiry extension, transport and flag updates,
	 * change notification, auto-update check, and on an offline-to-online transition an online
	 * event plus queued actions. Returns the machine name as text.
	 */
	public String machinePolled(String machineID, long millis, String inUse, String versionOnly,
				String build, String pkHashPortion, boolean isHTTP10, Object udpUID,
				UDPResponder udpRespond, String remoteSocketIPAddress, boolean https)
					throws AccessManager.MachineBlockedException {
		
		boolean reportOnline = false;
		
		/** Notify a machine has been added to machine registry. Do not notify the same machine twice! */
		boolean notifyAdded = false;
		
		// One timestamp is used for expiry and lastContact. Example: millis 30000 at tnow T gives
		// expiry T+30000, and the sweep marks it offline after T+50000.
		long tnow = System.currentTimeMillis();
		
		/* Check if the machine is blocked */
		boolean isBlocked = ServerConfig.get().isMachineBlocked(machineID);
		
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
			// A blocked machine is dropped from the registry and reported as removed on its first
			// poll after blocking. Later polls find no entry and get MachineBlockedException.
			if (isBlocked) {
				if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] Machine " + machineID + " polled but is blocked");
				blockedMachineStatsCounter.blockedMachinePolled();
				if (m != null) {
					m.machine.setAvailable(false);
					machineIDToRegisteredMachineMap.remove(machineID);
					ProxyServer.INSTANCE.notifyRemoved(machineID, m.machine);
					return "" + m.machine.getMachineName();
				} else {
					throw new AccessManager.MachineBlockedException();
				}
			}
			
			/* Now let's see if the machine has been polled before or not */
			if (m == null) {
				// A new machine always reports online, and ProxyServer is notified after its
				// fields are filled in, further down.
				if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] New machine "+machineID+" just polled");
				notifyAdded = true;
				m = new RegisteredMachine(machineID, tnow + millis);
				synchronized (map_LOCK) {
					machineIDToRegisteredMachineMap.put(machineID, m);
					reportOnline = true; // Machine is new, therefore we should report online
				}
			} else {
				if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] Machine "+machineID+" polled");
				// Otherwise, there is already a machine in the list, so extend it
				m.expiryDate = tnow + millis;
				// Only a machine that was marked unavailable (expired, set offline or loaded from
				// disk) counts as coming online again.
				if (!m.machine.isAvailable()) {
					reportOnline = true;
				}
			}
		}
		
		// Written outside map_LOCK, after the entry is already visible to other threads.
		m.remoteSocketIPAddress = remoteSocketIPAddress;
		
		// Set machine as being available		
		m.machine.setAvailable(true);
		
		// Snapshot taken after the availability change but before the version, build and flag
		// updates, so any of those changes trigger notifyMachineDataChanged.
		String origCmp = m.machine.toComparisonString();
				
		m.lastContact = tnow;

		m.machine.setAccessServiceVersion(versionOnly);
		m.machine.setAccessServiceBuild(build);
		
		// Work out mismatch problem between host and service hash
		
		try {
			// The service sends only part of our key hash; it must match the end of the full hash
			// after trimming and lowercasing. Example: server "abcd1234" with portion "1234" is
			// fine, portion "9999" flags a mismatch.
			String serverHash = ProxyServer.INSTANCE.getPublicKeyHash();
			boolean problem=false;
			
			if (serverHash!=null && pkHashPortion!=null)
			{
				if (pkHashPortion.length()>0) 
				{
					// Trim / normalize both
					serverHash = serverHash.trim().toLowerCase();
					pkHashPortion = pkHashPortion.trim().toLowerCase();
					
					// A null or empty portion, or a null server hash, leaves problem false.
					if (!serverHash.endsWith(pkHashPortion)) problem=true;
				}				
			}
			
			if (problem) { if (CentralDebugging.PX_RA_HASH_MISMATCH) System.out.println("[ProxyServer] Hash mismatch on machine "+m.machine.getName()+":\n  Service hash "+pkHashPortion+"\n  Server hash  "+serverHash); }
			m.machine.setProblemHashMismatch(problem);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			m.machine.setProblemHashMismatch(false);
		}
		
		// Set HTTP 1.0 problem
		try {
			m.machine.setProblemHTTP10Problem(isHTTP10);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			m.machine.setProblemHTTP10Problem(false);
		}
		
		if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING)
		{
			String extra = ("Machine "+machineID+" polling info: build="+build + " / ver="+versionOnly + " / name="+m.machine.getMachineName() + " / req="+m.getHTTPRequestCount() + " udpID="+udpUID);
			System.out.println("[MRegistry] "+extra);
		}
		
		
		// inUse is optional; a non-numeric value prints a trace and resets the state to 0.
		if(inUse!=null) {
			try {
				final int previousInUse = m.machine.isInUse();
				final int newInUse = Integer.parseInt(inUse);
				
				m.machine.setInUse(newInUse);

				// Only the 1 to 2 transition stamps the last-in-use time; other transitions leave
				// it unchanged.
				if (newInUse==2 && previousInUse == 1)  m.machine.setLastInUseTimeMillis(System.currentTimeMillis());
			}catch (Throwable t)  { 
				t.printStackTrace(); 
				m.machine.setInUse(0); 
			}
		}
				
		// The responder and UID are replaced on every poll, so a machine that switches to HTTP
		// polling gets null here and stops counting as UDP or big pipe.
		synchronized(m.udp_LOCK)
		{
			m.udpUID=udpUID;
			m.udpResponder=udpRespond;			
			try {
				// Polling protocol: 1 = UDP, 2 = HTTP, 3 = HTTPS
				if (m.udpResponder!=null) m.machine.setPollingProtocol((byte) 1);
				else {
					if (https) m.machine.setPollingProtocol((byte) 3);
					else m.machine.setPollingProtocol((byte) 2);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	
		if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) DDLog.log(machineID, "Machine "+machineID+" ("+
								m.machine.getMachineName()+") polled from "+
								m.udpResponder+" / "+m.udpUID);
		
		// Goes through getMachineByID so the notified Machine already carries fresh MachineDB
		// info.
		if (notifyAdded) ProxyServer.INSTANCE.notifyAdded(machineID, getMachineByID(machineID));
		
		/* If the machine data has been changed */
		String newCmp = m.machine.toComparisonString();
		// Compares the snapshot from before the updates with the state after them; unchanged polls
		// send no notification.
		if (!origCmp.equals(newCmp))
			ProxyServer.INSTANCE.notifyMachineDataChanged(machineID);
		
		/* Update auto update info for this machine */				
		checkMachineAutoUpdate(machineID); 
		
		/* If the machine has come online, this will report the machine as being online
		 * and then process actions associated with the machine (e.g. run a tech toolkit) */
		if (reportOnline) {			
			if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] Reporting machine "+machineID+" ["+m.machine.getMachineName()+"] as online");
			reportOnline(m.machine.getMachineName(), remoteSocketIPAddress);
		
			// Queued actions are taken out of the list here, so each batch runs only once, on the
			// poll that brings the machine online.
			if (m.queuedActionList!=null) {
				ArrayList<QueuedAction> actions = m.queuedActionList.removeActions();
					
				if (actions!=null && actions.size()>0) {
					System.out.println("[MachineRegistry] Machine "+m.machine.getMachineID()+" is online now, running "+actions.size()+" actions.");
					// Run queued actions now that the machine is back online
					actionRunner.run(m.machine.getMachineID(), actions);
				}
			}
		}
		
		return ""+m.machine.getMachineName();
	}
	
	
	/**
	 * Online events are suppressed during the first five minutes after startup, presumably so that
	 * machines reconnecting at that time do not each log an event.
	 */
	private void reportOnline(MachineName machineName, String remoteSocketIPAddress)
	{	
		// The notice about suppression prints only once, guarded by the static flag.
		if (!ProxyServer.INSTANCE.isWithin5MinutesOfStartup()) {
			/* Log remote machine online event */
	        RemoteMachineOnline onlineEvent = RemoteMachineOnline.createEvent(machineName.toString(), remoteSocketIPAddress);
	        LoggingFramework.INSTANCE.logEvent(onlineEvent);
		} else {
			if (firstMachineOnlineEvent) {
				firstMachineOnlineEvent = false;
				System.out.println("[MachineRegistry] Warning: Server will not report 'Machine Online' events for 5 minutes after startup. Skipping event...");
			}
		}
	}
	
	/**
	 * Counts every entry, including unavailable and blocked-but-not-yet-polled machines.
	 */
	public int getMachineMapSize()
	{
		int size;
		synchronized (map_LOCK) {
			size = machineIDToRegisteredMachineMap.size();
		}
		return size;
	}

	// Helper method
	private Machine regMachineToMachine(RegisteredMachine val) {
		
		// Mutates and returns the registry's own Machine. Each call reloads its MachineInfo from
		// the MachineDB and copies lastContact into the last ping time.
		MachineInfo mi = ProxyServer.INSTANCE.getMachineDB().getInfoFor(val.machine.getMachineID());
		
		if (!mi.hasBasicInfo()) {
			ProxyServer.INSTANCE.noBasicInfoFor(mi);
		}					
		
		Machine machine = val.machine;
		
		machine.setLastPingTimeMillis(val.lastContact);
		machine.setMachineInfo(mi);
		
		return machine;
	}

	// Gets the machine based on the machine ID string
	@Override
	public Machine getMachineByID(String id) {
		// Returns null for unknown IDs; otherwise the live Machine refreshed through
		// regMachineToMachine.
		RegisteredMachine val;
		
		synchronized(map_LOCK)
		{
			val = machineIDToRegisteredMachineMap.get(id);
		}
				
		if (val==null) return null;
		return regMachineToMachine(val);	
	}
	
	// Gets all the registered machines without processing
	private ArrayList<RegisteredMachine> getAllRegisteredMachines()
	{
		// Copies the entries under map_LOCK so callers can iterate and do slow work without
		// holding the lock.
		ArrayList<RegisteredMachine> all=new ArrayList<RegisteredMachine>();
		synchronized(map_LOCK)
		{
			for(String key : machineIDToRegisteredMachineMap.keySet()) {
				RegisteredMachine val = machineIDToRegisteredMachineMap.get(key);
				all.add(val);
			}			
		}
		return all;
	}
	
	@Override
	public Machine[] getMachineNamesAdvanced() {

		// Recorded first, so the poller sees this sweep even if the loop below takes long.
		lastPolled = System.currentTimeMillis();
		
        ArrayList<RegisteredMachine> regs=getAllRegisteredMachines();
        
		ArrayList<Machine> names = new ArrayList<Machine>();

		// Auto-forget is held off for 60 s after the configuration is loaded, so a timeout that
		// has just been set does not forget machines at once.
		boolean autoForget = ServerConfig.get().autoForgetEnabled;		
		long autoForgetMS = ServerConfig.get().autoForgetTimeoutMS;				
		if (autoForget) {
			long lastLoadTime = ServerConfig.get().getLastLoadTime();
			if (System.currentTimeMillis() -lastLoadTime < 60 * 1000) {
				System.out.println("[MachineRegistry] Auto forget was enabled. Waiting before applying as the administrator may still be configuring it.");
				autoForget = false;
			}
		}

		// Timeline for expiry E: at E+20000 an available machine is marked offline and an event
		// logged; after E+320000 one extended-offline event follows; after E+20000+autoForgetMS it
		// may be forgotten.
		for (RegisteredMachine val : regs) {		
				
		    // if current time is greater than expiry date then the machine has
		    // not pinged in a while.  It must be unavailable in all cases.					
		    
			
			/**********************************
			 *  EXTENDED TIME-BASED CHECKS (5 MINS) 
			 * *******************************/
            if (System.currentTimeMillis() > (val.expiryDate + TOLERANCE + (5 * 60 * 1000)) && val.transientOfflinedReadyForExtendedCheck) 
            {
        		// Allow event to be logged next time this method is called, if the machine has later gone offline again
                val.transientOfflinedReadyForExtendedCheck = false;
                
                /* Log remote offline machine event (for extended time) */
                RemoteMachineOfflineExtended offlineEvent = RemoteMachineOfflineExtended.createEvent(val.machine.getMachineName().toString(), val.remoteSocketIPAddress);
                // The extended check runs before the standard one, so a flag set in this sweep is
                // first examined on a later sweep.
                LoggingFramework.INSTANCE.logEvent(offlineEvent);
            } 

		    
		    
			/**********************************
			 *  STANDARD ONLINE/OFFLINE MACHINE CHECKS 
			 * *******************************/
            if (System.currentTimeMillis() > (val.expiryDate + TOLERANCE)
                    && val.machine.isAvailable()) 
            {
                                
                /* Log remote offline machine event */
                RemoteMachineOffline offlineEvent =
                    RemoteMachineOffline.createEvent(val.machine.getMachineName().toString(), val.remoteSocketIPAddress);
                LoggingFramework.INSTANCE.logEvent(offlineEvent);
                
                // Flag that the machine is transient - if the machine is still found
                // offline five minutes later, an extended offline event is logged
                val.transientOfflinedReadyForExtendedCheck = true;
                
                // Marked unavailable only after the event is logged, so the event fires once per
                // offline episode.
                val.machine.setAvailable(false);
            }

            /**********************************
			 *  AUTO FORGET TEST
			 * *******************************/
            if (autoForget 
            		&& !val.machine.isAvailable()
            		&& ((System.currentTimeMillis() - val.expiryDate - TOLERANCE) > autoForgetMS)) {
            	// Forgetting goes through ProxyServer; the machine is left out of this sweep's
            	// result.
            	System.out.println("[MachineRegistry] Autoforget machine with ID " + val.machine.getMachineID());
            	
            	ProxyServer.INSTANCE.forgetMachineByID(val.machine.getMachineID());
            	continue;
            }            
            
			// Each machine returned is refreshed with current MachineDB info.
			names.add(regMachineToMachine(val));		
		}			

		return names.toArray(new Machine[0]);
	}

	
	/**
	 * One queued request ID with its creation time, used to age out stale requests.
	 */
	public static class RestartRequest
	{
		final long time;
		final String id;
		
		public RestartRequest(String id)
		{
			this.id=id;
			this.time = System.currentTimeMillis();
		}
	
		public boolean isTooOld()
		{
			// 1000 * 60 * 1000 ms is 60,000,000 ms, i.e. 1000 minutes, about 16.7 hours.
			return (System.currentTimeMillis() - time) > (1000 * 60 * 1000);
		}
	}
		
	// Custom structure for storing a machine,
	// last reported contact time, and expiry date
	public static class RegisteredMachine implements TCNFireListener {
		
		/**
		 * Not final: createSyntheticMachines replaces it after construction.
		 */
		Machine machine;
		
		/**
		 * Present only while the machine is auto-updating; see checkMachineAutoUpdate.
		 */
		private transient AutoRestartCountUtil restartCountUtil;
		/**
		 * Created lazily by the set...OnNextRegistration methods and drained in machinePolled.
		 */
		private transient QueuedActionList queuedActionList;
		/**
		 * Soft cap on the rough byte size of buffered lossy messages; the first BUFFER_MIN_MSGS
		 * messages ignore it.
		 */
		final int BUFFER_MAX_BYTES=20000;
		final int BUFFER_MIN_MSGS=3;

		/**
		 * Pending request IDs for HTTP polling, constructed with size 5; popped from the head by
		 * popHTTPRequest.
		 */
		final FixedSizeLinkedList<RestartRequest> requests=new FixedSizeLinkedList<RestartRequest>(5);
		
		/**
		 * Accumulates lossy messages as nested entries until getAndClearLossyMessages swaps it
		 * out.
		 */
		Message bufferedLossyMessages=new Message();
		
		int bytesBuffered=0;
		
		boolean discardPrinted=false;
		/**
		 * Time after which the sweep treats the machine as gone (plus TOLERANCE).
		 */
		long expiryDate;
		long lastContact;
		
		/**
		 * Set when the standard offline event is logged; cleared once the extended event has been
		 * logged.
		 */
		boolean transientOfflinedReadyForExtendedCheck = false;
 		
		String remoteSocketIPAddress;
		
		/**
		 * Together with udpResponder, identifies the return path for UDP and big pipe sends; both
		 * are replaced on each poll under udp_LOCK.
		 */
		Object udpUID;
		UDPResponder udpResponder;
		
		/**
		 * Guards the request list, the lossy buffer and the resume list.
		 */
		final Object general_LOCK=new Object();
		final Object udp_LOCK=new Object();

		/**
		 * Monitor that doNotifiableWait sleeps on and wakeAndProcessNow notifies.
		 */
		private final Object wakeme_LOCK = new Object();
		
		/**
		 * Notifiers of threads parked in getConnectionIdOrdoResumableWait; fired and cleared by
		 * wakeAndProcessNow.
		 */
		List<ThreadCreateNotifier> resumes = Collections.synchronizedList(new ArrayList<ThreadCreateNotifier>());
		long lastCleared = 0;
		
		/**
		 * Called when any registered notifier fires; prunes fired notifiers at most once every 5 s
		 * to keep the list small without scanning on every fire.
		 */
		@Override
		public void tcnFired(ThreadCreateNotifier notifier) {
			synchronized (general_LOCK) {
				long T = System.currentTimeMillis();
				// Example: fires at 0 s, 3 s and 6 s prune at 0 s (if lastCleared is still 0) and
				// at 6 s, but not at 3 s.
				if (T - lastCleared > 5000) {
					lastCleared = T;
					if (CentralDebugging.PX_THREAD_CREATE_CALLBACK) System.out.println("[Px-TccMap] Scanning for resumes ("+resumes.size()+")");
					
					List<ThreadCreateNotifier> newResumes = Collections.synchronizedList(new ArrayList<ThreadCreateNotifier>());
					for (ThreadCreateNotifier tcn : resumes)
					{
						if (tcn.hasFired() == false) {
							newResumes.add(tcn);
							if (CentralDebugging.PX_THREAD_CREATE_CALLBACK) System.out.println("[Px-TccMap] Retaining " + tcn);
						} else {
							if (CentralDebugging.PX_THREAD_CREATE_CALLBACK) System.out.println("[Px-TccMap] Dropping " + tcn);
						}
					}
					
					resumes = newResumes;
				}
				
			}
		}

		/**
		 * Registering this object as listener means tcnFired runs when the notifier fires, even
		 * when a different path fired it.
		 */
		public void addToBeNotified(ThreadCreateNotifier not) {
			synchronized (general_LOCK) {
				not.addTCNFireListener(this);
				resumes.add(not);
			}
		}
		
		/**
		 * Creates a fresh Machine for the ID; lastContact 0 means it has never polled.
		 */
		public RegisteredMachine (String machineID, long expiryDate)
		{
			machine=new Machine(machineID);			
			this.expiryDate=expiryDate;
			lastContact=0;
		}
	
		/**
		 * A big pipe connection is a UDPResponder subclass, so it also needs a valid UID to count.
		 */
		public boolean isFromBigPipe() {
			if (isUdpResponderValid())
			{
				return (udpResponder instanceof BigPipeHandler);
			}
			return false;
		}
		
		/**
		 * Sends raw bytes through the same responder as respondUdp.
		 */
		public void respondBigPipeLossy(byte[] dat) throws IOException {
			synchronized(udp_LOCK)
			{
				respondUdp(dat);
			}
		}	
		public void respondBigPipeActivity(String activity) throws IOException {
			synchronized(udp_LOCK)
			{
				((BigPipeHandler)udpResponder).sendActivity(activity, udpUID);
			}
		}
		
		/**
		 * Both the responder and the UID must be set; either being null means the machine is
		 * reached by queued HTTP requests.
		 */
		public boolean isUdpResponderValid()
		{
			return (udpResponder!=null && udpUID!=null);
		}
		
		/**
		 * Holding udp_LOCK keeps the responder and UID from being swapped by a concurrent poll in
		 * the middle of a send.
		 */
		public void respondUdp(byte[] dat) throws IOException {
			synchronized(udp_LOCK)
			{
				udpResponder.send(dat,udpUID);
			}
		}		
			
		/**
		 * Returns the old buffer and resets the size counters, so the byte cap applies afresh to
		 * the next batch.
		 */
		public Message getAndClearLossyMessages() {
			
			final Message m;
			
			synchronized(general_LOCK)
			{
				m=bufferedLossyMessages;
				bufferedLossyMessages=new Message();
				bytesBuffered=0;
				discardPrinted=false;
			}
			
			return m;			
		}
		
		/**
		 * Keeps shallow clones, so later changes to the caller's message object itself do not
		 * change the buffer.
		 */
		public void addLossyMessage(Message msg) {
			
			synchronized(general_LOCK)
			{
				int size=MessageUtils.roughSize(msg);
				// Always keep the first few messages, then discard once the buffer is too large
				if (bufferedLossyMessages.length()<BUFFER_MIN_MSGS)
				{
					bufferedLossyMessages.append(msg.cloneShallow());
					bytesBuffered+=size;
				}
				else
				{
					// Example: three 15000-byte messages are kept (45000 total); a fourth of 100
					// bytes is discarded because 45000+100 is not below 20000.
					if (bytesBuffered+size < BUFFER_MAX_BYTES)
					{
						bufferedLossyMessages.append(msg.cloneShallow());
						bytesBuffered+=size;
					}
					else {
						discardPrinted=true;
						if (machine!=null) System.out.println("[MRegistry] Discarded message "+msg.getType()+" (~"+size+"b) ("+machine.getMachineID()+")");
						else System.out.println("[MRegistry] Discarded message "+msg.getType()+" (~"+size+"b) (-)");
					}
				}	
	
				// Waiters are woken even when the message was discarded.
				wakeAndProcessNow();
			}
			
		}
		
		/**
		 * Called under general_LOCK from getHTTPRequestCount. UDP machines lose all queued
		 * requests because those requests only make sense for HTTP polling.
		 */
		private void processHTTPRestartRequests()
		{
			synchronized (general_LOCK) {
				// Remove request list if udp responder can be used
				if (isUdpResponderValid()) {	
					requests.clear();
					return;
				}
				
				if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Current requests size is " + requests.size());
				
				RestartRequest head = requests.peek();
				final boolean isEmpty = requests.size() == 0; 
								
				// Stops at the first request that is not too old, so only stale requests at the
				// head are removed.
				while(head!=null) {
					if (head.isTooOld()) {
						if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Removing old restart request (age=" + head.time + " id=" + head.id + ")");
						requests.pop();						
						head = requests.peek();
					} else {
						break;
					}
				}
				
				if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS && !isEmpty) {
					if (head != null) {
						System.out.println("[MachineRegistry][ProcessRequests] Age of new kept head is " + head.time + "");
					} else {
						System.out.println("[MachineRegistry][ProcessRequests] Request list is now empty (trimmed)");
					}
				}
			}
		}
		
		
		/** Wakes any threads waiting on this machine and fires all pending resumes */	
		private void wakeAndProcessNow() {
			
			/* Wakes and resumes any threads waiting on .doNotifiableWait */
			synchronized (wakeme_LOCK) {
				try {
					wakeme_LOCK.notifyAll();
				}catch (Exception x) { }
			}
			
			// Every parked resume is fired exactly once and the list emptied; new waits must
			// register again.
			synchronized(general_LOCK) {
				
				for (ThreadCreateNotifier resume : resumes)
				{
					resume.fire(null);
				}
				resumes.clear();
			}			
		}
		
		/**
		 * Queues under general_LOCK, then wakes outside it so waiters can pop the new request.
		 */
		public void addHTTPRequest(String id) {
			
			synchronized(general_LOCK)
			{
				requests.put(new RestartRequest(id));
			}
			
			// Without this, a thread parked in doNotifiableWait or a resumable wait would not see
			// the request until its timeout.
			wakeAndProcessNow();
		}
		
		/**
		 * Returns null when the list is empty; callers normally check getHTTPRequestCount first.
		 */
		public String popHTTPRequest() {
			
			synchronized(general_LOCK)
			{				
				final RestartRequest request = requests.pop();									
				
				if (request == null) {
					if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Popped HTTP request is null?");
					return null;
				}
				
				if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Popped HTTP request " + request.id);
				return request.id;
			}
		}
		
		/**
		 * Not a pure read: it first trims stale requests, and discards all of them for UDP
		 * machines.
		 */
		public int getHTTPRequestCount()
		{
			synchronized(general_LOCK)
			{
				processHTTPRestartRequests();
				return requests.size();
			}
		}
	}
	

	
	/**
	 * Unknown IDs are ignored; the flag is stored on the Machine itself.
	 */
	public void switchMonitoring(boolean on, String machineID) {
		 	 			
		 	 			RegisteredMachine registeredMachine = machineIDToRegisteredMachineMap.get(machineID);
		 	 			
		 	 			if (registeredMachine != null) {
		 	 				registeredMachine.machine.setMonitored(on);
		 	 			}
	}

	
	/**
	 * Removes the entry whatever its availability; ProxyServer is notified only if an entry
	 * existed.
	 */
	public void removeOfflineMachine(String machineID) {
		 	 			
		 	 			RegisteredMachine registeredMachine;
		 	 			synchronized (map_LOCK) {
		 	 				registeredMachine = machineIDToRegisteredMachineMap.remove(machineID);
		 	 			}
		 	 			
		 	 			if (registeredMachine != null) {
		 	 				ProxyServer.INSTANCE.notifyRemoved(machineID, registeredMachine.machine);
		 	 			}
	}

	/**
	 * Exact, case-sensitive match on the name's text; returns the first match in insertion order
	 * without refreshing its MachineDB info.
	 */
	public Machine getMachineByName(String machineName) {

		synchronized (map_LOCK) {
			for (RegisteredMachine m: machineIDToRegisteredMachineMap.values()) {
				if (m.machine.getMachineName().toString().equals(machineName)) return m.machine;
			}
		}

		return null;
	}
				
/**
 * Returns the group paths of machines that are in a group and visible to the tech user, taken from
 * the machines sorted by name.
 */
public String[][] getMachineGroupList(
	TechUser techUser, 
	final MergedTechGroup loggedInContext
 
 ) {
	ArrayList<RegisteredMachine> regs = getAllRegisteredMachines();
	ArrayList<Machine> machines = new ArrayList<Machine>();
	for (RegisteredMachine regMachine : regs) {
		
					
		Machine m = regMachineToMachine(regMachine);
		
		if (m.getMachineName().isInGroup()) {
			
			boolean canSee = techUser.canLoggedInTechUserSeeMachine(m, loggedInContext);
			
			if (canSee) machines.add(m);
		}
	}
	 		
	// Sorting by name lets machines with the same group sit next to each other when their names
	// share that group's prefix order.
	Collections.sort(machines, new Comparator<Machine>() {
		public int compare(Machine o1, Machine o2) {
			if (o1 == null && o2 == null) return 0;
			if (o1 == null) return 1;
			if (o2 == null) return -1;
			return o1.getMachineName().toString().compareTo(o2.getMachineName().toString());
		};		
	});
	
	ArrayList<String[]> result = new ArrayList<String[]>();
	String[] previousGroups = null;
	
	// Collect each distinct group from the sorted list in linear time
	for(final Machine m : machines) {		
		// A group is added when it differs from the previous machine's. Example: names a(g1),
		// b(g1), c(g2) produce [g1, g2].
		if (previousGroups!=null) {
			boolean isEqual = java.util.Arrays.equals(previousGroups, m.getMachineName().getGroup());
			if (!isEqual) {
				result.add(previousGroups);
				previousGroups = m.getMachineName().getGroup();
			}
		} else {
			if (previousGroups == null)  {
				previousGroups = m.getMachineName().getGroup();				
			}
		}		
	}
	// Adds the last group still held, which the loop never adds itself; an empty machine list
	// gives an empty array.
	if (previousGroups!=null) result.add(previousGroups);		
		
	return result.toArray(new String[0][]);
}
	
/**
* Create a given number of fake machines to the registry for testing
* */
public void createSyntheticMachines() {
	// Adds 10,000 random machines to the live registry and the MachineDB, each expiring ten
	// minutes from creation.
	System.out.println("**************** DEBUG ****************");
	int count = 10000;

	System.out.println("Creating " + count + " synthetic machines");

	Machine[] syntheticMachines = Machine.createRandomMachines(count);

	for (Machine m : syntheticMachines) {

		// The placeholder Machine the constructor creates is replaced by the random one so the map
		// holds the generated data.
		RegisteredMachine regMachine = new RegisteredMachine(m.getMachineID(), System.currentTimeMillis() + (1000 * 60 * 10));
		regMachine.machine = m;

		synchronized (map_LOCK) {
			machineIDToRegisteredMachineMap.put(m.getMachineID(), regMachine);
		}

		ProxyServer.INSTANCE.getMachineDB().debug_addMachineInfo(m.getMachineID(), m.getMachineInfo());
	}
}

/**
* Perform a linear search for the first available machine matching the filter
* */
public Machine getFirstMachineMatchingFilter(String filter) {
	
	// Skips unavailable machines; "first" follows the map's insertion order.
	synchronized (map_LOCK) {
		for (RegisteredMachine m: machineIDToRegisteredMachineMap.values()) {
			if (m.machine.isAvailable() && m.machine.matchesFilter(filter)) {
				return m.machine;
			}
		}
	}
	
	return null;
}



/**
 * Counts blocked polls and prints a summary at most once every five minutes, then resets the
 * count.
 */
public class BlockMachineStatsCounter
{
	long nextPrintTime = System.currentTimeMillis();
	long blockedMachinePolledCount = 0;
	
	public void blockedMachinePolled()
	{
		synchronized(this) {
			this.blockedMachinePolledCount++;
			// nextPrintTime starts at construction time, so the first blocked poll after that
			// prints immediately.
			if (System.currentTimeMillis() > this.nextPrintTime) {				
				System.out.println("[MachineRegistry] Blocked machines:" + ServerConfig.get().blockedRemoteAccessMachines.size() + "         Polls in the last 5m:" + blockedMachinePolledCount);
				blockedMachinePolledCount = 0;
				this.nextPrintTime = System.currentTimeMillis() + 1000 * 60 * 5;
			}
		}
	}
}

}
