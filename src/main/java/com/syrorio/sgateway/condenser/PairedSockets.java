package com.syrorio.sgateway.condenser;

import java.net.Socket;

/**
 * A remote access service's socket and the socket to the server that its traffic is passed on to
 * unchanged.
 */
public class PairedSockets
{
  private final SocketTools ra, server;

  public PairedSockets(SocketTools ra, SocketTools server)
  {
    this.ra = ra;
    this.server = server;
  }

  public SocketTools getRa()
  {
    return ra;
  }

  public SocketTools getServer()
  {
    return server;
  }

  public boolean isRaSide(Socket socket)
  {
    return ra.getSock() == socket;
  }

  public boolean isServerSide(Socket socket)
  {
    return server.getSock() == socket;
  }

  /**
   * When either side ends, so does the other.
   */
  public void closeAll()
  {
    ra.close("Paired connection ended");
    server.close("Paired connection ended");
  }
}
