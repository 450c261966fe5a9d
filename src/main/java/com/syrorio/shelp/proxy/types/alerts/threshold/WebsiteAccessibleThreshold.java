/*
 * Checks whether a web page can be fetched and sets the alert's triggered state from the outcome.
 * timePassed acts at most once every 20 seconds of SafeClock time. It opens the URL and, when
 * validation text is set, also requires that text to appear in the body. A check counts as through
 * only when opening, the optional read and closing all succeed. The state is true when that
 * outcome matches the accessible flag, and the corollary flips that flag.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.InputStream;
import java.net.URL;

import valriza.message.Message;
import utils.networking.URLUtil;
import utils.stream.StreamUtils;

public class WebsiteAccessibleThreshold extends Alert {

     public static final Object ID = "WebsiteAccessibleTrigger";
            
     @Override
     public boolean canCreateCorollary() {
         return true;
     }

     @Override
     public String getTypeNameKey() {
        return "ALERT_NET_WEB_NAME";
     }

     @Override
     public String getTypeDescKey() {
         return "ALERT_NET_WEB_DESC";
     }

     @Override
     public String getTypeIconKey() {
         return "images/svg/computing/network.svg,48";
     }

     @Override
     public String getTypeOverlayKey() {
         return "images/svg/general/ok.svg,24";
     }

     @Override
     public String getDefaultName() {
        if (accessible)
            return Language.get("ALERT_WEB_ACCESSIBLE",site);
        else
            return Language.get("ALERT_WEB_NOTACCESSIBLE",site);
     }

     @Override
     public Alert createCorollary() {
         WebsiteAccessibleThreshold clone = (WebsiteAccessibleThreshold)this.cloneWithNewID();
         clone.accessible = !clone.accessible;
         return clone;
     }
     
     String site = "http://www.google.com";
     boolean accessible = true;
     /**
      * A null or empty value skips reading the body, so opening the stream alone is enough.
      */
     String validateText = "";
     public void setTriggerOn(String site, boolean isAccessible,String validateText) {
         this.site = site;
         this.accessible = isAccessible;
         this.validateText = validateText;
     }
     public String getSite() { return site; }
     public String getValidationText() { return validateText; }
     public boolean getTriggerIfAccessible() { return accessible; }
    
     @Override
     public boolean isServerSideOnly() {
         return false;
     }
     
     @Override
     public void toMessage(Message m) {
         super.toMessage(m);
         m.append(site);
         m.append(accessible);
         m.append(validateText);
         
     }
     
     @Override
     public void fromMessage(Message m) {
         super.fromMessage(m);
         // Read in the order toMessage writes them: site, accessible, validateText.
         site = m.getNextString();
         accessible = m.getNextBoolean();
         validateText = m.getNextString();

     }
     
     /**
      * SafeClock time of the last check, used to keep checks more than 20 seconds apart.
      */
     long lastChecked = 0;
     
    @Override
    public void timePassed() {
        final long now = SafeClock.currentTimeMillis();
        if ((now - lastChecked) > 20000L) { //dont really need to examine that often
            
            this.lastChecked = now;
            boolean through=false;
            try {
                // A malformed site string throws here and is treated the same as an unreachable
                // site.
                URL url = new URL(site);
                // Bounded, so a stalled server cannot block later checks.
                InputStream in = URLUtil.openStream(url);
                try {
                    if ((this.validateText != null) && (this.validateText.length()>0)) {
                        String content = StreamUtils.readAllAsString(in);
                        
                        if (content.indexOf(this.validateText) == -1) {
                            // Thrown inside the try so that missing text takes the same path as a
                            // failed fetch and leaves through false.
                            throw new Exception("Validation content not found");
                        }
                    }
                } finally {
                    in.close();
                }
                through=true;

            } catch (Exception x) {
            }

            //Now, if all was through, we have state = true when TRIGGERONACCESSIBLE = true
            boolean state = false;
            // For example, a reachable page with accessible false gives false, and a page that is
            // down with accessible false gives true.
            if (through && this.accessible)
                state=true;
            if (!through && !this.accessible)
                state=true;
            
            this.updateTriggeredState(state);
            
        }
    }

}
