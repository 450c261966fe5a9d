/*
 * Client-side UDP transport: it frames outgoing messages as type 3001000 and sends them through a
 * UDPClient. It also acts as that client's listener, routing incoming frames to the message
 * handler. init must supply the UDPClient before sending. A socket switch is triggered when no
 * good response has been recorded for three minutes, and LOCK keeps sends and socket switches from
 * overlapping.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyClientMessageHandler;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.MessageTooLargeException;

import java.io.IOException;

import valriza.message.Message;
import utils.message.MessageUtils;

import utils.progtools.clock.TimingClock;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class UdpClientLossyTransport implements LossyTransport, UDPListener
{
    LossyClientMessageHandler lossy;
    UDPClient udp;

    /**
     * Counts only datagrams that udp.send accepted, since a throwing send skips the increment.
     */
    long bytesSent=0;

    /**
     * When false, incoming 3001000 frames are ignored, while 3002000 responses are still
     * delivered.
     */
    boolean handleIncoming=true;

    long lastGoodResponse=TimingClock.currentTimeMillis();

    public void resetNonResponseCounter() { lastGoodResponse=TimingClock.currentTimeMillis(); }
    public void incrementNonResponseCounter()
    {
        // For example, with the last good response at t=0 and a call at t=190000, 190000 > 180000
        // triggers a switch. The timestamp is then reset, so the next switch needs another three
        // minutes without a reset.
        if(TimingClock.currentTimeMillis()-lastGoodResponse>(3*60*1000))
        {
            System.out.println("[UdpClient] Switching UDP sockets");
            lastGoodResponse=TimingClock.currentTimeMillis();
            switchUdpSocket();
        }
    }

    private void switchUdpSocket()
    {

        // Uses the same lock as send, so a datagram is never written while the socket is being
        // replaced.
        synchronized(LOCK)
        { udp.switchUdpSocket(); }
    }

    public UdpClientLossyTransport(LossyClientMessageHandler client)
    {
        this.lossy = client;
    }

    public void init(UDPClient client)
    {
        this.udp = client;
    }

    @Override public boolean providesGuaranteedDelivery()
    {
        return false;
    }

    final Object LOCK = new Object();
    @Override public void sendMessage(LossyClient lsclient, Message message) throws MessageTooLargeException
    {
        try
        {
            // outgoing messages are wrapped in a 3001000 frame
            Message wrap = new Message(3001000);
            wrap.append(message);
            final byte[] tosend = MessageUtils.messageToBytes(wrap);
            // Framed messages over 512 bytes are rejected before sending unless they are
            // LOSSY_GUARANTEED_MESSAGE_PART_X parts. The exception is rethrown to the caller,
            // unlike other failures.
            if(tosend.length>512 && message.getType()!=LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X) throw new MessageTooLargeException(tosend.length);
            synchronized(LOCK)
            {
                udp.send(tosend);
            }
            bytesSent += tosend.length;
        }
        catch(MessageTooLargeException x)
        {
            throw x;
        }
        catch(IOException x)
        {
            // Send failures are only logged, at most once per window, so a dead link does not
            // flood the output.
            if(TimingClock.currentTimeMillis()>lastPrintout+10*1000)
            {
                System.out.println("[UdpClient] (no further printouts for 10s) Unable to send to " + udp.getRemoteAddr() + " " + x);
                lastPrintout=TimingClock.currentTimeMillis()+10*1000;
            }
        }
        catch(Exception x)
        {
            if(TimingClock.currentTimeMillis()>lastPrintout+10*1000)
            {
                // The generic branch also covers a send made before init, when udp is still null.
                if(udp!=null) System.out.println("[UdpClient] (no further printouts for 10s) Unable to send to " + udp.getRemoteAddr() + " " + x);
                else System.out.println("[UdpClient] (no further printouts for 10s) Unable to send to null "+x);
                x.printStackTrace();
                lastPrintout=TimingClock.currentTimeMillis()+10*1000;
            }
        }
    }
    long lastPrintout=0;

    @Override public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress)
    {
        // Frames of any type other than 3001000 and 3002000 are decoded and then ignored.
        Message m = MessageUtils.bytesToMessage(dat);
        // 3002000 frames are responses, 3001000 frames are incoming framed messages
        if(m.getType()==3002000)
        {
            // A response is delivered with a new responder-backed transport, so any reply goes
            // back through that responder and uid rather than this client.
            Message rec = (Message) m.get(0);
            lossy.lossyMessageReceived(new UdpResponderLossyTransport(respond, uid), rec, null);
        }
        else if(handleIncoming && m.getType()==3001000) lossy.lossyMessageReceived(this, m.getNextMessage(), null);
    }

    @Override public String getUnderlyingProtocolDescription()
    {
        return "UDP";
    }

    @Override public String toString()
    {
        if(udp!=null) return "UdpClientLossyTransport("+udp.getRemoteAddr()+")";
        return "UdpClientLossyTransport(null)";
    }

    String networkID;
    @Override public String getNetworkLinkID()
    {
        // Built from the remote address on first use and then cached, so it needs init to have
        // run.
        if(networkID==null) networkID="udp:"+udp.getRemoteAddr();
        return networkID;
    }
}
