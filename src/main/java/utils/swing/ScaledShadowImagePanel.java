/*
 * Shows one image scaled to fit the panel, with a drop shadow, and on mouse hover can add a zoom
 * overlay, left and right arrows and a row of position dots. getPreferredSize sizes the panel from
 * the image's aspect ratio, and paint fits that size into the real bounds before drawing in device
 * pixels. mouseReleased moves the selected index, which paint reads to mark the current dot, and
 * reports the click to the ShadowPanelListener. The mouse enter and exit handlers set the hover
 * flag that paint uses to decide whether to draw the overlays.
 */
package utils.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JPanel;

import utils.ostools.OS;
import utils.swing.borders.SimpleShadowBorder;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageHelper;
import utils.switches.Switches;
import utils.switches.oem.OEMSwitches;

public class ScaledShadowImagePanel extends JPanel implements MouseListener {
    private Image image;
    private SimpleShadowBorder border = new SimpleShadowBorder();
    /**
     * Upper limit on the drawn image width in logical pixels; 0 or less means the image's own
     * width is used.
     */
    private int maxImageWidth = 0;
    private boolean hovered = false;
    /**
     * Logical pixels of empty space kept on each side of the image, for the shadow border.
     */
    private int PADDING = 10;
    private boolean showHoverZoom = true;
    private boolean showArrows = true;
    /**
     * Number of position dots to draw and the bound that the selected index wraps around in
     * mouseReleased.
     */
    private int screenCount = 1;
    private boolean center = false;

    private Color hoverColor = new Color(0x42, 0x7b, 0xff);
    private Color borderColor = new Color(0x21, 0x42, 0xc8);
    private ShadowPanelListener listener = null;
    /**
     * Zero-based index of the selected dot, drawn filled in paint and moved by the left and right
     * click zones.
     */
    private int screen = 0;
    private Icon leftIcon;
    private Icon rightIcon;
    private Icon middleIcon;

    public ScaledShadowImagePanel() {
        this(null);
    }
    public ScaledShadowImagePanel(Image image) {
        this.image = image;
        addMouseListener(this);
    }

    public void setHoverImage(Icon leftIcon, Icon rightIcon, Icon middleIcon) {
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.middleIcon = middleIcon;
    }

    public void setShadowPanelListener(ShadowPanelListener listener) {
        this.listener = listener;
    }

    public void setShowHoverZoom(boolean showHoverZoom) {
        this.showHoverZoom = showHoverZoom;
    }

    public void setColor(Color fillColor, Color borderColor) {
        this.hoverColor = fillColor;
        this.borderColor = borderColor;
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    public void useDarkerBorder() {
        border = new SimpleShadowBorder(true);
    }

    public void setWidth(int width) {
        maxImageWidth = width;
    }

    public void setImage(Image image) {
        this.image = image;
        // A null image hides the panel, but setting a non-null image later does not show it again.
        if (image == null) {
            setVisible(false);
        }
        repaint();

    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        // Without an image the size is a 4:3 box, for example 200 by 150 at a scaling factor of 1.
        if (image == null) {
            return new Dimension(QuaneVikLookAndFeel.scale(200), QuaneVikLookAndFeel.scale(200)/4*3);
        }
        int imageWidth = image.getWidth(null);
        // For example, an 800x600 image with a width limit of 400 gets height 300 and a preferred
        // size of 420x320.
        if (maxImageWidth > 0) {
            imageWidth =  Math.min(imageWidth, maxImageWidth);
        }
        int imageHeight = getImageHeightForWidth(imageWidth);
        return new Dimension(2*PADDING+imageWidth, 2*PADDING+imageHeight);
    }

    private int getImageHeightForWidth(int imageWidth) {
        // Keeps the image's aspect ratio by dividing the given width by width/height.
        double ratio = image.getWidth(null);
        ratio /= image.getHeight(null);
        return (int)(imageWidth / ratio);
    }

    public void setSelectedScreen(int screen) {
        this.screen = screen;
    }

    @Override
    public void paint(Graphics g) {
        // Work is done in device pixels: twice logical size on a Retina display, otherwise the
        // look and feel's scaling factor.
        double factor = 1;
        if (OS.isOSXRetina()) {
            factor = 2;
        } else {
            factor = QuaneVikLookAndFeel.getScalingFactor();
        }
        Graphics2D g2d = (Graphics2D) g;
        g.setColor(getBackground());
        g.fillRect(0,0,getWidth(), getHeight());
        int maxWidth = getWidth() - (2*PADDING);
        int maxHeight = getHeight() - (2*PADDING);
        if (image != null) {
            Dimension preferredSize = getPreferredSize();
            // Takes off the padding so only the image area is fitted into the space left inside
            // the padding.
            preferredSize.width -= 2*PADDING;
            preferredSize.height -= 2*PADDING;
            Dimension actualSize = ImageHelper.getDimensionToFitInside(preferredSize, maxWidth, maxHeight);
            snapDimensionToImageSizeIfClose(actualSize);

            // We need to scale this back up
            int imageW = (int) (actualSize.width * factor);
            int imageH = (int) (actualSize.height * factor);

            // Centres horizontally in device pixels; vertically the image sits at the top padding
            // unless center is set.
            int off = (int) (((factor * getWidth()) -imageW) / 2.0);
            int voff = (int)(factor * PADDING);
            if (center) {
                voff = (int) (((factor * getHeight())-imageH) / 2.0);
            }

            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The border and image are drawn in the device-pixel space set up here, and the
            // earlier transform is put back in finally, so the overlays below use logical
            // coordinates again.
            AffineTransform t = SwingUtil.prepareForRetina(g2d);
            try {
                border.paintBorder(null, g2d, off, voff, imageW, imageH);
                // Scales the image to the exact device-pixel size, so at factor 2 a 200x150 area
                // gets a 400x300 bitmap.
                BufferedImage bufferedImage = ImageHelper.scaleDownToFitExactly(ImageHelper.toBufferedImageRGB(image), imageW, imageH, true);
                if (bufferedImage != null) {
                    g2d.drawImage(bufferedImage,off,voff, null);
                }
            } finally {
                g2d.setTransform(t);
            }

            BasicStroke outerStroke = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            BasicStroke outerStrokeGrey = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

            // Zoom overlay: a supplied middle icon is centred on the panel, otherwise a magnifier
            // is drawn with a translucent grey circle and a handle.
            if (hovered && showHoverZoom) {
                if (middleIcon != null) {
                    int iconWidth = middleIcon.getIconWidth();
                    int iconHeight = middleIcon.getIconHeight();
                    middleIcon.paintIcon(null, g2d, ((getWidth() - iconWidth) / 2), ((getHeight() - iconHeight) / 2));
                } else {
                    g2d.setColor(hoverColor);
                    g2d.setStroke(outerStroke);
                    // off, voff, imageW and imageH are in device pixels, so dividing by factor
                    // brings the circle centre back to logical coordinates.
                    int centreX = (int) ((off + imageW / 2)/factor);
                    int centreY = (int) ((voff + imageH / 2)/factor);
                    int circleD = QuaneVikLookAndFeel.scale(40);
                    Ellipse2D circle = new Ellipse2D.Double(centreX -circleD/2, centreY -circleD/2, circleD, circleD);
                    g2d.setColor(new Color(200, 200, 200, 100));
                    g2d.fill(circle);

                    if (OEMSwitches.DARK_THEME) {
                        g2d.setColor(hoverColor);
                    } else {
                        g2d.setColor(borderColor);
                    }
                    g2d.draw(circle);
                    // sin and cos of the fixed angle put the start of the handle on the circle's
                    // edge, and the line then runs scale(20) right and down from there.
                    int startLineX = (int) (centreX + Math.sin(2.356194490192345) * circleD / 2);
                    int startLineY = (int) (centreY - Math.cos(2.356194490192345) * circleD / 2);
                    g2d.drawLine(startLineX, startLineY, startLineX + QuaneVikLookAndFeel.scale(20), startLineY + QuaneVikLookAndFeel.scale(20));
                }
            }
            
            if (hovered && showArrows) {
                if (leftIcon != null && rightIcon != null) {
                    // Icons are placed scale(30) in from each side; without them the arrows are
                    // drawn with drawArrow below.
                    leftIcon.paintIcon(null, g2d, QuaneVikLookAndFeel.scale(30), (getHeight() - leftIcon.getIconWidth())/2);
                    rightIcon.paintIcon(null, g2d, getWidth() -  QuaneVikLookAndFeel.scale(30) -rightIcon.getIconWidth(), (getHeight() - rightIcon.getIconWidth())/2);
                } else {
                    AffineTransform transform = g2d.getTransform();
                    try {
                        g2d.setStroke(outerStrokeGrey);
                        // Moving to the left edge and turning half a circle makes the
                        // right-pointing arrow from drawArrow point left; turning back and moving
                        // width minus scale(60) lands the second arrow scale(30) from the right
                        // edge.
                        g2d.translate(QuaneVikLookAndFeel.scale(30), getHeight()/2);
                        g2d.rotate(Math.PI);
                        drawArrow(g2d);
                        g2d.rotate(Math.PI);
                        g2d.translate(getWidth()-QuaneVikLookAndFeel.scale(60),0);

                        drawArrow(g2d);
                    } finally {
                        g2d.setTransform(transform);
                    }
                }
                int gapWidth = QuaneVikLookAndFeel.scale(20);
                // The dots are centred as a group: with 3 screens and a 20 pixel gap, the span is
                // 40, so dot i is centred at width/2 - 20 + 20*i.
                int widthRequired = (screenCount - 1) * gapWidth;
                if (screenCount > 1) {
                    for (int i = 0; i < screenCount; i++) {
                        int size = QuaneVikLookAndFeel.scale(12);
                        int x = getWidth() / 2 - widthRequired/2 + gapWidth * i - size/2;
                        int y = getHeight() - QuaneVikLookAndFeel.scale(30);
                        AffineTransform old = g2d.getTransform();
                        try {
                            // Moving the origin to the dot lets the arc calls use 0,0, and the old
                            // transform is put back for the next dot.
                            g2d.translate(x, y);
                            x = 0;
                            y = 0;
                            if (i == screen) {
                                g2d.setColor(Color.GRAY);
                                g2d.fillArc(x, y, size, size, 0, 360);
                            } else {
                                g2d.setColor(Color.LIGHT_GRAY);
                                g2d.fillArc(x, y, size, size, 0, 360);
                                g2d.setColor(Color.GRAY);
                                g2d.drawArc(x, y, size, size, 0, 360);
                            }
                        } finally {
                            g2d.setTransform(old);
                        }
                    }
                }
            }
        } else {
            // Without an image the whole panel is filled with a plain grey.
            g.setColor(new Color(100,100,100));
            g.fillRect(0,0,getWidth(), getHeight());
        }
    }

    private void snapDimensionToImageSizeIfClose(Dimension d) {
        // We are going to snap to the image size if its in any way close
        if (!Switches.SH_allowBlockyUpscalingInScreenshots) {
            return;
        }
        if (d.width == image.getWidth(null)) {
            return;
        }
        int w = d.width;
        double ratio = (double)w / image.getWidth(null);
        double snapFactor = 0.3;
        // Upscaling snaps down to a whole multiple when the fraction is under 0.3: a 100 pixel
        // image fitted to 220 gives ratio 2.2 and becomes 200.
        if (ratio > 1) {
            if (ratio % 1 < snapFactor) {
                ratio = Math.floor(ratio);
                d.setSize(image.getWidth(null) * (int)ratio, image.getHeight(null) * (int)ratio);
            }
        } else {
            // Downscaling inverts the ratio and snaps to the next whole divisor when the fraction
            // is over 0.3: 100 fitted to 40 gives 2.5 and becomes 100/3 = 33, while 100 fitted to
            // 45 (2.22) stays as it is.
            ratio = (double)image.getWidth(null) / w;
            if (ratio % 1 > snapFactor) {
                ratio = Math.ceil(ratio);
                d.setSize(image.getWidth(null) / (int)ratio, image.getHeight(null) / (int)ratio);
            }
        }
    }


    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // With no listener, clicks neither change the selected index nor report anything.
        if (listener == null) {
            return;
        }
        // The outer scale(60) on each side are the arrow click zones; the index wraps, so going
        // left from 0 gives screenCount - 1 and going right from the last gives 0.
        if (e.getX() < QuaneVikLookAndFeel.scale(60) && showArrows) {
            screen--;
            if (screen < 0) {
                screen = screenCount - 1;
            }
            repaint();
            listener.leftPressed();
            return;
        } else if (e.getX() > getWidth() - QuaneVikLookAndFeel.scale(60) && showArrows) {
            screen++;
            if (screen >= screenCount) {
                screen = 0;
            }
            listener.rightPressed();
            return;
        }
        // Any click outside the arrow zones, or any click when arrows are off, counts as a zoom
        // request.
        listener.zoomPressed();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Hover state is only tracked, and a repaint only asked for, when at least one overlay is
        // turned on.
        if (showHoverZoom || showArrows) {
            hovered = true;
            repaint();
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (showHoverZoom || showArrows) {
            hovered = false;
            repaint();
        }
    }

    /**
     * Draws one arrow around the current origin: a disc in the border colour from x -10 to 14,
     * centred on y 0, with a chevron in the hover colour pointing toward +x.
     */
    private void drawArrow(Graphics2D g2d) {
        int xOffset = -10;
        int yBuffer = 4;
        int size = 24;
        g2d.setColor(borderColor);
        g2d.fillArc(xOffset, -size/2, size, size, 0, 360);
        g2d.setColor(hoverColor);
        g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.drawLine(xOffset + size/3+2, -size/2 + yBuffer, xOffset + 2* size/3, 0);
        g2d.drawLine(xOffset + 2* size/3, 0, xOffset + size/3+2, size/2 - yBuffer);
    }

    /**
     * Sets the arrows flag, dot count and selected index together, so the index can be kept inside
     * the new count.
     */
    public void setShowArrows(boolean b, int screenCount, int screenSelection) {
        this.screen = screenSelection;
        this.showArrows = b;
        this.screenCount = screenCount;
    }

    public int getSelectedScreen() {
        return screen;
    }

    public interface ShadowPanelListener {
        void zoomPressed();
        void leftPressed();
        void rightPressed();
    }
}
