/*
 * Probes whether a TCP port on host accepts a connection, and raises the alert when the result
 * agrees with accessible. Unlike the process alerts it works from timePassed rather than
 * machineStats. A call made more than 30 seconds after the last attempt opens a socket, closes it
 * at once and passes the outcome to updateTriggeredState. host, port and accessible travel through
 * toMessage and fromMessage in that order after the base fields, and createCorollary flips
 * accessible so one alert covers reachable and the other unreachable.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.net.InetSocketAddress;
import java.net.Socket;

import valriza.message.Message;

public class TcpAccessibleThreshold extends Alert
{
    public static final Object ID="TcpAccessibleTrigger";

    public TcpAccessibleThreshold()
    {
    }

    /** Return true if the given alert can create a corollary (a secondary alert that triggers when this alert resets) */
    @Override public boolean canCreateCorollary() { return(true); }

    // Human readable content
    @Override public String getTypeNameKey() { return("ALERT_NET_TCP_NAME"); }
    @Override public String getTypeDescKey() { return("ALERT_NET_TCP_DESC"); }
    @Override public String getTypeIconKey() { return("images/svg/computing/network.svg,48"); }
    @Override public String getTypeOverlayKey() { return("images/svg/computing/monolith.svg,24"); }

    @Override
    public String getDefaultName()
    {
        if( accessible ) return(Language.get("ALERT_TCP_ACCESSIBLE",new Object[]{host+":"+port}));
            else return(Language.get("ALERT_TCP_NOTACCESSIBLE",new Object[]{host+":"+port}));
    }

    @Override
    public Alert createCorollary()
    {
        TcpAccessibleThreshold clone=(TcpAccessibleThreshold)this.cloneWithNewID();
        // The copy probes the same host and port and fires in the opposite case.
        clone.accessible=!clone.accessible;
        return(clone);
    }

    String host="yourserver.com, 192.168.0.1";
    int port=80;
    boolean accessible=true;

    /**
     * Replaces all three settings at once; isAccessible true means the alert fires when a connect
     * succeeds.
     */
    public void setTriggerOn(String host,int port,boolean isAccessible)
    {
        this.host=host;
        this.port=port;
        this.accessible=isAccessible;
    }

    public String getHost() { return(host); }
    public int getPort() { return(port); }
    public boolean getTriggerIfAccessible() { return(accessible); }

    @Override
    public boolean isServerSideOnly()
    {
        return(false);
    }

    @Override
    public void toMessage(Message message)
    {
        super.toMessage(message);
        // Order must match fromMessage: host, port, then the flag.
        message.append(host);
        message.append(port);
        message.append(accessible);
    }

    @Override
    public void fromMessage(Message message)
    {
        super.fromMessage(message);
        host=message.getNextString();
        port=message.getNextInt();
        accessible=message.getNextBoolean();
    }

    // ==================================================================================================================================

    long lastChecked=0;

    @Override
    public void timePassed()
    {
        // lastChecked starts at 0, so the first call probes at once; after that the gap must
        // exceed 30000 ms, so a call exactly 30000 ms later is skipped and one at 30001 ms probes.
        long now=SafeClock.currentTimeMillis();

        // Check only every 30 seconds
        if( now-lastChecked>30000 )
        {
            // Stamped before connecting, so the interval counts from the start of an attempt and a
            // slow connect does not push the next one later.
            lastChecked=now;

            boolean through=false;
            try
            {
                // The connect is bounded by the 30 second poll step.
                Socket socket=new Socket();
                try { socket.connect(new InetSocketAddress(host,port),30000); }
                catch(Exception connectFailure) { socket.close(); throw connectFailure; }
                through=true;
                socket.close();
                if( CentralDebugging.ALERT_TCP_VERBOSE ) System.out.println("[TcpAccessible]"+" "+getName()+" ("+accessible+")"+" connected OK to "+host+":"+port+" ("+through+")");
            }
            catch(Exception e) {}

            // Any exception, whether from name lookup, refusal or timeout, leaves through false,
            // so it counts as inaccessible.
            boolean state=false;
            if( through && accessible )
            {
                state=true;
                if( CentralDebugging.ALERT_TCP_VERBOSE ) System.out.println("[TcpAccessible]"+" "+getName()+" state is triggered (1)");
            }
            if( !through && !accessible )
            {
                state=true;
                if( CentralDebugging.ALERT_TCP_VERBOSE ) System.out.println("[TcpAccessible]"+" "+getName()+" state is triggered (2)");
            }
            if( !state )
            {
                if( CentralDebugging.ALERT_TCP_VERBOSE ) System.out.println("[TcpAccessible]"+" "+getName()+" state is reset");
            }
            updateTriggeredState(state);
        }
    }
}
