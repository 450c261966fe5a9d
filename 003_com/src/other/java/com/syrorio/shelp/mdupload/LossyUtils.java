package com.syrorio.shelp.mdupload;

import utils.message.Message;

public class LossyUtils {
  
  
  // Some helper functions used to determine what to do with a given lossy message
  
  // Requires a response?
  public static boolean requiresResponse(Message m) {
    // All responses are negative in type
    return m.getType()<0;
  }
  
  // Used to debug older protocol messages
  static long nextPrint=0;
  static int dropped=0;
  public static boolean isCurrentProtocol(int type) {
    // Rids of old protocol messages?
    if ( (type>>>16)==4190 || (type>>>16)==339 ||  (type/10000)==153  ) {
      if( (type&0xff00) != 512) {
        dropped++;
        // Logs at most once per 10 seconds, with the count dropped since the last log.
        if (System.currentTimeMillis()>nextPrint) {
          nextPrint=System.currentTimeMillis()+10000;
          System.out.println("[LossyClient] Dropped x"+dropped+" old protocol messages, one or more services require an update?");
          dropped=0;
        }
        return false;
      }
    }
    
    return true;
  }
  
  public static void main(String[] args) {
    System.out.println(isCurrentProtocol(1530001));
    System.out.println(isCurrentProtocol(22216705));
    System.out.println(isCurrentProtocol(274595841));
    System.out.println(isCurrentProtocol(22217217));
    System.out.println(isCurrentProtocol(274596353));
    System.out.println(isCurrentProtocol(291373057));
    System.out.println(isCurrentProtocol(-16701183));
  }
  
}
