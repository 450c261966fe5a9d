package com.syrorio.sgateway.condenser;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Every socket a condenser is handling, so that all of them can be closed when the condenser is
 * terminated. Closed sockets are dropped as others are tracked.
 */
public class CondenserSocketTracker
{
  private final LinkedHashSet<SocketTools> tracked = new LinkedHashSet<>();
  private boolean terminated = false;

  /**
   * Tracks the socket. A socket that arrives after termination is closed.
   */
  public void updateAndTrack(SocketTools tools)
  {
    synchronized(tracked)
    {
      if(terminated)
      {
        tools.close("Condenser terminated");
        return;
      }
      tracked.removeIf(SocketTools::isClosed);
      tracked.add(tools);
    }
  }

  public void terminate(String reason)
  {
    ArrayList<SocketTools> all;
    synchronized(tracked)
    {
      terminated = true;
      all = new ArrayList<>(tracked);
      tracked.clear();
    }
    for(SocketTools tools : all)
      tools.close(reason);
  }
}
