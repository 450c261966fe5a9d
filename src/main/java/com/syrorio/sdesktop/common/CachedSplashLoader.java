/*
 * Finds a splash image, preferring cached branding and falling back to the app bundle's image,
 * then optionally shrinks it; returns null if both sources fail.
 */
package com.syrorio.sdesktop.common;

import com.syrorio.sdesktop.ClientBranding;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import dortanix.jwutils.JWSystem;

import utils.swing.images.ImageHelper;

public class CachedSplashLoader {

    public static BufferedImage getSplashFromCache(int maxW, int maxH)  {

        BufferedImage icon = null;
        // Any Throwable is caught and logged, so a branding failure never stops the bundled
        // fallback from being tried.
        try {
            ClientBranding.loadBrandingFromCacheDir(null);
            icon = ClientBranding.get().getSplashImage();
        } catch (Throwable t) {
            System.out.println("[CachedSplashLoader] Unable to load branding icon.");
            t.printStackTrace();
        }

        try {


            if (icon == null) {
                icon = ImageIO.read(new ByteArrayInputStream(JWSystem.getAppBundleSplashPNG()));
            }

        } catch (Exception x) {
            System.out.println("[CachedSplashLoader] Unable to load logo " + x);
            x.printStackTrace();
        }

        // Passing -1 for either bound skips scaling, e.g. (-1, 300) returns the image at its own
        // size.
        if (maxW != -1 && maxH != -1) {
            if (icon != null) {
                icon = ImageHelper.scaleDownToFitInside(ImageHelper.toBufferedImageARGB(icon), maxW, maxH);
            }
        }


        return icon;

    }

}
