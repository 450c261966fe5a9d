package utils.progtools;

/**
 * Byte counts.
 */
public class Sizes {
	public static final long ONE_KILOBYTE = 1024L;
	public static final long ONE_MEGABYTE = 1024L * ONE_KILOBYTE;
	public static final long MB = ONE_MEGABYTE;
}
