/*
 * Runs a set of performance checks against a support server, logged in as the OEM admin user
 * through TechClient. The constructor does all the work. Among available machines whose name
 * contains "accepttestsessions", it picks one per polling protocol and records in errors each
 * protocol with no such machine. It then runs each test phase over every picked machine before the
 * next phase starts. Throughput lines collect in info, and getErrors and getInfo return both
 * buffers. Static helpers open raw NodeLink or socket connections to a URL, and main reads a port
 * and password from a properties file and runs the battery against localhost.
 */
package com.syrorio.tests;

import com.syrorio.TestResourceBundle;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import utils.stream.StreamUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.progtools.JobPool;
import utils.progtools.net.URLParser;

/**
 * Extends TechClientAdapter so the instance can pass itself as the listener of its own TechClient.
 */
public class FrameworkBattery extends TechClientAdapter
{
    /**
     * One newline-ended line for each protocol that has no test machine.
     */
    StringBuffer errors = new StringBuffer();
    /**
     * One line per machine and filesystem target, giving the rate from the middle one-second
     * window.
     */
    StringBuffer info = new StringBuffer();
    
    public String getErrors(){ return errors.toString(); }
    public String getInfo(){ return info.toString(); }
    
    /**
     * Set once in the constructor and used by the instance test methods for host, port and server
     * calls.
     */
    TechClient client;
    
    public FrameworkBattery(String host, int port, String password) throws Exception
    {
        TechCredentials creds = new TechCredentials();
        creds.setUsername(OemBranding.OEM_ADMIN_USERNAME);
        creds.setPassword(password);
        client = new TechClient("en",new TestResourceBundle(),host,port,creds,false,this);
        
        int attendeeLimit = client.getAttendeeLimit();
        System.out.println("Attendee limit: "+attendeeLimit);
        
        Machine[] machines = client.getEntireMachineList_Expensive();
        ArrayList<Machine> macs = new ArrayList();
        Machine http = null, udp = null, https = null;
        // When several matching machines share a protocol, the last one in the server's list is
        // used.
        for(Machine machine : machines)
        {
            if(!machine.isAvailable()) continue;
            String name = machine.getMachineName().getName();
            // The match ignores case, so a name such as "AcceptTestSessions-1" qualifies.
            if(!name.toLowerCase().contains("accepttestsessions")) continue;
            macs.add(machine);
            System.out.println("Available test machine: "+machine.getMachineName()+" "+machine.getPollingProtocolAsString());
            // polling protocol: 2 = HTTP, 3 = HTTPS, 1 = UDP
            if(machine.getPollingProtocol() == 2) http = machine;
            else if(machine.getPollingProtocol() == 3) https = machine;
            else if(machine.getPollingProtocol() == 1) udp = machine;
        }
        
        // Targets are ordered HTTP, UDP, HTTPS, whatever order the server listed them in.
        ArrayList<Machine> targets = new ArrayList();
        if(http == null)
        {
            errors.append("Unable to test HTTP RA service (none found)\n");
            System.out.println("***WARNING*** Unable to test HTTP RA service");
        }
        else targets.add(http);

        if(udp == null)
        {
            errors.append("Unable to test UDP RA service (none found)\n");
            System.out.println("***WARNING*** Unable to test UDP RA service");
        }
        else targets.add(udp);

        if(https == null)
        {
            errors.append("Unable to test HTTPS RA service (none found)\n");
            System.out.println("***WARNING*** Unable to test HTTPS RA service");
        }
        else targets.add(https);
        
        // Each loop finishes for all targets before the next begins, so every rate measurement
        // ends before any config fetch starts.
        for(Machine machine : targets) testLossyTransactionsPerSecond(machine);
        for(Machine machine : targets) testConfigureFetches(machine);
        for(Machine machine : targets) testConcurrent(machine);
    }
   
    /**
     * Opens NodeLink echo sessions to the client's host and port, over an HTTP endpoint at /data
     * when http is true and over raw TCP otherwise. The single attempt acts as a template that
     * each ConcurrentNlEcho clones. With concurrent, 10 echo threads run in a JobPool and are
     * joined; otherwise 50 sessions run one after another on the calling thread through direct run
     * calls. It then waits 2 s and exits the JVM with status 0, so nothing after a call to it
     * runs.
     */
    private void testConcurrentHttpSessions(boolean http, boolean concurrent, boolean download) throws Exception
    {
        Proxy proxy = JWSystem.getDefaultDetectedProxy();
        if(proxy == null) System.out.println(new Date()+": - No HTTP Proxy (null)\n");
        else System.out.println(new Date()+": "+proxy.toString()+"\n");

        Node them = new Node();
        Node tmpme = new Node();
        tmpme.setSingleUse(false);
        
        if(http)
        {
            tmpme.setRemoteNodeAddress(them,new HttpEndpoint(new URL("http://"+client.getHost()+":"+client.getPort()+"/data")));
        }
        else
        {
            tmpme.setRemoteNodeAddress(them,new TcpEndpoint(client.getHost(),client.getPort()));
        }
        NodelinkAttempt attempt = new NodelinkAttempt("NL Connection on Port "+client.getPort(),tmpme,them,0,null);

        if(concurrent)
        {
            JobPool pool = new JobPool();
            for(int i=0;i<10;i++) pool.addStart(new ConcurrentNlEcho(attempt,download));
            pool.joinAll();
        }
        else
        {
            for(int i=0;i<50;i++) (new ConcurrentNlEcho(attempt,download)).run();
        }
        Thread.sleep(2000);
        System.out.println("****************************************************");
        System.out.println("All concurrent NL echo attempts completed OK");
        System.out.println("****************************************************");
        System.exit(0);
    }
    
    /**
     * Guards concDone, which echo threads increment after a finished transfer.
     */
    Object conc_LOCK = new Object();
    int concDone = 0;
    /**
     * One diagnosis session over a NodeLink. It sends a magic long and expects int 1, then sends a
     * mode code chosen by download, followed by K and N. It moves K*1024*N bytes in the chosen
     * direction, exchanges an int 1 acknowledgement, and ends with a closing code, a 2 s wait and
     * stopImmediate. Failures are printed, not rethrown.
     */
    class ConcurrentNlEcho extends Thread
    {
        NodelinkAttempt attempt;
        boolean download;
        InputStream in;
        OutputStream out;
        
        /**
         * K is the block size in KB and N the number of blocks. With K=1 and N=1000000, one
         * session moves 1,024,000,000 bytes.
         */
        int K = 1, N = 1000000; // N blocks of K KB each

        public ConcurrentNlEcho(NodelinkAttempt attempt, boolean download)
        {
            this.attempt = attempt;
            this.download = download;
        }
        @Override
        public void run()
        {
            try
            {
                // Cloned so each thread drives its own attempt rather than the shared template.
                NodelinkAttempt orig = attempt.cloneNew();
                try
                {
                    // Exceptions here are only printed. Success is judged afterwards by
                    // wasSuccessful, after polling isFinished every 100 ms.
                    orig.attemptNow();
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
                while(!orig.isFinished()) Thread.sleep(100);
                if(!orig.wasSuccessful())
                {
                    System.out.println("Attempt to establish NL FAILED!");
                }
                else
                {
                    NodeLink sock = orig.getNodeLink();
                    in = sock.getInputStream();
                    out = sock.getOutputStream();

                    System.out.println("Writing MAGIC");
                    StreamUtils.writeLong(out,944162751881113601L);
                    out.flush();
                    System.out.println("Looking for OK?");

                    // Any reply other than 1 ends this session before the command is sent.
                    if(1 != StreamUtils.readInt(in)) throw new Exception("Server does not allow connection diagnosis (too old?)");
                    System.out.println("Got OK?");
                    
                    if(download)
                    {
                        StreamUtils.writeInt(out,95000);
                    }
                    else
                    {
                        StreamUtils.writeInt(out,94000);
                    }
                    StreamUtils.writeInt(out,K);
                    StreamUtils.writeInt(out,N);
                    out.flush();
                    
                    System.out.println("Wrote command");

                    long actual = ((long)K)*1024*(long)N;
                    int tosend = K*1024*N;
                    
                    // The download loop needs the int. The long product checks it: 1*1024*1000000
                    // = 1,024,000,000 fits below 2,147,483,647, but K=3 would give 3,072,000,000
                    // and throw here before any data moves.
                    if(actual != tosend) throw new Exception("Integer overflow: "+actual+" != "+tosend);
                    
                    System.out.println("Will send "+tosend);
                    long T = System.currentTimeMillis();
                    if(download)
                    {
                        int len = K*1024*N;
                        int tot = 0;
                        byte[] buf = new byte[512];
                        int n = 0;
                        while(tot < len)
                        {
                            n = in.read(buf);
                            // Only positive reads are counted. A read of 0 or -1 before len bytes
                            // arrive aborts the session.
                            if(n > 0) tot += n;
                            if(n == 0) throw new Exception("ZERO data length?");
                            if(n == -1) throw new Exception("Unexpected end of stream");
                        }
                        // Once the full amount has arrived this side sends int 1. In upload mode
                        // the roles are reversed, and this side waits for the 1 instead.
                        StreamUtils.writeInt(out,1);
                        out.flush();
                    }
                    else
                    {
                        byte[] dat = new byte[1024*K];
                        for(int i=0;i<N;i++)
                        {
                            out.write(dat);
                            // Flushing after each K KB block pushes it out at once, giving N
                            // flushes per upload.
                            out.flush();
                        }
                        out.flush();
                        System.out.println("All written!");
                        if(1 != StreamUtils.readInt(in)) throw new Exception("Upload test failed?");
                    }
                    T = System.currentTimeMillis() - T;
                    System.out.println("All done! "+T+"ms");
                    // Reached only when the transfer and its acknowledgement succeeded.
                    synchronized(conc_LOCK){ concDone++; }

                    StreamUtils.writeInt(out,93000); // done
                    out.flush();
                    Thread.sleep(2000);
                    sock.stopImmediate("done");
                }
            }
            catch(Exception x)
            {
                x.printStackTrace();
            }
        }
    }
    
    /**
     * Makes N connections to the URL's host and port through getSpecificConnection, with 4 as its
     * first argument, and writes and flushes one long on each. Errors are swallowed, so the loop
     * always runs N times. It pauses 250 ms after connections 0, 10, 20 and so on.
     */
    public static void testBadNlVersionConnects(String url, int N) throws Exception
    {
        URLParser parser = new URLParser(url);
        String host = parser.getHostname();
        int port = parser.getPort(true);
        
        for(int i=0;i<N;i++)
        {
            // Bad NL version
            try
            {
                NodeLink NL = SHelpNodelinkConnector.getSpecificConnection(4,host,port,null);
                OutputStream out = NL.getOutputStream();
                StreamUtils.writeLong(out,1234); // bad NL version magic
                out.flush();
            }
            catch(Exception x)
            {

            }
            System.out.println("Finished FDHTTP Bad NL connection "+i);
            if(i%10 == 0){ try{ Thread.sleep(250); }catch(Exception x){} }
        }
    }
    
    /**
     * Opens N sockets to the URL, with TLS when its protocol is https and plain TCP otherwise. It
     * writes one fixed request to each and leaves it open without reading, pausing 200 ms between
     * sockets.
     */
    public static void testHungSgSocketTimeouts(String url, int N) throws Exception
    {
        javax.net.ssl.SSLSocketFactory factory = (javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory.getDefault();
        
        URLParser parser = new URLParser(url);
        
        System.out.println("TESTING: Creating 300 RA ping attempts that will hang during select and leave the socket open, check on server using PX_DEBUG_SOCKET_LEAKS or PX_DEBUG_SOCKET_ALL");
        for(int i=0;i<N;i++)
        {
            Socket sock;
            if(parser.getProtocol(true).equals("https"))
            {
                javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket)factory.createSocket(parser.getHostname(),parser.getPort(true));
                javax.net.ssl.SSLParameters params = ssl.getSSLParameters();
                // Turns on hostname checking against the server certificate, which a plain
                // SSLSocket does not do by default.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
                sock = ssl;
            }
            else
            {
                sock = new Socket(parser.getHostname(),parser.getPort(true));
            }
            OutputStream out = sock.getOutputStream();
            sock.getInputStream();
            out.write("GET /machine-1490075339743?ping=0B04034DCB70010800011753475F2D3530393939343134383939373936333032323500010132000103342E3407EE0206015AEF694CA800011A5353756974652D342D342D32303137303331352D313332303535000110386561343738396234333735386237310800 HTTP/1.1\n\n".getBytes());
            out.flush();
            Thread.sleep(200);
        }
    }

    private void testConcurrent(Machine machine) throws Exception
    {
        System.out.println("TESTING: Concurrent transactions against "+machine.getName()+" ("+machine.getPollingProtocolAsString()+")");
        // XXX IMPLEMENT
    }
    
    /**
     * Runs eight fetches, each after a random pause of 0 to 2500 ms, timing
     * getServiceConfigViaSecMsg with SafeClock. A null config is only logged and is not added to
     * errors.
     */
    private void testConfigureFetches(Machine machine) throws Exception
    {
        System.out.println("TESTING: Secmsg fetch SG configure against "+machine.getName()+" ("+machine.getPollingProtocolAsString()+")");
        
        // Delay a range of times, get the SG config info over SecMsg, assuming all is OK
        for(int i=0;i<8;i++)
        {
            Thread.sleep((long)(Math.random()*2500));
            long T = SafeClock.currentTimeMillis();
            SimpleGatewayConfig config = client.getServiceConfigViaSecMsg(machine.getMachineID(),null);
            T = SafeClock.currentTimeMillis() - T;
            
            if(config == null) System.out.println("***WARNING*** problem fetching configuration file");
            else System.out.println(T+"ms");
        }
    }
    
    /**
     * Counts how many getRemoteTime calls finish within one-second windows: three windows against
     * the "SG_Server" filesystem, then three against the machine's ID. Only the second window (i
     * == 1) goes into info, for example "(<protocol> / <name>) 420 server FS transact/s (max
     * 12ms)". A call started just before the deadline still counts, so a window can run past 1000
     * ms.
     */
    private void testLossyTransactionsPerSecond(Machine machine) throws Exception
    {
        System.out.println("TESTING: Secmsg transactions per second against "+machine.getName()+" ("+machine.getPollingProtocolAsString()+")");
        
        TechClientFS fs = new TechClientFS(client,"SG_Server");
        for(int i=0;i<3;i++)
        {
            long N = 0;
            long T = SafeClock.currentTimeMillis()+1000;
            long longest = 0;
            while(SafeClock.currentTimeMillis() < T)
            {
                long cur = SafeClock.currentTimeMillis();
                fs.getRemoteTime();
                cur = SafeClock.currentTimeMillis() - cur;
                // longest holds the slowest single call in the current window.
                if(cur > longest) longest = cur;
                N++;
            }
            System.out.println(N+" server FS transactions per second"); 
            if(i == 1) info.append("("+machine.getPollingProtocolAsString()+" / "+machine.getName()+") "+N+" server FS transact/s (max "+longest+"ms)\n");
        }
        fs = new TechClientFS(client,machine.getMachineID());
        for(int i=0;i<3;i++)
        {
            long N = 0;
            long T = SafeClock.currentTimeMillis()+1000;
            long longest = 0;
            while(SafeClock.currentTimeMillis() < T)
            {
                long cur = SafeClock.currentTimeMillis();
                fs.getRemoteTime();
                cur = SafeClock.currentTimeMillis() - cur;
                if(cur > longest) longest = cur;
                N++;
            }
            System.out.println(N+" SG FS transactions per second");
            if(i == 1)  info.append("("+machine.getPollingProtocolAsString()+" / "+machine.getName()+") "+N+" RA FS transact/s (max "+longest+"ms)\n");
        }
        // One more call on the machine's filesystem, printed for reference.
        System.out.println("Remote time: "+fs.getRemoteTime());
    }
    
    /**
     * Sets JVM-wide networking defaults before any connection: 30 s connect and read timeouts, and
     * up to 1000 keep-alive HTTP connections per destination.
     */
    public static void main(String[] args)throws Exception
    {
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");
        System.setProperty("http.maxConnections", "1000");

        JWLaunchProperties.setUpTestProperties();
        Properties props = new Properties();
        // The path is relative to the working directory. shPort must be present and numeric, or
        // parseInt throws.
        props.load(new FileInputStream("../Credentials/LocalShServerCredentials.properties"));
        int port = Integer.parseInt(props.getProperty("shPort"));
        String password = props.getProperty("shPassword");
        // All tests run inside the constructor. Here the only output is what they print to the
        // console.
        new FrameworkBattery("localhost",port,password);
    }
}
