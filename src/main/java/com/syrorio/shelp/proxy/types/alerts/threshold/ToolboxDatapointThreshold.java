/*
 * Runs a toolbox tool on a fixed schedule and sets the alert's triggered state from the tool's
 * return code. Each timePassed call asks mustRun whether the clock has crossed into a new block,
 * and if so starts a background ToolboxDatapointRun thread, but only when no earlier run is still
 * recorded in currentRun. Block boundaries come from startTime stepped forward by blockCount
 * units. Static maps shared by all instances under one lock keep the last slot handled, the next
 * run and the latest result per tool. A corollary does not run the tool; it waits for the result
 * its partner stored for the same slot.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.toolbox.ToolResourceLocator;
import com.syrorio.shelp.common.toolbox.server.ToolBoxRunner;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.GlobalEvents;

import java.io.IOException;
import java.util.HashMap;
import java.util.TimeZone;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.progtools.net.URLParser;

public class ToolboxDatapointThreshold extends Alert {
   
    
    public static final Object ID = "ToolboxDatapointTrigger";
    /**
     * Definition-only form of the tool, as built by ToolBoxItem.toDefOnlyMessage. Null means no
     * tool is set. Each getter rebuilds a fresh ToolBoxItem from it on every call.
     */
    Message tooldef;  //stored manually in message in fromMessage() and toMessage
    
    

    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    @Override
    public String getTypeNameKey() {
        return "ALERT_TBOX_DATA_NAME";
    }

    @Override
    public String getTypeDescKey() {
        return "ALERT_TBOX_DATA_DESC";
    }

    @Override
    public String getTypeIconKey() {
        return "images/svg/users/runner.svg,48";

    }

    @Override
    public String getTypeOverlayKey() {
        return "images/svg/general/box.svg,24";
    }

    @Override
    public String getDefaultName() {
        if (nonzero)
            return Language.get("ALERT_TBOX_TOOL_NONZERO");
        else
            return Language.get("ALERT_TBOX_TOOL_ZERO");
    }

    @Override
    public Alert createCorollary() {
        ToolboxDatapointThreshold clone = (ToolboxDatapointThreshold)this.cloneWithNewID();
        // Flips the clone's nonzero flag, so the pair covers both outcomes of the same tool: one
        // triggers on a non-zero return code and the other on zero.
        clone.nonzero = !clone.nonzero;
        return clone;
    }
    
    boolean nonzero = true;
    double blockCount;
    int blockUnit;  //0=seconds, 1=minutes, 2=hours, anything else=days
    /**
     * Anchor of the schedule in milliseconds. It is compared against local wall-clock time unless
     * useGMT is set, and getNextRun steps forward from it in whole blocks.
     */
    long startTime = 0;
    boolean useGMT = false;

    public double getBlockCount() { return blockCount; }
    public int getBlockUnit() { return blockUnit; }
    public long getStartTime() { return startTime; }
    public boolean useGMT() { return useGMT; }

    public void setBlockCount(double count) { blockCount=count; }
    public void setBlockUnit(int unit) { blockUnit=unit; }
    public void setStartTime(long time) { startTime=time; }
    public void setUseGMT(boolean gmt) { useGMT=gmt; }
    
    
    
    
    public void  setTriggerOnToolResult(ToolBoxItem item, boolean triggerIfNonZero) {
        // A null item leaves any earlier tool definition in place, while the trigger direction is
        // still updated.
        if (item != null)
            this.tooldef = item.toDefOnlyMessage();
        this.nonzero = triggerIfNonZero;
        
    }
    public String getToolName() {
        if (tooldef==null)
            return "";
        
        ToolBoxItem item = ToolBoxItem.loadDefOnlyFromMessage(tooldef);
        return item.getName();
    }
    public String getToolID() {
        if (tooldef==null)
            return "";
        ToolBoxItem item = ToolBoxItem.loadDefOnlyFromMessage(tooldef);
        return item.getID();
        
    }
    public boolean getTriggerIfNonZero() { return nonzero; }
    
    public ToolBoxItem getToolBoxItem() {
        if (this.tooldef == null)
            return null;
        ToolBoxItem item = ToolBoxItem.loadDefOnlyFromMessage(tooldef);
        return item;
    }

    @Override
    public boolean isServerSideOnly() {
        return false;
    }
    
    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        
        
        //tooldef is written as a compressed message; a null string marks a missing definition
        if (tooldef==null)
            m.append((String) null);
        else {
            try {
                m.append(MessageUtils.compress(tooldef));
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        // The order here must match fromMessage: tool, nonzero, blockCount, blockUnit, startTime,
        // useGMT.
        m.append(nonzero);
        m.append(blockCount);
        m.append(blockUnit);
        m.append(startTime);
        m.append(useGMT);
        
    }
    
    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        
        
        //type 0 is the null string written when there is no tool definition
        if (m.getNextType() == 0) {
            m.getNextString();
            this.tooldef = null;
        } else {
            //decompress to message
            try {
                // The message read here is the compressed form written by toMessage, and
                // decompress turns it back into the definition message.
                this.tooldef = MessageUtils.decompress(m.getNextMessage());
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        
        
        nonzero = m.getNextBoolean();
        blockCount = m.getNextDouble();
        blockUnit = m.getNextInt();
        startTime = m.getNextLong();
        useGMT = m.getNextBoolean();
    }
    
    
    //instance-specific data, but not data that needs to be saved (not serialized)
    static HashMap<String,Long> nextRun = new HashMap<String,Long>(); //next time to run
    static HashMap<String,Long> runs = new HashMap<String,Long>(); //last time the event was triggered
    static HashMap<String,ToolBoxResult> results = new HashMap<String,ToolBoxResult>(); //last result of each tool
    static HashMap<String,Long> resultRuns = new HashMap<String,Long>(); //slot each stored result was run for
    /**
     * Guards all four shared maps. runs and nextRun are keyed by this alert's ID; results and
     * resultRuns are keyed by tool ID, so a corollary with the same tool reads the result its
     * partner stored for the same slot.
     */
    static Object runs_LOCK = new Object();
    
    /**
     * Stores the tool's result tagged with this alert's current slot from getMyLastRun. It then
     * wakes any corollary blocked in getResult, so that corollary can check whether the tag now
     * reaches its own slot.
     */
    public void setResult(ToolBoxItem item, ToolBoxResult result) {
        synchronized (runs_LOCK) {
            results.put(item.getID(),result);
            resultRuns.put(item.getID(), getMyLastRun());
            runs_LOCK.notifyAll();
        }
    }
    /**
     * Waits, for at most one block, until the partner's run of this threshold's current slot has
     * stored its result; null if it has not by then.
     */
    public ToolBoxResult getResult(ToolBoxItem item) throws InterruptedException {
       synchronized(runs_LOCK) {
           long slot = getMyLastRun();
           long start = System.currentTimeMillis();
           Long run;
           long left;
           // Loops until a result tagged with at least this slot exists or one block has passed
           // since entry. wait releases runs_LOCK so setResult can store in the meantime. The
           // remaining time is recomputed on each pass because wait can return early. For example,
           // with a 60000 ms block and a wake-up after 25000 ms with no new result, the next wait
           // is 35000 ms.
           while (((run = resultRuns.get(item.getID())) == null || run < slot) && (left = getBlockMillis() - (System.currentTimeMillis() - start)) > 0)
               runs_LOCK.wait(left);
           // A stored result from an earlier slot counts as missing, so a stale result is not
           // handed to this slot.
           return (run != null && run >= slot) ? results.get(item.getID()) : null;
       }
    }
    
    /**
     * The first call only records the current slot and returns false, so nothing runs before the
     * next boundary. Later calls return true once per new block and store it. Example: block 60000
     * from startTime 0 at time 130000 gives getNextRun 180000 and getPreviousRun 120000. With a
     * stored slot of 60000, the method stores 120000 and returns true.
     */
    public boolean mustRun() {
        long lastRun = this.getMyLastRun();
        long prevRun = this.getPreviousRun();
        
        if (lastRun==0) {
            setMyLastRun(prevRun);  //set without triggering
            return false;            
        }
        
        if (lastRun != prevRun) {
            setMyLastRun(prevRun);
            return true;
        } else {
            return false;
        }
    }
    
    public long getMyLastRun() {
        synchronized (runs_LOCK) {
            Long val = runs.get(getID());
            if (val==null)
                return 0;
            else
                return val.longValue();
        }
    }
    public void setMyLastRun(long run) {
        synchronized (runs_LOCK) {
            runs.put(getID(), run);
        }
    }
    
    /**
     * Converts blockCount in blockUnit to milliseconds, dropping any fraction; for example, 1.5
     * with unit 1 gives 90000. The result is raised to at least GlobalEvents.GRANULARITY_MS and is
     * used both as the schedule step and as the wait limit in getResult.
     */
    private long getBlockMillis() {
        long blockMillis;
        if (blockUnit == 0) 
            blockMillis = (long)(blockCount*1000);
        else if (blockUnit == 1)
            blockMillis = (long)(blockCount*1000*60);            
        else if (blockUnit == 2)
            blockMillis = (long)(blockCount*1000*60*60);
        else
            blockMillis = (long)(blockCount*1000*60*60*24);
        
        
        blockMillis = Math.max(blockMillis,GlobalEvents.GRANULARITY_MS);
        
        return blockMillis;
        
    }
    
    /**
     * Start of the current block, one block before the next run.
     */
    public long getPreviousRun() {
        return getNextRun() - getBlockMillis();
    }
    
    /**
     * Unless useGMT is set, shifts the clock by the default zone's offset at this instant,
     * daylight saving included. This makes block boundaries line up with local wall-clock times
     * counted from startTime.
     */
    public long getCurrentTimeProperTimezone() {
        
        long curTime = System.currentTimeMillis();
        if (useGMT == false)
            curTime = curTime + TimeZone.getDefault().getOffset(curTime);
        
        return curTime;
    }
    
    /**
     * Returns the first boundary at or after the current time. It starts from startTime on the
     * first call for this alert ID and keeps the value per ID in nextRun.
     */
    public long getNextRun() {
        synchronized(runs_LOCK) {
            
            //Must get the very first event at startTime
            Long next = nextRun.get(getID()); //this is the NEXT event to run
            if (next==null) {
                next = this.startTime;
                
                nextRun.put(getID(), next);
            }
            long curTime = getCurrentTimeProperTimezone();
            
            //the block is the time between runs now
            long blockMillis = this.getBlockMillis();
            
            
                
            //skip all whole blocks elapsed since the anchor point
            boolean mustSet =false;
            // Skips whole blocks with one division instead of a loop. With next 0, block 60000 and
            // now 130000, minBlocks is 2 and next becomes 120000; the loop below then moves it to
            // 180000.
            if (curTime > next) {
                mustSet = true;
                long minBlocks = (curTime - next) / blockMillis;
                next = next + blockMillis * minBlocks;
            }
            //if we are still behind, step forward until the next run is in the future
            while (curTime > next) { 
                next = next + blockMillis;
            }

            // The map is written again only when the boundary moved, so a startTime still in the
            // future stays the cached value until it is reached.
            if (mustSet)
                nextRun.put(getID(), next);
            return next;
        }
    }
    
    
    
    /**
     * Set by timePassed when a run starts and cleared in the thread's finally block. While it is
     * non-null, new slots are skipped, not queued.
     */
    ToolboxDatapointRun currentRun = null;    
    /**
     * Background job for one slot. It checks that a tool is set, that the tool targets this OS and
     * that a toolbox server URL is mapped. It then gets a result and turns the return code into
     * the triggered state.
     */
    class ToolboxDatapointRun extends Thread {
        public void run() {
            try {
                ToolBoxItem item = getToolBoxItem();
                if (item == null) {
                    if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Custom tool is null");
                    return;  
                }

                
                    
                //See if our OS is supported for this particular tool
                int targetOS = item.getTargetOperatingSystem();
                OS.isWindows();
                // The tool runs only when its target OS index equals the detected OS type;
                // otherwise the slot ends with no change to the state.
                if (targetOS != OS.detect().getType().getIndex()) {
                    if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Custom tool "+item.getName()+" cannot run on this OS");
                    return;
                }


                if (ToolResourceLocator.INSTANCE == null) {
                    if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Unable to run " + item.getName() + ", ToolResourceLocator is null, perhaps SG service needs updating?");
                } else {
                    String serverUrl = ToolResourceLocator.INSTANCE.getMapping(ToolboxDatapointThreshold.this);
                    if (serverUrl==null) {
                        if (CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Unable to run " + item.getName() + ", no toolbox resource mapping found for this threshold");
                    } else {
                        if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Checking to see if custom tool " + item.getName()+" returns "+(nonzero ? "non-zero" : "zero")+" (toolId:"+item.getID()+",server:"+serverUrl+")");
                        
                        //Now, run the tool
                        ToolBoxResult result;
                        
                        //See if this is supposed to be hte corollary and we already ran this tool
                        //cached in the hashmap and now we must just "re-get"
                        if (ToolboxDatapointThreshold.this.amCorollary()) {
                            // Waits up to one block for the partner's result. On timeout the slot
                            // passes without updating the state.
                            result = getResult(item);
                            if (result==null) {
                                if (CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] We are corollary threshold but there is no result stored for the tool run yet");
                                return;
                            }
                            
                        } else {
                            // The partner runs the tool against the mapped server and publishes
                            // the result before evaluating it, so a waiting corollary can go on.
                            URLParser parser = new URLParser(serverUrl);
                            String hostname = parser.getHostname();
                            int port = parser.getPort(true);
                            result = ToolBoxRunner.runToolBoxItem(item,hostname,port,null);
                            setResult(item,result);
                        }
                        
                        if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("\tStdout: "+result.stdout);
                        if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("\tStderr: "+result.stderr);

                        int retcode = result.returnCode;


                        boolean state;
                        // The state is true when the return code matches the trigger direction.
                        // For example, return code 2 with nonzero true gives true, and the
                        // corollary with nonzero false gets false.
                        if ((retcode == 0) && (nonzero==false))
                            state = true;
                        else if ((retcode != 0) && (nonzero==true))
                            state = true;
                        else
                            state = false;


                        if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("\tResult is retcode="+retcode+". Final state="+state);
                        updateTriggeredState(state);
                                                        
                    }
                }

                
                
            }  catch (Throwable x) {
               // Any failure, including an interrupt while waiting in getResult, is printed and
               // the slot is dropped. The finally block still clears currentRun so a later slot
               // can start.
               x.printStackTrace();
           } finally {
                currentRun = null;
            }
            
            

        }
        
        


        
    }
    
    
    @Override
    public void timePassed() {
        // mustRun also advances the stored slot, so a slot skipped below because a run is still
        // active is not retried.
        if (!mustRun()) return;  //not yet time to run
        
        //Might have the last run still going
        if (currentRun != null ) {
            if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Unable to launch previous datapoint run, previous run is still up");
            return;
        } 
        
        currentRun = new ToolboxDatapointRun();
        currentRun.start();
        
    }
    
    
    
}
