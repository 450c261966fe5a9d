package com.syrorio.shelp.tech.access.utils;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Scrolls a component during a drag when the cursor comes within the insets of the edge of its
 * visible area.
 */
public class AutoscrollSupport {

    private final JComponent component;
    private final Insets scrollInsets;

    public AutoscrollSupport(JComponent component, Insets scrollInsets) {
        this.component = component;
        this.scrollInsets = scrollInsets;
    }

    /**
     * The insets measured from the component's whole area, so they follow the visible area.
     */
    public Insets getAutoscrollInsets() {
        Rectangle visible = component.getVisibleRect();
        return new Insets(visible.y + scrollInsets.top, visible.x + scrollInsets.left,
                component.getHeight() - visible.y - visible.height + scrollInsets.bottom,
                component.getWidth() - visible.x - visible.width + scrollInsets.right);
    }

    /**
     * Moves the visible area one inset towards the edge the cursor is near.
     */
    public void autoscroll(Point cursorLocn) {
        Rectangle visible = component.getVisibleRect();
        int dx = 0, dy = 0;
        if (cursorLocn.y < visible.y + scrollInsets.top)
            dy = -scrollInsets.top;
        else if (cursorLocn.y > visible.y + visible.height - scrollInsets.bottom)
            dy = scrollInsets.bottom;
        if (cursorLocn.x < visible.x + scrollInsets.left)
            dx = -scrollInsets.left;
        else if (cursorLocn.x > visible.x + visible.width - scrollInsets.right)
            dx = scrollInsets.right;
        visible.translate(dx, dy);
        component.scrollRectToVisible(visible);
    }
}
