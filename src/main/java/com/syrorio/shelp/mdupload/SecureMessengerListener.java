package com.syrorio.shelp.mdupload;

import valriza.message.Message;

// Listens for incoming messages FROM secure messengers
public interface SecureMessengerListener {
  /**
   * Called for each message arriving from a secure messenger, with its client ID and conversation.
   */
  public void incomingSecureMessage(SecureMessenger sm,String clientID,Message m,Long conversationID,Object source);
}
