/*
 * Toggle-button version of the two-label painter. It draws the left text at the normal text
 * position and the right text near the right edge, both read from LeftRightButtonInterface.
 * Disabled buttons are embossed with a lighter copy and a darker copy offset one pixel. Both
 * paintText overloads end in the same two-label drawing, so the button's own text is never
 * painted.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

import utils.swing.components.LeftRightButtonInterface;

public class LeftRightToggleButtonUI extends SHToggleButtonUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new LeftRightToggleButtonUI();
	}
	
	public static void drawString(JComponent c, Graphics g, String text,
								  int x, int y)
	{
		// Null or empty strings draw nothing; the hint set below stays on the Graphics after
		// return.
		if((text == null) || (text.length() <= 0))
			return;
		if(g instanceof Graphics2D) {
		    Graphics2D g2 = (Graphics2D)g;
		    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 
		    g.drawString(text, x, y);
		} else {
		    g.drawString(text, x, y);
		}
	}

	 protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text)
	 {
		 // The cast requires the button to implement LeftRightButtonInterface; the text argument
		 // is not used.
		 String leftText = ((LeftRightButtonInterface)c).getLeftText();
		 String rightText = ((LeftRightButtonInterface)c).getRightText();
		 
		 AbstractButton b = (AbstractButton) c;
			ButtonModel model = b.getModel();
			FontMetrics fm = c.getFontMetrics(g.getFont());
			b.getDisplayedMnemonicIndex();

			if (model.isEnabled()) {

			    // *** paint the text normally                         
			    g.setColor(b.getForeground());
			    if(leftText != null) {
				drawString(c, g, leftText, textRect.x + getTextShiftOffset(),
					   textRect.y + fm.getAscent() + getTextShiftOffset());   
			    }

			    // Only the enabled branch honours a separate right colour, and only after the left
			    // text is done.
			    Color rightColor = ((LeftRightButtonInterface)c).getRightColour();
			    if(rightColor != null) {
				g.setColor(rightColor);
			    }
			    if(rightText != null) {
				// With width 120, shift offset 1 and text width 30, x is 120 - 1 - 30 - 10 = 79.
				drawString(c, g, rightText, 
					   c.getWidth() - getTextShiftOffset() - SwingUtilities.computeStringWidth(fm,rightText) - 10, 
					   textRect.y + fm.getAscent() + getTextShiftOffset());
			    }
			} else {
			    // *** paint the text button greyed out                     
			    g.setColor(b.getBackground().brighter());
			    if(leftText != null) {
				drawString(c, g, leftText, 
					   textRect.x , 
					   textRect.y + fm.getAscent());
			    }
			    if(rightText != null) {
				drawString(c, g, rightText, 
					   c.getWidth() - getTextShiftOffset() - SwingUtilities.computeStringWidth(fm,rightText) - 10, 
					   textRect.y + fm.getAscent() + getTextShiftOffset());
			    }
			    // The darker pass paints over the lighter one, one pixel up and left, to give the
			    // embossed edge.
			    g.setColor(b.getBackground().darker());
			    if(leftText != null) {
				drawString(c, g, leftText, textRect.x - 1, textRect.y + fm.getAscent() - 1);
			    }
			    if(rightText != null) {
				drawString(c, g, rightText, 
					   c.getWidth() - getTextShiftOffset() - SwingUtilities.computeStringWidth(fm,rightText) - 10 - 1, 
					   textRect.y + fm.getAscent() + getTextShiftOffset() - 1);
			    }
			}

	 }

    /**
     * Forwards the AbstractButton overload to the JComponent version, so either call path draws
     * the left/right labels.
     */
    @Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
	paintText(g, (JComponent)b, textRect, text);
    }

 }
