package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.util.OneClock;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC,
	AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener,
	SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {

	private final MachineRegistry machineRegistry = new MachineRegistry();
	private final MachineDB machineDB = new MachineDB();
	private AsymmetricCipherKeyPair rsakeys;
	private final MonitoringAPI monitoring = new MonitoringAPI();

	/**
	 * Handles one incoming secure message. The body starts with the machine ID as a long, then two
	 * auth longs. ID claims and other messages take separate paths, and replies go out on
	 * respondConv.
	 */
	@Override
	public void incomingSecureMessage(SecureMessenger incomingSecmsg, String messengerID, Message message, Long respondConv, Object source) {
		//Debug check: the responding messenger should be the same as the incoming one
		SecureMessenger secresp = SecureMessengerDB.fetchSecureMessenger(messengerID);
		// A mismatch is only logged. All replies below use secresp, the messenger looked up by ID,
		// not incomingSecmsg.
		if (secresp != incomingSecmsg) {
			System.out.println("***WARNING responding secmsg is not same as incoming for "+messengerID);
		}
		
		
		int type = message.getType();

		//Ignore stray FSync messages
		if (type > 1589723136 && type < 1589727231) {
			if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] Stray incoming FSync message ("+type+"/"+Integer.toHexString(type)+"), ignored");
			return;
		}
		
		if (CentralDebugging.DDEBUG_ON) DDLog.alias(messengerID, respondConv);
		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(respondConv, "Incoming Secure Message for "+messengerID+", message type is "+type);
		if (CentralDebugging.MUPLOAD_ALL) System.out.println("Incoming Secure Message for "+messengerID+", message type is "+type);
		
		String machineID = null;	
		
		try {
			// A ClassCastException here means the first field is not a long, so the message is
			// dropped without reply.
			machineID = SimpleGatewayID.getID(message.getNextLong());
		} catch (ClassCastException x) {
			x.printStackTrace();
			System.out.println("Bad secure message: "+message);
			return;
		}
		
		// Both auth values must follow the ID in this order. The claim and verify checks below
		// depend on them.
		Long auth1 = message.getNextLong();
		Long auth2 = message.getNextLong();
		
		if (CentralDebugging.DDEBUG_ON) {
			//alias to both machineID and machineName
			MachineInfo info = machineDB.getInfoFor(machineID);
			if (info.hasBasicInfo()) {
				DDLog.aliasMaster(info.getMachineName(), info.getMachineID());
				DDLog.alias(info.getMachineName(), messengerID);
				DDLog.alias(info.getMachineName(), respondConv);
			}
		}
		
		if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] Incoming SecMsg "+message.toPretty(REFS));
		
		//Messages of type 1589706753 need no handling here
		if (type != 1589706753) {
			// An ID claim. A new ID is claimed with the given auth pair, and a known ID must match
			// it. On failure the sender is asked to register again.
			if (type == 1589706771) {
				MachineInfo info = machineDB.getInfoFor(machineID);
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming ID claim for "+messengerID);
				boolean unclaimed = info.verifyUnclaimed();
				boolean claimedOK = false;
				if (unclaimed) { //This will be a new machine
					claimedOK = info.claimID(auth1, auth2);
				} else { //We have already registered an ID for this user (node UUID)
					claimedOK = info.verifyID(auth1, auth2);
				}
				if (claimedOK) {
					if (unclaimed) {
						//Notify new info was claimed
						machineDB.notifyInfoChanged(info);
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] ID claimed "+machineID);
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "ID Claimed from new");
					} else {
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] ID verified "+machineID);
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "ID Verified (has been claimed by this machine previously)");
					}
					//Check if there is a transient registration ID
					boolean forceNewID = false;
					if (message.hasNext()) {
						// The transient ID is read only when the next field is of type 2.
						// Otherwise the field is left for the status sub message read after the
						// response.
						if (message.getNextType()==2) {
							long transientId = message.getNextLong(); //The tranientID that the service will use next
							long prevId = info.transientRegId;
							info.transientRegId = transientId;
							long T = SafeClock.currentTimeMillis();
							boolean clear = false;
							if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "ID "+machineID+" claimed by transient ID "+transientId);
							// Change counting uses a 10 minute window (600000 ms). Once that has
							// passed since transientRegStarted, the window restarts and the count
							// goes back to 0.
							if (T - info.transientRegStarted > 600000L) clear = true;
							else {
							if (prevId != transientId || forceNewID || info.isNoLongerValidMustSplit()) {
								info.transientRegChanges++;
								// More than 20 transient ID changes within one window means a
								// split is requested. For example, the 21st change counts 20 and
								// only logs, while the 22nd counts 21 and requests the split.
								if (info.transientRegChanges>20 || forceNewID || info.isNoLongerValidMustSplit()) {
									System.out.println("[Access DB] Duplicate service detected, requesting split");
									Message m = new Message(1589706773);
									// The split request is sent before the messenger may be
									// cleared below.
									secresp.secureSendNoBlock(m, respondConv);
									
									if (Switches.SH_1827_allSplitOnDup) {
										info.setNoLongerValidMustSplit(true);
										machineDB.notifyInfoChanged(info);
									} else {
										SecureMessengerDB.clearSecureMessenger(messengerID, "asked service to split ID, avoiding sending uninterpretable messages");
										clear = true;
									}
								} else {
									System.out.println("[Access DB] Transient ID change ("+transientId +" != "+prevId+") for "+ info.getMachineName()+" (n="+info.transientRegChanges+")");
									//This machine restarted (probably). Notify interested tech clients
									Machine machine = machineRegistry.getMachineByID(info.getMachineID());
									if (machine != null) {
										System.out.println("[MachineRegistry] Machine "+machine.getMachineID()+" has restarted. Notifying tech clients.");
										MachineChange.machineOnline(machineID, machine);
									}
								}
							} 
							}
							// Restarts the window from now with this transient ID as the baseline.
							if (clear) { //Reset transient regstry old stuff
								info.transientRegStarted = T;
								info.transientRegChanges = 0;
								info.transientRegId = transientId;
							}
						}
					}
					//Send a response
					Message m = new Message(1589706755);
					
					//Send the exact central time to keep the gateway clock in sync, at most once a minute
					try {
						long tnow = SafeClock.currentTimeMillis();
						// The clock sync goes out at most once per 60000 ms per machine. The
						// timestamp is updated before the sub message is built.
						if (tnow > info.transientOneClockSent + 60000) {
							info.transientOneClockSent = tnow;
							Message sub = new Message(1589706782);
							sub.append(OneClock.getCentralTimeNow());
							m.append(sub);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					
					try {
						long tnow = SafeClock.currentTimeMillis();
						boolean timeToSendKey = false;
						if (info.transientRecoveryKeySent == 0) {
 	 						// On first use the last-sent time is set back by a random 0 to 5
 	 						// minutes. For example, with 2 minutes back, the first periodic key
 	 						// goes out 3 minutes later. This spreads the sends across machines.
 	 						info.transientRecoveryKeySent = SafeClock.currentTimeMillis() - (long)(Math.random()*(60*5*1000)); //Up to 5 minutes 
						}
						if (tnow > info.transientRecoveryKeySent + 60*5*1000) { //Every 5 minutes, send it
							timeToSendKey = true;
							info.transientRecoveryKeySent = tnow;
						}
						
						// The key is always sent on a new claim, and otherwise every 5 minutes.
						// Any failure is swallowed so the response is still sent.
						if (unclaimed || timeToSendKey) {
							if (CentralDebugging.PX_VERBOSE_RECOVERY_KEY) System.out.println("Sending recovery key to "+ info.getMachineName());
							//Create the recovery key for this client device and send it securely back to it
							BCUtil bcu = new BCUtil();
							bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
							String clientRecoveryKey = bcu.buildClientRecoveryKeyFrom(machineID);
							Message sub;
							// When no recovery key could be built, a 1589706775 message is sent in
							// its place.
							if (clientRecoveryKey != null) {
								sub = new Message(1589706774);
								sub.append(clientRecoveryKey);
								
								if (Switches.SH_1751_sendPubkeyhashWithRecoveryKey) {
									sub.append(getPublicKeyHash());
								}
							} else sub = new Message(1589706775);
							m.append(sub);
						}
					} catch (Throwable e) {
						
					}
					
					
					
					//Send message
					secresp.secureSendNoBlock(m, respondConv);
					
					// The status sub message is read only after the response is sent and after any
					// transient ID has been consumed.
					if (message.hasNext()) {
						Message sub = message.getNextMessage();
						if (sub.getType() == 1589706759) {
							boolean save = false;
							boolean isMonitoring = sub.getNextBoolean();
							if (isMonitoring != info.isMonitoring()) {
								info.setIsMonitoring(isMonitoring);	
								save = true;
							}
							// With a single field, only the monitoring flag is updated. The two
							// permission flags are read only when more fields are present.
							if (sub.length()>1){
								boolean allowMonitoring = sub.getNextBoolean();	
								boolean allowScripting = sub.getNextBoolean();	
								if (info.allowMonitoring() != allowMonitoring || info.allowScripting() != allowScripting) {
									info.setAllowMonitoring(allowMonitoring);
									info.setAllowScripting(allowScripting);
									save = true;
								}
							}
							
							// The info is saved only when a value actually changed.
							if (save) {
								machineDB.notifyInfoChanged(info);
							}
							
						}
					}
					
					//If machine doesn't have basic info, request it when machine claims its ID.
					
					if (!info.hasBasicInfo()) {
						
						//Immediately dispatch basic info request since we have a connection
						//to the service.
						info.willRequestBasics();	
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] (Post-Claim) Requesting basic info from "+machineID);
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Requesting basic info from SG machine "+machineID+" immediately after ID claim/verify");
						monitoring.requestBasicInfo(secresp);
					} else if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] Have basic info for "+machineID+" ("+info.getMachineName()+")");
					
					
					
				} else { //Not verified not claimed -> invalid ID
					//Send register again request
					Message m = new Message(1589706754);
					secresp.secureSendNoBlock(m, respondConv);
				} 
			} else {
				MachineInfo info = machineDB.getInfoFor(machineID);
				// The basic info request is marked before it is sent, so shouldRequestBasics can
				// hold back repeats.
				if (!info.hasBasicInfo() && info.shouldRequestBasics()) {
					info.willRequestBasics();
					if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] (Any) Requesting basic info from "+machineID);
					if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Requesting basic info from SG machine "+machineID+" immediately before secure message processing");
					monitoring.requestBasicInfo(secresp);
				}
			
				// Failed verification of an unclaimed ID is treated as a claim. An ID already
				// claimed with other auth values gets a reregister request, and the message is not
				// processed.
				if (!info.verifyID(auth1, auth2)) { //Claimed ID
					if (!info.verifyUnclaimed()) { //not claimed either. Ask the client to register again.
						//Tell the machine to reregister
						Message m = new Message(1589706754);
						secresp.secureSendNoBlock(m, respondConv);
						if (CentralDebugging.MUPLOAD_ALL) System.out.println("Unverified message from "+info.getMachineName());
						if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "DANGER SPOOFING - this machine does NOT OWN THIS ID");
						return;
					}
					info.claimID(auth1, auth2);
					machineDB.notifyInfoChanged(info);
					if (CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] ID claimed out of sequence "+machineID);
					if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "WEIRD this machine doesn't have a claimed ID! we will treat this as a claim though");
					
				}
				
				processMachineUploadMessage(machineID, info, message);
			}
		}	
	}
	
}
