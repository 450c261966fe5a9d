/*
 * Keeps the last two press positions; isValidMultiClick reports whether they lie less than radius
 * pixels apart on each axis.
 */
package utils.swing.mouse;

import java.awt.event.MouseEvent;

public class ClickProximityTracker {

    int radius = 10;
    int px;
    int py;
    int nx;
    int ny;

    public void mousePressed(MouseEvent e) {
        px = nx;
        py = ny;
        nx = e.getX();
        ny = e.getY();
    }

    public boolean isValidMultiClick() {
        return Math.abs(px - nx) < radius && Math.abs(py - ny) < radius;
    }
}
