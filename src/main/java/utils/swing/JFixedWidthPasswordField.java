package utils.swing;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

import utils.swing.customlaf.SHUI;

/**
 * A variant of password box with a fixed text field height, whose minimum size is its preferred size
 */
public class JFixedWidthPasswordField extends JPasswordField {
    
    public JFixedWidthPasswordField() {
        super();
    }

    public JFixedWidthPasswordField(int columns) {
        super(columns);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // The width still comes from the look and feel; only the height is fixed.
        d.height = SHUI.TEXT_FIELD_HEIGHT;
        return d;
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum equals preferred, so layouts never shrink the field.
        return getPreferredSize();
    }

    @Override
    public Color getBackground() {
        // Always the look-and-feel text field colour, so setBackground has no visible effect here.
        return UIManager.getColor("TextField.background");
    }
}
