package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import utils.message.Message;
import utils.message.TypedMap;
import utils.osstats.Stats;

/*
 * CPU usage threshold - default 90% (user configurable)
 */
public class CPUThreshold extends Alert implements SimplePercentThreshold
{   
    /** Constant alarm ID: */
    public static final String ID = "CPUTrigger";
    
    /** Reason: */
    String reason; @Override public String getReason() {return reason;}
    
    /**
     * Return corollary alert:
     */
    @Override
    public Alert createCorollary() {
        // The corollary swaps over/under at the same trigger percentage.
        CPUThreshold clone = (CPUThreshold)this.cloneWithNewID();
        clone.over = !clone.over;
        return clone;
    }
    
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
    {  return "ALERT_CPU_NAME";  }

    /**
     * Returns type description key:
     */
    @Override
    public String getTypeDescKey()
    {  return "ALERT_CPU_DESC";  }

    /**
     * Returns type icon:
     */
    @Override
    public String getTypeIconKey()
    {  return "images/svg/technology/screen.svg,48";  }
    
    /**
     * Returns overlay icon key:
     */
    @Override
    public String getTypeOverlayKey() {
        return "images/svg/charts/meter.svg,24";
    }
    
    /**
     * Gets string resource key:
     */
    @Override
    public String getResourceKey() {
        return "ALERT_CONFIG_TRIGGER_CPU_LVL"; 
    }
    
    /**
     * Gets the resource unit:
     */
    @Override
    public String getResourceUnit() {
        return "%";
    }
    
    /** Percentage formatting: */
    NumberFormat pf = NumberFormat.getPercentInstance();

    /**
     * Gets default name:
     */
    @Override
    public String getDefaultName()
    {   
        // The percent formatter expects a fraction, so the default 90 becomes 0.9 and prints as
        // "90%". Only a whole fraction such as 1.0 (from 100) is passed as a long. Other values
        // rely on the formatter's rounding, which shows no decimals by default.
        double dVal = this.trig / 100;
        String value;
        if (Math.round(dVal) == dVal) {
            value = pf.format((long)dVal);
        } else {
            value = pf.format(dVal);
        }
        if (over) { 
            return Language.get("ALERT_CPU_OVER", value);  
        } else { 
            return Language.get("ALERT_CPU_UNDER", value); 
        }
    }
    
    /** Default trigger: 90% */
    double trig = 90;
    
    /** Over = state when TRUE, False = state when false: */
    boolean over = true;
    
    /**
     * Gets/Sets the default trigger state:
     */
    @Override
    public void setTriggerOnOver(boolean b) {
        over = b;
    } 
    
    /** Sets the trigger % */
    @Override
    public void setTriggerPercent(double d) {
        trig = d;
    }
    
    /** Trigger on over: */
    @Override
    public boolean getTriggerOnOver() {
        return over;
    }
    
    /** Trigger percentage: */
    @Override
    public double getTriggerPercent() {
        return trig;
    }
    
    /**
     * Is server side only:
     */
    @Override
    public boolean isServerSideOnly() {
        return false;
    }
    
    /**
     * Function: Write to message:
     */
    @Override
    public void toMessage(Message m) {
        // trig is written before over, and fromMessage reads them back in this same order.
        super.toMessage(m);

        /** Trigger amount: */
        m.append(trig);
        m.append(over);
    }
    
    /**
     * Function: Read from message:
     */
    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);

        /** Trigger amount: */
        trig = m.getNextDouble();
        over = m.getNextBoolean();
    }
    
    /** Decimal formatting: */
    DecimalFormat df = new DecimalFormat("########0.0");
    
    /** Context keys: */
    public static final String KEY_CPU = "${CONTEXT_KEY_CPU}",
                               KEY_CPU_PROCS = "${CONTEXT_KEY_CPU_PROCS}";
    
    /** CPU process consumption: */
    String cpuProcs;
    
    /**
     * Derived fields for context:
     */
    @Override
    public ArrayList<String> getContextKeys() {
        
        /** Context key array */
        ArrayList<String> keys = new ArrayList<>();
        keys.add(KEY_CPU);
        keys.add(KEY_CPU_PROCS);
        return keys;
    }
    
    /** Last CPU usage: */
    double cpuUsage = -99.0d;
    
    @Override
    public TypedMap getContext() {
       
        /** Start: */
        TypedMap map = new TypedMap();
        // Before the first machineStats call this shows the initial -99.0, and the processes entry
        // is null.
        map.setString(KEY_CPU, df.format(cpuUsage));
        map.setString(KEY_CPU_PROCS, cpuProcs);
        return map;
    }

    @Override
    public void machineStats(Stats stats) {
        
        /** Tracks state: */
        boolean ON;

        /** If CPU above trigger: */
        if (stats.getCpuUsagePercent() > trig) {
            // Usage must be strictly above trig to count as over. A reading equal to trig takes
            // the other branch and is reported with "<". For example, 95 > 90 with over true
            // triggers, and with over false it clears.
            ON = over;
            reason = "${ALERT_CONTEXT_CPU} " + stats.getCpuUsagePercent() + "% > " + trig + "%";
        }  else {
            ON = !over;
            reason = "${ALERT_CONTEXT_CPU} " + stats.getCpuUsagePercent() + "% < " + trig + "%";
        }

        /** Set cpu usage */
        this.cpuUsage = stats.getCpuUsagePercent();
                
        /** Sort processes by CPU usage: */
        Stats.ProcessStatistic[] procs = (Stats.ProcessStatistic[])stats.getProcessStatistics().clone();
        // Sorting a cloned array leaves the array held by stats in its original order. Sorting is
        // descending by cpuPercentage, and Arrays.sort on objects is stable, so ties keep their
        // incoming order.
        Arrays.sort(procs, new Comparator<Stats.ProcessStatistic>() {
            @Override
            public int compare(Stats.ProcessStatistic o1, Stats.ProcessStatistic o2) {
                Integer i1 = o1.cpuPercentage;
                Integer i2 = o2.cpuPercentage;
                // To get a descending order
                return i2.compareTo(i1);
            }
        });
        
        /** Get largest CPU usage processes: */
        int documented = 0;
        // De-duplication is by process id as a string. Because the array is sorted first, the
        // highest-usage entry for each id is the one kept.
        HashMap pids = new HashMap<String,String>();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < procs.length; i++) {
            
            /** Add each process ID only once: */
            String PID = "" + procs[i].id;
            if (!pids.containsKey(PID)) {
                pids.put(PID, PID);
                documented++;
                // Each entry reads like "12% name (id) [args]" followed by a blank line.
                sb.append(procs[i].cpuPercentage).append("%");
                sb.append(" ").append(procs[i].name);
                sb.append(" (").append(procs[i].id).append(")");
                sb.append(" [").append(procs[i].cmdLineArgs).append("]");
                sb.append("\n\n");
            }
            // The list is capped at the 15 busiest distinct processes.
            if (documented >= 15) {
                break;
            }
        }
        // Usage, reason and process list are all updated before the triggered state changes.
        cpuProcs = sb.toString();
                
        /** Update state */
        updateTriggeredState(ON);
    }
}
