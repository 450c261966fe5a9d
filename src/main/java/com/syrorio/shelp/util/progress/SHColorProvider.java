/*
 * Supplies the progress icons' HueColourProvider with one fixed base colour, RGB 101, 167, 239.
 */
package com.syrorio.shelp.util.progress;

import java.awt.Color;

import utils.swing.icons.colorproviders.HueColourProvider;

// uses the SH color
public class SHColorProvider extends HueColourProvider {

	public SHColorProvider() {
		super(new Color(101, 167, 239));
	}

}
