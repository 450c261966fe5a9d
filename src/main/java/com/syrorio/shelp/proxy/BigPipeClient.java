/*
 * Connects to Central in a fixed order. First both sides exchange a build-date magic number, then
 * a BCUtil handshake runs, then the admin password is sent as the login. The reader thread then
 * starts, and connect() waits in 500 ms steps until that thread sees message 150007 or online
 * turns false. Outgoing messages share one stream under out_LOCK, and the reader thread dispatches
 * incoming messages by type code. getBigPipe keeps one static client and drops it once it is
 * offline. It tries a new connection at most once every 10 s, and only when the license reports
 * version 2 enterprise.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import bcutil.SingleStringKeyHashProvider;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.SHelpNodelinkConnector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import utils.files.FileUtil;
import utils.files.PathUtil;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.BestCaseCompressor;
import utils.progtools.resume.TccStopException;
import utils.stream.StreamUtils;

/** Client side of the WAN BigPipe protocol: connects to the Central server,
 * forwards service pings and lossy messages to it, and receives lossy
 * messages, activity requests and config updates from it.
 */
public class BigPipeClient implements NodeLinkStatusListener, PC
{
	// ============================================================
	private NodeLink sock;
	String host;
	String pubkeyHash;
	LazyPassword adminPass;
	int port;
	boolean haveConfig;
	boolean online;
	BigPipeReader bpr;
	//============================================================
	public BigPipeClient(String host, int port) throws IOException, TechClient.WrongPasswordException, Exception
	{
		haveConfig = false;
		online = true;
		// Created before connect() because connect() starts this thread.
		bpr = new BigPipeReader();
		this.host = host;
		this.port = port;
		
		AsymmetricCipherKeyPair rsakeys = ProxyServer.loadRsaKeys();
		// connect() later passes this hash to the handshake as its only key-hash provider.
		pubkeyHash = BCUtil.getHashOfRsaPublicKey(rsakeys);
		ServerConfig config = ServerConfig.get();
		adminPass = config.serverPassword;
		try {
			connect();
		} catch (Exception x) {
			// A failed connect stops the link it opened, so each retry does not leave one more open.
			if (sock != null) sock.stop("BigPipe connect failed");
			// The original exception reaches the caller. From getBigPipe, the assignment then
			// never happens, so bigpipe stays null until the next throttled attempt.
			throw x;
		}
	}
	
	public boolean haveConfig()
	{
		return haveConfig;
	}

	public boolean isOnline()
	{
		return online;
	}

	public void shutdown()
	{
		// Only clears the flag; the reader stops after its current blocking read returns, and
		// getBigPipe replaces this client on its next call.
		online = false;
	}
	
	private void connect() throws IOException, TechClient.WrongPasswordException, Exception
	{
		// Passing this registers the client as the link's status listener.
		sock = SHelpNodelinkConnector.getConnection(host, port, this);
		// write long BigPipeVersion = buildDate
		StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getBigPipeMagicBuildDate());
		sock.getOutputStream().flush();

		InputStream in = sock.getInputStream();
		// read long - server must respond with the same
		try {
			// A mismatch and a failed read both end up in the same IOException below; the
			// exception thrown after the mismatch only routes control into that catch.
			long remoteMagic = StreamUtils.readLong(in);
			if (BuildDateUtil.getBigPipeMagicBuildDate() != remoteMagic) {
				System.out.println(BuildDateUtil.getBigPipeMagicBuildDate()+" != "+remoteMagic);
				throw new Exception();
			}
		} catch(Exception x) {
			throw new IOException("Clustering - Central server does not appear to be a QuaneVik server or is an incompatible version");
		}
		
		// verify the encryption of the server		
		System.out.println("[Clustering] Central server protocol version OK, verifying server authenticity");
		BCUtil bcu = new BCUtil();
		bcu.setValidHashRequired(true);
		bcu.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(pubkeyHash));
		bcu.handshake(sock.getInputStream(),sock.getOutputStream(),true,null);
		
		// Set up the BigPipe
		Message bplogin = new Message();
		// The login message holds only the decrypted admin password and is written through bcu.
		bplogin.append(adminPass.getDecryptedPassword());
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), bplogin);
		sock.getOutputStream().flush();
		
		// Await login result
		int success = StreamUtils.readInt(sock.getInputStream());
		// The server answers with an int, and only 1 counts as a successful login.
		if (success != 1) {
			throw new TechClient.WrongPasswordException("Clustering login failed - incorrect admin login password");
		}
		// Writes will be from the calling thread
		out = sock.getOutputStream();
	
		// reader runs in its own thread
		bpr.start();
		System.out.println("[Clustering] Waiting for updated config");
		// haveConfig is set by the reader on message 150007. online turns false if the reader dies
		// or a write fails, which ends the wait with the IOException below. Otherwise this wait
		// has no time limit.
		while (!haveConfig && online) {
			try {
				Thread.sleep(500);
			} catch(Exception x) {
			}
		}
		if (!haveConfig) {
			throw new IOException("Clustering - connection to Central lost before config was ready");
		}
		System.out.println("[Clustering] Updated config ready, loading");

	}

	/**
	 * These callbacks only log; they do not change online.
	 */
	public void linkDown(NodeLink link, Throwable reason)
	{
		System.out.println("[Clustering] Connection to Central is DOWN: "+reason+" - "+link);
	}

	public void linkOK(NodeLink link)
	{
		System.out.println("[BigPipe] Connection to Central is OK - "+link);
	}

	public void linkDead(NodeLink link, String reason)
	{
		System.out.println("[Clustering] Connection to Central is DEAD: "+reason+" - "+link);
	}

	
	// =================================
	Object out_LOCK = new Object();
	OutputStream out;

	private void sendBPMessage(Message m)
	{
		// Holding out_LOCK keeps messages from different threads from interleaving on the one
		// output stream.
		synchronized(out_LOCK) {
			try {
				if (CentralDebugging.CLUSTERING_MESSAGES) {
					System.out.println("[Clustering] BigPipe sending message to BPH");
				}
				MessageUtils.writeMessage(out, m);
				out.flush();
				if (CentralDebugging.CLUSTERING_MESSAGES) {
					System.out.println("[Clustering] BigPipe sent message to BPH OK");
				}
			} catch(Exception x) {
				System.out.println("[BigPipe] Connection to Primary failed - unable to write message: "+x);
				// The message is lost and the caller is not told. online is now false, so the next
				// getBigPipe call drops this client and reconnects.
				online = false;
			}
		}
	}

	// =================================
	public void sendServicePing(Message msg,String remoteSrcIpAddress, String machineID) throws TccStopException
	{
		if (CentralDebugging.CLUSTERING_MESSAGES) {
			System.out.println("[Clustering] Asked to send service ping");
		}
		// Layout of type 150002: machine ID, the nested ping message, then the source IP address.
		Message m= new Message(150002);
		m.append(machineID);
		m.append(msg);
		m.append(remoteSrcIpAddress);
		sendBPMessage(m);
	}
	
	public void sendLossyMessage(String id, Message msg)
	{
		if (CentralDebugging.CLUSTERING_MESSAGES) {
			System.out.println("[Clustering] Asked to send lossy message");
		}
		// Layout of type 150001: ID, then the nested lossy message.
		Message m= new Message(150001);
		m.append(id);
		m.append(msg);
		sendBPMessage(m);
	}
	
	// =================================
	class BigPipeReader extends Thread
	{
		public BigPipeReader()
		{
			setName("BigPipeReader");
		}


		public void run()
		{
			try {
	
				// online is checked only between reads, so a blocked readMessage keeps the loop
				// alive until data arrives or the stream fails.
				while (online) {
					InputStream in = sock.getInputStream();
					Message m = MessageUtils.readMessage(in);
		
					if (CentralDebugging.CLUSTERING_MESSAGES) {
						System.out.println("[Clustering] Asked to deliver BigPipe lossy message");
					}
	
					// Types handled here are 150004 (lossy delivery), 150003 (activity request),
					// 150005 (config file) and 150007 (config ready); any other type is logged and
					// skipped.
					if (m.getType() == 150004) {
			
						if (CentralDebugging.CLUSTERING_MESSAGES) {
							System.out.println("[Clustering] Asked to deliver BigPipe lossy message");
						}
			
						String machineID = m.getNextString();
						byte[] dat = m.getNextByteArray();
						// The payload holds a serialized message, which is decoded before it goes
						// to the machine registry.
						Message deliver = MessageUtils.bytesToMessage(dat);
			
						if (CentralDebugging.CLUSTERING_MESSAGES) {
							System.out.println("[BigPipe] Lossy response target is "+machineID+" = "+deliver);
						}
						ProxyServer.INSTANCE.getMachineRegistry().passMachineBigPipeMessage(machineID, deliver);
			
					} else if (m.getType() == 150003) {
			
						if (CentralDebugging.CLUSTERING_MESSAGES) {
							System.out.println("[Clustering] Asked to deliver BigPipe activity request");
						}
						String machineID = m.getNextString();
						String activity = m.getNextString();
		
						if (CentralDebugging.CLUSTERING_DETAILS) {
							System.out.println("[Clustering] Activity target is "+machineID+" = "+activity);
						}
						ProxyServer.INSTANCE.getMachineRegistry().passMachineBigPipeActivity(machineID, activity);
			
					} else if (m.getType() == 150005) {
						String path = m.getNextString();
						byte[] dat = m.getNextByteArray();
						// File contents arrive compressed with BestCaseCompressor.
						dat = BestCaseCompressor.decompress(dat);
						try {
							System.out.println("[Clustering] Central config update: writing "+dat.length+" to "+path);
							path = PathUtil.makePathNative(path);
							File target = new File("configuration"+File.separator+path);
							// The check compares canonical paths, so a path such as "../x"
							// resolves outside "configuration" and is rejected before anything is
							// written.
							if (!isInsideFolder(new File("configuration"), target)) {
								throw new IOException("Config update path is outside the configuration folder: "+path);
							}
							File parent = target.getParentFile();
							if (parent != null) {
								parent.mkdirs();
							}
							// Only a top-level "serverconfig.xml" takes the merge path; every
							// other file is written as received.
							if (path.equals("serverconfig.xml")) {
								System.out.println("[Clustering] Merging serverconfig.xml with Central");
								// preserve:
								ServerConfig tmpconf = new ServerConfig();
								tmpconf.loadConfig(new String(dat, "UTF8"));
								ServerConfig myconfig = ServerConfig.get();
								// These local settings overwrite Central's values, so this server
								// keeps its own keystore, listening addresses, ports and hostname.
								tmpconf.keystoreKeyPassword = myconfig.keystoreKeyPassword;
								tmpconf.keystoreStorePassword = myconfig.keystoreStorePassword;
								tmpconf.keystoreType = myconfig.keystoreType;
								tmpconf.condenserForURL = myconfig.condenserForURL;
								tmpconf.ipList = myconfig.ipList;
								tmpconf.portList = myconfig.portList;
								tmpconf.ipPortPairsList = myconfig.ipPortPairsList;
								tmpconf.hostname = myconfig.hostname;
								tmpconf.saveToDefaultFile();
							} else {
								FileUtil.writeFile("configuration"+File.separator+path, dat);
								// The app profile cache is cleared only for files under
								// "profiles".
								if (path.startsWith("profiles")) {
									System.out.println("[Clustering] Clearing app profile cache");
									// Only clear cache if fully running
									if (ProxyServer.INSTANCE != null) {
										ProxyServer.INSTANCE.clearAppProfileCache();
									}
								}
							}
							System.out.println("[Clustering] Wrote config OK");
						} catch(Exception x) {
							// A failed config write is printed, and the reader goes on with the
							// next message.
							x.printStackTrace();
						}
					} else if (m.getType() == 150007) {
			
						System.out.println("[Clustering] Central servers notified config ready");
						// This lets connect() leave its wait loop.
						haveConfig = true;
			
					} else {
			
						System.out.println("[Clustering] Unrecognised BPH request: "+m);
					}
				}
	
			} catch(IOException x) {
				// Only IOException is caught. After it, or once the loop ends, online is set
				// false, so getBigPipe replaces this client.
				System.out.println("[Clustering] Connection to Central failed - BPC reader died - "+x);
				x.printStackTrace();
			}
			online = false;
		}
		
	}
	
	private static boolean isInsideFolder(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = f.getCanonicalPath();
		// Adding the separator stops a sibling folder from matching. For example,
		// "configuration2/x" does not start with "configuration/". The base folder itself fails
		// this check.
		return filePath.startsWith(basePath + File.separator);
	}

	// ============================================================
	private static final Object bigpipe_LOCK = new Object();
	/**
	 * One client is shared by the whole process and replaced only through getBigPipe.
	 */
	private static BigPipeClient bigpipe;
	private static final long BPC_RECONNECT_FREQ = 10000;
	private static long lastBpcAttempt = 0;
	
	public static BigPipeClient getBigPipe(URL url) throws IOException, TechClient.WrongPasswordException, Exception
	{
		synchronized(bigpipe_LOCK) {
	
			// The offline client is dropped here; a new one is built below once the throttle
			// allows.
			if (bigpipe != null && !bigpipe.isOnline()) {
	
				System.out.println("[Clustering] Connection to Central server lost, will try to re-establish...");
				bigpipe = null;
			}
		
			if (bigpipe == null) {
				// sockets need time to close
				long T = SafeClock.currentTimeMillis();
				// lastBpcAttempt is set before connecting, so failed attempts count too. For
				// example, an attempt at 10000 followed by a call at 15000 gives 5000 < 10000 and
				// returns null; a call at 20000 goes ahead.
				if (T - lastBpcAttempt < BPC_RECONNECT_FREQ) {
					return null;
				}
				lastBpcAttempt = T;
				System.out.println("[Clustering] Establishing new connection to Central server");
				System.out.println("[Clustering] Central server URL is ["+url+"]");
				String host = url.getHost();
				// getPort() returns -1 when the URL has no port, so the scheme's default is used,
				// which is 80 for http.
				int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		
				System.out.println("[Clustering] Opening connection to Central server "+host+" "+port);
				// Licenses are loaded only when none is present yet. A missing license and a
				// non-enterprise license are both refused with null.
				if (LicenseConfig.get().getLicense() == null) {
					LicenseConfig.readAllLicenses();
				}
				if (LicenseConfig.get().getLicense() == null) {
					System.out.println("[BigPipeHandler] ERROR: BigPipe connection refused (license does not allow clustering)");
					return null;
				}
				if (!LicenseConfig.get().getLicense().isVersion2Enterprise()) {
					System.out.println("[BigPipeHandler] ERROR: BigPipe connection refused (license does not allow clustering)");
					return null;
				}
				// The constructor blocks until Central's config arrives or the link drops, and it
				// does so while holding bigpipe_LOCK, so other callers wait that long.
				bigpipe = new BigPipeClient(host, port);
				System.out.println("[Clustering] Connection opened OK to Central server "+host+" "+port);
			}
		}
		return bigpipe;
	
	}
}
//============================================================
