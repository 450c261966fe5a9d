/*
 * Factory for circular progress icons and labels in scaled pixel sizes. Each icon is configured by
 * size band: up to 16, up to 24, up to 56 and larger. Larger bands get thicker arcs, and the two
 * smallest bands turn off forced inner space. Infinite (spinning) icons also get a ring count
 * chosen from the size, and are drawn in either the SH colour or a single grayscale provider.
 * Every icon draws its background.
 */
package com.syrorio.shelp.util.progress;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.icons.colorproviders.ColorProvider;

public class SHProgressIcons {

    /**
     * Scaled once at class load; the size bands below compare against these scaled values, so
     * callers should pass sizes from these constants or other scaled values.
     */
    public static final int SIZE_16 = QuaneVikLookAndFeel.scale(16);
    public static final int SIZE_24 = QuaneVikLookAndFeel.scale(24);
    public static final int SIZE_32 = QuaneVikLookAndFeel.scale(32);
    public static final int SIZE_48 = QuaneVikLookAndFeel.scale(48);
    public static final int SIZE_56 = QuaneVikLookAndFeel.scale(56);
    public static final int SIZE_72 = QuaneVikLookAndFeel.scale(72);

    /**
     * Drawn in the SH colour (SHColorProvider).
     */
    public static InfiniteCircularProgressIcon getCircularInfinite(final int size) {
        ColorProvider colorProvider = new SHColorProvider();
        return getCircularInfinite(size, colorProvider);
    }

    /**
     * Wraps a determinate icon of the same size bands, so the label starts with no rings.
     */
    public static CircularProgressLabel getCircularLabel(int size) {
        return new CircularProgressLabel(getCircular(size));
    }

    public static CircularProgressLabel getCircularInfiniteLabel(int size) {
        return new CircularProgressLabel(getCircularInfinite(size));
    }

    /**
     * Uses the same size bands as getCircularInfinite but sets no ring count. Rings come from the
     * progress refs added later.
     */
    public static CircularProgressIcon getCircular(int size) {
        CircularProgressIcon icon = new CircularProgressIcon(size, size, new SHColorProvider());

        if (size <= SIZE_16) {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(8), 0);
            icon.setForceInnerSpace(false);
        } else if (size <= SIZE_24) {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(2));
            icon.setForceInnerSpace(false);
        } else if (size <= SIZE_56) {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(12), QuaneVikLookAndFeel.scale(2));
        } else {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(14), QuaneVikLookAndFeel.scale(2));
        }

        icon.setDrawBackground(true);

        return icon;
    }

    /**
     * Same bands and ring choice as the colour version, drawn with a single grayscale provider
     * instead.
     */
    public static InfiniteCircularProgressIcon getCircularInfiniteGrayscale(final int size) {
        ColorProvider colorProvider = new SHSingleGrayscaleColorProvider();
        return getCircularInfinite(size, colorProvider);
    }

    public static InfiniteCircularProgressIcon getCircularInfinite(final int size, ColorProvider colorProvider) {
        // Sizes up to SIZE_24 get 1 ring, up to SIZE_32 get 2, and larger sizes get 3. For
        // example, SIZE_48 falls past SIZE_32 and gets 3 rings, then arcs of scale(12) and
        // scale(2) in the next method.
        int rings = 3;

        if (size < SIZE_24) {
            rings = 1;
        } else if (size <= SIZE_24) {
            rings = 1;
        } else if (size <= SIZE_32) {
            rings = 2;
        } else {
            rings = 3;
        }

        return getCircularInfinite(size, rings, colorProvider);
    }

    /**
     * Sizes up to SIZE_16 get an arc of scale(6) with a zero second dimension. The next two bands
     * get scale(10) and scale(12) with scale(2), and anything above SIZE_56 gets scale(14). Inner
     * space is forced off only in the two smallest bands.
     */
    public static InfiniteCircularProgressIcon getCircularInfinite(final int size, final int rings, ColorProvider colorProvider) {
        InfiniteCircularProgressIcon icon = new InfiniteCircularProgressIcon(size, size, colorProvider);

        if (size <= SIZE_16) {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(6), QuaneVikLookAndFeel.scale(0));
            icon.reinitRingCount(rings);
            icon.setForceInnerSpace(false);

        } else if (size <= SIZE_24) {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(2));
            icon.reinitRingCount(rings);
            icon.setForceInnerSpace(false);

        } else if (size <= SIZE_56) {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(12), QuaneVikLookAndFeel.scale(2));
            icon.reinitRingCount(rings);

        } else {
            icon.setArcDimensions(QuaneVikLookAndFeel.scale(14), QuaneVikLookAndFeel.scale(2));
            icon.reinitRingCount(rings);
        }

        icon.setDrawBackground(true);

        return icon;
    }
}
