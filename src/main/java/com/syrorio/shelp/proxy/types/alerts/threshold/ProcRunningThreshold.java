/*
 * Reports whether any process whose name fully matches the simple pattern nameMatch is present in
 * the latest statistics. machineStats scans the process list and stops at the first match. It
 * triggers when presence agrees with running: present with running true, or absent with running
 * false. toMessage and fromMessage carry nameMatch and then running after the base Alert fields,
 * and createCorollary flips running so the pair covers both start and stop.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.regex.Pattern;

import valriza.message.Message;
import utils.osstats.Stats;
import utils.string.SimpleRegex;

public class ProcRunningThreshold extends Alert
{
    public static final Object ID="ProcRunningTrigger";

    public ProcRunningThreshold()
    {
    }

    /** Return true if the given alert can create a corollary (a secondary alert that triggers when this alert resets) */
    @Override
    public boolean canCreateCorollary() { return(true); }

    // Human readable content
    @Override public String getTypeNameKey() { return("ALERT_PROC_RUN_NAME"); }
    @Override public String getTypeDescKey() { return("ALERT_PROC_RUN_DESC"); }
    @Override public String getTypeIconKey() { return("images/svg/computing/window.svg,48"); }
    @Override public String getTypeOverlayKey() { return("images/svg/users/runner.svg,24"); }

    @Override
    public String getDefaultName()
    {
        if( running ) return(Language.get("ALERT_PROC_RUNNING",new Object[]{nameMatch}));
            else return(Language.get("ALERT_PROC_NOTRUNNING",new Object[]{nameMatch}));
    }

    @Override
    public Alert createCorollary()
    {
        ProcRunningThreshold clone=(ProcRunningThreshold)this.cloneWithNewID();
        clone.running=!clone.running;
        return(clone);
    }

    /**
     * Compared by whole-name match against each process name, and also shown in the default name.
     */
    String nameMatch="virus*.exe";
    boolean running=true;

    /**
     * Sets both values together; running true means the alert fires while a match exists, false
     * means it fires while none does.
     */
    public void setTriggerOnProcess(String nameMatch,boolean running)
    {
        this.running=running;
        this.nameMatch=nameMatch;
    }

    public String getProcessName() { return(nameMatch); }
    public boolean getTriggerIfRunning() { return(running); }

    @Override
    public boolean isServerSideOnly()
    {
        return(false);
    }

    @Override
    public void toMessage(Message message)
    {
        super.toMessage(message);
        // Order must match fromMessage: the string first, then the flag.
        message.append(nameMatch);
        message.append(running);
    }

    @Override
    public void fromMessage(Message message)
    {
        super.fromMessage(message);
        nameMatch=message.getNextString();
        running=message.getNextBoolean();
    }

    @Override
    public void machineStats(Stats stats)
    {
        if(CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("[ProcRunningThreshold] Checking to see "+"if process "+nameMatch+" running="+running);
        Stats.ProcessStatistic[] procs=stats.getProcessStatistics();
        boolean isRunning=false;

        // The pattern is rebuilt on every poll, so a changed nameMatch takes effect at once.
        Pattern pattern=SimpleRegex.simpleToPattern(nameMatch,false);
        for(Stats.ProcessStatistic proc : procs)
        {
            if(CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("\tFound process:'"+proc.name+"'");
            if( pattern.matcher(proc.name).matches() )
            {
                if(CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("\tMatched the above process!");
                isRunning=true;
                // One match is enough, so the scan stops here and later processes are not logged.
                break;
            }
        }

        boolean state;
        // Example: running false and no matching process gives state true, meaning the watched
        // process has gone.
        if( running && isRunning ) state=true;
            else if( !running && !isRunning ) state=true;
            else state=false;

        if(CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("\tResult is running="+running+" and isRunning="+isRunning+". Final state="+state);
        updateTriggeredState(state);
    }
}
