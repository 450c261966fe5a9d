/*
 * Sets up one direct TCP connection between two peers and layers encrypted, multiplexed streams
 * over it. One side calls listenOn to accept on a free port, while the other calls connect with
 * the addresses from the peer's getMyHostsList. Every socket that opens goes through setSock,
 * where a number exchange picks the single socket both sides keep and wakes connect. The kept
 * socket is then either wrapped directly by secureAndMonitor or replaced by a NodeLink to the same
 * host and port through switchToBasicNL or switchToSecureNL. The secure stream accessors use
 * streams that exist only after one of these wrappings.
 */
package com.syrorio.shelp.util;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.tcp.TcpTransport;
import utils.stream.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import dortanix.jwutils.JWWindowsOS;

import valriza.message.Message;
import utils.multiplex.FastMxInputStream;
import utils.multiplex.FastMxOutputStream;
import utils.osstats.ip.IpStats;
import utils.ostools.OS;
import valriza.stream.StreamCloseDetector;
import valriza.stream.StreamCloseListener;

public class P2PSock implements StreamCloseListener {
	private boolean VERBOSE = false;

	/**
	 * Builds a Message of local IP addresses by cutting each ip/mac/description entry at its first
	 * slash. Entries without a slash are skipped, and the result is an empty Message if no source
	 * yields entries.
	 */
	public static Message getMyHostsList() {
		String[] pairs = null;

		if (OS.isWindows()) {
			try {
				JWWindowsOS.NetworkAdapterInfo[] networkInfo = JWWindowsOS.getWindowsInstance().getNetworkInfo();
				if (networkInfo != null) {
					pairs = new String[networkInfo.length];
					int index = 0;
					// Non-virtual adapters go first and those whose description mentions virtual
					// or vmware after them; together the two loops fill every slot, since each
					// adapter matches exactly one of them.
					for (int i = 0; i < pairs.length; i++) {
						if (networkInfo[i].description != null && (
								networkInfo[i].description.toLowerCase().contains("virtual") ||
								networkInfo[i].description.toLowerCase().contains("vmware"))) {
							continue;
						}
						pairs[index++] = networkInfo[i].ipAddress + "/" + networkInfo[i].macAddress + "/" + networkInfo[i].description;
					}
					
					for (int i = 0; i < pairs.length; i++) {
						if (networkInfo[i].description != null && (
								networkInfo[i].description.toLowerCase().contains("virtual") ||
								networkInfo[i].description.toLowerCase().contains("vmware"))) {
							pairs[index++] = networkInfo[i].ipAddress + "/" + networkInfo[i].macAddress + "/" + networkInfo[i].description;
						}
					}
				}

			} catch (Throwable t) {
				System.out
						.println("[MonitoringMessage] Unable to use native API query for network stats");
				pairs = null;
			}
		}

		// Reached on non-Windows systems, when the native query throws, or when it returns null.
		if (pairs == null) {
			try {
				pairs = IpStats.getIpMacPairs();
			} catch (Throwable e) {

			}
		}
		
		if (pairs == null)
			pairs = new String[0];

		Arrays.sort(pairs);


		Message nets = new Message();
		for (String net: pairs) {
			int slash = net.indexOf('/');
			if (slash != -1) {
				net = net.substring(0, slash);

				nets.append(net);
			}
		}
		
		return nets;
	}

	public P2PSock() throws IOException {
		
	}

	//Starts a listener thread on the first port of the range that can be used
	public int listenOn(int portStart, int portEnd) throws IOException {
		// Returns the bound port. The ServerSocket is kept in ssock; its Incoming thread accepts
		// exactly one connection, and setSock and switchToBasicNL close it later.
		for (int i = portStart; i <= portEnd; i++) {
			try {
				ssock = new ServerSocket(i);
				new Incoming(i).start();
				return i;
			} catch (Exception x) {
				if (VERBOSE)
				System.out.println("[P2PSock] Unable to listen on " + i);
			}
		}
		throw new IOException("Unable to listen on specified ports " + portStart + " to " + portEnd);		
	}
	
	
	//Will connect to any of the addresses provided
	public void connect(Message remoteHostList, int remotePort, long maxMs) throws IOException {
		// Attempts start only while no socket is kept; each address gets its own Outgoing thread,
		// and the wait ends early when setSock calls notifyAll. A maxMs of 0 waits until notified.
		synchronized(LOCK) {
			if (sock == null) {
				remoteHostList.resetIndex();
				while(remoteHostList.hasNext()) {
					String ip = remoteHostList.getNextString();
					new Outgoing(ip, remotePort).start();
				}
				try {
					LOCK.wait(maxMs);
				} catch (Exception e) {
					
				}
			}
		}
		
		// Checked after the wait, since a socket accepted by an Incoming thread can also set sock.
		if (sock == null) {
			throw new IOException("Unable to connect direct");
		}
	}

	public FastMxInputStream getSecureXin() {
		return xin;
	}
	public FastMxOutputStream getSecureXout() {
		return xout;
	}

	public void switchToSecureNL(BCUtil bcu) throws Exception {
		switchToBasicNL();

		// Same layering as secureAndMonitor but over the NodeLink streams; the raw socket is
		// already closed by switchToBasicNL.
		bcout = new BCUtilOutputStream(new BufferedOutputStream(nodelink.getOutputStream()), bcu);
		bcin = new BCUtilInputStream(new BufferedInputStream(nodelink.getInputStream()), bcu);

		xin = new FastMxInputStream(new BufferedInputStream(bcin), "P2PSockNL");
		xout = new FastMxOutputStream(new BufferedOutputStream(bcout));
	}

	/**
	 * Drops the negotiated raw socket and reopens the same host and port as a single-use NodeLink,
	 * given by getRawNL.
	 */
	public void switchToBasicNL() throws Exception {
		try {
			sock.close();
		} catch (Exception e) {
			
		}
		try {
			ssock.close();
		} catch (Exception e) {
			
		}
		
		Node me = new Node();
		me.setSingleUse(true);
		// The side whose kept socket was outgoing connects to the recorded host and port; the side
		// that accepted listens on localhost at that port, and TransportClose stops that listener
		// once the link is dead.
		if (successOutgoing) {
			TcpEndpoint ep = new TcpEndpoint(successHost, successPort);
			Node remote = new Node();
			me.setRemoteNodeAddress(remote, ep);
			Thread.sleep(200);
			nodelink = new NodeLink(me, remote);
		} else {
			TcpEndpoint ep = new TcpEndpoint("localhost", successPort);
			nltransport = (TcpTransport) me.acceptIncomingOn(ep);
			nodelink = new NodeLink(me);
			nodelink.addLinkStatusListener(new TransportClose(nltransport, ep));
		}
	}
	
	
	private class TransportClose implements NodeLinkStatusListener {
		TcpTransport me;
		TcpEndpoint ep;
		public TransportClose(TcpTransport me, TcpEndpoint ep) {
			this.me = me;
			this.ep = ep;
		}
		@Override
		public void linkDown(NodeLink link, Throwable reason) {
			
		}
		@Override
		public void linkOK(NodeLink link) {
			
		}
		/**
		 * Only a dead link acts; linkDown and linkOK do nothing.
		 */
		@Override
		public void linkDead(NodeLink link, String reason) {
			try {
				System.out.println("[P2PSock] Shutting down NL listening on " + ep);
				me.stopAcceptingOn(ep);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
	
	public void secureAndMonitor(BCUtil bcu) throws IOException {
		bcout = new BCUtilOutputStream(new BufferedOutputStream(sock.getOutputStream()), bcu);
		bcin = new BCUtilInputStream(new BufferedInputStream(sock.getInputStream()), bcu);

		xin = new FastMxInputStream(new BufferedInputStream(bcin), "P2PSockTCP");
		xout = new FastMxOutputStream(new BufferedOutputStream(bcout));
		
		// Stream index -31223 carries StreamCloseDetector traffic with a 3 * 60 * 1000 = 180000 ms
		// limit, so callers of the secure stream getters should use other indices; a detected
		// close makes streamClosed shut the raw socket.
		new StreamCloseDetector(xin.getInputStream((short)-31223, "P2PStreamMonitoring"), xout.getOutputStream((short)-31223), this, 3 * 60 * 1000L);
	}
	public OutputStream getSecureOutputStream(short index) {

		return xout.getOutputStream(index);
	}
	public InputStream getSecureInputStream(short index) {

		return xin.getInputStream(index, "P2PSockInStream" + index);
	}
	
	public void streamClosed(String reason) {
		try {
			System.out.println("[P2PSock] Stream close detected " + sock + " (" + reason + ")");
			sock.close();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Drawn once per instance, so this side sends the same number over every socket and the same
	 * side decides for all of them.
	 */
	long straw = BCUtil.getNextAbsID();
	
	FastMxInputStream xin;
	FastMxOutputStream xout;
	OutputStream bcout;
	InputStream bcin;
	Object LOCK = new Object();
	ServerSocket ssock;
	Socket sock;
	NodeLink nodelink;
	TcpTransport nltransport;
	boolean successOutgoing;
	String successHost;
	int successPort;
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("P2PSock "); 
		if (nodelink != null)
			sb.append("NL ");
		sb.append(successHost).append(':').append(successPort);
		return sb.toString();
	}
	public NodeLink getRawNL() {
		return nodelink;
	}
	
	public Socket getRawSocket() {
		return sock;
	}

	
	public static void main(String args[]) {
		Message m = getMyHostsList();
		while (m.hasNext()) 
			System.out.println(m.getNextString());
	}
	
	/**
	 * Both ends send their straw and read the other's, and the end with the larger number decides.
	 * The decider keeps the first socket it sees under LOCK, records its origin, closes the
	 * listener and sends true. For any later socket it sends false and closes it, and the other
	 * end follows the flag it reads.
	 */
	private void setSock(Socket sock, boolean outgoing, String host, int port) {
		boolean decider = false;
		try {
			StreamUtils.writeLong(sock.getOutputStream(), straw);
			sock.getOutputStream().flush();
			long remoteStraw = StreamUtils.readLong(sock.getInputStream());
			if (straw > remoteStraw) {
				decider = true;
			}
		} catch (IOException e) {
			
		}
		boolean close = false;
		synchronized(LOCK) {
			try {
				if (decider) {
					if (this.sock == null) {
						sock.setTcpNoDelay(true);
						this.sock = sock;
						this.successOutgoing = outgoing;
						this.successHost = host;
						this.successPort = port;
						try {
							ssock.close();
						} catch (Exception e) {
							
						}
						
						StreamUtils.writeBoolean(sock.getOutputStream(), true);
						sock.getOutputStream().flush();
						System.out.println("[P2PSock] Decided to keep " + sock);
						LOCK.notifyAll();
					} else {
					System.out.println("[P2PSock] Decided to close " + sock);
						close = true;
					}
				} else {
					// A true flag means the decider kept this socket, so it is adopted here as
					// well.
					close = ! StreamUtils.readBoolean(sock.getInputStream());
					if (! close) {
						System.out.println("[P2PSock] Told to keep " + sock);
						if (this.sock != null) {
							System.out.println("[P2PSock] WARNING sock exists!?");
						}
						sock.setTcpNoDelay(true);
						this.sock = sock;
						this.successOutgoing = outgoing;
						this.successHost = host;
						this.successPort = port;
						try {
							ssock.close();
						} catch (Exception e) {
							
						}
						LOCK.notifyAll();
					} else {
						System.out.println("[P2PSock] Told to close " + sock);
					}
				}
			} catch (IOException e) {
				
			}
		}
		if (close) {
			try {
				StreamUtils.writeBoolean(sock.getOutputStream(), false);
				sock.getOutputStream().flush();
				// The 1 s pause before closing gives the peer time to read the false flag.
				Thread.sleep(1000);
			} catch (Exception e) {
				
			}
			try {
				sock.close();
			} catch (Exception e) {
				
			}
		}
	}

	class Outgoing extends Thread {
		String ip;
		int port;
		
		public Outgoing(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}
		
		public void run() {
			try {
				if (VERBOSE)
				System.out.println("[P2PSock] Attempting " + ip + ":" + port);
				Socket sock = new Socket(ip, port);
				if (VERBOSE)
				System.out.println("[P2PSock] Got " + ip + ":" + port);
				setSock(sock, true, ip, port);
			} catch (Exception e) {
				
			}
		}
	}
	class Incoming extends Thread {
		int port;
		
		public Incoming(int port) {
			this.port = port;
		}
		public void run() {
			try {
				if (VERBOSE)
				System.out.println("[P2PSock] Attempting " + port);
				try {
					Socket sock = ssock.accept();
					if (VERBOSE)
					System.out.println("[P2PSock] Got " + port);
					// Accepted sockets are recorded with host localhost, and the listener is
					// closed in finally after this single accept, whatever the outcome.
					setSock(sock, false, "localhost", port);
				} catch (Exception e) {
					
				} finally {
					ssock.close();
				}
			} catch (Exception e) {
				
			}
		}
	}
}
