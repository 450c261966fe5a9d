package utils.swing.customlaf;

import java.awt.Insets;

/**
 * Insets given in unscaled pixels and stored scaled by the current look and feel scaling.
 */
public class ScaledInsets extends Insets {

	public ScaledInsets(int top, int left, int bottom, int right) {
		super(QuaneVikLookAndFeel.scale(top), QuaneVikLookAndFeel.scale(left), QuaneVikLookAndFeel.scale(bottom),
				QuaneVikLookAndFeel.scale(right));
	}

	/**
	 * ScaledInsets holding the given pixel values as they are.
	 */
	public static ScaledInsets fromPixels(Insets pixels) {
		ScaledInsets result = new ScaledInsets(0, 0, 0, 0);
		result.set(pixels.top, pixels.left, pixels.bottom, pixels.right);
		return result;
	}

	/**
	 * A copy with the (unscaled) amount added to the top.
	 */
	public ScaledInsets cloneAndAdjustTop(int amount) {
		ScaledInsets result = (ScaledInsets) clone();
		result.top += QuaneVikLookAndFeel.scale(amount);
		return result;
	}

	public ScaledInsets cloneAndAdjustBottom(int amount) {
		ScaledInsets result = (ScaledInsets) clone();
		result.bottom += QuaneVikLookAndFeel.scale(amount);
		return result;
	}
}
