/*
 * Abstract source of the borders, colours and icons that subclasses supply; getPaddyPannel builds
 * a plain panel, given the inner border colour as background when darker is true.
 */
package utils.swing;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class SwingStyleInterface {
    public abstract Border getBorder();
    public abstract Color getInnerBorderColor();
    public abstract Color getBorderColor();
    public abstract Color getExampleTextColor();

    public abstract Icon getImageIcon(String path);
    public abstract Icon getDisabledImageIcon(String name);

    public JPanel getPaddyPannel(boolean darker) {
        JPanel panel = new JPanel();
        if (darker) {
            panel.setBackground(getInnerBorderColor());
        }

        return panel;
    }
}
