/*
 * A JTree that takes part in drag-and-drop autoscrolling by passing both Autoscroll calls to an
 * AutoscrollSupport set up with a 10-pixel margin on each side.
 */
package com.syrorio.shelp.tech.access.utils;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.Autoscroll;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class AutoscrollJTree extends JTree implements Autoscroll {

    private final String id;

    private AutoscrollSupport scrollSupport =
        new AutoscrollSupport(this, new Insets(10, 10, 10, 10));

    public AutoscrollJTree(String id, TreeModel treeModel) {
        super(treeModel);
        this.id = id;
    }

    @Override
    public Insets getAutoscrollInsets() {
        return ( scrollSupport.getAutoscrollInsets() );
    }

    @Override
    public void autoscroll(Point cursorLocn) {
        scrollSupport.autoscroll(cursorLocn);
    }

    @Override
    public Dimension getPreferredSize() {
        // Any Throwable from the normal size calculation is caught: the rebuild() hook runs, the
        // trace is printed, and a 1x1 size is returned so layout can carry on.
        try {
            return ( super.getPreferredSize() );
        } catch (Throwable t) {
            rebuild();
            t.printStackTrace();
            return new Dimension(1, 1);
        }
    }

    protected void rebuild() {
        //hook for subclasses to rebuild the tree after a layout failure
    }
}
