package com.syrorio.shelp.util.progress;

import java.awt.Color;

import utils.swing.icons.colorproviders.StaticColorProvider;

/**
 * One grey for the progress and a lighter one behind it, for progress shown without colour.
 */
public class SHSingleGrayscaleColorProvider extends StaticColorProvider {
	private static final Color FOREGROUND = new Color(128, 128, 128);
	private static final Color BACKGROUND = new Color(220, 220, 220);

	@Override
	protected Color nextColor() {
		return FOREGROUND;
	}

	@Override
	protected Color nextBackgroundColor() {
		return BACKGROUND;
	}
}
