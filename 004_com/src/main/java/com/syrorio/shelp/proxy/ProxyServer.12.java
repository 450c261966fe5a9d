package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyTestThread;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.transports.MachineRegistryLossyTransport;
import com.syrorio.shelp.mdupload.transports.UdpResponderLossyTransport;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.MachineName;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer
	implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {
	
	private static long SERVER_INSTANCE_ID;
	
	private final MachineRegistry machineRegistry = new MachineRegistry();


	private final long startTime;
	
	final LossyClient lossyclient;
	
	private AsymmetricCipherKeyPair rsakeys;


	private final NoSyncMap fwdRules = new NoSyncMap( 20000 );
	
	class ForwardRule {
		int fid;
		long liveFor;
		private long lastUsed = SafeClock.currentTimeMillis();
		UDPResponder pos;
		Object pos_UID;
		UDPResponder neg;
		Object neg_UID;
		
		private boolean hasExpired() {
			return SafeClock.currentTimeMillis() - lastUsed > 300000;	// Five minutes to live
		}
		
		private void used() {
            lastUsed = SafeClock.currentTimeMillis();
        }
	}
	
	

	public void handleMessage(Message m, Object uid, UDPResponder respond, String remoteSocketIPAddress)  {
		long T = System.currentTimeMillis();
		try {
			
			if(CentralDebugging.UDP_VERBOSE)
				System.out.println("Incoming UDP " + m);
			
			int mtype = m.getType();
			
			
			if(mtype == 55430003) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(uid, "SG UDP Test message - will respond");
				Message response = new Message( 55430003 );
				try {
					if(m.length() > 0)
						response.append( m.getAsInt( 0 ) );
				} catch (Exception x) {}
				
				try {
					if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
						DDLog.log(uid, "Sending SG UDP Test message response");
					respond.send( MessageUtils.messageToBytes( response ), uid );
				} catch (Exception x) {}
				
				
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP message processing took " + T + "ms");
				
				return;
			}
			
			
			
			
			if(mtype == 2001000) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(uid, "UDP WHOAMI");
				if(CentralDebugging.DISALLOW_UDP_SESSIONS)
					return;
				
				Message wai = new Message(2001000);
				wai.append( respond.getHostFor(uid) );
				wai.append( respond.getPortFor(uid) );
				
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(uid, "Responding to UDP WHOAMI");
				try {
					respond.send(MessageUtils.messageToBytes( wai ), uid);
				} catch (Exception x) {}
				
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP message processing took " + T + "ms");
				
				return;
			}
			
			
			if(mtype == 3001000) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING)
					DDLog.log(uid, "UDP Lossy Message");
				Message lossym = (Message)m.pop();
				
				if(isCondenserNode())
					System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
				else
					lossyclient.lossyMessageReceived(new UdpResponderLossyTransport( respond, uid ), lossym, null );
			}
			
			
			
			if(isCondenserNode()) {
				System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
				return;
			}
			
			if(mtype != 55430000) {
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP message processing took " + T + "ms");
				
				return;
			}

			
			
			String machineID = (String)m.get(0);
			String inUse = String.valueOf(m.get(1));
			String version = (String)m.get(2);
			
			long pingTime = 0;
			
			String build = null;
			
			String pkHashPortion = null;
			
			if(m.length() > 4)
				pingTime = m.getAsLong( 4 );
			
			if(m.length() > 5)
				build = (String)m.get( 5 );

			if(m.length() > 6)
				pkHashPortion = (String)m.get( 6 );
			
			
			
			byte state = 0x00;
			
			if(m.length() > 7)
				state = m.getAsByte( 7 );
			
			boolean isHTTP10 = (state & 0x01) == 0x01;
			
			long lastGenStoreDataPoint = 0;
			if(m.length() > 8)
				lastGenStoreDataPoint = m.getAsLong( 8 );
			
			long firstGenStoreDataPoint = 0;
			if(m.length() > 9)
				firstGenStoreDataPoint = m.getAsLong( 9 );

			if(m.length() > 10)
				version = version + "." + m.getAsString( 10 );
			
			processGenStorePing(machineID, firstGenStoreDataPoint, lastGenStoreDataPoint);
			
			if(CentralDebugging.DDEBUG_ON)
				DDLog.alias(machineID, uid);
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log(uid, "UDP Polling message");
			
			if(CentralDebugging.UDP_VERBOSE)
				System.out.println("UDP polling " + machineID + " " + inUse + " " + version);

			try {
				if(CentralDebugging.VERY_LARGE_SCALE_SG)
					justPolledWithID( machineID, 60 * 60 * 1000L, inUse, version, build, pkHashPortion, isHTTP10, uid, respond, remoteSocketIPAddress, false );
				else
					justPolledWithID( machineID, ServerConfig.get().defaultMachineTimeoutMS, inUse, version, build, pkHashPortion, isHTTP10, uid, respond, remoteSocketIPAddress, false );
			} catch (MachineBlockedException e) {}
			
			
			/**
			 * Give a response even if access denied
			 */
			Message out = new Message( 55430008 );
			out.append( System.currentTimeMillis() );
			out.append( VersionUtil.getShortVersion() );
			out.append( pingTime );
			out.append( getPublicKeyHashPortion() );
			
			try {
				respond.send( MessageUtils.messageToBytes( out ), uid );
			} catch (Exception x) {
				x.printStackTrace();
			}
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log(uid, "Done processing UDP message");
			
			T = System.currentTimeMillis() - T;
			if(T > 10)
				System.out.println("[ProxyServer] UDP message processing took " + T + "ms");

		} catch (Throwable t) {
			System.out.println("[ProxyServer] WARNING an error in the UDP message handler occurred. Ignoring the error to preserve stability.");
			t.printStackTrace();
		}
	}


	@Override
	public void unrecognisedUdpPacket(byte[] b, int length, Object uid, UDPResponder respond) {
		if(isInSetupMode())
			return;

		long T = System.currentTimeMillis();

		int fwd = ByteArrayUtils.readInt( b, 0 );
		
		if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
			System.out.println("[UDP Forwarding] incoming non-standard packet " + fwd);
		
		if(fwd == 55430004) {
				if(CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED)
					System.out.println( "[ProxyServer UDP] @" + uid + " <<" + length );
				int fid = ByteArrayUtils.readShort(b, 4);
				
				int FID = Math.abs(fid);
				
				if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
					System.out.println("[UDP Forwarding] fid is " + fid);
				
				ForwardRule rule = (ForwardRule)fwdRules.get(FID);
				
				if(Switches.SH_1468_updateUdpFwdRuleFromIncomingPacket) {
				    if(rule != null && fid > 0 && rule.pos == respond) {
				        rule.pos_UID = uid;
				    }
				}
				
				int target = -fid;
				
				if(rule == null) {
					if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
						System.out.println("[UDP Forwarding] rule " + fid + " not found");
					
					/** Silently ignore */
					return;
				}
				
				if(rule.hasExpired()) {
					System.out.println("[ProxyServer] In use but expired udp fwd " + rule.fid);
					fwdRules.delete(FID);
					if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
						System.out.println("[UDP Forwarding] rule " + fid + " has expired, removing");
					return;
				}
				
				rule.used();
				
				try {
					if(rule.pos == null && fid > 0) {
						if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
							System.out.println("[UDP Forwarding] pos side " + uid + " registered for rule " + fid);
						
						rule.pos = respond;
						rule.pos_UID = uid;
					} else if(rule.neg == null && fid < 0) {
						if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS)
							System.out.println("[UDP Forwarding] neg side " + uid + " registered for rule " + fid);
						
						rule.neg = respond;
						rule.neg_UID = uid;
					}
					
					if(target > 0) {
						if(rule.pos == null)
							return;
						if(CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT)
							System.out.println( "[ProxyServer UDP] ^" + rule.pos.getSocketInfo() + " @" + rule.pos_UID + " >>" + (length-6) );
									
						rule.pos.sendUnwrapped( b, 6, length-6, rule.pos_UID );
					} else {
						if(rule.neg == null)
							return;
						if(CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT)
							System.out.println( "[ProxyServer UDP] ^" + rule.neg.getSocketInfo() + " @" + rule.neg_UID + " >>" + (length-6) );
									
						rule.neg.sendUnwrapped( b, 6, length-6, rule.neg_UID );
					}
				} catch (Exception x) {
					if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[UDP Forwarding] Rule " + fid + " shut down (" + x + ")");
					
					if(x instanceof IllegalArgumentException) {
						System.out.println("ERROR tried to send " + b.length + " " + 6 + " " + length);
						x.printStackTrace();
					}
				}
				
				
				T = System.currentTimeMillis() - T;
				if(T > 10)
					System.out.println("[ProxyServer] UDP FWD message processing took " + T + "ms");

				return;
		}
		
		/** Some crap packet, ignore */
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			DDLog.log(uid, "Unrecognised UDP packet " + b.length + " bytes (NOT a FWD packet!)");
		T = System.currentTimeMillis() - T;
		if(T > 10)
			System.out.println("[ProxyServer] UDP FWD message processing took " + T + "ms");

	}
	


	public boolean isWithin5MinutesOfStartup() {
		return System.currentTimeMillis() - startTime < 1000 * 60 * 5;
	}
	

	
	
	/*
	 * This does nothing with the out-of-band data.
	 */
	private class SGSessionOOBDataProcessor implements NodelinkOutOfBandListener {
		@Override
		public void outOfBandData(String key, byte[] data) {
			int type = Integer.parseInt( key );
			
			MessageUtils.bytesToMessage( data );
			
			switch(type) {
			
			}
		}
		
	}
	
	
	private class CustomerOOBDataProcessor implements NodelinkOutOfBandListener {
		@Override
		public void outOfBandData(String key, byte[] data) {
			int type = Integer.parseInt( key );
			
			switch(type) {
		
			}
			
		}
		
	}
	
	
	
	
	
	private static final int MAX_RENEGOTIATIONS_PER_SEC = (10*Math.max(1, Runtime.getRuntime().availableProcessors()));
	private long renegotiations = 0;
	private long lastTime =0;
	private final Object renegotiation_LOCK = new Object();


	@Override
	public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation, Object source) {
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			DDLog.log( respondConversation, "Handle Async Message " + data.length + " bytes" );
		
		Message m = MessageUtils.bytesToMessage(data);
		
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING && m == null)
			DDLog.log( respondConversation, "Async Message was NULL!" );
			
		if(m==null) {
			System.out.println("[Lossy] Invalid message received " + data.length + " " + respond);
			return;
		}
		
		
		int type = m.getType();
		
		/**
		 * Ignore messages that are not of the current protocol version
		 */
		if( ! LossyUtils.isCurrentProtocol(type) )
			return;
		
		
		
		if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			DDLog.log( respondConversation, "Async Message type " + type );
		
		if(type==274596353) {
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Renegotiation request" );
			
			boolean allow = true;
			
			// Limit how many renegotiations can be started per second, since each one puts
			// a lot of stress on the server.
			synchronized(renegotiation_LOCK) {
				renegotiations++;
				if(System.currentTimeMillis() - lastTime > 1000) {
					lastTime = System.currentTimeMillis();
					renegotiations = 1;
					allow = true;
				} else {
					if(renegotiations <= MAX_RENEGOTIATIONS_PER_SEC)
						allow = true;
					else {
						allow = false;
						if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
							DDLog.log( respondConversation, "Denying renegotiation request (too frequent)" );
					}
				}
			}
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Allowing renegotiation request" );
			
			String smClientID = (String)m.pop();
			
			if(CentralDebugging.DDEBUG_ON)
				DDLog.alias( smClientID, respondConversation );
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "SG Client is " + smClientID );

			if( CentralDebugging.LOSSY_SECURITY )
				System.out.println( "[SecureMsg] Client " + smClientID + " asking to renegotiate security (" + respondConversation + ")" );
			
			boolean concurrencyOK = SecureMessenger.canSetupNow();
			
			if( allow && concurrencyOK ) {
				m = new Message(274596354);
				m.append( SERVER_INSTANCE_ID );
				
				if(CentralDebugging.RENEGOTIATION_TRACING) {
					System.out.println("[Server SecMsg Reneg] Allowing new SecMsg renegotiation (our inst id " + SERVER_INSTANCE_ID + ")");
				}
				
				// Sets up a BC util that has fixed RSA keys for this server.
				
				BCUtil.DEBUG_TIMING = CentralDebugging.RENEGOTIATION_TRACING;
				
				BCUtil bcu =  new BCUtil();

				bcu.setServerRsaKeyPair( this.rsakeys, getGlobalRecoveryKey() );

				SecureMessenger.createSecureMessengerAsServerAsync( bcu, lossyclient, respond, smClientID, this, respondConversation);

				if( CentralDebugging.LOSSY_SECURITY )
					System.out.println( "[SecureMsg] Responding with ready to renegotiate" );

				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log( respondConversation, "Responding to let client know we have created an async SecureMessenger to handle renegotiation" );
			} else {
				m = new Message(274596445);
				
				if(CentralDebugging.RENEGOTIATION_TRACING) {
					System.out.println("[Server SecMsg Reneg] Denying new SecMsg renegotiation (allowed=" + allow + ") (conc=" + concurrencyOK + ")");
				}
				
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log( respondConversation, "Responding to let client know that it must wait to renegotiate security" );
			}

			lossyclient.sendGuaranteed( respond, MessageUtils.messageToBytes( m ), respondConversation );

		} else if(type == 274596355) {
			
			
			if( CentralDebugging.LOSSY_SECURITY )
				System.out.println( "[SecureMsg] Additional security renegotiation message" );
			
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Passing renegotiation message to SM" );
			
			SecureMessenger.handleIncomingSecurityNegotiation( data, respond, respondConversation, true );
			
			return;

		} else if( type == 274596444 || type == 274596432) {
			// Both go to SecureMessenger to handle.
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Passing Secure Message to SecureMessenger for lookup" );

			try {
				SecureMessenger.handleIncomingSecureMessage( data, respond, respondConversation, true, this );
			} catch(SecMsgDecryptionError x) {
				if(CentralDebugging.DDEBUG_PROXYSERVER_SECMSG)
					DDLog.log( respondConversation, "SecMsg not found for " + respondConversation + " asking to renegotiate" );
				
				// No security is set up for this conversation, so ask the client to renegotiate.
				
				if(CentralDebugging.PX_DEBUG_RENEGOTIATE)
					System.out.println("[SecMsg] SecMsg not found for " + respondConversation + " asking to renegotiate");
				
				Message doh = new Message(274596505);
				
				lossyclient.sendLossy(respond, MessageUtils.messageToBytes( doh ), respondConversation);
			} catch(Exception x) {
				x.printStackTrace();
			}

			return;
		} else if(type == 3003000) {
			System.out.println("[LossyMessageTest] Message " + m + ", appending and echoing");
			m.setType(m.getType()+1);
			m.append( "(server response)" );
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Echoing Lossy Message" );
			lossyclient.sendLossy( respond, MessageUtils.messageToBytes( m ), respondConversation );
		} else if(type == 3006000) {
			System.out.println("[LossyMessageTest] G-Message " + m + ", appending and echoing");
			m.setType(m.getType()+1);
			m.append( "(server response)" );
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Echoing Guaranteed Message" );
			lossyclient.sendGuaranteed( respond, MessageUtils.messageToBytes( m ), respondConversation );
		} else if(type == 3004000) {
			String machineID = (String)m.pop();
			
			if(CentralDebugging.DDEBUG_ON)
				DDLog.alias( machineID, respondConversation );
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				DDLog.log( respondConversation, "Asked to run a Lossy Test against SH machine " + machineID + " running now" );
			System.out.println("[LossyMessageTest] Asked to run a lossy test against machine " + machineID);
			
			LossyTransport transport = getLossyTransportFor( machineID );
			
			lossyTest( transport );
		}
	}
	

	@Override
	public LossyClient getLossyClient() {
		return lossyclient;
	}

	public String getMachineHumanName(String machineID) {
		MachineName name = machineRegistry.getMachineName( machineID );
		if(name==null)
			return "";
		else
			return name + "";
	}

	@Override
	public LossyTransport getLossyTransportFor(String machineID) {
		return new MachineRegistryLossyTransport(machineRegistry, machineID);
	}


	private void lossyTest(LossyTransport sgLossyTransport) {
		new LossyTestThread(lossyclient, sgLossyTransport);
	}


	@Override
	public SecureMessengerListener getListener() {
		return this;
	}
}
