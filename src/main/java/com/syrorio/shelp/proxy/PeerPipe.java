/*
 * Keeps one connection per peer configuration to other peer servers, either dialled out by connect
 * (build-stamp exchange, handshake, auth-token login) or handed in already accepted through
 * registerPeerPipe. Each connection splits its stream into two multiplexed channels, so that both
 * ends can serve requests and send their own over the same link at once. Outgoing one-way messages
 * get a random ID appended and recorded in the shared seen cache, are put on a per-config queue,
 * and are drained by a per-config SendThread that opens the pipe on demand, backing off for 60 s
 * after a failed attempt. Incoming messages whose ID is already in the seen cache are dropped. In
 * a server JVM, a ServiceThread wakes every 25 s to reload configs, share out license counts to
 * peers and fire change notifications.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;
import bcutil.SingleStringKeyHashProvider;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import utils.multiplex.MultiplexerInputStream;
import utils.multiplex.MultiplexerOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import utils.message.transaction.multi.BasicMTTransactionClient;
import utils.message.transaction.multi.BasicMTTransactionServer;
import valriza.message.Message;
import utils.message.SinglesListener;
import utils.message.TransactionListener;
import utils.progtools.Cache;
import utils.progtools.net.URLParser;
import utils.progtools.time.Times;
import utils.stream.StreamUtils;

public class PeerPipe implements NodeLinkStatusListener, PC
{
    /**
     * Passed as the picker to sendMessageToAll to limit a broadcast to peers whose config enables
     * history sync.
     */
    public static final PeerConfigPicker HISTORY_PICKER = new PeerConfigPicker()
    {
    	public boolean pickConfig(PeerConfig config)
    	{
         return config.isSyncHistory();
    	}
    };
    /**
     * Passed as the picker to sendMessageToAll to limit a broadcast to peers whose config enables
     * session-token sync.
     */
    public static final PeerConfigPicker SESSIONS_PICKER = new PeerConfigPicker()
    {
    	public boolean pickConfig(PeerConfig config)
    	{
         return config.isSyncSessionTokens();
    	}
    }; 
    
    /**
     * Sent as the first field of the version announcement in init; the receiving handler reads
     * this int and discards it.
     */
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Minimum gap in milliseconds between a failed outgoing connection for a config and the next
     * attempt for it; the log message in getOrCreatePeerPipe reports it as 60 s.
     */
    public static final int MAX_FREQ = 60 * 1000;

    public static final long LICENSE_ISSUE_TIMEOUT = Times.ONE_DAY;
    
    /**
     * When a peer's queue already holds more than 5000 messages, sendMessageInternal discards all
     * of them before adding the new one, so a queue never grows past 5001 entries.
     */
    private static final int QUEUE_MAX_SO_CLEAR = 5000;
    
    /**
     * Set either by connect or by the accepting constructor; getOrCreatePeerPipe uses its isAlive
     * state to decide whether a cached pipe can be reused.
     */
    private NodeLink sock;
    private PeerConfig config;  
    private InputStream in;
    private OutputStream out;
    /**
     * Reads requests from mux channel 0 and answers on channel 1; the peer's client does the
     * reverse, so requests from each end reach the other end's server.
     */
    private BasicMTTransactionServer server;
    /**
     * Sends on channel 0 and reads replies on channel 1, mirroring the server's channels.
     */
    private BasicMTTransactionClient client;
    
    private BCUtilOutputStream bcout;
    private BCUtilInputStream bcin;
    
    private MultiplexerOutputStream mxout;
    private MultiplexerInputStream mxin;
    
    /**
     * One lock object per config, created under pipes_LOCK, so concurrent callers for the same
     * peer dial once while different peers can connect in parallel.
     */
    private static HashMap<PeerConfig, Object> createLocks = new HashMap<PeerConfig, Object>();
    private static ServiceThread serviceThread = null;
    
    /**
     * The ServiceThread constructor starts the thread itself, so assigning it here is enough to
     * begin the periodic license and config loop, and only in a server JVM.
     */
    static
    {
    	if (ServerManagement.isServerJVM())
    		serviceThread = new ServiceThread();
    }

    /**
     * Holds at most one pipe per config; putting a new pipe for a config first shuts the old one
     * down.
     */
    private static HashMap<PeerConfig, PeerPipe> pipes = new HashMap<PeerConfig, PeerPipe>();
    
    /**
     * Queues are never removed, so messages already waiting for a peer survive pipe replacement
     * and cleanup.
     */
    private static HashMap<PeerConfig, BlockingQueue<Message>> queues = new HashMap<PeerConfig, BlockingQueue<Message>>();
    private static HashMap<PeerConfig, SendThread> threads = new HashMap<PeerConfig, SendThread>();
    
    /**
     * Read by nextID; the sendMessage paths call it while holding pipes_LOCK.
     */
    private static Random rand = new Random();
    
    /**
     * Guards pipes, queues, threads and createLocks.
     */
    private static final Object pipes_LOCK = new Object();
    
    private static final Object seen_LOCK = new Object();
    /**
     * Message IDs already sent or handled, up to 5000 entries, guarded by seen_LOCK. Recording our
     * own outgoing IDs means a copy that comes back in is ignored.
     */
    private static Cache<String, String> seen = new Cache<String, String>("PeerPipeSeen", 5000);

    
    /**
     * Outgoing side: dials the peer and logs in, throwing if the build stamp, the handshake or the
     * auth token is rejected.
     */
    private PeerPipe(PeerConfig config, String myPeerName) throws IOException, TechClient.WrongPasswordException, Exception
    {
        this.config = config;
        connect(myPeerName, config);
    }
    
    /**
     * Incoming side: takes a link and a BCUtil whose handshake was done by the caller, and
     * identifies this end by the local peer server name.
     */
    private PeerPipe(NodeLink sock, BCUtil bcu, PeerConfig config) 
    {
        this.config = config;
        this.sock = sock;
        init(bcu, config, PeerConfig.getPeerServerName());
    }

    /**
     * Stops serving at once, but the link itself is closed by SlowShutdown only after a 15 s
     * delay, on its own thread so the caller does not wait.
     */
    private void shutdown(String reason)
    {
    	try{
    	server.shutdown();
    	}
    	catch(Exception x){x.printStackTrace();}
    	new SlowShutdown(sock, reason).start();
    }
    
    private void connect(String myPeerName, PeerConfig config) throws IOException, TechClient.WrongPasswordException, Exception
    {
    	System.out.println("[PeerPipe] Connecting from:"+myPeerName+" to:"+config);
        // Prefixing a scheme lets URLParser split a host or host:port string into its hostname and
        // port parts.
        URLParser parser = new URLParser("http://" + config.getHostname());
        
    	sock = SHelpNodelinkConnector.getConnection(parser.getHostname(), parser.getPort(true), this);

    	// The first thing each side writes is an 8-byte build stamp. A mismatch or failed read
    	// stops the link and becomes an IOException before any handshake.
    	StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getPeerPipeMagicBuildDate());
        sock.getOutputStream().flush();
    	InputStream in = sock.getInputStream();
    	try
    	{
    		long remoteMagic = StreamUtils.readLong(in);
    		if (BuildDateUtil.getPeerPipeMagicBuildDate() != remoteMagic)
    		{
    			System.out.println(BuildDateUtil.getPeerPipeMagicBuildDate()+" != "+remoteMagic);
    			// Thrown only to reach the catch below, which turns every failure here into the
    			// same stop and IOException.
    			throw new Exception();
    		}
    	}
    	catch(Exception e)
    	{
    		sock.stop("Peer server does not appear to be a QuaneVik server or is an incompatible version");
    		throw new IOException("Peer server does not appear to be a QuaneVik server or is an incompatible version");
    	}
        
        BCUtil bcu = new BCUtil();
        // With a stored public key hash, the handshake is set to require a valid hash and is given
        // that single stored value; without one, hash validation is turned off.
        if (config.getPubKeyHash() != null)
        {
            bcu.setValidHashRequired(true);
            bcu.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(config.getPubKeyHash()));
        }
        else
            bcu.setValidHashRequired(false);
        
        // The handshake runs on the raw socket streams; init later takes a clone of the resulting
        // bcu for each direction.
        bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true, null);
        System.out.println("[PeerPipe] Handshake done. Sending my peer name "+myPeerName);
        
        // The login carries the peer name and then the auth token, and the peer answers with a
        // plain int, where 1 means accepted.
        Message pplogin = new Message();
        pplogin.append(myPeerName);
        pplogin.append(config.getAuthToken());
        
        BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), pplogin);
        sock.getOutputStream().flush();
        
        int success = StreamUtils.readInt(sock.getInputStream());
        
        // Any other reply deletes the stored config, stops its SendThread and the link, then
        // throws; getOrCreatePeerPipe then records the failure time for back-off.
        if (success != 1)
        {
            System.out.println("[Peer] Deleting peer config - No auth token for peer pipe to " + config.getHostname());
            config.deleteConfig();
            cleanup(config);
            sock.stop("Peer login failed - incorrect authentication token");
            throw new TechClient.WrongPasswordException("Peer login failed - incorrect authentication token");
        }
        
        init(bcu, config, myPeerName);
    }
        
    /**
     * Stops and forgets the SendThread for this config; its queue and any pipe in the pipes map
     * are left as they are.
     */
    public static void cleanup(PeerConfig config)
    {
        synchronized (pipes_LOCK)
        {
            SendThread st = threads.get(config);
            if (st != null)
            {
                st.die();
                threads.remove(config);
            }
        }
    }

    /**
     * The three NodeLinkStatusListener callbacks only log; pipe replacement is driven by the
     * isAlive check in getOrCreatePeerPipe, not by these events.
     */
    public void linkDown(NodeLink link, Throwable reason)
    {
        System.out.println("[Peer] Connection to peer is DOWN: " + reason + " - " + link);
    }

    public void linkOK(NodeLink link)
    {
        System.out.println("[Peer] Connection to peer is OK - " + link);
    }

    public void linkDead(NodeLink link, String reason)
    {
        System.out.println("[Peer] Connection to peer is DEAD: " + reason + " - " + link);
    }

    
    /**
     * Builds the stream stack socket, then BCUtil wrappers, then multiplexer, then transaction
     * server and client, and sends the version announcement; it needs sock to be set first.
     */
    private void init(BCUtil bcu, PeerConfig config, String myID)
    {
        in = sock.getInputStream();
        out = sock.getOutputStream();
        
        // The two directions get separate clones of the handshaken BCUtil rather than sharing one
        // instance.
        bcout = new BCUtilOutputStream(out, bcu.clone());
        bcin = new BCUtilInputStream(in, bcu.clone());
        
        mxout = new MultiplexerOutputStream(bcout);
        mxin = new MultiplexerInputStream(bcin, "PeerPipeMxinReader");
        
        PeerMessageHandler handler = new PeerMessageHandler();
        server = new BasicMTTransactionServer(mxin.getInputStream((short)0, "PeerPipeServerIn"), mxout.getOutputStream((short)1), handler, 20, 20, false);
        
        // The same handler takes both one-way messages (doMessage) and request/reply transactions
        // (doTransaction).
        server.setSingleMessageListener(handler);
        server.setAutoHandleExceptions(true);
        
        client = new BasicMTTransactionClient(mxin.getInputStream((short)1, "PeerPipeClientIn"), mxout.getOutputStream((short)0));
        client.setAutoHandleExceptions(true);
        
        // protocol version announcement
        Message version = new Message(4006000);
        // The field order matches what the 4006000 case in doMessage reads: version, auth token,
        // identity. The trailing random ID is popped off by doMessage before those fields are
        // read.
        version.append(PROTOCOL_VERSION);
        version.append(config.getAuthToken());
        version.append(myID);
        version.append(nextID());
        
        try
        {
            // An IOException here is dropped, so a failed announcement leaves the pipe in use
            // without any error.
            client.doSend(version);
        }
        catch (IOException x){}
    }
    
    /**
     * Creates the queue lazily under the lock, so every caller gets the same queue for a config
     * for the life of the JVM.
     */
    private static BlockingQueue<Message> getQueueFor(PeerConfig config)
    {
        synchronized (pipes_LOCK)
        {
            BlockingQueue<Message> queue = queues.get(config);
            
            if (queue == null)
            {
                queue = new LinkedBlockingQueue<Message>();
                queues.put(config, queue);
            }
            
            return queue;
        }
    }

    /**
     * Keeps at most one SendThread per config in the map; after cleanup has removed one, the next
     * send starts a fresh thread.
     */
    private static void startSendThread(PeerConfig config)
    {
        synchronized (pipes_LOCK)
        {
            SendThread st = threads.get(config);
            
            if (st == null)
            {
                st = new SendThread(config);
                threads.put(config, st);
                st.start();
            }
        }
    }

    /**
     * Returns a cached pipe whose link is alive. Otherwise it dials under a per-config lock, so
     * that only one caller connects while others wait and reuse the result. A pipe with a dead
     * link is dropped first. Back-off example: if the last failure was at t=100000 and the call
     * comes at t=130000, the gap of 30000 is under 60000, so it throws without dialling.
     */
    private static PeerPipe getOrCreatePeerPipe(PeerConfig config) throws Exception
    {
    	long t = 0;
    	Object createLock = null;
    	
    	synchronized (pipes_LOCK)
    	{    
    		PeerPipe pipe = pipes.get(config);
    		
    		if (pipe != null && pipe.sock != null && (!pipe.sock.isAlive()))
    		{
    			pipes.remove(config);
    			pipe = null;
    		}
    		
    		if (pipe != null)
    			return pipe;
    		
    		t = SafeClock.currentTimeMillis();
    		if (t - config.getTransient_lastConnectFailure() < MAX_FREQ)
    			throw new IOException("Peer pipe create attempt too soon, backing off");
    		
    		createLock = createLocks.get(config);
    		if (createLock == null)
    		{
    			createLock = new Object();
    			createLocks.put(config, createLock);
    		}
    	}
    	
    	String myPeerName = PeerConfig.getPeerServerName();
    	// A caller that waited here re-reads the map and returns the pipe the first caller stored,
    	// instead of dialling again.
    	synchronized (createLock)
    	{
    		PeerPipe pipe = null;
    		
    		synchronized(pipes_LOCK)
    		{
    			pipe = pipes.get(config);
    		}
    		
    		if (pipe == null)
    		{
    			try
    			{
    				pipe = new PeerPipe(config, myPeerName);
    			}
    			catch (Exception x)
    			{
    				System.out.println("[Peer] Unable to make outgoing connection to " + config.getIdentity() + " / " + config.getHostname() + ", will not attempt another connection for " + (MAX_FREQ/1000) + "s");
    				// Recording the failure time makes every call for this config in the next 60 s
    				// fail fast at the check above.
    				config.setTransient_lastConnectFailure(SafeClock.currentTimeMillis());
    				throw x;
    			}
    			
    			synchronized(pipes_LOCK)
    			{ 
    				// An incoming pipe may have been registered while this one was dialling; the
    				// older entry is shut down and replaced by the new outgoing pipe.
    				PeerPipe tmp = pipes.get(config);
    				if (tmp != null)
    					tmp.shutdown("Duplicate pipe created");
    				pipes.put(config, pipe);
    			}
    		} 	
    		
    		return pipe;
    	}   	
    }

    /**
     * Waits 15 s and then stops the link with the given reason; an interrupt only cuts the wait
     * short.
     */
    private static class SlowShutdown extends Thread
    {
    	NodeLink sock;
    	String reason;

    	public SlowShutdown(NodeLink sock, String reason)
    	{
    		this.sock = sock;
    		this.reason = reason;
    	}

    	public void run()
    	{
    		try
    		{
    			Thread.sleep(15000);
    		}
    		catch (Exception x){}

    		sock.stop(reason);
    	}


    }
    
    /**
     * Every 25 s it compares the counts of connected peers and stored configs with the previous
     * round, reloads configs, sends each peer its license share, and then calls the ProxyServer
     * notifications.
     */
    private static class ServiceThread extends Thread
    {
        public ServiceThread()
        {
            start();
        }

        public void run()
        {
        	// -1 means no earlier sample, so the first round never counts as a change.
        	int previouslyStored = -1;
        	int previouslyConnected = -1;
        	
            while (true)
            {
                try{Thread.sleep(25000);}
                catch (Exception ignored){}
                
                boolean notifyPeers = false;
                
                int connected = getConnectedPeerList().size();
                
                if (previouslyConnected != -1  && previouslyConnected != connected)
                {
                	if (CentralDebugging.PX_PEER_PROCESSING)
                		System.out.println("[PeerPipe] "+connected+" peers connected vs previously "+previouslyConnected+" notifying peers changed");
                	notifyPeers = true;
                }
                
                previouslyConnected = connected;
                
                ArrayList<PeerConfig> list; 
                
                try
                {
                    list = PeerConfig.loadAll();
                    PeerConfig.updateToLatest(list);
                    
                    int stored = list.size();
                    
                    if (previouslyStored != -1  && previouslyStored != stored)
                    {
                    	if (CentralDebugging.PX_PEER_PROCESSING)
                    		System.out.println("[PeerPipe] "+stored+" peer configs stored vs previously "+previouslyStored+" notifying peers changed");
                    	notifyPeers = true;
                    }
                    
                    previouslyStored = stored;
                    
                    if (CentralDebugging.PX_PEER_PROCESSING)
                    	System.out.println("[PeerPipe] "+stored+" peer configs stored");
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                    // A config load failure skips the rest of this round, including license
                    // messages and both notifications.
                    continue;
                }
                
                int availableLicenses = 0;
                
                // If the license limit cannot be read, the pool stays 0 and every peer is told 0
                // licenses this round.
                try{availableLicenses = LicenseConfig.get().getMaxSHSessions();}catch(Exception x){System.out.println("[PeerPipe] Unable to check license limit (no license loaded?)");}
                
                for (PeerConfig config : list)
                {
                	// If any loaded config reports licenses issued to this server, this server
                	// hands out none of its own.
                	if (config.getTransientMyIssuedLicenses() > 0)
                		availableLicenses = 0;
                }
                
                for (PeerConfig config : list)
                {
                    try
                    {
                        // Greedy split in list order. Example: with 10 available and peers asking
                        // 4, 8 and 3, the first gets 4 (6 left), the second gets 6 (0 left) and
                        // the third gets 0.
                        int toIssue = config.getLicensesToIssue();
                        
                        if (availableLicenses >= toIssue)
                            availableLicenses -= toIssue;
                        else
                        {
                            toIssue = availableLicenses;
                            availableLicenses = 0;
                        }
                        
                        // licenses issued to peer
                        Message m = new Message(4002000);
                        m.append(toIssue);
                        
                        // Sent every round through the queued path, even when the count is 0 or
                        // has not changed.
                        sendMessage(config, m);
                    }
                    catch (Exception x)
                    {
                        x.printStackTrace();
                    }
                }
                
                ProxyServer.INSTANCE.notifyMaxSessionsIfChanged();
                
                if (notifyPeers)
                	ProxyServer.INSTANCE.notifyPeersChanged();
            }
        }
    }

    /**
     * Takes messages from its config's queue one at a time and sends each through a pipe got or
     * created on demand. A message that fails to send is kept in next and retried, so order is
     * preserved and nothing is skipped.
     */
    private static class SendThread extends Thread
    {
        PeerConfig config;
        BlockingQueue<Message> queue;
        
        private boolean die = false;
        
        public SendThread(PeerConfig config)
        {
            this.config = config;
            this.queue = getQueueFor(config);
            
            if (CentralDebugging.PX_PEER_PROCESSING)
            	System.out.println("[PeerPipe] Started queue to " + config.getIdentity() + " / " + config.getHostname());
        }
        
        public void run()
        {
            Message next = null;
            
            while (!die)
            {
                try
                {
                    if (next == null)
                    {
                        if (CentralDebugging.PX_PEER_PROCESSING)
                        	System.out.println("[PeerPipe] Waiting for next message");
                        next = queue.take();
                    }
                    
                    if (CentralDebugging.PX_PEER_PROCESSING)
                    	System.out.println("[PeerPipe] Got " + next);
                    
                    if (next == null)
                    {
                        try{Thread.sleep(1000);}catch (Exception ignored){}
                        continue;
                    }
                    
                    try
                    {
                        PeerPipe pipe = getOrCreatePeerPipe(config);
                        pipe.client.doSend(next);
                        next = null;
                    }
                    catch (Exception x)
                    {
                        // After a send failure it waits 15 s here and another 2 s in the outer
                        // catch, so retries are about 17 s apart.
                        try{Thread.sleep(15000);}catch (Exception ignored){}
                        
                        throw x;
                    }
                }
                catch (Exception x)
                {
                    System.out.println("[Peer] Unable to send: " + x);
                    if (CentralDebugging.PX_PEER_PROCESSING)
                    	x.printStackTrace();
                    
                    try{Thread.sleep(2000);}catch (Exception ignored){}
                }
            }
            
            System.out.println("[Peer] SendThread terminating for " + config);
        }

        /**
         * The flag is read only at the top of each loop pass, so a thread blocked in take ends
         * after its next message has been handled.
         */
        public void die()
        {
            die = true;
        }
    }

    /**
     * Joins two random longs as decimal text, for example -42 and 17 give "-4217", so IDs vary in
     * length and may contain a minus sign.
     */
    private static String nextID()
    {
    	return Long.toString(rand.nextLong()) + Long.toString(rand.nextLong());
    }

    /**
     * Makes sure a SendThread exists, clears an overfull queue, then enqueues. The queue is
     * unbounded, so put does not block in practice.
     */
    private static void sendMessageInternal(PeerConfig config, Message m)
    {
        startSendThread(config);

        if (CentralDebugging.PX_PEER_MESSAGES)
        	System.out.println("[PeerPipe] Sending " + m);

        BlockingQueue<Message> queue = getQueueFor(config);
        
        if (queue.size() > QUEUE_MAX_SO_CLEAR)
            queue.drainTo(new ArrayList<Message>());
        
        try
        {
            queue.put(m);
        }
        catch (InterruptedException x)
        {
            x.printStackTrace();
        }

    }

    /**
     * The pipe is built, and its version announcement sent, before the lock is taken; only the
     * swap in the map is locked.
     */
    public static void registerPeerPipe(PeerConfig config, NodeLink sock, BCUtil bcu)
    {
        PeerPipe pipe = new PeerPipe(sock, bcu, config); 

        synchronized (pipes_LOCK)
        {
            PeerPipe tmp = pipes.get(config);
            if (tmp != null)
                tmp.shutdown("Replacement pipe connected from other side");
            
            pipes.put(config, pipe);
        }
        
        showPeerStatus();
    }
    
    /**
     * Reports every config in the pipes map, with no liveness check, so a pipe whose link has just
     * died is still listed as OK.
     */
    public static void showPeerStatus()
    {
        ArrayList<PeerConfig> configs = PeerPipe.getConnectedPeerList();
        
        if (configs.size() == 0)
            System.out.println("[Peer] No peer servers connected");
        else
            System.out.println("[Peer] " + configs.size() + " peer servers connected");

        for (PeerConfig config : configs)
            System.out.println("[Peer] Peer connection to " + config.getIdentity() + " / " + config.getHostname() + " is OK");        
    }
    
    public static void loadFromConfigs()
    {
        ArrayList<PeerConfig> configs = PeerConfig.loadAll();
        loadFromConfigs(configs);
    }
    
    /**
     * Tries to connect every stored config, logging each failure without stopping the others, then
     * closes pipes whose config is no longer stored. Returns the number of configs given, not the
     * number connected.
     */
    private static int loadFromConfigs(ArrayList<PeerConfig> configs)
    {
        if (configs.size() == 0)
            System.out.println("[Peer] No peer servers configured");
        else
            System.out.println("[Peer] " + configs.size() + " peer servers configured");

        for (PeerConfig config : configs)
            try
            {
                getOrCreatePeerPipe(config);
                System.out.println("[Peer] Peer connection to " + config.getIdentity() + " / " + config.getHostname() + " is OK");
            }
            catch (Exception x)
            {
                System.out.println("[Peer] No peer connection to " + config.getIdentity() + " / " + config.getHostname() + " (" + x + ")");
                x.printStackTrace();
            }
        
        synchronized(pipes_LOCK)
        {
            // Copying the keys first lets entries be removed while looping.
            PeerConfig[] keys = pipes.keySet().toArray(new PeerConfig[]{});
            
            for (PeerConfig key : keys)
            {
                if (!key.hasStoredConfig())
                {
                    System.out.println("[Peer] Closing peer connection to " + key.getIdentity() + " / " + key.getHostname());
                    pipes.remove(key).shutdown("Peer pipe config no longer exists");
                }
            }
        }
        
        return configs.size();
    }

    public static void sendMessageToAll(Message m)
    {
    	sendMessageToAll(m, null);
    }
    
    /**
     * Appends one new ID to a shallow clone rather than to the caller's message, so every peer
     * gets the same ID. If no pipes are registered, nothing is queued at all.
     */
    public static void sendMessageToAll(Message m, PeerConfigPicker picker)
    {
        m = m.cloneShallow();
        
        synchronized (pipes_LOCK)
        {
        	m.append(nextID());
        }
        
        // peek returns the element just appended, which is the ID that the receiver's doMessage
        // pops.
        String id = (String)m.peek();
        
        synchronized (seen_LOCK)
        {
            seen.addToCache(id, id);
        }
        
        ArrayList<PeerConfig> urls = getConnectedPeerList();
        
        if (CentralDebugging.PX_PEER_PROCESSING)
        	System.out.println("[Pipe] Sending " + m + " to " + (urls == null?"0 (null)":urls.size()) + " peers");
        
        for (PeerConfig url : urls)
        {
        	// A null picker sends to every connected peer; otherwise only configs it returns true
        	// for are used.
        	if (picker != null)
        		if (!picker.pickConfig(url))
        		{
        			
        			if (CentralDebugging.PX_PEER_PROCESSING)
        				System.out.println("[Pipe] Skipping "+url);
        			
        			continue;
        		}
        	
        	if (CentralDebugging.PX_PEER_PROCESSING)
        		System.out.println("[Pipe] Sending to "+ url);
            sendMessageInternal(url, m);
        }
    }
    
    /**
     * Queues for one peer even if no pipe exists yet; the SendThread connects when it takes the
     * message.
     */
    public static void sendMessage(PeerConfig config, Message m)
    {
        m = m.cloneShallow();
        
        synchronized (pipes_LOCK)
        {
            m.append(nextID());
        }
        
        String id = (String)m.peek();
        synchronized (seen_LOCK)
        {
            seen.addToCache(id, id);
        }
  
        sendMessageInternal(config, m);  
    }

    /**
     * Returns a copy of the keys taken under the lock, so callers can loop over it without holding
     * pipes_LOCK.
     */
    public static ArrayList<PeerConfig> getConnectedPeerList()
    {
    	Object[] keys;
    	
    	synchronized (pipes_LOCK)
    	{
    		keys = pipes.keySet().toArray();
    	}
    	
        ArrayList<PeerConfig> list = new ArrayList<PeerConfig>();            

        for (Object key : keys)
            list.add((PeerConfig)key);    

        return list;
    }    

    /**
     * A synchronous request/reply that bypasses the queue and the seen IDs and dials on demand.
     * The remote doTransaction answers only type 4001000 and throws for any other type.
     */
    public static Message transactMessage(PeerConfig config, Message m) throws Exception
    {
        return getOrCreatePeerPipe(config).client.doTransaction(m);
    }

    /**
     * An inner class, so config refers to the config of the pipe this handler belongs to.
     */
    private class PeerMessageHandler implements TransactionListener, SinglesListener
    {
        String remoteAuthKey;
        String remoteIdentity;
        
        //SINGLE
        public void doMessage(Message m)
        {
            // The ID is removed before any field is read. The check and the add happen under one
            // lock, so two copies of a message arriving together are handled only once.
            String id = (String)m.pop();
            synchronized (seen_LOCK)
            {
                if (seen.containsKey(id))
                {
                    if (CentralDebugging.PX_PEER_MESSAGES)
                    	System.out.println("[PeerPipe] Ignored duplicate " + m);
                    return;
                }
                
               seen.addToCache(id, id);
            }
            
            if (CentralDebugging.PX_PEER_MESSAGES)
            	System.out.println("[PeerPipe] Incoming send " + m);

            switch (m.getType())
            {
                case 4006000: // protocol version
                    // The version number is read and ignored; an announcement with no further
                    // fields is accepted with no effect.
                    m.getNextInt();
                    if (m.hasNext())
                    {
                        remoteAuthKey = m.getNextString();
                        remoteIdentity = m.getNextString();

                        // The identity is updated only when the token matches this pipe's config;
                        // the config stored under that token is then loaded, updated and saved.
                        if (remoteAuthKey == null || !remoteAuthKey.equals(config.getAuthToken()))
                        {
                            System.out.println("[PeerPipe] Ignoring identity update with non-matching auth token from " + config.getHostname());
                            break;
                        }

                        try
                        {
                            PeerConfig remoteConfig = PeerConfig.fromFile(remoteAuthKey);
                            remoteConfig.updateIdentity(remoteIdentity);
                            remoteConfig.save();
                        }
                        catch (IOException x)
                        {
                            x.printStackTrace();
                        }
                    }
                    break;
                    
                case 4002000: // licenses issued
                {
                    // Stored as a transient count on the connected config for this peer.
                    int licenses = m.getNextInt();
                    if (CentralDebugging.PX_LICENSE_SERVER)
                        System.out.println("[LicenseServer] Issued " + licenses + " sessions from " + config.getIdentity());
                    
                    PeerConfig.getConnected(config).setTransientMyIssuedLicenses(licenses);
                }
                break;
                
                case 4003000: // session registered
                {
                    System.out.println("[PeerPipe] Received session add notification");
                    // The key string and token bytes are passed as they are to the authentication
                    // helper.
                    String key = m.getNextString();
                    byte[] token = m.getNextByteArray();
                    ProxyServer.INSTANCE.getAuthenticationHelper().peerRegisterSessionID(key,token);                                        
                }
                break;
                
                case 4004000: // session removed
                {
                    System.out.println("[PeerPipe] Received session remove notification");
                    String key = m.getNextString();
                    byte[] token = m.getNextByteArray();
                    ProxyServer.INSTANCE.getAuthenticationHelper().peerRemoveSessionID(key,token);
                }
                break;
                
                case 4005000: // session history
                {
                	System.out.println("[PeerPipe] Received history notification");
                	
                	// The nested message is turned back into a session and added to the local
                	// history.
                	Message historyMessage = m.getNextMessage();
                	
                	AbstractSession sessionToRegister = AbstractSession.fromMessage(historyMessage);
                	
                	ProxyServer.INSTANCE.registerSessionInHistory(sessionToRegister, false);
                	
                }
                break;

                // Unknown one-way types are ignored, but their ID stays in the seen cache.
                default: break;
            }
        }
        
        //TRANSACTION
        public Message doTransaction(Message m) throws Exception
        {
            if (CentralDebugging.PX_PEER_MESSAGES)
            	System.out.println("[PeerPipe] Incoming transaction " + m);

            switch (m.getType())
            {
                // Returning the request unchanged gives the caller of transactMessage a round-trip
                // check.
                case 4001000: // echoed back unchanged
                    return m;

                // With auto exception handling turned on, this exception is handled by the
                // transaction server rather than by this class.
                default:
                    throw new IOException("Unrecognised message type " + m.getType());
            }
        }
    }

    public interface PeerConfigPicker
    {
    	/**
    	 * Returns true to include the given peer in a broadcast.
    	 */
    	public boolean pickConfig(PeerConfig config);
    }
}
