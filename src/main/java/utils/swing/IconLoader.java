package utils.swing;

import java.awt.image.ImageFilter;

import javax.swing.GrayFilter;

/**
 * Image filters shared by the icon code.
 */
public class IconLoader {

    /**
     * Turns an image into a light grey version of itself, as for disabled icons.
     */
    public static final ImageFilter LIGHT_GRAY_FILTER = new GrayFilter(true, 50);
}
