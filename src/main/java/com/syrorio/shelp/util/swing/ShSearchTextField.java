package com.syrorio.shelp.util.swing;

import utils.swing.components.JSearchTextField;
import utils.swing.images.ImageLoader;

/**
 * The search field of the technician UI: a magnifying glass on the left ("SEARCH") and, while
 * text is typed, a clear icon on the right ("CLEAR").
 */
public class ShSearchTextField extends JSearchTextField {

	public ShSearchTextField() {
		this(null);
	}

	public ShSearchTextField(String hint) {
		super(hint);
		addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
	}
}
