package utils.swing.components.scrollpane;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JViewport;

/**
 * A viewport whose scroll position can be locked: while locked, neither the view's own requests
 * to be scrolled into sight nor position changes move it.
 */
public class LockableViewPort extends JViewport {

    private boolean locked = false;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void scrollRectToVisible(Rectangle contentRect) {
        if (!locked) super.scrollRectToVisible(contentRect);
    }

    @Override
    public void setViewPosition(Point p) {
        if (!locked) super.setViewPosition(p);
    }
}
