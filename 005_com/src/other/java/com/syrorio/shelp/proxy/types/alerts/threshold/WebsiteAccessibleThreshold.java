/*
 * Checks a configured URL at most once every 20 seconds and raises or clears this alert depending
 * on whether the fetch succeeded. timePassed opens the connection, relaxes host checking for HTTP
 * connections when asked, and times the connect. When validation text is set, it also times
 * reading the body and checks that the body contains the text. Each outcome sets the reason and
 * the connect and read timings that getContext reports. The success flag is then compared with
 * accessible to decide the triggered state, and toMessage and fromMessage must keep their fields
 * in the same order.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import valriza.message.Message;

import utils.files.FileUtil;
import utils.message.typedmap.TypedMap;
import utils.networking.URLUtil;
import utils.progtools.clock.TimingClock;
import utils.progtools.net.HttpsTrustManagerModifier;
import utils.stream.StreamUtils;

public class WebsiteAccessibleThreshold extends Alert
{
  public static final Object ID = "WebsiteAccessibleTrigger";

  String site = "";
  boolean accessible = true;
  String validateText = "";
  boolean ignoreSSLWarnings = false;
  /**
   * Elapsed milliseconds as strings for getContext; connect is set only when the stream opens and
   * read only when a body is read, so either may hold a value from an earlier check.
   */
  String connect,read;
  
  @Override
  public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
  {
    super.toMessage(m, serialisationMetadata);
    m.append(site);
    m.append(accessible);
    m.append(validateText);
    m.append(ignoreSSLWarnings);
  }

  @Override
  public void fromMessage(Message m)
  {
    super.fromMessage(m);
    site = m.getNextString();
    accessible = m.getNextBoolean();
    validateText = m.getNextString();
    // A message that ends after validateText still reads, leaving ignoreSSLWarnings at its current
    // value, which is false by default.
    if (m.hasNext())
      ignoreSSLWarnings = m.getNextBoolean();
  }
  
  /**
   * Null until the first check; every check path after that sets it: connect failure, read
   * failure, validation failure or success.
   */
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
    // lastChecked starts at 0, so the first call checks at once; with now 30000 and lastChecked
    // 5000, the gap of 25000 exceeds 20000 and a check runs.
    if (now - lastChecked > 20000)
    {
      lastChecked = now;
      if (CentralDebugging.ALERT_WEBSITE) System.out.println("[WebsiteThreshold] Checking now - more than 20s since last check.");
      // We've waited at least 20s since last check - time to check now

      boolean through = false;
      try 
      {
        if (CentralDebugging.ALERT_WEBSITE) System.out.println("[WebsiteThreshold] Connecting to "+site);
        long ms;
        InputStream in;
        try
        {
          ms = TimingClock.currentTimeMillis();

          URL url = new URL(site);
          URLConnection urlConnection = URLUtil.getURLConnection(url);
          // Host checking is relaxed only for HTTP(S) connections, and only when ignoreSSLWarnings
          // is set.
          if (urlConnection instanceof HttpURLConnection && ignoreSSLWarnings)
          {
            HttpsTrustManagerModifier.relaxHostChecking((HttpURLConnection) urlConnection);
          }
          in = urlConnection.getInputStream();
          // The connect time covers URL parsing, opening the connection and getting the input
          // stream.
          connect = ((TimingClock.currentTimeMillis() - ms)+"");
        }
        catch (Exception x)
        {
          // The reason is set before rethrowing, so the outer catch only has to leave through
          // false.
          reason = "${ALERT_WEB_CONNECT_FAILED} "+x;
          throw x;
        }

        try // close the stream, whatever happens
        {
          if (CentralDebugging.ALERT_WEBSITE) System.out.println("[WebsiteThreshold] Connection successful");
  
          // Without validation text the body is never read, and opening the stream alone counts as
          // accessible.
          if (validateText!=null && validateText.length()>0)
          {
            if (CentralDebugging.ALERT_WEBSITE) System.out.println("[WebsiteThreshold] Checking validation text");
            String content;
            ms = TimingClock.currentTimeMillis();
            // The whole body is read into a string before matching, so the read time covers the
            // full download.
            content = StreamUtils.readAllAsStringISO88951(in);
            read = (TimingClock.currentTimeMillis() - ms)+"";
  
            if (content.contains(validateText)==false)
            {
              if (CentralDebugging.ALERT_WEBSITE) System.out.println("[WebsiteThreshold] Validation text NOT found");
              reason = "${ALERT_WEB_VERIFY_FAILED}";
              // This has its own type so the inner catch passes it straight on and the outer catch
              // swallows it without overwriting the reason; through stays false.
              throw new ValidationFailedException("Validation content not found");
            }
            else
            {
              reason = "${ALERT_WEB_TEXT_OK}";
              if (CentralDebugging.ALERT_WEBSITE) System.out.println("[WebsiteThreshold] Validation text found");
            }
          }
          else
          {
            reason = "${ALERT_WEB_NOTEXT_OK}";
          }
        }
        catch (ValidationFailedException x) { throw x; }
        catch (Exception x)
        {
          // A read failure clears the read time, so getContext doesn't report a time for a read
          // that didn't finish.
          read = null;
          reason = "${ALERT_WEB_READ_FAILED} "+x;
          throw x;
        }
        finally
        {
          // Runs on success and on every failure path, so the stream is always closed before
          // through is set.
          FileUtil.robustClose(in);
        }
        // Reached only when the connect and any validation both succeeded.
        through = true;
      }
      catch (ValidationFailedException x) { }
      catch (Exception x)
      {
        if (CentralDebugging.ALERT_WEBSITE)
        {
          System.out.println("[WebsiteThreshold] Connection failed");
          x.printStackTrace();
        }
      }

      // there is a failure if we're ok, and should be not-ok or we're not ok, and shouldn't be not-ok!
      boolean state = false; 
      // The state is true when the outcome matches accessible: with accessible true a successful
      // fetch triggers, and with accessible false a failed fetch triggers.
      if (through==true && accessible==true)  { state = true; }
      if (through==false && accessible==false) { state = true; }
      updateTriggeredState(state);
    }
  }
  
  /**
   * Marks missing validation text so that the catch chain can tell it apart from I/O errors.
   */
  class ValidationFailedException extends Exception
  {
    public ValidationFailedException(String message) { super(message); }
  }
}
