/*
 * Rebuilds one history entry, a time and a triggered flag plus an optional list of trigger events,
 * from a Message. fromMessage reads the header fields and then a count of events, decoding each
 * TriggerEvent in turn and appending it through addTriggerEvent, which creates the list lazily
 * under a private lock.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.proxy.common.alerts.AlertReason;

import java.util.ArrayList;

import valriza.message.Message;

public class HistoryElement {
    public static class TriggerEvent {
        public long time;
        public String machineID;
        public String machineName;
        public AlertReason reason;
        public TriggerEvent(){

        }

        /**
         * Fields are read in a fixed order: time, machine ID, machine name, reason text, context
         * dump; the reason object stays null only when both strings are null, so one non-null
         * string is enough to create it.
         */
        public void readFrom(Message m){
            this.time = m.getNextLong();
            this.machineID = m.getNextString();
            this.machineName = m.getNextString();
            String reason = m.getNextString();
            String contextDump = m.getNextString();

            if( reason==null && contextDump==null ){
                this.reason = null;
            } else {
                this.reason = new AlertReason();
                this.reason.reason = reason;
                this.reason.contextDump = contextDump;
            }
        }
    }


    private final Object LOCK = new Object();
    private final long time;
    private final boolean triggered;
    private ArrayList<TriggerEvent> triggerEvents = null;

    public HistoryElement(long time, boolean triggered) {
        this.triggered = triggered;
        this.time = time;
    }

    public void addTriggerEvent(TriggerEvent event){
        synchronized (LOCK){
            if( this.triggerEvents==null ){
                this.triggerEvents = new ArrayList<>();
            }

            this.triggerEvents.add(event);
        }
    }

    public static HistoryElement fromMessage(Message m){
        // The version byte is consumed and ignored, but it must still be read so the later fields
        // line up.
        m.getNextByte(); //version
        long time = m.getNextLong();
        boolean triggered = m.getNextBoolean();

        HistoryElement result = new HistoryElement(time, triggered);
        int size = m.getNextInt();
        // A count of zero or below leaves triggerEvents null, which toString reports as 0.
        if( size>0 ){
            for( int i=0; i<size; i++ ){
                TriggerEvent event = new TriggerEvent();
                event.readFrom(m);
                result.addTriggerEvent(event);
            }
        }

        return result;
    }

    @Override
    public String toString(){
        return "time:"+this.time+" triggered:"+this.triggered+" triggerEvents:"+(this.triggerEvents!=null ? this.triggerEvents.size() : 0);
    }

    public long getTime() {
        return time;
    }
}
