/*
 * Draws a faded shadow line by line along the left edge, as wide as the colour table (five
 * pixels). The table is walked backwards, so the faintest grey is drawn at x+1 and the SHStyle
 * border colour lies nearest the content; getBorderInsets reserves a left inset of the same
 * length.
 */
package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import utils.swing.customlaf.SHStyle;

public class LeftShadowBorder implements Border{

    /**
     * Shared grey level of the four shadow shades, which differ only in alpha.
     */
    private static final int colIndex = 150;

    private final static Color[] colours = { 
    	SHStyle.BORDER_COLOR, 
    	new Color(colIndex,colIndex,colIndex,40),
    	new Color(colIndex,colIndex,colIndex,30),
    	new Color(colIndex,colIndex,colIndex,20),
        new Color(colIndex,colIndex,colIndex,10) 
    };

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        for(int i=0; i<colours.length; i++) {
            g.setColor(colours[colours.length-i-1]);
            // Lines span from 0 to height and ignore y.
            g.drawLine(x+i+1, 0, x+i+1, height);
        }
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(0,colours.length,0,0);
    }

    public boolean isBorderOpaque() {
        return false;
    }

}
