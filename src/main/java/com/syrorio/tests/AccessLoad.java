/*
 * Generates load on a server by running many simulated clients at once. startup configures the
 * shared secure-message database and server address, reads the remote access version, and starts a
 * select pool and a maintenance thread. Each simulation polls the server over HTTP in a cycle:
 * query, then the socket goes to the select pool, then doPollThreadResponse reads the reply and
 * queries again. It also creates a secure messenger under a global lock and sends claims. Shared
 * state is the sims list and the seen cache, each guarded by its own lock.
 */
package com.syrorio.tests;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.WorkingNioSocket;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.sgateway.SimpleGatewayService;
import com.syrorio.sgateway.mdupload.MonitoringSettings;
import com.syrorio.sgateway.mdupload.MonitoringState;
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
import com.syrorio.shelp.proxy.utils.CommsBreakdownSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.string.HexData;

import utils.networking.URLUtil;
import utils.progtools.Cache;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.net.URLParser;
import utils.stream.SelectPool;
import utils.stream.SelectPoolHandler;
import utils.stream.StreamUtils;
import utils.udp.bidirectional.UDPResponder;

public class AccessLoad {
  
  static int MAX_HTTP_RETURNED_DATA_SIZE = 5000000;
  static boolean VERBOSE_LOSSY = false;
  static boolean VERBOSE_CLAIM = false;
  
  /**
   * Thread count given to the select pool that reads poll responses.
   */
  static int POLL_RESPONSE_THREADS = 250;
  /**
   * Thread count given to the pool that runs each simulation's startup.
   */
  static int HANDSHAKE_THREADS = 1600;
  /**
   * Serializes secure messenger creation across all simulations, so only one handshake runs at a
   * time.
   */
  static final Object handshake_LOCK = new Object();
  
  /**
   * Fixed seed 0, and simulations are built one after another in addSim, so each run produces the
   * same R1, R2 and R3 values in the same order.
   */
  static Random prandom = new Random(0);
  
  static String serverHttp;
  static String serverHost;
  static int serverPort;
  
  static boolean isMonitoring = false;
  static String pkHashPortion = "";
  static String accessVersion;

  final static Object seen_LOCK = new Object();
  /**
   * Keyed by message type, so an unhandled secure message type is printed only while that type is
   * absent from the cache.
   */
  static Cache<Integer,Integer> seen = new Cache<Integer,Integer>("IgnoredSecMsgs",1000);
  
  final static Object sims_LOCK = new Object();
  /**
   * Guarded by sims_LOCK; the maintenance pass holds the lock for the whole loop, so addSim waits
   * while a pass runs.
   */
  static ArrayList<ThinSgSimulation> sims = new ArrayList<ThinSgSimulation>();
  
  static SelectPool pollSelect;
  static final Object startup_LOCK = new Object();
  static MaintenanceRunner maintenance;
  
  /**
   * Starts 2310 plain HTTP simulations against a local server.
   */
  public static void main(String[] args) throws IOException {
    startup("http://localhost:8008");
    
    for(int q = 0; q < 2310; q++) {
      addSim(false);
    }
  }
    
  public static void startup(String serverHttpAddress) throws IOException {
    synchronized(startup_LOCK) {
      // A non-null maintenance marks startup as done, so later calls return at once.
      if(maintenance != null) {
        return;
      }
      
      CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT = false;
      
      File secmsgs = new File("AccessLoad_SecMsgDB");
      // The database is configured here, before any simulation can create a messenger against it.
      secmsgDB.noMergeDuplicateTargets();
      secmsgDB.setDatabaseFolder(secmsgs, null, 1000000);
      
      serverHttp = serverHttpAddress;
      if(!serverHttp.endsWith("/")) {
        serverHttp = serverHttp + "/";
      }
      
      URLParser parser = new URLParser(serverHttp);
      serverHost = parser.getHostname();
      serverPort = parser.getPort(true);
      
      // get the remote access version
      try {
        URL url = new URL(serverHttp + "access/DortaNix-Remote Access-version.txt");
        accessVersion = StreamUtils.readAllAsStringUTF8(URLUtil.openStream(url));
      } catch(Exception x) {
        // On failure accessVersion stays null, and that null is what gets appended to replies in
        // incomingSecureMessage.
        x.printStackTrace();
      }
      
      // Sockets handed to this pool with dumpIntoPool are passed to PollHandler along with their
      // attachment.
      pollSelect = new SelectPool("Poll Response", new PollHandler(), POLL_RESPONSE_THREADS);

      // Assigned last, so the guard above treats startup as complete only after everything before
      // it has run.
      maintenance = new MaintenanceRunner();   // checks claims etc
      maintenance.start();
    }
  }
  
  static OnDemandThreadPool simlaunch = new OnDemandThreadPool("simlaunch", HANDSHAKE_THREADS, 1000000, 5);
  
  /**
   * The simulation is listed before it launches; maintenance skips it until its ready flag is set.
   */
  public static void addSim(boolean https) {
    ThinSgSimulation sim = new ThinSgSimulation(https);
    synchronized(sims_LOCK) {
      sims.add(sim);
    }
    
    simlaunch.runAsync(sim);
  }
  
  /**
   * Runs forever: sleeps 20 s, then calls runMaintenance on every ready simulation. Exceptions are
   * caught per simulation, so one failure does not stop the pass.
   */
  static class MaintenanceRunner extends Thread {
    @Override
    public void run() {
      while(true) {
        System.out.println("[AccessLoad] Running claims, monitoring messages etc in 20s...");
        
        try {
          Thread.sleep(20000);
        } catch(Exception e) {
        }
        
        synchronized(sims_LOCK) {
          for(ThinSgSimulation sim : sims) {
            try {
              if(sim.ready) {
                sim.runMaintenance();
              }
            } catch(Exception x) {
              x.printStackTrace();
            }
          }
        }
      }
    }
  }
  
  
  
  // poll using HTTP
  static class PollHandler implements SelectPoolHandler {
    @Override
    public void process(Socket socket, Object attachment, SelectionKey skey) {
      // The attachment is the simulation itself, given to dumpIntoPool in doPollThreadQuery.
      ThinSgSimulation pollThread = (ThinSgSimulation)attachment;
      pollThread.doPollThreadResponse();
    }
  }
  
  /**
   * Shared by all simulations; incomingSecureMessage looks reply messengers up here by ID.
   */
  static SecureMessengerDB secmsgDB = new SecureMessengerDB();
  
  
  /**
   * One simulated client. run builds its identity, starts HTTP polling, performs the secure
   * handshake and the first claim, then sets ready. After that, poll responses arrive through
   * PollHandler and secure messages through the listener methods.
   */
  static class ThinSgSimulation extends Thread implements LossyMessageHandler, SecureMessengerListener {
    long R1 = Math.abs(prandom.nextLong());
    long R2 = Math.abs(prandom.nextLong());
    long R3 = Math.abs(prandom.nextLong());
    
    String name = "Thin RA Service " + R1;
    
    LossyClient lossyClient;
    LossyTransport lossyTransport;
    SecureMessenger secmsg;
    
    long sgTransientId;
    SimpleGatewayID masterid;
    
    // check sequence numbers for each message type
    final HashMap<String,Long> timestamps = new HashMap<String,Long>();
    
    // communicate with server
    long httpMillisSleep = 5000;      // how often should the http thread poll
    boolean immediatePingNextTime = false;
    
    /**
     * Set only after the handshake and first claim succeed; any exception in run leaves it false,
     * so maintenance never reaches this simulation.
     */
    boolean ready = false;
    
    boolean https = false;
    
    String serverPollUrl;           // smart version of serverHttp
    
    CommsBreakdownSource<Object> source = new CommsBreakdownSource<>("AccessLoad");
    
    public ThinSgSimulation(boolean https) {
      this.https = https;
      this.serverPollUrl = serverHttp;
      
      if(https) {
        if(this.serverPollUrl.toLowerCase().startsWith("http://")) {
          this.serverPollUrl = "https" + this.serverPollUrl.substring(4);
        }
      } else {
        if(this.serverPollUrl.toLowerCase().startsWith("https://")) {
          this.serverPollUrl = "http" + this.serverPollUrl.substring(5);
        }
      }
    }
    
    /**
     * Builds a claim carrying the transient ID and monitoring settings with full monitoring,
     * scripting allowed. It sends the claim through the secure messenger. A reply of type
     * 1589706755 is the success case, other types are printed, and a null reply is ignored.
     */
    public void runMaintenance() throws Exception {
      Message claim = SimpleGatewayService.INSTANCE.testing_createMessage(1589706771, masterid);
      claim.append(sgTransientId);
      MonitoringSettings monitoringSettings = new MonitoringSettings();
      monitoringSettings.state = MonitoringState.ON_FULL; 
      monitoringSettings.allowMonitoring = true; 
      monitoringSettings.allowScripting = true;
      claim.append(monitoringSettings.toMessage());
      
      if(VERBOSE_CLAIM) {
        System.out.println("[AccessLoad] Trying to claim ID");
      }
      
      if(secmsg == null) {
        System.out.println("[AccessLoad] ERROR trying to transact with null secmsg");
      }
      
      Message resp = secmsg.transactSecure(claim);
      LossyTransport transport = secmsg.getUnderlyingTransport();
      if(transport instanceof UdpClientLossyTransport) {
        ((UdpClientLossyTransport)transport).resetNonResponseCounter();
      }
      if(resp != null) {
        int type = resp.getType();
        if(type == 1589706755) {
          if(VERBOSE_CLAIM) {
            System.out.println("[AccessLoad] OK");
          }
        } else {
          System.out.println("[AccessLoad] Errr..." + type + " / " + resp);
        }
      }
    }
    
    /**
     * Startup sequence; the order matters because the handshake depends on the polling already set
     * up.
     */
    public void run() {
      try {
        // Create thin sg identity
        sgTransientId = this.R2;
        String mysecmsgid = "testSecMsg" + this.R3;
        this.masterid = new SimpleGatewayID();
        this.masterid.resetToFakeID();
        
        System.out.println(name + " / " + masterid.getID() + " / " + mysecmsgid + " / " + sgTransientId);
          
        this.lossyClient = new LossyClient();
        // Registers this object as handler, so lossy messages reach handleAsyncMessage.
        this.lossyClient.init(this, new SecureRandom());
        this.lossyTransport = new HttpClientLossyTransport(serverPollUrl, masterid.getID());
        
        BCUtil bcu = new BCUtil();
        bcu.setValidHashRequired(false);
        
        // Polling starts before the handshake, because poll responses are how wrapped lossy
        // messages reach lossyClient (see handleMessage).
        doPollThreadInitial();          // query server asking for messages
        
        // The lock is held across retries, so a failing handshake retries every 10 s while all
        // other simulations wait.
        synchronized(handshake_LOCK) {
          while(true) {
            try {
              this.secmsg = SecureMessenger.createSecureMessengerAsClient(bcu, lossyClient, lossyTransport, mysecmsgid, this, this.masterid.getID());
              break;
            } catch(Exception xx) {
              try {
                Thread.sleep(10000);
              } catch(Exception e) {
              }
            }
          }
        }
        
        // The first claim is sent immediately rather than on the maintenance runner's 20 s cycle.
        this.runMaintenance();
        
        System.out.println("ThinSg ready, exiting");
        ready = true;
      } catch(Exception x) {
        x.printStackTrace();
      }
    }
    
    /**
     * Built anew for each poll, so the time field is current each time; fields are appended in the
     * order shown.
     */
    public Message getPingMessage() {
      Message message = new Message(55430000);
      message.append(this.masterid.getID());                   // ID
      message.append("2");                                     // installation flags
      message.append("5.5");                                   // version
      message.append(false);                                   // OS
      message.append(System.currentTimeMillis()); // time now?
      message.append(Version.getSsuiteFullBuildVersion());     // sgBuild

      message.append(pkHashPortion);                           // chat
      byte state;
      
      if(!isMonitoring) {
        state = 0;
      } else {
        state = 0;
      }
      
      message.append(state);
      
      return message;
    }
    
    
    
    
    // Code specific to GHTTP as the primary end point
    Socket socket;

    OutputStream out;
    InputStream in;
    /**
     * Opens a connection, wraps its streams in buffers and sends the first query. It is also the
     * reconnect path after any I/O failure.
     */
    public void doPollThreadInitial() throws IOException {
      SocketChannel socketChannel = SocketChannel.open();
      socketChannel.connect(new InetSocketAddress(serverHost, serverPort));
      socket = WorkingNioSocket.fixNIO(socketChannel.socket());
      out = new BufferedOutputStream(socket.getOutputStream());
      in = new BufferedInputStream(socket.getInputStream());
      doPollThreadQuery();
    }
    
    public void doPollThreadQuery() {
      Message pingMessage = getPingMessage();
      
      // Serialized bytes are hex-encoded so the message fits in the URL query string.
      String hexPingMessage = HexData.byteArrayToHexString(MessageUtils.messageToBytes(pingMessage));
      
      try {
        // The path includes the current time, so every request URL differs. A newline and then an
        // empty line end the request with no headers.
        out.write(("GET /machine-" + System.currentTimeMillis() + "?ping=" + hexPingMessage + " HTTP/1.1\n").getBytes());        
        out.write("\n".getBytes());
        out.flush();
        
        httpMillisSleep = 5000;
        // The response is not read here; the socket goes to the select pool, and
        // doPollThreadResponse reads it later on a pool thread.
        pollSelect.dumpIntoPool(socket, this);
        
      } catch(IOException x) {
        // On a write failure, the socket is closed and the client reconnects after 10 s;
        // doPollThreadInitial sends the next query itself.
        try {
          socket.close();
        } catch(Throwable t) {
        }
        
        try {
          Thread.sleep(10000);
          doPollThreadInitial();
        } catch(Throwable t) {
        }
      }
    }
    
    /**
     * Reads header lines until an empty one and keeps only the content length. For example,
     * "Content-Length: 42" is lowercased, cut after ':' and parsed to 42. The body is read only
     * when the length is positive, then the next query goes out.
     */
    public void doPollThreadResponse() {
      try {
        // process http response
        int contentLen = -1;
        String line = StreamUtils.readLineAsASCII(in);
        while(line.length() > 0) {
          line = line.toLowerCase().trim();

          if(line.startsWith("content-length")) {
            line = line.substring(line.indexOf(':') + 1).trim();
            contentLen = Integer.parseInt(line);
          }
          
          line = StreamUtils.readLineAsASCII(in);  
        }
        
        if(contentLen > 0) {
          byte[] buf = new byte[contentLen];
          
          // readFully waits for all contentLen bytes and throws EOFException if the stream ends
          // first, which takes the reconnect path below.
          new DataInputStream(in).readFully(buf);
          
          handleMessage(buf, /*incomingSocket*/ null, /*originalMessage*/ null, /*remoteSocketIPAddress*/ null);
        }
        
        // Each response triggers the next query on the same socket, keeping the poll cycle going.
        doPollThreadQuery();        // keep querying server
      } catch(IOException x) {
        try {
          socket.close();
        } catch(Throwable t) {
        }
        
        try {
          Thread.sleep(10000);
          doPollThreadInitial();
        } catch(Throwable t) {
        }
      }
    }
    
    /**
     * Unpacks one poll response. Type 3002000 carries a single lossy message and returns early,
     * before the timestamp check. Otherwise a leading batch of type 3005000 is fed to lossyClient
     * message by message. The remaining message then passes the per-type timestamp check before
     * dispatch.
     */
    public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
      Message m = MessageUtils.bytesToMessage(dat);

      if(m.getType() == 3002000) {
        // process lossy message independently
        Message lossy = (Message)m.pop();
        this.lossyClient.lossyMessageReceived(this.lossyTransport, lossy, null);
        return;
      }
      
      // Get contained reliable messages?
      Object peek = m.peek();
      if(peek instanceof Message) {
        Message msg = (Message)m.pop();
        if(msg.getType() == 3005000) {
          for(int i = 0; i < msg.length(); i++) {
            Message sub = (Message)msg.get(i);
            
            if(CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
              System.out.println("[SecmsgInitial] Incoming message from ping-return " + sub);
            }
            
            this.lossyClient.lossyMessageReceived(this.lossyTransport, sub, null);
          }
        }
      }
      
      // sequence number
      int index = 0;
      // The first field is the timestamp; the second, a string, is read only to move the index on.
      long timestamp = m.getAsLong(index++);
      m.getAsString(index++);
      
      String messagingThreadKey = "" + m.getType();
      Long latestMessageReceived = timestamps.get(messagingThreadKey);
      // -99 lets the first message of a type through; a timestamp of 1000 is stored, and a later
      // message with 1000 or less is dropped.
      if(latestMessageReceived == null) {
        latestMessageReceived = -99L;
      }
      
      if(timestamp <= latestMessageReceived) {
        return;
      }
      
      // Recorded before the switch, so unknown types also advance the stored timestamp.
      this.timestamps.put(messagingThreadKey, timestamp);
      
      switch(m.getType()) {
        case 55430001:
          System.out.println("[AccessLoad] [SecMsg] Unable to process SG_CONNECT");
          break;
          
        case 55430002:
          System.out.println("[AccessLoad] [SecMsg] Unable to process SG_UDP_PINGME");
          break;
          
        case 55430006:
          // This type carries a new poll interval in its next field; doPollThreadQuery sets the
          // value back to 5000 on each query.
          this.httpMillisSleep = m.getAsLong(index++);
          break;
          
        case 55430007:
          System.out.println("[AccessLoad] [SecMsg] Unable to process SG_SEND_LOGS");
          break;

        case 55430008:
          System.out.println("[AccessLoad] [SecMsg] Unable to process SG_UDP_SEND_SERVER_VERSION");
          break;
          
        case 55430009:
          // The long is read and discarded; only the flag is set.
          m.getAsLong(index++);
          immediatePingNextTime = true;
        break;
          
        default:
          System.out.println("[PollThread] WARNING: Unknown message of type (" + m.getType() + ")");
      }
    }
  
    
    @Override
    public void incomingSecureMessage(SecureMessenger incomingSecmsg, String messengerID, Message message, Long respondConv, Object source) {
      SecureMessenger secresp = AccessLoad.secmsgDB.fetchSecureMessenger(messengerID);
      if(secresp != incomingSecmsg) {
        System.out.println("***WARNING responding secmsg is not same as incoming for " + messengerID);
      }
      
      int type = message.getType();
      if(type == 1589706756) {
        Message m = SimpleGatewayService.INSTANCE.testing_createMessage(1589706757, this.masterid);
        m.append(this.name);
        m.append(Version.getSsuiteFullBuildVersion());
        m.append(accessVersion);
        
        secresp.secureSendNoBlock(m);
      } else if(type == 1589706777) {
        boolean fullList = message.getNextBoolean();
        long alertsModClock = message.getNextLong();
        long alertsHash = message.getNextLong();
        // Consumes the nested message so the read position moves past it; its content is not used.
        message.getNextMessage();

        if(CentralDebugging.SG_ALERTS) {
          System.out.println("[Alerts] Received update from " + messengerID + ": fullList=" + fullList + ", serverAlertModClock=" + alertsModClock + ", fullHash=" + alertsHash + " msgLen=" + message.length());
        }
        
        // TODO: handle alerts messages
        
        // send back current server alert state
        Message clock = SimpleGatewayService.INSTANCE.testing_createMessage(1589706778, this.masterid);
        // The reply repeats the received clock and hash unchanged, sent within respondConv.
        clock.append(alertsModClock);
        clock.append(alertsHash);
        secresp.secureSendNoBlock(clock, respondConv);
      } else {
        // The seen cache is shared by simulations on many pool threads, hence the lock.
        synchronized(seen_LOCK) {
          if(seen.getFromCache(message.getType()) == null) {
            System.out.println("[AccessLoad] Ignored secmsg: " + message.toString(PC.REFS));
            seen.addToCache(message.getType(), message.getType());
          }          
        }
      }
    }
    
    @Override
    public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation, Object source) {
      Message m = MessageUtils.bytesToMessage(data);
      if(VERBOSE_LOSSY) {
        System.out.println("[AccessLoad] Incoming lossy message: " + m);
      }
      
      if(m == null) {
        System.out.println("Dropped invalid message from " + respond.getUnderlyingProtocolDescription() + "/" + respondConversation);
        return;
      }
      
      int type = m.getType();
      
      if(!LossyUtils.isCurrentProtocol(type)) {  
        return;
      }
      
      switch(type) {
        case 274596355:
          // ignore
          break;
        
        case 274596505:
          System.out.println("[AccessLoad] [SecMsg] unable to renegotiate as asked");
          break;
          
        // incoming messages that require some sort of response
        case 274596444:
          // fall through!
        case 274596432:
          try {
            SecureMessenger.handleIncomingSecureMessage(data, respond, respondConversation, false, source);
          } catch(SecMsgDecryptionError x) {
            System.out.println("[AccessLoad] [SecMsg] Unable to process incoming message - " + x.getMessage());
            
            // TODO: renegotiate for the messenger ID stated
            System.out.println("[AccessLoad] [SecMsg] unable to renegotiate as required");
          } catch(IOException x) {
            x.printStackTrace();
          }
          break;
          
        // Echo test: the type is increased by one (3003000 becomes 3003001), a marker string is
        // appended, and the message goes back lossy on the same transport and conversation.
        case 3003000:
          System.out.println("[LossyMessageTest] Message " + m + ", appending and echoing");
          m.setType(m.getType()+1);
          m.append("(machine response)");
          this.lossyClient.sendLossy(respond, MessageUtils.messageToBytes(m), respondConversation);          
          break;

          
        case 3006000:
          
          // Math.random only selects which line is printed; both branches then send the guaranteed
          // reply of type 3006001.
          if(Math.random() < 0.5) {
            System.out.println("[LossyMessageTest] G-Message " + m + ", dropping");
          } else {
            System.out.println("[LossyMessageTest] G-Message " + m + ", appending and echoing");
          }
          m.setType(m.getType()+1);
          m.append("(machine response)");
          this.lossyClient.sendGuaranteed(respond, MessageUtils.messageToBytes(m), respondConversation);          
          break;

          
	      // Any other current-protocol type is logged and ignored.
	      default:
	        System.out.println("[AccessLoad] [SecMsg] Ignoring lossy message request " + m);
      }
    }


  }
}
