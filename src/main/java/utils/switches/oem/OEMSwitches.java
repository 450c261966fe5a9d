package utils.switches.oem;

/**
 * Look switches a branded build may set.
 */
public class OEMSwitches {
  /**
   * Dark colours instead of light; the technician app sets it from its local settings at start.
   */
  public static boolean DARK_THEME = false;
}
