package utils.swing;

import java.awt.Dimension;

import javax.swing.JTextField;

import utils.swing.customlaf.SHUI;

/**
 * A text field with the fixed text field height, whose minimum size is its preferred size
 */
public class JFixedWidthTextField extends JTextField {

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height = SHUI.TEXT_FIELD_HEIGHT;
        return d;
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
