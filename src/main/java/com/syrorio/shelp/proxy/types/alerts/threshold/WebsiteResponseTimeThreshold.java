/*
 * Times a full download of a web page and sets the alert's triggered state by whether it took
 * longer than a limit. At most once per 60 seconds of SafeClock time, timePassed opens the URL
 * with 60-second connect and read timeouts. It reads the body to the end and compares the elapsed
 * time with responseTimeMS. The state is true when the over-limit result matches the over flag,
 * and the corollary flips that flag.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import valriza.message.Message;

public class WebsiteResponseTimeThreshold extends Alert {

     public static final Object ID = "WebsiteResponseTimeTrigger";
            
     @Override
     public boolean canCreateCorollary() {
         return true;
     }

     @Override
     public String getTypeNameKey() {
        return "ALERT_NET_WEBRT_NAME";
     }

     @Override
     public String getTypeDescKey() {
         return "ALERT_NET_WEBRT_DESC";
     }

     @Override
     public String getTypeIconKey() {
         return "images/svg/computing/network.svg,48";
     }

     @Override
     public String getTypeOverlayKey() {
         return "images/svg/general/clock-simple.svg,24";
         
     }

     @Override
     public String getDefaultName() {
        if (over)
            return Language.get("ALERT_WEBRT_OVER",site,getResponseTimeSecs()+"s");
        else
            return Language.get("ALERT_WEBRT_UNDER",site,getResponseTimeSecs()+"s");
     }

     private double getResponseTimeSecs() {
         // Used only for the display name; for example, 5000 ms shows as 5.0s.
         return ((double)this.responseTimeMS) / 1000;
     }
     
     @Override
     public Alert createCorollary() {
         WebsiteResponseTimeThreshold clone = (WebsiteResponseTimeThreshold)this.cloneWithNewID();
         clone.over = !clone.over;
         return clone;
     }
     
     String site = "http://www.example.com";
     /**
      * Limit in milliseconds. The elapsed time must be strictly greater than this to count as
      * over.
      */
     long responseTimeMS = 5000;
     boolean over = true;

     public void setTriggerOn(String site, long responseTime, boolean over) {
         this.site = site;
         this.over = over;
         responseTimeMS = responseTime;
     }
     public String getSite() { return site; }
     public long getResponseTimeMS() { return responseTimeMS; }
     public boolean getTriggerIfOver() { return over; }
    
     @Override
     public boolean isServerSideOnly() {
         return false;
     }
     
     @Override
     public void toMessage(Message m) {
         super.toMessage(m);
         m.append(site);
         m.append(responseTimeMS);
         m.append(over);
         
     }
     
     @Override
     public void fromMessage(Message m) {
         super.fromMessage(m);
         site = m.getNextString();
         // Read order matches toMessage: site, the limit as a long, then the over flag.
         responseTimeMS = m.getNextLong();
         over = m.getNextBoolean();

     }
     
     long lastChecked = 0;
     
    @Override
    public void timePassed() {
        final long now = SafeClock.currentTimeMillis();
        if ((now - lastChecked) > 60000L) { //dont really need to examine that often
            
            this.lastChecked = now;
            
            boolean overlimit=false;
            try {
                // Taken before URL parsing and connecting, so connection setup counts toward the
                // measured time.
                final long startMillis = SafeClock.currentTimeMillis();
                URL url = new URL(site);
                // Bounded by the poll interval so a stalled server cannot block later checks.
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[50000];
                // The body is read to the end and thrown away, since only the total transfer time
                // matters.
                while (in.read(buf) != -1) {
                    
                }
                in.close();

                final long diff = SafeClock.currentTimeMillis() - startMillis;
                if (diff > responseTimeMS) {
                    overlimit = true;
                }
            } catch (Exception x) {
                // Any failure, timeouts included, returns without touching the triggered state, so
                // an unreachable site neither sets nor clears either alert of the pair.
                // lastChecked is already updated, so the next attempt waits another minute.
                return;
            }

            //state = true when the measured time is over the limit and we trigger on over, or under and we trigger on under
            boolean state = false;
            // For example, with a 5000 ms limit, a 7200 ms fetch and over true gives true, while
            // the corollary with over false gets false.
            if (overlimit && this.over)
                state=true;
            if (!overlimit && !this.over)
                state=true;
            
            this.updateTriggeredState(state);
            
        }
    }

}
