/*
 * Keeps TCP connections to remote nodes, keyed by node UID, and moves framed packets over them in
 * both directions. When sendPacketTo finds no socket for a target, it opens one (plain,
 * SSL-mapped, through an HTTP CONNECT proxy, or by staggered concurrent attempts). It then writes
 * the magic int and the local id UID, registers the socket and its buffered stream, and starts a
 * PacketReader to receive replies. Accepter threads hand each incoming socket to a PacketReader,
 * which checks the magic and may pass non-nodelink or SSL traffic to the endpoint's alternate
 * handler. It then reads (sender UID, payload) frames and maps every sender UID it sees to that
 * socket. The maps tsocks, outs, sockslocks and sockslocksmasters are shared under socks_LOCK;
 * code takes the per-UID lock first and socks_LOCK second.
 */
package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.socket.ClientSocketConnectAttempt;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.NotNodelinkSslConnectionException;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.nodelink.utils.WorkingNioSocket;
import com.syrorio.nodelink.utils.WorkingNioSslSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import utils.progtools.Counter;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;
import utils.stream.LimitedBandwidthOutputStream;
import utils.stream.SocketLeaks;
import utils.stream.StreamUtils;
import utils.switches.Switches;
import valriza.string.encoding.Base64;

/**
 * Implements TimeoutMapListener so that tsocks can report idle sockets through objectTimedOut.
 */
public class TcpTransport implements Transport, TimeoutMapListener<String, Socket> {
	
	private final boolean VERBOSE = false;
	public static boolean VERBOSE_CLEANUP = false;
	public static boolean VERBOSE_CREATE = false;
	private static final boolean VERBOSE_SSL_PROXY = false;
	private static final boolean VERBOSE_BYTES = false;
	public static boolean VERBOSE_TCPTRANSPORT_HANDLING_ERRORS = false;
	
	/**
	 * Written first on every outgoing connection and read first on every incoming one; any other
	 * first four bytes send the socket down the alternate-handler and SSL path.
	 */
	private static final int MAGIC_NODELINK = 1313098827;
	
	/**
	 * When true, every plain connection uses the concurrent three-attempt connect, not only
	 * endpoints flagged aggressiveReconnect.
	 */
	private static boolean UNIVERSAL_AGGRESSIVE_RECONNECT = false;
	
	
	/**
	 * When true, sendPacketTo fails and drops the connection if the endpoint's lastReceivedData is
	 * older than FAIL_ON_NO_DATA_TIMEOUT; PacketReader refreshes that time on each packet it
	 * reads.
	 */
	private static boolean FAIL_ON_NO_DATA = false;
	private static long FAIL_ON_NO_DATA_TIMEOUT = Long.MAX_VALUE;
	public static void setFailOnNoDataTimeout( long ms ) {
		setFailOnNoDataTimeout(ms, NodeLink.KEEPALIVE_WRITE_EVERY);	
	}
	
	/**
	 * Besides enabling the no-data check, this overwrites the global
	 * NodeLink.KEEPALIVE_WRITE_EVERY, which affects all links.
	 */
	public static void setFailOnNoDataTimeout( long ms, int nodeLinkKeepaliveEvery ) {
		NodeLink.KEEPALIVE_WRITE_EVERY = nodeLinkKeepaliveEvery;
		FAIL_ON_NO_DATA_TIMEOUT = ms;
		FAIL_ON_NO_DATA = true;
	}
	
	// enable the no-data check by default
	static {
		// Both arguments are evaluated before the call, so the timeout uses the old keepalive
		// value: if KEEPALIVE_WRITE_EVERY was 10000, the timeout is max(20000, 30000) = 30000 ms,
		// and only then is the keepalive set to 1500.
		setFailOnNoDataTimeout( Math.max( NodeLink.KEEPALIVE_WRITE_EVERY * 2, 30000 ), 1500 );
	}
	
	private static final boolean DEBUG_SIMULATE_LATENCY = false;
	private static final long DEBUG_SIMULATE_LATENCY_MS = 200;
	
	private static final boolean DEBUG_SMALL_PACKET_TRACES = false;
	
	/**
	 * Idle expiry for tsocks entries: 300000 ms when close-on-timeout is on, 1800000 ms otherwise.
	 * Every tsocks.get with this value restarts the entry's timer.
	 */
	private static long NO_DATA_CLOSE_TIMEOUT = Switches.SH_nlTcpTransportCloseOnTimeout 
			?
					5 * 60 * 1000
						:
					30 * 60 * 1000;
	
	/**
	 * UID sent in the handshake; it starts as the node given to the constructor and changes
	 * through setIdNode.
	 */
	Node idnode;
	/**
	 * Node that receives incoming packets and learns remote node addresses.
	 */
	Node mynode;
	/**
	 * Passed to Socket.connect after an int cast, so values above Integer.MAX_VALUE wrap.
	 */
	long tcpConnectTimeout;
	
	Object ssocks_LOCK = new Object();
	HashMap ssocks = new HashMap();
	
	final Object socks_LOCK = new Object();
	/**
	 * Several UIDs can map to the same Socket here: the dialled target, the UID given in a reverse
	 * handshake, and each sender UID seen on an incoming stream.
	 */
	TimeoutMap<String,Socket> tsocks = new TimeoutMap<String, Socket>();
	/**
	 * UID to the BufferedOutputStream used for writes to that UID's socket; kept next to tsocks
	 * and removed with it.
	 */
	HashMap outs = new HashMap();
	
	/**
	 * Per-UID lock objects that serialise connect and write work for one remote UID; created
	 * lazily by getSocketLock.
	 */
	HashMap sockslocks = new HashMap();
	
	/**
	 * Per-UID Exception holding the stack trace of the last getSocketLock caller for that UID, for
	 * diagnostics.
	 */
	HashMap sockslocksmasters = new HashMap();

	/**
	 * Clears every map entry for one key and closes its socket, printing rather than throwing any
	 * close error. Other keys that map to the same socket keep their entries. socks_LOCK is
	 * reentrant, so callers that already hold it can call this.
	 */
	private void closeAndRemove( String key ) {
		synchronized (socks_LOCK) {
			Socket sock = tsocks.remove( key );
			
			outs.remove( key );
			sockslocks.remove( key );
			sockslocksmasters.remove( key );
			
			try {
				if ( sock != null ) {
					if ( VERBOSE_CLEANUP ) System.out.println( "[TCPTransport] closing " + sock );
					sock.close();
				}
			} catch ( Throwable t ) { t.printStackTrace(); }
		}
	}
	
	/**
	 * Does nothing unless close-on-timeout is enabled; when it is, the expired key's maps are
	 * cleared and its socket is closed.
	 */
	public void objectTimedOut(String key, Socket val) {
		if ( Switches.SH_nlTcpTransportCloseOnTimeout ) {
			System.out.println( "[TCPTransport] Timed out " + key + " / " + val );
			closeAndRemove(key);
		}
	}
	
	/**
	 * Keys are copied to an array first because closeAndRemove changes tsocks during the loop.
	 * Holding socks_LOCK for the whole loop stops new sockets from being registered part way
	 * through.
	 */
	public void cleanupAllConnections() throws Exception {
		synchronized (socks_LOCK) {
			try {
				String[] keys = tsocks.keySetArray(new String[0]);	
				if ( VERBOSE_CLEANUP )System.out.println( "[TCPTransport] cleaning up " + keys.length + " sockets" );
				for ( int i = 0; i < keys.length; i++ ) closeAndRemove( keys[ i ] );
			} catch ( Throwable t ) { t.printStackTrace(); }
		}
	}

	/**
	 * Removes only the entry keyed by the target's own UID; aliases that share its socket are left
	 * in place.
	 */
	public void cleanupAllConnectionsTo( Node target ) throws Exception {
		if ( VERBOSE_CLEANUP )System.out.println( "[TCPTransport] cleaning up connections to " + target );
		synchronized (socks_LOCK) {
			closeAndRemove( target.getUID() );
		}
	}

	
	public TcpTransport( Node selfnode, long tcpConnectTimeoutMs ) {
		this.mynode = selfnode;
		this.idnode = mynode;
		this.tcpConnectTimeout = tcpConnectTimeoutMs;
	}

	public Node getMyNode() {
		return mynode;
	}
	
	/**
	 * Returns the same lock object for a UID until closeAndRemove drops it. Every call records a
	 * new owner Exception, so the recorded trace belongs to the most recent requester, not
	 * necessarily the thread holding the lock.
	 */
	private Object getSocketLock( String remotenode ) {
		synchronized( socks_LOCK ) {
			Object lock = sockslocks.get( remotenode );
			if ( lock == null ) {
				lock = new Object();
				sockslocks.put( remotenode, lock );
			}
			sockslocksmasters.put( remotenode, new Exception( "Socket Lock Owner" ) ); 
			return lock;
		}
	}
	
	private Exception getSocketLockOwner( String remotenode ) {
		synchronized( socks_LOCK ) {
			return (Exception)sockslocksmasters.get( remotenode );
		}
	}
	
	
	
	/**
	 * With the no-lock flag set, it reads tsocks directly, and any failure returns a placeholder.
	 * Otherwise it waits for current send work on that UID; then a missing socket returns the
	 * placeholder only when the return-valid-name flag is set, and otherwise the dereference
	 * throws to the caller.
	 */
	public String getHumanReadableTransportIdentifierFor( Node target ) throws Exception {
		if ( Switches.SH_2003_tcpTransportNoLockSocketOnGetHumanID ) {
			Socket sock;
			try {
				sock = tsocks.get( target.getUID() );
				if ( sock == null && Switches.SH_XXXX_tcpTransportReturnValidNameIfUnconnected ) return "(unconnected TCP socket)";
				return ((InetSocketAddress)sock.getRemoteSocketAddress()).getAddress().getHostAddress();
			} catch ( Throwable t ) {
				return "(unconnected TCP socket T)";			
			}
		} else {
			// wait for current socket work to finish
			synchronized( getSocketLock( target.getUID() ) ) {
				Socket sock;
				synchronized ( socks_LOCK ) {
					sock = tsocks.get( target.getUID() );
				}
				if ( sock == null && Switches.SH_XXXX_tcpTransportReturnValidNameIfUnconnected ) return "(unconnected TCP socket)";
				return ((InetSocketAddress)sock.getRemoteSocketAddress()).getAddress().getHostAddress();
			}
		} // else
	}

	/**
	 * Runs PacketReaders when the pool flag is on. The size is the configured value, or 600 or 150
	 * depending on the large-pool flag. runAsync returning false means the pool did not take the
	 * task, and callers treat that as an IOException.
	 */
	OnDemandThreadPool odp = new OnDemandThreadPool( "TcpPRPool",
			Switches.SH_1778_largerTccMapPool
				?
					Switches.SH_1778_tcpTransportPoolSize
					:
							Switches.SH_1595_largeTccMapPool ? 600 : 150,
			Switches.SH_1778_largerTccMapPool ? Switches.SH_1778_tcpTransportBufferCount : 10000,
					9
	);
	
	
	/**
	 * Waits on the per-target lock, so it returns only after any connect or send to that target
	 * has finished.
	 */
	public Socket debugGetSocketFor( Node target ) throws Exception {
		synchronized( getSocketLock( target.getUID() ) ) {
			synchronized( socks_LOCK ) {
				return tsocks.get( target.getUID() );
			}
		}
	}
	
	public void sendPacketTo( Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness ) throws Exception {
		sendPacketTo( mynode, target, ep, data, rarelyVerifyLiveness );
	}
	
	/**
	 * Sends one frame (sender UID, data) to the target, first creating and registering a
	 * connection if tsocks has none. Work for one target UID is serialised by its socket lock. A
	 * failed write drops the connection, so the next call reconnects.
	 */
	public void sendPacketTo( Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness ) throws Exception {
		if ( VERBOSE_BYTES ) System.out.println( "[TcpTransport] Sending " + data.length );
		
		// While dropAll is set, packets are discarded with no error.
		if ( dropAll ) return;
		
		if ( DEBUG_SMALL_PACKET_TRACES ) debugSmallPacketTrace( data.length );
		
		if ( DEBUG_SIMULATE_LATENCY ) {
			try {
				if ( VERBOSE ) System.out.println( "[TcpTransport] sendPacketTo " + ep + ", size=" + data.length + ", simulating latency" );
				Thread.sleep( DEBUG_SIMULATE_LATENCY_MS );
			} catch ( Exception e ) { e.printStackTrace(); }
		}
		
		// wait for current socket work to finish
		Socket sock;
		OutputStream out;

		// Lock order is the per-target lock, then socks_LOCK, the same order PacketReader uses
		// when it registers a reverse socket.
		synchronized( getSocketLock( target.getUID() ) ) {
			synchronized ( socks_LOCK ) {
				sock = tsocks.get( target.getUID(), NO_DATA_CLOSE_TIMEOUT );
				out = (OutputStream)outs.get( target.getUID() );
				
				if ( sock == null ) {
					TcpEndpoint et = (TcpEndpoint)ep;
					
					// A server-side endpoint cannot dial; the remote client must reconnect, and
					// until then sends fail.
					if ( et.isServerEndpoint() ) {
						throw new Exception( "Waiting for client to re-establish connection" );
					}
					
					if ( Robustness.ALL_TCP_CONNECTIONS_FAIL )
						throw new Exception( "Robustness forcing all TCP connects to fail" );
					
					// Branches are tried in order: SSL mapping, then HTTP proxy tunnel, then
					// concurrent attempts, then one plain connect.
					if ( et.ssl )
						sock = SslToTcp.createSslMappedTcpSocket( et.host, et.port );
					else if ( et.proxyhost != null ) {
						if ( VERBOSE ) System.out.println( "[TcpTransport] Connecting to SSL proxy" );
						sock = new Socket();
						sock.connect( new InetSocketAddress( et.proxyhost, et.proxyport ), (int)tcpConnectTimeout );
						if ( VERBOSE ) System.out.println( "[TcpTransport] Connection open" );
						
						if ( Robustness.HALF_SSL_TCP_CONNECTIONS_FAIL && Math.random() < 0.5 )
							throw new Exception( "Robustness forcing half of all SSL proxied TCP connections to fail" );
						
						// A 15-second read timeout covers the proxy exchange so that a silent
						// proxy cannot block here while both locks are held; the original value is
						// restored once the tunnel is up.
						int origTimeout = sock.getSoTimeout();
						sock.setSoTimeout(1000 * 15);

						if ( VERBOSE ) System.out.println( "[TcpTransport] Writing CONNECT " + et.host + ":" + et.port );
						OutputStream sslout = sock.getOutputStream();
						// HTTP/1.0 CONNECT request, ended by the blank line written next.
						sslout.write( ( "CONNECT " + et.host + ":" + et.port + " HTTP/1.0\r\n" ).getBytes( "UTF8" ) );
						sslout.write( "\r\n".getBytes( "UTF8" ) );
						sslout.flush();
						
						if ( VERBOSE ) System.out.println( "[TcpTransport] Wrote CONNECT " + et.host + ":" + et.port );
						
						InputStream sslin = sock.getInputStream();
						
						if ( VERBOSE ) System.out.println( "[TcpTransport] Reading first line" );
						// The status line is kept in resp. Header lines are read up to the blank
						// line, and the body is discarded using Content-Length, so the stream that
						// follows is the tunnelled connection. For example, "Content-Length: 12"
						// causes 12 bytes to be read and dropped.
						String resp = new String( DataUtils.readLine( sslin ) );

						if ( VERBOSE_SSL_PROXY ) System.out.println( "[TcpTransport] Got first line" );
						
						if ( VERBOSE ) System.out.println( "[TcpTransport] Reading next line" );
						String line = new String( DataUtils.readLine( sslin ) );
						int contentLength = 0;
						while ( line.trim().length() > 0 ) {
							if ( line.toLowerCase().indexOf( "content-length" ) != -1 ) {
								contentLength = Integer.parseInt( line.substring( line.indexOf( ':' ) + 1 ).trim() );
							}
							if ( VERBOSE ) System.out.println( "[TcpTransport] Reading next line" );
							line = new String( DataUtils.readLine( sslin ) );
						}
						for ( int i = 0; i < contentLength; i++ ) {
							char c = (char)sslin.read();
							if ( VERBOSE ) System.out.print( c );
						}

						if ( VERBOSE ) System.out.println( line );
						if ( VERBOSE ) System.out.println( "Intial line was: " + resp );
						
						// Detects 407 by substring. The request is then repeated on a fresh
						// connection with a Proxy-authorization basic header, and that reply must
						// contain "200".
						if ( resp.indexOf( "407" ) != -1 ) {
							if ( VERBOSE_SSL_PROXY ) System.out.println( "[TcpTransport] SSL Proxy requires authentication" );
							
							// reconnect before sending the authenticated request
							try { sock.close(); } catch ( Throwable t ) {}
							
							sock = new Socket();
							sock.connect( new InetSocketAddress( et.proxyhost, et.proxyport ), (int)tcpConnectTimeout );
							
							sslin = sock.getInputStream();
							sslout = sock.getOutputStream();
							
							if ( et.auth == null )
								throw new Exception( "SSL Proxy requires authentication but no provider has been set" );
							
							String[] credentials = et.auth.getBasicCredentials( et.host, et.port );
							
							// Basic credentials are user:password encoded in Base64; for
							// credentials {"u","p"}, the ASCII bytes of "u:p" are encoded.
							String base64 = Base64.byteArrayToBase64( (credentials[0]+":"+credentials[1]).getBytes( "ASCII" ) );
							
							sslout.write( ( "CONNECT " + et.host + ":" + et.port + " HTTP/1.0\r\n" ).getBytes( "UTF8" ) );
							sslout.write( ( "Proxy-authorization: basic " + base64 + "\r\n" ).getBytes( "UTF8" ) );
							
							sslout.write( "\r\n".getBytes( "UTF8" ) );
							sslout.flush();
							
							resp = new String( DataUtils.readLine( sslin ) );
							
							if ( VERBOSE_SSL_PROXY ) System.out.println( resp );

							if ( VERBOSE ) System.out.println( "[TcpTransport] Reading next line" );
							line = new String( DataUtils.readLine( sslin ) );
							contentLength = 0;
							while ( line.trim().length() > 0 ) {
								if ( line.toLowerCase().indexOf( "content-length" ) != -1 ) {
									contentLength = Integer.parseInt( line.substring( line.indexOf( ':' ) + 1 ).trim() );
								}
								if ( VERBOSE ) System.out.println( "[TcpTransport] Reading next line" );
								line = new String( DataUtils.readLine( sslin ) );
							}
							for ( int i = 0; i < contentLength; i++ ) {
								char c = (char)sslin.read();
								if ( VERBOSE ) System.out.print( c );
							}
			
							if ( VERBOSE_SSL_PROXY ) System.out.println( line );
							
							if ( resp.indexOf( "200" ) == -1 ) throw new Exception( "Failed to authenticate against SSL proxy, response was " + resp );
						} else if ( resp.indexOf( "200" ) == -1 ) {
							throw new Exception( "Failed to tunnel via SSL proxy, response was " + resp );
						}
						
						sock.setSoTimeout(origTimeout);
						
						if ( VERBOSE_SSL_PROXY ) System.out.println( "[TcpTransport] Connected via SSL tunnel" );
					} else if ( et.aggressiveReconnect || UNIVERSAL_AGGRESSIVE_RECONNECT ) {
						// One attempt layer holds three connects to the same host and port, each
						// with a 7.5 s connect timeout, started 0, 2.5 and 5 s after the layer
						// begins. attemptNow returns a successful attempt or null, and null
						// becomes an IOException.
						for ( int i = 0; i < 3; i++ ) {
							ConcurrentAttempt ca = new ConcurrentAttempt();
							ca.newAttemptLayer();
							ca.appendAttemptToCurrentLayer( new ClientSocketConnectAttempt( et.host, et.port, 0, 7500L /*ms connect timeout*/, 0L ) );
							ca.appendAttemptToCurrentLayer( new ClientSocketConnectAttempt( et.host, et.port, 0, 7500L /*ms connect timeout*/, 2500L /*ms sleep before attempt*/ ) );
							ca.appendAttemptToCurrentLayer( new ClientSocketConnectAttempt( et.host, et.port, 0, 7500L /*ms connect timeout*/, 5000L /*ms sleep before attempt*/ ) );
							
							ClientSocketConnectAttempt attempt = (ClientSocketConnectAttempt)ca.attemptNow();
							if ( attempt == null )
								throw new IOException( "Socket connection failed" );
							sock = attempt.getSocket();
							break;
						}
					} // if ( exclusionary stuff like ssl)...
					else {
						// When the endpoint's create counter refuses, this waits four minutes and
						// then throws. wait releases only socks_LOCK, so this target's socket lock
						// stays held and other senders to it block for the whole wait.
						if ( et.sres.requestCreateOrQuit( "TcpTransport" ) ) {
							System.out.println( "[TcpTransport] Too many failed attempts and new sockets, delaying then exiting" );
							
							try { socks_LOCK.wait( 1000 * 60 * 4 ); } catch ( Exception e ) {}
							
							throw new IOException( "Too many failed attempts and new sockets to " + et.host + ":" + et.port );
						}
						System.out.println( "[TcpTransport] Creating new socket to " + et.host + ":" + et.port );
						sock = new Socket();
						sock.connect( new InetSocketAddress( et.host, et.port ), (int)tcpConnectTimeout );
						System.out.println( "[TcpTransport] Got new socket to " + et.host + ":" + et.port ); 
					}

					System.out.println( "[TcpTransport] Connected, sending from " + sentFrom );
					System.out.println( "[TcpTransport] Connected, mynode is " + mynode );
					System.out.println( "[TcpTransport] Connected, sending to " + target );
					
					if ( VERBOSE ) System.out.println( "[TcpTransport] Connected to " + ep );
					

					// Disables Nagle's algorithm so small frames go out at once.
					if ( NodeLink.DISABLE_NAGLE ) sock.setTcpNoDelay(true);

					if ( Switches.SH_nlFractionalTcpBandwidthLimiting ) {
						out = new BufferedOutputStream( new LimitedBandwidthOutputStream( sock.getOutputStream() , 90 ) );
					} else {
						out = new BufferedOutputStream( sock.getOutputStream() );
					}
					
					// write MAGIC_NODELINK and transport UID
					DataUtils.writeInt( out, MAGIC_NODELINK );
					out.flush();
					
					System.out.println( "[TcpTransport] Setting socket for " + target.getUID() + " sending from " + idnode.getUID() );

					// The socket and stream are registered before the id UID is written. The
					// handshake order is magic int, id UID, then repeated (sender UID, bytes)
					// frames, which is exactly what PacketReader reads.
					tsocks.put( target.getUID(), sock, NO_DATA_CLOSE_TIMEOUT, this );		
					outs.put( target.getUID(), out );
					
					DataUtils.writeString( out, idnode.getUID() );
					out.flush();
					
					// The reader is given the target, so it skips the handshake reading and starts
					// straight on reply frames.
					PacketReader pr = new PacketReader( sock, (TcpEndpoint)ep, target );
					if ( Switches.SH_1778_tcpTransportPacketReaderPool ) {
						// If the pool refuses the reader, the send fails with an IOException.
						if ( ! odp.runAsync( pr ) )
							throw new IOException( "Unable to process new outgoing TcpTransport PR connection (pool alert)" );
					} else {
						new Thread( pr ).start();
					}
					
					// Seeds the receive time so that the no-data check below does not fail a
					// connection that was just opened.
					if ( FAIL_ON_NO_DATA ){
						((TcpEndpoint)ep).lastReceivedData = SafeClock.currentTimeMillis();
					}
					
				} // if ( sock == null )
			} // synch
			
			// Robustness test hook: it closes the socket once and clears the flag, so the write
			// below fails and goes through the failure path.
			if ( Robustness.BROKEN_UNDERLYING_CONNECTION ) {
				sock.close();
				Robustness.BROKEN_UNDERLYING_CONNECTION = false;
			}

		try {			
			// Example: with a 30000 ms timeout and last data 40000 ms ago, this throws, and the
			// catch drops the connection.
			if ( FAIL_ON_NO_DATA ) {
				TcpEndpoint et = (TcpEndpoint)ep;
				if ( SafeClock.currentTimeMillis() - et.lastReceivedData > FAIL_ON_NO_DATA_TIMEOUT )
					throw new Exception( "No data received for " + FAIL_ON_NO_DATA_TIMEOUT + "ms" );			
			}
			
			
			// Written under the target's lock, so frames sent to the same target never interleave;
			// one flush pushes both parts.
			DataUtils.writeString( out, sentFrom.getUID() );
			DataUtils.writeBytes( out, data );
			out.flush();		
		} catch ( Exception e ) {
			// Any failure, including the no-data check, removes the target's entries, closes the
			// socket and rethrows the exception.
			closeAndRemove( target.getUID() );
			try { sock.close(); } catch ( Exception x ) {}
			throw e;
		}
		
		} // synch
	} // sendPacket()
	
	private static Object packetTraces_LOCK = new Object();
	private static Counter packetTraces = new Counter();
	private static long nextDump = System.currentTimeMillis();
	
	/**
	 * Counts each packet twice, once under "All packets" and once under its size bucket, keyed by
	 * the full stack trace. For example, a length of 250 goes to "Under 500". At most every 10 s
	 * the counts are printed in sorted order and reset.
	 */
	private static void debugSmallPacketTrace( int len ) {
		synchronized ( packetTraces_LOCK ) {
			packetTraces.add( getTrace( "All packets" ), 1 );
			if ( len < 100 ) {
				packetTraces.add( getTrace( "Under 100" ), 1 );
			} else if ( len < 500 ) {
				packetTraces.add( getTrace( "Under 500" ), 1 );				
			} else if ( len < 1000 ) {
				packetTraces.add( getTrace( "Under 1000" ), 1 );				
			} else {
				packetTraces.add( getTrace( "Over 1K" ), 1 );
			}
			if ( System.currentTimeMillis() > nextDump + 10000 ) {
				packetTraces.sortByValue( false );
				System.out.println( "Analysis of small packet traces through TCP:" );
				System.out.println( packetTraces );
				packetTraces = new Counter();
				nextDump = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Returns the full printed stack trace, so packets sent from identical call paths share one
	 * counter key.
	 */
	private static String getTrace( String category ) {
		Throwable t = new Throwable( category );
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream( os );
		t.printStackTrace( ps );
		return os.toString();
	}
	
	
	/**
	 * Accepters keyed by the endpoint's toString; a repeated ensureAcceptingOn replaces the entry.
	 */
	HashMap accepters = new HashMap();

	/**
	 * Marks the endpoint server-side, which makes sendPacketTo refuse to dial it. The Accepter
	 * constructor binds the port and starts the accept thread.
	 */
	public void ensureAcceptingOn(Endpoint ee) throws Exception {
		if ( VERBOSE ) System.out.println( "[TcpTransport] Ensuring accepting on " + ee );

		TcpEndpoint e = (TcpEndpoint)ee;
		e.setIsServerEndpoint(true);

		Accepter accepter = new Accepter( e );
		accepters.put( e.toString(), accepter );
	}
	
	/**
	 * Shuts down the accepter found for the endpoint's string, if any; the map entry is left in
	 * place.
	 */
	public void stopAcceptingOn(Endpoint ee) throws Exception {
		if ( VERBOSE ) System.out.println( "[TcpTransport] Stopping accepting on " + ee );

		TcpEndpoint e = (TcpEndpoint)ee;
		
		Accepter accepter = (Accepter)accepters.get( e.toString() );
		if ( VERBOSE ) System.out.println( "[TcpTransport] Accepter was " + accepter );
		if ( accepter != null ) {
			accepter.shutdown();
		}
	}

	/**
	 * Daemon thread that owns one bound ServerSocket and starts a PacketReader for each accepted
	 * socket.
	 */
	class Accepter extends Thread {
		TcpEndpoint e;
		ServerSocket ssock;
		
		boolean die = false;	// graceful clean shutdown
		
		/**
		 * Closing the server socket makes a blocked accept throw, and the loop then sees die and
		 * exits.
		 */
		private void shutdown() {
			die = true;
			try { ssock.close(); } catch ( Exception x ) { x.printStackTrace(); }
		}
		
		public Accepter() throws Exception {
			setName( "TcpTransport$Accepter" );
		}
		
		/**
		 * Binds in the constructor, so bind errors reach ensureAcceptingOn. Binding uses bindIp
		 * when it is set, or all addresses otherwise, through a channel socket when that flag is
		 * on. A backlog of -1 selects the library default.
		 */
		public Accepter( TcpEndpoint e ) throws Exception {
			if ( VERBOSE ) System.out.println( "[TcpTransport] Creating new accepter on " + e );
			
			this.e = e;
			setName( "TcpTransport$Accepter" );
			
			setDaemon( true );
			
			if ( Robustness.ALL_TCP_BINDS_FAIL )
				throw new Exception( "Robustness forcing all TCP binds to fail" );
			
			if ( Switches.SH_2018_tcpPrPoolSetName && odp != null ) {
				odp.setName( "TcpPrPool" + e.port );
			}
			
	        if (e.bindIp != null) {
	        	if ( Switches.SH_1595_nlUseChannelServerSockets ) {
		            ServerSocketChannel chansock = ServerSocketChannel.open();
		            ssock = chansock.socket();
		            ssock.bind( new InetSocketAddress( InetAddress.getByName(e.bindIp), e.port ), -1 );
	        	} else {
	            	ssock = new ServerSocket( e.port, -1, InetAddress.getByName(e.bindIp));
	        	} // nio
	        } else {
	        	if ( Switches.SH_1595_nlUseChannelServerSockets ) {
		            ServerSocketChannel chansock = ServerSocketChannel.open();
		            ssock = chansock.socket();
		            ssock.bind( new InetSocketAddress( e.port ), -1 );
	        	} else {
	            	ssock = new ServerSocket( e.port );
	        	}
	        }
			
			start();
		}
		
		/**
		 * After each error the loop backs off: if the previous error was less than 500 ms earlier,
		 * it sleeps 1.5 s. For example, errors at t=0 and t=200 cause a sleep. A successful accept
		 * resets lastError to 0.
		 */
		public void run() {
			int count = 0;
			
			long lastError = 0;
			
			InfiniteLoop il = new InfiniteLoop();
			
			while ( !die ) {
				il.LOOP();
				
				Socket sock = null;
				try {
					sock = ssock.accept();

					SocketLeaks.associate( sock, "TcpStage", "Initial Accept" );
					
					// wrap channel-based sockets
					try {
						if ( Switches.SH_1595_nlUseChannelServerSocketsNioShim ) {
							sock = WorkingNioSocket.fixNIO(sock);
						}
					} catch ( Exception x ) {
						if ( Switches.SH_1847_closeSocketOnFailToHandle ) {
							try { sock.close(); } catch ( Exception e ) {}
						}
						throw x;
					}
					
					count++;
					
					if ( NodeLink.VERBOSE_SOCKETS ) System.out.println( "New incoming TCP connection (no " + count + ") from " + sock.getRemoteSocketAddress() );
					
					PacketReader pr = new PacketReader( sock, e, null );
					if ( Switches.SH_1778_tcpTransportPacketReaderPool ) {
						if ( ! TcpTransport.this.odp.runAsync( pr ) ) {
							if ( Switches.SH_1847_closeSocketOnFailToHandle ) {
								try { sock.close(); } catch ( Exception e ) {}
							}
							throw new IOException( "Unable to process new incoming TcpTransport connection (pool alert)" );
						}
					} else {
						new Thread( pr ).start();
					}
					lastError = 0;
					
				} catch ( Exception e ) {
					e.printStackTrace();
					
					// If accept itself failed, sock is still null, and the exception from the
					// close attempt is swallowed.
					if ( Switches.SH_1847_closeSocketOnAnyHandlingException ) {
						try { sock.close(); } catch ( Exception x ) {}
					}
					
					try {
						if ( SafeClock.currentTimeMillis() - lastError < 500 ) {
							Thread.sleep( 1500 );
						}
					} catch ( Exception x ) {}
					lastError = SafeClock.currentTimeMillis();
				}
			}
		}
		
	}
	
	/**
	 * Reads one socket's input until it fails. fromnode is set for sockets this side dialled; it
	 * is null for accepted sockets, which then go through the handshake.
	 */
	class PacketReader implements Runnable {
		Socket sock;
		TcpEndpoint e;
		String fromnode; // becomes known here for reverse connections
		
		/**
		 * Sender UIDs already registered on this socket; lastsaw lets repeated frames from the
		 * same sender skip the map lookup.
		 */
		HashMap havestored = new HashMap();
		String lastsaw = "";
		
		public PacketReader( Socket sock, TcpEndpoint e, Node node ) {
			this.sock = sock;
			this.e = e;
			if ( node != null )
				fromnode = node.getUID();
			else
				fromnode = null;
			SocketLeaks.associate( sock, "TcpStage", "PR Create" );
		}
		
		public void run() {
			if ( ! Switches.SH_1778_tcpTransportPacketReaderPool ) {
				Thread.currentThread().setName( "TcpTransport$PacketReader-" + System.currentTimeMillis() );
			}
			
			if ( ! Switches.SH_1778_tcpTransportPacketReaderPool ) {
				Thread.currentThread().setPriority( 10 );
			}
			
			// Failures within the first 20 s of the reader are logged as connection failures.
			final long initialFailureTime = SafeClock.currentTimeMillis() + 1000 * 20;
			
			// Collects every Socket object created while wrapping (raw, NIO wrapper, SSL mapping)
			// so that all of them can be closed on failure.
			ArrayList<Socket> cleanup = new ArrayList<Socket>();
			
			try {
				cleanup.add( sock );
				
				if ( Switches.SH_1595_nlUseChannelServerSocketsNioShim ) {
					sock = WorkingNioSocket.fixNIO(sock);
					cleanup.add( sock );
				}
				
				SocketLeaks.associate( sock, "TcpStage", "Post NIO Fix" );

					
				// Five-minute read timeout for the handshake.
				sock.setSoTimeout( 1000 * 60 * 5 ); // five minute timeout
				InputStream in = sock.getInputStream();

				SocketLeaks.associate( sock, "TcpStage", "Got IS" );

				
				if ( fromnode == null ) {
					if ( VERBOSE ) System.out.println( "[TcpTransport] Null fromnode" );
					int magic = DataUtils.readInt( sock.getInputStream() );
									
					if ( VERBOSE ) System.out.println( "[TcpTransport] Read magic " + magic );
					
					// The first four bytes were not the magic. They are packed back into
					// initialData so the alternate handler sees the whole stream start. If the
					// handler declines, the socket is treated as SSL, and the decrypted stream
					// must begin with the magic.
					if ( magic != MAGIC_NODELINK ) {
						SocketLeaks.associate( sock, "TcpStage", "Not NL" );
						TcpSocketHandler handler = e.getAlternateSocketHandler();
						if ( handler != null ) {
							byte[] initialData = new byte[4];
							DataUtils.writeInt( initialData, magic );
							
							SocketLeaks.associate( sock, "TcpStage", "About to handle" );
							boolean handled = handler.incomingSocket( initialData, sock );
							if ( handled ) {
								SocketLeaks.associate( sock, "TcpStage", "As web" );
							} else {
								SocketLeaks.associate( sock, "TcpStage", "Not web" );
							}
							
							if ( handled ) return;
							
							if ( Switches.SH_1829_useNioSsl ) {
								
								// NIO
								
								try {
									sock = WorkingNioSslSocket.fixNIO( sock, initialData );
									
									SocketLeaks.associate( sock, "TcpStage", "Wrapped NIO ssl" );
									
									in = sock.getInputStream();
									OutputStream out = sock.getOutputStream();	
	
									final boolean DEBUG_SSL = false;
									if ( ! DEBUG_SSL ) {
										SocketLeaks.associate( sock, "TcpStage", "NIO ssl set timeout" );
										if ( Switches.SH_1778_tcpTransportTimeoutSslMappedSocket ) sock.setSoTimeout( 1000 * 60 * 5 );
										
										// Reads the first four decrypted bytes; a non-magic value
										// gets one more try with the handler and otherwise fails.
										initialData = StreamUtils.readBytes( in, 4 );
										
										magic = ByteArrayUtils.readInt( initialData, 0 );

										if ( magic != MAGIC_NODELINK ) {
											SocketLeaks.associate( sock, "TcpStage", "Not secure NL" );
											if ( handler.incomingSocket( initialData, sock ) ) {
												SocketLeaks.associate( sock, "TcpStage", "Is secure web" );
												return;
											}
											SocketLeaks.associate( sock, "TcpStage", "Not secure web (unrecognised)" );
											throw new Exception( "Incoming secure socket not a nodelink socket or a web connection" );
										}
									} // if debug ssl
									else {
										
										WorkingNioSslSocket wsock = (WorkingNioSslSocket)sock;
										
										SocketLeaks.associate( sock, "TcpStage", "Debug SSL" );
										
										String line = StreamUtils.readLineAsStringUTF8( in );
										while ( line.trim().length() > 0 ) {
											System.out.println( line.trim() );
											line = StreamUtils.readLineAsStringUTF8( in );
										}
										System.out.println( "SSLDebug Read all HTTP lines" );
																				
										out.write( "HTTP/1.0 404 Not Found\n\n\n\n\n".getBytes() );
										out.flush();
										System.out.println( "SSLDebug Wrote HTTP data" );
										
										Thread.sleep( 5000 );
										
										System.out.println( "SSLDebug dumping engine status" );
										
										wsock.dumpEngineStatus();
									}
									
								} catch ( EOFException t ) {
									throw t;
								} catch ( SSLException t ) {
									throw t;
								} catch ( Exception t ) {
									t.printStackTrace();
									throw t;
								}
								
							} else {
								// non NIO
							
							SocketLeaks.associate( sock, "TcpStage", "SslToTcp" );
							// Starts the SSL-to-TCP listener before a mapping is requested.
							SslToTcp.startListening();
							try {
								SslToTcp.SocketPack sslpack
									= SslToTcp.mapTcpToSsl( sock, initialData );
								sock = sslpack.getReplacement();
								
								// The pack's sockets join cleanup so that a later failure closes
								// them as well.
								cleanup.addAll( sslpack.getSocks() );
								
								in = sock.getInputStream();
								if ( Switches.SH_1778_tcpTransportTimeoutSslMappedSocket ) sock.setSoTimeout( 1000 * 60 * 5 ); // timeout for the Nodelink data transfer we're about to receive
								
								magic = DataUtils.readInt( in );
								
								if ( VERBOSE ) System.out.println( "[TcpTransport] Virtual magic is " + magic );

								if ( magic != MAGIC_NODELINK ) {
									throw new Exception( "Incoming secure socket not a nodelink socket" );
								}
							} catch ( NotNodelinkSslConnectionException notNodelink ) {
								if ( VERBOSE ) System.out.println( "[TcpTransport] Got non-nl SSL" );
								if ( handler.incomingSocket( notNodelink.initialData, notNodelink.sslSock ) ) {
									if ( VERBOSE ) System.out.println( "[TcpTransport] Handled" );
									return;
								}
								if ( VERBOSE ) System.out.println( "[TcpTransport] Not handled " + magic );
								throw new Exception( "Incoming secure socket not a nodelink socket or a web connection" );
							}
							} // non NIO
						} else {
							SocketLeaks.associate( sock, "TcpStage", "Not NL, no alt" );
							throw new Exception( "Incoming socket not a nodelink socket and no alternate socket handler registered" );
						}
					} else {
						// A plain nodelink socket: the handler is only notified, and the socket is
						// refused when only SSL connections are accepted.
						if ( VERBOSE ) System.out.println( "[TcpTransport] Was nodelink so telling handlers" );
						TcpSocketHandler handler = e.getAlternateSocketHandler();
						if ( handler != null ) {
							handler.incomingNodelinkSocket( sock );
						}
						SocketLeaks.associate( sock, "TcpStage", "Incoming NL" );
						if ( SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS ) {
							SocketLeaks.associate( sock, "TcpStage", "Refused incoming NL (SSL only)" );
							throw new Exception( "Non-SSL connections are being refused" );
						}
					}
					
					// UID of the remote node, read with a limit of 100000.
					fromnode = DataUtils.readNString( in, 100000 );
					
					if ( VERBOSE ) System.out.println( "[TcpTransport] Macro From node is " + fromnode );
					if ( VERBOSE ) System.out.println( "[TcpTransport] Macro mynode is " + mynode );
					if ( VERBOSE ) System.out.println( "[TcpTransport] Adding in-socket reverse " + fromnode + " hash " + fromnode.hashCode() + " and " + e.toString() );

					if ( VERBOSE ) System.out.println( "[tcpTransport] Macro Reverse r/a for " + fromnode );
					
					// Registers the socket under the remote UID. Any previous socket for it is
					// closed (an exception, including a missing socket, is swallowed), and mynode
					// learns that the node is reachable through this endpoint.
					synchronized( getSocketLock( fromnode ) ) {
						synchronized( socks_LOCK ) {
							Socket oldsock = tsocks.get( fromnode );
							try {
								oldsock.close();
								if ( VERBOSE ) System.out.println( "[TcpTransport] Closed old sock " + oldsock );
								if ( VERBOSE ) System.out.println( "[tcpTransport] Macro closing old sock for " + fromnode );
							} catch ( Exception x ) {}
							
							if ( NodeLink.DISABLE_NAGLE ) sock.setTcpNoDelay(true);
							
							OutputStream out;
							if ( Switches.SH_nlFractionalTcpBandwidthLimiting ) {
								out = new BufferedOutputStream( new LimitedBandwidthOutputStream( sock.getOutputStream(), 90 ) );
							} else {
								out = new BufferedOutputStream( sock.getOutputStream() );
							}
							
							if ( VERBOSE ) System.out.println( "[TcpTransport] Setting socket for " + fromnode + " to " + sock );
							if ( VERBOSE ) System.out.println( "[TcpTransport] from node is " + fromnode );
							if ( VERBOSE ) System.out.println( "[TcpTransport] m.a. this node is " + mynode );
							if ( VERBOSE ) Thread.dumpStack();
							tsocks.put( fromnode, sock, NO_DATA_CLOSE_TIMEOUT, TcpTransport.this );
							
							outs.put( fromnode, out );
							
							if ( VERBOSE ) System.out.println( "[TcpTransport] Macro setting as new remote node address" );
							mynode.setRemoteNodeAddress( new Node( fromnode ), e, TcpTransport.this );
						}
					}
					
				}
				
				in = new BufferedInputStream( in );
				// Ten-minute read timeout while waiting for frames; a peer silent for longer ends
				// the reader through the catch.
				sock.setSoTimeout( 1000 * 60 * 10 ); // ten minute timeout
				
				new InfiniteLoop();
				while ( true ) {
					fromnode = DataUtils.readNString( in, 100000 );
					
					if ( VERBOSE ) System.out.println( "[TcpTransport] Waiting for packet from " + fromnode );
					
					// The first frame from a sender UID maps that UID to this socket with its own
					// stream and reports the address to mynode. For frames from A, A, B, A is
					// registered on the first frame and B on the third.
					if ( ! lastsaw.equals( fromnode ) && ! havestored.containsKey( fromnode ) ) {
						OutputStream out;
						if ( Switches.SH_nlFractionalTcpBandwidthLimiting ) {
							out = new BufferedOutputStream( new LimitedBandwidthOutputStream( sock.getOutputStream(), 90 ) );
						} else {
							out = new BufferedOutputStream( sock.getOutputStream() );
						}
						
						if ( VERBOSE ) System.out.println( "[TcpTransport] Adding in-socket forward " + fromnode + " hash " + fromnode.hashCode() + " and " + e.toString() );

						tsocks.put( fromnode, sock, NO_DATA_CLOSE_TIMEOUT, TcpTransport.this );
						
						outs.put( fromnode, out );
						
						if ( VERBOSE ) System.out.println( "[TcpTransport] Sending packet from node " + fromnode + " to my node " + mynode );
						
						mynode.setRemoteNodeAddress( new Node( fromnode ), e, TcpTransport.this );
						
						havestored.put( fromnode, fromnode );
						lastsaw = fromnode;
						
					}
					
					// refresh the socket's timeout
					tsocks.get( fromnode, NO_DATA_CLOSE_TIMEOUT );

                    byte[] dat = DataUtils.readNBytes( in, 10000000 );	// limit to 10MB
                    
                    if ( VERBOSE ) System.out.println( "[TcpTransport] Read packet from " + fromnode + " size " + dat.length );
					
                    // Records receipt time for the sender-side no-data check on this endpoint.
                    if ( FAIL_ON_NO_DATA ){
        				e.lastReceivedData = SafeClock.currentTimeMillis();
        			}
					
                    // Under dropAll the payload is read and discarded. When forwarding is set, the
                    // unchanged payload is sent to fwdNode; otherwise mynode processes it together
                    // with the sender UID.
                    if (!dropAll) {
						if ( areForwarding() ) {
							fwdTransport.sendPacketTo( fwdNode, fwdEndpoint, dat, false );
						} else {
                        	mynode.processPacket( dat, fromnode );
                    	}
                	}
				}
			} catch ( Exception e ) {
				if ( VERBOSE_TCPTRANSPORT_HANDLING_ERRORS ) System.out.println( "[TcpTransport] socket could not be handled (" + e + "), closing" );
				// Any exception ends the reader, including EOF and read timeouts; only failures in
				// the first 20 s are printed.
				if ( SafeClock.currentTimeMillis() < initialFailureTime ) {
					System.out.println( "[TcpTransport] PacketReader failed, connection will be closed - " + e );
				}

				// The current sock is closed in every case; the extra wrapped sockets are closed
				// only when this flag is on.
				if ( Switches.SH_1778_tcpCleanupAllSocketsOnFailureToHandle ) {
					for ( Socket toclose : cleanup ) {
						try { toclose.close(); } catch ( Exception x ) {}
					}
				}
				
				try { sock.close(); } catch ( Exception x ) {}
			}
		}
	}

	public void setMyNode( Node node, Endpoint ep ) {
		mynode = node;
	}

	public void setIdNode( Node node ) {
		idnode = node;
	}
	
	/**
	 * When true, sendPacketTo returns silently and readers drop payloads after reading them.
	 */
	boolean dropAll = false;
	public void dropAllPackets() {
		dropAll = true;
	}
	public void stopDroppingAllPackets(){
		dropAll = false;
	}
	/**
	 * Aliases newTarget's UID to currentTarget's socket and stream, so sends to either UID share
	 * one connection and one stream.
	 */
	public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEp) {
		synchronized ( socks_LOCK ) {
			Socket sock = tsocks.get( currentTarget.getUID(), NO_DATA_CLOSE_TIMEOUT );
			OutputStream out = (OutputStream)outs.get( currentTarget.getUID() );
			System.out.println( "[TcpTransport] Got socket " + sock + " for " + currentTarget.getUID() + ", will use for " + newTarget.getUID() );
			tsocks.put( newTarget.getUID(), sock, NO_DATA_CLOSE_TIMEOUT, this );
			outs.put( newTarget.getUID(), out );
		}
	}
	public void swapTargetsWith( Node myTarget, Transport fromTransport, Endpoint fromEndpoint, Node fromTarget ) {
	}
	
	/**
	 * When fwdTransport is set, every packet read by a PacketReader is sent on to fwdNode through
	 * fwdTransport instead of being processed locally.
	 */
	Transport fwdTransport;
	Node fwdNode;
	Endpoint fwdEndpoint;
	public void forwardAllPacketsTo( Transport transport, Node target, Endpoint ep ) throws Exception {
		fwdEndpoint = ep;
		fwdNode = target;
		fwdTransport = transport;
	}
	
	public boolean areForwarding() {
		return fwdTransport != null;
	}

	public String toString() {
		return "TcpTransport[" + mynode + "]";
	}

	/**
	 * Returns false for every endpoint.
	 */
	public boolean isProxiedConnection(Endpoint ep) {
		return false;
	}

}
