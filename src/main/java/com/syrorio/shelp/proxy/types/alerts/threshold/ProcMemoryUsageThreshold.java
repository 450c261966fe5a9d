/*
 * Evaluates a per-process memory alert in the same way as the CPU variant, but reads
 * memPercentage. machineStats finds the largest value among processes whose names fully match
 * procMatch, or among every process when procMatch is empty or null. It then triggers on a strict
 * comparison with trig, above it when over is true and below it otherwise. The three settings are
 * serialized after the base Alert fields in a fixed order shared by toMessage and fromMessage, and
 * createCorollary reverses over on a copy.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimpleProcessThreshold;

import java.util.regex.Pattern;

import valriza.message.Message;
import utils.osstats.Stats;
import utils.string.SimpleRegex;

public class ProcMemoryUsageThreshold extends Alert implements SimpleProcessThreshold
{
    public static final Object ID="ProcMemoryUsageTrigger";

    public ProcMemoryUsageThreshold()
    {
    }

    /** Return true if the given alert can create a corollary (a secondary alert that triggers when this alert resets) */
    @Override
    public boolean canCreateCorollary() { return(true); }

    // Human readable content
    @Override public String getTypeNameKey() { return("ALERT_PROC_MEM_NAME"); }
    @Override public String getTypeDescKey() { return("ALERT_PROC_MEM_DESC"); }
    @Override public String getTypeIconKey() { return("images/svg/computing/window.svg,48"); }
    @Override public String getTypeOverlayKey() { return("images/svg/computing/memory.svg,24"); }

    @Override public String getResourceKey() { return("ALERT_CONFIG_TRIGGER_MEMORY_LVL"); }
    @Override public String getResourceUnit() { return("%"); }

    /**
     * Replaces null with an empty string, so an unset match is shown as the localised 'any' label
     * instead of quoted text.
     */
    private String getProcName()
    {
        if( procMatch==null ) procMatch="";
        if( procMatch.length()==0 ) return(Language.get("ALERT_ANY"));
        return("'"+procMatch+"'");
    }

    @Override
    public String getDefaultName()
    {
        if( over ) return(Language.get("ALERT_PROC_MEM_OVER",new Object[]{getProcName(),trig+"%"}));
            else return(Language.get("ALERT_PROC_MEM_UNDER",new Object[]{getProcName(),trig+"%"}));
    }

    @Override
    public Alert createCorollary()
    {
        // Only the direction changes in the copy; with trig 90, a peak of 95 triggers the
        // original, 80 triggers the copy, and exactly 90 triggers neither.
        ProcMemoryUsageThreshold clone=(ProcMemoryUsageThreshold)this.cloneWithNewID();
        clone.over=!clone.over;
        return(clone);
    }

    double trig=90;
    boolean over=true;
    String procMatch=null;

    @Override public void setTriggerOnOver(boolean onOver) { over=onOver; }
    @Override public void setTriggerPercent(double percent) { trig=percent; }
    @Override public double getTriggerPercent() { return(trig); }
    @Override public boolean getTriggerOnOver() { return(over); }
    @Override public void setMatchString(String match) { procMatch=match; }
    @Override public String getMatchString() { return(procMatch); }
    /**
     * Always false; with an empty match string machineStats reads the peak across all processes.
     */
    public boolean isMatchRequired() { return(false); }

    @Override
    public boolean isServerSideOnly()
    {
        return(false);
    }

    @Override
    public void toMessage(Message message)
    {
        super.toMessage(message);
        // Written in the same order fromMessage reads them: trig, then over, then procMatch.
        message.append(trig);
        message.append(over);
        message.append(procMatch);
    }

    @Override
    public void fromMessage(Message message)
    {
        super.fromMessage(message);
        trig=message.getNextDouble();
        over=message.getNextBoolean();
        procMatch=message.getNextString();
    }

    @Override
    public void machineStats(Stats stats)
    {
        Stats.ProcessStatistic[] procs=stats.getProcessStatistics();
        // Example: matching processes at 40 and 95 with trig 90 and over true give a peak of 95,
        // which is above 90, so the state is triggered.
        double max=0;
        if( procMatch==null ) procMatch="";
        Pattern pattern=null;
        if( procMatch.length()>0 ) pattern=SimpleRegex.simpleToPattern(procMatch,false);
        for(Stats.ProcessStatistic proc : procs)
        {
            if( pattern==null ) max=Math.max(max,proc.memPercentage);
                else if( pattern.matcher(proc.name).matches() ) max=Math.max(max,proc.memPercentage);
        }

        boolean state;
        if( over && max>trig ) state=true;
            else if( !over && max<trig ) state=true;
            else state=false;
        updateTriggeredState(state);
    }
}
