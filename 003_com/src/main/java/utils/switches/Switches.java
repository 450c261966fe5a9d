package utils.switches;

/**
 * Feature and debugging switches. Switches are just fields in this class, accessible in code like
 * {@code Switches.MY_SWITCH}.
 */
public class Switches {
  /**
   * Derived switches copy this value once, when the class initializes; assigning SH_1468 later
   * leaves them unchanged. Each master must stay declared above the switches that read it.
   */
  public static boolean SH_1468 = true;
  public static boolean SH_1468_debugging = false;
  // individual switches default to the SH_1468 master switch
  public static boolean SH_1468_fullDuplexSpaceWaitTimeout = SH_1468;
  public static boolean SH_1468_sslToTcpSocketTimeout = SH_1468;
  public static boolean SH_1468_fullDuplexPacketWaitTimeout = SH_1468;
  public static boolean SH_1468_nlQuietManagerDeadOnQuiet = SH_1468;
  public static boolean SH_1468_liveTestsQuitAfterNlErrorTimeout = SH_1468;

  // individual switches default to the SH_1446 master switch
  public static boolean SH_1446 = false;
  public static boolean SH_1446_debugging = false;
  /**
   * Both copy SH_1446 at class initialization, so they start off and need setting individually to
   * enable.
   */
  public static boolean SH_1446_sendBatchedHostnameUptime = SH_1446;
  public static boolean SH_1446_showUptimeInUI = SH_1446;

  public static boolean SH_1501 = true;
  public static boolean SH_1501_debugging = false;
  public static boolean SH_1501_debuggingTechSizes = false;
  public static boolean SH_1501_debuggingSubscriptionSources = false;
  public static boolean SH_1501_debuggingServerUdpSocketTraces = false;
  /**
   * Copies SH_1501 at class initialization, like the SH_1468 group.
   */
  public static boolean SH_1501_thumbnailThreadUnique = SH_1501;

  public static boolean TECH_NOTIFY_ACTION = false;

  public static boolean SH_1509_XP_RDP_SUPPORT = true;

  public static boolean SH_1531_ALERT_ID_DUPLICATES_FIX = true;

  public static boolean JW_auxArchives = false;
  public static boolean JW_auxArchives_includingNativeUtils = false;

  public static boolean JW_ARMBUILDS = false;
}
