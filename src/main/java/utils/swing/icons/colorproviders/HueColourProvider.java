package utils.swing.icons.colorproviders;

import java.awt.Color;

/**
 * Provides colours within the hue of a base color.
 * 
 */
public class HueColourProvider extends StaticColorProvider {

    Color base;

    public HueColourProvider(Color brightBase) {
	base = brightBase;
    }

    @Override
    protected Color nextColor() {
	double rand = Math.random();

	// Blend randomly between the base colour and white
	Color c = new Color((int) (base.getRed() + (255 - base.getRed()) * rand), (int) (base.getGreen() + (255 - base.getGreen()) * rand), (int) (base.getBlue() + (255 - base.getBlue()) * rand));

	return c;
    }

    @Override
    protected Color nextBackgroundColor() {

	double rand = Math.random();
	// Scales the base towards black by a random factor in [0, 1), giving darker shades of the same
	// hue for backgrounds.
	Color c = new Color((int) (base.getRed() * rand), (int) (base.getGreen() * rand), (int) (base.getBlue() * rand));
	return c;

    }
}
