/*
 * Measures how long a configured URL takes to connect and deliver its full body, polling at most
 * once every 60 seconds, and compares the total with a millisecond limit. setTriggerOn or
 * fromMessage sets the site, the limit and the direction. timePassed does the measurement, records
 * connect and read times for getContext and a reason for getReason, then sets the triggered state.
 * A failed check changes nothing and leaves the previous state in place. createCorollary produces
 * the opposite alert by cloning and inverting the over flag.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.TypedMap;

/**
 * Trigger which fires when a website response time is above or below the specified threshold.
 */
public class WebsiteResponseTimeThreshold extends Alert
{
    // -------------------------------------------------------------------------
    public static final Object ID = "WebsiteResponseTimeTrigger";

    // -------------------------------------------------------------------------
    @Override public boolean canCreateCorollary()
    {
        return true;
    }
    @Override public String getTypeNameKey()
    {
        return "ALERT_NET_WEBRT_NAME";
    }
    @Override public String getTypeDescKey()
    {
        return "ALERT_NET_WEBRT_DESC";
    }
    @Override public String getTypeIconKey()
    {
        return "images/svg/computing/network.svg,48";
    }
    @Override public String getTypeOverlayKey()
    {
        return "images/svg/general/clock-simple.svg,24";
    }
    @Override public String getDefaultName()
    {
        if (over)
        {
            // The limit is shown in seconds, so the default 5000 ms appears as "5.0s".
            return Language.get("ALERT_WEBRT_OVER", this.site, this.getResponseTimeSecs()+"s");
        }
        else
        {
            return Language.get("ALERT_WEBRT_UNDER", this.site, this.getResponseTimeSecs()+"s");
        }
    }
    private double getResponseTimeSecs()
    {
        // Divides by a double so sub-second limits keep their fraction, for example 1500 becomes
        // 1.5.
        return this.responseTimeMS / 1000d;
    }
    @Override public Alert createCorollary()
    {
    	// The clone differs only in direction, so one alert fires over the limit and its partner
    	// fires under it.
    	WebsiteResponseTimeThreshold clone = (WebsiteResponseTimeThreshold)cloneWithNewID();
    	
    	// invert the over/under flag
    	clone.over = !clone.over;
    	return clone;
    }
        
    // -------------------------------------------------------------------------
    // -------------------------------------------------------------------------
    // FIELDS
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Configuration
    // -------------------------------------------------------------------------
    String site = "";
    /**
     * Default limit of 5000 ms, firing when the response is slower.
     */
    long responseTimeMS = 5000;
    boolean over = true;
    /**
     * Elapsed milliseconds as text for getContext; null until the first successful connect and
     * read.
     */
    String connect;
    String read;
    String reason;
    
    // -------------------------------------------------------------------------
    public final static String KEY_CONNECT_MS  = "${CONTEXT_KEY_WEB_CONNECT_MS}"; 
    public final static String KEY_READ_MS     = "${CONTEXT_KEY_WEB_READ_MS}";    

    // -------------------------------------------------------------------------
    /**
     * Configures the web response time check.
     * 
     * @param site The address to check.
     * @param responseTimeMS Response time limit in milliseconds.
     * @param over Whether to trigger when the response time is over the limit (true)
     *                or when it is under the limit (false).
     */
	public void setTriggerOn(
        String site, 
        long responseTimeMS, 
        boolean over)
    {
        this.site = site;
        this.over = over;
        this.responseTimeMS = responseTimeMS;
    }
    
    // -------------------------------------------------------------------------
    public String getSite()
    {
        return this.site;
    }
    
    // -------------------------------------------------------------------------
    public long getResponseTimeMS()
    {
        return this.responseTimeMS;
    }
    
    // -------------------------------------------------------------------------
    public boolean getTriggerIfOver()
    {
        return this.over;
    }

    // -------------------------------------------------------------------------
    @Override public boolean isServerSideOnly()
    {
        return false;
    }

    // -------------------------------------------------------------------------
    @Override public void toMessage(Message m)
    {
        super.toMessage(m);
        m.append(this.site);
        // Appended in the order that fromMessage reads back: site, responseTimeMS, over.
        m.append(this.responseTimeMS);
        m.append(this.over);
    }

    // -------------------------------------------------------------------------
    @Override public void fromMessage(Message m)
    {
        super.fromMessage(m);
        this.site = m.getNextString();
        this.responseTimeMS = m.getNextLong();
        this.over = m.getNextBoolean();
    }
    
    // -------------------------------------------------------------------------
    @Override public String getReason()
    {
        return this.reason;
    }

    // -------------------------------------------------------------------------
    @Override public ArrayList<String> getContextKeys()
    {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(KEY_CONNECT_MS);
        keys.add(KEY_READ_MS);
        return keys;
    }
    
    // -------------------------------------------------------------------------
    @Override public TypedMap getContext()
    {
        TypedMap map = new TypedMap();
        // Values may be null before any successful check.
        map.setString(KEY_CONNECT_MS,connect);
        map.setString(KEY_READ_MS,read);
        return map;
    }
    
    // -------------------------------------------------------------------------
    // LOGIC
    // -------------------------------------------------------------------------
    private long lastChecked = 0;
    
    // -------------------------------------------------------------------------
    @Override public void timePassed()
    {
        long  now = SafeClock.currentTimeMillis();
        // Stays 0 unless the measurement completes; it is only used after a successful check.
        long actualMs = 0;
        
        // don't poll too often
        if ((now-lastChecked) > 60000)
        {
            // Stamped before measuring, so a slow or failed check still waits the full 60000 ms
            // before the next one.
            lastChecked = now;
            if (CentralDebugging.ALERT_WEBSITE_RESPONSE)
                System.out.println("[WebsiteResponseThreshold] Checking now - more than 20s since last check.");
            
            boolean overlimit = false;
            
            // Any exception in this block returns from timePassed without touching reason or
            // triggered state, so the alert keeps its previous state until a later check succeeds.
            try
            {
                // startTime spans connect, full read and close, while ms is reused to time the
                // connect and read phases separately.
                long startTime = SafeClock.currentTimeMillis();
                long ms = SafeClock.currentTimeMillis();
                URL url = new URL(this.site);
                // Bounded by the poll interval so a stalled server cannot block later checks.
                URLConnection conn = url.openConnection();
                // Bounds each blocking phase at 60 seconds.
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                InputStream in = conn.getInputStream();
                // Connect time runs from URL creation until the input stream is open.
                ms = SafeClock.currentTimeMillis()-ms;
                connect = ms+"";
                try
                {
                    if (CentralDebugging.ALERT_WEBSITE_RESPONSE)
                        System.out.println("[WebsiteResponseThreshold] Connection made. Reading input stream.");
                    // draw down to force full retrieval
                    ms = SafeClock.currentTimeMillis();
                    // Bytes are read into a 50000-byte buffer and thrown away until end of stream;
                    // only the time to receive the whole body matters.
                    byte[] buf = new byte[50000];
                    while (in.read(buf) != -1);
                    ms = SafeClock.currentTimeMillis()-ms;
                    read = ms+"";
                }
                finally
                {
                    // Closes the stream even if reading throws; the exception then reaches the
                    // outer catch.
                    FileUtil.robustClose(in);
                }
                if (CentralDebugging.ALERT_WEBSITE_RESPONSE)
                    System.out.println("[WebsiteResponseThreshold] Connection closed - measured response time of "+(SafeClock.currentTimeMillis()-startTime));
                // Total time, for example a connect of 800 ms plus a read of 5400 ms gives about
                // 6200 ms, which exceeds a 5000 ms limit.
                actualMs = SafeClock.currentTimeMillis()-startTime;
                // A time exactly equal to the limit counts as not over.
                if (actualMs > this.responseTimeMS)
                {
                    if (CentralDebugging.ALERT_WEBSITE_RESPONSE)
                        System.out.println("[WebsiteResponseThreshold] Over limit of "+this.responseTimeMS);
                    overlimit = true;
                }
                else
                {
                    if (CentralDebugging.ALERT_WEBSITE_RESPONSE)
                        System.out.println("[WebsiteResponseThreshold] Under limit of "+this.responseTimeMS);
                }
            }
            catch (Exception x)
            {
            	// couldn't check. ignore.
            	return;
            }
            
            if (overlimit)
            {
                // The reason carries both numbers, for example "6200ms > 5000ms" after the
                // language key.
                this.reason = "${ALERT_WEB_RESPONSE_TIME} "+actualMs+"ms > "+this.responseTimeMS+"ms";
            }
            else
            {
                this.reason = "${ALERT_WEB_RESPONSE_TIME} "+actualMs+"ms < "+this.responseTimeMS+"ms";
            }
            
            // Fires when the result matches the direction: over the limit with over true, or
            // within it with over false.
            boolean state = false;
            if (overlimit && this.over) state = true;
            if (!overlimit && !this.over) state = true;
            this.updateTriggeredState(state);
        }
    }
}
