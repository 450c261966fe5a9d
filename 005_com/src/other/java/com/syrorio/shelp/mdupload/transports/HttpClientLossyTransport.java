/*
 * Sends lossy-protocol messages over HTTP by POSTing each one to the server address with
 * "lossyproc" appended, then hands every message in the reply body back to the client. Transports
 * that share an address also share one per-address Singleton from a static map. That Singleton's
 * lock serialises their requests, so only one POST per address is in flight at a time. Because
 * each send waits for the server's answer, the transport reports guaranteed delivery, while the
 * UDP transports do not.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.util.BandwidthReporting;
import com.syrorio.shelp.util.HttpClientSocketTracker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import valriza.message.Message;
import valriza.message.MessageUtils;

import utils.networking.URLUtil;
import utils.progtools.clock.TimingClock;
import utils.stream.StreamUtils;

public class HttpClientLossyTransport implements LossyTransport
{
    /**
     * Keyed by the full "…/lossyproc" address, so every instance built from the same base URL,
     * including clones with other registry IDs, resolves to the same Singleton.
     */
    private static final HashMap<String, Singleton> locks = new HashMap<>();
    private static final Object locks_LOCK = new Object();

    private String addr;
    private final String machineRegistryID;

    public HttpClientLossyTransport(String addr, String machineRegistryID)
    {
        this.addr=addr;
        if(!this.addr.endsWith("/")) this.addr+="/";
        this.addr += "lossyproc";
        this.machineRegistryID = machineRegistryID;

        System.out.println("[HttpClientLossyTransport] Initialised with "+addr);
    }

    public HttpClientLossyTransport cloneWithNewID(String machineRegistryID)
    {
        return new HttpClientLossyTransport(addr.substring(0, addr.length()-"lossyproc".length()), machineRegistryID);
    }

    @Override public boolean providesGuaranteedDelivery()
    {
        // A send returns only after the POST has been written and the whole response has been
        // read.
        return true;
    }

    public static Singleton getSingleton(String addr)
    {
        // Lookup and insert happen under one lock, so two threads asking for a new address cannot
        // create two Singletons.
        synchronized(locks_LOCK)
        { Singleton lock = locks.get(addr);
            if(lock==null)
            { lock=new Singleton();
                locks.put(addr, lock);}
            return lock;}
    }

    @Override public void sendMessage(LossyClient client, Message message)
    {
        // The per-address Singleton does the work; this instance supplies only its address,
        // registry ID and itself as the reply transport.
        Singleton sg = getSingleton(addr);
        sg.sendMessage(client, message, addr, machineRegistryID, this);
    }

    private static class Singleton
    {
        final Object addrLOCK = new Object();

        /**
         * One tracker per address, which logs the running socket count each time the HTTP client
         * opens a new socket.
         */
        final HttpClientSocketTracker sockTracker = new HttpClientSocketTracker("Lossy")
        {
            @Override public int newSocketCreated(Socket socket)
            {
                int count = super.newSocketCreated(socket);
                System.out.println("[LossyTransport] New SSL HTTP client (ns=" + count + ") for " + socket);
                return count;
            }
        };

        public Singleton()
        {

        }

        public void sendMessage(LossyClient client, Message message, String addr, String machineRegistryID, HttpClientLossyTransport transport)
        {
            try
            {
                if(CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT)
                    System.out.println("[SecmsgInitial] HttpClient asked to send "+message);
                long startedWaiting=TimingClock.currentTimeMillis();
                synchronized(addrLOCK)
                {
                    // The wait is measured only once the lock is held. If a previous request held
                    // it for more than 110000 ms, this message is dropped without being sent.
                    if(TimingClock.currentTimeMillis()-startedWaiting>110000)
                        { System.out.println("[SecmsgInitial] ***WARNING HttpClient unable to get addr lock within 110s, exiting to clear"); return; }

                    // Two random numbers in the query make each request URL different, and caching
                    // is also turned off below.
                    URL url = new URL(addr + "?rand=" + Math.random() + Math.random());
                    URLConnection conn = URLUtil.getURLConnection(url);
                    conn.setDoOutput(true);
                    // 2 * 60000 = 120000 ms, which matches the 110 s lock wait above.
                    conn.setReadTimeout(2 * 60000);
                    conn.setUseCaches(false);
                    conn.connect();
                    OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                    // The request body is the registry ID as a UTF-8 string followed by the
                    // encoded message bytes.
                    StreamUtils.writeStringUTF8(out, machineRegistryID);

                    byte[] datOut = MessageUtils.messageToBytes(message);
                    StreamUtils.writeBytes(out, datOut);
                    out.flush();
                    out.close();

                    if(CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT)
                        System.out.println("[SecmsgInitial] POSTed the message, waiting for messages in response");
                    // Opening the input stream sends the request and waits for the server's reply,
                    // up to the read timeout.
                    InputStream in = conn.getInputStream();
                    if (CentralDebugging.SG_BANDWIDTH_REPORTING) BandwidthReporting.sentHttp("Lossy Transport " + url.getHost(), datOut.length);

                    byte[] dat = StreamUtils.readAll(in);
                    if (CentralDebugging.SG_BANDWIDTH_REPORTING)
                        BandwidthReporting.receivedHttp("Lossy Transport " + url.getHost(), dat.length);

                    if(CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT)
                        System.out.println("[SG] Read messages in response to post which included "+message+", size is "+dat.length);
                    // An empty body means the server had nothing to return. A non-empty body is
                    // one message whose children are the individual replies.
                    if(dat.length>0)
                    {
                        Message list = MessageUtils.bytesToMessage(dat);
                        for(int i=0;i<list.length();i++)
                        {
                            Message rec = (Message) list.get(i);
                            if(CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT)
                                System.out.println("[SG] Read messages in response to post which included "+message+", "+i+" is "+rec);

                            // Each reply names this transport as its source, so the client can
                            // answer over the same HTTP link.
                            client.lossyMessageReceived(transport, rec, null);
                        }
                    }
                }
            }
            catch(IOException x)
            {
                System.out.println("[HttpClientLossyTransport] Failed to send message to "+addr+": "+x);
                // A plain refused connection is logged in one line; other I/O failures also print
                // a stack trace.
                if(!(x instanceof ConnectException)) x.printStackTrace();
            }
        }
    }

    @Override public String getUnderlyingProtocolDescription()
    {
        return "HTTP";
    }

    @Override public String getNetworkLinkID()
    {
        // The full POST URL, including the "lossyproc" suffix.
        return addr;
    }
}
