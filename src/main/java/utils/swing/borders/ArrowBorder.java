/*
 * Paints a rounded outline, filled with a background colour, that can carry a triangular arrow
 * sticking out of one side, for use as a Swing border. An ArrowPosition names the side and an
 * offset along it; paintBorder shrinks the drawing area on that side by the arrow size and records
 * the same amount in bufferInsets, which getBorderInsets then adds to a fixed margin. Since
 * bufferInsets is written only while painting, the arrow space shows up in the reported insets
 * only after a paint has run.
 */
package utils.swing.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.GeneralPath;

import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;

public class ArrowBorder implements Border {

    /**
     * ARROW_SIZE is both the arrow's height and half its base width, so with ARROW_SIZE 6 the
     * arrow spans 12 pixels along the edge and stands 6 out.
     */
    private static final int ARC_SIZE = SHLF.scale(5);
    private static final int ARROW_SIZE = SHLF.scale(6);

    private ArrowPosition arrowPosition;
    /**
     * Extra space per side reserved for the arrow, filled in by paintBorder and read by
     * getBorderInsets.
     */
    private Insets bufferInsets = new Insets(0,0,0,0);
    private Color backgroundColor = SHStyle.PANEL_BACKGROUND_LIGHT;

    public ArrowBorder() {
    }

    public enum Side {
        TOP, LEFT, BOTTOM, RIGHT
    }

    public static class ArrowPosition {
        Side side;
        int position;

        public ArrowPosition(Side side, int position) {
            this.side = side;
            this.position = position;
        }
    }

    private Color borderColor = SHStyle.BORDER_COLOR;

    public ArrowBorder(ArrowPosition arrowPosition) {
        setArrowLocation(arrowPosition);
    }

    public void setArrowLocation(ArrowPosition arrowPosition) {
        this.arrowPosition = arrowPosition;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

        Graphics2D g2d = (Graphics2D) g;

        SwingUtil.setRenderingHints(g2d);

        g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // subtract one to stop the right hand and bottom edges being cut off by the parent
        width--;
        height--;

        int arrowLocation = 0;
        if(arrowPosition!=null) {

            // A negative position is measured from the far end of the side
            arrowLocation = arrowPosition.position;

            // A position of zero skips the area adjustment below, leaving x, y, width and height
            // as given.
            if(arrowLocation != 0) {

                switch (arrowPosition.side) {

                    case TOP:
                        bufferInsets.top = ARROW_SIZE;
                        // Moving the outline down keeps the arrow tip, drawn at y - ARROW_SIZE,
                        // inside the painted bounds.
                        y += ARROW_SIZE;
                        height -= ARROW_SIZE;
                        if(arrowLocation<0){
                            // Example: width 199 after the decrement and position -20 give
                            // arrowLocation 179, putting the tip 20 pixels short of the right end.
                            arrowLocation = width + arrowLocation;
                        }
                        break;

                    case BOTTOM:
                        bufferInsets.bottom = ARROW_SIZE;
                        // Only the height shrinks here, since the bottom arrow extends below y +
                        // height rather than above y.
                        height -= ARROW_SIZE;
                        if(arrowLocation<0){
                            arrowLocation = width + arrowLocation;
                        }
                        break;

                    case LEFT:
                        bufferInsets.left = ARROW_SIZE;
                        x += ARROW_SIZE;
                        width -= ARROW_SIZE;
                        if(arrowLocation<0){
                            arrowLocation = height + arrowLocation;
                        }
                        break;

                    case RIGHT:
                        bufferInsets.right = ARROW_SIZE;
                        width -= ARROW_SIZE;
                        if(arrowLocation<0){
                            arrowLocation = height + arrowLocation;
                        }
                        break;
                }
            }
        }

        GeneralPath path = new GeneralPath();

        // Left upper corner
        path.moveTo(x + ARC_SIZE, y);

        // the top border
        if(arrowPosition!=null && arrowPosition.side == Side.TOP) {
            // With arrowLocation 50 and ARROW_SIZE 6, the edge runs to x+44, rises to the tip at
            // x+50, y-6, and returns to x+56.
            path.lineTo(x + arrowLocation - ARROW_SIZE, y);
            path.lineTo(x + arrowLocation, y - ARROW_SIZE);
            path.lineTo(x + arrowLocation + ARROW_SIZE, y);
        }

        // Top right corner
        path.lineTo(x + width - ARC_SIZE, y);
        // Using the corner point as the control point rounds the corner over ARC_SIZE pixels.
        path.quadTo(x + width, y, x + width, y + ARC_SIZE);

        // right border
        if(arrowPosition!=null && arrowPosition.side == Side.RIGHT) {
            path.lineTo(x + width, y + arrowLocation - ARROW_SIZE);
            path.lineTo(x + width + ARROW_SIZE, y + arrowLocation);
            path.lineTo(x + width, y + arrowLocation + ARROW_SIZE);
        }

        // Bottom right
        path.lineTo(x + width, y + height - ARC_SIZE);
        path.quadTo(x + width, y + height, x + width - ARC_SIZE, y + height);

        // Bottom border
        if(arrowPosition!=null && arrowPosition.side == Side.BOTTOM) {
            // The bottom edge is traced right to left, so the arrow's base points come in the
            // reverse order of the top edge.
            path.lineTo(x + arrowLocation + ARROW_SIZE, y + height);
            path.lineTo(x + arrowLocation, y + height + ARROW_SIZE);
            path.lineTo(x + arrowLocation - ARROW_SIZE, y + height);
        }

        // Bottom left corner
        path.lineTo(x + ARC_SIZE, y + height);
        path.quadTo(x, y + height, x, y + height - ARC_SIZE);

        // Left border
        if(arrowPosition!=null && arrowPosition.side == Side.LEFT) {
            path.lineTo(x, y + arrowLocation + ARROW_SIZE);
            path.lineTo(x - ARROW_SIZE, y + arrowLocation);
            path.lineTo(x, y + arrowLocation - ARROW_SIZE);
        }

        // Upper left corner
        path.lineTo(x, y + ARC_SIZE);
        path.quadTo(x, y, x + ARC_SIZE, y);

        path.closePath();

        // Filling before drawing puts the outline on top of the fill.
        g2d.setColor(backgroundColor);
        g2d.fill(path);
        g2d.setColor(borderColor);
        g2d.draw(path);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // A margin of 10 is added to each side's arrow space before the values are passed to
        // ScaledInsets.
        int border = 10;
        return new ScaledInsets(border + bufferInsets.top, border + bufferInsets.left, border + bufferInsets.bottom, border + bufferInsets.right);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }
}
