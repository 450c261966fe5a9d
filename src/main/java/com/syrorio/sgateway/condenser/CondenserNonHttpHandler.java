/*
 * Relays raw bytes between the two sockets of a PairedSockets whenever the select pool reports one
 * of them readable. Each call reads what is available from the ready side into a pooled 8000-byte
 * buffer, writes all of it to the other side and puts the socket back into fwdPool. The pool
 * supplies itself through setSelectPool, which must happen before process runs.
 */
package com.syrorio.sgateway.condenser;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import valriza.progtools.pools.ObjectPool;

import utils.stream.SelectPool;
import utils.stream.SelectPoolHandler;

public class CondenserNonHttpHandler implements SelectPoolHandler<PairedSockets>
{
  SelectPool<PairedSockets> fwdPool;
  
  Exception terminationException;
  boolean terminated = false;
  CondenserSocketTracker socketTracker;

  /**
   * Reuses 8000-byte ByteBuffers, with 1000 passed to ObjectPool; clean resets position and limit
   * before a buffer is handed out again.
   */
  ObjectPool<ByteBuffer> bufs = new ObjectPool<ByteBuffer>(1000)
  {
    @Override
    protected ByteBuffer allocate()
    {
      return ByteBuffer.allocate(8000);
    }
    
    @Override
    protected void clean(ByteBuffer byteBuffer)
    {
      byteBuffer.clear();
    }    
  };
  
  public CondenserNonHttpHandler(CondenserSocketTracker socketTracker)
  {
    this.socketTracker = socketTracker;
  }

  /**
   * Later calls to process close both sides of their pair instead of forwarding.
   */
  public void terminate(String reason)
  {
    this.terminated = true; 
    this.fwdPool = null;
  }
  
  @Override
  public void process(Socket socket, PairedSockets pair, SelectionKey skey)
  {
    if(terminated)
    {
      pair.getRa().close("CondenserServer terminated", terminationException);
      pair.getServer().close("CondenserServer terminated", terminationException);
      return;
    }
    
    this.socketTracker.updateAndTrack(pair.getRa());
    this.socketTracker.updateAndTrack(pair.getServer());
    
    ByteBuffer buffer = bufs.get();
    try
    {
      SocketTools write;
      
      if(pair.isRaSide(socket))
        write = pair.getServer();
      else if(pair.isServerSide(socket))
        write = pair.getRa();
      else
        throw new Exception("Asked to process socket " + socket + " but PairedSockets did not recognise as either RA or Server");
      
      SocketChannel channel = socket.getChannel();
      channel.configureBlocking(false);
      buffer.clear();
      // One non-blocking read takes at most 8000 bytes; -1 means the peer closed, so both sockets
      // are closed and not put back into the pool.
      int bytesRead = channel.read(buffer);

      if(bytesRead == -1)
      {
        pair.closeAll();
        return;
      }
      
      buffer.flip();
      // A channel write may send only part of the buffer, so writing repeats until the buffer is
      // drained.
      while(buffer.hasRemaining())
        write.getSock().getChannel().write(buffer);
      fwdPool.dumpIntoPool(socket, pair);
    }
    catch(Exception x)
    {
      System.out.println("[CondenserForwarder] Client " + pair.getRa().getClientID() + " terminated - " + x);
      x.printStackTrace();
      pair.closeAll();
      try
      {
        socket.close();
      }
      catch(Exception xx)
      {
        xx.printStackTrace();
      }
    }
    finally
    {
      // The buffer returns to the pool on every path, including failures.
      bufs.done(buffer);
    }
  }

  @Override
  public void setSelectPool(SelectPool<PairedSockets> selectPool)
  {
    if(selectPool == null)
      throw new NullPointerException("SelectPool passed into ForwardSelectHandler is null!");
    System.out.println("[Condenser] Non-http select pool is ready");
    this.fwdPool = selectPool;
  }
}
