/*
 * Carries node packets over long-lived HTTP POST streams in both directions, acting as client or
 * server depending on the endpoint. On the client side, sendPacketTo queues framed records in one
 * shared outgoing buffer and starts, once per endpoint, pusher threads that stream that buffer as
 * a very long POST body and puller threads that read their POST response as a stream of incoming
 * packets. On the server side, processHttpRequest reads a request header to tell pushers from
 * pullers. Pusher bodies are decoded and handed to the node, while puller responses are fed from a
 * per-node buffer that sendPacketTo fills when the endpoint is the server sentinel. All queues
 * live in one map guarded by buffers_LOCK, and die() sets a flag that every poller and request
 * checks before doing more work.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.BlockingObjectHandler;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SocketRestrictor;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import utils.progtools.SocketCloseTimeoutMap;
import utils.switches.Switches;

public class FullDuplexHttpTransport implements Transport, HttpRequestProcessor
{
  public static boolean VERBOSE_OPS = true;
  
  static int MB = 1000000;
  
  /**
   * Declared length of each pushing POST body, in decimal megabytes. Math.random()*45 truncates to
   * 0..44, so the value falls between 845,000,000 and 889,000,000 bytes, chosen once when the
   * class loads.
   */
  static int STREAM_LEN_NORMAL = (845+((int)(Math.random()*45)))*MB;
  static int STREAM_LEN_TESTING = 20*MB;
  /**
   * STREAM_LEN selects which of the two lengths is used; poller threads skip the socket restrictor
   * check only when it equals the testing length.
   */
  static int STREAM_LEN = STREAM_LEN_NORMAL;
  
  static boolean DEBUG = false;
  static boolean DEBUG_FIRST_CONTACT = false;
  
  static boolean DEBUG_SIMULATE_POLLER_QUITS = false;
  static boolean VERSBOSE_ENTRY_EXIT = false; // packets
  
  static boolean VERBOSE = false;
  
  public static int PUSHER_COUNT = 1;
  public static int PULLER_COUNT = 1;
  
  /**
   * Fixed keys into the same buffers map that also holds per-node queues; CLIENT_PUSHING names the
   * single outgoing queue that every client-side send shares.
   */
  String CLIENT_PUSHING = "clientout";
  String CLIENT_PULLING = "clientin";
  
  /**
   * Time of the last incoming data, written by poller threads and the pull loop; volatile so every
   * poller sees the latest value when makeHttpRequest checks for a stale connection.
   */
  volatile long lastData;
  
  boolean dead = false;
  String deadReason = "";
  /**
   * Marks the transport dead and closes every queue with the reason. Poller threads are not
   * stopped here but see the flag at their next loop or request, and the flag is never cleared.
   */
  private void die(String reason)
  {
    dead = true;
    deadReason = reason;
    
    closeAllBuffers(deadReason);
  }
  
  /**
   * Sentinel endpoint created by ensureAcceptingOn and compared by reference in sendPacketTo:
   * sends to this exact object are queued for a pulling client instead of starting client threads.
   */
  HttpEndpoint server;
  Node mynode;
  
  /**
   * Optional second node whose UID is sent in place of the sender's, so the server merges that
   * node's queue with ours.
   */
  Node alsoFetch;
  
  Object pollers_LOCK = new Object();
  /**
   * Poller arrays keyed by the endpoint's string form, one entry per remote server.
   */
  HashMap pollers = new HashMap();
  
  Object buffers_LOCK = new Object();
  /**
   * Queues keyed by node string or by the fixed client keys; after equaliseBuffer several keys can
   * point to the same queue.
   */
  HashMap buffers = new HashMap();
  
  InetAddress from;
  static SocketCloseTimeoutMap closemap = new SocketCloseTimeoutMap();
  
  @Override
  public String getHumanReadableTransportIdentifierFor(Node target) throws Exception {
    // Looks up the address cached by processHttpRequest under the node string; nodes never heard
    // from report the loopback text.
    InetAddress addr = (InetAddress)fromAddresses.getFromCache(target.toString());
    if(addr==null) return "127.0.0.1"; else return addr.getHostAddress();
  }
  
  private void closeAllBuffers(String reason)
  {
    synchronized(buffers_LOCK)
    {
      // Each queue is closed with an IOException carrying the reason, but the map entries stay in
      // place; a failure on one queue is ignored so the rest still close.
      Object[] keys = buffers.keySet().toArray();
      for(Object key : keys) {
        BlockingObjectInputStream bin = (BlockingObjectInputStream)buffers.get(key);
        try {
          bin.setClosed(new IOException("FDHTTP shut down "+reason));
        } catch(Exception e) {}
      }
    }
  }
  
  /**
   * Active only when the switch is on: queues unused for longer than DEFAULT_ERROR_TIMEOUT are
   * closed and removed. Keys are copied to an array first, so removing entries does not disturb
   * the iteration.
   */
  public void clearOldBuffers()
  {
    if(!Switches.SH_1468_clearHttpBuffersOnTimeouts) return;
  
    synchronized(buffers_LOCK)
    {
      Object[] keys = buffers.keySet().toArray();
      for(Object key : keys) {
        BlockingObjectInputStream bin = (BlockingObjectInputStream)buffers.get(key);
        if(SafeClock.currentTimeMillis() - bin.getLastUsedSC() > NodeLink.DEFAULT_ERROR_TIMEOUT) {
          long age = SafeClock.currentTimeMillis() - bin.getLastUsedSC(); 
          if(Switches.SH_1468_debugging) System.out.println("[SH-1468] Closing FullDuplexHttp buffer now, should terminate thread");
          // The minutes figure uses integer division, so a 90,000 ms timeout would print as 1m.
          bin.setClosed(new IOException("FullDuplexHttpStream (" + key + ") shut down >"
            + NodeLink.DEFAULT_ERROR_TIMEOUT/(60*1000)
            + "m (" + age + "ms)"));
          buffers.remove(key);
          if(Switches.SH_1468_beepOnHttpShutdown) {
            try {
              Runtime.getRuntime().exec("say 'HTTP Duplex Shutdown'");
            } catch(Exception e) {}
          }
        }
      }
    }
  }
  
  /**
   * Returns the queue for a fixed client key, creating it on demand. Stale queues are swept first,
   * and the lock is reentrant, so clearOldBuffers can take it again.
   */
  private BlockingObjectInputStream getBufferToServer(String end, boolean canCreate)
  {
    synchronized(buffers_LOCK)
    {
      clearOldBuffers();
    
      BlockingObjectInputStream list = (BlockingObjectInputStream)buffers.get(end);
      if((list==null)&&canCreate) {
        list = new BlockingObjectInputStream();
        
        buffers.put(end, list);
      }
      
      return list;
    }
  }
  
  /**
   * Same lookup as getBufferToClient; the name only reflects which side reads the queue.
   */
  private BlockingObjectInputStream getBufferFromServer(String end, boolean canCreate)
  {
    return getBufferToClient(end, canCreate);
  }
  
  private BlockingObjectInputStream getBufferToClient(Node node, boolean canCreate)
  {
    return getBufferToClient(node.toString(), canCreate);
  }
  
  /**
   * Server-side lookup of a client's queue; when it has to create one it logs a warning, because
   * equaliseBuffer has not linked that queue to any fetch node.
   */
  private BlockingObjectInputStream getBufferToClient(String node, boolean canCreate)
  {
    synchronized(buffers_LOCK)
    {
      clearOldBuffers();
    
      BlockingObjectInputStream list = (BlockingObjectInputStream)buffers.get(node);
      if((list==null)&&canCreate) {
        if(VERBOSE_OPS) System.out.println("[HttpTransport] ***WARNING Creating buffer on get for "+node+" without equalising");
        list = new BlockingObjectInputStream();
        
        buffers.put(node, list);
      }
      
      return list;
    }
  }
  
  /**
   * Makes both keys map to one queue, preferring the one already under node, then the one under
   * node2, then a new one. For example, with only B present, equaliseBuffer(A, B) puts B's queue
   * under A as well; if both exist, node2's old queue is dropped from the map in favour of node's.
   */
  private void equaliseBuffer(String node, String node2, boolean canCreate)
  {
    synchronized(buffers_LOCK)
    {
      BlockingObjectInputStream bin = (BlockingObjectInputStream)buffers.get(node);
      if(bin==null)
        bin = (BlockingObjectInputStream)buffers.get(node2);
      
      if((bin==null)&&canCreate) {
        if(VERBOSE_OPS) System.out.println("[HttpTransport] Creating buffer for "+node+" / "+node2);
        // Creation goes through the common lookup, which stores the new queue under node before
        // both keys are set below.
        bin = getBufferToClient(node, canCreate);
      }
      
      if(bin!=null) {
        if(VERBOSE_OPS) System.out.println("[HttpTransport] Equalising buffers for "+node+" / "+node2);
        buffers.put(node, bin);
        buffers.put(node2, bin);
      }
    }
  }
    
  public FullDuplexHttpTransport(Node node)
  {
    this.mynode = node;
  }
  
  @Override
  public void ensureAcceptingOn(Endpoint ee) throws Exception
  {
    HttpEndpoint e = (HttpEndpoint)ee;

    // Each call replaces any earlier sentinel with a fresh one; only reference identity matters,
    // and the URL is never contacted here.
    server = new HttpEndpoint(new URL("http://SERVER/"));
    
    // This check runs after the sentinel is set, so a forced failure still leaves server assigned
    // but registers no redirect.
    if(Robustness.ALL_HTTP_BINDS_FAIL) throw new Exception("Robustness forcing all HTTP binds (server creates) to fail");
    
    // Routes requests on the endpoint's URL to processHttpRequest.
    e.factory.redirectUrlRequests(e.url, this);
  }
  
  /**
   * Polls every 30 ms while more than five items are queued. The deadline of DEFAULT_ERROR_TIMEOUT
   * applies only when the switch is on; otherwise a queue that nobody drains blocks the sender
   * indefinitely.
   */
  void waitForBufferSpace(BlockingObjectInputStream buffer)
    throws IOException
  {
    long tquit = SafeClock.currentTimeMillis() + NodeLink.DEFAULT_ERROR_TIMEOUT;
    while(buffer.size()>5) {
      
      try {
        Thread.sleep(30);
      } catch(Exception e) {}
    
      if(Switches.SH_1468_fullDuplexSpaceWaitTimeout) {
        if(SafeClock.currentTimeMillis() > tquit)
          throw new IOException("FullDuplexHttpTransport timed out waiting for space");
      }
    }
  }
  
  @Override
  public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness // ignored
    ) throws Exception {
    // Sends as this transport's own node.
    sendPacketTo(mynode, target, ep, data, rarelyVerifyLiveness);
  }

  @Override
  public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) // ignored
    throws Exception
  {
    // While dropping, outgoing packets are discarded with no error to the caller.
    if(dropAll) return;
    
    if(ep==server) {
      
      if(VERSBOSE_ENTRY_EXIT)
        System.out.println("[HttpTransport] sent packet "+data.length+" from "+sentFrom+" to "+target);
      
      // They push to us... we have to push to them
    
      if(DEBUG) System.out.println("PACKET - server sending packet to "+target);
      
      // Queued under target.toString(). The server's puller branch reads the queue stored under
      // the client's header node string, which equaliseBuffer links to the fetch node.
      BlockingObjectInputStream buffer = getBufferToClient(target, true);
      if(buffer!=null) {
        waitForBufferSpace(buffer);
      
        // The sender is kept with the data because the puller response writes the sender's UID
        // before each packet.
        buffer.add(new DestinedPacket(sentFrom, data));
        
        if(DEBUG) System.out.println("PACKET - server added packet to buffer");
      } else System.out.println("UNEXPECTED ERROR server making HTTP request? "+data.length);
    } else {
      // We push to them... server/puller will push back
      
      if(DEBUG) System.out.println("PACKET - client sending packet");
      
      // Client side: every packet for every endpoint goes into the one CLIENT_PUSHING queue that
      // the pusher thread streams.
      BlockingObjectInputStream buffer = getBufferToServer(CLIENT_PUSHING, true);
      {
        byte[] packet = new byte[4+data.length];
        ByteArrayUtils.writeInt(packet, 0, data.length);
        System.arraycopy(data, 0, packet, 4, data.length);
      
        // Record layout read back by the server's pusher branch: sender UID, fetch UID (the sender
        // again when no fetch target is set), then the packet bytes.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataUtils.writeStringUTF8(bout, sentFrom.getUID());
        
        if(alsoFetch==null) DataUtils.writeStringUTF8(bout, sentFrom.getUID());
        else DataUtils.writeStringUTF8(bout, alsoFetch.getUID());
        DataUtils.writeBytes(bout, data);
        
        // Waiting before the add means a single sender never leaves more than six records queued.
        waitForBufferSpace(buffer);
        buffer.add(bout.toByteArray());
      }
    
      HttpEndpoint e = (HttpEndpoint)ep;
    
      // Find pullers, start if requried
    
      synchronized(pollers_LOCK)
      {
        // Threads are created only for the first packet to an endpoint and only while the
        // transport is alive; they keep that first packet's target.
        Poller[] poller = (Poller[])pollers.get(e.toString());
        if((poller==null)&&!dead) {
          // Pushers take the first PUSHER_COUNT slots and pullers the rest; with the defaults that
          // is one of each.
          poller = new Poller[PUSHER_COUNT+PULLER_COUNT];
          
          for(int i=0; i<PUSHER_COUNT; i++) {
            poller[i] = new Poller(e, target, true);
            poller[i].start();
          }

          pollers.put(e.toString(), poller);
          
          for(int i=PUSHER_COUNT; i<PUSHER_COUNT+PULLER_COUNT; i++) {
            poller[i] = new Poller(e, target, false);
            poller[i].start();
          }
          
          pollers.put(e.toString(), poller);
        }
      }
    }
  }
  
  private int consecutiveQueryFails = 0;
  
  /**
   * Runs one HTTP exchange for a poller and returns when it ends. Errors inside the exchange are
   * logged and swallowed, so only the dead and stale checks before it reach the caller as
   * exceptions.
   */
  private void makeHttpRequest(
    Node sentFrom, // used only on client side
    HttpEndpoint e,
    BlockingObjectInputStream boon,
    Node target,
    boolean puller) throws Exception
  {
    if(dead) throw new IOException(deadReason);
    
    // If nothing has been pulled for longer than DEFAULT_RECONNECT_TIMEOUT, the whole transport is
    // killed, which stops every poller and not just this one.
    if(SafeClock.currentTimeMillis()-lastData > NodeLink.DEFAULT_RECONNECT_TIMEOUT) {
      if(VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] Quit due to no incoming data for extended period");
      die("[FDHTTP "+e+"] Quit due to no incoming data for extended period");
      throw new IOException(deadReason);
    }
    
    String name = "Puller";
    if(!puller) name = "Pusher";
    
    // Pollers always pass null, so the request identifies as lastSentFrom when that is set,
    // otherwise as mynode.
    if(sentFrom==null) {
      // client side doesn't know what its node is, so use the stored one
      if(lastSentFrom!=null) sentFrom = lastSentFrom;
      else sentFrom = mynode;
    } else lastSentFrom = sentFrom;
    
    HttpRequestPoster poster = e.cfactory.newClient();
    try {
    
      // Request header read by processHttpRequest: sender UID, fetch UID, then the puller flag
      // that picks the server branch.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      {
        DataUtils.writeString(bout, sentFrom.getUID());
        
        if(alsoFetch==null) DataUtils.writeString(bout, sentFrom.getUID());
        else DataUtils.writeString(bout, alsoFetch.getUID());
        
        // uid is used on server side to find/route existing buffers
        
        DataUtils.writeBoolean(bout, puller);
        
        if(DEBUG) System.out.println("["+"FDHTTP "+e+"] "+name+" Wrote identifying info into POST");
      }
      
      // Puller: the POST body is only the header, and the response is read as an endless sequence
      // of sender-UID and packet records.
      if(puller) {
        // CLIENT SIDE: Pull
        
        BufferedInputStream bbin = new BufferedInputStream(poster.doPost(e.url, bout.toByteArray(), 0, null));
        bout = null;
        
        if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] "+name+" got inputstream to pull from");
        
        try {
          while(true)
          {
            // Limits passed to the reader: 10,000 for the node string and 10,000,000 for a packet.
            String sendingNode = DataUtils.readNStringUTF8(bbin, 10000);
          
            // Each record also tells the node that the sender is reachable through this endpoint.
            mynode.setRemoteNodeAddress(new Node(sendingNode), e, this);
            byte[] packet = DataUtils.readNBytes(bbin, 10000000);
            
            // An empty packet marks the end of the stream and ends the exchange, so the poller
            // reconnects.
            if(packet.length==0) throw new IOException("["+"FDHTTP "+e+"] "+name+" HTTP connection ended");
            
            // Refreshing lastData here keeps the stale-connection check in makeHttpRequest from
            // firing while packets arrive.
            lastData = SafeClock.currentTimeMillis();
            
            if(DEBUG) System.out.println("["+"FDHTTP "+e+"] Pulled packet "+packet.length);
            // Dropped packets are still read, so the stream stays aligned on record boundaries.
            if(!dropAll) {
              if(areForwarding()) {
                fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, packet, false);
              } else {
                // Packets are attributed to the poller's target, not to the sending node read from
                // the record.
                mynode.processPacket(packet, target.toString());
              }
            }
            
          }
        } finally {
            
          try {
            bbin.close();
          } catch(Throwable e1) {}
                      
          try {
            poster.close();
          } catch(Throwable e1) {}
          
        }
        
      } else {
        // CLIENT SIDE: Push
        
        if(DEBUG) System.out.println("["+"FDHTTP "+e+"] "+name+" setting up outputstream to push to");
        
        // Pusher: the POST declares STREAM_LEN as its length and takes its body from the shared
        // CLIENT_PUSHING queue that sendPacketTo fills; the call lasts as long as that stream
        // does.
        poster.doPost(e.url, bout.toByteArray(), STREAM_LEN,
          getBufferToServer(CLIENT_PUSHING, true));
      }
    } catch(IOException x) {
      // A normal end of a connection; the method returns quietly, so the poller counts it as a
      // success and reconnects.
      if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] "+name+" request terminated - "+x);
      
    } catch(Throwable x) {
      if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] "+name+" request terminated - "+x);
      if(VERBOSE_OPS) x.printStackTrace();
      
    } finally {
      try {
        poster.close();
      } catch(Throwable e1) {}
    }
  }
  
  /**
   * Maps a node string to the client address of its last request; filled by processHttpRequest.
   */
  Cache fromAddresses = new Cache("HttpTransport", 1000);

  /**
   * Thread that keeps reissuing one kind of request, pushing or pulling, to a single endpoint
   * until the transport dies or too many attempts fail.
   */
  class Poller extends Thread
  {
    HttpEndpoint e;
    Node target;
    Node orig;
    byte[] empty = new byte[0];
    boolean pusher;
    String type;
    
    public Poller(HttpEndpoint e, Node target, boolean pusher)
    {
      type = pusher ? "Pusher" : "Puller";
      setName("HttpTransport_"+type+"_"+e);
      this.e = e;
      this.target = target;
      this.orig = target;
      
      this.pusher = pusher;
      
      // Daemon threads never keep the JVM alive.
      setPriority(Thread.MAX_PRIORITY);
      setDaemon(true);
      
      if(VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+type+" created for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
    }
    
    public void run()
    {
      // Count of consecutive failed attempts; reset after any exchange that returns normally.
      int errors = 0;
      
      String name = "Puller";
      if(pusher) name = "Pusher";
      
      SocketRestrictor sres = new SocketRestrictor();
      // Resetting lastData on start gives a new poller a full reconnect window before the stale
      // check can kill the transport.
      lastData = SafeClock.currentTimeMillis();
      
      long since = SafeClock.currentTimeMillis();
      
      // Incremented before each attempt, so it is 2 on the first one.
      int REQ = 1;
      // The first 60 seconds count as the initial connect period.
      long initialConnectTimeout = SafeClock.currentTimeMillis() + 60000;
      
      try
      {
        while(true) {
          if(dead) return;
          try {
            
            REQ++;
            
            if(DEBUG_SIMULATE_POLLER_QUITS) 
            {
              if(SafeClock.currentTimeMillis()-since > 20000) {
                System.out.println("["+"FDHTTP "+e+"] Debug: Simulating "+name+" QUIT");
                
                since = SafeClock.currentTimeMillis();
                return;
              }
            }
            
            // Outside the testing length, the SocketRestrictor can tell the thread to quit, which
            // ends it without marking the transport dead.
            if(STREAM_LEN!=STREAM_LEN_TESTING) {
              if(sres.requestCreateOrQuit("FDHTTP "+e)) {
                System.out.println("["+"FDHTTP "+e+"] "+name+" quit for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
                return;
              }
            }
            
            if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] "+name+" attempting request "+REQ+" (" + ((SafeClock.currentTimeMillis()-lastData)/1000) + "s since data)");
            
            if(pusher) {
              // The pusher passes no queue; makeHttpRequest fetches the CLIENT_PUSHING queue
              // itself.
              FullDuplexHttpTransport.this.makeHttpRequest(null, e, null, target, false);
            } else {
              FullDuplexHttpTransport.this.makeHttpRequest(null, e, getBufferFromServer(CLIENT_PULLING, true), target, true);
            }
            
            errors = 0;
            
          } catch(Throwable t) {
            if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] Break (" + t + ") will reconnect");
            
            t.printStackTrace();
            
            if(VERBOSE) t.printStackTrace();
            
            // Backoff trace: the first failure sleeps 1 s and the tenth 10 s, about 55 s in all,
            // and the eleventh consecutive failure returns here without calling die.
            if(errors>=10) {
              if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] "+name+" quit established connection for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
              
              return;
            }
            errors++;
            
            try {
              if(VERBOSE) System.out.println("["+"FDHTTP "+e+"] "+name+" sleeping for "+errors+"secs");
              Thread.sleep(errors*1000);
            } catch(Exception e) {};
            
          }
          
          // Within the initial connect period, give up after three requests
          if(SafeClock.currentTimeMillis()<initialConnectTimeout) {
            // REQ counts from 2, so within the first 60 seconds the loop stops after the third
            // request and the transport is killed; later requests never hit this limit.
            if(REQ>3) break;
          }
        }
        
        if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] "+name+" quit initial connect for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
        // Reached only through the break above.
        die("FDHTTP "+e+" quit initial connect for "+target);
        return;
      } catch(Throwable t) {
        // Anything escaping the inner handling kills the whole transport.
        System.out.println("["+"FDHTTP "+e+"] [HttpTransport] Died due to "+name+" quits");
        die("FDHTTP "+e+" "+name+" died unexpectedly - "+t);
      }
    }
  }
  
  /**
   * Server entry point for one connection. The header identifies the client and whether it pulls
   * or pushes, and the call handles that connection for its whole life.
   */
  @Override
  public void processHttpRequest(Socket sock, InputStream in, OutputStream out, boolean isSslConnection, InetAddress fromAddr) throws Exception
  {
    System.out.println("[FDHTTP "+fromAddr+"] Processing new HTTP request...");
    
    if(SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS) {
      if(!isSslConnection) throw new Exception("Refusing non-SSL session connections");
    }
  
    // Header strings use the non-UTF8 readers, matching writeString on the client; per-record
    // strings later use the UTF8 variants.
    String fromnode = DataUtils.readNString(in, 100000);
    String fetchnode = DataUtils.readNString(in, 10000);
    // Cached so getHumanReadableTransportIdentifierFor can report this client's address.
    fromAddresses.addToCache(fromnode, fromAddr);
    
    // Binding the client to the server sentinel makes replies to it take the queueing path in
    // sendPacketTo.
    mynode.setRemoteNodeAddress(new Node(fromnode), server, this);
    
    boolean puller = DataUtils.readBoolean(in);
    
    if(puller) {
      System.out.println("["+"FDHTTP "+fromAddr+"] Server got connection to puller for "+fromnode+" / "+fetchnode);
      
      // Links the sender's queue with its fetch node's queue, so packets for either node reach
      // this response stream.
      equaliseBuffer(fromnode, fetchnode, true);
      final BlockingObjectInputStream buffer = getBufferToClient(fromnode, true);
      buffer.setOwner(Thread.currentThread());
      
      System.out.println("["+"FDHTTP "+fromAddr+"] Puller for "+fromnode+" set up OK");
      
      try
      {
        // With the switch on, the queue hands each packet to a handler and this method returns at
        // once, leaving the streams open for that handler; otherwise this thread blocks, writing
        // packets until the connection fails.
        if(Switches.SH_2092_useNioHandlerForFDHTTP)
        {
          
          final String packetsNode = fromnode;
          final String packetsFetch = fetchnode;
          final InputStream packetsIn = in;
          final OutputStream packetsOut = out;
        
          buffer.setBlockingObjectHandler(new BlockingObjectHandler() {
          
            boolean first = true;
          
            boolean closed = false;
            
            @Override
            public void processBlockingObject(Object o) {
              // After a write failure the streams are closed and every later packet for this queue
              // is discarded.
              if(closed) return;
              DestinedPacket dp = (DestinedPacket)o;
        
              if(DEBUG||first) System.out.println("["+"FDHTTP "+fromAddr+"] SEND server dumping packet into stream "+dp.getData().length);
        
              if(VERSBOSE_ENTRY_EXIT||first) System.out.println("["+"FDHTTP "+fromAddr+"] writing packet "+dp.getData().length+" from "+dp.getNode()+" to "+packetsNode+"/"+packetsFetch);
          
              try {
          
                // Same record layout that the client's pull loop reads: sender UID, then the
                // packet bytes.
                DataUtils.writeStringUTF8(packetsOut, dp.getNode().getUID());
                DataUtils.writeBytes(packetsOut, dp.getData());
                packetsOut.flush();
                
              } catch(IOException x) {
                try{
                  packetsIn.close();
                }catch(Exception e){}
                try {
                  packetsOut.close();
                } catch(Exception e) {}
                
                if(Switches.SH_xxxx_fdhttpNoFullTraceOnClose) System.out.println("["+"FDHTTP "+fromAddr+"] HTTP connection ended - "+x);
                else x.printStackTrace();
                
                closed = true;
              }
              
              if(first) System.out.println("["+"FDHTTP "+fromAddr+"] Packet sent to "+packetsNode);
              
              first = false;
            }
            
          });
          
          return;
        }
        else
        {
          boolean first = true;
          while(true) {
            if(DEBUG||first) System.out.println("["+"FDHTTP "+fromAddr+"] Server waiting for packet on "+buffer+"...");
            // Blocks until a packet is queued or reading from the queue throws.
            DestinedPacket dp = (DestinedPacket)buffer.next();
            if(DEBUG||first) System.out.println("["+"FDHTTP "+fromAddr+"] SEND server dumping packet into stream "+dp.getData().length);
            if(VERSBOSE_ENTRY_EXIT||first) System.out.println("["+"FDHTTP "+fromAddr+"] writing packet "+dp.getData().length+" from "+dp.getNode()+" to "+fromnode+"/"+fetchnode);
          
            DataUtils.writeStringUTF8(out, dp.getNode().getUID());
            DataUtils.writeBytes(out, dp.getData());
            out.flush();
            
            if(first) System.out.println("["+"FDHTTP "+fromAddr+"] Packet sent to "+fromnode);
            
            first = false;
          }
        }
      }
      catch(Exception x)
      {
        // Any failure, from the queue or the socket, closes both streams and is reported to the
        // caller as a generic exception.
        try{
          in.close();
        }catch(Exception e){}
        try{
          out.close();
        }catch(Exception e){}
        
        if(Switches.SH_xxxx_fdhttpNoFullTraceOnClose) System.out.println("["+"FDHTTP "+fromAddr+"] HTTP connection ended - "+x);
        else x.printStackTrace();
        throw new Exception("["+"FDHTTP "+fromAddr+"] HTTP connection ended");
      }
    }

    else {
      System.out.println("["+"FDHTTP "+fromAddr+"] Server got connection to pusher for "+fromnode);
      
      try
      {
        // First-record logging happens only when DEBUG_FIRST_CONTACT is set.
        boolean first = DEBUG_FIRST_CONTACT;
        while(true) {
          // With the switch on, the socket is handed to the shared close map with
          // DEFAULT_ERROR_TIMEOUT before every record.
          if(Switches.SH_XXXX_fdhttp_read_timeout)
            closemap.closeSocketIfNoUpdate(sock,NodeLink.DEFAULT_ERROR_TIMEOUT);

          // Each record repeats the node strings, so the cached address and the route are
          // refreshed for every packet.
          fromnode = DataUtils.readNStringUTF8(in, 100000);
          fetchnode = DataUtils.readNStringUTF8(in, 10000);
          fromAddresses.addToCache(fromnode, fromAddr);
          mynode.setRemoteNodeAddress(new Node(fromnode), server, this);
          
          byte[] packet = DataUtils.readNBytes(in, 10000000);
          if(DEBUG||first) System.out.println("["+"FDHTTP "+fromAddr+"] RECEIVE server got len "+packet.length);
          if(DEBUG||first) System.out.println("["+"FDHTTP "+fromAddr+"] RECEIVE server got "+packet);
          
          // An empty packet signals a clean end; the IOException thrown here is caught below, and
          // the method returns normally.
          if(packet.length==0) {
            if(DEBUG||first) System.out.println("["+"FDHTTP "+fromAddr+"] Packet empty, HTTP connection ended");
            throw new IOException("["+"FDHTTP "+fromAddr+"] HTTP connection ended");
          }
          
          if(!dropAll) {
            if(areForwarding()) {
              if(VERSBOSE_ENTRY_EXIT||first) System.out.println("["+"FDHTTP "+fromAddr+"] forwarding packet "+packet.length+" from "+fromnode);
              fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, packet, false);
            } else {
              if(VERSBOSE_ENTRY_EXIT||first) System.out.println("["+"FDHTTP "+fromAddr+"] processing packet "+packet.length+" from "+fromnode);
              // Delivered with the sender's node string from this record.
              mynode.processPacket(packet, fromnode);
            }
          }
          if(first) System.out.println("["+"FDHTTP "+fromAddr+"] Packet read from "+fromnode);
          first = false;
        }
      }
      catch(IOException e) {
      }
      
      return;
    }
  }
  
  @Override
  public boolean isStreamProcessor()
  {
    return true;
  }
  
  @Override
  public byte[] processHttpRequest(byte[] incoming, boolean isSslConnection, InetAddress fromAddr) throws Exception
  {
    throw new Exception("Unsupported HTTP processing method");
  }
  
  public Object getLockObject()
  {
    return null;
  }

  @Override
  public int getStreamContentLength() {
    // Content length for streamed requests, the same randomised value that pushers declare.
    return STREAM_LEN;
  }
  
  /**
   * Set only when makeHttpRequest receives a non-null sender.
   */
  private Node lastSentFrom;

  @Override
  public void cleanupAllConnections() throws Exception
  {
    System.out.println("["+"FDHTTP] Cleaning up all connections");
    
    // Killing first makes pollers stop at their next check and closes every queue, so blocked
    // readers wake.
    die("FDHTTP asked to clean up all connections (NL shutdown)");
    
    Object[] arrays;
    // The poller arrays are copied under the lock and joined outside it, so joining never holds
    // pollers_LOCK.
    synchronized(pollers_LOCK)
    {
      System.out.println("["+"FDHTTP] Trying to shut down threads");
      
      arrays = pollers.values().toArray();
    }
    for(int i=0; i<arrays.length; i++) {
      Poller[] tmp = (Poller[])arrays[i];
      // Each join waits up to DEFAULT_ERROR_TIMEOUT, so the total wait can be that value times the
      // number of threads.
      for(int k=0; k<tmp.length; k++)
          tmp[k].join(NodeLink.DEFAULT_ERROR_TIMEOUT);
      
      System.out.println("["+"FDHTTP] Joined "+(1+i)+" of "+arrays.length);
    }
  }
  
  @Override
  public void cleanupAllConnectionsTo(Node target) throws Exception
  {
    // The target is ignored: every connection is torn down, and since dead stays set the transport
    // cannot be reused.
    cleanupAllConnections();
  }
  
  @Override
  public void setMyNode(Node node, Endpoint e) {
    // The log shows the old node before the new one.
    if(VERBOSE_OPS) System.out.println("["+"FDHTTP "+e+"] My Node set to "+mynode+" from "+node);
    mynode = node;
  }
  
  public void addFetchTarget(Node node)
  {
    if(VERBOSE_OPS) System.out.println("["+"FDHTTP] Also fetching packets for node "+node);
    // From the next request on, this node's UID replaces the sender's as the fetch UID in headers
    // and pushed records.
    alsoFetch = node;
  }
  
  /**
   * When set, outgoing sends are discarded, and incoming packets are read but neither processed
   * nor forwarded.
   */
  boolean dropAll = false;
  /**
   * A non-null transport here switches incoming packets from the node to this transport.
   */
  Transport fwdTransport;
  Node fwdNode;
  Endpoint fwdEndpoint;
  
  @Override
  public void dropAllPackets()
  {
    dropAll = true;
  }
  
  @Override
  public void stopDroppingAllPackets()
  {
    dropAll = false;
  }

  @Override
  public void swapTargetsWith(Node myTarget, Transport fromTransport, Endpoint fromEndpoint, Node fromTarget) {
    
  }
  
  @Override
  public void forwardAllPacketsTo(Transport transport, Node target, Endpoint ep) throws Exception
  {
    fwdEndpoint = ep;
    fwdNode = target;
    fwdTransport = transport;
  }

  public boolean isProxiedConnection(Endpoint ep) {
    return false;
  }
  
  /**
   * Forwarding is on whenever a transport has been given, whatever the node and endpoint are.
   */
  public boolean areForwarding() {
    return fwdTransport != null;
  }
  
  @Override
  public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEp) {
    
  }
}
