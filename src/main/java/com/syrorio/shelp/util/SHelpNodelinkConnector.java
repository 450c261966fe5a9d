/*
 * Builds a NodeLink connection to a server by racing several transports (direct TCP, SSL over TCP,
 * HTTP-encapsulated and, behind a switch, HTTPS-encapsulated) through a ConcurrentAttempt. Each
 * attempt gets a staggered start delay and the shared ping validator. Before the attempts are
 * built, a background PortsThread reads the server's /availableports list so that some attempts
 * can also target port 443. A successful connect stores the host and port in static fields, and
 * the short diagnoseConnectionIssues overload reuses them to run timed TCP, UDP or HTTP tests and
 * write a text report. Also provides a UDP external-address query and a thread-stack dump that
 * groups threads sharing the same trace.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.AttemptValidation;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.ConcurrentAttemptListener;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sgateway.SGHttpsUtil;
import com.syrorio.shelp.common.PC;
import com.syrorio.tests.Testing;
import utils.stream.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortanix.jwutils.JWSystem;

import valriza.message.Message;
import utils.message.MessageUtils;
import valriza.progtools.CheapTimingPrintStream;
import utils.progtools.Counter;
import utils.progtools.MapOfLists;
import utils.switches.Switches;
import utils.udp.bidirectional.StatelessUDPListener;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

/**
 * A utility class that can help create NodeLink connections to an SH server by trying
 * different types of connections in parrallel and determining the first one that works
 */
public class SHelpNodelinkConnector implements ConcurrentAttemptListener {

    /**
     * Static toggles read only by diagnoseConnectionIssues to choose which tests run; with these
     * defaults only the UDP test runs.
     */
    public static boolean DIAGNOSE_INCLUDE_UDP_TO_SERVER = true;
    public static boolean DIAGNOSE_INCLUDE_PURE_HTTP = false;
    public static boolean DIAGNOSE_INCLUDE_DIRECT_TCP = false;

    /**
     * Each round of validate writes the magic long, flushes, and then waits to read one long back
     * before sleeping 100 ms. The deadline is checked only at the top of a round, so at least one
     * full exchange happens. With the 100 ms budget used by DEF_VALIDATOR, that is typically a
     * single round. Any IOException from the stream calls propagates out of validate.
     */
    static class PingValidator implements AttemptValidation {
        long duration;
        public PingValidator(long duration) {
            this.duration = duration;
        }
        public void validate(String desc, NodeLink nl) throws IOException {
            final long quit = System.currentTimeMillis() + duration;
            System.out.println("[SHelpNLConn] Validating " + desc + " " + duration + "...");
            while (System.currentTimeMillis() < quit) {
                StreamUtils.writeLong(nl.getOutputStream(), PC.PINGTEST_CONNECTION_MAGIC_v1);
                nl.getOutputStream().flush();
                StreamUtils.readLong(nl.getInputStream());
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    
                }
            }
            System.out.println("[SHelpNLConn] Validated");
        }
    }

    /**
     * One validator instance is shared by every attempt built in this class, each given a 100 ms
     * ping budget.
     */
    static AttemptValidation DEF_VALIDATOR = new PingValidator(100);

    /**
     * Set only after getConnection succeeds, so they stay null and 0 until then; the no-host
     * diagnose overload passes these values on.
     */
    private static String lastHost;
    private static int lastPort;

    private SHelpNodelinkConnector() {
    }

    /**
     * Callback from ConcurrentAttempt. getConnection appends every attempt to the current layer,
     * so layer 0 is the only one it builds.
     */
    public void layerFailed(int layerIndex) {
        if (layerIndex == 0) {
            System.out.println("Direct or proxied TCP connections failed");
        }
    }    

    /**
     * Fetches a comma-separated port list from the given URL on its own thread so the caller can
     * bound the wait with join. Entries that fail Integer.parseInt are skipped: "80,443" gives
     * {80, 443}, but "80, 443" gives only {80} because of the space. ports stays null if nothing
     * parses or if any error occurs.
     */
    private static class PortsThread extends Thread {

        URL url;
        int[] ports;

        public PortsThread(URL url) {
            this.url = url;
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(url.openStream());
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buf = new byte[500];
                int n = 0;
                // Reads until the stream reports end (-1); reads that return 0 bytes add nothing.
                while (n != -1) {
                    n = in.read(buf);
                    if (n > 0) {
                        bout.write(buf, 0, n);
                    }
                }
                String allports = new String(bout.toByteArray(), "UTF8");

                String[] all = allports.split(",");
                ArrayList list = new ArrayList();
                for (int i = 0; i < all.length; i++) {
                    try {
                        list.add(new Integer(Integer.parseInt(all[i])));
                    } catch (Exception e) {
                    }
                }
                if (list.size() > 0) {
                    int[] tmp = new int[list.size()];
                    for (int i = 0; i < tmp.length; i++) {
                        tmp[i] = ((Integer) list.get(i)).intValue();
                        System.out.println("Server is available on port " + tmp[i]);
                    }
                    ports = tmp;
                } else {
                    ports = null;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Sends a type 2001000 message once, then resends it after each 100 ms sleep, up to 11 sends
     * over about one second, stopping early once the listener holds a reply. Fields 0 and 1 of the
     * reply are printed as the external IP and port. If no reply arrives, nothing is printed and
     * nothing is returned.
     */
    public static void quizUDP(String host, int http_port) {
        try {
            StatelessUDPListener listener = new StatelessUDPListener();
            UDPClient client = new UDPClient(host, http_port, listener);
            Message m = new Message(2001000);
            client.send(MessageUtils.messageToBytes(m));
            for (int i = 0; i < 10; i++) {
                if (listener.hasData()) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                client.send(MessageUtils.messageToBytes(m));
            }
            if (listener.hasData()) {
                Message ret = MessageUtils.bytesToMessage(listener.getAndClearData());
                System.out.println("My external IP is " + ret.get(0));
                System.out.println("My external port is " + ret.get(1));
            }
        } catch (IOException x) {
            x.printStackTrace();
        }



    }

    /**
     * Targets the last host and port that getConnection connected to, with liveConnection set to
     * true.
     */
    public static String diagnoseConnectionIssues(boolean extended) throws Exception {
        return diagnoseConnectionIssues(lastHost, lastPort, extended, true);
    }

    public static String diagnoseConnectionIssues(String host, int http_port, boolean extended, boolean liveConnection) throws Exception {
        return diagnoseConnectionIssues(host, http_port, extended, liveConnection, new StringBuffer());
    }
    /**
     * Builds a short summary and a detailed log (sb) side by side. The returned text is the
     * summary, a newline, then the log, and the same text is also written to
     * ConnectionDiagnosis.txt in the working directory. A failed file write is only printed.
     */
    public static String diagnoseConnectionIssues(String host, int http_port, boolean extended, boolean liveConnection, StringBuffer sb) throws Exception {

        ConnectionDiagnosis diag;
        final StringBuffer summary = new StringBuffer();
        summary.append("Checking for issues with connection to (" + SGHttpsUtil.getRequiredHttpProtocol() + ") " + host + ":" + http_port + " ["+extended+"]...\n");
        sb.append("More detailed debug information follows...\n\n");
        sb.append(new Date() + ": Diagnosing NodeLink connection types\n");
        double minsEach = 1.5;
        if (extended) {
            minsEach = 5.5;
        }

        sb.append("\n");
        sb.append(new Date() + ": Please NOTE: This connection test will test various aspects of your connection \n");
        sb.append(new Date() + ": including the ongoing stability of your connections to the SH server.\n");
        sb.append(new Date() + ": It will take some minutes to complete...\n");
        sb.append("\n");

        // Both ports start as http_port. ssl_proxying_port becomes 443 only if the server lists
        // 443. The join waits at most 8 s, and if the query has not finished by then, ports is
        // still null and both ports stay unchanged.
        int http_or_tcp_port = http_port;
        int ssl_proxying_port = http_port;
        try {
            PortsThread portquery = new PortsThread(new URL(SGHttpsUtil.getRequiredHttpProtocol() + "://" + host + ":" + http_port + "/availableports"));
            portquery.start();
            portquery.join(8 * 1000);
            int[] ports = portquery.ports;
            if (ports != null) {
                for (int i = 0; i < ports.length; i++) {
                    if (ports[i] == 443) {
                        ssl_proxying_port = 443;
                        sb.append(new Date() + ": Proxying attempts will be made to port 443 (default is " + http_port + ")\n");
                    }
                }
            }
        } catch (Throwable e) {
        }
        // Carries forward whether an earlier test succeeded, so appendResult marks only the first
        // successful test as the preferred connection.
        boolean workedSoFar = false;

        final Node them = new Node();
        Node tmpme;

        if (DIAGNOSE_INCLUDE_DIRECT_TCP){

        sb.append(new Date() + ": Testing Direct TCP connection\n");
        tmpme = new Node();
        tmpme.setSingleUse(true);
        tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port));
        final NodelinkAttempt attempt = new NodelinkAttempt("Direct TCP connection on port " + http_or_tcp_port, tmpme, them, 2, DEF_VALIDATOR);
        diag = new ConnectionDiagnosis();
        // diagnoseFromClient returns a String array; appendResult reads element 0 as the summary
        // text and element 2 as the status.
        boolean worked = appendResult(sb, summary, !workedSoFar, diag.diagnoseFromClient(attempt, extended, liveConnection, sb));
        workedSoFar = workedSoFar || worked;

        }
        if (DIAGNOSE_INCLUDE_UDP_TO_SERVER) {

            final DecimalFormat df = new DecimalFormat("###0.###");
            sb.append(new Date() + ": Testing UDP to server\n");
            sb.append(new Date() + ": - (port " + http_or_tcp_port + ")\n");

            // The UDPTestWait constructor blocks for the whole test: 360 sends spaced 150 ms apart
            // (about 54 s) plus a 7 s wait for late replies, so roughly a minute per port.
            UDPTestWait test = new UDPTestWait(host, http_or_tcp_port, sb);
            if (test.workedOK) {
                // Loss is 100 minus (100 / requests) × validResponses. For example, 342 replies to
                // 360 requests gives 100 − 95 = 5% loss and 18 lost packets.
                sb.append(new Date() + ": -- Successful responses (" + test.validResponses + "/" + test.requests + " = " + df.format(100 - ((double) 100 / (double) test.requests) * test.validResponses) + "% loss, " + (test.requests - test.validResponses) + " packets) from server for UDP on " + http_or_tcp_port + "\n");
            } else {
                sb.append(new Date() + ": -- No response from server for UDP on " + http_or_tcp_port + "\n");
            }

            // The second UDP run happens only when the server advertised 443 and the main port is
            // not already 443.
            if (http_or_tcp_port != ssl_proxying_port) {
                sb.append(new Date() + ": - (port " + ssl_proxying_port + ")\n");
                test = new UDPTestWait(host, ssl_proxying_port, sb);
                if (test.workedOK) {
                    sb.append(new Date() + ": -- Successful response (" + test.validResponses + "/" + test.requests + " = " + df.format(100 - ((double) 100 / (double) test.requests) * test.validResponses) + "%loss, " + (test.requests - test.validResponses) + " packets)  from server for UDP on " + ssl_proxying_port + "\n");
                } else {
                    sb.append(new Date() + ": -- No response from server for UDP on " + ssl_proxying_port + "\n");
                }
            }
        }

        // Logs the detected system proxy before the test so the report shows whether an HTTP proxy
        // was in play.
        if (DIAGNOSE_INCLUDE_PURE_HTTP) {
            sb.append(new Date() + ": Testing Pure HTTP connection\n");
            try {
                Proxy proxy = JWSystem.getDefaultDetectedProxy();
                if (proxy == null) {
                    sb.append(new Date() + ": - No HTTP Proxy (null)\n");
                } else {
                    sb.append(new Date() + ": " + proxy.toString() + "\n");
                }
            } catch (Throwable t) {
                sb.append(new Date() + ": - Unable to check proxy settings " + t + "\n");
            }

            tmpme = new Node();
            tmpme.setSingleUse(true);
            // Port 80 is left out of the URL because it is the default for http.
            if (http_or_tcp_port == 80) {
                tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://" + host + "/data")));
            } else {
                tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://" + host + ":" + http_or_tcp_port + "/data")));
            }

            final NodelinkAttempt attempt = new NodelinkAttempt("HTTP connection (via HTTP proxy if necessary) on port " + http_or_tcp_port, tmpme, them, 0, DEF_VALIDATOR);

            diag = new ConnectionDiagnosis();

            boolean worked = appendResult(sb, summary, !workedSoFar, diag.diagnoseFromClient(attempt, extended, liveConnection, sb));
            workedSoFar = workedSoFar || worked;
        }

        sb.append("\n");
        sb.append(new Date() + ": All tests are complete, please press the 'copy to clipboard' button and email the results to your tech.\n");
        // Summary first, so the per-test verdicts appear ahead of the timestamped log.
        String result = summary.toString() + "\n" + sb.toString();
        try {
            FileOutputStream fout = new FileOutputStream("ConnectionDiagnosis.txt");
            fout.write(result.getBytes());
            fout.flush();
            fout.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /**
     * All the work happens in the constructor. Replies arrive through handleMessage, and only
     * messages with the same type as the request (55430003) are counted. After sending and
     * waiting, die() closes the client, and any failure from die() is ignored.
     */
    static class UDPTestWait implements UDPListener {

        UDPClient client;
        boolean finished = false;
        boolean workedOK = false;
        int validResponses = 0;
        int requests = 0;

        public UDPTestWait(String host, int port, StringBuffer sb) {
            try {
                final int freq = 150;
                final int Nsecs = 60;
                sb.append(new Date() + ": -- Testing UDP (t=" + freq + "ms, s=" + Nsecs + "s)...\n");
                client = new UDPClient(host, port, this);
                Message m = new Message(55430003);
                // 1000 / 150 is integer division and gives 6, so the loop sends 6 × 60 = 360
                // requests.
                for (int i = 0; i <  ((1000/freq) * Nsecs); i++) {
                    client.send(MessageUtils.messageToBytes(m));
                    Thread.sleep(freq);
                    requests++;
                }
                // Seven-second grace period so that replies still in flight are counted before the
                // client is closed.
                Thread.sleep(7000);
                sb.append(new Date() + ": -- Finished waiting for responses\n");
            } catch (Exception x) {
                x.printStackTrace();
                workedOK = false;
                finished = true;
            }
            try {
                die();
            } catch (Exception e) {
            }
        }

        /**
         * Any matching reply sets workedOK, so a single answer is enough for the test to count as
         * successful.
         */
        public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
            Message m = MessageUtils.bytesToMessage(dat);
            if (m.getType() == 55430003) {
                workedOK = true;
                finished = true;
                validResponses++;
            } else {
                System.out.println("Received invalid message");
            }
        }

        public void die() {
            client.die();
        }
    }

    /**
     * Always appends the test's summary text. A status of "FAIL" (in any case) returns false with
     * no verdict. Any other status returns true. For the first success only, a PROBLEM note is
     * added if the summary text contains "died", otherwise an OK note.
     */
    private static boolean appendResult(StringBuffer sb, StringBuffer summary, boolean noneWorkedSoFar, String[] result) {
        summary.append(result[0]);
        if (result[2].equalsIgnoreCase("FAIL")) {
            return false;
        } else if (noneWorkedSoFar) {
            if (result[0].indexOf("died")!=-1) {
            summary.append(" -- ***PROBLEM*** This is the preferred connection but it appeared to fail one or more times after it was established.\n");
            summary.append(" -- This might indicate that the a network security device or virus/network protection software is interfering with the connection after it has been established on the port mentioned above.\n");
            } else {
                summary.append(" -- ***OK*** This is the preferred connection and it appeared to work OK without any failures.\n");                
            }
        }
        return true;
    }

    /**
     * Command-line entry: takes host and port as arguments or prompts for them on stdin. It prints
     * the server's /allversions text over plain http, then races the transports with no forced
     * type and exits.
     */
    public static void main(String[] args) throws Exception {
        // Installed before any other output so that every following line goes through the timing
        // stream.
        System.setOut(new CheapTimingPrintStream(System.out));
        System.out.println("Cheap timing print stream installed");
        System.out.println("Usage: SHelpNodelinkConnector <host> <port> [extended]");

        String host, port;
        if (args.length == 0) {
            System.out.println("Host:");
            host = StreamUtils.readLine(System.in, null);
            System.out.println("Port:");
            port = StreamUtils.readLine(System.in, null);
        } else {
            host = args[0];
            port = args[1];
        }

        String versions = StreamUtils.readAllAsStringUTF8(new URL("http://" + host + ":" + port + "/allversions").openStream());
        System.out.println(versions);

        System.out.println("Connection: " + getConnection(host, Integer.parseInt(port), null));

        System.exit(0);
    }

    public static NodeLink getLocalProxyServerConnection() throws Exception {
        return getLocalProxyServerConnection(null);
    }

    /**
     * Builds a NodeLink directly to the in-process endpoint named LOCAL-PROXYSERVER, with no
     * racing or validation. Unlike the attempt nodes, this node is not marked single-use.
     */
    public static NodeLink getLocalProxyServerConnection(NodeLinkStatusListener status) throws Exception {

        Node them = new Node();
        Node tmpme = new Node();
        tmpme.setRemoteNodeAddress(them, new LocalEndpoint("LOCAL-PROXYSERVER"));

        return new NodeLink(tmpme, them);
    }


    /**
     * The type codes select which attempts are added: 2 adds direct TCP only; 3 adds SSL-over-TCP
     * and HTTPS-encapsulated; 4 adds HTTP-encapsulated only; -1 adds all enabled kinds. Any other
     * value matches no attempt.
     */
    public static NodeLink getSpecificConnection(int type, String host, int http_port, NodeLinkStatusListener status) throws Exception {
       return getConnection(type,host,http_port,status);
    }
    public static NodeLink getConnection(String host, int http_port, NodeLinkStatusListener status) throws Exception {
        return getConnection(-1,host,http_port,status);
    }
    
    /**
     * Chooses delays from the switches and the forced type, builds one single-use Node per
     * candidate endpoint against a shared remote Node, appends the allowed ones to one
     * ConcurrentAttempt layer, and returns the NodeLink of the winning attempt.
     */
    private static NodeLink getConnection(int type, String host, int http_port, NodeLinkStatusListener status) throws Exception {
        System.out.println("[Nodelink] Using NodeLink attempt utility to make connection...");
        NodeLink sock;

        // Only in testing mode with randomisation on and no forced type: each quarter of the
        // random range forces HTTP, TCP or HTTPS, and the last quarter keeps -1 so that all
        // transports race.
        if (Testing.amTesting() && Testing.queryTestingBoolean("RANDOMISE_CONNECTION_TYPES") && type==-1) {
            final double rand = Math.random();
            if (rand < 0.25) {
                System.out.println("[Testing] Randomly forced HTTP transport");
                type = 4;
            } else if (rand < 0.5) {
                System.out.println("[Testing] Randomly forced TCP transport");
                type = 2;
            } else if (rand < 0.75) {
                System.out.println("[Testing] Randomly forced HTTPS transport");
                type = 3;
            } else {
                System.out.println("[Testing] Forced no specific transport to test multi-connects");
            }
        }


        // Same /availableports probe as the diagnosis, with the same 8 s limit; it only decides
        // whether extra attempts target 443.
        int http_or_tcp_port = http_port;
        int ssl_proxying_port = http_port;
        try {
            PortsThread portquery = new PortsThread(new URL(SGHttpsUtil.getRequiredHttpProtocol() + "://" + host + ":" + http_port + "/availableports"));
            portquery.start();
            portquery.join(8 * 1000);
            int[] ports = portquery.ports;
            if (ports != null) {
                for (int i = 0; i < ports.length; i++) {
                    if (ports[i] == 443) {
                        ssl_proxying_port = 443;
                        System.out.println("Proxying attempts will be made to port 443 (default is " + http_port + ")");
                    }
                }
            }
        } catch (Throwable e) {
        }

        Node tmpme;
        final Node them = new Node();

        // The delays are passed to each NodelinkAttempt, and lower values are meant to be tried
        // first. Example with the default switches, type -1, port 8080 and 443 advertised: TCP on
        // 8080 at 0, SSL on 8080 at 3000, SSL on 443 at 3500, HTTP on 8080 at 4500, and, when full
        // duplex is switched on, HTTPS on 8080 at 6000 and on 443 at 7000.
        long HTTP_ENCAPSULATED_DELAY;
        long HTTPS_ENCAPSULATED_DELAY;
        long SSL_HTTPS_URL_DELAY ;
        long TCP_DIRECT_DELAY = 0;
        // Either SSL switch swaps the order so that HTTP encapsulation starts before SSL.
        if (Switches.SH_1566_prioritiseTransportHttpOverSsl || Switches.SH_1566_disableSslTransport) {
            HTTP_ENCAPSULATED_DELAY = 3000;
            HTTPS_ENCAPSULATED_DELAY = 4500;
            SSL_HTTPS_URL_DELAY = 6000;
        } else {
            SSL_HTTPS_URL_DELAY = 3000;
            HTTP_ENCAPSULATED_DELAY = 4500;
            HTTPS_ENCAPSULATED_DELAY = 6000;
        }
        if (type == 4) {
            System.out.println("[Nodelink] Trying to specifically establish an HTTP connection...");
            HTTP_ENCAPSULATED_DELAY = 0; // try this one first
            TCP_DIRECT_DELAY = 1500;
            HTTPS_ENCAPSULATED_DELAY = 3000;
        } else if (type == 3) {
            System.out.println("[Nodelink] Trying to specifically establish an HTTPS connection...");            
            HTTPS_ENCAPSULATED_DELAY = 0; // try this one first
            SSL_HTTPS_URL_DELAY = 0;
            TCP_DIRECT_DELAY = 4000;
            HTTP_ENCAPSULATED_DELAY = 5000;
        } else if (type == 2) {
            System.out.println("[Nodelink] Trying to specifically establish a pure TCP connection...");
            TCP_DIRECT_DELAY = 0; // try this one first
        }
        // A fresh connector instance serves only as the listener that receives layerFailed.
        final ConcurrentAttempt cat = new ConcurrentAttempt(new SHelpNodelinkConnector());

        // Direct TCP is skipped when the debug flags disable it or force HTTP-only or
        // HTTPS-if-possible.
        if (!CentralDebugging.DISABLE_CONNECTION_TCP && (!CentralDebugging.NL_FORCE_HTTP_ONLY && !CentralDebugging.NL_FORCE_HTTPS_IF_POSSIBLE)) {
            tmpme = new Node();
            tmpme.setSingleUse(true);
            tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port));
            if (type==-1 || type == 2) {
                cat.appendAttemptToCurrentLayer(new NodelinkAttempt("Direct TCP connection (" + host + ":" + http_or_tcp_port + ")", tmpme, them, 2, DEF_VALIDATOR, TCP_DIRECT_DELAY));
            }
        }
        if (!Switches.SH_1566_disableSslTransport && (!CentralDebugging.DISABLE_CONNECTION_SSL)) {
            if (!CentralDebugging.NL_FORCE_HTTP_ONLY) {
                tmpme = new Node();
                tmpme.setSingleUse(true);
                tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port, true));
                if ((type==-1) || (type == 3)) {
                    cat.appendAttemptToCurrentLayer(new NodelinkAttempt("SSL HTTPS connection (" + host + ":" + http_or_tcp_port + ")", tmpme, them, 1, DEF_VALIDATOR, SSL_HTTPS_URL_DELAY));
                }
            }
            // Extra SSL attempt on the advertised 443, started 500 ms after the main-port SSL
            // attempt so the two do not begin together.
            if ((http_or_tcp_port != ssl_proxying_port) && (!CentralDebugging.NL_FORCE_HTTP_ONLY)) {
                tmpme = new Node();
                tmpme.setSingleUse(true);
                tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, ssl_proxying_port, true));
                if ((type==-1 || type == 3)) {
                    cat.appendAttemptToCurrentLayer(new NodelinkAttempt("SSL HTTPS connection (" + host + ":" + ssl_proxying_port + ")", tmpme, them, 1, DEF_VALIDATOR, SSL_HTTPS_URL_DELAY + 500));
                }
            }
        }
        if (!CentralDebugging.DISABLE_CONNECTION_HTTP) {
            tmpme = new Node();
            tmpme.setSingleUse(true);
            // The https attempts below likewise omit the port when it is 443.
            if (http_or_tcp_port == 80) {
                tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://" + host + "/data")));
            } else {
                tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://" + host + ":" + http_or_tcp_port + "/data")));
            }
            if ((type==-1 || type == 4)) {
                cat.appendAttemptToCurrentLayer(new NodelinkAttempt("HTTP encapsulated (" + host + ":" + http_or_tcp_port + ")", tmpme, them, 0, DEF_VALIDATOR, HTTP_ENCAPSULATED_DELAY));
            }
        }

        if (Switches.SH_1740_attemptFullDuplexOverSsl) {
            // add full duplex https
            if (!CentralDebugging.DISABLE_CONNECTION_FDHTTPS) {
                tmpme = new Node();
                tmpme.setSingleUse(true);
                if (http_or_tcp_port == 443) {
                    tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("https://" + host + "/data"),false));
                } else {
                    tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("https://" + host + ":" + http_or_tcp_port + "/data"),false));
                }
                if ((type==-1 || type == 3)) {
                    cat.appendAttemptToCurrentLayer(new NodelinkAttempt("HTTPS encapsulated (" + host + ":" + http_or_tcp_port + ")", tmpme, them, 1, DEF_VALIDATOR,  HTTPS_ENCAPSULATED_DELAY));
                }
            }

            // also add full duplex https to the ssl_proxied port
            if (http_or_tcp_port != ssl_proxying_port) {
                tmpme = new Node();
                tmpme.setSingleUse(true);
                if (ssl_proxying_port == 443) {
                    tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("https://" + host + "/data"),false));
                } else {
                    tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("https://" + host + ":" + ssl_proxying_port + "/data"),false));
                }
                if ((type==-1 || type == 3)) {
                    cat.appendAttemptToCurrentLayer(new NodelinkAttempt("HTTPS encapsulated (" + host + ":" + ssl_proxying_port + ")", tmpme, them, 1, DEF_VALIDATOR, HTTPS_ENCAPSULATED_DELAY + 1000));
                }
            }
        }


        // attemptNow yields the winning attempt or null. On null, the message names both ports,
        // which are the same port twice when 443 was not advertised. The cast holds because only
        // NodelinkAttempt instances are appended.
        Attempt attempt = cat.attemptNow();
        if (attempt == null) {
            throw new ConnectException("Unable to connect to " + host + ":" + http_or_tcp_port + " or " + host + ":" + ssl_proxying_port);
        }
        final NodelinkAttempt nla = (NodelinkAttempt) attempt;
        sock = nla.getNodeLink();

        // Recorded only on success. lastPort is the requested http_port, not necessarily the port
        // the winning attempt used.
        lastHost = host;
        lastPort = http_port;

        System.out.println("Connection made by: " + nla.getName() + " - " + sock);
        return sock;
    }

    /**
     * Gets all thread stacks through reflection on Thread.getAllStackTraces. It formats each stack
     * as text, groups threads whose text is identical (MapOfLists) and counts them (Counter). Each
     * distinct trace is printed once, in the order Counter.sortByValue(false) gives, followed by
     * its threads' names and states. Output goes to stdout and also to save when save is non-null;
     * errors are only printed.
     */
    public static void dumpCondensedCompleteThreadStacks(File save) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintStream pout = new PrintStream(bout);
            Method method = Thread.class.getMethod("getAllStackTraces");
            Map map = (Map) method.invoke(null);
            Object[] keys = map.keySet().toArray();
            pout.println("[AllThreadsTrace] Full Thread Trace Printout " + new Date());
            pout.println("[AllThreadsTrace] Total Threads: x" + keys.length);

            StringBuffer stacks;
            HashMap byThreadId = new HashMap();

            MapOfLists byTrace = new MapOfLists(true);
            Counter sorter = new Counter();

            for (int i = 0; i < keys.length; i++) {
                Thread th = (Thread) keys[i];
                StackTraceElement[] stack = (StackTraceElement[]) map.get(th);
                java.lang.Thread.State state = th.getState();
                String name = th.getName();

                stacks = new StringBuffer();
                for (int z = 0; z < stack.length; z++) {
                    stacks.append("\tat " + stack[z] + "\n");
                }
                String tstak = stacks.toString();
                byTrace.add(tstak, th);
                sorter.add(tstak, 1);
            }
            keys = byTrace.keySet().toArray();
            sorter.sortByValue(false);
            ArrayList keylist = sorter.getSortedKeys();

            for (int i = 0; i < keylist.size(); i++) {
                String key = (String) keylist.get(i);
                String tstak = key;
                List all = (List) byTrace.get(key);
                pout.println();
                pout.println("[AllThreadsTrace] " + all.size() + "x threads with trace:");
                pout.println(tstak);
                pout.println("   Thread Names:");
                // Names are printed three per line, each followed by a comma. For example, seven
                // threads come out as lines of 3, 3 and 1.
                for (int k = 0; k < all.size(); k++) {
                    Thread th = (Thread) all.get(k);
                    if (k == 0) {
                        pout.print("   ");
                    } else if (k % 3 == 0) {
                        pout.println();
                        pout.print("   ");
                    }
                    pout.print(th.getName() + " (" + th.getState() + "),");
                }
                pout.println();
            }


            pout.flush();

            // Decoded with the platform default charset for the console; the file receives the raw
            // bytes unchanged.
            final String text = new String(bout.toByteArray());
            System.out.println(text);
            if (save != null) {
                final FileOutputStream fout = new FileOutputStream(save);
                fout.write(bout.toByteArray());
                fout.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
