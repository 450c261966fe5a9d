/*
 * Simulates many lightweight gateway machines to put load on a server. startup configures the
 * secure-message database, parses the server address, fetches a version string, and creates the
 * shared poll select pool and the maintenance thread; it must run before addSim, because
 * simulations read serverHttp, serverHost, serverPort and pollSelect. Each ThinSgSimulation runs
 * on the simlaunch pool: it opens an HTTP poll connection, negotiates a SecureMessenger under a
 * global handshake lock, and sends a claim. After that, the maintenance thread repeats the claim
 * every 20 seconds for each ready simulation, while PollHandler threads read poll responses and
 * route them to the lossy client or to timestamp-checked per-type handling.
 */
package com.syrorio.tests;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.WorkingNioSocket;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.sgateway.SimpleGatewayService;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.transports.HttpClientLossyTransport;
import com.syrorio.shelp.mdupload.transports.UdpClientLossyTransport;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Cache;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.net.URLParser;
import utils.stream.SelectPool;
import utils.stream.SelectPoolHandler;
import utils.string.HexData;
import utils.udp.bidirectional.UDPResponder;

/**
 * A machine that looks a little like it's running Thin Remote Access. It connects, registers, and leaves messages
 * floating around, but doesn't actually have a fully-fledged remote access client.
 */
@SuppressWarnings( { "unused", "boxing" })
public class AccessLoad {

	static int MAX_HTTP_RETURNED_DATA_SIZE = 5000000;

	static boolean VERBOSE_LOSSY = false;
	static boolean VERBOSE_CLAIM = false;

	// Thread count of the select pool that reads poll responses.
	static int POLL_RESPONSE_THREADS = 250;

	// Thread limit passed to simlaunch, bounding how many simulations can be launching at once.
	static int HANDSHAKE_THREADS = 1600;

	// Serializes SecureMessenger creation across all simulations, so only one handshake attempt
	// runs at a time.
	static Object handshake_LOCK = new Object();

	static Random random = new Random();

	static String serverHttp;
	static String serverHost;
	static int serverPort;

	// Sent as the first flag of the settings message in every claim.
	static boolean isMonitoring = false;

	// Appended unchanged to every ping message.
	static String pkHashPortion = "";

	// Stays null if the version file cannot be read; it is still sent in the identity reply.
	static String accessVersion;

	static Object startup_LOCK = new Object();
	// Also serves as the "already started" marker checked by startup.
	static MaintenanceRunner maintenance;

	public static void main(String[] args) throws IOException{
		startup("http://localhost:8008");
		// Starts 2310 plain-HTTP simulations against a local server.
		for(int i=0;i<2310;i++){
			addSim(false);
		}
	}

	public static void startup(String serverHttpAddress) throws IOException {
		synchronized (startup_LOCK) {
			// Repeat calls return early, so only the first server address takes effect.
			if (maintenance != null) {
				return;
			}
			CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT = false;
			File secmsgs = new File("AccessLoad_SecMsgDB");
			SecureMessengerDB.noMergeDuplicateTargets();
			SecureMessengerDB.setDatabaseFolder(secmsgs, null, 1000000);
			
			serverHttp = serverHttpAddress;
			if (!serverHttp.endsWith("/")) {
				serverHttp = serverHttp+"/";
			}
			URLParser parser = new URLParser(serverHttp);
			serverHost = parser.getHostname();
			serverPort = parser.getPort(true);
			// A failed fetch is only logged, and startup continues with accessVersion unset.
			try {
				URL url = new URL(serverHttp + "access/DortaNix-Remote Access-version.txt");
				accessVersion = StreamUtils.readAllAsStringUTF8(url.openStream());
			} catch (Exception x) {
				x.printStackTrace();
			}
			// Must exist before any simulation polls, because doPollThreadQuery hands its socket
			// to this pool.
			pollSelect = new SelectPool("Poll Response", new PollHandler(), POLL_RESPONSE_THREADS);
			maintenance = new MaintenanceRunner();
			maintenance.start();
		}
	}

	static OnDemandThreadPool simlaunch = new OnDemandThreadPool("simlaunch", HANDSHAKE_THREADS, 1000000, 5);
	
	public static void addSim(boolean https) {
		// Added to sims before launch so the maintenance thread can see it, but maintenance skips
		// it until ready is set.
		ThinSgSimulation sim = new ThinSgSimulation(https);
		synchronized (sims_LOCK) {
			sims.add(sim);
		}
		simlaunch.runAsync(sim);
	}

	static Object seen_LOCK = new Object();
	// Remembers message types that have already been logged as ignored.
	static Cache<Integer, Integer> seen = new Cache<Integer, Integer>("IgnoredSecMsgs", 1000);

	static class MaintenanceRunner extends Thread {
		public void run() {
			// Never exits. Each pass sleeps 20s, then runs maintenance on every ready simulation
			// while holding sims_LOCK, so addSim blocks during a round. Each simulation's
			// exceptions are caught so one failure does not skip the rest.
			while (true) {
				System.out.println("[AccessLoad] Running claims, monitoring messages etc in 20s...");
				try {
					Thread.sleep(20000);
				} catch (Exception e) {
				}
				synchronized (sims_LOCK) {
					for (ThinSgSimulation sim : sims) {
						try {
							if (sim.ready) {
								sim.runMaintenance();
							}
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
				}
			}
		}
	}

	static SelectPool pollSelect;

	static class PollHandler implements SelectPoolHandler {
		/**
		 * Called when a polled socket has data; the attachment is the simulation that passed
		 * itself to dumpIntoPool.
		 */
		public void process(Socket socket, Object attachment) {
			ThinSgSimulation pollThread = (ThinSgSimulation) attachment;
			pollThread.doPollThreadResponse();
		}
	}

	static Object sims_LOCK = new Object();
	static ArrayList<ThinSgSimulation> sims = new ArrayList<ThinSgSimulation>();

	// One simulated machine. It owns its poll socket, lossy client and SecureMessenger, and
	// receives both secure and lossy messages as their listener.
	static class ThinSgSimulation extends Thread implements SecureMessengerListener, LossyMessageHandler {

		String name = "Thin RA Service " + Math.abs(random.nextLong());
		LossyClient lossyClient;
		LossyTransport lossyTransport;

		SecureMessenger secmsg;

		/**
		 * Random id appended to every claim this simulation sends.
		 */
		long sgTransientId;

		SimpleGatewayID masterid;

		/**
		 * Maps a message type, as a string, to the highest timestamp accepted for that type.
		 */
		final HashMap<String, Long> timestamps = new HashMap<String, Long>();

		/**
		 * Reset to 5000 on each poll query and overwritten by SG_SET_POLL_RATE.
		 */
		long httpMillisSleep = 5000;

		boolean immediatePingNextTime = false;

		boolean ready = false;

		boolean https = false;
		
		String serverPollUrl;
		public ThinSgSimulation(boolean https){
			this.https = https;
			this.serverPollUrl = serverHttp;
			if(https){
				if(this.serverPollUrl.toLowerCase().startsWith("http://"))
					this.serverPollUrl="https"+this.serverPollUrl.substring(4);
			}
			else{
				if(this.serverPollUrl.toLowerCase().startsWith("https://"))
					this.serverPollUrl="http"+this.serverPollUrl.substring(5);
			}
		}
		
		/**
		 * Builds a claim that carries the transient id plus a nested settings message
		 * (isMonitoring, true, true), then sends it as a blocking secure transaction. A null
		 * response is ignored, and only non-OK response types are logged.
		 */
		public void runMaintenance() throws Exception {

			Message claim = SimpleGatewayService.testing_createMessage(1589706771, masterid);
			claim.append(sgTransientId);

			Message msettings = new Message(1589706759);
			msettings.append(isMonitoring);
			msettings.append(true);
			msettings.append(true);
			claim.append(msettings);

			if (VERBOSE_CLAIM) {
				System.out.println("[AccessLoad] Trying to claim ID");
			}
			if (secmsg == null) {
				System.out.println("[AccessLoad] ERROR trying to transact with null secmsg");
			}
			Message resp = this.secmsg.transactSecure(claim);
			LossyTransport transport = this.secmsg.getUnderlyingTransport();
			// For a UDP transport, the counter is reset after each claim transaction.
			if (transport instanceof UdpClientLossyTransport) {
				UdpClientLossyTransport udplt = (UdpClientLossyTransport) transport;
				udplt.resetNonResponseCounter();
			}
			if (resp != null) {
				int type = resp.getType();
				if (type == 1589706755) { // ok
					if (VERBOSE_CLAIM) {
						System.out.println("[AccessLoad] OK");
					}
				} else {
					System.out.println("[AccessLoad] Errr..." + type + " / " + resp);
				}
			}
		}

		/**
		 * The order matters. The poll connection is opened first, then the handshake, then the
		 * first claim. ready is set only if all of these complete without throwing; otherwise the
		 * exception is logged and the simulation is never maintained.
		 */
		public void run() {
			try {
				this.sgTransientId = random.nextLong();
				String mysecmsgid = "testSecMsg" + Math.abs(random.nextLong());

				this.masterid = new SimpleGatewayID();
				this.masterid.resetToFakeID();

				System.out.println(name+" / "+masterid.getID()+" / "+mysecmsgid+" / "+sgTransientId);

				lossyClient = new LossyClient();
				lossyClient.init(this, BCUtil.getSecureRandom());

				lossyTransport = new HttpClientLossyTransport(serverPollUrl, masterid.getID());

				BCUtil bcu = new BCUtil();
				bcu.setValidHashRequired(false);

				doPollThreadInitial();
				
				// The handshake retries every 10s until it succeeds. The lock is held while
				// sleeping, so every other simulation's handshake waits during retries.
				synchronized (handshake_LOCK) {
					while(true){
						try {
							this.secmsg = SecureMessenger.createSecureMessengerAsClient(bcu, lossyClient, lossyTransport, mysecmsgid, this, masterid.getID());
							break;
						} catch (Exception xx) {
							try {
								Thread.sleep(10000);
							} catch (Exception ignore) {
							}
						}
					}
				}

				runMaintenance();

				System.out.println("ThinSg ready, exiting");
				ready = true;
				
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		/**
		 * Builds the ping carrying the gateway id, fixed fields, the current time, the build
		 * version, pkHashPortion and a zero state byte.
		 */
		public Message getPingMessage() {
			Message message = new Message(55430000);
			message.append(masterid.getID());
			message.append("2");
			message.append("5.1");
			message.append(false);
			message.append(System.currentTimeMillis());
			message.append(Version.getSsuiteFullBuildVersion());
			message.append(pkHashPortion);
			byte state = 0;
			message.append(state);
			return message;
		}

		Socket socket;
		OutputStream out;
		InputStream in;

		/**
		 * Opens and connects a blocking channel, then wraps its socket with fixNIO and buffers
		 * both streams. A connect failure throws out to run.
		 */
		public void doPollThreadInitial() throws IOException {
			SocketChannel socketChannel;
			socketChannel = SocketChannel.open();
			socketChannel.connect(new InetSocketAddress(serverHost, serverPort));
			socket = socketChannel.socket();
			socket = WorkingNioSocket.fixNIO(socket);
			out = new BufferedOutputStream(socket.getOutputStream());
			in = new BufferedInputStream(socket.getInputStream());
			doPollThreadQuery();
		}

		/**
		 * Writes one HTTP GET with the hex-encoded ping in the query string; the millisecond path
		 * makes each request URL distinct. The socket is then handed to the select pool so the
		 * response is read asynchronously. If the write fails, the socket is closed and the
		 * connection is retried once after 10s, with any retry failure swallowed.
		 */
		public void doPollThreadQuery() {
			Message pingMessage = getPingMessage();
			String hexPingMessage = HexData.byteArrayToHexString(MessageUtils.messageToBytes(pingMessage));
			try {
				out.write(("GET /machine-" + System.currentTimeMillis() + "?ping=" + hexPingMessage + " HTTP/1.1\n").getBytes());
				// The blank line ends the request headers.
				out.write("\n".getBytes());
				out.flush();
				this.httpMillisSleep = 5000;
				pollSelect.dumpIntoPool(socket, this);
			} catch (IOException x) {
				try {
					socket.close();
				} catch (Throwable ignore) {
				}
				try {
					Thread.sleep(10000);
					doPollThreadInitial();
				} catch (Throwable ignore) {
				}
			}
		}

		/**
		 * Reads header lines up to the blank line, taking Content-Length case-insensitively
		 * ("Content-Length: 42" gives 42). A body is read only when the length is positive.
		 * Polling then restarts immediately, so each simulation keeps exactly one request
		 * outstanding.
		 */
		public void doPollThreadResponse() {
			try {
				int contentLen = -1;

				String line = StreamUtils.readLine(in);

				while (line.length() > 0) {
					line = line.toLowerCase().trim();
					if (line.startsWith("content-length")) {
						line = line.substring(line.indexOf(':') + 1).trim();
						contentLen = Integer.parseInt(line);
					}

					line = StreamUtils.readLine(in);
				}
				if (contentLen > 0) {
					byte[] buf = new byte[contentLen];
					DataInputStream din = new DataInputStream(in);
					din.readFully(buf);
					handleMessage(buf, null, null, null);
				}
				doPollThreadQuery();
			} catch (IOException x) {
				try {
					socket.close();
				} catch (Throwable ignore) {
				}
				try {
					Thread.sleep(10000);
					doPollThreadInitial();
				} catch (Throwable ignore) {
				}
			}
		}

		/**
		 * A lossy wrapper only forwards its inner message. Otherwise, a leading nested batch of
		 * type 3005000 is forwarded element by element, and processing continues with the
		 * remaining fields.
		 */
		public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
			Message m = MessageUtils.bytesToMessage(dat);

			if (m.getType() == 3002000) { // LOSSY_MESSAGE
				Message lossy = (Message) m.pop();
				lossyClient.lossyMessageReceived(lossyTransport, lossy, null);
				return;
			}

			Object peek = m.peek();
			if (peek instanceof Message) { // then we're an ACL
				Message msg = (Message) m.pop();
				if (msg.getType() == 3005000) {
					for (int i = 0; i < msg.length(); i++) {
						Message sub = (Message) msg.get(i);
						if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
							System.out.println("[SecmsgInitial] Incoming message from ping-return " + sub);
						}
						lossyClient.lossyMessageReceived(lossyTransport, sub, null); // push the lossy messages from the ping-return if any
					}
				}
			}

			// After any pop, the next fields are a timestamp and a string, and the string is
			// skipped.
			int index = 0;
			long timestamp = m.getAsLong(index++);
			m.getAsString(index++);

			// Enforces ordering per type: a message is handled only if its timestamp exceeds the
			// last accepted one. For example, after 100 is accepted, 100 is dropped and 101 is
			// accepted; the first message of a type passes if its timestamp is above -99.
			String messagingThreadKey = "" + m.getType();
			Long latestMessageReceived = timestamps.get(messagingThreadKey);
			if (latestMessageReceived == null) {
				latestMessageReceived = new Long(-99L);
			}
			if (timestamp <= latestMessageReceived) {
				return;
			}
			timestamps.put(messagingThreadKey, new Long(timestamp));

			switch (m.getType()) {
				case 55430001: { // SG_CONNECT
					System.out.println("[AccessLoad] [SecMsg] Unable to process SG_CONNECT");
					break;
				}
				case 55430002: { // SG_UDP_PINGME
					System.out.println("[AccessLoad] [SecMsg] Unable to process SG_UDP_PINGME");
					break;
				}
				case 55430006: { // SG_SET_POLL_RATE
					// The next field is the new poll interval in milliseconds.
					this.httpMillisSleep = m.getAsLong(index++);
					break;
				}
				case 55430007: { // SG_SEND_LOGS
					System.out.println("[AccessLoad] [SecMsg] Unable to process SG_SEND_LOGS");
					break;
				}
				case 55430008: { // SG_UDP_SEND_SERVER_VERSION
					System.out.println("[AccessLoad] [SecMsg] Unable to process SG_UDP_SEND_SERVER_VERSION");
					break;
				}
				case 55430009: { // SG_PING_IMMEDIATE
					// This field is read and discarded.
					m.getAsLong(index++);
					this.immediatePingNextTime = true;
					break;
				}
				default:
					System.out.println("[PollThread] WARNING: Unknown message of type (" + m.getType() + ")");
			}

		}

		/**
		 * Replies to an identity request and to alerts updates through the messenger stored under
		 * secmsgID. Any other type is logged only while it is absent from the seen cache.
		 */
		@Override
		public void incomingSecureMessage(SecureMessenger incomingsecmsg, String secmsgID, Message m, Long respondConv, Object source) {
			SecureMessenger secresp = SecureMessengerDB.fetchSecureMessenger(secmsgID);

			if (secresp != incomingsecmsg) {
				System.out.println("***WARNING responding secmsg is not same as incoming for " + secmsgID);
			}

			int type = m.getType();
			if (type == 1589706756) { // tell me about you
				// The identity reply carries the name, the build version and accessVersion.
				Message out = SimpleGatewayService.testing_createMessage(1589706757, masterid); // i'm you
				out.append(name);
				out.append(Version.getSsuiteFullBuildVersion());
				out.append(accessVersion);
				secresp.secureSendNoBlock(out);
			} else if (type == 1589706777) { // alerts update
				// The fields are read in order and the nested message is skipped; the reply echoes
				// the mod clock and hash in the same conversation.
				boolean fullList = m.getNextBoolean();
				long alertsModClock = m.getNextLong();
				long alertsHash = m.getNextLong();
				m.getNextMessage();
				if (CentralDebugging.SG_ALERTS) {
					System.out.println("[Alerts] Received update from " + secmsgID + ": fullList=" + fullList + ", serverAlertModClock=" + alertsModClock + ", fullHash=" + alertsHash
							+ " msgLen=" + m.length());
				}
				Message clock = SimpleGatewayService.testing_createMessage(1589706778, masterid);
				clock.append(alertsModClock);
				clock.append(alertsHash);
				secresp.secureSendNoBlock(clock, respondConv);
			} else {
				synchronized (seen_LOCK) {
					if (seen.getFromCache(m.getType()) == null) {
						System.out.println("[AccessLoad] Ignored secmsg: " + m.toString(PC.REFS));
						seen.addToCache(m.getType(), m.getType());
					}
				}
			}
		}

		/**
		 * Decodes the message, drops undecodable data, and silently ignores any type outside the
		 * current protocol before dispatching on type.
		 */
		@Override
		public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation, Object source) {
			Message m = MessageUtils.bytesToMessage(data);
			if (VERBOSE_LOSSY) {
				System.out.println("[AccessLoad] Incoming lossy message: " + m);
			}
			if (m == null) {
				System.out.println("Dropped invalid message from " + respond.getUnderlyingProtocolDescription() + "/" + respondConversation);
				return;
			}
			int type = m.getType();
			if (!LossyUtils.isCurrentProtocol(type)) {
				return;
			}

			if (type == 274596355) { // answer
				// do nothing
			} else if (type == 274596444 || type == 274596432) { // ac starts encryption
				try {
					// The raw bytes, not the decoded message, are passed on for decryption.
					SecureMessenger.handleIncomingSecureMessage(data, respond, respondConversation, false, this);
				} catch (SecMsgDecryptionError x) {
					System.out.println("[AccessLoad] [SecMsg] Unable to process incoming message - " + x.getMessage());
					System.out.println("[AccessLoad] [SecMsg] unable to renegotiate as required");
				} catch (IOException x) {
					x.printStackTrace();
				}

			} else if (type == 274596505) { // ac must renegotiate!!!

				System.out.println("[AccessLoad] [SecMsg] unable to renegotiate as asked");

			} else if (type == 3003000) { // lossy test request
				System.out.println("[LossyMessageTest] Message " + m + ", appending and echoing");
				// Echoes with the type incremented and a marker appended, so 3003000 is answered
				// as 3003001.
				m.setType(m.getType() + 1);
				m.append("(machine response)");
				lossyClient.sendLossy(respond, MessageUtils.messageToBytes(m), respondConversation);
			} else if (type == 3006000) { // guaranteed test request
				if (Math.random() < 0.5) {
					System.out.println("[LossyMessageTest] G-Message " + m + ", dropping");
				} else {
					System.out.println("[LossyMessageTest] G-Message " + m + ", appending and echoing");
				}
				// Same echo as above, but sent with sendGuaranteed, so 3006000 is answered as
				// 3006001.
				m.setType(m.getType() + 1);
				m.append("(machine response)");
				lossyClient.sendGuaranteed(respond, MessageUtils.messageToBytes(m), respondConversation);
			} else {
				System.out.println("[AccessLoad] [SecMsg] Ignoring lossy message request " + m);
			}
		}
	}
}
