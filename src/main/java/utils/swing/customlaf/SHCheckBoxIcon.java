/*
 * Paints a check-box square sized by the look and feel's scaling factor. It draws a rounded square
 * with the shared button fill and border, plus a tick when the owning JCheckBox or
 * JCheckBoxMenuItem is selected. The tick shape is built once and drawn with its origin moved to
 * the icon's position.
 */
package utils.swing.customlaf;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.plaf.UIResource;

public class SHCheckBoxIcon implements Icon, UIResource {

    /**
     * The tick is in icon-relative coordinates on a 16-unit grid. With a factor of 1.5 its points
     * are (4.5,12), (9,18), (18,6) inside a 24-pixel icon. The factor is read once, when the class
     * loads.
     */
    private static GeneralPath tick;

    static {
		double s = QuaneVikLookAndFeel.getScalingFactor();
	tick = new GeneralPath();
	tick.moveTo(3 * s, 8 * s);
	tick.lineTo(6 * s, 12 * s);
	tick.lineTo(12 * s, 4 * s);
    }
    
    public void paintIcon(Component c, Graphics g, int x, int y) {
    	Graphics2D g2d = (Graphics2D)g;

    	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
    			RenderingHints.VALUE_ANTIALIAS_ON); 
    	g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
    			RenderingHints.VALUE_RENDER_QUALITY); 

    	
    	// One pixel smaller than the icon so the border stroke stays within its bounds.
    	Shape s = new RoundRectangle2D.Float(x, y, getIconWidth()-1, getIconHeight()-1, 2f, 2f);

    	// fill the background
    	g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, c.isEnabled(), getIconHeight(),false));
    	g2d.fill(s);

    	// draw the border
    	g2d.setStroke(SHButtonUI.getBorderStroke());
    	g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL, c.isEnabled()));
    	g2d.draw(s);

    	// draw the check
    	
        g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

    	if(c.isEnabled()) {
    		g2d.setColor(SHUI.CHECKBOX_TICK);
        } else {
    		g2d.setColor(SHUI.CHECKBOX_TICK_DISABLED);        
        }

	if ( (c instanceof JCheckBox && ((JCheckBox) c).isSelected()) || (c instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) c).isSelected())) {
	    // Translated and then translated back, because the path is relative to the icon origin and
	    // the caller keeps using this Graphics.
	    g2d.translate(x, y);
	    g2d.draw(tick);
	    g2d.translate(-x, -y);
	}
    }

    public int getIconWidth() {
		// Truncated to int: a factor of 1.3 gives 20 pixels.
		return (int)(16 * QuaneVikLookAndFeel.getScalingFactor());
    }

    public int getIconHeight() {
	return getIconWidth();
    }

}
