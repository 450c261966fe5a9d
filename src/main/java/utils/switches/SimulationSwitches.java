package utils.switches;

/**
 * Switches for running many simulated instances in one process. All are off otherwise.
 */
public class SimulationSwitches {
  /**
   * One shared cleanup thread for all TimeoutMaps instead of one each.
   */
  public static boolean CENTRALISE_CLEANUP_THREADS = false;
}
