/*
 * Panel that paints its whole area with a vertical gradient from topColor at the top edge to
 * bottomColor at the bottom. It also holds the colour constants CleanTabbedPanel uses for
 * selected, unselected and disabled tabs, chosen by OEMSwitches.DARK_THEME. In the light theme
 * each pair has equal top and bottom values, so the fill is flat.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.switches.oem.OEMSwitches;

public class GradientPanel extends JPanel
{

    private Color bottomColor;
    private Color topColor;
    public static final Color NICE_BLUE_TOP_BOLD = !OEMSwitches.DARK_THEME ? new Color(246, 245, 244) : SHStyle.PANEL_BACKGROUND_DARK;
    public static final Color NICE_BLUE_BOTTOM_BOLD = !OEMSwitches.DARK_THEME ? new Color(246, 245, 244) : SHStyle.PANEL_BACKGROUND_DARK;
    /**
     * The disabled constants reuse the enabled values, so disabling a tab keeps its colours.
     */
    public static final Color NICE_BLUE_TOP_BOLD_DISABLED = NICE_BLUE_TOP_BOLD;
    public static final Color NICE_BLUE_BOTTOM_BOLD_DISABLED = NICE_BLUE_BOTTOM_BOLD;
    public static final Color NICE_BLUE_TOP = !OEMSwitches.DARK_THEME ? new Color(223, 222, 221) : SHStyle.PANEL_BACKGROUND_DARKEST;
    public static final Color NICE_BLUE_BOTTOM = !OEMSwitches.DARK_THEME ? new Color(223, 222, 221) : SHStyle.PANEL_BACKGROUND_DARKEST;
    public static final Color NICE_BLUE_TOP_DISABLED = NICE_BLUE_TOP;
    public static final Color NICE_BLUE_BOTTOM_DISABLED = NICE_BLUE_TOP_DISABLED;

    public GradientPanel(Color topColor, Color bottomColor)
    {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
    }

    /**
     * The setters do not repaint, so a caller must repaint for the change to show, as
     * CleanTabbedPanel does after a press.
     */
    public void setTopColor (Color topColor)
    {
        this.topColor = topColor;
    }

    public void setBottomColor (Color bottomColor)
    {
        this.bottomColor = bottomColor;
    }

    public void paintComponent(Graphics graphics)
    {
        Graphics2D g = (Graphics2D) graphics;
        // Fills the full bounds without calling super.paintComponent, so the gradient replaces the
        // normal background.
        GradientPaint gradientPaint = new GradientPaint(0, 0, topColor, 0, getHeight(), bottomColor);
        g.setPaint(gradientPaint);
        g.fill(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
    }
}
