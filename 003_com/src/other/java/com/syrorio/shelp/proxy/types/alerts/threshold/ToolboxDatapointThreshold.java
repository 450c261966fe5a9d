/*
 * Runs a stored toolbox tool on a schedule and turns its return code into an alert state.
 * timePassed asks mustRun whether a new slot has begun, using getNextRun and getPreviousRun over a
 * start time and a block length. If one has, it starts a ToolboxDatapointRun thread, unless the
 * previous one is still going. That thread runs the tool on the server mapped for this threshold,
 * or, for a corollary, waits for the partner's stored result for the same slot. It then sets
 * matched, reason and the triggered state from the return code. Schedule and result bookkeeping
 * lives in static maps guarded by runs_LOCK and shared by every instance.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.message.TypedMap;
import utils.ostools.OS;
import utils.progtools.net.URLParser;
import utils.switches.LocalSwitches;
import utils.udp.Acculog;

public class ToolboxDatapointThreshold extends Alert
{	
	public static final Object ID = "ToolboxDatapointTrigger";
	public boolean canCreateCorollary() { return true; }
	public String getTypeNameKey() { return "ALERT_TBOX_DATA_NAME"; }
	public String getTypeDescKey() { return "ALERT_TBOX_DATA_DESC"; }
	public String getTypeIconKey() { return "images/svg/users/runner.svg,48"; }
	public String getTypeOverlayKey() { return "images/svg/general/box.svg,24"; }
	public String getDefaultName() { return nonzero ? Language.get("ALERT_TBOX_TOOL_NONZERO") : Language.get("ALERT_TBOX_TOOL_ZERO"); }
	/**
	 * The corollary flips nonzero, so the pair fires on opposite return codes; when amCorollary()
	 * is true the run thread reuses the partner's result instead of running the tool again.
	 */
	public Alert createCorollary() { ToolboxDatapointThreshold clone = (ToolboxDatapointThreshold)cloneWithNewID(); clone.nonzero = !clone.nonzero; return clone; }
	/////////////////////////////////////////////////////////////////////////////// Custom settings of this alert start here /////////////////////////////////////////////////////////////////////////////
	Message tooldef;
	boolean nonzero = true;
	double blockCount;
	int blockUnit;
	long startTime;
	boolean useGMT;
	public double getBlockCount() { return blockCount; }
	public int getBlockUnit() { return blockUnit; }
	public long getStartTime() { return startTime; }
	public boolean useGMT() { return useGMT; }
	public void setBlockCount(double c) { blockCount = c; }
	public void setBlockUnit(int u) { blockUnit = u; }
	public void setStartTime(long s) { startTime = s; }
	public void setUseGMT(boolean u) { useGMT = u; }
	public void setTriggerOnToolResult(ToolBoxItem tool,boolean nonzero) 
	{ 
		// Keeps only the tool's definition as a message; a null tool leaves the earlier definition
		// in place while nonzero is still updated.
		if(tool != null) this.tooldef = tool.toDefOnlyMessage(); 
		this.nonzero = nonzero; 
	}
	public String getToolName()
	{
		if(tooldef == null) return "";
		// Each getter rebuilds a ToolBoxItem from the stored definition, so changes to a returned
		// item do not reach tooldef.
		ToolBoxItem custom = ToolBoxItem.loadDefOnlyFromMessage(tooldef);
		return custom.getName();
	}
	public String getToolID()
	{
		if(tooldef == null) return "";
		ToolBoxItem custom = ToolBoxItem.loadDefOnlyFromMessage(tooldef);
		return custom.getID();
	}
	public boolean getTriggerIfNonZero() { return this.nonzero; }
	public ToolBoxItem getToolBoxItem() 
	{
		if(tooldef == null) return null;
		ToolBoxItem message = ToolBoxItem.loadDefOnlyFromMessage(tooldef);
		return message;
	}
	public boolean isServerSideOnly() { return false; }
	////////////////////////////////////////////////////////////////////////////// Streaming methods start here /////////////////////////////////////////////////////////////////////////////
    public void toMessage(Message m)
	{
		super.toMessage(m);
		// A missing definition is written as a null string, which fromMessage recognises by its
		// next type being 0.
		if(tooldef == null) m.append((String)null);
		else try { m.append(MessageUtils.compress(this.tooldef)); } catch(IOException x) { x.printStackTrace(); }
		m.append(this.nonzero);
		m.append(this.blockCount);
		m.append(this.blockUnit);
		m.append(this.startTime);
		m.append(this.useGMT);
		if(LocalSwitches.DEV_acculogAlertPropagation) Acculog.log("[CustomToolThreshold] Serialised custom tool threshold, start time is " + new Date(this.startTime) + " " + (this.useGMT?"GMT":"MachineTime") + ", repeat every " + blockCount + " u=" + blockUnit);
	}
    
    public void fromMessage(Message m)
	{
		super.fromMessage(m);
		// Type 0 is the null written by toMessage; the string is read only to move past it.
		if(m.getNextType() == 0)
		{
			m.getNextString();
			this.tooldef = null;
		}
		else try { this.tooldef = MessageUtils.decompress(m.getNextMessage()); } catch(IOException x) { x.printStackTrace(); }
		this.nonzero = m.getNextBoolean();
		this.blockCount = m.getNextDouble();
		this.blockUnit = m.getNextInt();
		this.startTime = m.getNextLong();
		this.useGMT = m.getNextBoolean();
		if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] Reloaded custom tool threshold, start time is " + new Date(this.startTime) + " " + (this.useGMT?"GMT":"MachineTime") + ", repeat every " + blockCount + " u=" + blockUnit);
		if(LocalSwitches.DEV_acculogAlertPropagation) Acculog.log("[CustomToolThreshold] Reloaded custom tool threshold, start time is " + new Date(this.startTime) + " " + (this.useGMT?"GMT":"MachineTime") + ", repeat every " + blockCount + " u=" + blockUnit);
		
		// every time we receive this, we have to reset our next run
		synchronized(runs_LOCK)
		{
			// Dropping the cached next run makes getNextRun seed it again from the possibly
			// changed startTime.
			nextRun.remove(this.getID());
		}
		// A one-off whose start time is still ahead has its last run cleared so mustRun can fire
		// it; one whose start has passed is marked as run at startTime so it does not fire again
		// after a reload.
		if(this.isOneOff()) 
		{
			// for one-offs, assume we have (not) run based on our system clock
			if(System.currentTimeMillis() < this.startTime) synchronized(runs_LOCK) { runs.remove(this.getID()); }
			else synchronized(runs_LOCK) { runs.put(this.getID(),this.startTime); }
		}
	}
    
   
    //-----------------------------------------------------------------------------------
	// Results are kept per tool, with the slot they were run for, so that corollary thresholds
	// can reuse the result of the same slot's run.
    //-----------------------------------------------------------------------------------
	static HashMap<String,ToolBoxResult> results = new HashMap<String,ToolBoxResult>();
	/**
	 * results and resultRuns are keyed by tool ID, with resultRuns holding the slot the stored
	 * result was run for; nextRun and runs are keyed by this alert's ID.
	 */
	static HashMap<String,Long> resultRuns = new HashMap<String,Long>();
	static HashMap<String,Long> nextRun = new HashMap<String,Long>();
	static HashMap<String,Long> runs = new HashMap<String,Long>();
	static Object runs_LOCK = new Object();
	/**
	 * The slot stored is the runner's own last run, which mustRun set just before the thread
	 * started; notifyAll wakes any corollary blocked in getResult.
	 */
	public void setResult(ToolBoxItem tool,ToolBoxResult result) { synchronized(runs_LOCK) { results.put(tool.getID(),result); resultRuns.put(tool.getID(),getMyLastRun()); runs_LOCK.notifyAll(); } }
	/**
	 * Waits, for at most one block, until the partner's run of this threshold's current slot has
	 * stored its result; null if it has not by then.
	 */
	public ToolBoxResult getResult(ToolBoxItem tool) throws InterruptedException
	{
		synchronized(runs_LOCK)
		{
			long slot = getMyLastRun(), start = System.currentTimeMillis(), left;
			Long run;
			while(((run = resultRuns.get(tool.getID())) == null || run < slot) && (left = getBlockMillis() - (System.currentTimeMillis() - start)) > 0) runs_LOCK.wait(left);
			return (run != null && run >= slot) ? results.get(tool.getID()) : null;
		}
	}
    /**
     * For a recurring schedule the first call only seeds the last run with the previous slot.
     * After that it returns true once each time getPreviousRun moves past the recorded last run,
     * and it records the new slot first. Start 10:00, 5 min block, first call 10:12: next is 10:15
     * and previous is 10:10, so 10:10 is recorded and nothing runs. At 10:15:01 next is 10:20 and
     * previous is 10:15, which is later than 10:10, so it runs and records 10:15.
     */
    public boolean mustRun() 
    { 
    	// if we have not run our previous run respect that
    	long lastRun = getMyLastRun();
    	
    	if(this.isOneOff()) 
    	{ 
    		// A one-off runs once, when nothing is recorded and the raw system clock is past
    		// startTime; recording startTime keeps it from firing again.
    		if(lastRun == 0 && System.currentTimeMillis() > this.startTime) 
    		{ 
    			setMyLastRun(this.startTime); 
    			if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] We are a one-off scheduled tool run and should RUN!"); 
    			return true; 
    		} 
        	else if(lastRun == 0) { if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] We are a one-off scheduled tool run but our target time has not arrived yet"); }
        	else { if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] We are a one-off scheduled tool run but we have (or have assumed we have) already run"); }
    		return false; 
    	}
    	
    	if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] Last time we actually ran was " + new Date(lastRun));
    	
    	long prevRun = getPreviousRun();
    	if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] Previous run should have happened at " + new Date(prevRun));

    	if(lastRun == 0)
    	{
    		// we have never run, set our lastRun to it, but don't run now
    		setMyLastRun(prevRun);
    		if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] We have never run, so will assume our last run was same as previous run " + new Date(prevRun) + ", and run next time");
    		return false;
    	}
    	
    	// if our last run is < our publicly stated previous run, we should run NOW
    	if(lastRun < prevRun) { setMyLastRun(prevRun); if(CentralDebugging.ALERT_TOOL_RUNNING_TIMING) System.out.println("[CustomToolThreshold] Last run doesn't match previous run, time to RUN!"); return true; }
    	
    	// otherwise wait until the previous run time moves on
    	return false;
    }
	public long getMyLastRun() { synchronized(runs_LOCK) { Long val = runs.get(this.getID()); if(val == null) return(0); else return(val); } }
    public void setMyLastRun(long time) { synchronized(runs_LOCK) { runs.put(this.getID(), time); } }
	/**
	 * A block count above 100 000 000 marks a single scheduled run rather than a repeating one.
	 */
	private boolean isOneOff() { if(blockCount > 100000000) return true; return false; }
    private long getBlockMillis()
    {
		long millis = 0;
		// Unit 0 is seconds, 1 minutes, 2 hours and any other value days; 1.5 with unit 1 gives 90
		// 000 ms, with fractions of a ms truncated.
		if(blockUnit==0) millis = ((long)(blockCount * 1000));
		else if(blockUnit==1) millis = ((long)(blockCount * 60 * 1000));
		else if(blockUnit==2) millis = ((long)(blockCount * 60 * 60 * 1000));
		else millis = ((long)(blockCount * 24 * 60 * 60 * 1000));
		// Even a zero count therefore gives a block of at least GlobalEvents.GRANULARITY_MS.
		millis = Math.max(millis, GlobalEvents.GRANULARITY_MS);
		return millis;
    }
    public long getPreviousRun() 
    { 
    	if(this.isOneOff()) return getNextRun();
    	return(getNextRun() - getBlockMillis()); 
    }
    public long getCurrentTimeProperTimezone()
    {
    	long curTime = System.currentTimeMillis();
		// Without GMT the default zone's offset at this instant is added, so startTime is compared
		// as local wall-clock time; an offset of +1 h adds 3 600 000 ms.
		if(!useGMT) curTime = curTime + (long)(TimeZone.getDefault().getOffset(curTime));
		return(curTime);
    }
    public long getNextRun()
    {
    	synchronized(runs_LOCK)
    	{
			if(this.isOneOff()) return this.startTime;
			
			Long next = nextRun.get(this.getID());
			// Seeded from startTime on first use, or after fromMessage removed the entry.
			if(next == null) { next = this.startTime; nextRun.put(this.getID(),next); }
			
			long curTime = getCurrentTimeProperTimezone();
			long blockMillis = getBlockMillis();
		
			// if we're past OR within our current run...
			boolean mustSet = false;
			// With next 1000, block 300 and now 1950, (1950 - 1000) / 300 = 3 whole blocks gives
			// 1900, and the loop below adds one more to reach 2200. When now equals next exactly,
			// next is kept. The map is written only when next moved.
			if(curTime > next) 
			{
					mustSet = true;
					// add whole numbers of blocks
					long minBlocks = (curTime - next) / blockMillis;
					next = next + (minBlocks * blockMillis);
			}	
			
			// add one block until we're on schedule
			while(curTime > next) next = next + blockMillis;
			
			if(mustSet) nextRun.put(this.getID(),next);
			return(next);
    	}
    }	
	/**
	 * Runs one slot on its own thread so timePassed does not wait for the tool; every exit path,
	 * early returns included, clears currentRun in the finally block.
	 */
	class ToolboxDatapointRun extends Thread
	{
		public void run()
		{
			try
			{
				// get runnable definition
				ToolBoxItem item = getToolBoxItem();
				if(item == null) { if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Custom tool is null"); return; }
					
				// bail out if custom tool not for this OS
				int targetOS = item.getTargetOperatingSystem();
				OS.isWindows();
				// A tool whose target OS differs from OS.base_type ends the run without changing
				// the triggered state.
				if(targetOS != OS.base_type) { if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Custom tool " + item.getName() + " cannot run on this OS"); return; }
					
				// bail out if no server
				if(ToolResourceLocator.INSTANCE == null) { if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Unable to run " + item.getName() + ", ToolResourceLocator is null, perhaps SG service needs updating?"); return; }
				String serverUrl = ToolResourceLocator.INSTANCE.getMapping(ToolboxDatapointThreshold.this);
				if(serverUrl == null) { if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Unable to run " + item.getName() + ", no toolbox resource mapping found for this threshold"); return; }
				
				if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Checking to see if custom tool " + item.getName() + " returns " + (nonzero ? "non-zero" : "zero") + " (toolId:" + item.getID() + ",server:" + serverUrl + ")");
				
				ToolBoxResult result;
				// A corollary that gets no result of this slot's run returns without changing its state.
				if(amCorollary())
				{
					result = getResult(item);
					if(result == null)
					{
						if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] We are corollary threshold but there is no result stored for the tool run yet");
						return;
					}
				}
				else
				{
					// run, store result, continue
					URLParser parser = new URLParser(serverUrl);
					String hostname = parser.getHostname();
					int port = parser.getPort(true);
					// The tool runs synchronously on this thread against the host and port parsed
					// from the mapped server URL; the result is stored before any parsing, so the
					// corollary receives it even if the later steps fail.
					result = ToolBoxRunner.runToolBoxItem(item,hostname,port,null);
					setResult(item,result);
				}
					
				if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("\tStdout: " + result.stdout);
				if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("\tStderr: " + result.stderr);
				
				int retcode = result.returnCode;
				matched = retcode + "";
				reason = "${TOOLBOX_RETURNED_CODE} " + matched;

				try
				{
					if(result.stdout != null) 
					{
						// gather reasons from script...
						StringBuilder builder = new StringBuilder();
						// .* is greedy and does not cross line breaks, so each line yields at most
						// one match, running from its first opening tag to its last closing tag.
						Pattern p = Pattern.compile("<tool_reason>(.*)</tool_reason>");
						Matcher matcher = p.matcher(result.stdout); 
			            while(matcher.find()) 
			            {
			            	if(matcher.groupCount()>0) 
			            	{
			            		String reasonAppendage = matcher.group(1);
			            		if(reasonAppendage!=null) builder.append("\n").append(reasonAppendage);
			            	}
			            }
			            if(builder.length() > 0) 
			            {
			            	// Each match starts on a new line; over 1024 characters the gathered
			            	// text is cut to its first 1020 and marked with " ...".
			            	if(builder.length() > 1024) reason = reason + "\n" + builder.substring(0,1020) + " ...";
			            	else reason = reason + "\n" + builder.toString();
			            }
					}
					
				}
				catch(Throwable t)
				{
					System.out.println("[ToolboxDatapointThreshold] Unable to parse stdout");
					t.printStackTrace();
				}
					
				boolean state = false;
				// Code 2 with nonzero true triggers, while code 2 with nonzero false resets; code
				// 0 triggers only when nonzero is false.
				if(retcode == 0 && !nonzero) state = true;
				else if(retcode != 0 && nonzero) state = true;
				
				if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("\tResult is retcode=" + retcode + ". Final state=" + state);
				updateTriggeredState(state);
			}
			catch(Throwable x)
			{
				x.printStackTrace();
			}
			finally
			{
				currentRun = null;
			}
		}
	}
	
	//-----------------------------------------------------------------------------------
	// USEFUL VARIABLES FOR USING WITH SOURCES
	//-----------------------------------------------------------------------------------
    public static final String KEY_RETCODE = "${CONTEXT_KEY_TOOLBOX_RETCODE}";
    public ArrayList<String> getContextKeys()
    {
    	ArrayList<String> keys = new ArrayList<String>();
    	keys.add(KEY_RETCODE);
    	return keys;
    }
    public TypedMap getContext()
    {
    	TypedMap map = new TypedMap();
    	map.setString(KEY_RETCODE, matched);
    	return map;
    }
    
	////////////////////////////////////////////////////////////////////////////// Poller functions start here /////////////////////////////////////////////////////////////////////////////
	ToolboxDatapointRun currentRun = null;
	String matched;
	
	public void timePassed()
	{
		// mustRun records the slot before the check below, so a slot skipped because a run is
		// still going is not retried.
		if(!mustRun()) return;

		if(currentRun != null) { if(CentralDebugging.ALERT_TOOL_RUNNING_DEBUG) System.out.println("[ToolRunningThreshold] Unable to launch previous datapoint run, previous run is still up"); return; }
		currentRun = new ToolboxDatapointRun();
		currentRun.start();
	}
	String reason;
	public String getReason() { return reason; }
}
