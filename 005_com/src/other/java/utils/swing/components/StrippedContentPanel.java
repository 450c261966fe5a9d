/*
 * Stacks content components as full-width rows in a parent GbPanel, one grid row each, and later
 * paints them in alternating dark and light bands. addContent and addContentGrabVertical wrap a
 * component in a TitledSection, which can put a title bar above it, and place it at the next row
 * index. addVerticalFiller adds a 1x1 panel with a large vertical weight that absorbs spare
 * height. setBackgroundColours walks the parent's children in child order and, by default, expects
 * the filler to be the last child, so the filler should be added after all content. Band insets,
 * the starting shade and the theme colours are kept per instance and read each time colours are
 * set.
 */
package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.icons.RotatedImageIcon;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

public class StrippedContentPanel {
    private final Icon expandIcon;
    private final Icon contractIcon;

    /**
     * When true, each new section goes to row 0 and every existing row moves down one, and
     * setBackgroundColours draws the separator line under each band instead of above it.
     */
    private boolean reverseOrder = false; // Add in the reverse order so new stuff appears on top

    private final GbPanel parentPanel;

    /**
     * Chooses which band gets the darker colour: when true the first visible band is dark,
     * otherwise the first one is light.
     */
    private boolean startDark;

    private Font titleFont;

    /**
     * Band shades follow the theme switch: the light theme pairs medium with light, and the dark
     * theme pairs dark with medium.
     */
    private Color backgroundDarker = !OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_MEDIUM : SHStyle.PANEL_BACKGROUND_DARK;

    private Color backgroundLighter = !OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_LIGHT : SHStyle.PANEL_BACKGROUND_MEDIUM;

    /**
     * Padding inside each band; setBackgroundColours adds 8 pixels to the bottom for sections that
     * have a title.
     */
    private Insets insets = new ScaledInsets(5,5,5,5);

    private final ScaledInsets zeroInsets = new ScaledInsets(0,0,0,0);
    /**
     * Background of the last band coloured, copied to the filler so the area below the final row
     * matches it.
     */
    private Color lastColor;

    public void setStartDark(boolean startDark) {
        this.startDark = startDark;
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    public StrippedContentPanel(GbPanel parentPanel, boolean startDark, Icon expandIcon, Icon contractIcon) {
        this.startDark = startDark;
        this.parentPanel = parentPanel;
        this.expandIcon = expandIcon;
        this.contractIcon = contractIcon;
    }

    /**
     * The weight of 1000, against 0 or 1 for content rows, gives the filler almost all extra
     * height so rows stay packed at the top. It takes the row after the current children, so it
     * lands last only if added after the content.
     */
    public JPanel addVerticalFiller() {
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(1,1));
        panel.setMinimumSize(panel.getPreferredSize());
        parentPanel.add(panel, 0, parentPanel.getComponentCount(), 1, 1, 10, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH, zeroInsets);
        
        return panel;
    }

    public TitledSection addContent(JComponent jc, String title) {
        return addContent(jc, title, true);
    }

    public TitledSection addContent(JComponent jc, String title, boolean allowChangeBackground) {
        TitledSection section = new TitledSection(jc, title, null, null, allowChangeBackground, titleFont, null);
        // With reverseOrder off, the row equals the number of children already present; for
        // example, two existing children put the new section at gridy 2.
        int y = parentPanel.getComponentCount();
        if (reverseOrder) {
            y = 0;
            incrementExistingPanelYs();
        }
        // A vertical weight of 0 and horizontal fill keep the section at its preferred height
        // while stretching it to the parent's width.
        parentPanel.add(section, 0, y, 1, 1, 10, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, zeroInsets);

        return section;
    }

    /**
     * Moves every existing child down one row by incrementing gridy on the constraints fetched
     * from the layout. The rows only move if those constraints are the objects the layout itself
     * uses.
     */
    private void incrementExistingPanelYs() {
        GbPanel.GridBagLayoutExtended gridBagLayout = parentPanel.getGridBagLayout();
        for(Component c: parentPanel.getComponents()) {
            GridBagConstraints gridBagConstraints = gridBagLayout.getConstraintsWithoutClone(c);
            gridBagConstraints.gridy++;
        }
    }

    public TitledSection addContentGrabVertical(JComponent jc, String title) {
        return addContentGrabVertical(jc, title, true);
    }

    public TitledSection addContentGrabVertical(JComponent jc, String title, boolean allowChangeBackground) {
        TitledSection section = new TitledSection(jc, title, null, null, allowChangeBackground, titleFont, null);
        int y = parentPanel.getComponentCount();
        if (reverseOrder) {
            y = 0;
            incrementExistingPanelYs();
        }

        // A weight of 1 and fill BOTH let this section grow vertically, sharing spare height with
        // any filler in a ratio of 1 to 1000.
        parentPanel.add(section, 0, y, 1, 1, 10, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, zeroInsets);
        return section;
    }

    /**
     * Panel that places the wrapped component in the centre and, when a title is given, a title
     * bar above it. With a listener, the bar also gets a toggle button that alternates expand and
     * contract callbacks.
     */
    public static class TitledSection extends JPanel implements ActionListener {

	    public final JComponent main;
	    private GbPanel topPanel;
	    public JLabel titleLabel;
        private final StrippedContentPanelListener listener;
        private JButton titleButton;
        private final boolean allowChangeBackground;
	    private boolean isExpanded = false;
	    private Icon expandIcon;
	    
	    public TitledSection(JComponent main, String title, StrippedContentPanelListener listener, String tooltip, boolean allowChangeBackground, Font titleFont, Icon expandIcon) {
	        super(new BorderLayout());
	        this.allowChangeBackground = allowChangeBackground;
	        this.main = main;
	        this.listener = listener;
            add(main, BorderLayout.CENTER);
            if (title != null) {
                topPanel = new GbPanel();
                titleLabel = new JLabel();
                titleLabel.setBorder(SHBorderFactory.createEmptyBorder(8, 5, 8, 5));
                // A null font falls back to the shared large font.
                if (titleFont == null) {
                    titleLabel.setFont(SHStyle.largeFont);
                } else {
                    titleLabel.setFont(titleFont);
                }
                titleLabel.setText(title);
                topPanel.add(titleLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
                add(topPanel, BorderLayout.NORTH);
                // The toggle button is created only when there is a listener; StrippedContentPanel
                // passes null, so its own sections get no button.
                if (listener != null) {
                    this.expandIcon = expandIcon;
                    titleButton = new JButton(expandIcon);
                    titleButton.setToolTipText(tooltip);
                    titleButton.addActionListener(this);
                    topPanel.add(titleButton, 1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
                }
            }
        }

	    public GbPanel getTitlePanel() {
	        return topPanel;
	    }
	    
        @Override
        public String toString() {
            if (titleLabel != null) {
                return titleLabel.getText();
            } 
            
            return super.toString();
        }

        /**
         * Before isExpanded flips, a collapsed section shows the icon turned half a turn (pi
         * radians) and reports expansion; an expanded one restores the plain icon and reports
         * contraction.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!isExpanded) {
                titleButton.setIcon(new RotatedImageIcon(expandIcon, Math.PI));
                listener.sectionExpanded();
            } else {
                titleButton.setIcon(expandIcon);
                listener.sectionContracted();
            }
            
            isExpanded = !isExpanded;
        }

	}

	public interface StrippedContentPanelListener {
        void sectionExpanded();
	    void sectionContracted();
	}

    public void setBackgroundColours() {
       setBackgroundColours(true);
    }
    
    /**
     * hasFiller means the last child is the filler from addVerticalFiller, which is left out of
     * the banding and given the colour of the last band. Hidden children and sections with
     * allowChangeBackground off are skipped without advancing count, so the visible bands still
     * alternate.
     */
    public void setBackgroundColours(boolean hasFiller) {
        int count = 0;
        int dark = 0;
        if (!startDark) {
            dark = 1;
        }
        
        // With hasFiller true and four children, max is 3, so children 0 to 2 are banded and child
        // 3 is treated as the filler; with hasFiller false, all four are banded.
        int max = parentPanel.getComponentCount() - 1;
        if (!hasFiller) {
            max++;
        }
        
        for(int i = 0; i < max; i++) {
            // The cast requires every child of the parent to be a JComponent.
            JComponent component = (JComponent) parentPanel.getComponent(i);
            if (component.isVisible()) {
                int bottomBuffer = 0;
                if (component instanceof TitledSection) {
                    TitledSection titledSection = (TitledSection) component;
                    if (!titledSection.allowChangeBackground) {
                        continue;
                    }
                    
                    if (titledSection.titleLabel != null) {
                        bottomBuffer = 8;
                    }
                }
                
                Border padding = SHBorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom + bottomBuffer, insets.right);
                // Every band after the first gets a one-pixel separator, drawn above it normally
                // or below it in reverse order.
                if (count > 0) {
                    component.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(reverseOrder ? 0 : 1, 0, reverseOrder ? 1 : 0, 0, SHStyle.BORDER_COLOR_LIGHTER), padding));
                } else {
                    component.setBorder(padding);
                }
                
                // With startDark true, dark is 0, so bands 0, 2 and 4 get the darker colour; with
                // startDark false, bands 1, 3 and 5 do.
                if (count % 2 == dark) {
                    component.setBackground(backgroundDarker);
                } else {
                    component.setBackground(backgroundLighter);
                }
                lastColor = component.getBackground();
                
                // Direct children take the band colour too, so a title bar or an opaque inner
                // panel does not show a different background over the band.
                for(Component child: component.getComponents()) {
                    child.setBackground(component.getBackground());
                }
                
                count++;
            }
        }
        
        // When max is 0, no band was coloured, so the filler at index 0 takes the parent's
        // background instead of lastColor.
        if (max > 0 && hasFiller) {
            JComponent filler = (JComponent) parentPanel.getComponent(max);
            filler.setBackground(lastColor);            
        } else if (hasFiller) {
            JComponent filler = (JComponent) parentPanel.getComponent(max);
            filler.setBackground(parentPanel.getBackground());
        }
        
        parentPanel.repaint();
    }
}
