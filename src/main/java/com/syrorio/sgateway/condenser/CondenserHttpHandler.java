/*
 * Accepts client sockets from a select pool, reads the HTTP header of each, and then either
 * answers the request or turns the connection into a raw byte stream to the configured SH server.
 * process reads the header and routes it. Upgrade and "/data" requests go to processNonHttp. All
 * others go to processHttpQuery, which serves cached GET downloads from cacheFolder or relays the
 * request through a CondenserClient and writes the reply with an added Condenser-Ports header
 * line. After each complete answer the socket is put back into httpPool, so its next request
 * arrives through process again; every path refreshes the shared socketTracker.
 */
package com.syrorio.sgateway.condenser;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.WorkingNioSocket;
import com.syrorio.shelp.proxy.CondenserResponseHandler;
import com.syrorio.tests.Acculog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import valriza.stream.StreamPiper;
import utils.string.HexData;

import utils.files.FileUtil;
import utils.progtools.arrays.ArrayUtils;
import utils.stream.SelectPool;
import utils.stream.SelectPoolHandler;
import utils.stream.StreamUtils;
import utils.switches.LocalSwitches;

public class CondenserHttpHandler implements SelectPoolHandler<SocketTools>
{
  /**
   * CR LF pair written between the last response header line and the inserted Condenser-Ports
   * line.
   */
  private static final byte[] CRLF = {13, 10};
  /**
   * The blank line (CR LF CR LF) that ends an HTTP header block; writeHttpResponseWithHeader
   * inserts its extra line just before it.
   */
  private static final byte[] END_OF_HEADER_SEARCH_SEQUENCE = {13, 10, 13, 10};  
  
  /**
   * Serves the paired sockets in nonHttpPool and holds the same socketTracker, so traffic in both
   * pools refreshes one tracker.
   */
  CondenserNonHttpHandler handler;
  private int sourcePort;
  private String destHost;
  private int destPort;
  /**
   * This object is the handler of this pool, so sockets put back into it come back through
   * process.
   */
  SelectPool<SocketTools> httpPool;
  SelectPool<PairedSockets> nonHttpPool;
  /**
   * Set by terminate and checked at each entry point, so sockets arriving afterwards are closed
   * instead of served.
   */
  boolean terminated = false;
  CondenserSocketTracker socketTracker = new CondenserSocketTracker();
  File cacheFolder;
  /**
   * Time of the last sweep of old cache files; starting at 0 makes the first cached response
   * trigger a sweep.
   */
  long lastCacheFolderCheck = 0;
  
  /**
   * Comma list of ports sent to clients in the Condenser-Ports header line; replaced through
   * setPortsString.
   */
  String portsString;
  
  String instanceName;

  /**
   * Create a new instance. Sets up the select pools for HTTP and non-HTTP traffic. 
   */
  public CondenserHttpHandler(int sourcePort, String destHost, int destPort, File cacheFolder, String portsString)
  {     
    this.sourcePort = sourcePort;
    this.destHost = destHost;
    this.destPort = destPort;
    this.cacheFolder = cacheFolder;
    this.portsString = portsString;
    this.instanceName = "[Condenser " + sourcePort + "-" + destHost + ":" + destPort + "]";    
    
    // The non-HTTP handler is built first because nonHttpPool is created around it.
    handler = new CondenserNonHttpHandler(socketTracker);
    nonHttpPool = SelectPool.newPoolOrNull("CondenserNonHttpPool", handler, 600);
    nonHttpPool.setAutoSetBlocking(true);
    
    httpPool = SelectPool.newPoolOrNull("CondenserHttpPool", this, 600);
    httpPool.setAutoSetBlocking(true);
  }
  
  /**
   * Stops the non-HTTP handler and the tracker, then sets terminated so later calls to process,
   * processHttpQuery and processNonHttp close their socket; both pool references are dropped.
   */
  public void terminate(String reason)
  {
    this.handler.terminate(reason);
    this.socketTracker.terminate("Termination requested - " + reason);
    
    terminated = true;
    
    nonHttpPool = null;
    httpPool = null;
  }
  
  public void processHttpQuery(Socket socket, SocketTools tools, String httpHeader)
  {
    if(terminated)
    {      
      tools.close("CondenserServer terminated");
      return;
    }
    
    this.socketTracker.updateAndTrack(tools);
    
    if(LocalSwitches.DEV_acculogCondenser)
      Acculog.log(instanceName + "Asked to handle HTTP query (" + httpHeader.hashCode() + "):\n" + httpHeader);
    
    // All later checks use this lowercased copy, so matching is case-insensitive, while httpHeader
    // itself is forwarded unchanged.
    String lcheader = httpHeader.toLowerCase();
    byte[] postContent = null;
    String cacheKey = null;
    // Takes the request line up to the protocol token, e.g. "GET /pkg/app.exe HTTP/1.1" gives "get
    // /pkg/app.exe"; a header without "http/" makes substring throw, which process catches before
    // closing the socket.
    String queryKey = lcheader.substring(0, lcheader.indexOf("http/")).trim();
    
    if(queryKey.startsWith("get"))
    {
      queryKey = queryKey.substring(3).trim();
      
      System.out.println("[Condenser] Query (for caching) is [" + queryKey + "]");
          
      /*
       * Only bother with caching GET requests for files 
       */
      if(queryKey.contains(".exe") || queryKey.contains(".dmg") || queryKey.contains(".tar") || queryKey.contains(".tgz") || queryKey.contains(".p2.l2"))
      {
        // The cache file name is the hex SHA-256 of the lowercased path, so "/pkg/app.exe" and
        // "/PKG/App.exe" share one entry and no path characters reach the file system.
        cacheKey = HexData.byteArrayToHexString(BCUtil.getSha256of(queryKey.getBytes(StandardCharsets.UTF_8)));
        System.out.println("[Condenser] Query is valid for caching, hashed query key is [" + cacheKey + "]");
      }
    }
    
    //Without a cache-key the query is simply passed through
    if(cacheKey != null)
    {
      File cachedFile = new File(cacheFolder, cacheKey);
    
      if(LocalSwitches.DEV_acculogCondenser)
        Acculog.log(instanceName + "Checking cache folder " + cacheFolder);
      
      // A cache file holds the complete raw server response (status line, headers, body), so it is
      // piped to the client as it is, without a Condenser-Ports line.
      if(cachedFile.exists())
      {
        if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
          System.out.println("[Condenser] Found cacheFile: " + cachedFile);
        
        try
        {
          InputStream fin = new BufferedInputStream(new FileInputStream(cachedFile));
          
          try
          {
            StreamPiper.pipe(fin, tools.getOut());
            tools.getOut().flush();
          }
          finally
          {
            FileUtil.robustClose(fin);
          }
            
          if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
            System.out.println("[Condenser] Responded from cache (" + cachedFile.length() + " bytes)");
          
          if(LocalSwitches.DEV_acculogCondenser)
            Acculog.log(instanceName + "Found a response in our cache (" + httpHeader.hashCode() + "), responding with " + cachedFile.length() + " bytes");
          
          cachedFile.setLastModified(System.currentTimeMillis());
          
          /*
           * Touching the file keeps it from being removed by the periodic cleanup of old cache files
           */
          httpPool.dumpIntoPool(socket, tools);
          // The socket is already back in httpPool, so a cache hit keeps the connection open for
          // its next request without contacting the server.
          return;
        }
        catch(IOException x)
        {
          // An unreadable file is deleted and the request falls through to the server path below,
          // where a later 200 reply writes the entry again.
          System.out.println("[Condenser] Failed to read cached file " + cachedFile + ", deleting to invalidate");
          cachedFile.delete();
        }
      }
    }
    
    /*
     * Extract the content of a posted body
     */
    if(lcheader.startsWith("post"))
    {
      int contentLen = -1;
      // readCompleteHttpHeader joined the header lines with '\n', so each element is one
      // lowercased header; a non-numeric length makes parseInt throw an unchecked exception that
      // process catches.
      String lines[] = lcheader.split("\n");
      for(String line : lines)
        if(line.startsWith("content-length:"))
        {
          contentLen = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
          break;
        }

      // -1 is the sentinel for a missing Content-Length line; without a length the body cannot be
      // read, so the connection is closed.
      if(contentLen == -1)
      {
        tools.close("Failed to process HTTP POST query via condenser client", new Exception("No content-length header present"));
        return;
      }
      
      if(contentLen < 0)
      {
        tools.close("Failed to process HTTP POST query via condenser client", new Exception("Invalid content-length header: " + contentLen));
        return;
      }
      
      try
      {
        // Reads exactly contentLen bytes so the stream is left at the start of the next request; a
        // length of 0 gives an empty array.
        postContent = readPostContent(tools.getIn(), contentLen);
      }
      catch(IOException x)
      {
        tools.close("Failed to read HTTP POST data for condenser client", x);
        return;
      }
    }
    
    try
    {
      CondenserClient client = CondenserClient.getCondenserClient(this.destHost, this.destPort);
      if(client == null)
        throw new Exception("Could not create a condenser client");
      
      if(LocalSwitches.DEV_acculogCondenser)
        Acculog.log(instanceName + "Fetched CondenserClient to handle condensed HTTP query (" + this.destHost + ":" + this.destPort + ") - " + client);

      if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
        System.out.println("[Condenser] Sending HTTP query to SH server via CondenserClient");
      
      // Copies made for the anonymous handler, because queryKey and cacheKey are reassigned above
      // and so cannot be captured directly.
      String finalQueryKey = queryKey;
      String finalCacheKey = cacheKey;

        
      if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
        System.out.println("[Condenser] Performing HTTP query");
        
      // The callback runs when the server's reply arrives: it writes the response, may cache it
      // and puts the socket back into httpPool; failures before that point close the socket in the
      // outer catch.
      client.doHttpQuery(httpHeader, postContent, tools.getClientID(), new CondenserResponseHandler()
      {
        @Override
        public void handleServerHttpResponse(byte[] responseBytes, int off, int len)
        {
          try
          {
            if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
              System.out.println("[Condenser] HTTP Response from SH Server: " + len + " bytes");
            
            if(CentralDebugging.RA_CONDENSER_VERBOSE_HTTP_CONTENTS)
            {
              // Decodes at most 100000 characters and cuts the printout at the line after the
              // header end, or after "Length: " when no blank line is found.
              String s = new String(responseBytes, off, Math.min(100000, len), StandardCharsets.UTF_8);
              int index = s.indexOf("\r\n\r\n");
              if(index == -1)
                index = s.indexOf("Length: ");

              if(index != -1)
              {
                int lf = s.indexOf(10, index);
                s = s.substring(0, lf + 1);
              }

              System.out.println(s);
              
              System.out.println("[Condenser] Embedding header (Condenser-Ports: " + portsString + ") into top of request...");
              if(LocalSwitches.DEV_acculogCondenser)
                Acculog.log(instanceName + "Embedding header" + "Condenser-Ports" + ": " + portsString + ") into top of request...");
            }
              
            writeHttpResponseWithHeader(responseBytes, off, len, tools.getOut(), "Condenser-Ports: " + portsString);
            
            // Stores only replies whose text at offset 8 is " 200", e.g. "HTTP/1.1 200 OK", where
            // bytes 8 to 11 are " 200"; a 404 or a redirect is relayed but not stored, and
            // requests without a cacheKey are never stored.
            if(finalCacheKey != null && new String(responseBytes, off, Math.min(len, 12), StandardCharsets.US_ASCII).startsWith(" 200", 8))
            {
              if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
                System.out.println("[Condenser] Caching response to " + finalQueryKey + " (" + len + " bytes)");
              // The stored bytes are the server's response without the added Condenser-Ports line.
              FileUtil.writeFile(new File(cacheFolder, finalCacheKey), responseBytes, off, len);
              
              /*
               * This will be done at a very very low rate, and shouldn't adversely affect overall performance
              */
              if(System.currentTimeMillis() - lastCacheFolderCheck > 1000 * 60 * 60)
              {
                // A sweep runs at most once per hour and only on a cache write; it deletes files
                // not touched for 30 days, and the 1000l literal keeps that 2,592,000,000 ms
                // product from overflowing int.
                lastCacheFolderCheck = System.currentTimeMillis();
                File files[] = cacheFolder.listFiles();
                for(File f : files)
                  if(System.currentTimeMillis() - f.lastModified() > 1000l * 60 * 60 * 24 * 30)
                    f.delete();
              }
            }
            
            // Putting the socket back into the pool after the full response lets the same
            // keep-alive connection send its next request.
            httpPool.dumpIntoPool(socket, tools);
          }
          catch(IOException x)
          {
            if(CentralDebugging.RA_CONDENSER_VERBOSE_EXCEPTIONS)
              x.printStackTrace();
            tools.close("Failed to write HTTP response", x);
          }
        }
      });
    }
    catch(Exception x)
    {
      tools.close("Failed to process HTTP query via condenser client", x);
    }
  }
  
  private static byte[] readPostContent(InputStream in, int contentLen) throws IOException
  {
    // The initial capacity is capped at 8192, so a large declared length does not allocate its
    // whole size before any data arrives.
    ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(contentLen, 8192));
    byte[] buf = new byte[8192];
    int remaining = contentLen;
    while(remaining > 0)
    {
      // Each read is bounded by remaining so bytes of a following request are not consumed; e.g.
      // contentLen 10000 reads at most 8192, then at most 1808.
      int read = in.read(buf, 0, Math.min(buf.length, remaining));
      if(read == -1)
        throw new EOFException("Stream ended after " + (contentLen - remaining) + " of " + contentLen + " bytes of POST data");
      bout.write(buf, 0, read);
      remaining -= read;
    }
    return bout.toByteArray();
  }
  
  /**
   * With off 0, "HTTP/1.1 200 OK\r\nA: b\r\n\r\nbody" has its CR LF CR LF at index 21, so bytes 0
   * to 20 are written, then CR LF and the given line, then "\r\n\r\nbody" from index 21. The
   * search scans responseBytes from index 0 and treats the index as an absolute position; without
   * a delimiter the bytes pass through unchanged.
   */
  public static void writeHttpResponseWithHeader(byte[] responseBytes, int off, int len, OutputStream bout, String condenserPortsHeaderLine) throws IOException
  {
    if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
      System.out.println("[Condenser] Searching " + off + "/" + len + " for newlines");
    
    int index = ArrayUtils.indexOf(responseBytes, END_OF_HEADER_SEARCH_SEQUENCE);
    if(index != -1)
    {
      if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
        System.out.println("[Condenser] Writing data from " + off + " -> " + index);
      
      bout.write(responseBytes, off, index - off);
      bout.write(CRLF);
      bout.write(condenserPortsHeaderLine.getBytes(StandardCharsets.US_ASCII));
      bout.write(responseBytes, index, len - index);
    }
    else
    {
      if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
        System.out.println("[Condenser] No header delimiter found!");
      bout.write(responseBytes, off, len);
    }
    bout.flush();
  }
  
  public void processNonHttp(Socket socket, SocketTools tools, byte[] initialRead)
  {
    /*
     * It wasn't a REST query so let's start treating this client as a constant stream to be passed through to the SH server 
     */
    if(terminated)
    {      
      tools.close("CondenserServer terminated");
      return;
    }
    
    this.socketTracker.updateAndTrack(tools);

    SocketTools destTools = null;
    
    try
    {
      if(LocalSwitches.DEV_acculogCondenser)
        Acculog.log(instanceName + "Asked to process " + socket.getRemoteSocketAddress());
      
      // Each non-HTTP client gets its own new connection to destHost:destPort.
      Socket destSock = newShServerSocket();
      
      if(LocalSwitches.DEV_acculogCondenser)
        Acculog.log(instanceName + "Created paired socket " + destSock.getRemoteSocketAddress());
      
      /*
       * Data already read from the client is forwarded to the SH server first 
       */
      if(initialRead != null)
      {
        if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
          System.out.println("[Condenser] Switching client " + tools.getClientID() + " to non-http forwarding and writing initial");
        OutputStream out = destSock.getOutputStream();
        out.write(initialRead);
        out.flush();
      }
      
      destTools = new SocketTools(destSock);
      PairedSockets pairedSockets = new PairedSockets(tools, destTools);
      
      if(LocalSwitches.DEV_acculogCondenser)
        Acculog.log(instanceName + "Forwarding condensed tcp traffic (ras: " + socket.getRemoteSocketAddress() + ") (server:" + destSock.getRemoteSocketAddress() + ")");
      
      if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
        System.out.println("[Condenser] Got SH server socket, adding RA and SHServer sockets to select pools");
    
      // Both sockets carry the same PairedSockets, so readiness on either side reaches
      // CondenserNonHttpHandler.process, which writes the bytes to the other side.
      nonHttpPool.dumpIntoPool(socket, pairedSockets);
      nonHttpPool.dumpIntoPool(destSock, pairedSockets);
    }
    catch(Exception x)
    {
      tools.close("Non-http forwarding setup failed", x);
      if(destTools != null)
        destTools.close("Non-http forwarding setup failed", x);
    }
  }
  
  /**
   * Called by httpPool when a pooled client socket becomes readable; it reads one full header and
   * routes it, and any exception, including one thrown inside processHttpQuery, closes the socket.
   */
  @Override
  public void process(Socket sock, SocketTools tools, SelectionKey skey)
  {
    if(terminated)
    {      
      tools.close("CondenserServer terminated");
      return;
    }
    
    this.socketTracker.updateAndTrack(tools);
    
    try
    {      
      StringBuilder sb = new StringBuilder();
      String header = readCompleteHttpHeader(sb, tools.getIn());
    
      boolean doNotProcess = isConnectionNonParseable(header);
      
      if(doNotProcess)
      {
        // The header has already been consumed from the stream, so it is passed on as initial
        // bytes for the server to receive first.
        processNonHttp(sock, tools, header.getBytes(StandardCharsets.UTF_8));
        return;
      }
      else
      {
        processHttpQuery(sock, tools, header);
        return;
      }
    }
    catch(Exception x)
    {
      tools.close("Initial socket handling and read failed", x);
      return;
    }    
  }
  
  /**
   * Returns true when the lowercased header contains "connection: upgrade" or the text "/data"
   * anywhere; such connections are relayed as raw streams, and everything else is handled as a
   * single HTTP exchange.
   */
  public static boolean isConnectionNonParseable(String httpHeader)
  {
    String lcheader = httpHeader.toLowerCase();
    if(lcheader.contains("connection: upgrade"))
    {
      if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
        System.out.println("[Condenser] WebSocket, forwarding data uninterrupted");
      return true;
    }
    else if(lcheader.contains("/data"))
    {
      if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
        System.out.println("[Condenser] NodeLink FDHTTP, forwarding data uninterrupted");
      return true;
    }
    else
    {
      if(CentralDebugging.RA_CONDENSER_VERBOSE_HTTP_CONTENTS)
        System.out.println("[Condenser] Condensable HTTP, will forward via client");
      return false;
    }
  }

  /**
   * Appends lines until an empty one, each followed by '\n', so the result ends with "\n\n" and
   * the blank line is consumed; body bytes are left unread in the stream, and any text already in
   * sb is included in the result.
   */
  public static String readCompleteHttpHeader(StringBuilder sb, InputStream in) throws IOException
  {
    String line = "";
    do
    {
      line = StreamUtils.readLineAsStringUTF8(in);
      sb.append(line).append('\n');
    }
    while(line.length() > 0);
    
    String header = sb.toString();
    if(CentralDebugging.RA_CONDENSER_VERBOSE_HTTP_CONTENTS)
      System.out.println("[Condenser] HTTP Header:\n" + header);
    
    return header;
  }
  
  /**
   * Opens a SocketChannel to destHost:destPort; if connect reports not connected, it waits one
   * second and tries once more before throwing. The channel's socket is passed through
   * WorkingNioSocket.fixNIO and that result is returned.
   */
  private Socket newShServerSocket() throws Exception
  {
    if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
      System.out.println("[Condenser] Opening socket to " + destHost + ":" + destPort);
    
    SocketChannel socketChannel = SocketChannel.open();
    if(!socketChannel.connect(new InetSocketAddress(destHost, destPort)))
    {
      //wait a moment and retry once
      try{ Thread.sleep(1000); }catch(Exception x){x.printStackTrace();}
      
      if(!socketChannel.connect(new InetSocketAddress(destHost, destPort)))
        throw new IOException("SH server socket failed to connect");
    }
    
    if(CentralDebugging.RA_CONDENSER_VERBOSE_OPERATION)
      System.out.println("[Condenser] Got SH server socket for forwarding");
    
    Socket destSock = socketChannel.socket();
    destSock = WorkingNioSocket.fixNIO(destSock);
    return destSock;
  }

  /**
   * Changes the Condenser-Ports value used by responses written after this call.
   */
  public void setPortsString(String portsString)
  {
    this.portsString = portsString;
  }
}
