/*
 * Carries node packets over UDP. Each outgoing datagram is framed as an optional forward header
 * (UDP_FORWARD plus a short forwarding ID), then a magic int, the sender's UID and the payload.
 * Sockets are kept per target UID in socks, guarded by socks_LOCK, and are created lazily on the
 * first send or bound up front by an Accepter for server endpoints. Every socket this class
 * creates gets a PacketReader daemon thread that parses incoming datagrams, registers senders it
 * has not seen before with the node, and passes payloads to the node or to a forwarding transport.
 * In fail-on-no-data mode, readers stamp lastReceivedData and senders block, re-sending
 * reestablish packets, while that stamp is stale.
 */
package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;

public class UdpTransport implements Transport
{
	/**
	 * Static switches shared by every instance; the packet-rate one prints sent and received
	 * counts about once per second.
	 */
	public static boolean          VERBOSE_PACKET_RATE             = false;
	private static final boolean VERBOSE = false;
	public static boolean VERBOSE_LIVENESS=false;
	public static boolean VERBOSE_EVERY_PACKET_SENT = false;
	public static boolean VERBOSE_UDP_PACKET_TIMING=false;
	public static boolean VERBOSE_EVERY_PACKET_RECEIVED = false;
	/**
	 * The first int of a packet (after any forward header) selects how a reader treats it: node
	 * data, a liveness reestablish, or anything else for the alternate handler.
	 */
	private static final int MAGIC_NODELINK = 0x4e444c4b;
	private static final int MAGIC_REESTABLISH = 0x55cb55cb;
	public static long VERBOSE_LIVENESS_PRINT_FREQ = 0;
	public static boolean DISCARD_PACKET_ON_EXCEPTION=true;
	/**
	 * Stays off until setFailOnNoDataTimeout is called, and the Long.MAX_VALUE default keeps the
	 * staleness test false.
	 */
	private static boolean FAIL_ON_NO_DATA=false;
	private static long FAIL_ON_NO_DATA_TIMEOUT = Long.MAX_VALUE;
	/**
	 * Written ahead of the magic, followed by a short forwarding ID, whenever the endpoint's
	 * forwardingID is non-zero.
	 */
	public static final int UDP_FORWARD = 0x34dcb74;
	/**
	 * When the IP is non-null, every outgoing packet, reestablish packets included, goes to this
	 * address and port instead of the endpoint's.
	 */
	public static InetAddress HACK_SEND_TO_IP;
	public static int HACK_SEND_TO_PORT=-1;
	
	@Override
	public String getHumanReadableTransportIdentifierFor(Node target) throws Exception{
		// Readers cache the source address under the sender string; when nothing is cached under
		// target.toString(), the loopback text is returned.
		InetAddress addr = (InetAddress) fromAddresses.getFromCache(target.toString());
		if (addr==null) return "127.0.0.1";
		// Uses InetAddress.toString, so the text has the "hostname/ip" form.
		return ""+addr;
	}
	
	
	public static void setFailOnNoDataTimeout(long ms){
		setFailOnNoDataTimeout(ms, NodeLink.KEEPALIVE_WRITE_EVERY);
	}
	
	/**
	 * Also overwrites the global NodeLink keepalive interval, and all three statics apply to every
	 * UdpTransport.
	 */
	public static void setFailOnNoDataTimeout(long ms, int nodeLinkKeepaliveEvery){
		NodeLink.KEEPALIVE_WRITE_EVERY=nodeLinkKeepaliveEvery;
		FAIL_ON_NO_DATA_TIMEOUT = ms;
		FAIL_ON_NO_DATA=true;
	}
	
	Node mynode;
	
	long udpConnectTimeout;
	
	/**
	 * Shared between reader threads, which write it, and senders, which compare it against
	 * FAIL_ON_NO_DATA_TIMEOUT.
	 */
	private long lastReceivedData = 0;
	
	public UdpTransport(Node selfnode, long udpConnectTimeout)
	{
		this.mynode=selfnode;
		this.udpConnectTimeout=udpConnectTimeout;
	}
	long nextWritePrint=0;
	int waitCount=0;
	/**
	 * Retry back-off in milliseconds; it starts at 100 and doubles after each failed send.
	 */
	int falloffReset=100;
	int falloff=falloffReset;
	static InetAddress oneLanIP=null;
	static Object oneLanIP_LOCK = new Object();
	/**
	 * Finds the first 4-byte (IPv4) address across all interfaces in enumeration order and keeps
	 * it for later calls; throws when no IPv4 address exists.
	 */
	private static InetAddress getOneLanIP() throws IOException{
		synchronized(oneLanIP_LOCK){
			if (oneLanIP!=null) return oneLanIP;
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()){
				NetworkInterface ni = (NetworkInterface) en.nextElement();
				Enumeration ips = ni.getInetAddresses();
				while(ips.hasMoreElements()){
					InetAddress addr = (InetAddress) ips.nextElement();
					if (addr.getAddress().length==4){
						oneLanIP=addr;
						return addr;
					}
				}	
			}
		}
		throw new IOException("No LAN IPs found");		
	}
	/**
	 * Port 0 asks for an ephemeral port; target is used only for the log line.
	 */
	private static DatagramSocket getDatagramSocket(Node target,int port) throws IOException{
		DatagramSocket ds = null;
		try{
			ds = new DatagramSocket(port);
		}catch(BindException x){
			// port taken on the wildcard address, bind to a single IPv4 interface instead
			ds = new DatagramSocket(port,getOneLanIP());
		}
		System.out.println("[UdpTransport] created UDP socket "+ds+" on "+ds.getLocalPort()+" to reach "+target);
		return ds;
	}
	
	
	/**
	 * When set, packets are counted as dropped and discarded both on send and on receive.
	 */
	boolean dropAll=false;
	@Override
	public void dropAllPackets() {
		dropAll=true;		
	}
	@Override
	public void stopDroppingAllPackets() {
		dropAll=false;
	}
	
	@Override
	public void setMyNode(Node node, Endpoint ep) {
		mynode = node;
	}
	
	/**
	 * Tells copyTransportData that a swap already placed the right socket, so it must not copy one
	 * over it.
	 */
	boolean importedFromOtherUDP=false;
	@Override
	public void swapTargetsWith(Node myTarget, Transport fromTransport, Endpoint fromEndpoint, Node fromTarget) {
		System.out.println("[UDPTransport] Swapping transport targets with "+fromTransport.getClass().getName());
		System.out.println("[UDPTransport] My target is "+myTarget);
		System.out.println("[UDPTransport] Other target is "+fromTarget);
		
		// Only a UdpTransport peer whose endpoint has a forwarding ID takes part: the two sockets
		// trade places in the socks maps under both locks, and each swapped-in socket becomes
		// notouch so cleanupAllConnections leaves it open.
		if (fromTransport instanceof UdpTransport){
			UdpTransport udp = (UdpTransport)fromTransport;
			
			synchronized(socks_LOCK){
				synchronized(udp.socks_LOCK){
					UdpEndpoint ue = (UdpEndpoint)fromEndpoint;
					boolean directUDP = ue.hasForwardingID();
					
					if (directUDP){
						DatagramSocket fromDS = (DatagramSocket)udp.socks.get(fromTarget.getUID());//get existing socket
						
						DatagramSocket myDS = (DatagramSocket)socks.get(myTarget.getUID());
						System.out.println("[UDPTransport] Imported DSocket from shell "+fromDS.getLocalPort());
						System.out.println("[UDPTransport] Pushed back DSocket into shell "+myDS.getLocalPort());
						udp.socks.put(fromTarget.getUID(), myDS);
						
						socks.put(myTarget.getUID(), fromDS);//swap it
						
						notouch = fromDS;
						udp.notouch = myDS;
						
						importedFromOtherUDP=true;
						udp.importedFromOtherUDP=true;//ensure the other guy doesnt try to import as well
					}else{
						importedFromOtherUDP=false;
						udp.importedFromOtherUDP=false;
					}
				}
			}
		}
	}


	@Override
	public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception{
		sendPacketTo(mynode, target, ep, data, rarelyVerifyLiveness);
	}
	long lastRateSent=0;
	long lastPacketsSent=0;
	long lastDroppedSent=0;
	@Override
	public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception
	{
		if (VERBOSE_UDP_PACKET_TIMING){
			System.out.println("[UdpTransport] Asked to send packet "+data.length);
		}	
		
		// Counting happens before the drop check, so dropped packets still show in the rate
		// output.
		if (dropAll) lastDroppedSent+=1; else lastPacketsSent+=1;
		if (VERBOSE_PACKET_RATE){
			long T = SafeClock.currentTimeMillis();
			// lastRateSent starts at 0, so the first packet prints at once; after that the window
			// moves 1000 ms forward on each print.
			if (T>lastRateSent){
				System.out.println("[UDPTransport] Packets Sent = "+lastPacketsSent+"/sec, Dropped = "+lastDroppedSent+"/sec");
				lastPacketsSent=0;
				lastDroppedSent=0;
				lastRateSent = T+1000;	
			}
		}
		if (dropAll) return;
		
		UdpEndpoint et = (UdpEndpoint) ep;
		
		// discardAllUntil is the endpoint's discard deadline, checked against the current time.
		if (SafeClock.currentTimeMillis()<et.discardAllUntil) return;//drop this packet
		
		DatagramSocket sock=null;
		// Resolution order: an existing socket for the target UID, then the endpoint's useSock,
		// then a new socket on the endpoint's lport or an ephemeral port. Only the new-socket path
		// starts a reader; a reused useSock depends on an Accepter having started one.
		synchronized(socks_LOCK){
			sock = (DatagramSocket)socks.get(target.getUID());
			if (sock==null){
				if (et.useSock!=null){
					sock=et.useSock;//reuse this one
					System.out.println("[UdpTransport] using existing dsocket on local port "+et.useSock.getLocalPort()+" expect ensureAcceptingOn has been called already");
					socks.put(target.getUID(), sock);
				}else{//make a new datagram socket
					if (et.lport!=-1){
						System.out.println("[UdpTransport] creating new dsocket on local port "+et.lport);
						sock = getDatagramSocket(target,et.lport);
					}else{//use random one
						sock = getDatagramSocket(target,0);
					}
					socks.put(target.getUID(), sock);
					//make a new reader for the new socket
					PacketReader pr = new PacketReader(sock, et, true);
					if (FAIL_ON_NO_DATA){
						// Restarts the silence clock so a fresh connection is not judged stale
						// before any reply could arrive.
						lastReceivedData=System.currentTimeMillis();
					}
					pr.start();
				}
			}
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reestablish mode: while no data has arrived for longer than the timeout, the sender
		// blocks, sending a reestablish packet every 250 ms until a reader refreshes
		// lastReceivedData. For example, with a 5000 ms timeout and 6 s of silence, it loops;
		// after 60 s of silence it throws instead.
		if (FAIL_ON_NO_DATA && SafeClock.currentTimeMillis()-lastReceivedData>FAIL_ON_NO_DATA_TIMEOUT){
			out.reset();
			if (et.forwardingID!=0){
				DataUtils.writeInt(out, UDP_FORWARD);
				DataUtils.writeShort(out, et.forwardingID);
			}
			DataUtils.writeInt(out, MAGIC_REESTABLISH);
			DatagramPacket dp = new DatagramPacket(out.toByteArray(), out.size());
			if (HACK_SEND_TO_IP!=null){
				dp.setAddress(HACK_SEND_TO_IP);
				dp.setPort(HACK_SEND_TO_PORT);
			}else{
				dp.setAddress(et.inetaddr);
				dp.setPort(et.port);
			}			
			while(SafeClock.currentTimeMillis()-lastReceivedData>FAIL_ON_NO_DATA_TIMEOUT){//so needs to spam until we hear back, loop while there has been no data
				sock.send(dp);
				Thread.sleep(250);
				if (SafeClock.currentTimeMillis()-lastReceivedData>1000*60){
					throw new Exception("Unable to reestablish");
				}
			}
			//do it a couple of extra times cos it aint too costly
			Thread.sleep(250);
			sock.send(dp);
			Thread.sleep(250);
			sock.send(dp);
			Thread.sleep(250);
			sock.send(dp);
			Thread.sleep(250);
			sock.send(dp);
			Thread.sleep(50);
		}
		// The same buffer is reused for the data frame; it carries the sender's UID so the
		// receiver can register or route by it.
		out.reset();
		if (et.forwardingID!=0){//must be packet from proxy, rather than udp
			DataUtils.writeInt(out, UDP_FORWARD);
			DataUtils.writeShort(out, et.forwardingID);
		}
		DataUtils.writeInt(out, MAGIC_NODELINK);
		DataUtils.writeString(out, sentFrom.getUID());
		DataUtils.writeBytes(out, data);
		DatagramPacket dp = new DatagramPacket(out.toByteArray(), out.size());		
		if (HACK_SEND_TO_IP!=null){
			dp.setAddress(HACK_SEND_TO_IP);
			dp.setPort(HACK_SEND_TO_PORT);
		}else{
			dp.setAddress(et.inetaddr);
			dp.setPort(et.port);
		}
		
		// Only a warning: the packet is still sent whatever its size.
		if (dp.getLength()>512){
			System.err.println("***WARNING Datagram Packet length is "+dp.getLength()+" overhead "+(dp.getLength()-data.length));
		}
		
		// With DISCARD_PACKET_ON_EXCEPTION set, the first failure returns and the packet is lost.
		// Otherwise the loop sleeps falloff ms, doubles it and retries until the send succeeds
		// (100, 200, 400 ms and so on). falloff is reset to falloffReset only when a call's first
		// attempt succeeds.
		boolean sent=false;
		boolean failed=false;
		while(!sent){
			try{
				if (VERBOSE_UDP_PACKET_TIMING){
					System.out.println("[UdpTransport] Sending through socket");
				}
				
				sock.send(dp);
				
				sent=true;				
				if (VERBOSE_EVERY_PACKET_SENT || VERBOSE_UDP_PACKET_TIMING){
					System.out.println("[UDP Transport] ^"+sock.getPort()+" @"+dp.getAddress()+":"+dp.getPort()+"  >>"+dp.getLength()+" (fid "+et.forwardingID+")");
				}
				if (VERBOSE_LIVENESS && SafeClock.currentTimeMillis()>=nextWritePrint){
					System.out.println("*** UDP packets going OUT from ^"+sock.getPort()+" to "+dp.getAddress()+":"+dp.getPort());
					nextWritePrint = SafeClock.currentTimeMillis()+VERBOSE_LIVENESS_PRINT_FREQ;
				}
				if (!failed) falloff=falloffReset;
			}catch(Exception x){
				if (VERBOSE_EVERY_PACKET_SENT){
					if (sock==null){
						System.out.println("[UDP Transport] ^"+sock+" @"+dp.getAddress()+":"+dp.getPort()+"  >>"+dp.getLength()+" (fid "+et.forwardingID+") *** Failed to send: "+x);
					}else{
						System.out.println("[UDP Transport] ^"+sock.getPort()+" @"+dp.getAddress()+":"+dp.getPort()+"  >>"+dp.getLength()+" (fid "+et.forwardingID+") *** Failed to send: "+x);															
					}
				}
				if (DISCARD_PACKET_ON_EXCEPTION){
					if (failed){
						System.err.println(x+" (will discard for "+falloff+")");
						et.discardAllUntil = SafeClock.currentTimeMillis()+falloff;
						falloff*=2;
					}
					failed=true;
					return;
				}else{
					failed=true;
					System.err.println(x+" (will wait for "+falloff+")");
					try{
						Thread.sleep(falloff);
						falloff*=2;
					}catch(Exception ignored){}
				}
			}								
		}
		
		if (failed) System.err.println("Able to send OK again...");
	}
	/**
	 * Keyed by the endpoint's toString, which stopAcceptingOn must reproduce to find the accepter.
	 */
	HashMap accepters = new HashMap();

	@Override
	public void ensureAcceptingOn(Endpoint ee) throws Exception
	{
		// The Accepter constructor binds the socket and starts its thread, so bind failures
		// propagate from here.
		UdpEndpoint e = (UdpEndpoint) ee;
		e.setIsServerEndpoint(true);
		Accepter accepter = new Accepter(e);
		accepters.put(e.toString(), accepter);
	}
	
	public void stopAcceptingOn(Endpoint ee) throws Exception{
		UdpEndpoint e = (UdpEndpoint) ee;
		// Setting die and closing the socket makes the reader's blocked receive throw, which ends
		// its loop.
		Accepter accepter = (Accepter)accepters.get(e.toString());
		if (accepter!=null){
			accepter.shutdown();
		}
	}
	
	class Accepter extends Thread{
		UdpEndpoint e;
		DatagramSocket ssock;
		PacketReader pr;
		private void shutdown(){
			pr.die=true;
			try{
				ssock.close();
			}catch(Exception x){
				x.printStackTrace();
			}
		}
		public Accepter() throws Exception{
			setName("UdpTransport$Accepter");
		}
		 public Accepter(UdpEndpoint e) throws Exception
		{
			this.e=e;
			setName("UdpTransport$Accepter");
			setDaemon(true);
			
			if (Robustness.ALL_UDP_BINDS_FAIL){
				throw new Exception("Robustness forcing all UDP binds to fail");
			}
			// Socket choice: the endpoint's existing socket, then an explicit bind IP, then the
			// wildcard bind with the single-IPv4 fallback.
			if (e.useSock!=null){
				ssock=e.useSock;
			}else{
				if (e.bindIp!=null){
					ssock = new DatagramSocket(e.port,InetAddress.getByName(e.bindIp));
				}else{
					ssock = getDatagramSocket(null,e.port);
				}
			}
			
			start();
		}
		@Override
		public void run() {
			 // The accepter thread only creates and starts the reader, then ends; pr stays unset
			 // until this runs, and shutdown uses it.
			 pr = new PacketReader(ssock, e, true);
			 if (FAIL_ON_NO_DATA){
					lastReceivedData=SafeClock.currentTimeMillis();
				}
			 pr.start();
		}
		
	}
	/**
	 * Holds the sender UID and the source address of its latest data packet, limited by the
	 * capacity argument 1000.
	 */
	Cache fromAddresses = new Cache("UdpTransport",1000);
	/**
	 * The socket received by swapTargetsWith, which cleanupAllConnections skips.
	 */
	DatagramSocket notouch;
	/**
	 * Set by forwardAllPacketsTo; once set, readers pass every data payload to fwdTransport
	 * instead of the node.
	 */
	Transport fwdTransport;Node fwdNode; Endpoint fwdEndpoint;
	class PacketReader extends Thread
	{
		DatagramSocket sock;
		UdpEndpoint e;
		boolean storeIncoming;
		public PacketReader(DatagramSocket sock, UdpEndpoint e, boolean storeIncoming)
		{
			setName("UdpTransport$PacketReader");
			this.sock=sock;
			this.e=e;
			this.storeIncoming=storeIncoming;
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}
		boolean die=false;
		/**
		 * UIDs this reader has already registered with the node; lastsaw skips the map lookup when
		 * the same sender repeats.
		 */
		HashMap havestored = new HashMap();
		String lastsaw="";
		long lastRateReceived=0;
		long lastPacketsReceived=0;
		long lastDroppedReceived=0;
		@Override
		public void run()
		{
			
			long nextReadPrint=0;
			try{
				// bin wraps the same buffer that every receive fills, so reset rewinds it to the
				// start of each new datagram. Datagrams longer than the buffer are truncated by
				// receive.
				byte[] buf = new byte[NodeLink.DEFAULT_MAX_DATA_PER_WRITE*2];
				ByteArrayInputStream bin = new ByteArrayInputStream(buf);
				while(!die){
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					
					sock.receive(packet);
					
					if (VERBOSE_EVERY_PACKET_RECEIVED){
						System.out.println("[UDP Transport] ^"+sock.getPort()+" @"+packet.getAddress()+":"+packet.getPort()+"  <<"+packet.getLength());
					}
					
					if (dropAll) lastDroppedReceived+=1; else lastPacketsReceived+=1;
					if (VERBOSE_PACKET_RATE){
						long T = SafeClock.currentTimeMillis();
						if (T>lastRateReceived){
							System.out.println("[UDPTransport] Packets Received = "+lastPacketsReceived+"/sec, Dropped = "+lastDroppedReceived+"/sec");
							lastPacketsReceived=0;
							lastDroppedReceived=0;
							lastRateReceived = T+1000;	
						}
					}
					if (dropAll) continue;
					
					String fromnode=null;
					try
					{
						if (VERBOSE_LIVENESS && SafeClock.currentTimeMillis()>=nextReadPrint){
							System.out.println("*** UDP packets coming IN to ^"+sock.getPort()+" from "+packet.getSocketAddress());
							nextReadPrint = SafeClock.currentTimeMillis()+VERBOSE_LIVENESS_PRINT_FREQ;
						}
						
						bin.reset();
						int magic = DataUtils.readInt(bin);
						// Reestablish packets only refresh the liveness stamp and are never
						// delivered to the node.
						if (magic==MAGIC_REESTABLISH){
							if (FAIL_ON_NO_DATA){
								System.out.println("DELETEME REESTABLISH RECEIVED");
								lastReceivedData=SafeClock.currentTimeMillis();
							}
							continue;
						}
						else if (magic!=MAGIC_NODELINK){
							// Packets with any other magic go unparsed, with the raw datagram, to
							// the endpoint's alternate handler.
							UdpPacketHandler alt = e.getAlternateSocketHandler();
							if (alt!=null){
								alt.incomingPacket(sock, packet);
							}else{
								System.out.println("Unrecognised packet ("+magic+") with no alternate handler");
							}
							continue;
						}
						// The length limits bound how much a malformed length prefix can make the
						// reader allocate.
						fromnode = DataUtils.readNString(bin, 100000);
						fromAddresses.addToCache(fromnode, packet.getAddress());
						byte[] dat = DataUtils.readNBytes(bin, 10000000);
						// On a sender's first data packet, a reply endpoint is built from the
						// source address and port, carrying over this endpoint's socket and
						// forwarding ID. It is registered with the node, and the UID is mapped to
						// this socket so replies leave from the port the peer reached.
						if (storeIncoming && !lastsaw.equals(fromnode) && !havestored.containsKey(fromnode)){
							if (FAIL_ON_NO_DATA){
								lastReceivedData=SafeClock.currentTimeMillis();
							}
							UdpEndpoint ue = new UdpEndpoint(packet.getAddress(), packet.getPort());
							if (e.useSock!=null){
								ue.setExistingDatagramSocket(e.useSock);
							}
							if (e.hasForwardingID()){
								ue.setForwardingID(e.forwardingID);
							}
							
							
							mynode.setRemoteNodeAddress(new Node(fromnode), ue, UdpTransport.this);
							synchronized(socks_LOCK){
								socks.put(fromnode, sock);//only the first time a node is seen
							}
							havestored.put(fromnode, fromnode);
							lastsaw=fromnode;
						}
						if (FAIL_ON_NO_DATA){
							lastReceivedData=SafeClock.currentTimeMillis();
						}
						
						if (areForwarding()){
							fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, dat, false);						
						}else{
							mynode.processPacket(dat,fromnode);
						}
					}catch(Exception e){//non-socket-exception - packet data is damaged					
						System.out.println("ERROR interpreting packet length "+packet.getLength()+" from " +fromnode);
						e.printStackTrace();
					}
				}
			}catch(Exception ignored){}
			try{
				sock.close();
			}catch(Exception ignored){}
		}
	};
	class DatagramAddress{
		InetAddress address;int port;
		public DatagramAddress(InetAddress address, int port) {
			this.address=address;
			this.port=port;
		}
	}
	@Override
	public void cleanupAllConnections() throws Exception {
		synchronized(socks_LOCK){
			try{
				// Takes a snapshot of the socks values while holding the lock; one failed close
				// does not stop the rest.
				Object []all = socks.values().toArray();
				System.out.println("[UDPTransport] cleaning up "+all.length+" sockets");
				for (int i=0;i<all.length;i++){
					try{
						if (all[i]!=notouch){
							System.out.println("[UDPTransport] closing "+all[i]);
							((DatagramSocket)all[i]).close();
						}else System.out.println("[UDPTransport] Leaving "+all[i]);
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}


	@Override
	public void cleanupAllConnectionsTo(Node target) throws Exception {
		synchronized(socks_LOCK){
			// Closes the target's socket but leaves its entry in socks; a missing entry surfaces
			// as an exception, which is printed.
			try{
				((DatagramSocket)socks.get(target.getUID())).close();
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	HashMap socks = new HashMap();
	Object socks_LOCK = new Object();

	@Override
	public void forwardAllPacketsTo(Transport transport, Node target, Endpoint ep) throws Exception {
		// Once set, forwarding stays on, because nothing here clears the fields.
		fwdEndpoint=ep;
		fwdNode=target;
		fwdTransport=transport;
	}
	
	public boolean areForwarding(){
		return fwdTransport!=null;
	}

	@Override
	public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEndpoint) {
		UdpEndpoint ue = (UdpEndpoint)myEndpoint;
		// For a proxied endpoint the new target shares the current target's socket, unless a swap
		// has already installed one; a direct endpoint copies nothing.
		if (ue.hasForwardingID()){
			if (!importedFromOtherUDP){
				System.out.println("[UDPTransport] Proxied UDP - copying DSocket from current target "+currentTarget+" to new target "+newTarget);
				DatagramSocket myDS = (DatagramSocket)socks.get(currentTarget.getUID());
				socks.put(newTarget.getUID(), myDS);
			}else{
				System.out.println("[UDPTransport] Proxied UDP but socket already imported from other UDP transport");
			}
		}else{
			System.out.println("[UDPTransport] Direct UDP - not copying DSocket from current target "+currentTarget+" to new target "+newTarget);
		}
	}
	@Override
	public boolean isProxiedConnection(Endpoint ep) {
		UdpEndpoint ue = (UdpEndpoint)ep;
		return ((UdpEndpoint)ep).hasForwardingID();
	}

}
