/*
 * Lays components out in a single row or column inside an inner GbPanel called stuff, optionally
 * with padding panels on one or both ends that take up the spare space. Every add overload sends
 * its component to add(Component), which places it in the next cell of stuff. setLayout is a
 * no-op, so the BorderLayout set in the constructor stays in place. stuffContainer and stuffLayout
 * record where stuff sits, so removeAll can replace it with an empty GbPanel in the same spot.
 */
package utils.swing.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class VariableLinePanel extends JPanel {
    boolean vert = false;
    /**
     * Index of the next free row or column in stuff; removeAll resets it to 0.
     */
    int next = 0;
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;
    JPanel toppad;
    JPanel botpad;
    GbPanel stuffContainer;
    /**
     * Holds either the GridBagConstraints used inside stuffContainer or a BorderLayout position
     * string, matching the two casts in removeAll.
     */
    Object stuffLayout;
    GbPanel stuff = new GbPanel();

    public JPanel getTopOrLeftPaddingPanel() { return toppad; }

    public JPanel getBottomOrRightPaddingPanel() { return botpad; }

    /**
     * JPanel's constructor can call setBackground before this subclass's field initializers run,
     * so stuff may still be null then.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        if (stuff == null) return;
        stuff.setBackground(c);
        if (toppad != null) toppad.setBackground(c);
        if (botpad != null) botpad.setBackground(c);
    }

    /**
     * The null checks cover calls made during construction, before the panels exist.
     */
    public void setOpaque (boolean b) {
        super.setOpaque(b);
        if (toppad != null) toppad.setOpaque(b);
        if (botpad != null) botpad.setOpaque(b);
        if (stuff != null) stuff.setOpaque(b);
        if (stuffContainer != null) stuffContainer.setOpaque(b);
    }

    /**
     * With both ends padded, the pads and stuff go into a GbPanel where each pad has weight 1000
     * against stuff's 1.0. Spare space therefore goes almost entirely to the pads and the line
     * sits centred: 2001 spare pixels split into about 1000, 1 and 1000. With no padding, stuff
     * fills the centre. With one end padded, a single pad fills the centre and stuff is pushed to
     * the opposite edge.
     */
    public VariableLinePanel (
            final int orientation,
            final boolean pad_top_or_left,
            final boolean pad_bottom_or_right) {
        super.setLayout(new BorderLayout());
        vert = orientation == ORIENTATION_VERTICAL;
        toppad = new JPanel();
        botpad = new JPanel();
        if (pad_top_or_left && pad_bottom_or_right) {
            final GbPanel panel = new GbPanel();
            this.stuffContainer = panel;
            panel.setBorder(null);
            // A zero preferred size lets the pads claim only spare space, none of their own.
            toppad.setPreferredSize(new Dimension(0, 0));
            botpad.setPreferredSize(new Dimension(0, 0));
            if (vert) {
                panel.add(toppad, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                // Stuff is stretched across the column's width but not in height, so its height
                // stays at its preferred size.
                final GridBagConstraints gbc = new GridBagConstraints(
                        0, 1,
                        1, 1,
                        1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0, 0);
                this.stuffLayout = gbc;
                panel.add(this.stuff, gbc);
                panel.add(botpad, 0, 2, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            } else {
                panel.add(toppad, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                final GridBagConstraints gbc = new GridBagConstraints(
                        1, 0,
                        1, 1,
                        1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 0, 0),
                        0, 0);
                this.stuffLayout = gbc;
                panel.add(this.stuff, gbc);
                panel.add(botpad, 2, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            }
            super.add(BorderLayout.CENTER, panel);
        } else if (!pad_top_or_left && !pad_bottom_or_right) {
            this.stuffContainer = null;
            this.stuffLayout = BorderLayout.CENTER;
            super.add(BorderLayout.CENTER, this.stuff);
        } else {
            // With one pad, both getters return the same panel.
            botpad = toppad;
            this.stuffContainer = null;
            super.add(BorderLayout.CENTER, toppad);
            if (vert) {
                if (pad_top_or_left) {
                    // Padding on top puts stuff at the bottom, below the pad.
                    this.stuffLayout = BorderLayout.SOUTH;
                    super.add(BorderLayout.SOUTH, this.stuff);
                } else if (pad_bottom_or_right) {
                    this.stuffLayout = BorderLayout.NORTH;
                    super.add(BorderLayout.NORTH, this.stuff);
                }
            } else {
                if (pad_top_or_left) {
                    this.stuffLayout = BorderLayout.EAST;
                    super.add(BorderLayout.EAST, this.stuff);
                } else if (pad_bottom_or_right) {
                    this.stuffLayout = BorderLayout.WEST;
                    super.add(BorderLayout.WEST, this.stuff);
                }
            }
        }
        toppad.setOpaque(false);
    }

    public void addParent(JComponent c, Object constraints) {
        super.getComponentCount();
        super.add(c, constraints);
    }

    /**
     * Forces an immediate layout so the new spacing shows at once.
     */
    public void setGridSpacing(Insets is) {
        this.stuff.setInsets(is);
        invalidate();
        doLayout();
        validate();
        repaint();
    }

    /**
     * Ignored so that neither callers nor the JPanel constructor can replace the BorderLayout; the
     * constructor sets it through super.setLayout.
     */
    public void setLayout(LayoutManager lm) {
    }

    public int getContainedComponentCount() {
        return stuff.getComponentCount();
    }

    /**
     * A vertical line puts each component in column 0 at row next, stretched to the column's
     * width. A horizontal line uses row 0 and column next, stretched to the row's height.
     * Components therefore appear in call order.
     */
    public Component add(Component comp) {
        if (vert)
            this.stuff.add(comp, 0, next++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        else
            this.stuff.add(comp, next++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
        return comp;
    }

    /**
     * The index, constraints and names in this and the following overloads are disregarded; the
     * component always goes to the end of the line.
     */
    public Component add(Component comp, int index) {
        add(comp);
        return comp;
    }

    public void add(Component comp, Object constraints) {
        add(comp);
    }

    public void add(Component comp, Object constraints, int index) {
        add(comp);
    }

    public Component add(String name, Component comp) {
        add(comp);
        return comp;
    }

    /**
     * super.removeAll clears the direct children, then a fresh stuff is put back where the old one
     * was. It is added by the saved BorderLayout position, or inside stuffContainer with its saved
     * GridBagConstraints, after which stuffContainer is re-added with no constraint, which
     * BorderLayout places in the centre. next returns to 0, so new components start at the first
     * cell.
     */
    public void removeAll() {
        super.removeAll();
        if (this.stuffContainer != null)
            this.stuffContainer.remove(this.stuff);
        this.stuff = new GbPanel();
        if (this.stuffContainer == null)
            super.add((String) this.stuffLayout, this.stuff);
        else {
            this.stuffContainer.add(
                    this.stuff,
                    (GridBagConstraints) this.stuffLayout);
            super.add(this.stuffContainer);
        }
        next = 0;
    }
}
