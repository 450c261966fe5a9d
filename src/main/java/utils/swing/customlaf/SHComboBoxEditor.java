/*
 * Editor for editable combo boxes. Its text field gets a border matching the custom buttons: 3
 * pixels of left and right padding and a plain rectangle in the button border colour.
 */
package utils.swing.customlaf;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class SHComboBoxEditor extends BasicComboBoxEditor {
	private static final ComboBoxBorder border = new ComboBoxBorder();

	static class ComboBoxBorder extends AbstractBorder{
		public Insets getBorderInsets(Component c) {
			return new Insets(0, 3, 0, 3);
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
			
	    	Graphics2D g2d = (Graphics2D) g; 
	    	g2d.setStroke(SHButtonUI.getBorderStroke());
	    	g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL, c.isEnabled()));

	    	float stroke = ((BasicStroke)g2d.getStroke()).getLineWidth();
	    	// Width w+2 runs past the area's right edge, so that side falls outside it. Height
	    	// minus the stroke width keeps the bottom line inside.
	    	Rectangle2D rect = new Rectangle2D.Float(x, y, w+2, h-stroke);
	    	
	    	g2d.draw(rect);
		}
	}

	public SHComboBoxEditor() {
		editor.setBorder(new ComboBoxBorder());
	}

  /**
   * Marker subclass: BasicComboBoxUI replaces an editor implementing UIResource when the UI is
   * reinstalled, but keeps one set by application code.
   */
  public static class UIResource
	extends SHComboBoxEditor
	implements javax.swing.plaf.UIResource
    {
    }

}
