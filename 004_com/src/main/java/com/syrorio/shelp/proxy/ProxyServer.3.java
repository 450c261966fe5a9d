package com.syrorio.shelp.proxy;

import com.syrorio.BuildDate;
import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.util.ConnectionDiagnosis;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.stream.SocketLeaks;
import utils.switches.Switches;
import utils.udp.bidirectional.PooledUDPServer;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI {

    public final static CollectionsIntrospector STATEMONITOR = new CollectionsIntrospector();

    private final AlertRegistry alertRegistry = new AlertRegistry();

	private final Object tech_LOCK = new Object();
	private final HashMap<OutputStream, TechTransactionListener> techTransListeners = new HashMap<OutputStream, TechTransactionListener>();

	
	private final Object reload_LOCK = new Object();
	private void reloadConfigFromFile() {
		
		System.out.println("[Server Reload] Reloading config file...");
		
		try {
			
			// Holding reload_LOCK means only one reload at a time can rebuild the servers map.
			synchronized(reload_LOCK) {
				
				ServerConfig config = new ServerConfig();
				config.loadConfig(new File("configuration/serverconfig.xml"));
				// The new config is published before migrateSettings because everything after this
				// line reads ServerConfig.get() rather than the local variable.
				ServerConfig.set(config);
				ServerConfig.get().migrateSettings(alertRegistry);
				
				try {
					SslToTcp.setKeystorePasswords(config.keystoreStorePassword.getDecryptedPassword(), config.keystoreKeyPassword.getDecryptedPassword());
				} catch (Throwable t) {
					Debugger.error("[Server Config] Unable to set SSL Keystore: "+t.getMessage(), t);
				}
				// This runs even when setting the keystore passwords failed just above.
				SslToTcp.setSslEnforcement(false, false);
	
				try {
					MasterLog.resetMasterLog();
				} catch (Throwable t) {
					Debugger.error("[Server Reload] Unable to update Master Log: "+t.getMessage(), t);
				}
										
				int[] portList = ServerConfig.get().portList;
				String[] comboList = ServerConfig.get().ipPortPairsList;
				
				// The map is swapped first and then refilled only with bindings whose key is still
				// listed. Whatever remains in oldServers afterwards is shut down below. Keys must
				// take the same form startServer stores ("ALL:port" or "ip:port"), otherwise an
				// existing binding is not recognised and is shut down.
				HashMap<String, IpPortServers> oldServers = servers;
				servers = new HashMap<String, IpPortServers>();
				
				if (comboList == null) {
					for (int port : portList) {
						String key = "ALL:"+port;
						IpPortServers existing = oldServers.remove(key);
						if (existing != null) {
							System.out.println("[Server Reload] Already bound to "+key+" OK");
							servers.put(key, existing);
						}
					}
				} else {
					for (String key : comboList) {
						IpPortServers existing = oldServers.remove(key);
						if (existing != null) {
							System.out.println("[Server Reload] Already bound to "+key+" OK");
							servers.put(key, existing);
						}
					}
				}
				
				// any ipportservers left in the old list arent being bound to anymore, bin them
				Object[] obsolete = oldServers.values().toArray();
				for (Object anObsolete : obsolete) {
					IpPortServers ps = (IpPortServers) anObsolete;
					String ip = ps.getIP();
					int port = ps.getPort();
					if (ip == null) {
						System.out.println("[Server Reload] Shutting down on ALL:"+port);
					} else {
						System.out.println("[Server Reload] Shutting down on "+ip+":"+port);
					}
					ps.shutdown();
				}
				
				// bind to any new ones
				int BindAttempts = 15;
				if (comboList == null) {
					for (int port : portList) {
						String key = "ALL:"+port;
						
						IpPortServers existing = servers.get(key);
						
						if (existing == null) { // ok we're not binded there yet
							
							int fails = 0;
							// This makes up to BindAttempts + 1 = 16 tries per key, with a 2
							// second sleep after each failure except the last. That is at most 15
							// sleeps, about 30 seconds per key. Only BindException is retried. Any
							// other exception reaches the outer catch and abandons every binding
							// still to be made in this reload.
							while (fails < BindAttempts + 1) { // attempt to bind BindAttempts + 1 times
								try {
									System.out.println("[Server Reload] Binding to ALL:"+port+"...");
									startServer(null, port);
									break;
								} catch(BindException x) {
									System.out.println("[Server Reload] Failed to bind to ALL:"+port+", will retry in 2 seconds...");

									if (fails == BindAttempts)
										System.out.println("[Server Reload] Unable to bind to ALL:"+port);
									else
										try { Thread.sleep(2000); } catch (Exception e) {}
									
								}
								fails++;
							}
						}
					}
				} else {
					for (String key : comboList) {
						
						IpPortServers existing = servers.get(key);
						
						if (existing == null) { // ok we're not binded there yet
							
							int fails = 0;
							while (fails < BindAttempts + 1) { // attempt to bind BindAttempts + 1 times
								try {
									System.out.println("[Server Reload] Binding to "+key+"...");
									startServer(ServerConfig.getHostFromIpAndPort(key), ServerConfig.getPortFromIpAndPort(key));
									break;
								} catch(BindException x) {
									System.out.println("[Server Reload] Failed to bind to "+key+", will retry in 2 seconds...");
									
									if (fails == BindAttempts)
										System.out.println("[Server Reload] Unable to bind to "+key);
									else
										try { Thread.sleep(2000); } catch (Exception e) {}
									
								}
								fails++;
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	//Stores the tcp and udp servers associated with a server IP and port
	private HashMap<String, IpPortServers> servers = new HashMap<String, IpPortServers>();
	
	/**
	 * The values are copied to an array before iterating, so the loop does not walk the live map.
	 */
	public void testTerminateAllTcp() {
		Object[] servs = servers.values().toArray();
		for (Object serv : servs) {
			IpPortServers ips = (IpPortServers) serv;
			ips.tcp.testKillAllTcp();
		}
	}
	
	/*
	 * ip can be NULL to listen on all IPs.
	 */
	void startServer(String ip, int port) throws Exception {
		
		boolean clusteringOK = true;
		String centralServerURL = ServerConfig.get().condenserForURL;
		if (centralServerURL == null) centralServerURL = "";
		if (centralServerURL.length() > 0) {
			if (LicenseConfig.get() == null) {
				System.out.println("[BigPipeHandler] ERROR: License required for clustering, 20 sessions required on this Auxiliary server");
				clusteringOK = false;
			} else {
				if (TrialUtils.amTriallingEnt() || LicenseConfig.get().getLicense().isVersion2Enterprise()) {
					// ok
				} else {
					clusteringOK = false;
					System.out.println("[BigPipeHandler] ERROR: License does not support clustering");
				}
			}
		}
		if (!clusteringOK) return;
		
		
		if (ip == null) {
			// A BindException from the PortServer constructor propagates to the caller's retry
			// loop. A UDP failure below is only logged, so the entry is stored with a null udp.
			PortServer ps = new PortServer(ProxyServerStartup.me, port, this, this);
			
			PooledUDPServer udp = null;
			if (!CentralDebugging.ATTEMPT_UDP_TO_SERVER) {
				try {
					udp = new PooledUDPServer(port, this);
					udp.setUnrecognisedPacketHandler(this);
					udp.startWithShPoolSettings();
					System.out.println("[ProxyServer] Bound to UDP port ALL:"+port+" OK");
				} catch (Exception x) {
					x.printStackTrace();
					Debugger.error("[ProxyServer] Failed to bind to UDP port "+port+" on all available IPs");
				}
			}
			System.out.println("[ProxyServer] Bound to TCP port ALL:"+port+" OK");

			IpPortServers ips = new IpPortServers(ps, udp);
			// The stored key has the same form that reloadConfigFromFile looks up on the next
			// reload.
			servers.put("ALL:"+port, ips);
			
		} else {
			PortServer ps = new PortServer(ProxyServerStartup.me, ip, port, this, this);
			
			PooledUDPServer udp = null;
			if (!CentralDebugging.ATTEMPT_UDP_TO_SERVER) {
				try {
					udp = new PooledUDPServer(port, InetAddress.getByName(ip), this);
					udp.setUnrecognisedPacketHandler(this);
					udp.startWithShPoolSettings();
					System.out.println("[ProxyServer] Bound to UDP port "+ip+":"+port+" OK");
				} catch (Exception x) {
					x.printStackTrace();
					Debugger.error("[ProxyServer] Failed to bind to UDP port "+port+" on specific IP address "+ip);
				}
			}
			
			System.out.println("[ProxyServer] Bound to TCP port "+ip+":"+port+" OK");

			IpPortServers ips = new IpPortServers(ps, udp);
			servers.put(ip+":"+port, ips);
		}
		
	}

	/**
	 * Starts as an empty array rather than null until setForwardingNodes replaces it.
	 */
	private Node[] forwardingNodes = new Node[0];
	private byte[] seed;
	
	public void setForwardingNodes(Node[] nodes) {
		this.forwardingNodes = nodes;
	}
	
	
	public void listenForNodeTransactions(Node me) {
		System.out.println("[ProxyServer] Starting node transact listener for "+me);
		new NodeTransactListener(me).start();
	}
	
	class NodeTransactListener extends Thread {
		final Node node;
		
		public NodeTransactListener(Node node) {
			this.node = node;
		}
		
		public void run() {
			// Requests and their replies both travel on this conversation, which is kept open for
			// the life of the node. The loop never exits.
			NodeLinkConversation conv = new NodeLinkConversation(55430010);
			node.keepConversationOpenForever(conv);
			node.setConversationOpen(conv, Long.MAX_VALUE);
			
			while(true) {
				byte[] packet = node.nextPacketFromSpecific(conv);
				try {
				Message msg = MessageUtils.bytesToMessage(packet);
				// 55430011 carries two strings, the requester and the associated node. The reply
				// reuses the same type, carries the new rule id, and is sent back to the
				// requester.
				if (msg.getType() == 55430011) {
					// request for a new UDP forwarding rule
					String from = msg.getNextString();
					String assocNode = msg.getNextString();

					try {
						if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[UDP Forwarding] asked for new UDP forward rule");
						int fid = createUdpForwardRule(300000L, assocNode);
						Message ret = new Message(55430011);
						ret.append((int)fid);
						if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[UDP Forwarding] sending back new rule "+fid);
						node.sendToSpecific(MessageUtils.messageToBytes(ret), new Node(from), conv, 0L, true);
					} catch (Throwable t) {
						t.printStackTrace();
						System.out.println("Failed to create UDP rule: "+t);
					}
					
				} else if (msg.getType() == 55430012) {
					// request to cancel a forwarding rule
					try {
						int fwdID = msg.getNextInt();
						
						if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[Forwarding] asked to cancel fwd "+fwdID+" on "+node);
						node.cancelForwarding(fwdID);
					} catch (Throwable t) {
						t.printStackTrace();
						System.out.println("Failed to cancel FWD rule: "+t);
					}
				}
				} catch (Exception e) {
					
				}
				try { Thread.sleep(20); }catch(Exception e){}
				
			}
			
			
		}
		
	}
    /**
     * Returns null for non-TCP transports and on any failure, and callers pass that result
     * straight to SocketLeaks.associate.
     */
    public static Socket getSockForNL(final NodeLink sock) {
    	try {
			final Transport transport = sock.getMyNode().getTransportForNode(sock.getTargetNode());
			if (!(transport instanceof TcpTransport)) return null;
			final TcpTransport tcpT = (TcpTransport) transport;
			Socket ssock = tcpT.debugGetSocketFor(sock.getTargetNode());
			return ssock;
    	} catch (Throwable e) {
    		return null;
    	}
    	
    }
	
	public void nodeLinkConnected(final NodeLink sock) {

		Debugger.info("Incoming connection");
		
		if (CentralDebugging.PX_DEBUG_SOCKETS) {
			Socket ssock = getSockForNL(sock);
			SocketLeaks.associate(ssock, "ConnType", "NodeLink");
		}
		
		if (isInSetupMode()) {
			Debugger.info("Setup mode - refusing connection");
			// The refusal is held back for 60 seconds on this thread before the link is stopped.
			try { Thread.sleep(60000); } catch (Exception e) {}
			sock.stop("Server is in setup mode");
			return;
		}
		
		if (Switches.SH_internalProxyServerStateTracking) STATEMONITOR.buildCollectionsList(sock, "NodeLink");
		if (isCondenserNode()) {
			try {
				System.out.println("[CondenserNode] Refusing NL connection: "+sock.getHumanReadableTransportSpecificRemoteIdentifier());
			} catch (Exception x) {
				System.out.println("[CondenserNode] Refusing NL connection: "+sock);				
			}
			sock.stop("condenser node refusing nl");
			return;
		}
		
		try {
			long magic = StreamUtils.readLong(sock.getInputStream());
			
			// echo keepalive magics back until a real connection magic arrives
			while(magic == 653377110706450433L) {
				
				StreamUtils.writeLong(sock.getOutputStream(), 653377110706450433L);
				sock.getOutputStream().flush();
				
				magic = StreamUtils.readLong(sock.getInputStream());
			}
			
			
			
			// The magic is read as a decimal string and sliced at characters 4 and 12 into the
			// static BuildDate fields. A magic with fewer than 12 digits makes substring throw,
			// which lands in the outer catch.
			if (CentralDebugging.PX_TOLERATE_BADVERSION) {
				String clientMagic = magic+"";
				String clientDate = clientMagic.substring(0, 4);
				BuildDate.YMD = clientMagic.substring(4, 12);
				BuildDate.HMS = clientMagic.substring(12);
				System.out.println("[ProxyServer] ***WARNING*** ProxyServer tolerating mismatched version, picked up BuildDate of "+BuildDate.YMD+"/"+BuildDate.HMS);
			}
			
			
			// Comparisons run in order and the first match wins, so the fixed legacy magics are
			// tested before the build-date-derived ones.
			if (magic == 1994197361387338021L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Old Tech connected");
				sock.setFriendlyName("OldTech");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Tech");
				badVersionConnected(sock);
			} else if (magic == 694539216749094710L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Old Cust connected");
				sock.setFriendlyName("OldCust");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Cust");
				badVersionConnected(sock);
			} else if (magic == 9611646359594241L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Old Service connected");
				sock.setFriendlyName("OldService");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Service");
				badVersionConnected(sock);
			} else if (magic == 944162751881113601L) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Diagnostic connection");
				sock.setFriendlyName("Diagnosis");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Old Diag");
				diagnoseConnection(sock);
			} else if (magic == BuildDateUtil.getTechMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid tech client connected");
				sock.setFriendlyName("AnonTech");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Valid TechClient");
				techConnected(sock);
			} else if (magic == BuildDateUtil.getCustMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid customer connected");
				sock.setFriendlyName("AnonCust");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Valid Cust");
				customerConnected(sock);
			} else if (magic == BuildDateUtil.getServiceMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid service connected");
				sock.setFriendlyName("AnonService");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Valid Service");
				serviceConnected(sock);
			} else if (magic == BuildDateUtil.getPatchMagicBuildDate() ||
					(BuildDateUtil.isAnyPatchConnectionAttempt(magic) && Switches.SH_allowAnyPatchVersionToConnect)) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid patch connected");
				sock.setFriendlyName("AnonPatch");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Non-UDP Patch");
				patchConnected(sock, magic);
			} else if (magic == BuildDateUtil.getBigPipeMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid big pipe connected "+sock);
				sock.setFriendlyName("AnonBigPipe");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "BigPipe");
				bigPipeConnected(sock);
			} else if (magic == BuildDateUtil.getPeerPipeMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid peer pipe connected "+sock);
				sock.setFriendlyName("AnonPeerPipe");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "PeerPipe");
				peerPipeConnected(sock);
			} else if (magic == BuildDateUtil.getAdminClientMagicBuildDate()) {
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Valid admin client connected "+sock);
				sock.setFriendlyName("AnonAdminClient");
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "AdminClient");
				adminClientConnected(sock);
			} else {
				// badVersionConnected blocks for 5 seconds and stops the link before the leak tag
				// below is recorded.
				if (CentralDebugging.TECH_CLIENT_HANDLING) System.out.println("[TC Handling] Unknown connection "+magic+" (vs "+BuildDateUtil.getTechMagicBuildDate()+"/"+BuildDateUtil.getCustMagicBuildDate()+"/"+BuildDateUtil.getServiceMagicBuildDate()+")");
				sock.setFriendlyName("UnknownMagic");
				badVersionConnected(sock);
				if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Unknown-"+magic);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			Debugger.warning("Incoming connection failed, terminating NL", e);
			if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.associate(getSockForNL(sock), "ShType", "Failed-"+e);
			if (Switches.SH_1638_terminateFailedIncoming) {
				try {
					sock.stop("proxyserver refusing unrecognised nl");
				} catch (Exception e1) {
					
				}
			}
		}
	}
	
	/**
	 * This is a linear scan under tech_LOCK. The map is keyed by stream, so one user can have
	 * several listeners, and which one is returned depends on HashMap iteration order. Returns
	 * null when none match.
	 */
	private TechTransactionListener getTechTransactionListenerFor(TechUser user) {
		synchronized(tech_LOCK) {
			Iterator iterator = techTransListeners.values().iterator();
			while (iterator.hasNext()) {
				TechTransactionListener l = (TechTransactionListener) iterator.next();
				if (l.techUser.equals(user)) {
					return l;
				}
			}
			return null;
		}
	}
	
	private void diagnoseConnection(final NodeLink sock) {
		new ConnectionDiagnoseThread(sock).start();
	}

	class ConnectionDiagnoseThread extends  Thread {
		final NodeLink sock;
		OutputStream out;
		InputStream in;
		
		public ConnectionDiagnoseThread(NodeLink sock) {
			super("ConnectionDiagnoseThread");
			this.sock = sock;
		}
	
		public void run() {
			System.out.println("Connection diagnosis requested from "+sock);
			out = sock.getOutputStream();
			in = sock.getInputStream();
			try {
				// An int 1 is written and flushed as the acknowledgement before
				// ConnectionDiagnosis takes over the link. This runs on its own thread so
				// nodeLinkConnected returns immediately.
				StreamUtils.writeInt(sock.getOutputStream(), 1);
				sock.getOutputStream().flush();
				ConnectionDiagnosis diag = new ConnectionDiagnosis(); 
				diag.serveDiagnosis(sock);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Writes the reply long and flushes, then stops the link only after a 5 second pause. The
	 * calling thread is blocked for that time.
	 */
	private void badVersionConnected(NodeLink sock) throws IOException {
		StreamUtils.writeLong(sock.getOutputStream(), 262650737911143L);
		sock.getOutputStream().flush();
		
		try { Thread.sleep(5000); } catch (Exception e) {}
		
		sock.stop("proxyserver closing bad version");
	}
}
