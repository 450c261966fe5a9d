/*
 * An alert that periodically tries a TCP connection to a configured host and port, then sets its
 * triggered state by comparing the outcome with the expected accessibility. The host, port and
 * expected accessibility are serialised after the base alert fields, and toMessage and fromMessage
 * must keep the same order. timePassed runs the check at most once per 30 seconds. It records a
 * reason string and the connect time, which getReason and getContext return.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import java.net.InetSocketAddress;
import java.net.Socket;

import valriza.message.Message;

import utils.message.typedmap.TypedMap;
import utils.progtools.clock.TimingClock;

public class TcpAccessibleThreshold extends Alert
{
  public static final Object ID = "TcpAccessibleTrigger";

  String host = "";
  int port = 80;
  boolean accessible = true;
  String matched;
  
  @Override
  public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
  {
    super.toMessage(m, serialisationMetadata);
    m.append(host);
    m.append(port);
    // The read order in fromMessage must match this write order.
    m.append(accessible);
  }

  @Override
  public void fromMessage(Message m)
  {
    super.fromMessage(m);
    host = m.getNextString();
    port = m.getNextInt();
    accessible = m.getNextBoolean();
  }

  String reason;
  
  @Override
  public String getReason() { return reason; } 
  
  @Override
  public TypedMap getContext()
  {
    TypedMap map = new TypedMap();
    map.setString("${CONTEXT_KEY_TCP_CONNECT_MS}", matched);
    return map;
  }

  long lastChecked = 0;
  
  @Override
  public void timePassed()
  {
    long now  = TimingClock.currentTimeMillis();
    // With lastChecked at 0, the first call checks unless the clock reads 30000 ms or less; calls
    // within 30000 ms of the last check do nothing.
    if (now - lastChecked > 30000)
    {
      lastChecked = now;

      long ms = System.currentTimeMillis();
      // We've waited at least 30s since last check - time to check now

      boolean through = false;
      try 
      {
        Socket s = new Socket();
        // The socket is closed whether or not connect succeeds; a refusal or a 30000 ms timeout
        // throws and skips setting through.
        try { s.connect(new InetSocketAddress(host,port), 30000); }
        finally { s.close(); }
        through = true;
        // ms becomes elapsed time, e.g. a start of 1000 and an end of 1042 give 42.
        ms = System.currentTimeMillis() - ms;
        reason = "${TCP_CONNECT_OK} ("+host+":"+port+" "+ms+" ms)";
        matched = ms+"";
        if (CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] "+getName()+" ("+accessible+") connected OK to "+host+":"+port+" ("+through+")");
      } 
      catch (Exception x)
      {
        reason = "${TCP_CONNECT_FAILED} ("+host+":"+port+" "+x+")";
        // On failure getContext then stores null under the connect-time key.
        matched = null;
      }

      // there is a failure if we're ok, and should be not-ok or we're not ok, and shouldn't be not-ok!
      boolean state = false; 
      if (through==true && accessible==true)  { state = true; if (CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] "+getName()+" state is triggered (1)");}
      if (through==false && accessible==false) { state = true; if (CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] "+getName()+" state is triggered (2)");}
      if (state==false && CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] "+getName()+" state is reset");
      // state is true only when the outcome equals accessible: connected while accessible is true,
      // or failed while accessible is false.
      updateTriggeredState(state);
    }
  }
}
