package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;

import utils.message.Message;
import utils.osstats.av.SecurityProduct;
import utils.ostools.OS;

/*
 * Triggers depending on whether an active, up-to-date antivirus product is found.
 */
public class AntiVirusThreshold extends Alert
{  
    /** Constant alarm ID: */
    public static final Object ID = "AntiVirusTrigger";
    
    /** Trigger when no valid antivirus is found (false = trigger when one is found) */
    boolean triggerIfMissing = true;
    
    /** Select platforms that may trigger */
    boolean triggerWindows = true,   /** Windows */
            triggerMac     = true;   /** OS X */
    
    /** Determine whether Defender should be ignored or accepted */
    boolean acceptDefender = true;
    
    /**
     * Return corollary alert
     */
    @Override
    public Alert createCorollary()
    {
        // The corollary fires in the opposite case, so an alert for a missing antivirus yields one
        // for a verified antivirus, and the reverse.
        AntiVirusThreshold clone = (AntiVirusThreshold)this.cloneWithNewID();
        clone.triggerIfMissing = !clone.triggerIfMissing;
        return clone;
    }
    
    /**
     * Engine-specific exception to whether defender should be accepted:
     */
    public boolean canAcceptDefender() {
        return acceptDefender;
    }
    
    /**
     * Engine-specific exception to whether defender should be accepted:
     */
    public void setAcceptDefender(boolean t) {
        acceptDefender = t;
    }
    
    /** Reason: */
    String reason; @Override public String getReason() {return reason;}
    
    /**
     * Supports corollary alerts:
     */
    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    /**
     * Returns type name key:
     */
    @Override
    public String getTypeNameKey()
    {  return "ALERT_PROC_AV_NAME";  }

    /**
     * Returns type description key:
     */
    @Override
    public String getTypeDescKey()
    {  return "ALERT_PROC_AV_DESC";  }

    /**
     * Returns type icon:
     */
    @Override
    public String getTypeIconKey()
    {  return "images/svg/computing/window.svg,48";  }
    
    /**
     * Returns overlay icon key:
     */
    @Override
    public String getTypeOverlayKey() {
        return "images/svg/security/shield.svg,24";
    }
    
    /**
     * Gets default name:
     */
    @Override
    public String getDefaultName()
    {   
        // The default name follows the trigger direction, so it changes when setTriggerIfMissing
        // or the corollary flips the flag.
        if (triggerIfMissing) {
            return Language.get("ALERT_AV_NOTVERIFIED");
        } else {
            return Language.get("ALERT_AV_VERIFIED");
        }
    }
    
    /** Set trigger if missing */
    public void setTriggerIfMissing(boolean b) {
        this.triggerIfMissing = b;
    }
    
    /** Gets trigger if missing state: */
    public boolean getTriggerIfMissing() {
        return triggerIfMissing;
    }
    
    /**
     * Function: Messaging
     */
    @Override
    public void toMessage(Message m) {
        // The write order here is super fields, a nested message holding acceptDefender,
        // triggerIfMissing, triggerWindows, then triggerMac. fromMessage must read in this same
        // order.
        super.toMessage(m);
        
        /** Build message: */
        Message extras = new Message();
        extras.append(acceptDefender);
        m.append(extras);
        
        /** Trigger if missing: */
        m.append(triggerIfMissing);
        
        /** Platforms: */
        m.append(triggerWindows);
        m.append(triggerMac);
    }
    
    /**
     * Function: Read from message:
     */
    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        
        /** Extracting other Data (nested message, if present): */
        if (m.getNextType() == 4) {
            Message extras = m.getNextMessage();
            acceptDefender = extras.getNextBoolean();
        }
        
        /** Trigger if missing: */
        triggerIfMissing = m.getNextBoolean();
        
        /** Platforms: */
        triggerWindows = m.getNextBoolean();
        triggerMac     = m.getNextBoolean();
    }
    
    /**
     * Is server side only:
     */
    @Override
    public boolean isServerSideOnly() {
        return false;
    }

    @Override
    public void securityStats(java.util.ArrayList<SecurityProduct> secs) {
        // Only Windows is actually checked. Mac with triggerMac set leaves both the state and the
        // reason as they were. Any other OS, or a platform whose flag is off, is forced to
        // untriggered.
        if (OS.isWindows() && triggerWindows) {
            boolean foundAndOk = false;
            for (SecurityProduct sec : secs) {
                
                // The Defender test is a case-insensitive substring match on the product name. A
                // skipped product can never satisfy the check.
                if ((!acceptDefender && sec.getName().toLowerCase().contains("windows defender"))){
                    continue;
                }
                
                // Firewall entries never count, and a product must be both active and up to date.
                // When several qualify, the reason names the last one in list order.
                if (!sec.isFirewall() && sec.isActive() && sec.isUpToDate()) {
                    foundAndOk = true;
                    reason = "${ALERT_CONTEXT_AV_OK} " + sec.getName();
                }
            }
            // An empty product list ends here, with no product found.
            if (!foundAndOk) {
                reason = "${ALERT_CONTEXT_AV_NONE}";
            }
            // The alert is triggered exactly when foundAndOk differs from triggerIfMissing. For
            // example, found with triggerIfMissing true leaves it untriggered, and found with it
            // false triggers.
            if (foundAndOk) {
                if (!triggerIfMissing) { updateTriggeredState(true);  }
                else                   { updateTriggeredState(false); }
            } else {
                if (triggerIfMissing)  { updateTriggeredState(true);  }
                else                   { updateTriggeredState(false); }
            }
        } else if (OS.isMacOS() && triggerMac) {
            // No check is performed on OS X; the state is left unchanged.
        } else {
            this.updateTriggeredState(false);
        }    
    }    
}
