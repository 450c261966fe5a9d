package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that can paint a warning colour behind its row: a gradient fading out to
 * the right, or a solid fill.
 */
public class AlertGradientTableCellRenderer extends DefaultTableCellRenderer {

    private Color warningBackground;
    private boolean gradient = true;

    /**
     * A null colour paints no warning.
     */
    public void setWarningBackground(Color colour, boolean gradient) {
        this.warningBackground = colour;
        this.gradient = gradient;
    }

    @Override
    protected void paintComponent(Graphics g) {
        AlertGradientPanel.paintWarning((Graphics2D) g, warningBackground, gradient, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
