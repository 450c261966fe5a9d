/*
 * An alert that fires on every clock tick it receives. Each timePassed call reports it to the
 * shared GlobalEvents handler with no condition and no state of its own. It serializes only what
 * the base Alert writes, and its corollary is the same instance rather than an opposite copy.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.GlobalEvents;

import valriza.message.Message;

public class TimerEventSource extends Alert {
    
    public static final Object ID = "TimerTrigger";
    
    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    @Override
    public String getTypeNameKey() {
       return "ALERT_SCHEDULE_TIMER_NAME";
    }

    @Override
    public String getTypeDescKey() {
        return "ALERT_SCHEDULE_TIMER_DESC";
    }

    @Override
    public String getTypeIconKey() {
        return "images/svg/general/clock-simple.svg,48";
    }

    @Override
    public String getTypeOverlayKey() {
        return "images/svg/general/hourglass.svg,24";
    }

    @Override
    public String getDefaultName() {
        return Language.get("ALERT_TIMER");
    }

    @Override
    public Alert createCorollary() {
        // Returns this object itself, so anything done to the corollary is done to this alert too.
        return this;
    }

    @Override
    public boolean isServerSideOnly() {
        return false;
    }

    @Override
    public void timePassed() {
        //Trigger and forget.  It DISREGARDS active/inactive because
        //clock only continues going no matter what
        GlobalEvents.get().alertTriggered(this);
    }
    
    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        
    }
    
    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        
        
    }


    
}
