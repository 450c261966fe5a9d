/*
 * Process-wide holder that forwards bulk Message payloads to the provider installed by setup.
 * INSTANCE stays null until setup runs, and each later setup call replaces it.
 */
package com.syrorio.sgateway.genstore;

import valriza.message.Message;

public class ServiceGenStore {

  public static ServiceGenStore INSTANCE = null;
  
  public static void setup(GenStoreProvider provider)
  {
    INSTANCE = new ServiceGenStore(provider);
  }
  
  private GenStoreProvider provider = null;
  
  private ServiceGenStore(GenStoreProvider provider)
  {
    this.provider = provider;
  }
  
  public void sendBulkData(Message m)
  {
    this.provider.sendBulkData(m);
  }
  
}
