/*
 * Polls a TCP endpoint and turns the result into a triggered or reset alert state. A timePassed
 * call that comes more than 30 s after the last probe opens a socket to host:port with a 30 s
 * connect timeout and closes it at once. It records a reason string and, on success, the connect
 * time in ms, which getContext returns. The outcome is compared with the accessible flag and
 * passed to updateTriggeredState. One instance can fire on reachable while its corollary, with the
 * flag flipped, fires on unreachable.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import utils.message.Message;
import utils.message.TypedMap;

public class TcpAccessibleThreshold extends Alert
{	
	public static final Object ID = "TcpAccessibleTrigger";
	public boolean canCreateCorollary() { return true; }
	public String getTypeNameKey() { return "ALERT_NET_TCP_NAME"; }
	public String getTypeDescKey() { return "ALERT_NET_TCP_DESC"; }
	public String getTypeIconKey() { return "images/svg/computing/network.svg,48"; }
	public String getTypeOverlayKey() { return "images/svg/computing/monolith.svg,24"; }
	public String getDefaultName() { return accessible ? Language.get("ALERT_TCP_ACCESSIBLE",host + ":" + port) : Language.get("ALERT_TCP_NOTACCESSIBLE",host + ":" +port); }
	/**
	 * The corollary is a copy with a new ID and the flag inverted, so the pair covers both the up
	 * and the down case of the same host:port.
	 */
	public Alert createCorollary() { TcpAccessibleThreshold clone = (TcpAccessibleThreshold)cloneWithNewID(); clone.accessible = !clone.accessible; return clone; }
	/////////////////////////////////////////////////////////////////////////////// Custom settings of this alert start here /////////////////////////////////////////////////////////////////////////////
	String host = "";
	int port = 80;
	boolean accessible = true;
	public void setTriggerOn(String host,int port,boolean accessible) { this.host = host; this.port = port; this.accessible = accessible; }
	public String getHost() { return this.host; }
	public int getPort() { return this.port; }
	public boolean getTriggerIfAccessible() { return this.accessible; }	
	public boolean isServerSideOnly() { return false; }
	//////////////////////////////////////////////////////////////////////////////Streaming methods start here /////////////////////////////////////////////////////////////////////////////
    public void toMessage(Message m) { super.toMessage(m); m.append(host); m.append(port); m.append(accessible);  }
    /**
     * Reads host, port and accessible in the same order that toMessage writes them after the base
     * fields, so the two methods must change together.
     */
    public void fromMessage(Message m) { super.fromMessage(m); host = m.getNextString(); port = m.getNextInt(); accessible = m.getNextBoolean(); }	
	//////////////////////////////////////////////////////////////////////////////Poller functions start here /////////////////////////////////////////////////////////////////////////////
	String reason;
	public String getReason() { return reason; }
	
    //-----------------------------------------------------------------------------------
	// USEFUL VARIABLES FOR USING WITH SOURCES
    //-----------------------------------------------------------------------------------
    public static final String KEY_CONNECT_MS = "${CONTEXT_KEY_TCP_CONNECT_MS}";
    public ArrayList<String> getContextKeys()
    {
    	ArrayList<String> keys = new ArrayList<String>();
    	keys.add(KEY_CONNECT_MS);
    	return keys;
    }
    
    String matched;
    public TypedMap getContext()
    {
    	TypedMap map = new TypedMap();
    	map.setString(KEY_CONNECT_MS, matched);
    	return map;
    }
    //-----------------------------------------------------------------------------------
    // POLLING METHOD - CHECKS CONDITION AND UPDATES STATE
    //-----------------------------------------------------------------------------------
    long lastChecked = 0;
	public void timePassed()
	{
		long now = SafeClock.currentTimeMillis();
		long diff = now - lastChecked;
		// lastChecked starts at 0 and is set before the probe, so the interval is counted from the
		// start of each probe; the connect runs on the calling thread and can hold it for up to
		// the 30 s timeout.
		if(diff > 30*1000) // 30 seconds poll step
		{
			lastChecked = now;
			long ms = System.currentTimeMillis();
			boolean through = false;
			try
			{
				// The connect is bounded by the 30 second poll step. Any exception (unknown host,
				// refused, timed out) counts as not accessible.
				Socket s = new Socket();
				try { s.connect(new InetSocketAddress(host, port), 30*1000); }
				catch(Exception connectFailure) { try { s.close(); } catch(Exception closeFailure) {} throw connectFailure; }
				through = true;
				ms = System.currentTimeMillis() - ms;
				// the probe connection is only needed for the check, release it right away
				try { s.close(); } catch(Exception closeFailure) {}
				this.reason = "${TCP_CONNECT_OK} (" + host + ":" + port + " " + ms + " ms)";
				// The context value is the connect time as text, so a 12 ms connect gives "12"; on
				// failure it is set to null below.
				this.matched = ms + "";
				if(CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] " + this.getName() + " (" + accessible + ") connected OK to " + host + ":" + port + " (" + through + ")");
			}
			catch(Exception x)
			{
				this.reason = "${TCP_CONNECT_FAILED} (" + host + ":" + port + " " + x + ")";
				this.matched = null;
			}
			// Triggered when the result matches the wanted condition: reachable with accessible
			// true, or unreachable with accessible false; the other two combinations reset the
			// state on every probe.
			boolean state = false;
			if(through && this.accessible)
			{ 
				state = true; 
				if(CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] " + this.getName() + " state is triggered (1)"); 
			}
			if(!through && !this.accessible)
			{ 
				state = true; 
				if(CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] " + this.getName() + " state is triggered (2)"); 
			}
			if(!state) { if(CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] " + this.getName() + " state is reset"); }
			updateTriggeredState(state);
		}
	}
}
