package utils.swing.images;

import java.awt.Color;

/**
 * Helpers for colours and for ARGB colour ints.
 */
public class ColorUtils {

	public static int getAlpha(int argb) {
		return (argb >>> 24) & 0xff;
	}

	public static int getRed(int argb) {
		return (argb >> 16) & 0xff;
	}

	public static int getGreen(int argb) {
		return (argb >> 8) & 0xff;
	}

	public static int getBlue(int argb) {
		return argb & 0xff;
	}

	public static int getColorInt(int alpha, int red, int green, int blue) {
		return ((alpha & 0xff) << 24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
	}

	/**
	 * "#rrggbb", as used in HTML.
	 */
	public static String colorToHexRGBString(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * The same colour with the given alpha (0-255).
	 */
	public static Color getTransparentVersion(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}
}
