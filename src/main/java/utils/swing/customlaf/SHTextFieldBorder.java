package utils.swing.customlaf;

import java.awt.Color;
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

    /**
     * Colour to draw in, in place of the text border colours, when set.
     */
    private Color color;

    /**
     * Whether the top and the right edge are drawn.
     */
    private boolean paintTop = true, paintRight = true;
    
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

    public void setColor(Color color) {
        this.color = color;
    }

    public void setPaintTop(boolean paintTop) {
        this.paintTop = paintTop;
    }

    public void setPaintRight(boolean paintRight) {
        this.paintRight = paintRight;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setStroke(SHButtonUI.getBorderStroke());
        if (color != null) {
            g2d.setColor(color);
        } else if (c.isEnabled()) {
            g2d.setColor(SHUI.TEXT_BORDER);
        } else {
            g2d.setColor(SHUI.TEXT_BORDER_DISABLED);
        }
        float strokeWidth = SHButtonUI.getBorderStrokeWidth();
        // Shrinks the rectangle by the stroke width so the right and bottom edges stay inside the
        // component. For example, w=100 with a 1px stroke draws a rectangle 99 wide.
        Rectangle2D.Float rect = new Rectangle2D.Float(x, y, w - strokeWidth, h - strokeWidth);
        if (paintTop && paintRight) {
            g2d.draw(rect);
        } else {
            // The edges left out are drawn beyond the clip of the component.
            java.awt.Shape clip = g2d.getClip();
            g2d.clipRect(x, y, w, h);
            g2d.draw(new Rectangle2D.Float(x, paintTop ? y : y - h, paintRight ? w - strokeWidth : w + h, paintTop ? h - strokeWidth : 2 * h - strokeWidth));
            g2d.setClip(clip);
        }
    }

}
