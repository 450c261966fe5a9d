/*
 * Runs a one-off manual check of a LossyClient over a given LossyTransport on its own thread,
 * printing each result to the console. After a three-second countdown it can measure echo
 * throughput, round-trip lag and guaranteed delivery, but those three sections are switched off by
 * constant flags. With the flags as they are, only the large-message step runs: a 1000-value
 * message is sent twice with simulated loss turned on. The constructor taking a machine ID starts
 * the thread only when DEBUG is set and the working directory matches a fixed workspace path; the
 * two-argument constructor always starts it.
 */
package com.syrorio.shelp.mdupload;

import java.io.File;

import utils.message.Message;
import utils.message.MessageUtils;

public class LossyTestThread extends Thread {

  /**
   * Static switch read only by the three-argument constructor; while false, that constructor
   * stores its arguments and never starts the thread.
   */
  public static boolean DEBUG=false;
  
  // Remote bits
  LossyClient lossy;
  LossyTransport transport;
  String machineID;
  
    public LossyTestThread(LossyClient lossy, LossyTransport transport, String machineID) {
      this.lossy = lossy;
      this.transport = transport;
      this.machineID = machineID;
      
      // Returning here leaves the thread unstarted, so run() never executes for this instance.
      if (!DEBUG) return;
      
      // Only runs from a development workspace
      if (!doneLossyTest)if (new File("").getAbsolutePath().startsWith("/Users/devuser/Documents/workspace/Project")) {
        // The flag is set before start() so a second start on the same instance is not attempted;
        // Thread.start may only be called once.
        doneLossyTest=true;
        start();
      }
      
    }
    
    // Test constructor; runs even with no mID
    public LossyTestThread(LossyClient lossy, LossyTransport transport) {
      // machineID stays null on this path, and the thread starts with no DEBUG or workspace check.
      this.lossy = lossy;
      this.transport = transport;
      start();
    }
    
    private boolean doneLossyTest=false;
    
    public void run() {
      try {
        // These are compile-time false constants, so the throughput, lag and guaranteed-delivery
        // blocks below are skipped.
        final boolean CHECK_THROUGHPUT=false;
        final boolean CHECK_LAG=false;
        final boolean CHECK_GUARANTEED=false;
        
      
        // TEST ROUTINE -- access a service
        for(int i=3;i>0;i--) {
          System.out.println("[LossyTestThread] Starting in "+i+"...");
          Thread.sleep(1000);
        }
        
        Message m;
        System.out.println("[LossyTestThread] sending test echo message on "+transport);
        if (CHECK_THROUGHPUT) {
        { long T=System.currentTimeMillis()+1000; int N=0; 
          while(System.currentTimeMillis()<T) {
            m=new Message(3003000); m.append("(lossy test message)");
            m=MessageUtils.bytesToMessage(lossy.transactLossy(transport, MessageUtils.messageToBytes(m),5000));
            System.out.println("[LossyTestThread]"+m); N++;
          }
          System.out.println("[LossyTestThread] able to perform "+N+" transactions per second");
        }}
        
        
        System.out.println("[LossyTestThread] checking for random transaction lag");
        if (CHECK_LAG) {
        for(int i=0;i<10;i++) {
          m=new Message(3003000); m.append("(lossy test message)");
          long lagT=System.currentTimeMillis();
          m=MessageUtils.bytesToMessage(lossy.transactLossy(transport, MessageUtils.messageToBytes(m),5000));
          // Lag is the wall-clock time of one lossy round trip, including message encoding and
          // decoding.
          lagT=System.currentTimeMillis()-lagT;
          System.out.println("[LossyTestThread] lag = "+lagT);
          // Sleeps a random 0 to 3999 ms between samples so the probes do not fall at a fixed
          // interval.
          Thread.sleep((int)(4000*Math.random()));
        }
        }
        
        
        if (CHECK_GUARANTEED) {
          System.out.println("[LossyTestThread] checking guaranteed delivery");
          // Loss simulation is switched on only around the guaranteed sends and switched off again
          // once all 20 have finished.
          lossy.SIMULATE_MESSAGE_LOSS=true;
          for(int i=0;i<20;i++) {
            m=new Message(3006000); m.append("(guaranteed test message)");
            long lagT=System.currentTimeMillis();
            m=MessageUtils.bytesToMessage(lossy.transactGuaranteed(transport, MessageUtils.messageToBytes(m)));
            lagT=System.currentTimeMillis()-lagT;
            System.out.println("[LossyTestThread] lag = "+lagT);
            Thread.sleep(3000);
          }
          lossy.SIMULATE_MESSAGE_LOSS=false;
        }
        
        System.out.println("[LossyTestThread] checking large message delivery");
        lossy.SIMULATE_MESSAGE_LOSS=true;
        // Appends the values 0 to 999 to one message to build a large payload; it is sent twice,
        // 20 seconds apart, with simulated loss and a 30000 ms timeout, and the replies are
        // discarded.
        m=new Message(3003000);
        for(int i=0;i<1000;i++) {
          m.append(i);
        }
        lossy.transactLossy(transport, MessageUtils.messageToBytes(m),30000);
        Thread.sleep(20000);
        lossy.transactLossy(transport, MessageUtils.messageToBytes(m),30000);
        lossy.SIMULATE_MESSAGE_LOSS=false;
      }
      catch(Throwable t) {
        // Any failure, including an interrupted sleep, is printed and ends the thread; the test is
        // not retried.
        t.printStackTrace();
      }
    }
  
}
