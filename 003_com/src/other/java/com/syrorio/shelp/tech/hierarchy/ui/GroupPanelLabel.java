/*
 * Draws the header bar of a group panel: the group's name on the left and, beneath it, a small
 * breadcrumb of the group's ancestors. initUI applies one of two border styles, depending on
 * whether this is the first group in the list. The breadcrumb is painted by hand by the inner
 * GroupLabel, which walks up the parent chain.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/*
 * Group "Bars" that display the name and group hierarchy of a group.
 */
public abstract class GroupPanelLabel<TG extends TreeGroup<TG, TE>, TE extends TreeElement> extends JPanel implements ActionListener {

    /**
     * Combines a top line in the title top colour and a bottom line in the title bottom colour,
     * both outside a one-pixel white top line.
     */
    public static final Border BORDER_TOP_BOTTOM = SHBorderFactory.createCompoundBorder(
            SHBorderFactory.createCompoundBorder(
            SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP),
            SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_BOTTOM)),
            SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.PANEL_BACKGROUND_WHITE));

    /**
     * Draws only a one-pixel bottom line.
     */
    public static final Border BORDER_TOP = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_BOTTOM);

    public static final Border BORDER_PADDED = SHBorderFactory.createCompoundBorder(
            BORDER_TOP_BOTTOM,
            SHBorderFactory.createEmptyBorder(4, 4, 4, 4));

    public static final Border BORDER_PADDED_TRIM = SHBorderFactory.createCompoundBorder(
            BORDER_TOP,
            SHBorderFactory.createEmptyBorder(4, 4, 4, 4));
    /*
     * The group is used to determine placement within the hierarchy
     */
    protected TG group;


    public TG getGroup() {
        return group;
    }

    public abstract void updateWithNewStats();

    /**
     * The first group gets the trimmed border with only a bottom line; every later group also gets
     * the top lines, which separate it from the panel above. Both add four pixels of padding on
     * each side. group must be set before this runs.
     */
    protected void initUI(boolean isFirstGroupAdded) {

        setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);

        if (!isFirstGroupAdded) {
            setBorder(BORDER_PADDED);
        } else {
            setBorder(BORDER_PADDED_TRIM);
        }

        setLayout(new BorderLayout());

        JLabel name = new JLabel(group.groupName);
        GroupLabel hierarchy = new GroupLabel(group);

        hierarchy.setBackground(getBackground());
        hierarchy.setForeground(AccessStyle.HEADER_TITLE_COLOR);
        hierarchy.setFont(new Font(null, Font.PLAIN, QuaneVikLookAndFeel.scale(9)));

        name.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR_BOLD);
        name.setFont(AccessStyle.GROUP_TITLE_FONT);

        add(name, BorderLayout.WEST);
        add(hierarchy, BorderLayout.SOUTH);
    }

    public class GroupLabel extends JPanel {

        private TreeGroup group;

        public GroupLabel(TreeGroup group) {
            super();
            this.group = group;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            // The height is one font line plus two scaled pixels; the width is the default.
            dim.height = getFontMetrics(getFont()).getHeight() + QuaneVikLookAndFeel.scale(2);
            return dim;
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setFont(getFont());
            g.setColor(getForeground());

            // The baseline is half the label height plus half the font height. For example, a
            // height of 20 and a font height of 12 give 16.
            int height = getHeight() / 2 + ((g.getFontMetrics().getHeight() / 2));
            // The painting starts from the parent, so the group's own name is not repeated here.
            paintGroup(group.getParent(), g, QuaneVikLookAndFeel.scale(1), height, g.getFontMetrics());
        }

        /**
         * Recurses to the top first, so ancestors are drawn left to right and the new x is
         * returned. A group without a parent draws nothing, so the topmost ancestor never shows.
         * For the chain R > A > B with B passed in, the output is "A ⟩ B".
         */
        public int paintGroup(TreeGroup group, Graphics g, int x, int y, FontMetrics fm) {
            if (group != null) {
                if (group.getParent() != null) {
                    int oldX = x;
                    x = paintGroup(group.getParent(), g, x, y, fm);
                    // An unchanged x means nothing was drawn to the left, so no delimiter goes
                    // before this name.
                    boolean first = (oldX == x);

                    if (!first) {
                        int padding = QuaneVikLookAndFeel.scale(3);
                        x += padding;
                        String delimiter = " \u27e9 ";
                        int delimiterWidth = SwingUtilities.computeStringWidth(fm, delimiter);
                        g.setColor(AccessStyle.DELIMITER_COLOR);
                        g.drawString(delimiter, x, y);
                        x += delimiterWidth;
                        x += padding;
                    }
                    String name = group.groupName.trim();
                    int width = SwingUtilities.computeStringWidth(fm, name);
                    g.setColor(getForeground());
                    g.drawString(name, x, y);
                    x += width;
                } else {
                    return x;
                }
            }
            return x;
        }
    }
}
