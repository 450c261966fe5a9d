/*
 * Lays added components out in a single column or row inside an inner GbPanel held in a
 * BorderLayout. Spacer panels can take up the spare space on one or both sides. The constructor
 * records in stuffLayout where the inner panel sits, so removeAll can rebuild the same arrangement
 * with a fresh inner panel. Every add overload goes through add(Component), which appends using
 * the running counter next.
 */
package utils.swing.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import utils.swing.customlaf.ScaledInsets;

public class VariableLinePanel extends JPanel {

    final boolean                vert;
    /**
     * Next free slot along the line; add increments it and only removeAll resets it, so removing
     * one component leaves its slot empty.
     */
    int                          next = 0;
    final GbPanel                stuffContainer;
    /**
     * Constraint for placing stuff: a GridBagConstraints inside inny when both sides are padded,
     * otherwise a BorderLayout position string.
     */
    Object                       stuffLayout;
    GbPanel                      stuff = new GbPanel();
    final GbPanel                inny = new GbPanel();
    final JPanel                 toppad = new JPanel();
    JPanel                       botpad = new JPanel();

    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        // The null checks are needed because a call made while the JPanel superclass constructor
        // runs reaches this override before these fields are initialized.
        if (stuff != null) {
            stuff.setBackground(c);
            toppad.setBackground(c);
            botpad.setBackground(c);
        }
        if (inny != null) {
            inny.setBackground(c);
        }
    }

    @Override
    public void setOpaque(boolean b) {
        super.setOpaque(b);
        if (toppad != null) {
            toppad.setOpaque(b);
        }
        if (botpad != null) {
            botpad.setOpaque(b);
        }
        if (stuff != null) {
            stuff.setOpaque(b);
        }
        if (inny != null) {
            inny.setOpaque(b);
        }
        if (stuffContainer != null) {
            stuffContainer.setOpaque(b);
        }
    }

    public VariableLinePanel(int orientation, boolean pad_top_or_left, boolean pad_bottom_or_right) {
        super();
        super.setLayout(new BorderLayout());
        // An orientation of 0 gives a vertical column; any other value gives a horizontal row.
        vert = orientation == 0;
        if (pad_top_or_left && pad_bottom_or_right) { //Put the content container within another,
            //so we can evenly pad the top and bottom
            stuffContainer = inny;
            inny.setBorder(null);
            toppad.setPreferredSize(new Dimension(0, 0));
            botpad.setPreferredSize(new Dimension(0, 0));
            if (vert) {
                // The pads get weight 1000 against the content's 1, so spare space goes almost
                // entirely to them: of 2001 shares each pad takes 1000 and the content 1, which
                // keeps it centred.
                inny.add(toppad, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                GridBagConstraints gbc = new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new ScaledInsets(0, 0, 0, 0), 0, 0);
                stuffLayout = gbc;
                inny.add(stuff, gbc);
                inny.add(botpad, 0, 2, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            } else {
                inny.add(toppad, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                GridBagConstraints gbc = new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                        new ScaledInsets(0, 0, 0, 0), 0, 0);
                stuffLayout = gbc;
                inny.add(stuff, gbc);

                inny.add(botpad, 2, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            }
            super.add(BorderLayout.CENTER, inny);
        } else if (!pad_top_or_left && !pad_bottom_or_right) {
            stuffContainer = null;
            stuffLayout = BorderLayout.CENTER;
            super.add(BorderLayout.CENTER, stuff);
        } else {
            botpad = toppad; //don't instantiate for just 1
            stuffContainer = null;
            // The lone pad fills CENTER and the content goes to the opposite edge, so padding the
            // top puts the content at SOUTH.
            super.add(BorderLayout.CENTER, toppad);
            if (vert) {
                if (pad_top_or_left) {
                    stuffLayout = BorderLayout.SOUTH;
                    super.add(BorderLayout.SOUTH, stuff);
                } else if (pad_bottom_or_right) {
                    stuffLayout = BorderLayout.NORTH;
                    super.add(BorderLayout.NORTH, stuff);
                }
            } else {
                if (pad_top_or_left) {
                    stuffLayout = BorderLayout.EAST;
                    super.add(BorderLayout.EAST, stuff);
                } else if (pad_bottom_or_right) {
                    stuffLayout = BorderLayout.WEST;
                    super.add(BorderLayout.WEST, stuff);
                }
            }
        }

        toppad.setOpaque(false);
    }

    /**
     * Applies the insets to the inner panel and forces an immediate relayout and repaint instead
     * of waiting for the next validation pass.
     */
    public void setGridSpacing(ScaledInsets is) {
        this.stuff.setInsets(is);
        this.invalidate();
        this.doLayout();
        this.validate();
        this.repaint();
    }

    /**
     * Ignored so that the BorderLayout set through super.setLayout in the constructor cannot be
     * replaced; JPanel's own constructor also calls setLayout and lands here.
     */
    @Override
    public void setLayout(LayoutManager lm) {
        //do nothing
    }

    public int getContainedComponentCount() {
        return stuff.getComponentCount();
    }

    /**
     * Vertical panels pass next as the second position argument and stretch horizontally;
     * horizontal panels pass it first and stretch vertically.
     */
    @Override
    public Component add(Component comp) {
        if (vert) {
            stuff.add(comp, 0, next++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        } else {
            stuff.add(comp, next++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
        }
        return comp;
    }

    /**
     * These overloads discard index and constraint arguments, so components always go to the end
     * of the line.
     */
    @Override
    public Component add(Component comp, int index) {
        add(comp);
        return comp;
    }

    @Override
    public void add(Component comp, Object o) {
        add(comp);
    }

    @Override
    public void add(Component comp, Object o, int index) {
        add(comp);
    }

    @Override
    public Component add(String test, Component comp) {
        add(comp);
        return comp;
    }

    @Override
    public void remove(Component comp) {
        stuff.remove(comp);
    }

    /**
     * Clears everything, then builds a new inner panel that takes over the old one's opacity,
     * background and insets, and puts it back with the stored stuffLayout constraint.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        GbPanel newStuff = new GbPanel();
        newStuff.setOpaque(stuff.isOpaque());
        newStuff.setBackground(stuff.getBackground());
        newStuff.setInsets(stuff.getScaledInsets());
        if (stuffContainer != null) {
            stuffContainer.remove(stuff);
        }
        stuff = newStuff;
        if (stuffContainer == null) {
            super.add((String) stuffLayout, stuff);
        } else {
            stuffContainer.add(stuff, stuffLayout);
            super.add(stuffContainer);
        }
        next = 0;
    }
}
