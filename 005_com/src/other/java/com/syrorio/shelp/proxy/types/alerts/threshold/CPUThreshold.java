/*
 * Compares the machine's CPU usage with a percentage threshold and builds a report of the busiest
 * processes. machineStats stores the usage and a reason string. It also builds a text list of up
 * to fifteen distinct processes sorted by CPU share, then sets the triggered state. getContext
 * exposes the latest usage and process list. toMessage and fromMessage carry the threshold and the
 * over flag in matching order.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;

import valriza.message.Message;

import utils.message.typedmap.TypedMap;
import utils.osstats.Stats;

public class CPUThreshold extends Alert
{
    String reason;

    public CPUThreshold()
    {
        super();
    }
    
    @Override
    public String getReason()
    {
        return this.reason;
    }

    NumberFormat pf = NumberFormat.getPercentInstance();

    /* If trigger happens over this percentage */
    double trig = 90.0;
    
    /**
     * When true the alert fires above trig; when false it fires at or below it.
     */
    boolean over = true;

    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
    {
        super.toMessage(m, serialisationMetadata);
        
        m.append(this.trig);
        m.append(this.over);
    }
    
    @Override
    public void fromMessage(Message m)
    {
        super.fromMessage(m);
        
        this.trig = m.getNextDouble();
        this.over = m.getNextBoolean();
    }
    
    /**
     * Keeps one decimal place, for example 42.36 becomes "42.4".
     */
    DecimalFormat df = new DecimalFormat("########0.0");
    String cpuProcs;
    /**
     * Until machineStats runs, getContext formats this as "-99.0".
     */
    double cpuUsage = -99.0;

    @Override
    public TypedMap getContext()
    {
        TypedMap map = new TypedMap();
        
        map.setString("${CONTEXT_KEY_CPU}", this.df.format(this.cpuUsage));
        map.setString("${CONTEXT_KEY_CPU_PROCS}", this.cpuProcs);

        return map;
    }

    @Override
    public void machineStats(Stats stats)
    {
        boolean ON;
        
        // Usage equal to trig takes the else branch, so with trig 90 a reading of exactly 90 fires
        // only when over is false.
        if(stats.getCpuUsagePercent()>this.trig)
        {
            ON = this.over;
            this.reason = "${ALERT_CONTEXT_CPU} " + stats.getCpuUsagePercent() + "% > " + this.trig + "%";
        }
        else
        {
            ON = !this.over;
            this.reason = "${ALERT_CONTEXT_CPU} " + stats.getCpuUsagePercent() + "% < " + this.trig + "%";
        }

        this.cpuUsage = stats.getCpuUsagePercent();
 
        // The clone lets the sort reorder a copy rather than the array returned by
        // getProcessStatistics.
        @SuppressWarnings("MismatchedReadAndWriteOfArray")
        Stats.ProcessStatistic[] procs = stats.getProcessStatistics().clone();
        // Sorts by descending CPU percentage so the busiest processes come first.
        Arrays.sort(procs, (o1, o2) ->
        {
            Integer i1 = o1.cpuPercentage;
            Integer i2 = o2.cpuPercentage;
            
            return i2.compareTo(i1);
        });

        int documented =0;
        HashMap<String, String> pids = new HashMap<>();
        
        StringBuilder sb = new StringBuilder();
        for(Stats.ProcessStatistic proc: procs)
        {
            String PID = "" + proc.id;
            
            // A process id seen before is skipped, so each id appears at most once in the list.
            if(!pids.containsKey(PID))
            {
                pids.put(PID, PID);            
                documented ++;
                

                sb.append(proc.cpuPercentage).append("%");
                sb.append(" ").append(proc.name);
                sb.append(" (").append(proc.id).append(")");
                sb.append(" [").append(proc.cmdLineArgs).append("]");
                sb.append("\n\n");
            }
            
            // The count is checked after every element, ending the loop once fifteen distinct
            // processes have been written.
            if(documented>=15)
            {
                break;
            }
        }
        
        this.cpuProcs = sb.toString();

        this.updateTriggeredState(ON);
    }
}
