/*
 * Outlines a component with three stacked rectangles, darkest innermost and lighter ones reaching
 * one to two pixels outside the given bounds. The flag in the constructor darkens all three greys,
 * and getBorderInsets reserves more space at the bottom (3) than at the top (1) for the lower
 * spread.
 */
package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class SimpleShadowBorder implements Border {

	private Color darkest = new Color(150,150,150);
	private Color darker = new Color(200,200,200);
	private Color normal = new Color(235,235,235);
	
	public SimpleShadowBorder(boolean useDarkColours){
		if(useDarkColours){
			// Every shade is a neutral grey, so lowering each channel by 85 turns 150, 200 and 235
			// into 65, 115 and 150.
			int diff = 85;
			darkest = new Color(darkest.getRed()-diff, darkest.getBlue()-diff, darkest.getGreen()-diff);
			darker = new Color(darker.getRed()-diff, darker.getBlue()-diff, darker.getGreen()-diff);
			normal = new Color(normal.getRed()-diff, normal.getBlue()-diff, normal.getGreen()-diff);
		}
	}
	
	public SimpleShadowBorder() {
		this(false);
	}
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		int arc = 4;

        //darkest
		g.setColor(darkest);
		// An arc of 0 makes this a plain rectangle.
		g.drawRoundRect(x, y+1, width-1, height-1, 0, 0);
		
		//darker
		g.setColor(darker);
		g.drawRoundRect(x-1, y-1, width+1, height+2, arc, arc);
		
		//normal
		g.setColor(normal);
		// Extends two pixels left and past the right and bottom edges, with a larger arc, forming
		// the faintest outer ring.
		g.drawRoundRect(x-2, y-1, width+3, height+3, arc+3, arc+3);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(1,2,3,2);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

}
