/*
 * Decides whether an antivirus alert is triggered from the list of security products reported for
 * the machine. On Windows, securityStats scans the products, records a reason naming an accepted
 * product or none, and sets the triggered state from whether a usable product was found combined
 * with triggerIfMissing. toMessage and fromMessage carry the four settings in matching order.
 * acceptDefender travels inside a nested message that the reader treats as optional.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import java.util.ArrayList;

import valriza.message.Message;

import utils.osstats.av.SecurityProduct;
import utils.ostools.OS;

public class AntiVirusThreshold extends Alert
{
    /* Data: */
    @SuppressWarnings("hiding")
    public static final Object ID = "AntiVirusTrigger";

    /**
     * When true the alert fires if no usable product is found; when false it fires when one is
     * found.
     */
    boolean triggerIfMissing = true;
    boolean triggerWindows = true;
    boolean triggerMac = true;
    /**
     * When false, products whose lower-cased name contains "windows defender" are ignored during
     * the scan.
     */
    boolean acceptDefender = true;
    
    /**
     * Describes the antivirus state found by the last check.
     */
    String reason;

    public AntiVirusThreshold()
    {
        super();
    }
        
    @Override
    public String getReason()
    {
        return this.reason;
    }

    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
    {
        super.toMessage(m, serialisationMetadata);
        
        // The nested extras message is written ahead of the three flags, and fromMessage relies on
        // that position to detect it.
        Message extras = new Message();
        extras.append(this.acceptDefender);
        m.append(extras);
        
        m.append(this.triggerIfMissing);
        m.append(this.triggerWindows);
        m.append(this.triggerMac);
    }
    
    @Override
    public void fromMessage(Message m)
    {
        super.fromMessage(m);

        /* Optional nested message holding the extra settings */
        if(m.getNextType() == 4)
        {
            Message extras = m.getNextMessage();
            this.acceptDefender = extras.getNextBoolean();
        }

        // When the nested message is absent, acceptDefender keeps its current value (true for a
        // new instance) and these flags follow directly.
        this.triggerIfMissing = m.getNextBoolean();
        this.triggerWindows = m.getNextBoolean();
        this.triggerMac = m.getNextBoolean();
    }
    
    @Override
    public void securityStats(ArrayList<SecurityProduct> secs)
    {
        if(OS.isWindows() && this.triggerWindows)
        {
            boolean foundAndOk = false;
            
            // The reason is overwritten for each qualifying product, so it names the last active,
            // up-to-date, non-firewall product in the list; an empty list leaves foundAndOk false.
            for(SecurityProduct p: secs)
            {
                if(!this.acceptDefender && p.getName().toLowerCase().contains("windows defender"))
                {
                    continue;
                }

                if(p.isFirewall())
                {
                    continue;
                }

                if(!p.isActive())
                {
                    continue;
                }

                if(p.isUpToDate())
                {
                    foundAndOk = true;
                    this.reason = "${ALERT_CONTEXT_AV_OK} " + p.getName();
                }
            }

            if(!foundAndOk)
            {
                this.reason = "${ALERT_CONTEXT_AV_NONE}";
            }
            
            // The triggered state is foundAndOk differing from triggerIfMissing: with
            // triggerIfMissing true, a found product gives false and none gives true, and the
            // reverse when it is false.
            if(foundAndOk)
            {
                if(this.triggerIfMissing)
                {
                    this.updateTriggeredState(false);
                }
                else
                {
                    this.updateTriggeredState(true);
                }
            }
            else
            {
                if(this.triggerIfMissing)
                {
                    this.updateTriggeredState(true);
                }
                else
                {
                    this.updateTriggeredState(false);
                }
            }
        }
        else if(OS.isMacOS() && this.triggerMac)
        {
            ;
        }
        else
        {
            // Reached on other systems and whenever the flag for the current system is off; it
            // clears the trigger without touching reason.
            this.updateTriggeredState(false);
        }
    }
}
