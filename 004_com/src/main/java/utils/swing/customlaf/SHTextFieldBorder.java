package utils.swing.customlaf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Border for text fields, drawn as a rectangle in the text border color
 * (or the disabled text border color when the component is disabled).
 */
public class SHTextFieldBorder extends AbstractBorder implements UIResource {

    /**
     * Padding by default.
     */
    private final static Insets PADDING = QuaneVikLookAndFeel.scale(new Insets(3, 5, 3, 5));
    
    /**
     * Returned as-is by getBorderInsets. The default constructor shares one PADDING object across
     * all borders, so callers must not modify the returned Insets.
     */
    private Insets insets;
    
    public SHTextFieldBorder() {
        insets = PADDING;
    }
    
    public SHTextFieldBorder(Insets insets) {
        this.insets = insets;
    }
    
    @Override
    public Insets getBorderInsets(Component c) {
        return insets;
    }
    
    public void setInsets(Insets i) {
        insets = i;
    } 

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setStroke(SHButtonUI.getBorderStroke());
        if (c.isEnabled()) {
            g2d.setColor(SHUI.TEXT_BORDER);
        } else {
            g2d.setColor(SHUI.TEXT_BORDER_DISABLED);
        }
        float strokeWidth = SHButtonUI.getBorderStrokeWidth();
        // Shrinks the rectangle by the stroke width so the right and bottom edges stay inside the
        // component. For example, w=100 with a 1px stroke draws a rectangle 99 wide.
        Rectangle2D.Float rect = new Rectangle2D.Float(x, y, w - strokeWidth, h - strokeWidth);
        g2d.draw(rect);
    }

}
