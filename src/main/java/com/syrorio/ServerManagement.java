/*
 * Static switches choose which server products this process runs as, and a display name follows
 * from them: QuaneVik or SimpleGateway alone, otherwise SimpleSuite.
 */
package com.syrorio;

public class ServerManagement {
  
  public static boolean QUANEVIK = true;
  public static boolean SIMPLEGATEWAY = true;
  public static boolean SIMPLEDEMO = true;
  
  public static boolean IS_SERVER_JVM = false;
  
  public static boolean isServerJVM() { return IS_SERVER_JVM; }
  
  /**
   * True only when both QUANEVIK and SIMPLEGATEWAY are set. SIMPLEDEMO is not counted.
   */
  public static boolean isServerSuite() {
    int count = 0;
    if (QUANEVIK) count++;
    if (SIMPLEGATEWAY) count++;
    return count > 1;
  }
  
  public static String getServerName() {
    if (isExclusiveQuaneVik()) return "QuaneVik";
    if (isExclusiveSimpleGateway()) return "SimpleGateway";
    // Reached when both products are set, and also when neither is.
    return "SimpleSuite";
  }
  
  public static boolean isQuaneVik() { return QUANEVIK; }
  public static boolean isSimpleGateway() { return SIMPLEGATEWAY; }
  public static boolean isExclusiveQuaneVik() { return QUANEVIK && !isServerSuite(); }
  public static boolean isExclusiveSimpleGateway() { return SIMPLEGATEWAY && !isServerSuite(); }
  public static boolean isSimpleDemo() { return SIMPLEDEMO; }
}
