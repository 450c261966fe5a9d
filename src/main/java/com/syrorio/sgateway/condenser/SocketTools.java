package com.syrorio.sgateway.condenser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One socket a condenser handles, with its streams and an id for the logs. The streams are the
 * socket's own, unbuffered, so nothing read stays behind when the socket goes back into its
 * select pool.
 */
public class SocketTools
{
  private static final AtomicLong NEXT_ID = new AtomicLong();

  private final Socket sock;
  private final String clientID;
  private volatile boolean closed = false;

  public SocketTools(Socket sock)
  {
    this.sock = sock;
    this.clientID = NEXT_ID.incrementAndGet() + "/" + sock.getRemoteSocketAddress();
  }

  public Socket getSock()
  {
    return sock;
  }

  public String getClientID()
  {
    return clientID;
  }

  public InputStream getIn() throws IOException
  {
    return sock.getInputStream();
  }

  public OutputStream getOut() throws IOException
  {
    return sock.getOutputStream();
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void close(String reason)
  {
    close(reason, null);
  }

  /**
   * Closes the socket once; later calls do nothing.
   */
  public void close(String reason, Exception cause)
  {
    if(closed)
      return;
    closed = true;
    System.out.println("[Condenser] Closing " + clientID + " - " + reason + (cause == null ? "" : " (" + cause + ")"));
    try
    {
      sock.close();
    }
    catch(IOException x)
    {
      x.printStackTrace();
    }
  }
}
