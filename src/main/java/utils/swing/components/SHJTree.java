package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * JTree that paints selected rows across its whole width in the given colour.
 */
public class SHJTree extends JTree {

    private final Color selectionColour;

    public SHJTree(Color selectionColour) {
        this.selectionColour = selectionColour;
    }

    public SHJTree(TreeModel model, Color selectionColour) {
        super(model);
        this.selectionColour = selectionColour;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        int[] rows = getSelectionRows();
        if (rows != null && selectionColour != null) {
            g.setColor(selectionColour);
            for (int row : rows) {
                Rectangle r = getRowBounds(row);
                if (r != null) g.fillRect(0, r.y, getWidth(), r.height);
            }
        }
        if (ui != null) {
            Graphics sg = g.create();
            ui.paint(sg, this);
            sg.dispose();
        }
    }
}
