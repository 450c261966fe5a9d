package com.syrorio.sgateway.condenser;

import com.syrorio.shelp.proxy.CondenserResponseHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Passes the HTTP queries of the remote access services behind a condenser on to the server, and
 * hands each whole response back. There is one client per server address.
 */
public class CondenserClient
{
  private static final HashMap<String, CondenserClient> CLIENTS = new HashMap<>();
  private static final int TIMEOUT_MS = 60000;

  private final String host;
  private final int port;

  private CondenserClient(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public static synchronized CondenserClient getCondenserClient(String host, int port)
  {
    return CLIENTS.computeIfAbsent(host + ":" + port, k -> new CondenserClient(host, port));
  }

  /**
   * Sends the query (its header as read, lines ended by "\n", then any POST body) and gives the
   * response to the handler once it has been read in full.
   */
  public void doHttpQuery(String httpHeader, byte[] postContent, String clientID, CondenserResponseHandler handler) throws IOException
  {
    try(Socket sock = new Socket())
    {
      sock.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
      sock.setSoTimeout(TIMEOUT_MS);
      OutputStream out = sock.getOutputStream();
      out.write(httpHeader.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
      if(postContent != null)
        out.write(postContent);
      out.flush();

      byte[] response = readResponse(new BufferedInputStream(sock.getInputStream()), httpHeader.startsWith("HEAD "));
      System.out.println("[CondenserClient] " + clientID + " got " + response.length + " bytes from " + host + ":" + port);
      handler.handleServerHttpResponse(response, 0, response.length);
    }
  }

  /**
   * The status line and headers, then a body of Content-Length bytes, or chunks up to the last
   * one, or everything up to the end of the stream. A response to HEAD, or with status 204 or 304,
   * ends with its headers.
   */
  private static byte[] readResponse(InputStream in, boolean head) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    long contentLength = -1;
    boolean chunked = false;
    String line = readLine(in, bout);
    int status = line != null && line.matches("HTTP/\\S+ \\d{3}( .*)?") ? Integer.parseInt(line.split(" ")[1]) : 0;
    while((line = readLine(in, bout)) != null && line.length() > 0)
    {
      String lc = line.toLowerCase();
      if(lc.startsWith("content-length:"))
        contentLength = Long.parseLong(lc.substring(15).trim());
      else if(lc.startsWith("transfer-encoding:") && lc.contains("chunked"))
        chunked = true;
    }
    if(head || status == 204 || status == 304)
      return bout.toByteArray();
    if(chunked)
    {
      long size;
      do
      {
        size = Long.parseLong(readLine(in, bout).split(";")[0].trim(), 16);
        copy(in, bout, size);
        readLine(in, bout);
      }
      while(size > 0);
    }
    else if(contentLength >= 0)
      copy(in, bout, contentLength);
    else
      in.transferTo(bout);
    return bout.toByteArray();
  }

  /** Copies one line, line end included, and returns it without the line end. */
  private static String readLine(InputStream in, ByteArrayOutputStream bout) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while((b = in.read()) != -1)
    {
      bout.write(b);
      if(b == '\n')
        break;
      if(b != '\r')
        line.write(b);
    }
    if(b == -1 && line.size() == 0)
      return null;
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  private static void copy(InputStream in, ByteArrayOutputStream bout, long len) throws IOException
  {
    byte[] buf = new byte[8192];
    while(len > 0)
    {
      int read = in.read(buf, 0, (int) Math.min(buf.length, len));
      if(read == -1)
        throw new IOException("Server response ended " + len + " bytes early");
      bout.write(buf, 0, read);
      len -= read;
    }
  }
}
