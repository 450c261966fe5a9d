package valriza.progtools;

import java.text.DecimalFormat;

/**
 * Short readable sizes and speeds.
 */
public class DataUtilJW {
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
	private static final String[] SPEED_UNITS = {"Hz", "KHz", "MHz", "GHz", "THz"};

	/** Bytes in 1024 steps, for example 1536 gives "1.5 KB". */
	public static String getSensibleSize(long bytes) {
		return scale(bytes, 1024, SIZE_UNITS);
	}

	/** Hertz in 1000 steps, for example 2400000000 gives "2.4 GHz". */
	public static String getSensibleSpeed(double hz) {
		return scale(hz, 1000, SPEED_UNITS);
	}

	private static String scale(double value, double step, String[] units) {
		int i = 0;
		while (Math.abs(value) >= step && i < units.length - 1) {
			value /= step;
			i++;
		}
		return new DecimalFormat("#,##0.#").format(value) + " " + units[i];
	}
}
