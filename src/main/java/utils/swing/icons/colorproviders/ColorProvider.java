package utils.swing.icons.colorproviders;

import java.awt.Color;

/**
 * Gives the colours to draw a progress with, for a progress value from 0 to 1.
 */
public interface ColorProvider {
	Color nextColor(double value);

	Color nextBackgroundColor(double value);
}
