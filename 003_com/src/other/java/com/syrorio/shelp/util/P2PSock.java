/*
 * Sets up one direct TCP connection between two peers by racing a local listener against outgoing
 * attempts to every address the remote side advertised, then layers multiplexed, optionally
 * encrypted streams on it. listenOn binds a port and starts an Incoming thread, and connect starts
 * one Outgoing thread per remote host and waits on connect_NOTIFY. Every socket either thread gets
 * goes through setSock. There both ends swap IDs ("straws"), and the end holding the larger one
 * keeps a single socket and tells the peer with a boolean. After that the caller picks exactly one
 * of multiplexSock, secureAndMonitor or a switchTo method. These build xin/xout over the raw
 * socket or over a NodeLink reopened on the same host and port.
 */
package com.syrorio.shelp.util;

import bcutil.BCUMTInputStream;
import bcutil.BCUMTOutputStream;
import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import dortanix.jwutils.JWWindowsOS;

import utils.message.Message;
import utils.multiplex.FastMxInputStream;
import utils.multiplex.FastMxOutputStream;
import utils.osstats.ip.IpStats;
import utils.ostools.OS;
import utils.stream.StreamCloseDetector;
import utils.stream.StreamCloseListener;

public class P2PSock
    implements StreamCloseListener
{

  /**
   * Width of each port range, so the paired constants below sit right after their base; these are
   * mutable statics, so changing one at runtime does not move the derived ones.
   */
  public static int SCAN_LIMIT = 30;
  public static int PORT_RA_P2P = 15330;
  /**
   * With the defaults this is 15330 + 30 = 15360.
   */
  public static int PORT_TC_P2P = PORT_RA_P2P+SCAN_LIMIT;
  public static int PORT_TSES_P2P = 15330;
  public static int PORT_CSES_P2P = PORT_TSES_P2P+SCAN_LIMIT;

  /**
   * Returns only the IP part of each local adapter entry as a Message, trying the native Windows
   * adapter query first and the Java-side IpStats list otherwise.
   */
  public static Message getMyHostsList()
  {
    String pairs[] = null;
    if (OS.isWindows())
    {
      try
      {
        JWWindowsOS.NetworkAdapterInfo nai[] = JWWindowsOS.getWindowsInstance().getNetworkInfo();
        if (nai != null)
        {
          pairs = new String[nai.length];

          int j = 0;
          // given the Ip/MAC/Description tuples, order the result so the virtual ones come last
          // this is because when more than one IP is present, it is preferable to try the real ones first
          // Pick the real ones first
          for(int i=0; i<pairs.length; i++)
          {
            // An adapter with no description counts as real. Each adapter lands in exactly one of
            // the two loops, so j ends at nai.length and no slot stays null.
            if (nai[i].description == null || 
                !(nai[i].description.toLowerCase().contains("virtual") || 
                  nai[i].description.toLowerCase().contains("vmware")))
              pairs[j++] = nai[i].ipAddress+"/"+nai[i].macAddress+"/"+nai[i].description;
          }
          
          // Now, pick the virtual ones
          for(int i=0; i<pairs.length; i++)
          {
            if (nai[i].description != null &&
               (nai[i].description.toLowerCase().contains("virtual") || 
                nai[i].description.toLowerCase().contains("vmware")))
              pairs[j++] = nai[i].ipAddress+"/"+nai[i].macAddress+"/"+nai[i].description;
          }
        }
      } 
      catch (Throwable t)
      {
        // Any Throwable, including a missing native library, drops the partial result so the Java
        // fallback runs.
        System.out.println("[MonitoringMessage] Unable to use native API query for network stats");
        pairs = null;
      }
    }

    // In case native didnt work, fall back to the java method
    if (pairs == null)
    {
      try
      {
        pairs = IpStats.getIpMacPairs();
      } catch (Throwable x)
      {
      }
    }

    // Nothing found, use an empty array
    if (pairs == null)
      pairs = new String[]
      {
      };

    // Sorting compares the whole "ip/mac/description" strings, so the returned order is the string
    // order of the entries.
    Arrays.sort(pairs);

    Message nets = new Message();
    for (String s : pairs)
    {
      int i = s.indexOf('/');
      if (i != -1)
      {
        s = s.substring(0, i);
        nets.append(s);
      }
    }
    return nets;
  }
  /**
   * Per instance and only gates the attempt/bind log lines; the straw and decision logs always
   * print.
   */
  private boolean VERBOSE = false;

  public P2PSock()
    throws IOException
  {
  }

  /**
   * Tries each port from portStart to portEnd inclusive and keeps the first that binds as ssock.
   * For example, listenOn(15330, 15359) with 15330 busy returns 15331. The Incoming thread then
   * accepts a single connection on it.
   */
  public int listenOn(int portStart, int portEnd)
    throws IOException
  {
    // Start listening for incoming connections

    for (int i = portStart; i <= portEnd; i ++)
    {
      try
      {
        ssock = new ServerSocket(i);
        Incoming in = new Incoming(i);
        in.start();
        return i;
      } catch (Exception x)
      {
        if (VERBOSE)
          System.out.println("[P2PSock] Unable to listen on "+i);
      }
    }
    throw new IOException("Unable to listen on specified ports "+portStart+" to "+portEnd);
  }

  /**
   * Returns at once if a socket was already chosen, for example by an incoming connection that
   * finished before this call.
   */
  public void connect(Message remoteHostList, int remotePort, long maxMs)
    throws IOException
  {
    // Try to establish an outgoing connection to any of the remote host and port given
    synchronized (connect_NOTIFY)
    {
      if (sock == null)
      {
        remoteHostList.resetIndex();
        while (remoteHostList.hasNext())
        {
          String remoteHost = remoteHostList.getNextString();
          // One thread per advertised address, so the first address that answers, and that the
          // decider keeps, wins.
          Outgoing out = new Outgoing(remoteHost, remotePort);
          out.start();
        }


        try
        {
          System.out.println("[P2PSock] Waiting for connection (max "+maxMs+")");
          // Holding connect_NOTIFY while starting threads matters: setSock's notifyAll needs the
          // same monitor, so it cannot fire until wait() has released it, and the wake-up is not
          // lost. A maxMs of 0 waits until notified.
          connect_NOTIFY.wait(maxMs);
          System.out.println("[P2PSock] Finished waiting");
        } catch (Exception x)
        {
          System.out.println("[P2PSock] Exception while waiting - "+x);
        }

      }
    }

    // Checked after the wait because a timeout and a successful notify both just return from
    // wait().
    if (sock == null)
      throw new IOException("Unable to connect direct");
  }

  public FastMxInputStream getSecureXin()
  {
    return xin;
  }

  public FastMxOutputStream getSecureXout()
  {
    return xout;
  }

  /**
   * Needs a socket already chosen by setSock. It closes the direct socket and listener, then
   * reopens the same path as a single-use NodeLink. The side that kept an outgoing socket connects
   * to the remote host and port. The other side accepts locally on the port it was listening on,
   * which Incoming passed as successPort; that is the same number the outgoing side dialled.
   */
  public void switchToBasicNL()
    throws Exception
  {
    try
    {
      sock.close();
    } catch (Exception x)
    {
    }
    try
    {
      ssock.close();
    } catch (Exception x)
    {
    }

    Node me = new Node();
    me.setSingleUse(true);

    if (successOutgoing)
    {
      TcpEndpoint ep = new TcpEndpoint(successHost, successPort);
      Node remote = new Node();
      me.setRemoteNodeAddress(remote, ep);
      // We need to start underway, outgoing
      Thread.sleep(200L);
      nodelink = new NodeLink(me, remote);
    } else
    {
      // This port was just freed by ssock.close() above, which is why the listener must be closed
      // before accepting here.
      TcpEndpoint ep = new TcpEndpoint("localhost", successPort);
      this.nltransport = (TcpTransport) me.acceptIncomingOn(ep);
      nodelink = new NodeLink(me);
      // Once the link dies, the listener stops accepting, so the port is not held after this
      // one-shot link ends.
      nodelink.addLinkStatusListener(new TransportClose(nltransport, ep));
    }

  }

  /**
   * Plain multiplexing straight over the chosen TCP socket, with no encryption layer.
   */
  public void multiplexSock()
    throws Exception
  {
    xin = new FastMxInputStream(new BufferedInputStream(sock.getInputStream()), "P2PSockPlain");
    xout = new FastMxOutputStream(new BufferedOutputStream(sock.getOutputStream()));
  }

  /**
   * Valid only after switchToBasicNL has set nodelink; otherwise nodelink is null and this throws.
   */
  public void multiplexNL()
    throws Exception
  {
    xin = new FastMxInputStream(new BufferedInputStream(nodelink.getInputStream()), "P2PSockPlainNL");
    xout = new FastMxOutputStream(new BufferedOutputStream(nodelink.getOutputStream()));
  }

  /**
   * True for private-range (e.g. 192.168.x.x), link-local, wildcard or loopback peers. Throws
   * NullPointerException if no socket has been chosen yet.
   */
  public boolean isLocal()
  {
    InetAddress ia = ((InetSocketAddress) sock.getRemoteSocketAddress()).getAddress();
    return ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isAnyLocalAddress() || ia.isLoopbackAddress();
  }

  /**
   * Same layering as switchToSecureNL but with the BCUMT stream classes between the NodeLink and
   * the multiplexer.
   */
  public void switchToSecureParallelNL(BCUtil bcu)
      throws Exception
  {
    switchToBasicNL();
    bcout = new BCUMTOutputStream(new BufferedOutputStream(nodelink.getOutputStream()), bcu);
    bcin = new BCUMTInputStream(new BufferedInputStream(nodelink.getInputStream()), bcu);

    xin = new FastMxInputStream(new BufferedInputStream(bcin), "P2PSockSecureNL");
    xout = new FastMxOutputStream(new BufferedOutputStream(bcout));
  }

  /**
   * Stack from the wire up: NodeLink streams, buffering, BCUtil encryption streams, buffering,
   * then the FastMx multiplexer that callers see.
   */
  public void switchToSecureNL(BCUtil bcu)
      throws Exception
  {
    switchToBasicNL();
    bcout = new BCUtilOutputStream(new BufferedOutputStream(nodelink.getOutputStream()), bcu);
    bcin = new BCUtilInputStream(new BufferedInputStream(nodelink.getInputStream()), bcu);

    xin = new FastMxInputStream(new BufferedInputStream(bcin), "P2PSockSecureNL");
    xout = new FastMxOutputStream(new BufferedOutputStream(bcout));
  }

  /**
   * Listener for the accepting side's NodeLink. Only linkDead acts, releasing the local accept on
   * ep.
   */
  private class TransportClose
    implements NodeLinkStatusListener
  {

    TcpTransport me;
    TcpEndpoint ep;

    public TransportClose(TcpTransport me, TcpEndpoint ep)
    {
      this.me = me;
      this.ep = ep;
    }

    public void linkDown(NodeLink link, Throwable reason)
    {
    }

    public void linkOK(NodeLink link)
    {
    }

    public void linkDead(NodeLink link, String reason)
    {
      // At this time the connection has been dropped
      // Unbind it
      try
      {
        System.out.println("[P2PSock] Shutting down NL listening on "+ep);
        me.stopAcceptingOn(ep);
      } catch (Exception x)
      {
        x.printStackTrace();
      }
    }
  }

  /**
   * Encrypts the raw TCP socket with BCUtil streams and multiplexes over them. Channel -31223 in
   * both directions goes to a StreamCloseDetector with a 180000 ms (180 s) argument and this
   * object as listener, so streamClosed can close the socket.
   */
  public void secureAndMonitor(BCUtil bcu)
    throws IOException
  {
    bcout = new BCUtilOutputStream(new BufferedOutputStream(sock.getOutputStream()), bcu);
    bcin = new BCUtilInputStream(new BufferedInputStream(sock.getInputStream()), bcu);

    xin = new FastMxInputStream(new BufferedInputStream(bcin), "P2PSockTCP");
    xout = new FastMxOutputStream(new BufferedOutputStream(bcout));

    // Monitor the secure streams, if they are closed raise a flag
    new StreamCloseDetector(xin.getInputStream((short) -31223, "P2PStreamMonitoring"), xout.getOutputStream((short) -31223), this, 180L *1000L);
  }

  /**
   * Index selects the multiplexed channel; xout stays null until a multiplex, secure or switchTo
   * method has run.
   */
  public OutputStream getSecureOutputStream(short index)
  {
    return xout.getOutputStream(index);
  }

  /**
   * Each channel's input gets a distinct name, e.g. index 5 gives "P2PSockInStream5".
   */
  public InputStream getSecureInputStream(short index)
  {
    return xin.getInputStream(index, "P2PSockInStream" + index);
  }

  /**
   * Closing the underlying socket ends every multiplexed channel built on it at once.
   */
  public void streamClosed(String reason)
  {
    try
    {
      System.out.println("[P2PSock] Stream close detected "+sock+" ("+reason+")");
      sock.close();
    } catch (Exception x)
    {
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("P2PSock ");
    if (nodelink != null)
      sb.append("NL ");
    sb.append(successHost).append(':');
    sb.append(successPort);

    return sb.toString();
  }

  public NodeLink getRawNL()
  {
    return nodelink;
  }

  public Socket getRawSocket()
  {
    return sock;
  }

  /**
   * Prints this machine's advertised addresses, one per line.
   */
  public static void main(String argv[])
  {
    
    Message m = getMyHostsList();
    while(m.hasNext())
      System.out.println(m.getNextString());
  }
  /**
   * This instance's ID for the tie-break in setSock, taken once from BCUtil.getNextAbsID.
   */
  long straw = BCUtil.getNextAbsID();
  FastMxInputStream xin;
  FastMxOutputStream xout;
  OutputStream bcout;
  InputStream bcin;
  /**
   * Monitor for connect's wait and setSock's notifyAll.
   */
  Object connect_NOTIFY = new Object();
  /**
   * Guards only the check-and-set of sock on the deciding side, so two threads cannot both claim
   * it.
   */
  Object setsock_LOCK = new Object();
  ServerSocket ssock;
  Socket sock;
  NodeLink nodelink;
  TcpTransport nltransport;
  /**
   * The success fields record which attempt won; switchToBasicNL and toString rely on them.
   */
  boolean successOutgoing;
  String successHost;
  int successPort;

  /**
   * Runs on every connected socket on both ends. Each side writes its straw and reads the peer's,
   * and only the larger straw decides. The decider keeps the first socket to reach the lock and
   * writes true; for every other socket it writes false. The non-decider blocks reading that
   * boolean and adopts the socket on true.
   */
  private void setSock(Socket sock, boolean outgoing, String host, int port)
  {
    try
    {
      sock.setSoTimeout(6000); // Must attempt to read something quickly otherwise we drop it!
    } catch (Exception x)
    {
    }

    try
    {
      boolean decider = false;

      // Attempt to determine which of the two endpoints
      // will decide to keep the socket

      // Exchange straws

      try
      {
        System.out.println("[P2PSock] Writing straw "+straw+" into "+host+":"+port);
        StreamUtils.writeLong(sock.getOutputStream(), straw);
        sock.getOutputStream().flush();
        System.out.println("[P2PSock] Waiting for remote straw from "+host+":"+port);
        // Example: local straw 7 and remote 5 make this side the decider, while the peer sees 5 >
        // 7 false and waits for the boolean. If the exchange throws, this side stays a
        // non-decider.
        long remoteStraw = StreamUtils.readLong(sock.getInputStream());
        System.out.println("[P2PSock] Got remote straw "+remoteStraw+" from "+host+":"+port);
        // If I have the longest straw, I will be the one to decide
        if (straw > remoteStraw)
          decider = true;
      } catch (IOException iox)
      {
      }

      boolean close = false;

      synchronized (setsock_LOCK)
      {
        // Do the sock set in a locked state to avoid both sides of the hypothesis
        // that one of them will be chosen from overwriting eachother.

        System.out.println("[P2PSock] Processing for "+host+":"+port+" has the lock (decider: "+decider+")");
        if (decider && this.sock == null)
        {
          // Decided to keep it
          System.out.println("[P2PSock] Chosen socket is "+host+":"+port);
          this.sock = sock;
        }
      }

      try
      {
        if (decider)
        {
          // Compared outside the lock: only the thread whose socket won the race above sees its
          // own socket here.
          if (this.sock == sock)
          {
            // Decided to to keep it
            sock.setTcpNoDelay(true);
            successOutgoing = outgoing;
            successHost = host;
            successPort = port;
            try
            {
              // Time to close the listening socket
              ssock.close();
            } catch (Exception x)
            {
            }

            // This true is what the non-decider's readBoolean is waiting for.
            StreamUtils.writeBoolean(sock.getOutputStream(), true);
            sock.getOutputStream().flush();
            System.out.println("[P2PSock] Decided to keep "+sock);

            synchronized (connect_NOTIFY)
            {
              // Wakes connect, which then sees sock set and returns normally.
              connect_NOTIFY.notifyAll();
            }
          } else
          {
            // Decided to close it
            System.out.println("[P2PSock] Decided to close "+sock);
            close = true;
          }
        } else
        {
          // I am willing to close it if the other side
          // has already decided to keep it

          // Ask
          close = !StreamUtils.readBoolean(sock.getInputStream());

          // A true from the decider means this socket is the chosen one, so this side records it
          // and stops listening.
          if (!close)
          {
            // Other side decided to keep it

            System.out.println("[P2PSock] Told to keep "+sock);
            if (this.sock != null)
              System.out.println("[P2PSock] WARNING sock exists!?");
            sock.setTcpNoDelay(true);
            this.sock = sock;
            successOutgoing = outgoing;
            successHost = host;
            successPort = port;
            try
            {
              // Time to close the listening socket
              ssock.close();
            } catch (Exception x)
            {
            }
            // I am done here

            synchronized (connect_NOTIFY)
            {
              connect_NOTIFY.notifyAll();
            }
          } else
          {
            System.out.println("[P2PSock] Told to close "+sock);
          }
        }
      } catch (IOException iox)
      {
        iox.printStackTrace();
      }

      // Writing false answers a peer blocked in readBoolean. The one-second sleep gives that byte
      // time to be sent before the socket closes.
      if (close)
      {
        // Close socket and exit
        try
        {
          // Try to close gracefully
          StreamUtils.writeBoolean(sock.getOutputStream(), false);
          sock.getOutputStream().flush();
          Thread.sleep(1000L);
        } catch (Exception x)
        {
        }
        try
        {
          sock.close();
        } catch (Exception x)
        {
        }
      }
    } finally
    {
      try
      {
        // The finally restores blocking reads with no timeout, so the 6 s handshake limit does not
        // apply to the streams built later.
        sock.setSoTimeout(0);
      } catch (Exception x)
      {
      }
    }
  }

  /**
   * Connect failures end the thread silently; only a socket that connects reaches setSock.
   */
  class Outgoing
    extends Thread
  {

    String ip;
    int port;

    public Outgoing(String ip, int port)
    {
      this.ip = ip;
      this.port = port;
    }

    public void run()
    {
      try
      {
        if (VERBOSE)
          System.out.println("[P2PSock] Attempting "+ip+":"+port);
        Socket sock = new Socket(ip, port);
        if (VERBOSE)
          System.out.println("[P2PSock] Got " + ip+":"+port);

        setSock(sock, true, ip, port);
      } catch (Exception x)
      {
      }
    }
  }

  /**
   * Accepts one connection only. Closing ssock elsewhere, once a socket is chosen, makes accept
   * throw and ends this thread.
   */
  class Incoming
    extends Thread
  {

    int port;

    public Incoming(int port)
    {
      this.port = port;
    }

    public void run()
    {
      try
      {
        if (VERBOSE)
          System.out.println("[P2PSock] Attempting "+port);
        try
        {
          Socket sock = ssock.accept();
          if (VERBOSE)
            System.out.println("[P2PSock] Got "+port);
          // Records "localhost" and the local listening port, which switchToBasicNL later reuses
          // for its accept.
          setSock(sock, false, "localhost", port);
        } catch (Exception x)
        {
          // terminate
        } finally
        {
          ssock.close();
        }
      } catch (Exception x)
      {
      }
    }
  }
}
