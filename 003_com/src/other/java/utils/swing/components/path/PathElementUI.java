/*
 * Panel that shows one path element's text and icon as a crumb in the path bar, with an empty
 * border and a highlight colour picked once from the dark-theme switch. PathBar creates one per
 * element, listens for its mouse events and calls highlight and unhighlight as the pointer moves.
 */
package utils.swing.components.path;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;
import utils.switches.oem.OEMSwitches;

public class PathElementUI extends JPanel {

    private PathElement element;
    private JLabel label;
    private static Border emptyBorder = SHBorderFactory.createEmptyBorder( 4, 4, 4, 4);
    private static Color highlightedBackground = !OEMSwitches.DARK_THEME ? new Color( 200, 220, 240 ) : new Color( 80 , 120 , 150 );

    public PathElementUI(PathElement element) {
        this.element = element;
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        initUI();
    }

    public PathElement getPathElement() {
        return element;
    }

    /**
     * Only the label is enabled or disabled; the panel's own enabled state stays as it was.
     */
    public void setEnabled(boolean enabled) {
        label.setEnabled(enabled);
    }

    /**
     * When the element has an icon, the minimum width drops to the icon plus the border insets, so
     * a narrow bar can shrink the crumb to its icon. For example, a 16-pixel icon with 4-pixel
     * insets gives 24.
     */
    public Dimension getMinimumSize() {
        Insets borderInsets = getBorder().getBorderInsets(this);

        Dimension dim = super.getMinimumSize();
        
        // minimum width: icon plus border insets
        if ( element.getIcon() != null )
            dim.width = element.getIcon().getIconWidth() + borderInsets.left + borderInsets.right;

        return dim;
    }

    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();

        return dim;
    }

    /**
     * The maximum is the preferred size, so a layout never stretches a crumb beyond its content.
     */
    public Dimension getMaximumSize() {
        return super.getPreferredSize();
    }

    private void initUI() {
        setLayout(new GridLayout(1, 1));
        label = new JLabel(element.getText());
        add(label);

        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setIcon(element.getIcon());
        setBorder(emptyBorder);

        doLayout();
    }

    public void highlight() {
        setBackground( highlightedBackground );
        repaint();
    }

    /**
     * A null background makes the panel take its parent's background again.
     */
    public void unhighlight() {
        setBackground( null );
        repaint();
    }
}
