/*
 * Decides from the security products passed to securityStats whether a Windows machine has an
 * active, up-to-date antivirus product, and sets the alert's triggered state from that.
 * triggerIfMissing chooses whether the alert fires when such a product is absent or when it is
 * present. acceptDefender decides whether a product named Windows Defender counts.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;

import valriza.message.Message;
import utils.osstats.av.SecurityProduct;
import utils.ostools.OS;

public class AntiVirusThreshold extends Alert {
    public static final Object ID = "AntiVirusTrigger";

    boolean triggerIfMissing = true;
    boolean triggerWindows = true;
    boolean triggerMac = true;
    boolean acceptDefender = true;

    @Override
    public Alert createCorollary() {
        AntiVirusThreshold clone = (AntiVirusThreshold) cloneWithNewID();
        // Only triggerIfMissing is inverted here; the other flags keep whatever cloneWithNewID
        // gave them.
        clone.triggerIfMissing = !clone.triggerIfMissing;
        return clone;
    }
    
    public boolean canAcceptDefender(){
        return acceptDefender;
    }
    
    public void setAcceptDefender(boolean acceptDefender){
        this.acceptDefender = acceptDefender;
    }
    
    @Override
    public boolean canCreateCorollary(){
        return true;
    }
    
    @Override
    public String getTypeNameKey(){
        return "ALERT_PROC_AV_NAME";
    }
    
    @Override
    public String getTypeDescKey(){
        return "ALERT_PROC_AV_DESC";
    }
    
    @Override
    public String getTypeIconKey(){
        return "images/svg/computing/window.svg,48";
    }
    
    @Override
    public String getTypeOverlayKey(){
        return "images/svg/security/shield.svg,24";
    }
    
    @Override
    public String getDefaultName(){
        if(triggerIfMissing) return Language.get("ALERT_AV_NOTVERIFIED");
        return Language.get("ALERT_AV_VERIFIED");
    }
    
    public void setTriggerIfMissing(boolean b){
        this.triggerIfMissing = b;
    }
    
    public boolean getTriggerIfMissing(){
        return triggerIfMissing;
    }
    
    @Override
    public void toMessage(Message m){
        super.toMessage(m);
        // acceptDefender travels in its own nested message placed before the three booleans, and
        // fromMessage depends on that order.
        Message extras = new Message();
        extras.append(acceptDefender);
        
        m.append(extras);
        m.append(triggerIfMissing);
        m.append(triggerWindows);
        m.append(triggerMac);
    }
    
    @Override
    public void fromMessage(Message m){
        super.fromMessage(m);
        
        //an embedded message carries the optional extras
        if(m.getNextType() == 4){
           Message extras = m.getNextMessage();
           acceptDefender = extras.getNextBoolean();
        }
                
        triggerIfMissing = m.getNextBoolean();
        triggerWindows = m.getNextBoolean();
        triggerMac = m.getNextBoolean();
    }
    
    @Override
    public boolean isServerSideOnly(){
       return false;
    }
    
    @Override
    public void securityStats(ArrayList<SecurityProduct> secs){
      if(OS.isWindows() && triggerWindows){
            boolean foundAndOk = false;
            // Skips firewalls, inactive products and out-of-date products. When acceptDefender is
            // false, it also skips any product whose name contains "windows defender" in any case.
            // One remaining product is enough.
            for(SecurityProduct sec : secs){
                if(acceptDefender == false && sec.getName().toLowerCase().contains("windows defender")) continue;
                if(sec.isFirewall()) continue;
                if(!sec.isActive()) continue;
                if(!sec.isUpToDate()) continue;

                foundAndOk = true;
            }

            // Triggered exactly when foundAndOk differs from triggerIfMissing; for example, no
            // product found with triggerIfMissing true gives true.
            if(foundAndOk){
                if(!triggerIfMissing){
                    updateTriggeredState(true);
                }else{
                    updateTriggeredState(false);
                }
            }else{
                if(triggerIfMissing){
                    updateTriggeredState(true);
                }else{
                    updateTriggeredState(false);
                }
            }
        }else if(OS.isMacOS() && triggerMac){
            //can't detect anything just yet
        }else{
            // Reached on Windows with triggerWindows off, on macOS with triggerMac off, and on any
            // other system, and the alert is cleared. On macOS with triggerMac on, the state is
            // left untouched.
            updateTriggeredState(false);
        }
    }
}
