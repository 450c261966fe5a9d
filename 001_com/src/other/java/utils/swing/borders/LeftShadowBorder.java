/*
 * Paints a soft shadow down the left edge of a component as five one-pixel vertical lines that
 * fade from the style's border colour to faint translucent grey, and reserves five pixels of left
 * inset for them.
 */
package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import utils.swing.customlaf.SHStyle;

public class LeftShadowBorder implements Border{
	
	private static final Color[] colours = new Color[]
			{
		SHStyle.BORDER_COLOR,
		new Color(150,150,150,40),
		new Color(150,150,150,30),
		new Color(150,150,150,20),
		new Color(150,150,150,10)
			};
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y,
			int width, int height) {
		// The index runs backwards, so i=0 draws the faintest grey at x+1 and i=4 draws
		// SHStyle.BORDER_COLOR at x+5, next to the content.
		for (int i = 0; i < colours.length; i++) {
			g.setColor(colours[colours.length - i  - 1]);
			g.drawLine(x+i+1, 0, x+i+1, height);
		}
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(0, colours.length, 0, 0);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

}
