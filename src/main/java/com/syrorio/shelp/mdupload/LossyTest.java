/*
 * Benchmarks transports by hand between two peers, each run with its local port, the peer host and
 * the peer port. The constructor sets up a LossyClient that uses this object as its async handler.
 * It wires a UdpClientLossyTransport that feeds received data into the client, then compares ports
 * to choose roles: the peer with the lower local port sends and acts as TCP server. Lossy messages
 * that arrive are only reported by length.
 */
package com.syrorio.shelp.mdupload;

import com.syrorio.shelp.mdupload.transports.UdpClientLossyTransport;
import utils.udp.bidirectional.UDPClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

public class LossyTest implements LossyMessageHandler {

  // Test the transport
  boolean TCP=false;
  /**
   * With this on, the sending peer's constructor loops forever and never returns.
   */
  boolean UDP_LOSSY=true;
  
  LossyClient lossy=new LossyClient();
  UdpClientLossyTransport transport;
    public LossyTest(int localport,String host,int port) throws IOException {
      lossy.init(this,new SecureRandom());
      
      // The transport passes received data to lossy.lossyMessageReceived; it is initialised with a
      // UDPClient that delivers back to the transport.
      transport=new UdpClientLossyTransport(lossy::lossyMessageReceived);
      transport.init(new UDPClient(localport,host,port,transport));
      
      if (TCP) {
        // Both peers compare the same two ports, so one becomes the server on its own port and the
        // other connects to it.
        if (localport<port) {
          new TcpTest(host,localport,true);
        }
        else {
          new TcpTest(host,port,false);
        }
      }
      
      if (UDP_LOSSY && localport<port) {
        // Payloads start at 20000 bytes and grow by one byte with each send, one every 500 ms, to
        // probe large-message handling.
        int N=20000;
        while(true) {
          lossy.sendLossy(transport, new byte[N++]);
          try {Thread.sleep(500);} catch (Exception e) {}
        }
      }
 
      
    }
    
    public static void main(String[] args) throws Exception {
      new LossyTest(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
    }

  @Override
  public void handleAsyncMessage(byte[] m, LossyTransport respond, Long respondConversation,Object source) {
    System.out.println("Lossy: "+m.length);
  }
    
    // TCP simply sends/receives at max throughput and reports
    class TcpTest extends Thread {
    

      Socket sock;
      boolean server;
      
      /**
       * The server constructor blocks in accept until the peer connects; the client waits one
       * second so the server is listening first.
       */
      public TcpTest(String host,int port,boolean server) throws IOException {
        this.server=server;
        if (server) {
          System.out.println("[LossyTest] Starting TCP server on "+port);
          ServerSocket ssock=new ServerSocket(port);
          sock=ssock.accept();
        }
        else {
          System.out.println("[LossyTest] Starting TCP client to "+host+":"+port);
          try{Thread.sleep(1000);}catch(Exception e) {}
          sock=new Socket(host,port);
        }
        start();
      }
      
      public void run() {
        try {
          if (server) {
            // Sends continuously
            byte[] dat=new byte[100000];
            OutputStream out=sock.getOutputStream();
            while(true) {
              // Writes a 100000-byte zero buffer in an endless loop to push the maximum TCP
              // throughput.
              out.write(dat);
            }
          }
          else {
            // Read 1024-length frames
            byte[] dat=new byte[1024];
            int K=0;
            long next=System.currentTimeMillis()+1000;
            while(true) {
              // K counts read calls, each of up to 1024 bytes, and is printed and reset about once
              // a second.
              sock.getInputStream().read(dat);
              K++;
              
              if (System.currentTimeMillis()>next) {
                // Report
                next=System.currentTimeMillis()+1000;
                System.out.println("TCP: "+K+"k/s");
                K=0;
              }
            }
          }
        }
        catch(Exception x) {
          x.printStackTrace();
        }
      }
      
    }
    
    
  
}
