package utils.swing.customlaf;

import java.awt.Toolkit;

import utils.ostools.OS;

public class ScalingUtil {

	private final static int NO_SCALING_DPI = 96;

	private static int scalingPercentageOverride = -1;

	/**
	 * Returns the current scaling percentage by detecting the screen resolution using the default AWT toolkit. To override the
	 * detection process, call
	 * {@link #forceScalingPercentage(int)}.
	 * 
	 * @return the current scaling percentage.
	 */
	public static int detectScalingPercetange() {
		// Only positive overrides count, so forcing 0 or a negative value restores detection.
		if (scalingPercentageOverride > 0) {
			return scalingPercentageOverride;
		}
		try {
			if (OS.isMacOS()) {
				return 100;
			}
			int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// Multiplies before dividing to keep integer precision. For example, 144 dpi gives 150
			// and 120 dpi gives 125.
			return dpi * 100 / NO_SCALING_DPI;
		} catch (Throwable t) {
			System.out.println("[ScalingUtil] Unable to detect scaling factor (" + t.getClass().getName() + " - " + t.getMessage() + ")");
			return 100;
		}
	}

	/**
	 * Force the scaling percentage to the given 'scalingPercentage'.
	 * 
	 * @param scalingPercentage
	 *            the percentage.
	 */
	public static void forceScalingPercentage(int scalingPercentage) {
		scalingPercentageOverride = scalingPercentage;
	}

}
