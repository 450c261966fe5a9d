package utils.switches;

/**
 * Development switches for a local build. All are off in a shipped build.
 */
public class LocalSwitches {
  public static boolean DEV_acculogCondenser = false;
  public static boolean DEV_acculogRemoteWork = false;
  public static boolean DEV_acculogSessionLaunch = false;
  public static boolean DEV_acculogToolsAndScriptingAPI = false;
  /**
   * Forces multi-control on, whatever MultiController.setOn says.
   */
  public static boolean DEV_forceMultiControlOn = false;
}
