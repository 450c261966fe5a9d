package utils.progtools.resume;

/**
 * Public, static and non-final, so any code can reassign it at run time.
 */
public class TccMap {
	public static int TCC_MAP_STATUS_FREQUENCY = -1;
}
