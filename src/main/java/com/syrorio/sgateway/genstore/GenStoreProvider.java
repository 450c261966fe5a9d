/*
 * Contract for whatever sends bulk Message payloads on behalf of ServiceGenStore.
 */
package com.syrorio.sgateway.genstore;

import valriza.message.Message;

public interface GenStoreProvider {

  void sendBulkData(Message m);
  
}
