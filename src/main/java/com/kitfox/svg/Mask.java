/*
 * Represents an SVG mask element. build reads maskUnits and maskContentUnits, and each becomes the
 * object-bounding-box mode only when the attribute is present and equals "objectBoundingBox";
 * otherwise it becomes user space. renderToImage draws the renderable children into a cached ARGB
 * image that matches the given bounding box. updateTime re-reads the attributes, stores any that
 * changed, calls build again on a change, and then passes the time on to every child.
 */
package com.kitfox.svg;

import com.kitfox.svg.xml.StyleAttribute;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

public class Mask extends SVGElement {

    public static final String TAG_NAME = "mask";
    public static final int CP_USER_SPACE_ON_USE = 0;
    public static final int CP_OBJECT_BOUNDING_BOX = 1;
    /**
     * Object bounding box is the default until build replaces it.
     */
    int maskUnits = CP_OBJECT_BOUNDING_BOX;
    int maskContentUnits = CP_USER_SPACE_ON_USE;
    /*
     * x of the final clip rect
     */
    int x;
    /*
     * y of the final clip rect 
     */
    int y;
    /*
     * width of the final clip rect 
     */
    int w;
    /*
     * height of the final clip rect
     */
    int h;
    /**
     * Kept between calls to renderToImage and replaced only when it is smaller than the bounding
     * box.
     */
    private BufferedImage image = null;

    @Override
    public String getTagName() {
        return TAG_NAME;
    }

    @Override
    public void loaderAddChild(SVGLoaderHelper helper, SVGElement child)
            throws SVGElementException {
        // just add the child so that when build() is called, we can look it up
        super.loaderAddChild(helper, child);
    }

    @Override
    protected void build() throws SVGException {
        super.build();
        StyleAttribute sty = new StyleAttribute();

        // The same StyleAttribute is reused for each lookup, and setName switches it to the next
        // attribute. An absent attribute and any other value both give user space.
        maskUnits = getPres(sty.setName("maskUnits")) && sty.getStringValue().equals("objectBoundingBox")
                ? CP_OBJECT_BOUNDING_BOX : CP_USER_SPACE_ON_USE;

        maskContentUnits = getPres(sty.setName("maskContentUnits")) && sty.getStringValue().equals("objectBoundingBox")
                ? CP_OBJECT_BOUNDING_BOX : CP_USER_SPACE_ON_USE;

        getPres(sty.setName("x"));
        sty.getIntValue();

        getPres(sty.setName("y"));
        sty.getIntValue();

        getPres(sty.setName("w"));
        sty.getIntValue();

        getPres(sty.setName("h"));
        sty.getIntValue();
    }

    public BufferedImage renderToImage(Graphics2D oldGraphics, Rectangle2D boundingBox) throws SVGException {
        boolean clear = false;
        // Example: with a cached 100x80 image, a 120x50 box is too wide, so a new 120x50 image is
        // made. A 90x70 box reuses the old image and clears it. The int casts drop fractions, so a
        // width of 120.7 becomes 120.
        if (image == null || image.getWidth() < boundingBox.getWidth() || image.getHeight() < boundingBox.getHeight()) {
            image = new BufferedImage((int) boundingBox.getWidth(), (int) boundingBox.getHeight(), BufferedImage.TYPE_INT_ARGB);
        } else {
            clear = true;
        }

        Graphics2D g = image.createGraphics();

        if (clear) {
            // CLEAR makes every pixel fully transparent whatever the colour, so the earlier mask
            // drawing does not show through. The old composite is restored in finally, so the
            // children draw with normal compositing.
            AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f);
            Composite old = g.getComposite();
            try {
                g.setComposite(composite);
                g.setColor(new Color(0, 0, 0, 0));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
            } finally {
                g.setComposite(old);
            }
        }
        // Moves the bounding box origin to pixel (0,0). For a box at (30,40), a shape drawn at
        // (30,40) lands at the image's top-left corner.
        g.translate(-boundingBox.getX(), -boundingBox.getY());

        for (Iterator it = children.iterator(); it.hasNext();) {
            SVGElement ele = (SVGElement) it.next();
            // Only children that are RenderableElement are drawn; all others are skipped.
            if (ele instanceof RenderableElement) {
                RenderableElement rendEle = (RenderableElement) ele;

                rendEle.render(g);
            }
        }

        g.dispose();
        // The returned image is the shared cached one, so the next render overwrites it.
        return image;
    }

    public BufferedImage getImage() {
        return image;
    }

    @Override
    public boolean updateTime(double curTime) throws SVGException {
        StyleAttribute sty = new StyleAttribute();
        boolean shapeChange = false;

        // An attribute is handled only when present; if it is absent, the current value stays.
        if (getPres(sty.setName("maskUnits"))) {
            String newUnitsStrn = sty.getStringValue();
            int newUnits = newUnitsStrn.equals("objectBoundingBox") ? CP_OBJECT_BOUNDING_BOX : CP_USER_SPACE_ON_USE;
            if (newUnits != maskUnits) {
                maskUnits = newUnits;
                shapeChange = true;
            }
        }
        if (getPres(sty.setName("maskContentUnits"))) {
            String newUnitsStrn = sty.getStringValue();
            int newUnits = newUnitsStrn.equals("objectBoundingBox")
                    ? CP_OBJECT_BOUNDING_BOX : CP_USER_SPACE_ON_USE;
            if (newUnits != maskContentUnits) {
                maskContentUnits = newUnits;
                shapeChange = true;
            }
        }
        if (getPres(sty.setName("x"))) {
            int newX = sty.getIntValue();
            if (newX != x) {
                x = newX;
                shapeChange = true;
            }
        }
        if (getPres(sty.setName("y"))) {
            int newY = sty.getIntValue();
            if (newY != y) {
                y = newY;
                shapeChange = true;
            }
        }
        if (getPres(sty.setName("w"))) {
            int newW = sty.getIntValue();
            if (newW != w) {
                w = newW;
                shapeChange = true;
            }
        }
        if (getPres(sty.setName("h"))) {
            int newH = sty.getIntValue();
            if (newH != h) {
                h = newH;
                shapeChange = true;
            }
        }

        // build runs only on a change and derives the unit fields again.
        if (shapeChange) {
            build();
        }

        // Children are updated on every call whatever shapeChange is. Their return values are
        // ignored, so the result reflects only this element's own attributes.
        for (Iterator it = children.iterator(); it.hasNext();) {
            SVGElement ele = (SVGElement) it.next();
            ele.updateTime(curTime);
        }
        return shapeChange;
    }
}
