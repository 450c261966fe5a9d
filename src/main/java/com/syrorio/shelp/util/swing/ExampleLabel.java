package com.syrorio.shelp.util.swing;

import javax.swing.JLabel;

import utils.swing.customlaf.SHStyle;

/**
 * An example of what to type, shown in the grey example text colour under a field.
 */
public class ExampleLabel extends JLabel {
	public ExampleLabel(String text) {
		super(text);
		setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
	}
}
