/*
 * Measures how long a configured URL takes to connect and download, at most once a minute, and
 * raises or clears this alert by comparing the total time with responseTimeMS. The connect and
 * read times are kept as strings for getContext. The reason states the measured time against the
 * limit. over chooses whether going over the limit or staying within it triggers.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import java.io.InputStream;
import java.net.URL;

import valriza.message.Message;

import utils.files.FileUtil;
import utils.message.typedmap.TypedMap;
import utils.networking.URLUtil;
import utils.progtools.clock.TimingClock;

public class WebsiteResponseTimeThreshold extends Alert
{
  public static final Object ID = "WebsiteResponseTimeTrigger";

  String site = "";
  /**
   * Limit in milliseconds, compared with the total time for connecting, downloading and closing;
   * the default is 5000.
   */
  long responseTimeMS = 5000;
  boolean over = true;
  
  String connect,read;
  
  @Override
  public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
  {
    super.toMessage(m, serialisationMetadata);
    m.append(site);
    m.append(responseTimeMS);
    m.append(over);
  }

  @Override
  public void fromMessage(Message m)
  {
    super.fromMessage(m);
    site = m.getNextString();
    responseTimeMS = m.getNextLong();
    over = m.getNextBoolean();
  }
  
  String reason;
  
  @Override
  public String getReason() { return reason; } 
  
  @Override
  public TypedMap getContext()
  {
    TypedMap map = new TypedMap();
    map.setString("${CONTEXT_KEY_WEB_CONNECT_MS}",connect);
    map.setString("${CONTEXT_KEY_WEB_READ_MS}",read);
    return map;
  }

  private long lastChecked = 0;
  
  @Override
  public void timePassed()
  {
    long now  = TimingClock.currentTimeMillis();
    long actualMs = 0;
    // 1*60*1000 = 60000 ms between checks; lastChecked starts at 0, so the first call checks at
    // once.
    if (now - lastChecked > (1*60*1000))
    {
      lastChecked = now;
      if (CentralDebugging.ALERT_WEBSITE_RESPONSE) System.out.println("[WebsiteResponseThreshold] Checking now - more than 20s since last check.");
      // We've waited at least 60s since last check - time to check now

      boolean overlimit = false;

      long ms;
      try 
      {
        // startMs marks the start of the whole measurement, while ms is reused for each phase.
        long startMs = TimingClock.currentTimeMillis();
        ms = TimingClock.currentTimeMillis();

        URL url = new URL(site);
        InputStream in;
        in = URLUtil.openStream(url);
        ms = TimingClock.currentTimeMillis() - ms;
        connect = ms+"";

        try
        {
          if (CentralDebugging.ALERT_WEBSITE_RESPONSE) System.out.println("[WebsiteResponseThreshold] Connection made. Reading input stream.");
          // now download the page
          ms = TimingClock.currentTimeMillis();

          byte[] buf = new byte[50000];
          // Each chunk is read into the 50000-byte buffer and dropped; only the time to reach the
          // end of the stream matters.
          while (in.read(buf)!=-1)
          { // read in the file until we get the end of the stream
          }
          ms = TimingClock.currentTimeMillis() - ms;
          read = ms+"";
        }
        finally // close the stream, whatever happens
        {
          FileUtil.robustClose(in);
        }
        if (CentralDebugging.ALERT_WEBSITE_RESPONSE) System.out.println("[WebsiteResponseThreshold] Connection closed - measured response time of "+(TimingClock.currentTimeMillis() - startMs));
        // The total also includes closing the stream, so it can exceed connect plus read; 1200 ms
        // connect and 4100 ms read gives at least 5300 ms, which is over the default 5000.
        actualMs = (TimingClock.currentTimeMillis() - startMs);
        // the true time taken to read in the page
        if (actualMs > responseTimeMS)
        {
          if (CentralDebugging.ALERT_WEBSITE_RESPONSE) System.out.println("[WebsiteResponseThreshold] Over limit of "+(responseTimeMS));
          overlimit = true;
        } 
        else 
        {
          if (CentralDebugging.ALERT_WEBSITE_RESPONSE) System.out.println("[WebsiteResponseThreshold] Under limit of "+(responseTimeMS));
        }
      }
      catch (Exception x)
      {
        // Any failure, such as a bad URL or a read error, ends the check without changing the
        // reason or the triggered state; lastChecked is already updated, so the next try waits
        // another minute.
        return;
      }

     // An actualMs equal to the limit falls into the else branch and is shown with '<'.
     if (overlimit) reason = "${ALERT_WEB_RESPONSE_TIME} "+ actualMs+"ms > "+responseTimeMS+"ms";
     else reason = "${ALERT_WEB_RESPONSE_TIME} "+ actualMs+"ms < "+responseTimeMS+"ms";

      // there is a failure if we're ok, and should be not-ok or we're not ok, and shouldn't be not-ok!
      boolean state = false; 
      // The state is true when overlimit matches over: with over true, 5300 ms against 5000 ms
      // triggers; with over false, responses within the limit trigger.
      if (overlimit==true && over==true)  { state = true; }
      if (overlimit==false && over==false) { state = true; }
      updateTriggeredState(state);
    }
  }
}
