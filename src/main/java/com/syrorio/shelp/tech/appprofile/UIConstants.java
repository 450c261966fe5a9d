package com.syrorio.shelp.tech.appprofile;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class UIConstants {
	/**
	 * @return header height scaled for the current look and feel
	 */
	public static int getHeaderHeight() {
		// The base height of 40 is scaled for the current look and feel.
		return QuaneVikLookAndFeel.scale(40);
	}
}
