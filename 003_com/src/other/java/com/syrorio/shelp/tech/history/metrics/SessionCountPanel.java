/*
 * Shows one session type as a small card: a colored title bar, a large count beneath it, and a
 * duration line at the bottom. The constructor measures the title in the title font to set a
 * minimum width, which the owner may widen through setWidth so sibling cards match. The root panel
 * reports that width as both its minimum and its preferred width. initWith fills in the count and
 * duration, and setColorForeground recolors the count.
 */
package com.syrorio.shelp.tech.history.metrics;

import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.color.ConfigurableColor;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

public class SessionCountPanel
{
    /**
     * Turns the duration passed to initWith into display text.
     */
    private ElapsedTimeFormatter timerFormatter = new ElapsedTimeFormatter();
    
    private final String title;
    
    /**
     * Width in pixels that the root panel reports. It is set from the title at construction and
     * can be replaced through setWidth.
     */
    private int minWidth;
    
    /**
     * The overrides make the preferred size equal the minimum size and force its width to
     * minWidth. The layout therefore gives the card exactly that width, while the height still
     * comes from the content.
     */
    private GbPanel rootComponent = new GbPanel()
    {
        @Override
        public Dimension getPreferredSize()
        {
            return getMinimumSize();
        }
        @Override
        public Dimension getMinimumSize()
        {
            Dimension d = super.getMinimumSize();
            d.width = minWidth;
            return d;
        }
    };
    public JPanel getRootComponent() { return rootComponent; }
    
    private JPanel topPanel = new JPanel(new GridLayout(1,1));
    private JLabel titleLabel = new JLabel();
    
    private JPanel middlePanel = new JPanel(new GridLayout(1,1));
    private JLabel sessionLabel = new JLabel();
    
    private JPanel bottomPanel = new JPanel(new GridLayout(1,1));
    private JLabel durationLabel = new JLabel();
    
    public SessionCountPanel(String title)
    {
        this.title = title;
        
        Font font = getTitleFont();
        
        // A 1x1 off-screen image supplies a Graphics for font metrics, so the title can be
        // measured before the panel is shown. The Graphics is disposed right after measuring.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        g.setFont(font);
        
        // Adds 10 pixels of slack to the measured title; a title measuring 72 gives 82.
        minWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), title) + 10;
        g.dispose();
        
        initUI();
    }
    
    public int getWidth()
    {
        return minWidth;
    }
    public void setWidth(int width)
    {
        minWidth = width;
    }
    
    /**
     * Reads the TRACKING constant by reflection. Any failure is printed and null is returned
     * instead of an exception being thrown.
     */
    private static TextAttribute getTrackingTextAttribute()
    {
        try
        {
            // looked up reflectively, the field may be missing on some runtimes
            Field field = TextAttribute.class.getDeclaredField("TRACKING");

            if (field == null)
            {
                return null;
            }

            return (TextAttribute) field.get(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Built lazily once and, being static, shared by every instance.
     */
    private static Font titleFont = null;
    private static Font getTitleFont()
    {
        if (titleFont == null)
        {
            Map<TextAttribute, Object> attributes = new HashMap<TextAttribute,Object>();

            @SuppressWarnings("unused")
            TextAttribute textAttribute = getTrackingTextAttribute();
            titleFont = SHStyle.largeFont.deriveFont(attributes);
        }
        return titleFont;
    }
    
    private void initUI()
    {
        Color borderColor = SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER;
        
        topPanel.add(titleLabel);
        middlePanel.add(sessionLabel);
        bottomPanel.add(durationLabel);
        
        // The title row has vertical weight 0, so it keeps its natural height. The count and
        // duration rows share the extra height equally.
        rootComponent.add(topPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.add(middlePanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.add(bottomPanel, 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        titleLabel.setVerticalAlignment(SwingConstants.CENTER);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        sessionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        durationLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        titleLabel.setFont(getTitleFont());
        sessionLabel.setFont(SHStyle.largererFont);
        durationLabel.setFont(SHStyle.mediumFont);
        
        titleLabel.setText(title);
        titleLabel.setForeground(Color.white);
        titleLabel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 2, 0));

        topPanel.setBackground(borderColor);
        
        // Side and bottom matte edges in the border color frame the lower rows, so the card reads
        // as one box under the filled title bar.
        middlePanel.setBorder(SHBorderFactory.createMatteBorder(0, 1, 0, 1, borderColor));
        bottomPanel.setBorder(SHBorderFactory.createMatteBorder(0, 1, 1, 1, borderColor));
        
        // A fresh Color built from the border color's RGB value. It is the count's default color
        // until setColorForeground replaces it.
        Color tempColor = new Color(borderColor.getRGB());
        
        @SuppressWarnings("unused")
        ConfigurableColor color = new ConfigurableColor(tempColor, "SessionCountPanel-"+title, rootComponent);
        
        sessionLabel.setForeground(tempColor);
        
        middlePanel.setBackground(SHStyle.METRICS_GRAPH_BACKGROUND);
        bottomPanel.setBackground(SHStyle.METRICS_GRAPH_BACKGROUND);
        
        durationLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
    }
    
    /**
     * Negative durations are clamped to zero. A zero duration hides the duration line but still
     * sets its text; for example, -5 becomes 0 and the label is hidden.
     */
    public void initWith(int sessions, long duration)
    {
        if (duration < 0) { duration = 0; }
        durationLabel.setVisible(duration > 0);
        durationLabel.setText(timerFormatter.getFormattedTime(duration));
        sessionLabel.setText(Integer.toString(sessions));
    }

    public void setColorForeground(Color colorForeground)
    {
        this.sessionLabel.setForeground(colorForeground);
    }

}
