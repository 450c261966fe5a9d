package com.syrorio;

/**
 * Which product this client process runs as. A process starts as the main application; the
 * gateway and machine launches switch it to SimpleGateway.
 */
public class ClientManagement {

  public static boolean QUANEVIK = true;
  public static boolean SIMPLEGATEWAY = false;

  public static boolean isQuaneVik() { return QUANEVIK; }
  public static boolean isSimpleGateway() { return SIMPLEGATEWAY; }
}
