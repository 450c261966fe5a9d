package com.syrorio.shelp.util.font;

import java.awt.Cursor;

import javax.swing.JLabel;

/**
 * A label that acts on clicks (through its mouse listeners), shown with the hand cursor.
 */
public class ClickableLabel extends JLabel {
	public ClickableLabel() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
