/*
 * Callback for lossy payloads that arrive unsolicited, with their reply route.
 */
package com.syrorio.shelp.mdupload;

public interface LossyMessageHandler {
      public void handleAsyncMessage(byte[] m,LossyTransport respondTransport,Long respondConversation,Object source);
    }
